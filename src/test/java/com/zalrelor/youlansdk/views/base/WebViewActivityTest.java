package com.zalrelor.youlansdk.views.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zalrelor.youlansdk.AdTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

public class WebViewActivityTest extends AdTest {

    @Test
    public void loadsPageWithBackAndRefreshAndReportsClose() {
        String url = baseUrl() + "/files/landing.html";
        WebViewActivity.addAdBaseListener("ad-1", calls);
        Intent intent = new Intent(activity, WebViewActivity.class)
                .putExtra("url", url).putExtra("showBar", true).putExtra("adListenerId", "ad-1");
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity browser = controller.get();
        ShadowWebView page = shadowOf(find(browser.webView, WebView.class));
        assertEquals(url, page.getLastLoadedUrl());

        browser.refreshButton.performClick();
        assertEquals(1, page.getReloadInvocations());

        page.setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        browser.backButton.performClick();
        assertTrue(browser.isFinishing());

        controller.destroy();
        assertEquals(Arrays.asList("browserClosed"), calls);
    }
}
