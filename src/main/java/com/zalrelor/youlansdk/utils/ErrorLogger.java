package com.zalrelor.youlansdk.utils;

import android.util.Log;

/**
 * Writes errors to Android's log under the name of the class they happened in.
 */
public class ErrorLogger {

    public static void log(Class<?> source, Throwable error) {
        // A null message is logged as "null".
        Log.e(source.getSimpleName(), String.valueOf(error.getMessage()), error);
    }
}
