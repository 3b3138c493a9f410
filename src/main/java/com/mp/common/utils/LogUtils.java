package com.mp.common.utils;

import android.util.Log;

import com.mp.common.ads.AdConfig;

public class LogUtils {

    /**
     * Writes to Android's log while AdConfig.DEBUG_ENABLED is on.
     */
    public static void debug(String tag, String msg) {
        // When this is off the message is dropped, but the caller has still built it.
        if (AdConfig.DEBUG_ENABLED) {
            Log.d(tag, msg);
        }
    }
}
