/*
 * A RelativeLayout that requests one full-screen ad, shows its creative and closes itself when a
 * countdown ends or when the countdown label is tapped. The constructor stacks an image view and a
 * WebView that share one touch listener, and adds a logo and a countdown label. start() asks
 * AdManager for an ad with this view as the callback. onSuccess chooses the image view, a GIF page
 * in the WebView or an html5 URL, sizes it through layoutCreative, tracks it and starts
 * CloseCountDownTimer. The timer, closeAd and detaching all end in markClosed, whose closed flag
 * limits listener.closed() to one call until the next requestAd.
 */
package com.zalrelor.youlansdk.views.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.entity.Creative;
import com.zalrelor.youlansdk.entity.ScaleType;
import com.zalrelor.youlansdk.listeners.ActionCallback;
import com.zalrelor.youlansdk.listeners.AdFullScreenListener;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.utils.ClickHandler;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.EventTracker;
import com.zalrelor.youlansdk.utils.ImageLoader;
import com.zalrelor.youlansdk.utils.ResourceHelper;
import com.zalrelor.youlansdk.utils.Utils;

public class AdFullScreen extends RelativeLayout implements AdRequestCallback {
    private Context context;
    private String adSpaceId;

    private ImageView adImage;
    private WebView adWebView;

    private ImageView logoView;
    private TextView countdownText;

    private AdFullScreenListener listener;

    private AdResponse adResponse;

    private CloseCountDownTimer countDownTimer;

    /**
     * Size sent with the ad request when requestWidth * requestHeight is positive; otherwise
     * requestAd sends the window size.
     */
    private int requestWidth;
    private int requestHeight;

    private ScaleType scaleType = ScaleType.Fit_X;

    /**
     * Seconds the ad stays on screen; setDuration never stores less than 5.
     */
    private int defaultDuration = 5;

    private int duration = defaultDuration;

    /**
     * Reset by requestAd and set by markClosed, so closing work runs at most once per request.
     */
    private boolean closed = false;

    public AdFullScreen(Context context) {
        super(context);
        this.context = context;
        setupViews();
    }

    private void setupViews() {
        logoView = new ImageView(context);
        logoView.setVisibility(INVISIBLE);

        // The drawable is looked up by name through ResourceHelper rather than through a generated
        // R id.
        Drawable logoDrawable = getResources().getDrawable(ResourceHelper.getDrawableId(getContext(), "ylsdk_logo"));
        logoView.setImageDrawable(logoDrawable);

        int logoW = Utils.dip2px(getContext(), 60);
        // Keeps the logo's aspect ratio at a fixed width: if logoW is 180 and the drawable is
        // 120x40, the height is 180 / 120 * 40 = 60.
        int logoH = (int) Math
                .round(logoW * 1.0 / logoDrawable.getIntrinsicWidth() * logoDrawable.getIntrinsicHeight());

        adImage = new ImageView(context);
        // MATRIX lets the scale matrix built in layoutCreative take effect for Fit_X.
        adImage.setScaleType(ImageView.ScaleType.MATRIX);
        adImage.setId(Utils.generateViewId());

        OnTouchListener touchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP acts; every other action returns true, so it is consumed and
                // never reaches the view's own touch handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        // Event coordinates are relative to the view, so they are compared against
                        // its width and height; a release on or past the edge is dropped without a
                        // click.
                        if (event.getX() <= 0 || event.getY() <= 0 || event.getX() >= (v.getRight() - v.getLeft())
                                || event.getY() >= (v.getBottom() - v.getTop())) {
                            return true;
                        }
                        if (listener != null) {
                            listener.onClick();
                        }
                        // The click is tracked with code 11, and ClickHandler receives the same
                        // response, code and listener.
                        EventTracker.getInstance().track(adResponse, 11);
                        ClickHandler.handleClick(context, adResponse, 11, listener);
                    } catch (Exception e) {
                        ErrorLogger.log(AdFullScreen.class, e);
                    }
                    // After a handled click the up event is returned unconsumed, so the view still
                    // processes it.
                    return false;
                }
                return true;
            }
        };
        adImage.setOnTouchListener(touchListener);

        LayoutParams adImageLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(adImage, adImageLP);

        // The WebView is added after the image view, so it draws above it; onSuccess toggles their
        // visibility to pick which one shows.
        adWebView = new WebView(context);
        adWebView.setInitialScale(1);
        adWebView.setOnTouchListener(touchListener);
        adWebView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings wset = adWebView.getSettings();

        // JELLY_BEAN is API 16, so these branches run on API 17 and later, where this setting and
        // the start/end alignment rules exist.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            wset.setMediaPlaybackRequiresUserGesture(false);
        }

        wset.setSupportZoom(true);
        wset.setJavaScriptEnabled(true);
        wset.setUseWideViewPort(true);
        wset.setLoadWithOverviewMode(true);
        wset.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        LayoutParams adWebViewLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(adWebView, adWebViewLP);

        LayoutParams logoLP = new LayoutParams(logoW, logoH);
        logoLP.addRule(ALIGN_PARENT_TOP);
        logoLP.addRule(ALIGN_PARENT_LEFT);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            logoLP.addRule(ALIGN_PARENT_START);
        }

        addView(logoView, logoLP);

        countdownText = new TextView(context);
        LayoutParams countdownTextLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countdownTextLP.addRule(ALIGN_PARENT_TOP);
        countdownTextLP.addRule(ALIGN_PARENT_RIGHT);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            countdownTextLP.addRule(ALIGN_PARENT_END);
        }

        countdownText.setText(String.format("广告剩余%s秒", duration));
        // Uses the larger of 15 and dip2px(5) as the text size.
        countdownText.setTextSize(Math.max(15, Utils.dip2px(context, 5)));
        countdownText.setTextColor(Color.WHITE);
        // Tapping the countdown label ends the ad early through closeAd.
        countdownText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAd();
            }
        });
        addView(countdownText, countdownTextLP);
    }

    /**
     * Fits the creative to this view and then reveals the logo and the countdown label.
     */
    private void layoutCreative(int creativeW, int creativeH) {
        if (scaleType.equals(ScaleType.Fit_X)) {
            // The product check skips scaling when either the width or creativeW is zero, so the
            // division never uses zero.
            if (getMeasuredWidth() * creativeW > 0) {
                // 按控件宽度等比缩放ImageView的Matrix
                Matrix matrix = new Matrix();
                // The same factor on both axes keeps the aspect ratio: a 1080 px wide view and a
                // 540 px creative give a scale of 2, and the height follows.
                matrix.setScale(getMeasuredWidth() * 1.0f / creativeW, getMeasuredWidth() * 1.0f / creativeW);
                adImage.setImageMatrix(matrix);
            }
        } else {
            Rect rect = Utils.calcuAdViewRect(getMeasuredWidth(), getMeasuredHeight(), creativeW, creativeH);
            if (rect != null) {
                // rect.right and rect.bottom are added to left and top, so here they act as width
                // and height, not as edges.
                adImage.layout(rect.left, rect.top, rect.left + rect.right, rect.top + rect.bottom);
                adWebView.layout(rect.left, rect.top, rect.left + rect.right, rect.top + rect.bottom);
            }
        }
        logoView.setVisibility(VISIBLE);
        countdownText.setVisibility(VISIBLE);
    }

    public AdFullScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the ad space id from the XML attributes before the views are built.
        applyAttributes(context, attrs);
        this.context = context;
        setupViews();
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // A null namespace reads a plain adspace_id attribute from the layout XML.
            String adspaceId = attrs.getAttributeValue(null, "adspace_id");
            setAdSpaceId(adspaceId);
            this.context = context;
        }
    }

    private void requestAd() {
        // Clearing closed lets a new ad be closed and reported again.
        closed = false;
        if (requestWidth * requestHeight > 0)
            AdManager.requestAd(context, adSpaceId, requestWidth, requestHeight, this);
        else {
            AdManager.requestAd(context, adSpaceId, Utils.getWindowWidth(context), Utils.getWindowHeight(context), this);
        }
    }

    /**
     * Ticks every 500 ms, as set in onSuccess, and closes the ad when time runs out.
     */
    class CloseCountDownTimer extends CountDownTimer {

        public CloseCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            adImage.setVisibility(INVISIBLE);
            countdownText.setVisibility(INVISIBLE);
            // A timed-out close is tracked with code 21, while closeAd uses 20.
            EventTracker.getInstance().track(adResponse, 21);
            Utils.closeSelf(AdFullScreen.this);
            markClosed();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Rounds to whole seconds: 4499 ms gives 4 and 4500 ms gives 5.
            countdownText.setText(String.format("广告剩余%s秒", (int) Math.round(millisUntilFinished / 1000.0)));
        }

    }

    public void closeAd() {
        // The guard stops a second tap, or a tap after the timer finished, from tracking code 20
        // again.
        if (!closed) {
            EventTracker.getInstance().track(adResponse, 20);
            markClosed();
            Utils.closeSelf(this);
        }
    }

    /**
     * Synchronized and idempotent. Cancelling the timer stops onFinish from firing after a manual
     * or detach close.
     */
    private synchronized void markClosed() {
        if (!closed) {
            closed = true;
            if (countDownTimer != null)
                countDownTimer.cancel();
            if (listener != null) {
                listener.closed();
            }
        }
    }

    public int getDuration() {
        return duration;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Anything that detaches the view also closes the ad; if this runs after an earlier close,
        // the closed flag makes it a no-op.
        markClosed();
    }

    @Override
    public void onFailed(final String message) {
        if (listener != null) {
            listener.failed(message);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // On a size change with a bitmap shown, the fit uses the bitmap's real size. Otherwise,
        // including unchanged layouts, it uses the creative's declared size once a response
        // exists.
        if (changed && adImage != null && adImage.getDrawable() != null) {
            if (adImage.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) adImage.getDrawable();
                Bitmap bm = bd.getBitmap();
                if (bm != null) {
                    layoutCreative(bm.getWidth(), bm.getHeight());
                }
            }
        } else if (adResponse != null) {
            Creative creative = adResponse.getCreative();
            if (creative != null)
                layoutCreative(creative.width, creative.height);
        }
    }

    @Override
    public void onSuccess(AdResponse response) {
        if (response == null) {
            onFailed("no response was found");
            return;
        }

        final Creative creative = response.getCreative();
        // A response is accepted only with a creative and a non-empty URL; otherwise the listener
        // gets failed().
        if (creative == null || Utils.isNullOrEmpty(creative.url)) {
            onFailed("no creative was found");
            return;
        }

        // Stored before loading, so click handling, tracking and onLayout all see this response.
        adResponse = response;

        // Clears any page left from an earlier creative.
        adWebView.loadUrl("about:blank");

        if (creative.type.equals("img")) {
            ImageLoader.load(creative.url, new ActionCallback<ImageLoader.DownloadResult>() {
                @Override
                public void action(ImageLoader.DownloadResult downloadResult, int status, Exception ex) {
                    // A value of 1 for status marks a completed download. A null result or stream
                    // is treated as a failed download.
                    if (downloadResult != null && status == 1 && downloadResult.getStream() != null) {
                        try {
                            // The stream is read fully into bytes so the same data can be decoded
                            // and also checked for the GIF format.
                            byte[] data = Utils.convertStreamToByteArray(downloadResult.getStream());
                            Bitmap bm = Utils.convertByteArrayTobitmap(data);
                            if (bm == null) {
                                onFailed("failed to decode image creative");
                            } else {
                                if (listener != null)
                                    listener.onAdReady();

                                // A decoded Bitmap holds one frame, so a GIF is shown in the
                                // WebView from its downloaded path. The bitmap width sets both the
                                // viewport and the image width, and the path is HTML-escaped. The
                                // two templates differ only in the body style.
                                if (Utils.isGif(data)) {
                                    layoutCreative(bm.getWidth(), bm.getHeight());
                                    String adHtml = String.format(
                                            scaleType.equals(ScaleType.Fit_X)
                                                    ? "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><head><meta charset='UTF-8'/><meta name=\"viewport\" content=\"width=%s,target-densitydpi=device-dpi,minimum-scale=0.1,maximum-scale=10,user-scalable=yes\"/><style type=\"text/css\">html,body{width:100%%;height:100%%}html{display:table}body{display:table-cell;top:middle;text-align:center}*{margin:0;padding:0}</style></head><body><img id='img' width='%s' height='%s' src=\"%s\"/></body></html>"
                                                    : "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><head><meta charset='UTF-8'/><meta name=\"viewport\" content=\"width=%s,target-densitydpi=device-dpi,minimum-scale=0.1,maximum-scale=10,user-scalable=yes\"/><style type=\"text/css\">html,body{width:100%%;height:100%%}html{display:table}body{display:table-cell;vertical-align:middle;text-align:center}*{margin:0;padding:0}</style></head><body><img id='img' width='%s' height='%s' src=\"%s\"/></body></html>",
                                            bm.getWidth(), bm.getWidth(), bm.getHeight(),
                                            TextUtils.htmlEncode(String.valueOf(downloadResult.getPath())));
                                    adWebView.loadDataWithBaseURL(null, adHtml, "text/html", "utf-8", null);
                                    adWebView.setVisibility(VISIBLE);
                                    adImage.setVisibility(INVISIBLE);
                                } else {
                                    // Static images use a matrix scale for Fit_X and FIT_CENTER
                                    // otherwise, matching setScaleType.
                                    adImage.setScaleType(scaleType.equals(ScaleType.Fit_X)
                                            ? ImageView.ScaleType.MATRIX
                                            : ImageView.ScaleType.FIT_CENTER);
                                    adImage.setImageBitmap(bm);

                                    layoutCreative(bm.getWidth(), bm.getHeight());
                                    adWebView.setVisibility(INVISIBLE);
                                    adImage.setVisibility(VISIBLE);
                                }

                                // Code 2 is tracked once the creative is shown, for both image and
                                // html5 ads.
                                EventTracker.getInstance().track(adResponse, 2);

                                // duration is in seconds: the default of 5 gives a 5000 ms timer
                                // that ticks every 500 ms.
                                countDownTimer = new CloseCountDownTimer(duration * 1000, 500);
                                countDownTimer.start();
                            }
                        } catch (Exception e) {
                            // Any exception while reading or decoding is reported as a decode
                            // failure, and the finally block closes the download result in every
                            // case.
                            onFailed("failed to decode image creative");
                        } finally {
                            if (downloadResult != null) {
                                downloadResult.close();
                            }
                        }
                    } else {
                        onFailed("failed to download creative");
                    }
                }
            });
        } else if (creative.type.equals("html5")) {
            // An html5 creative is not downloaded first; its URL is loaded directly and reported
            // ready at once.
            adWebView.loadUrl(creative.url);
            adWebView.setVisibility(VISIBLE);
            adImage.setVisibility(INVISIBLE);

            if (listener != null)
                listener.onAdReady();

            // Uses the creative's declared size when the product is positive; otherwise it uses
            // the view's own measured size, which gives Fit_X a scale of 1.
            if (creative.width * creative.height > 0)
                layoutCreative(creative.width, creative.height);
            else
                layoutCreative(getMeasuredWidth(), getMeasuredHeight());

            EventTracker.getInstance().track(adResponse, 2);

            countDownTimer = new CloseCountDownTimer(duration * 1000, 500);
            countDownTimer.start();

        } else {
            // Any type other than img or html5 is reported as a failure and nothing is shown.
            onFailed("unknown creative type");
        }
    }

    public void setAdSpaceId(String adSpaceId) {
        this.adSpaceId = adSpaceId;
    }

    public void setDuration(int duration) {
        // Clamps to at least 5 seconds: 3 becomes 5 and 8 stays 8. It only affects timers started
        // later, and the label keeps the text set at construction until the first tick.
        this.duration = (duration <= 5 ? 5 : duration);
    }

    public void setListener(AdFullScreenListener listener) {
        this.listener = listener;
    }

    /**
     * Also switches the image view's scale type, so the change applies to the image already shown.
     */
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        adImage.setScaleType(
                scaleType.equals(ScaleType.Fit_X) ? ImageView.ScaleType.MATRIX : ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Sizes of zero or below fall back to the window size in requestAd.
     */
    public void setSize(int w, int h) {
        this.requestWidth = w;
        this.requestHeight = h;
    }

    public void start() {
        // Below API 14 start does nothing and no callback is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            requestAd();
        }
    }

    public void start(String adSpaceId) {
        this.setAdSpaceId(adSpaceId);
        start();
    }

    public void start(String adSpaceId, AdFullScreenListener listener) {
        // The listener is set before the request starts, so failures from that request reach it.
        this.setListener(listener);
        start(adSpaceId);
    }
}
