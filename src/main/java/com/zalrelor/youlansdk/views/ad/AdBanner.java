/*
 * Shows a rotating banner ad in a RelativeLayout. start asks AdManager for an ad with this view as
 * the callback. onSuccess shows a static image in an ImageView, a GIF as HTML in the WebView, or
 * an HTML5 page in the WebView, then records an impression and arms a CountDownTimer that requests
 * the next ad. onFailed clears the current ad and arms the same timer, so a failure is retried
 * after the same period. Window visibility pauses and resumes the timer, and the started, paused
 * and closed flags decide when refreshing may load and make the closed callback fire once per
 * load.
 */
package com.zalrelor.youlansdk.views.ad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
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
import com.zalrelor.youlansdk.listeners.AdBannerListener;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.utils.ClickHandler;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.EventTracker;
import com.zalrelor.youlansdk.utils.ImageLoader;
import com.zalrelor.youlansdk.utils.ResourceHelper;
import com.zalrelor.youlansdk.utils.Utils;
import com.zalrelor.youlansdk.utils.impression.ImpressionTracker;

import java.io.IOException;

/**
 * 轮播Banner广告位
 */
public class AdBanner extends RelativeLayout implements AdRequestCallback {

    private Context context;
    private ImageView adImage;
    private ImageView adBadge;
    private ImageView logoImage;
    private WebView webView;
    private String adSpaceId;
    /**
     * Only one timer is kept: scheduleRefresh cancels the old one before replacing it.
     */
    private CountDownTimer refreshTimer;
    private AdBannerListener listener;
    /**
     * Seconds between a shown or failed ad and the next request; setRefreshTime accepts only
     * values of 1 or more.
     */
    private int refreshTime = 30;

    /**
     * The ad being shown, used for click and impression tracking and, when no bitmap is set, for
     * sizing in onLayout; it is cleared on failure.
     */
    private AdResponse currentAd;
    /**
     * Requested slot size from setSize, passed on to AdManager.requestAd; 0 means not set.
     */
    private int width = 0;
    private int height = 0;
    /**
     * started lets the refresh timer load, paused makes onPause and onResume idempotent, and
     * closed keeps listener.closed to at most one call until the next loadAd.
     */
    private boolean started = false;
    private boolean closed = false;
    private boolean paused = false;

    public AdBanner(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public AdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(context, attrs);
        initViews();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Reads the adspace_id XML attribute with no namespace, so a layout can set the slot
            // without calling setAdSpaceId.
            this.adSpaceId = attrs.getAttributeValue(null, "adspace_id");
            this.context = context;
        }
    }

    private void initViews() {
        Resources res = getResources();
        Drawable adDr = res.getDrawable(ResourceHelper.getDrawableId(getContext(), "ylsdk_ad"));
        adBadge = new ImageView(context);
        adBadge.setVisibility(INVISIBLE);
        adBadge.setImageDrawable(adDr);
        int adDrawableWidth = Utils.dip2px(getContext(), 30);
        // The badge is 30dp wide and keeps its drawable's aspect ratio: for a 60x24 intrinsic
        // drawable at a 90 px width, height = round(90 * 24 / 60) = 36.
        int adDrawableHeight = (int) Math.round(adDrawableWidth * 1.0 * adDr.getIntrinsicHeight() / adDr.getIntrinsicWidth());


        logoImage = new ImageView(context);
        logoImage.setVisibility(INVISIBLE);
        Drawable logoDr = res.getDrawable(ResourceHelper.getDrawableId(getContext(), "ylsdk_logo"));
        logoImage.setImageDrawable(logoDr);
        int logoDrawableWidth = Utils.dip2px(getContext(), 40);
        // The logo is 40dp wide, and its height is scaled the same way by its intrinsic aspect
        // ratio.
        int logoDrawableHeight = (int) Math.round(logoDrawableWidth * 1.0 / logoDr.getIntrinsicWidth() * logoDr.getIntrinsicHeight());




        // Shared by adImage and the WebView. Returning true for events other than ACTION_UP keeps
        // the gesture coming to this listener so that ACTION_UP arrives, and only a release inside
        // the view counts as a click.
        OnTouchListener adclickListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {

                        // The event coordinates are view-local, so they are compared with the
                        // view's width and height; a finger dragged off the view and released
                        // there is no click.
                        if (event.getX() > 0 && event.getY() > 0
                                && event.getX() < (v.getRight() - v.getLeft())
                                && event.getY() < (v.getBottom() - v.getTop())) {

                            // The listener is told first, then event 11 is tracked for currentAd
                            // and ClickHandler acts on it; any exception here is logged, not
                            // thrown.
                            if (listener != null) listener.onClick();

                            EventTracker.getInstance().track(currentAd, 11);
                            ClickHandler.handleClick(context, currentAd, 11, listener);
                        } else {
                            // 抬起点在视图外，不算点击
                            return true;
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(AdBanner.class, e);
                    }

                    // After a click, false leaves the UP event unconsumed, so the view's own touch
                    // handling still runs.
                    return false;
                }

                return true;
            }
        };

        adImage = new ImageView(context);
        adImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A generated id lets the RelativeLayout rules for the badge and logo align to adImage.
        int adImageViewId = Utils.generateViewId();
        adImage.setId(adImageViewId);
        adImage.setOnTouchListener(adclickListener);
        if (this.height != 0) {
            addView(adImage, new ViewGroup.LayoutParams(width, height));
        } else {
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(adImage, lp);
        }

        webView = new WebView(context);
        // Initial scale 1, together with the wide viewport and overview mode, lets the page zoom
        // out to fit the creative in the banner; JavaScript is on for HTML5 creatives.
        webView.setInitialScale(1);
        webView.setOnTouchListener(adclickListener);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // Autoplaying media without a tap is allowed only on API 17 and above, where this
            // setting exists.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        if (this.height != 0) {
            addView(webView, new ViewGroup.LayoutParams(width, height));
        } else {
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(webView, lp);
        }

        // The badge sits at the bottom-left of adImage and the logo at its bottom-right; the start
        // and end rules are added only on API 17 and above, which introduced them.
        LayoutParams adMarkLp = new LayoutParams(adDrawableWidth, adDrawableHeight);
        adMarkLp.addRule(ALIGN_LEFT, adImage.getId());
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            adMarkLp.addRule(ALIGN_START, adImage.getId());
        adMarkLp.addRule(ALIGN_BOTTOM, adImage.getId());
        addView(adBadge, adMarkLp);

        LayoutParams logoLp = new LayoutParams(logoDrawableWidth, logoDrawableHeight);
        logoLp.addRule(ALIGN_RIGHT, adImage.getId());
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            logoLp.addRule(ALIGN_END, adImage.getId());
        logoLp.addRule(ALIGN_BOTTOM, adImage.getId());
        addView(logoImage, logoLp);
    }


    private void loadAd() {
        // Reset so that the closed callback can fire again for the new load.
        closed = false;
        AdManager.requestAd(context, adSpaceId, width, height, this);
    }

    private void scheduleRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        // Counts refreshTime seconds, e.g. 30 gives 30000 ms; the ticks are ignored and only
        // onFinish matters.
        refreshTimer = new CountDownTimer(refreshTime * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // When stopped or not visible, the timer restarts for a full new period instead of
                // requesting, so refreshing picks up once start runs again or the window shows.
                if (!started || getWindowVisibility() != View.VISIBLE) {
                    scheduleRefresh();
                    return;
                }

                if (listener != null) listener.onRefresh();

                loadAd();
            }
        };
        refreshTimer.start();
    }

    public void closeAd() {
        notifyClosed();
        // Notifying first means any detach that follows finds closed already set and does not
        // repeat the callback.
        Utils.closeSelf(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops refreshing and reports closed unless that was already done.
        notifyClosed();
    }

    @Override
    public void onFailed(String msg) {
        // Clearing currentAd means onLayout no longer sizes from the old creative when no bitmap
        // is shown.
        currentAd = null;

        // A failure is retried after the same refresh period as a success.
        if (refreshTime != 0)
            scheduleRefresh();

        if (listener != null)
            listener.failed(msg);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // After the normal layout the children are moved to fit the creative: by the bitmap's
        // pixel size when adImage holds one, or else by the size declared in currentAd's creative,
        // which is the case for HTML5 and GIF ads where adImage is cleared.
        super.onLayout(changed, left, top, right, bottom);

        if (adImage != null && adImage.getDrawable() != null) {
            if (adImage.getDrawable() instanceof BitmapDrawable) {
                Bitmap bmp = ((BitmapDrawable) adImage.getDrawable()).getBitmap();
                if (bmp != null) {
                    layoutCreative(bmp.getWidth(), bmp.getHeight());
                }
            }
        } else if (currentAd != null) {
            Creative creative = currentAd.getCreative();
            if (creative != null) {
                layoutCreative(creative.width, creative.height);
            }
        }
    }

    private void layoutCreative(int crWidth, int crHeight) {
        // A product of zero means a dimension is missing; returning early also avoids dividing by
        // crWidth below.
        if (crWidth * crHeight == 0) return;

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Before measuring, the window width is used and the height follows the creative's ratio:
        // a 1080 width with a 640x100 creative gives 1080 * 100 / 640 = 168 by integer division.
        if (width == 0) {
            width = Utils.getWindowWidth(context);
        }

        if (height == 0) {
            height = width * crHeight / crWidth;
        }

        // The code treats adRect.left and adRect.top as the offset and adRect.right and
        // adRect.bottom as the creative's width and height, adding them to the offset when it lays
        // out adImage and the WebView.
        Rect adRect = Utils.calcuAdViewRect(width, height, crWidth, crHeight);
        if (adRect != null) {
            // The bottoms of the badge and logo sit round((height - adRect.bottom) / 2.0) above
            // the view's bottom, e.g. 20 px for a height of 200 and an ad height of 160. The logo
            // mirrors the badge's left inset from the right edge.
            adBadge.layout(adRect.left, height - (int) Math.round((height - adRect.bottom) / 2.0) - adBadge.getMeasuredHeight(), adRect.left + adBadge.getMeasuredWidth(), height - (int) Math.round((height - adRect.bottom) / 2.0) - adBadge.getMeasuredHeight() + adBadge.getMeasuredHeight());
            logoImage.layout(width - adRect.left - logoImage.getMeasuredWidth(), height - (int) Math.round((height - adRect.bottom) / 2.0) - logoImage.getMeasuredHeight(), width - adRect.left - logoImage.getMeasuredWidth() + logoImage.getMeasuredWidth(), height - (int) Math.round((height - adRect.bottom) / 2.0) - logoImage.getMeasuredHeight() + logoImage.getMeasuredHeight());
            adImage.layout(adRect.left, adRect.top, adRect.left + adRect.right, adRect.top + adRect.bottom);
            webView.layout(adRect.left, adRect.top, adRect.left + adRect.right, adRect.top + adRect.bottom);
        }

        // Both overlays are made visible once any creative passes the size check, even when no
        // rect was computed.
        adBadge.setVisibility(VISIBLE);
        logoImage.setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children first; this override replaces only the view's own size, and
        // only when a dimension is AT_MOST, e.g. wrap_content.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int windowWidth = Utils.getWindowWidth(context);
        // The default banner ratio is 640:100, so a 1080 px window gives 1080 * 100 / 640 = 168
        // px. If neither mode is AT_MOST, the size from super is kept.
        int defaultHeight = windowWidth * 100 / 640;

        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(windowWidth, defaultHeight);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(windowWidth, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, defaultHeight);
        }
    }

    private void notifyClosed() {
        // stop comes first so that a pending timer can no longer load; the callback is sent only
        // on the first close since the last loadAd.
        stop();

        if (!closed) {
            closed = true;
            if (listener != null) {
                listener.closed();
            }
        }
    }

    public void onPause() {
        // Repeated pauses are ignored. The timer is cancelled and dropped, so onResume starts a
        // fresh full period rather than the time that was left.
        if (paused) return;
        paused = true;

        if (refreshTimer != null) refreshTimer.cancel();
        refreshTimer = null;
    }

    public void onResume() {
        if (!paused) return;
        paused = false;

        // This schedules even when the banner is not started; the timer then keeps rescheduling
        // itself until start is called.
        scheduleRefresh();
    }

    @Override
    public void onSuccess(AdResponse ad) {
        if (ad == null) {
            onFailed("no response was found");
            return;
        }

        Creative creative = ad.getCreative();

        if (creative == null || Utils.isNullOrEmpty(creative.url)) {
            onFailed("no creative was found");
            return;
        }

        // currentAd is set before loading, so clicks and trackers use the new ad even while its
        // image downloads.
        this.currentAd = ad;

        // Clears any previous page or GIF from the WebView before the new creative is shown.
        webView.loadUrl("about:blank");

        if (creative.type.equals("img")) {
            ImageLoader.load(creative.url, new ActionCallback<ImageLoader.DownloadResult>() {
                @Override
                public void action(ImageLoader.DownloadResult downloadResult, int status, Exception ex) {
                    // Status 1 with a stream is treated as a successful download; anything else
                    // fails the load, which schedules a retry.
                    if (downloadResult != null && status == 1 && downloadResult.getStream() != null) {
                        try {
                            byte[] imgBytes = Utils.convertStreamToByteArray(downloadResult.getStream());
                            Bitmap bitmap = Utils.convertByteArrayTobitmap(imgBytes);

                            if (bitmap != null) {
                                if (listener != null) listener.onAdReady();

                                // A GIF is shown in the WebView because a decoded Bitmap holds a
                                // single frame; here the bitmap is used only for its size.
                                if (Utils.isGif(imgBytes)) {
                                    layoutCreative(bitmap.getWidth(), bitmap.getHeight());

                                    // The page sets the viewport width to the GIF's pixel width
                                    // and gives the img that width and height, loading it from the
                                    // downloaded file's path; the table-cell styles centre it
                                    // vertically, and %% yields a literal percent sign in
                                    // String.format.
                                    String html = String.format("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><head><meta charset='UTF-8'/><meta name=\"viewport\" content=\"width=%s,target-densitydpi=device-dpi,minimum-scale=0.1,maximum-scale=10,user-scalable=yes\"/><style type=\"text/css\">html,body{width:100%%;height:100%%}html{display:table}body{display:table-cell;vertical-align:middle;text-align:center}*{margin:0;padding:0}</style></head><body><img id='img' width='%s' height='%s' src=\"%s\"/></body></html>", bitmap.getWidth(), bitmap.getWidth(), bitmap.getHeight(), downloadResult.getPath());
                                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                                    webView.setVisibility(VISIBLE);
                                    adImage.setVisibility(INVISIBLE);
                                    // Removing the drawable makes later onLayout calls use
                                    // currentAd's declared creative size.
                                    adImage.setImageDrawable(null);
                                } else {
                                    // For a static image the bitmap is set before layout, so later
                                    // onLayout calls size by the same bitmap.
                                    adImage.setImageBitmap(bitmap);
                                    layoutCreative(bitmap.getWidth(), bitmap.getHeight());
                                    webView.setVisibility(INVISIBLE);
                                    adImage.setVisibility(VISIBLE);
                                }

                                // Impression tracking, event 2 and the next refresh happen only
                                // after a creative has been shown.
                                ImpressionTracker.track(AdBanner.this);
                                EventTracker.getInstance().track(currentAd, 2);

                                if (refreshTime != 0)
                                    scheduleRefresh();
                            } else {
                                onFailed("failed to decode image creative");
                            }
                        } catch (IOException e) {
                            onFailed("failed to decode image creative");
                        } finally {
                            // The download result is closed in every case, including decode
                            // failures.
                            downloadResult.close();
                        }
                    } else {
                        onFailed("failed to download creative");
                    }
                }
            });
        } else if (creative.type.equals("html5")) {

            webView.loadUrl(creative.url);

            webView.setVisibility(VISIBLE);
            adImage.setVisibility(INVISIBLE);
            adImage.setImageDrawable(null);

            if (listener != null) listener.onAdReady();

            // Without a declared size, the view's own measured size is passed, which lays the
            // creative out to fill the view; if measuring has not run, both values are 0 and
            // layoutCreative returns early.
            if (creative.width * creative.height > 0) {
                layoutCreative(creative.width, creative.height);
            } else {
                layoutCreative(this.getMeasuredWidth(), this.getMeasuredHeight());
            }

            ImpressionTracker.track(AdBanner.this);
            EventTracker.getInstance().track(currentAd, 2);

            if (refreshTime != 0)
                scheduleRefresh();

        } else {
            onFailed("unknown creative type");
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Window visibility drives pause and resume, so the refresh timer runs only while the
        // window is shown.
        if (visibility == VISIBLE) {
            onResume();
        } else {
            onPause();
        }
    }

    public void setAdSpaceId(String adSpaceId) {
        this.adSpaceId = adSpaceId;
    }

    public void setListener(AdBannerListener listener) {
        this.listener = listener;
    }

    public void setRefreshTime(int second) {
        // Values below 1 are ignored and the previous period is kept.
        if (second < 1) return;

        this.refreshTime = second;
    }

    /**
     * The size is only stored and is used by the next request, so it must be set before start.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void start() {
        // Below Android 4.0, or when already started, this does nothing. A pending timer is
        // cancelled so the ad is requested at once; the next timer is armed by onSuccess or
        // onFailed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || started) return;
        started = true;

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        loadAd();
    }

    public void start(String adSpaceId) {
        setAdSpaceId(adSpaceId);
        start();
    }

    public void start(String adSpaceId, AdBannerListener listener) {
        // The listener is set before starting so that callbacks from the first request reach it.
        setListener(listener);
        start(adSpaceId);
    }

    public void stop() {
        // Only the flag is cleared; the timer keeps running and, finding started false,
        // reschedules instead of requesting.
        started = false;
    }
}
