package com.zalrelor.youlansdk.utils;

import com.zalrelor.youlansdk.entity.AdResponse;

import java.io.IOException;
import java.util.List;

/**
 * Reports ad events (2 impression, 11 click, 20 close, 21 shown to the end, 22 play started, 29,
 * 30 and 31 quartiles, 23 play completed) by requesting the ad's tracking URLs for the event.
 */
public class EventTracker {

    private static EventTracker instance;

    /**
     * Made on the first call and shared after that.
     */
    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    /**
     * Requests the ad's tracking URLs for this event off the main thread. A null ad does nothing.
     */
    public void track(AdResponse ad, int event) {
        if (ad == null) {
            return;
        }
        // The URLs are read on the caller's thread before the worker starts.
        final List<String> urls = ad.getTrackingUrls(event);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Requests the URLs one at a time, in order. A failing URL is logged and the rest
                // are still requested.
                for (String url : urls) {
                    try {
                        Utils.httpGet(url);
                    } catch (IOException e) {
                        ErrorLogger.log(EventTracker.class, e);
                    }
                }
            }
        }).start();
    }
}
