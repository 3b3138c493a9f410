/*
 * Shows a URL in a WebViewContainer placed below a white top toolbar with back and refresh icons.
 * The launching intent supplies url, showBar and adListenerId, and the id selects an
 * AdBaseListener registered earlier through addAdBaseListener in a static map. onCreate takes that
 * listener out of the map, and onDestroy destroys the web view and then calls browserClosed on the
 * listener. The back key walks web history before leaving, while the toolbar back icon finishes at
 * once.
 */
package com.zalrelor.youlansdk.views.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrelor.youlansdk.listeners.AdBaseListener;
import com.zalrelor.youlansdk.utils.ResourceHelper;
import com.zalrelor.youlansdk.utils.Utils;

import java.util.HashMap;

/**
 * Activity to display a web page
 */
public class WebViewActivity extends Activity {
    /**
     * Shared by all instances; each entry waits here until an activity whose intent carries that
     * id removes it, so a listener is handed over only once.
     */
    static HashMap<String, AdBaseListener> adListeners = new HashMap<String, AdBaseListener>(2);
    String url;
    RelativeLayout rootLayout;
    WebViewContainer webView;
    RelativeLayout toolbar;
    boolean showToolbar = true;
    ImageView backButton;
    ImageView refreshButton;
    AdBaseListener adListener;

    /**
     * Must run after createToolbar, which creates both buttons.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the activity directly, without walking web history.
                finish();
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the page currently shown in the web view.
                webView.reload();
            }
        });
    }

    /**
     * A second listener under the same id replaces the first.
     */
    public static void addAdBaseListener(String id, AdBaseListener listener) {
        adListeners.put(id, listener);
    }

    /**
     * Builds a 50 dp bar with two 18 dp icons, each centered vertically and inset 18 dp from its
     * side.
     */
    private void createToolbar() {
        int size = Utils.dip2px(this, 18);
        // main tool bar container
        toolbar = new RelativeLayout(this);
        // set id to use in another places
        toolbar.setId(Utils.generateViewId());
        toolbar.setBackgroundColor(Color.WHITE);
        // add to window
        RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Utils.dip2px(this, 50));
        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolbar.setLayoutParams(toolbarParams);
        // visibility taken from the intent extra
        toolbar.setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        // Elevation exists from API 21; earlier versions get a different background color instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(Utils.dip2px(this, 2));
        }
        // toolbar background with alpha
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            toolbar.setBackgroundColor(0xEEEEEEEE);
        // back button
        backButton = new ImageView(this);
        int resId = ResourceHelper.getDrawableId(this, "ylsdk_browser_back");
        backButton.setImageResource(resId);
        // to layout
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(size, size);
        backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButtonParams.setMargins(Utils.dip2px(this, 18), 0, 0, 0);
        backButton.setLayoutParams(backButtonParams);
        // refresh button
        refreshButton = new ImageView(this);
        resId = ResourceHelper.getDrawableId(this, "ylsdk_browser_refresh");
        refreshButton.setImageResource(resId);
        // to layout
        RelativeLayout.LayoutParams refreshButtonParams =
                new RelativeLayout.LayoutParams(size, size);
        refreshButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        refreshButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        refreshButtonParams.setMargins(0, 0, Utils.dip2px(this, 18), 0);
        refreshButton.setLayoutParams(refreshButtonParams);
        // add all to toolbar
        toolbar.addView(backButton);
        toolbar.addView(refreshButton);
    }

    private void createWebView() {
        webView = new WebViewContainer(this);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Keeps the web view under the toolbar, so createToolbar must run first to give the
        // toolbar its id.
        webViewParams.addRule(RelativeLayout.BELOW, toolbar.getId());
        webView.setLayoutParams(webViewParams);
    }

    /**
     * Turns on hardware acceleration for the window, on API 11 and up.
     */
    private void setHardwareAccelerated() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    @Override
    public void onBackPressed() {
        // Goes back in web history while any history exists, and only then leaves the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 硬件加速
        setHardwareAccelerated();
        // 去掉默认title栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // read data from intent
        Bundle bundle = getIntent().getExtras();
        // Without extras, the fields keep their defaults and no listener is taken.
        if (bundle != null) {
            url = bundle.getString("url", "");
            showToolbar = bundle.getBoolean("showBar", true);
            String id = bundle.getString("adListenerId", "");
            // Removing the entry hands the listener to this activity alone and drops the map's
            // reference to it.
            adListener = adListeners.remove(id);
        }
        // Both null checks hold on a fresh instance, so the layout is built once per activity.
        if (rootLayout == null) {
            rootLayout = new RelativeLayout(this);
            rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (webView == null) {
            // create toolbar
            createToolbar();
            // create web view
            createWebView();
            // bind buttons to listener
            bindListeners();
            // to window
            rootLayout.addView(webView);
            // Added after the web view, so the toolbar is drawn above it.
            rootLayout.addView(toolbar);
            setContentView(rootLayout);
        }
        // set content
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // The listener is told the browser closed only after the web view is destroyed.
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
        if (adListener != null) {
            adListener.browserClosed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
