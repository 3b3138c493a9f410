/*
 * Shows a video ad for one ad space in a VideoPlayerView, with the ad badge and logo pinned to the
 * bottom corners. start asks AdManager for an ad of the set size and duration range; onSuccess
 * downloads the creative and plays it from its local path. Player callbacks then drive the
 * tracker: start, the three progress marks, completion and errors, each forwarded to the listener.
 * The host forwards its lifecycle through onPause and onResume. Closing by call or by detaching
 * tells the listener once per request.
 */
package com.zalrelor.youlansdk.views.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.entity.Creative;
import com.zalrelor.youlansdk.listeners.ActionCallback;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.listeners.AdVideoListener;
import com.zalrelor.youlansdk.utils.ClickHandler;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.EventTracker;
import com.zalrelor.youlansdk.utils.ImageLoader;
import com.zalrelor.youlansdk.utils.ImageLoader.DownloadResult;
import com.zalrelor.youlansdk.utils.ResourceHelper;
import com.zalrelor.youlansdk.utils.Utils;
import com.zalrelor.youlansdk.views.base.VideoPlayerView;
import com.zalrelor.youlansdk.views.base.VideoPlayerView.MediaPlayerListener;

public class AdVideo extends RelativeLayout implements AdRequestCallback,
		MediaPlayerListener {
	private AdVideoListener listener;
	private String adSpaceId;
	private VideoPlayerView player;
	private Context context;
	private ImageView adBadge;
	private ImageView logoImage;
	private AdResponse adResponse;
	private int adWidth = 0;
	private int adHeight = 0;
	/**
	 * Passed unchanged to AdManager.requestAd as the allowed duration range.
	 */
	private int minDuration = 15;
	private int maxDuration = 60;
	/**
	 * Each flag is set when its progress mark is first tracked and cleared in requestAd.
	 */
	private boolean quarterReported = false;
	private boolean halfReported = false;
	private boolean threeQuartersReported = false;
	private boolean closed = false;

	public AdVideo(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public AdVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
		this.context = context;
		initViews();
	}

	private void initViews() {
		player = new VideoPlayerView(context);
		player.setShowSoundButton(false);
		player.setShowCloseButton(false);
		player.setShowProgress(true);
		player.setAdMediaPlayerListener(this);
		// A tap tells the listener, tracks event 11 and hands the click to ClickHandler; any
		// exception is only logged.
		player.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (listener != null) {
						listener.onClick();
					}
					EventTracker.getInstance().track(adResponse, 11);
					ClickHandler.handleClick(context, adResponse, 11, listener);
				} catch (Exception ex) {
					ErrorLogger.log(AdVideo.class, ex);
				}
			}
		});
		RelativeLayout.LayoutParams playerParam = new RelativeLayout.LayoutParams(
				(ViewGroup.LayoutParams.MATCH_PARENT),
				(ViewGroup.LayoutParams.MATCH_PARENT));
		player.setLayoutParams(playerParam);
		addView(player);

		Drawable badgeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId(getContext(), "ylsdk_ad"));
		adBadge = new ImageView(context);
		adBadge.setImageDrawable(badgeDrawable);
		int badgeWidth = Utils.dip2px(getContext(), 30);
		// Keeps the drawable's aspect ratio and then adds a fixed 15 px. A 90 px width with a
		// 60x30 drawable gives 45 + 15 = 60.
		int badgeHeight = (int)Math.round(badgeWidth * 1.0 / badgeDrawable.getIntrinsicWidth() * badgeDrawable.getIntrinsicHeight()) + 15;
		LayoutParams badgeParams = new RelativeLayout.LayoutParams(badgeWidth,
				badgeHeight);
		// Pinned to the corners of this layout, not to the video, so the RelativeLayout rules
		// alone place it.
		badgeParams.addRule(ALIGN_PARENT_BOTTOM);
		badgeParams.addRule(ALIGN_PARENT_LEFT);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			badgeParams.addRule(ALIGN_PARENT_START);
		}
		adBadge.setLayoutParams(badgeParams);
		addView(adBadge);

		Drawable logoDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId(getContext(), "ylsdk_logo"));
		int logoWidth = Utils.dip2px(getContext(), 60);
		int logoHeight = (int)Math.round(logoWidth * 1.0 / logoDrawable.getIntrinsicWidth() * logoDrawable.getIntrinsicHeight()) + 15;
		logoImage = new ImageView(context);
		logoImage.setImageDrawable(logoDrawable);
		LayoutParams logoParams = new RelativeLayout.LayoutParams(logoWidth,
				logoHeight);
		logoParams.addRule(ALIGN_PARENT_BOTTOM);
		logoParams.addRule(ALIGN_PARENT_RIGHT);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			logoParams.addRule(ALIGN_PARENT_END);
		}
		logoImage.setLayoutParams(logoParams);
		addView(logoImage);
	}

	private void applyAttributes(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		setAdSpaceId(attrs.getAttributeValue(null, "adspace_id"));
		this.context = context;
	}

	private void requestAd() {
		// Resetting these flags lets a new ad report each progress mark and its close again.
		threeQuartersReported = false;
		halfReported = false;
		quarterReported = false;
		closed = false;
		AdManager.requestAd(context, adSpaceId, adWidth, adHeight, minDuration, maxDuration, this);
	}

	/**
	 * The first call tells the listener; later calls do nothing until the next request.
	 */
	private void notifyClosed() {
		if (closed != true) {
			closed = true;
			if (listener != null) {
				listener.closed();
			}
		}
	}

	public void closeAd() {
		// Event 20 is tracked on every call, even when the close has already been reported.
		EventTracker.getInstance().track(adResponse, 20);
		notifyClosed();
		Utils.closeSelf(this);
	}

	@Override
	public void onCompletion() {
		EventTracker.getInstance().track(adResponse, 23);
		if (listener != null) {
			listener.finished();
		}
	}

	public void onDestroy() {
		player.destroyDrawingCache();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		notifyClosed();
		// Detaching counts as a close, reported once through the same flag as closeAd.
		player.destroyDrawingCache();
	}

	@Override
	public void onError(int what, String extra) {
		// Only the text part of the player error reaches the listener.
		if (listener != null) {
			listener.failed(extra);
		}
	}

	@Override
	public void onFailed(String error) {
		if (listener != null) {
			listener.failed(error);
		}
	}

	public void onPause() {
		// These two methods are meant to be called by the host in step with its own lifecycle.
		player.pausePlayback();
	}

	@Override
	public void onPlayStarted(int duration) {
		EventTracker.getInstance().track(adResponse, 22);
		if (listener != null) {
			listener.onPlayStarted(duration);
		}
	}

	// Reports each playback quartile once per request
	@Override
	public void onProgress(int progress) {
		// Only the highest band reached is checked. If progress jumps from 20 to 80, just event 31
		// is tracked, and events 29 and 30 are never sent for that ad.
		if (progress >= 75) {
			if (threeQuartersReported != true) {
				threeQuartersReported = true;
				EventTracker.getInstance().track(adResponse, 31);
			}
		} else if (progress >= 50) {
			if (halfReported != true) {
				halfReported = true;
				EventTracker.getInstance().track(adResponse, 30);
			}
		} else if (progress >= 25) {
			if (quarterReported != true) {
				quarterReported = true;
				EventTracker.getInstance().track(adResponse, 29);
			}
		}
	}

	public void onResume() {
		player.startPlayback();
	}

	@Override
	public void onSuccess(AdResponse response) {
		// Stored before the null check, so tracking after a failed request uses a null response.
		this.adResponse = response;
		if(response == null){
			onFailed("no response was found");
		} else {
			Creative creative = response.getCreative();
			if (creative != null) {
				ImageLoader.load(creative.url,
						new ActionCallback<DownloadResult>() {

							@Override
							public void action(DownloadResult result,
									int status, Exception e) {

								// Unlike the image path, only the local path is needed here, not
								// the stream.
								if (result != null
										&& status == 1) {
									try {
										if (listener != null) {
											// onAdReady is called before playback begins.
											listener.onAdReady();
										}
										player.playUrl(result.getPath());
										EventTracker.getInstance().track(adResponse, 2);
									} catch (Exception ex) {
										onFailed("failed get material");
									} finally {
										// The result is closed once playUrl returns or throws.
										result.close();
									}
								} else {
									onFailed("failed to download creative");
								}

							}
						});
			} else {
				onFailed("failed get material");
			}
		}
	}

	public void setAdSpaceId(String adSpaceId) {
		this.adSpaceId = adSpaceId;
	}

	public void setListener(AdVideoListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Sets the minimum duration; it must be called before start to affect the request.
	 */
	public void setMnd(int minDuration) {
		this.minDuration = minDuration;
	}
	
	/**
	 * Sets the maximum duration; it must be called before start to affect the request.
	 */
	public void setMxd(int maxDuration) {
		this.maxDuration = maxDuration;
	}
	
	public void setSize(int width, int height) {
		this.adWidth = width;
		this.adHeight = height;
	}

	public void start() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			requestAd();
		}
	}

	public void start(String adSpaceId) {
		setAdSpaceId(adSpaceId);
		start();
	}

	public void start(String adSpaceId, AdVideoListener listener) {
		setListener(listener);
		start(adSpaceId);
	}
}
