/*
 * Tests the AdITST interstitial. It covers showing the ad with its overlay children visible, a
 * click that opens the landing page, and a close that removes the view and is tracked once. It
 * also checks that a gif shown after an image is laid out by its own size, and that each bad ad
 * space gives its own failure message.
 */
package com.zalrelor.youlansdk.views.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.zalrelor.youlansdk.AdTest;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

public class AdITSTTest extends AdTest {

    @Test
    public void showsBadgeLogoAndCloseButtonClicksAndClosesOnce() {
        AdITST ad = new AdITST(activity);
        show(ad);
        ad.start("interstitial", calls);
        waitFor(() -> calls.contains("onAdReady"));
        // Taken before the click; children 2 to 4 are the overlays that must be visible.
        View closeButton = ad.getChildAt(2);
        for (int i = 2; i <= 4; i++) {
            assertEquals(View.VISIBLE, ad.getChildAt(i).getVisibility());
        }
        waitForRecord("track ad=interstitial event=2");

        tap(ad.getChildAt(0));
        waitForRecord("track ad=interstitial event=11");
        assertEquals(baseUrl() + "/files/landing.html", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        closeButton.performClick();
        assertNull(ad.getParent());
        assertEquals(Arrays.asList("onAdReady", "onClick", "closed"), calls);
        waitForRecord("track ad=interstitial event=20");
        // Exactly one close record, so closing is tracked only once.
        assertEquals(1, records("track ad=interstitial event=20").size());
    }

    @Test
    public void gifAfterAnImageIsLaidOutByItsOwnSize() {
        AdITST ad = new AdITST(activity);
        show(ad);
        ad.start("interstitial", calls);
        waitFor(() -> calls.contains("onAdReady"));
        // The one-argument start keeps the listener from the first start, so its second onAdReady
        // also lands in calls.
        ad.start("banner-gif");
        waitFor(() -> calls.size() == 2);
        int badgeBottom = ad.getChildAt(3).getBottom();
        ad.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(badgeBottom, ad.getChildAt(3).getBottom());
    }

    @Test
    public void reportsWhatWentWrong() {
        // Each row pairs an ad space with the single failure message its response must produce.
        String[][] cases = {
                {"nowhere", "failed no ad for ad space nowhere"},
                {"no-creative", "failed no creative was found"},
                {"bad-type", "failed unknown creative type"},
                {"broken", "failed failed to download creative"},
        };
        for (String[] c : cases) {
            // Cleared for each case, so calls.get(0) is that case's message.
            calls.clear();
            new AdITST(activity).start(c[0], calls);
            waitFor(() -> calls.size() == 1);
            assertEquals(c[1], calls.get(0));
        }
    }
}
