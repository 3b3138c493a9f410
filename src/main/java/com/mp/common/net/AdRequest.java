/*
 * Turns a params map into a form-encoded POST to the GlobalConfig server, on the ad or video path
 * chosen by mode, and reports the parsed answer to a RequestListener. start always calls onStart
 * first, then runs send either on the caller's thread or on a new thread whose returned Runnable
 * is posted to the main looper. send does all network and parsing work and only packages the
 * outcome as a Runnable, so both thread modes share it. GlobalConfig.init must have set the server
 * URL before start.
 */
package com.mp.common.net;

import android.os.Handler;
import android.os.Looper;

import com.mp.common.ads.AdConfig;
import com.mp.common.ads.GlobalConfig;
import com.mp.common.model.AdResult;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts a placement request's params, form-encoded, to the ad server.
 */
public class AdRequest {

    private final Map<String, Object> params;
    /**
     * Without setMode, requests go to the ad endpoint.
     */
    private int mode = AdConfig.MODE_ONE;

    public AdRequest(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * MODE_ONE asks the server's ad endpoint, MODE_TWO its video endpoint.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Calls onStart, then sends the request: with threadMode MODE_TWO on a worker thread, the
     * other callbacks coming on the main thread; with MODE_ONE on the calling thread.
     */
    public void start(final int requestId, final RequestListener listener, int threadMode) {
        listener.onStart(requestId);
        if (threadMode == AdConfig.MODE_TWO) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // send runs on the worker thread, and only its result callback is posted, so
                    // no network work reaches the main thread in this mode.
                    mainHandler.post(send(requestId, listener));
                }
            }).start();
        } else {
            // The request blocks the calling thread, and the listener's answer runs before start
            // returns.
            send(requestId, listener).run();
        }
    }

    /**
     * Sends the request and gives back the callback that reports its answer.
     */
    private Runnable send(final int requestId, final RequestListener listener) {
        String error;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Null-valued params are left out rather than sent as "null": {a=1, b=null, c="x
                // y"} gives "a=1&c=x+y", in the map's iteration order.
                if (param.getValue() != null) {
                    body.append(body.length() > 0 ? "&" : "")
                            .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
            }
            String path = mode == AdConfig.MODE_TWO ? "/placement/video" : "/placement/ad";
            HttpURLConnection connection = (HttpURLConnection) new URL(GlobalConfig.getInstance().getServerUrl() + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws here on an HTTP error status, which lands in the catch
            // below as a failure.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answerBytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                answerBytes.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();

            JSONObject answer = new JSONObject(answerBytes.toString("UTF-8"));
            // A missing or non-numeric status reads as 0 and so counts as a failure.
            int status = answer.optInt(AdConfig.PARAM_STATUS);
            if (status == AdConfig.STATUS_ONE) {
                final AdResult result = new AdResult(status, answer.optJSONArray(AdConfig.PARAM_DATA));
                return new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(requestId, result);
                    }
                };
            }
            // The server's "msg" is preferred; without one the text is "status 0", for example.
            error = answer.optString("msg", "status " + status);
        } catch (Exception e) {
            // Bad URLs, I/O errors, the 10-second timeouts and unparsable JSON all end up as
            // failure text.
            error = "placement request failed: " + e;
        }
        final String message = error;
        return new Runnable() {
            @Override
            public void run() {
                listener.onFailure(requestId, message);
            }
        };
    }
}
