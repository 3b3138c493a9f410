/*
 * Loads and plays a rewarded video ad inside a full-screen dialog, then optionally shows a landing
 * page in a second dialog. start records the space id and listener and asks AdManager for an ad,
 * with this object as the callback. onSuccess keeps the response, downloads the creative material
 * and sets adReady. showAd builds the video layout, loads the material again through ImageLoader
 * when the dialog appears and plays it, while the player's progress, start and completion
 * callbacks feed trackEvent. On completion the playback dialog closes and, if the response has a
 * landing URL, showLanding opens a web view whose replay path calls showAd again with tracking
 * suppressed.
 */
package com.zalrelor.youlansdk.views.ad;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.entity.Creative;
import com.zalrelor.youlansdk.listeners.ActionCallback;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.listeners.AdWebViewListener;
import com.zalrelor.youlansdk.listeners.RewardedVideoListener;
import com.zalrelor.youlansdk.utils.EventTracker;
import com.zalrelor.youlansdk.utils.ImageLoader;
import com.zalrelor.youlansdk.utils.ResourceHelper;
import com.zalrelor.youlansdk.utils.Utils;
import com.zalrelor.youlansdk.views.base.AdDialog;
import com.zalrelor.youlansdk.views.base.VideoPlayerView;
import com.zalrelor.youlansdk.views.base.WebViewContainer;

/**
 * Acts as both the ad request callback and the player's listener, so one instance carries a single
 * ad from request through playback and landing page, with the fields below shared by those
 * callbacks.
 */
public class RewardedVideo implements AdRequestCallback, VideoPlayerView.MediaPlayerListener {
    private Context context;
    private String adSpaceId;
    /**
     * Request parameters, default 0, passed unchanged to AdManager.requestAd by requestAd;
     * setSize, setMnd and setMxd must run before start to affect a request.
     */
    private int adWidth = 0, adHeight = 0, minDuration = 0, maxDuration = 0;
    RewardedVideoListener listener;
    RewardedVideoAdActivity.RewardedAdActivityListener activityListener;
    private RelativeLayout container;
    private VideoPlayerView videoView;
    private ImageView brandLogo, adBadge;
    /**
     * The quartile flags make each quartile report fire at most once per request. While replaying
     * is true, trackEvent skips everything, and only requestAd clears it.
     */
    private boolean quarterReported = false, halfReported = false, threeQuarterReported = false, replaying = false;
    /**
     * Holds only the playback dialog; showLanding uses its own local dialog, so dismissing this
     * one never closes the landing page.
     */
    private AdDialog dialog;
    /**
     * showAd refuses to run while this is false, and each new request clears it.
     */
    private boolean adReady = false;

    /**
     * Set by onSuccess even when null, and read by showAd, trackEvent and onCompletion.
     */
    AdResponse response;

    public RewardedVideo(Context context) {
        this.context = context;
    }

    public boolean hasAd() {
        return adReady;
    }

    private void requestAd() {
        // Clears readiness, the quartile flags and replaying so a new request starts a fresh
        // reporting cycle.
        adReady = false;
        threeQuarterReported = halfReported = quarterReported = replaying = false;

        // Results come back asynchronously to onSuccess, onFailed or onError on this object.
        AdManager.requestAd(this.context, this.adSpaceId, this.adWidth, this.adHeight, this.minDuration, this.maxDuration, this);
    }

    /**
     * Sends the event to EventTracker with the current response. If the event number equals the
     * creative's successEvent, it also tells the listener the view counted; for example, with
     * successEvent 30, crossing 50% progress triggers wasSuccessfulView once. Nothing happens
     * while replaying.
     */
    private void trackEvent(int event) {
        if(!this.replaying) {

            EventTracker.getInstance().track(this.response, event);

            if (this.response != null) {
                Creative c = this.response.getCreative();

                if (c != null && c.successEvent == event && this.listener != null)
                    this.listener.wasSuccessfulView();
            }
        }
    }

    /**
     * Rebuilds the container on every call: a full-size video player, the ad badge at top right
     * and the logo at bottom right. Each call replaces videoView, so pause and resume act on the
     * newest player.
     */
    private void buildLayout(Context context) {
        this.container = new RelativeLayout(context);

        this.videoView = new VideoPlayerView(this.context);
        this.videoView.setShowSoundButton(true);
        this.videoView.setShowCloseButton(false);
        this.videoView.setShowProgress(true);

        this.videoView.setAdMediaPlayerListener(this);

        RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.videoView.setLayoutParams(vp);
        this.container.addView(this.videoView);

        Drawable badge = context.getResources().getDrawable(ResourceHelper.getDrawableId(context, "ylsdk_ad"));
        this.adBadge = new ImageView(this.context);
        this.adBadge.setImageDrawable(badge);
        int badgeWidth = Utils.dip2px(context, 30);
        // Keeps the drawable's aspect ratio: with badgeWidth 60 px and an intrinsic size of 40 by
        // 20, height is round(60 / 40 * 20) = 30.
        int badgeHeight = (int)Math.round(badgeWidth * 1.0 / badge.getIntrinsicWidth() * badge.getIntrinsicHeight());
        RelativeLayout.LayoutParams badgeLP = new RelativeLayout.LayoutParams(badgeWidth, badgeHeight);
        badgeLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        badgeLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.adBadge.setLayoutParams(badgeLP);
        this.container.addView(this.adBadge);


        Drawable mark = context.getResources().getDrawable(ResourceHelper.getDrawableId(context, "ylsdk_logo"));

        int brandWidth = Utils.dip2px(context, 60);
        int brandHeight = (int)Math.round(brandWidth * 1.0 / mark.getIntrinsicWidth() * mark.getIntrinsicHeight());
        this.brandLogo = new ImageView(this.context);
        this.brandLogo.setImageDrawable(mark);
        // The logo box is 15 px taller than the logo's scaled height.
        RelativeLayout.LayoutParams brandRL = new RelativeLayout.LayoutParams(brandWidth, brandHeight + 15);
        brandRL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        brandRL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // ALIGN_PARENT_END exists only from API 17, so it is added only above JELLY_BEAN (API 16).
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            brandRL.addRule(RelativeLayout.ALIGN_PARENT_END);
        }

        this.brandLogo.setLayoutParams(brandRL);
        this.container.addView(this.brandLogo);
    }

    /*
    MEDIA PLAYER EVENT HANDLERS
     */
    @Override
    public void onProgress(int percent) {
        // quartile events 29, 30 and 31 are reported once each
        if(percent >= 75) {
            if (!this.threeQuarterReported) {
                this.threeQuarterReported = true;
                this.trackEvent(31);
            }
        }
        // The checks run from highest to lowest with no else, so a jump from 0 straight to 80
        // reports 31, then 30, then 29 in one call, and a later 40 reports nothing.
        if(percent >= 50) {
            if(!this.halfReported) {
                this.halfReported = true;
                this.trackEvent(30);
            }
        }
        if(percent >= 25) {
            if(!this.quarterReported) {
                this.quarterReported = true;
                this.trackEvent(29);
            }
        }
    }

    @Override
    public void onCompletion() {
        // Order matters: the listener hears finished and closed before the playback dialog closes,
        // and the landing page, if any, opens afterwards in its own dialog. During a replay the
        // tracking is skipped, but the listener calls and the landing page still happen.
        this.trackEvent(23);

        if(this.listener != null)
            this.listener.finished();

        if(this.listener != null)
            this.listener.closed();

        if(this.dialog != null)
            this.dialog.dismiss();

        if(this.response != null) {
            String url = this.response.getLandingUrl();

            if(!Utils.isNullOrEmpty(url))
                this.showLanding(url);
        }
    }

    @Override
    public void onPlayStarted(int position) {
        // Position 0 is ignored, so only a start at a positive position tracks and notifies the
        // listener, which also receives whether this is a replay.
        if(position > 0) {
            this.trackEvent(22);

            if(this.listener != null)
                this.listener.onPlayStarted(position, this.replaying);
        }
    }
    /* MEDIA PLAYER EVENT HANDLERS */

    public void onPause() {
        // videoView is null until the first showAd, so these lifecycle forwards do nothing before
        // then.
        if(this.videoView != null)
            this.videoView.pausePlayback();
    }

    public void onResume() {
        if(this.videoView != null)
            this.videoView.startPlayback();
    }

    public void onDestroy() {
        if(this.videoView != null)
            this.videoView.destroyDrawingCache();
    }

    public void setAdSpaceId(String id) {
        this.adSpaceId = id;
    }

    public void setListener(RewardedVideoListener l) {
        this.listener = l;
    }

    public void setActivityListener(RewardedVideoAdActivity.RewardedAdActivityListener l) {
        this.activityListener = l;
    }

    public void setSize(int width, int height) {
        this.adWidth = width;
        this.adHeight = height;
    }

    public void setMxd(int mxd) {
        this.maxDuration = mxd;
    }

    public void setMnd(int mnd) {
        this.minDuration = mnd;
    }

    public void showAdActivity() {
        Intent intent = new Intent(this.context, RewardedVideoAdActivity.class);

        // The ad is handed to the activity through this static field rather than the intent, so it
        // must be set before startActivity.
        RewardedVideoAdActivity.rewardedVideo = this;

        this.context.startActivity(intent);
    }

    /*
    ACTION CALLBACKS
     */
    @Override
    public void onSuccess(AdResponse response) {
        // The response is stored before the null check, so a null result clears any earlier
        // response.
        this.response = response;

        if(response == null)
            this.onFailed("no response was found");
        else {
            Creative creative = response.getCreative();

            if(creative != null) {
                // Downloads the creative material before reporting ready, so showAd can rely on
                // it; adReady is set only on status 1 with a result.
                ImageLoader.load(creative.materialUrl, new ActionCallback<ImageLoader.DownloadResult>() {
                    @Override
                    public void action(ImageLoader.DownloadResult result, int status, Exception ex) {
                        // The downloaded result is closed in finally right after the ready notice,
                        // and its path is not kept, so showAd loads the material again.
                        if (result != null && status == 1)
                            try {
                                adReady = true;

                                if(listener != null)
                                    listener.onAdReady();
                            }
                            catch (Exception e) {
                                onFailed("failed get material");
                            }
                            finally {
                                result.close();
                            }
                        else {
                            onFailed("failed to download creative");
                        }
                    }
                });
            }
            else
                this.onFailed("no creative was found");

        }
    }

    @Override
    public void onFailed(String reason) {
        // Reports failure only; unlike onError, it leaves any showing dialog and the activity
        // untouched.
        if(this.listener != null)
            this.listener.failed(reason);
    }

    @Override
    public void onError(int type, String reason) {

        // Used for failures after playback began: besides reporting, it closes the playback dialog
        // and tells the activity to close.
        if(this.listener != null)
            this.listener.failed(reason);

        if(this.dialog != null && this.dialog.isShowing())
            this.dialog.dismiss();

        if(this.activityListener != null)
            this.activityListener.onAdClose();
    }
    /* ACTION CALLBACKS */

    /*
     START AD FROM THE BEGINNING
      */
    public void start() {
        // Below API 14, start returns without requesting and without calling the listener.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return;

        this.requestAd();
    }

    public void start(String spaceId) {
        this.setAdSpaceId(spaceId);
        this.start();
    }

    /**
     * The overloads chain: this one sets the listener, the next sets the space id, and the last
     * makes the request.
     */
    public void start(String spaceId, RewardedVideoListener l) {
        this.setListener(l);
        this.start(spaceId);
    }
    /* START AD FROM THE BEGINNING */

    /*
     AD PLAYBACK DIALOG HANDLERS
      */
    public void showAd(Context context) {
        // Replaces the stored context, which later dialogs and the landing page also use.
        this.context = context;
        showAd();
    }

    public void showAd() {
        // Needs a context, a response and a downloaded creative; otherwise the listener gets
        // failed. A dialog that is already showing makes the call return silently, without any
        // failure.
        if (this.context != null && this.response != null && this.adReady) {
            if(this.dialog != null && this.dialog.isShowing())
                return;

            this.buildLayout(this.context);

            this.dialog = new AdDialog(this.context);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.dialog.setContentView(this.container, lp);
            // Neither back nor an outside touch can close the playback, so it ends only through
            // onCompletion or onError.
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);

            this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialog) {

                    if(RewardedVideo.this.response != null) {
                        Creative creative = RewardedVideo.this.response.getCreative();

                        if(creative != null) {
                            // Playback starts only once the dialog is visible and the material has
                            // loaded again; a load failure goes to onError, which closes the
                            // dialog.
                            ImageLoader.load(creative.materialUrl, new ActionCallback<ImageLoader.DownloadResult>() {
                                @Override
                                public void action(ImageLoader.DownloadResult result, int status, Exception ex) {
                                    if (result != null && status == 1)
                                        try {
                                            RewardedVideo.this.videoView.playUrl(result.getPath());
                                            RewardedVideo.this.trackEvent(2);
                                        }
                                        catch (Exception e) {
                                            onError(0, "failed get material");
                                        }
                                        finally {
                                            result.close();
                                        }
                                    else
                                        onError(0, "failed to download creative");
                                }
                            });
                        }
                        else
                            onFailed("failed to get creative");
                    }
                    else
                        onFailed("failed to get response");
                }
            });

            this.dialog.show();
        }
        else
            this.onFailed("no ad is ready");
    }
    /* AD PLAYBACK DIALOG HANDLERS */

    /*
     BROWSER AD LANDING PAGE
     */
    public void showLanding(final String url) {
        // Builds a fresh dialog with a web view, a replay button at top left and a close button at
        // top right on each call; with no context, nothing is shown.
        if(this.context != null) {
            final ImageView closeButton;
            final ImageView replayButton;
            final AdDialog dialog = new AdDialog(this.context);
            final WebViewContainer webView = new WebViewContainer(this.context);

            RelativeLayout layout = new RelativeLayout(this.context);

            RelativeLayout.LayoutParams wvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.addView(webView, wvlp);

            replayButton = new ImageView(this.context);
            replayButton.setImageDrawable(context.getResources().getDrawable(ResourceHelper.getDrawableId(context, "ylsdk_reward_replay")));

            RelativeLayout.LayoutParams rbLp = new RelativeLayout.LayoutParams(Utils.dip2px(this.context, 25), Utils.dip2px(this.context, 25));
            rbLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rbLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // setMargins takes pixels, so these 15 px margins do not scale with density, unlike
            // the 25-unit button size.
            rbLp.setMargins(15, 15, 15, 15);
            layout.addView(replayButton, rbLp);

            replayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting replaying before showAd suppresses tracking for the replayed video
                    // until the next request.
                    RewardedVideo.this.replaying = true;

                    if(dialog != null)
                        dialog.dismiss();

                    // showAd succeeds here because adReady and response are still set from the
                    // first request; it rebuilds the player and its dialog.
                    RewardedVideo.this.showAd();
                }
            });

            closeButton = new ImageView(this.context);
            closeButton.setImageDrawable(context.getResources().getDrawable(ResourceHelper.getDrawableId(context, "ylsdk_reward_close")));

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.dip2px(this.context, 25), Utils.dip2px(this.context, 25));
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.setMargins(15, 15, 15, 15);
            layout.addView(closeButton, lp);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing also destroys the web view through the dismiss listener, then the
                    // listener hears browserClosed and the activity is told to close.
                    if(dialog != null)
                        dialog.dismiss();

                    if(RewardedVideo.this.listener != null)
                        RewardedVideo.this.listener.browserClosed();

                    if(RewardedVideo.this.activityListener != null)
                        RewardedVideo.this.activityListener.onAdClose();
                }
            });

            // Lets the page itself replay, close, or hide either button, with the same effects as
            // the on-screen buttons.
            webView.setListener(new AdWebViewListener() {
                @Override
                public void replay() {
                    RewardedVideo.this.replaying = true;

                    if(dialog != null)
                        dialog.dismiss();

                    RewardedVideo.this.showAd();
                }

                @Override
                public void hideClose() {
                    if(closeButton != null)
                        closeButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void hideReplay() {
                    if(replayButton != null)
                        replayButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void close() {
                    if(dialog != null)
                        dialog.dismiss();

                    if(RewardedVideo.this.listener != null)
                        RewardedVideo.this.listener.browserClosed();

                    if(RewardedVideo.this.activityListener != null)
                        RewardedVideo.this.activityListener.onAdClose();
                }
            });

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setContentView(layout, params);

            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialog) {
                    webView.requestFocus();
                    webView.loadUrl(url);
                }
            });

            // Every path that dismisses this dialog, replay included, destroys the web view, so
            // the dialog is never reused and the next landing page builds a new one.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    webView.destroy();
                }
            });

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP handles each back press once; back first walks the
                    // page history and closes the dialog only when no history is left.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                        else {
                            dialog.dismiss();

                            // This path notifies the activity before browserClosed, the reverse of
                            // the close button's order.
                            if(RewardedVideo.this.activityListener != null)
                                RewardedVideo.this.activityListener.onAdClose();

                            if(RewardedVideo.this.listener != null)
                                RewardedVideo.this.listener.browserClosed();
                        }
                    }
                    // every key event is consumed here
                    return true;
                }
            });

            dialog.show();
        }
    }
    /* BROWSER AD LANDING PAGE */
}
