/*
 * Shows an image or HTML5 ad for one ad space, with an ad badge, a logo and an optional close
 * button laid over it. The host sets the size, listener and ad space id, then calls start, which
 * asks AdManager for an ad and gets the answer back through onSuccess or onFailed. Plain images
 * are drawn in an ImageView; animated GIFs and HTML5 pages are drawn in a WebView stacked above
 * it, and visibility decides which one shows. layoutAd places every child by hand inside a box
 * from Utils.calcuAdViewRect, and onLayout reapplies it after each layout pass. Closing by button
 * or by detaching from the window reports the close once per request through notifyClosed.
 */
package com.zalrelor.youlansdk.views.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.entity.Creative;
import com.zalrelor.youlansdk.listeners.ActionCallback;
import com.zalrelor.youlansdk.listeners.AdItstListener;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.utils.ClickHandler;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.EventTracker;
import com.zalrelor.youlansdk.utils.ImageLoader;
import com.zalrelor.youlansdk.utils.ImageLoader.DownloadResult;
import com.zalrelor.youlansdk.utils.ResourceHelper;
import com.zalrelor.youlansdk.utils.Utils;

public class AdITST extends RelativeLayout implements AdRequestCallback {

	private AdItstListener listener;
	private String adSpaceId;
	private ImageView creativeImage;
	private Context context;
	/**
	 * Set by notifyClosed and cleared by requestAd, so each request reports its close at most
	 * once.
	 */
	private boolean closed = false;
	private ImageView adBadge;
	private ImageView logoImage;
	private ImageView closeButton;
	private boolean showCloseButton = true;
	private WebView webView;
	/**
	 * Assigned only when a creative with a non-empty url arrives; the tracker, the click handler
	 * and the onLayout fallback all read it.
	 */
	private AdResponse adResponse;
	/**
	 * Passed to AdManager.requestAd. They stay 0 unless setSize is called before start.
	 */
	private int adWidth;
	private int adHeight;

	public AdITST(Context context) {
		super(context);
		this.context = context;
		initViews();
	}
	
	public AdITST(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads adspace_id from XML before context is assigned; applyAttributes stores the context
		// itself, so the order is harmless.
		applyAttributes(context, attrs);
		this.context = context;
		initViews();
	}

	private void initViews() {
		this.setBackgroundColor(Color.TRANSPARENT);

		creativeImage = new ImageView(context);
		creativeImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
				(ViewGroup.LayoutParams.MATCH_PARENT),
				(ViewGroup.LayoutParams.MATCH_PARENT));
		// A generated id is needed so the close button, badge and logo rules below can align to
		// this image.
		creativeImage.setId(Utils.generateViewId());
		// One listener serves both the image and the WebView, so a tap is handled the same way for
		// either kind of creative.
		OnTouchListener onTouchListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event except a completed tap inside the view is consumed
				boolean consumed = true;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					try {
						// Coordinates are relative to the view, so an up event outside the box is
						// ignored. For a 300 px wide view, an up at x=310 is swallowed and no
						// click is reported.
						if (event.getX() <= 0 || event.getY() <= 0
								|| event.getX() >= v.getRight() - v.getLeft()
								|| event.getY() >= v.getBottom() - v.getTop()) {
							return true;
						}
						if (listener != null) {
							listener.onClick();
						}
						// Event 11 is tracked and then passed with the listener to ClickHandler. A
						// failure is only logged, so a bad response cannot break touch handling.
						EventTracker.getInstance().track(adResponse, 11);
						ClickHandler.handleClick(context, adResponse, 11, listener);
					} catch (Exception ex) {
						ErrorLogger.log(AdITST.class, ex);
					}
					// Returning false after a handled tap lets the view's own touch handling also
					// receive the up event.
					consumed = false;
				}
				return consumed;
			}
		};
		creativeImage.setOnTouchListener(onTouchListener);
		addView(creativeImage, relativeLayoutParams);

		webView = new WebView(context);
		webView.setInitialScale(1);
		webView.setOnTouchListener(onTouchListener);
		webView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings settings = webView.getSettings();
		// setMediaPlaybackRequiresUserGesture exists only from API 17, which is what the check
		// above JELLY_BEAN (16) allows.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		RelativeLayout.LayoutParams webLayoutParams = new RelativeLayout.LayoutParams(
				(ViewGroup.LayoutParams.MATCH_PARENT),
				(ViewGroup.LayoutParams.MATCH_PARENT));
		// Added after the image, so it draws on top of it when both are visible.
		addView(webView, webLayoutParams);

		closeButton = new ImageView(context);
		Drawable buttonDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId(getContext(), "ylsdk_close_button"));
		closeButton.setImageDrawable(buttonDrawable);
		// A 25 dp square aligned to the creative's top-right corner. ALIGN_END and ALIGN_START
		// below are likewise limited to API 17 and up.
		RelativeLayout.LayoutParams closeBtnParam = new RelativeLayout.LayoutParams(
				Utils.dip2px(context, 25), Utils.dip2px(context, 25));
		closeBtnParam.addRule(ALIGN_TOP, creativeImage.getId());
		closeBtnParam.addRule(ALIGN_RIGHT, creativeImage.getId());
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			closeBtnParam.addRule(ALIGN_END, creativeImage.getId());
		}
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeAd();

			}
		});
		addView(closeButton, closeBtnParam);

		Drawable badgeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId(getContext(), "ylsdk_ad"));
		// The width is fixed and the height keeps the drawable's aspect ratio. A 90 px width with
		// a 60x30 drawable gives 90 / 60 * 30 = 45 px.
		int badgeWidth = Utils.dip2px(getContext(), 30);
		int badgeHeight = (int) Math.round(badgeWidth * 1.0
				/ badgeDrawable.getIntrinsicWidth()
				* badgeDrawable.getIntrinsicHeight());
		adBadge = new ImageView(context);
		adBadge.setImageDrawable(badgeDrawable);
		RelativeLayout.LayoutParams badgeParam = new RelativeLayout.LayoutParams(
				badgeWidth, badgeHeight);
		badgeParam.addRule(ALIGN_LEFT, creativeImage.getId());
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			badgeParam.addRule(ALIGN_START, creativeImage.getId());
		}
		badgeParam.addRule(ALIGN_BOTTOM, creativeImage.getId());
		addView(adBadge, badgeParam);

		logoImage = new ImageView(context);
		Drawable logoDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId(getContext(), "ylsdk_logo"));
		// Same aspect-ratio scaling as the badge, with a 50 dp width.
		int logoWidth = Utils.dip2px(getContext(), 50);
		int logoHeight = (int) Math.round(logoWidth * 1.0
				/ logoDrawable.getIntrinsicWidth()
				* logoDrawable.getIntrinsicHeight());
		logoImage.setImageDrawable(logoDrawable);
		RelativeLayout.LayoutParams logoParam = new RelativeLayout.LayoutParams(
				logoWidth, logoHeight);
		logoParam.addRule(ALIGN_RIGHT, creativeImage.getId());
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			logoParam.addRule(ALIGN_END, creativeImage.getId());
		}
		logoParam.addRule(ALIGN_BOTTOM, creativeImage.getId());
		addView(logoImage, logoParam);
	}

	/**
	 * Takes the creative's pixel size and positions every child directly, overriding the
	 * RelativeLayout rules. A zero in either dimension leaves the layout untouched.
	 */
	private void layoutAd(int width, int height) {
		if (width * height == 0) {
			return;
		}

		int w = getMeasuredWidth(), h = getMeasuredHeight();

		// Before the first measure pass the window width is used instead.
		if (w == 0) {
			w = Utils.getWindowWidth(context);
		}

		// Without a measured height, derive it from the creative's aspect ratio
		if (h == 0) {
			// For w=1080 and a 600x300 creative, h = 1080 * 300 / 600 = 540; integer division
			// drops any fraction.
			h = w * height / width;
		}

		// The rect is read as an offset (left, top) plus a size (right, bottom), as the creative
		// layout below shows.
		Rect r = Utils.calcuAdViewRect(w, h, width, height);

		if (r != null) {
			// The badge's bottom edge sits where a box of height r.bottom, centred vertically,
			// would end. With h=540 and r.bottom=400 the gap is 70, so the badge ends at y=470.
			// The logo mirrors this on the right, using w - r.left as its right edge.
			adBadge.layout(r.left, h - (int) Math.round((h - r.bottom) / 2.0)
					- adBadge.getMeasuredHeight(),
					r.left + adBadge.getMeasuredWidth(), h
							- (int) Math.round((h - r.bottom) / 2.0)
							- adBadge.getMeasuredHeight()
							+ adBadge.getMeasuredHeight());
			logoImage.layout(
					w - r.left - logoImage.getMeasuredWidth(),
					h - (int) Math.round((h - r.bottom) / 2.0)
							- logoImage.getMeasuredHeight(),
					w - r.left - logoImage.getMeasuredWidth()
							+ logoImage.getMeasuredWidth(),
					h - (int) Math.round((h - r.bottom) / 2.0)
							- logoImage.getMeasuredHeight()
							+ logoImage.getMeasuredHeight());
			// The close button is pinned to y=0 of this view, not to r.top, at the same right edge
			// as the logo.
			closeButton.layout(
					w - r.left - closeButton.getMeasuredWidth(),
					0,
					w - r.left - closeButton.getMeasuredWidth()
							+ closeButton.getMeasuredWidth(),
					closeButton.getMeasuredHeight());
			// Both content views get the same box, so switching visibility swaps creatives without
			// a new layout.
			creativeImage.layout(r.left, r.top, r.left + r.right, r.top
					+ r.bottom);
			webView.layout(r.left, r.top, r.left + r.right, r.top + r.bottom);
		}
		// These visibilities are applied even when no rect was found.
		adBadge.setVisibility(View.VISIBLE);
		logoImage.setVisibility(View.VISIBLE);
		closeButton.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
	}

	private void applyAttributes(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		setAdSpaceId(attrs.getAttributeValue(null, "adspace_id"));
		this.context = context;
	}

	private void requestAd() {
		closed = false;
		AdManager.requestAd(context, adSpaceId, adWidth, adHeight, this);
	}

	/**
	 * Synchronized because a close can come both from the button and from detaching. The first
	 * call tracks event 20 and tells the listener; later calls do nothing until requestAd resets
	 * the flag.
	 */
	private synchronized void notifyClosed() {
		if (closed != true) {
			closed = true;
			EventTracker.getInstance().track(adResponse, 20);
			if (listener != null) {
				listener.closed();
			}
		}
	}

	/**
	 * Reports first, then removes this view from its parent. The detach that follows calls
	 * notifyClosed again, but the flag stops a second report.
	 */
	public void closeAd() {
		notifyClosed();
		Utils.closeSelf(this);
	}

	/**
	 * Removes the given view from its ViewGroup parent and silently ignores any exception.
	 */
	public void closeSelf(final View v) {
		try {
			if (v != null && v.getParent() != null
					&& (v.getParent() instanceof ViewGroup)) {
				((ViewGroup) v.getParent()).removeView(v);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Leaving the window counts as a close even if closeAd was never called.
		notifyClosed();
	}

	@Override
	public void onFailed(String error) {
		if (listener != null) {
			listener.failed(error);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Runs the normal layout first, so the manual positions from layoutAd replace the ones set
		// by the rules. A shown bitmap supplies the size; otherwise, as for GIF and HTML5
		// creatives whose drawable is cleared, the creative's declared size is used.
		super.onLayout(changed, left, top, right, bottom);
		if (creativeImage != null && creativeImage.getDrawable() != null) {
			if (creativeImage.getDrawable() instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable) creativeImage.getDrawable())
						.getBitmap();
				if (b != null) {
					layoutAd(b.getWidth(), b.getHeight());
				}
			}
		} else if (adResponse != null) {
			Creative c = adResponse.getCreative();
			if (c != null) {
				layoutAd(c.width, c.height);
			}
		}
	}

	@Override
	public void onSuccess(AdResponse response) {
		if (response == null) {
			onFailed("no response was found");
		} else {
			Creative creative = response.getCreative();
			if (creative != null
					&& !Utils.isNullOrEmpty(creative.url)) {
				this.adResponse = response;
				// Clears any earlier page before the new creative is shown.
				webView.loadUrl("about:blank");
				if (creative.type.equals("img")) {
					ImageLoader.load(creative.url,
							new ActionCallback<DownloadResult>() {

								@Override
								public void action(DownloadResult result,
										int status, Exception e) {
									// status 1 is treated as a successful download; any other status
									// or a missing stream is reported as a download failure.
									if (result != null
											&& status == 1
											&& result.getStream() != null) {
										try {
											// The whole stream is read into bytes, so the same
											// data can be decoded and checked for the GIF format.
											byte[] img = Utils
													.convertStreamToByteArray(result
															.getStream());

											Bitmap bitmap = Utils
													.convertByteArrayTobitmap(img);

											if (bitmap == null) {
												onFailed("failed to decode image creative");
												return;
											}

											// onAdReady fires before the creative is laid out and
											// made visible.
											if (listener != null) {
												listener.onAdReady();
											}

											// Animated GIFs are shown through the WebView so they keep playing
											if (Utils.isGif(img)) {
												layoutAd(bitmap.getWidth(),
														bitmap.getHeight());
												// Builds a page whose viewport width and image size
												// equal the bitmap's, with the downloaded file's
												// local path as the source; %% yields a literal
												// percent in String.format. The table-cell rules
												// centre the image.
												String html = String
														.format("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
																+ "<head>"
																+ "<meta charset='UTF-8'/>"
																+ "<meta name=\"viewport\" content=\"width=%s,target-densitydpi=device-dpi,minimum-scale=0.1,maximum-scale=10,user-scalable=yes\"/>"
																+ "<style type=\"text/css\">"
																+ "html,body{width:100%%;height:100%%}"
																+ "html{display:table}"
																+ "body{display:table-cell;vertical-align:middle;text-align:center}"
																+ "*{margin:0;padding:0}"
																+ "</style>"
																+ "</head>"
																+ "<body>"
																+ "<img id='img' width='%s' height='%s' src=\"%s\"/>"
																+ "</body>"
																+ "</html>",
																bitmap.getWidth(),
																bitmap.getWidth(),
																bitmap.getHeight(),
																result.getPath());

												webView.loadDataWithBaseURL(
														null, html, "text/html",
														"utf-8", null);
												webView.setVisibility(View.VISIBLE);
												creativeImage
														.setVisibility(View.INVISIBLE);
												// With the drawable cleared, onLayout falls back to
												// the creative's declared width and height.
												creativeImage.setImageDrawable(null);
											} else {
												creativeImage
														.setImageBitmap(bitmap);
												layoutAd(bitmap.getWidth(),
														bitmap.getHeight());
												webView.setVisibility(View.INVISIBLE);
												creativeImage
														.setVisibility(View.VISIBLE);
											}

											// Event 2 is tracked only after the creative has been
											// put on screen.
											EventTracker
													.getInstance()
													.track(adResponse, 2);
										} catch (Exception ex) {
											onFailed("failed to decode image creative");
										} finally {
											// The download result is closed on every path,
											// including the early return on a failed decode.
											if (result != null) {
												result.close();
											}
										}
									} else {
										onFailed("failed to download creative");
									}
								}
							});
				} else if (creative.type
						.equals("html5")) {
					webView.loadUrl(creative.url);
					webView.setVisibility(View.VISIBLE);
					creativeImage.setVisibility(View.INVISIBLE);
					creativeImage.setImageDrawable(null);
					if (listener != null) {
						listener.onAdReady();
					}
					// The declared size is used when both sides are positive; otherwise the view's
					// own measured size is used, and a zero there makes layoutAd do nothing.
					if (creative.width * creative.height > 0) {
						layoutAd(creative.width, creative.height);
					} else {
						layoutAd(getMeasuredWidth(), getMeasuredHeight());
					}

					EventTracker.getInstance().track(adResponse, 2);
				} else {
					onFailed("unknown creative type");
				}
			} else {
				onFailed("no creative was found");
			}
		}
	}

	public void setAdSpaceId(String adSpaceId) {
		this.adSpaceId = adSpaceId;
	}

	public void setListener(AdItstListener listener) {
		this.listener = listener;
	}

	public void setShowCloseButton(boolean showCloseButton) {
		this.showCloseButton = showCloseButton;
		// Takes effect at once; layoutAd applies the same flag again on every layout pass.
		closeButton.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Must be called before start, since requestAd reads these values when it runs.
	 */
	public void setSize(int width, int height){
		this.adWidth = width;
		this.adHeight = height;
	}

	public void start() {
		// Below API 14 nothing is requested, and no callback of any kind follows.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			requestAd();
		}
	}

	public void start(String adSpaceId) {
		setAdSpaceId(adSpaceId);
		start();
	}

	public void start(String adSpaceId, AdItstListener listener) {
		// The listener is set before the request starts, so every callback can reach it.
		setListener(listener);
		start(adSpaceId);
	}

}
