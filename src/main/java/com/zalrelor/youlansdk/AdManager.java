package com.zalrelor.youlansdk;

import android.content.Context;
import android.net.Uri;

import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.entity.DeviceInfo;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.utils.Utils;

import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * Asks the ad server for the ad of an ad space.
 */
public class AdManager {

    /**
     * Read at every request. While it is unset, every request fails through onFailed.
     */
    private static String serverUrl;

    /**
     * The ad server's base URL, which the host sets once before any ad starts.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void requestAd(Context context, String adSpaceId, int width, int height, AdRequestCallback callback) {
        // Sends no duration limits: both are 0.
        requestAd(context, adSpaceId, width, height, 0, 0, callback);
    }

    /**
     * Sends the ad space, the wanted size and video durations (in seconds) with the device's info,
     * and calls back on the main thread: onSuccess with the ad, or onFailed when the server has no
     * ad or can't be reached.
     */
    public static void requestAd(Context context, String adSpaceId, int width, int height, int minDuration,
                                 int maxDuration, final AdRequestCallback callback) {
        // Uri.Builder encodes each query value.
        final Uri.Builder uri = Uri.parse(serverUrl + "/ad").buildUpon()
                .appendQueryParameter("adspace_id", adSpaceId)
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .appendQueryParameter("mnd", String.valueOf(minDuration))
                .appendQueryParameter("mxd", String.valueOf(maxDuration));
        // Collected here, on the caller's (main) thread, as it reads the user agent from a WebView.
        DeviceInfo deviceInfo = DeviceInfo.collect(context);
        // Every public field of DeviceInfo becomes a query parameter named after the field.
        // Renaming a field renames the parameter the server sees. Null fields are left out.
        for (Field field : DeviceInfo.class.getFields()) {
            try {
                Object value = field.get(deviceInfo);
                if (value != null) {
                    uri.appendQueryParameter(field.getName(), value.toString());
                }
            } catch (IllegalAccessException e) {
                // getFields returns only public fields, so access is not expected to fail.
                throw new IllegalStateException(e);
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdResponse ad = null;
                String error;
                try {
                    // A status other than 200, an unreachable server or a body that is not JSON
                    // all land in the catch.
                    JSONObject answer = new JSONObject(new String(Utils.httpGet(uri.toString()), "UTF-8"));
                    // Only status 1 gives an ad. If data is missing, getJSONObject throws, which
                    // also counts as a failure.
                    if (answer.optInt("status") == 1) {
                        ad = new AdResponse(answer.getJSONObject("data"));
                    }
                    // This message is computed even on success; it is ignored whenever an ad is
                    // set.
                    error = answer.optString("msg", "no ad");
                } catch (Exception e) {
                    error = "ad request failed: " + e;
                }
                final AdResponse result = ad;
                final String message = error;
                // Exactly one callback always runs on the main thread, whichever path was taken.
                Utils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailed(message);
                        }
                    }
                });
            }
        }).start();
    }
}
