/*
 * Wraps a WebView with a top loading bar and a full-size error overlay, and sets it up for
 * scripted ad pages. A WebViewClient shows the overlay when the page being loaded fails, cancels
 * loads with SSL errors, keeps http and https links in the view and hands other schemes to the
 * system. A WebChromeClient turns script alerts and confirms into native dialogs and drives the
 * bar. Page scripts call the JsBridge, which posts each call to the UI handler and forwards it to
 * the AdWebViewListener. currentUrl is shared by loadUrl, link handling and the error checks.
 */
package com.zalrelor.youlansdk.views.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrelor.youlansdk.listeners.AdWebViewListener;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.ResourceHelper;
import com.zalrelor.youlansdk.utils.Utils;

/**
 * Base class to create a container with a full-featured web view
 */
public class WebViewContainer extends RelativeLayout implements DownloadListener {
    private WebView webView;
    private RelativeLayout errorPage;
    private LinearLayout webContainer;
    private ProgressBar progressBar;
    /**
     * Exposed to page scripts only on API 17 and up.
     */
    private JsBridge jsBridge;
    private AdWebViewListener listener;
    /**
     * Created on the constructing thread; bridge calls arrive on a WebView thread and are posted
     * here, so the listener runs on the constructing thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Last URL passed to loadUrl or followed through a link; the error callbacks match the failing
     * URL against it.
     */
    private String currentUrl = "";
    /**
     * When false, load errors leave the web view as it is.
     */
    private boolean showErrorPage = true;
    private Handler handler;

    /**
     * The error page is added after the web container, so it lies above the container when made
     * visible.
     */
    public WebViewContainer(final Context context) {
        super(context);
        this.initWebView(context);
        this.createErrorPage(context);
        this.handler = new Handler();
    }

    private void initWebView(final Context context) {
        webContainer = new LinearLayout(context);
        webContainer.setOrientation(LinearLayout.VERTICAL);
        addView(webContainer, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // Progress bar
        progressBar = new ProgressBar(context,
                null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMinimumHeight(15);
        progressBar.setMax(100);
        // Starts half full, and the chrome client sets real values once loading reports progress.
        progressBar.setProgress(50);
        // linear layout params
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 15);
        linearParams.weight = 1.0F;
        linearParams.gravity = Gravity.TOP;
        webContainer.addView(progressBar, linearParams);

        // web view
        webView = new WebView(context);
        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        linearParams.weight = 1.0F;
        linearParams.gravity = Gravity.BOTTOM;
        webContainer.addView(webView, linearParams);

        // listen to webView downloads
        webView.setDownloadListener(this);
        // set webView initial scale to 1
        webView.setInitialScale(1);

        // webView settings
        WebSettings webSettings = webView.getSettings();
        // setMediaPlaybackRequiresUserGesture exists from API 17; turning it off lets pages start
        // media without a tap.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        webSettings.setJavaScriptEnabled(true);
        // Scripts may open windows without a user action.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        // do not use the http cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        // The app cache is capped at 8 * 1024 * 1024 = 8,388,608 bytes.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        if (context.getApplicationContext() != null) {
            // The cache path and file access are set only when the cache dir exists; on API 16 and
            // up, scripts in file URLs still cannot read other files or other origins.
            if (context.getApplicationContext().getCacheDir() != null) {
                String appCachePath =
                        context.getApplicationContext().getCacheDir().getAbsolutePath();
                webSettings.setAppCachePath(appCachePath);
                webSettings.setAllowFileAccess(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webSettings.setAllowFileAccessFromFileURLs(false);
                    webSettings.setAllowUniversalAccessFromFileURLs(false);
                }
                webSettings.setAppCacheEnabled(true);
            }
        }
        webSettings.setGeolocationEnabled(true);
        // Takes focus so the page can receive touch and key input.
        webView.requestFocusFromTouch();
        // add js bridge
        jsBridge = new JsBridge();
        // Exposes the bridge to page scripts as the global "zalrelor" from API 17 on, where only
        // methods marked @JavascriptInterface can be called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webView.addJavascriptInterface(jsBridge, "zalrelor");
        // WebViewClient to show the error page and intercept non-http links
        WebViewClient webClient = new WebViewClient() {
            @SuppressWarnings("all")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (showErrorPage) {
                    if (failingUrl.equals(view.getUrl()) || currentUrl.equals(failingUrl)) {
                        errorPage.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.INVISIBLE);
                        // Writes an empty document, so the default error content is cleared behind
                        // the overlay.
                        view.loadUrl("javascript:document.write('')");
                    }
                }
            }

            // On M and up, only a failure of the page itself (matching the view URL or currentUrl)
            // shows the overlay; below M, the request is not compared and any error shows it.
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!showErrorPage) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (request.getUrl().toString().equals(view.getUrl()) ||
                            request.getUrl().toString().equals(currentUrl)) {
                        errorPage.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.INVISIBLE);
                        view.loadUrl("javascript:document.write('')");
                    }
                } else {
                    errorPage.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                    view.loadUrl("javascript:document.write('')");
                }
            }
            // Every SSL error cancels the load, so a page with a certificate error is never
            // displayed.
            public void onReceivedSslError(WebView view, SslErrorHandler sslHandler, SslError error) {
                sslHandler.cancel();
            }

            // Returns true when the link was handed off and false to let the WebView load it. For
            // example, "tel:123" goes to Utils.telTo and returns true, while a string with no
            // scheme gives a null scheme, the comparison throws, and the catch logs it and returns
            // false.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = true;
                try {
                    // Set before the scheme check, so any link becomes currentUrl, whether it is
                    // followed or handed off.
                    currentUrl = url;
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    // http(s) stays in the web view, other schemes are handed to the system
                    if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                        ret = false;
                    } else if (scheme.equalsIgnoreCase("tel")){
                        Utils.telTo(context, uri);
                    } else if (scheme.equalsIgnoreCase("sms")){
                        Utils.smsTo(context, url);
                    } else if (scheme.equalsIgnoreCase("mailto")) {
                        Utils.mailTo(context, url);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and the selector leaves resolution to the VIEW
                        // action and the BROWSABLE category alone.
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                        // The context here belongs to a View and may not be an Activity, so the
                        // intent starts a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                } catch (Exception e) {
                    ret = false;
                    ErrorLogger.log(WebViewContainer.class, e);
                }

                return ret;
            }
        };

        // set webclient to web view
        webView.setWebViewClient(webClient);
        // chrome client
        WebChromeClient webChromeClient = new WebChromeClient() {
            /**
             * 处理alert弹出框
             */
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // 弹框到app里面build 一个dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setCancelable(false);
                builder.create();
                builder.show();
                return true;
            }

            /**
             * 处理confirm弹出框
             */
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK confirms and the neutral Cancel button cancels; the dialog is not cancelable,
                // so the script always receives one of the two answers.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                alertDialog.setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.create();
                alertDialog.show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it again and sets its progress,
                // so a new load brings the bar back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (View.GONE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

        };
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * @param context Context
     */
    private void createErrorPage(Context context) {
        // Hidden at first; a tap reloads the web view and swaps visibility back to the page.
        errorPage = new RelativeLayout(context);
        errorPage.setVisibility(View.INVISIBLE);
        errorPage.setBackgroundColor(Color.WHITE);
        errorPage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
                errorPage.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
            }
        });
        this.addView(errorPage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView txt = new TextView(context);
        txt.setId(Utils.generateViewId());
        txt.setText("网页获取失败 点击重新加载");
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        errorPage.addView(txt, params);

        ImageView image = new ImageView(context);
        image.setId(Utils.generateViewId());
        int resId = ResourceHelper.getDrawableId(getContext(), "ylsdk_wifi");
        image.setImageResource(resId);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        params = new RelativeLayout.LayoutParams(Utils.dip2px(context, 100),
                Utils.dip2px(context, 100));
        params.addRule(CENTER_HORIZONTAL);
        // A 100 dp icon sits centered above the text, with a 20 dp gap.
        params.addRule(ABOVE, txt.getId());
        params.setMargins(0, 0, 0, Utils.dip2px(context, 20));
        errorPage.addView(image, params);
    }

    /**
     * Destroy web view
     */
    public void destroy() {
        // Only the inner WebView is destroyed; the container's other views remain.
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Reports false when there is no web view.
     */
    public boolean canGoBack() {
        return webView != null ? webView.canGoBack() : false;
    }

    public void loadUrl(String url) {
        // Recorded before loading, so the error callbacks can recognise a failure of this page.
        currentUrl = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    public void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * Null when there is no web view.
     */
    public WebSettings getSettings() {
        return webView != null ? webView.getSettings() : null;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        // Every download is passed by its URL to the native browser; the other arguments are not
        // used.
        Utils.openInNativeBrowser(getContext(), url);
    }

    /**
     * @param listener AdWebViewListener 接收js桥的回调
     */
    public void setListener(AdWebViewListener listener) {
        // Bridge calls made while this is null are dropped.
        this.listener = listener;
    }

    /**
     * 设置是否在控件上显示 错误页面
     */
    public void setShowErrorPage(boolean showErrorPage) {
        // Read at each load error, so a change applies to later errors.
        this.showErrorPage = showErrorPage;
    }

    /**
     * Each method checks the listener on the calling thread and then posts the call to uiHandler;
     * the listener is read again when the runnable runs.
     */
    class JsBridge {

        @JavascriptInterface
        public void close() {
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.close();
                    }
                });
            }
        }

        @JavascriptInterface
        public void hideClose() {
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.hideClose();
                    }
                });
            }
        }

        @JavascriptInterface
        public void hideReplay() {
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.hideReplay();
                    }
                });
            }
        }
        /**
         * Like the other bridge methods, replay forwards a call with no arguments and no return
         * value.
         */
        @JavascriptInterface
        public void replay() {
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.replay();
                    }
                });
            }
        }
    }
}
