package com.zalrelor.youlansdk.utils;

import android.content.Context;
import android.content.Intent;

import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.listeners.AdBaseListener;
import com.zalrelor.youlansdk.views.base.WebViewActivity;

import java.util.UUID;

/**
 * Opens a clicked ad's landing page in the in-app browser.
 */
public class ClickHandler {

    /**
     * The event is the one the caller tracked for this click. The listener is handed on to the
     * browser, which calls its browserClosed. An ad without a landing URL opens nothing.
     */
    public static void handleClick(Context context, AdResponse ad, int event, AdBaseListener listener) {
        // If the ad is null or has no landing URL, nothing opens and the listener is not
        // registered.
        if (ad == null || Utils.isNullOrEmpty(ad.getLandingUrl())) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", ad.getLandingUrl());
        intent.putExtra("showBar", true);
        if (listener != null) {
            // The intent carries only a random id. The browser looks the listener up under that
            // id.
            String id = UUID.randomUUID().toString();
            WebViewActivity.addAdBaseListener(id, listener);
            intent.putExtra("adListenerId", id);
        }
        // Needed when the context is not an activity, such as an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
