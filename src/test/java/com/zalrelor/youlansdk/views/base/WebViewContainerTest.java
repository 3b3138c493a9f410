package com.zalrelor.youlansdk.views.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrelor.youlansdk.AdTest;
import com.zalrelor.youlansdk.listeners.AdWebViewListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WebViewContainerTest extends AdTest {

    private WebViewContainer container;
    private WebView webView;

    @Before
    public void createContainer() {
        container = new WebViewContainer(activity);
        webView = find(container, WebView.class);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void scriptBridgeReachesTheListener() {
        List<String> heard = new ArrayList<>();
        container.setListener(new AdWebViewListener() {
            public void close() { heard.add("close"); }
            public void hideClose() { heard.add("hideClose"); }
            public void hideReplay() { heard.add("hideReplay"); }
            public void replay() { heard.add("replay"); }
        });
        WebViewContainer.JsBridge bridge = (WebViewContainer.JsBridge) shadowOf(webView).getJavascriptInterface("zalrelor");
        bridge.close();
        bridge.hideClose();
        bridge.hideReplay();
        bridge.replay();
        waitFor(() -> heard.size() == 4);
        assertEquals(Arrays.asList("close", "hideClose", "hideReplay", "replay"), heard);
    }

    @Test
    public void mainPageErrorShowsErrorPageAndTapReloads() {
        String url = baseUrl() + "/files/gone.html";
        container.loadUrl(url);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View errorPage = container.getChildAt(1);

        client.onReceivedError(webView, request(baseUrl() + "/files/style.css"), null);
        assertEquals(View.INVISIBLE, errorPage.getVisibility());
        client.onReceivedError(webView, request(url), null);
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        errorPage.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.INVISIBLE, errorPage.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void otherSchemesAndDownloadsGoToTheSystem() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity host = shadowOf(activity);
        String[][] cases = {
                {"tel:10086", Intent.ACTION_DIAL},
                {"sms:10086", Intent.ACTION_SENDTO},
                {"mailto:ads@example.com", Intent.ACTION_SENDTO},
                {"market://details?id=com.example.game", Intent.ACTION_VIEW},
        };
        for (String[] c : cases) {
            assertTrue(client.shouldOverrideUrlLoading(webView, c[0]));
            Intent intent = host.getNextStartedActivity();
            assertEquals(c[1], intent.getAction());
            assertEquals(c[0], intent.getDataString());
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertNull(host.getNextStartedActivity());

        container.onDownloadStart(baseUrl() + "/files/video.mp4", "", "", "video/mp4", 2911);
        Intent download = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(baseUrl() + "/files/video.mp4", download.getDataString());
    }
}
