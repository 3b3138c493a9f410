/*
 * Tests AdFullScreen. startAd shows one in the host window, starts the fullscreen ad space, and
 * waits for onAdReady and the server's first track record. The tests check the countdown label and
 * the ad removing itself, clicks on the creative and on the label, and where Fit_Center places the
 * creative.
 */
package com.zalrelor.youlansdk.views.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrelor.youlansdk.AdTest;
import com.zalrelor.youlansdk.entity.ScaleType;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

public class AdFullScreenTest extends AdTest {

    private AdFullScreen startAd() {
        AdFullScreen ad = new AdFullScreen(activity);
        show(ad);
        ad.setDuration(3);
        ad.start("fullscreen", calls);
        waitFor(() -> calls.contains("onAdReady"));
        waitForRecord("track ad=fullscreen event=2");
        return ad;
    }

    @Test
    public void countsDownThenRemovesItself() {
        AdFullScreen ad = startAd();
        TextView label = (TextView) ad.getChildAt(3);
        // Child 3 is the countdown label, which starts at five seconds here.
        assertEquals("广告剩余5秒", label.getText().toString());

        // Five seconds of looper time run the countdown out; the ad then removes itself and
        // reports closed with no click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(ad.getParent());
        assertEquals(Arrays.asList("onAdReady", "closed"), calls);
        waitForRecord("track ad=fullscreen event=21");
    }

    @Test
    public void tapOnAdClicksAndTapOnLabelCloses() {
        AdFullScreen ad = startAd();
        tap(ad.getChildAt(0));
        waitForRecord("track ad=fullscreen event=11");
        assertEquals(baseUrl() + "/files/landing.html", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // Clicking the label closes the ad, and this is tracked with a different event than the
        // timeout.
        ad.getChildAt(3).performClick();
        assertEquals(Arrays.asList("onAdReady", "onClick", "closed"), calls);
        waitForRecord("track ad=fullscreen event=20");
    }

    @Test
    public void centreFitPlacesTheCreativeInTheMiddle() {
        AdFullScreen ad = new AdFullScreen(activity);
        show(ad);
        ad.setScaleType(ScaleType.Fit_Center);
        ad.start("fullscreen", calls);
        waitFor(() -> calls.contains("onAdReady"));
        ImageView image = (ImageView) ad.getChildAt(0);
        // The expected height keeps a width-to-height ratio of 320 to 50; for example, a
        // 480-pixel-wide ad gives 480 * 50 / 320 = 75.
        int height = ad.getWidth() * 50 / 320;
        assertEquals(height, image.getHeight());
        // Centred vertically: the free space is split equally above and below, rounded down by
        // integer division.
        assertEquals((ad.getHeight() - height) / 2, image.getTop());
        assertTrue(image.getTop() > 0);
    }
}
