/*
 * Tests AdBanner in the host window. startBanner shows a new banner, clears anything logged while
 * showing it, sets a one-second refresh and starts the given ad space; wait advances the main
 * looper by whole seconds so that refresh timers fire. The tests follow a banner through showing,
 * refresh, click, landing page and close. They also show gif and HTML5 creatives in the WebView
 * child, and check that failures are retried on refresh while a hidden window stops requests.
 */
package com.zalrelor.youlansdk.views.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zalrelor.youlansdk.AdTest;
import com.zalrelor.youlansdk.views.base.WebViewActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

public class AdBannerTest extends AdTest {

    private AdBanner banner;

    private AdBanner startBanner(String adSpaceId) {
        banner = new AdBanner(activity);
        show(banner);
        // Cleared after show, so the assertions count only callbacks caused by this start.
        calls.clear();
        banner.setRefreshTime(1);
        banner.start(adSpaceId, calls);
        return banner;
    }

    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void showsRefreshesOpensLandingAndClosesOnce() {
        startBanner("banner");
        waitFor(() -> calls.contains("onAdReady"));
        ImageView image = (ImageView) banner.getChildAt(0);
        assertNotNull(image.getDrawable());
        assertEquals(View.VISIBLE, image.getVisibility());
        waitForRecord("track ad=banner event=2");

        // One second of looper time passes the refresh interval, so a second ad request and an
        // onRefresh are expected.
        wait(1);
        waitFor(() -> records("ad ").size() == 2 && calls.contains("onRefresh"));

        tap(image);
        assertTrue(calls.contains("onClick"));
        waitForRecord("track ad=banner event=11");
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), landing.getComponent().getClassName());
        // The landing URL comes from the served ad and points under the server's /files path.
        assertEquals(baseUrl() + "/files/landing.html", landing.getStringExtra("url"));

        banner.closeAd();
        assertNull(banner.getParent());
        // A frequency of exactly one checks that closeAd reports closed only once.
        assertEquals(1, Collections.frequency(calls, "closed"));
    }

    @Test
    public void gifAndHtml5ShowInTheWebView() {
        startBanner("banner");
        waitFor(() -> calls.contains("onAdReady"));
        // A gif after an image on the same banner is laid out by its own size, not the image's.
        banner.stop();
        banner.start("banner-gif");
        waitFor(() -> Collections.frequency(calls, "onAdReady") == 2);
        // Child 1 is the WebView that shows gif and HTML5 creatives; child 0 is the image used by
        // the first ad.
        WebView webView = (WebView) banner.getChildAt(1);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The gif is embedded as HTML with its own 100 by 100 size.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("width='100' height='100'"));
        // Bottom of the badge at child 2 before a forced relayout; it must stay the same
        // afterwards.
        int badgeBottom = banner.getChildAt(2).getBottom();
        banner.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(badgeBottom, banner.getChildAt(2).getBottom());

        // startBanner builds a new banner, so the children read below belong to the fresh view.
        startBanner("banner-html5");
        waitFor(() -> calls.contains("onAdReady"));
        webView = (WebView) banner.getChildAt(1);
        assertEquals(baseUrl() + "/files/creative.html", shadowOf(webView).getLastLoadedUrl());
        waitForRecord("track ad=banner-html5 event=2");
    }

    @Test
    public void failureRetriesAndHiddenWindowPausesRefresh() {
        startBanner("nowhere");
        waitFor(() -> calls.contains("failed no ad for ad space nowhere"));
        wait(1);
        // After one refresh interval the failing ad space is tried again, giving onRefresh
        // followed by the same failure for three calls in all.
        waitFor(() -> calls.size() == 3);
        assertEquals(Arrays.asList("onRefresh", "failed no ad for ad space nowhere"), calls.subList(1, 3));

        // With the window hidden, five seconds pass with no new callback and no new request.
        setWindowVisible(false);
        wait(5);
        assertEquals(3, calls.size());
        assertEquals(2, records("ad ").size());

        // Making the window visible again resumes refresh, and a third ad request follows within a
        // second.
        setWindowVisible(true);
        wait(1);
        waitFor(() -> records("ad ").size() == 3);
    }
}
