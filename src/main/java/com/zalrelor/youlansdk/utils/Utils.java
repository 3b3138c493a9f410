/*
 * Static helpers used across the SDK: display sizes, fitting a creative into a view, stream, byte
 * and bitmap conversion, intents for the dialler, messaging, mail and browser, a blocking HTTP
 * GET, and posting to the main thread. The only state is a Handler bound to the main looper, which
 * runOnMainThread posts to. AdManager and ImageLoader call httpGet on threads of their own and
 * return results through runOnMainThread, and EventTracker calls httpGet on its own thread as
 * well.
 */
package com.zalrelor.youlansdk.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small helpers shared by the ad views.
 */
public class Utils {

    /**
     * Bound to the main looper when the class loads, so posts from any thread run on the main
     * thread in posting order.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5f before truncation rounds to nearest: 10dp at density 2.75 gives 27.5 + 0.5 =
        // 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The largest rectangle of the creative's aspect ratio that fits the view, centred. Its left
     * and top are the offsets in the view; its right and bottom hold the width and height. Null
     * when either size is empty.
     */
    public static Rect calcuAdViewRect(int viewWidth, int viewHeight, int creativeWidth, int creativeHeight) {
        // A zero in either size makes its product zero, leaving nothing to fit.
        if (viewWidth * viewHeight == 0 || creativeWidth * creativeHeight == 0) {
            return null;
        }
        int width = viewWidth;
        // Width is tried first, with integer division truncating: view 1080x1920 and creative
        // 640x100 give height 168, which fits, so the result is (0, 876, 1080, 168).
        int height = viewWidth * creativeHeight / creativeWidth;
        // Too tall, so the height is fitted instead: view 1080x500 and creative 100x100 give
        // height 1080, which becomes 500x500 with left 290 and top 0.
        if (height > viewHeight) {
            height = viewHeight;
            width = viewHeight * creativeWidth / creativeHeight;
        }
        return new Rect((viewWidth - width) / 2, (viewHeight - height) / 2, width, height);
    }

    public static void closeSelf(View view) {
        // Does nothing when the view is detached or its parent is not a ViewGroup.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static byte[] convertStreamToByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads to end of stream but does not close it; the caller closes it, as httpGet does.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static Bitmap convertByteArrayTobitmap(byte[] data) {
        // BitmapFactory returns null for bytes it cannot decode, so both null and bad data give
        // null.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * GIF files start with "GIF8".
     */
    public static boolean isGif(byte[] data) {
        return data != null && data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8';
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            // %02x formats a byte's unsigned value, so -1 becomes "ff" and 10 becomes "0a"; a null
            // or empty array gives "".
            sb.append(String.format("%02x", bytes[i]));
        }
        return sb.toString();
    }

    public static void telTo(Context context, Uri uri) {
        startActivity(context, new Intent(Intent.ACTION_DIAL, uri));
    }

    public static void smsTo(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
    }

    public static void mailTo(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
    }

    public static void openInNativeBrowser(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void startActivity(Context context, Intent intent) {
        // NEW_TASK lets a non-activity context start the activity; when nothing handles the
        // intent, the exception reaches the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Reads the whole body of a GET request; a status other than 200 is an IOException.
     */
    public static byte[] httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A connect or read timeout surfaces as an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any code other than 200, such as 204 or 404, throws, with the code and URL in the
            // message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                return convertStreamToByteArray(in);
            } finally {
                in.close();
            }
        } finally {
            // Disconnects both after a successful read and when an exception is thrown.
            connection.disconnect();
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        // Posts even when already on the main thread, so the runnable always runs later and never
        // inline.
        mainHandler.post(runnable);
    }
}
