/*
 * Tests RewardedVideo. start preloads an ad until hasAd is true, and showAd plays it in a dialog
 * that is replaced on completion by a landing dialog holding a WebView, a replay button and a
 * close button. playToTheEnd drives the latest dialog's VideoView through preparation and
 * completion and returns the new landing dialog, and landingLayout climbs from that WebView to the
 * layout holding the buttons. The tests cover rewards and tracking for each request, replays,
 * showing through the activity, and showing with nothing loaded or no video to fetch.
 */
package com.zalrelor.youlansdk.views.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.zalrelor.youlansdk.AdTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class RewardedVideoTest extends AdTest {

    /**
     * Plays the shown video dialog to its end and gives back the landing dialog.
     */
    private Dialog playToTheEnd() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowVideoView video = shadowOf(find(dialog.getWindow().getDecorView(), VideoView.class));
        // Waits until the VideoView has been given a URI before preparing it.
        waitFor(() -> video.getVideoURIString() != null);
        video.getOnPreparedListener().onPrepared(playedTo(0, 2000));
        video.getOnCompletionListener().onCompletion(playedTo(2000, 2000));
        // Completion opens a second dialog, which must not be the video dialog.
        Dialog landing = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, landing);
        // Runs posted work so the landing dialog's content is in place before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return landing;
    }

    /**
     * The landing page's layout: the page, then the replay and the close button.
     */
    private static ViewGroup landingLayout(Dialog landing) {
        // Climbs three parent levels from the WebView to reach that layout.
        return (ViewGroup) find(landing.getWindow().getDecorView(), WebView.class).getParent().getParent().getParent();
    }

    @Test
    public void preloadsPlaysRewardsShowsLandingAndReplaysUntracked() {
        RewardedVideo ad = new RewardedVideo(activity);
        ad.start("reward", calls);
        waitFor(ad::hasAd);
        ad.showAd();
        Dialog landing = playToTheEnd();
        assertEquals(baseUrl() + "/files/landing.html",
                shadowOf(find(landing.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        assertEquals(Arrays.asList("onAdReady", "onPlayStarted 2000 false", "wasSuccessfulView", "finished", "closed"), calls);
        for (int event : new int[] {2, 22, 23}) {
            waitForRecord("track ad=reward event=" + event);
        }

        // Child 1 replays the ad; the new start is recorded with true.
        landingLayout(landing).getChildAt(1).performClick();
        landing = playToTheEnd();
        assertEquals("onPlayStarted 2000 true", calls.get(5));
        // A replay grants no new reward.
        assertFalse(calls.subList(5, calls.size()).contains("wasSuccessfulView"));
        // Child 2 closes the landing page, which is reported as browserClosed.
        landingLayout(landing).getChildAt(2).performClick();
        assertEquals("browserClosed", calls.get(calls.size() - 1));

        // A new request is tracked again after a replay.
        ad.start("reward");
        waitFor(() -> records("ad ").size() == 2 && ad.hasAd());
        ad.showAd();
        playToTheEnd();
        // The new request's playback is tracked again, so each record now appears twice.
        waitFor(() -> records("track ad=reward event=23").size() == 2);
        assertEquals(2, records("track ad=reward event=22").size());
        assertEquals(2, Collections.frequency(calls, "wasSuccessfulView"));
    }

    @Test
    public void activityShowsTheAdAndFinishesOnClose() {
        RewardedVideo ad = new RewardedVideo(activity);
        ad.start("reward", calls);
        waitFor(ad::hasAd);
        // showAdActivity only starts the activity; the test builds it from the started intent, so
        // its onCreate shows the ad.
        ad.showAdActivity();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        RewardedVideoAdActivity shown = Robolectric.buildActivity(RewardedVideoAdActivity.class, intent).setup().get();
        Dialog landing = playToTheEnd();
        landingLayout(landing).getChildAt(2).performClick();
        // Closing the landing page finishes the activity through the close listener set in
        // onCreate.
        assertTrue(shown.isFinishing());
        assertEquals("browserClosed", calls.get(calls.size() - 1));
    }

    @Test
    public void showingFailsWithNothingLoadedOrNoVideoToPlay() {
        RewardedVideo ad = new RewardedVideo(activity);
        // The listener is set without a start, so showAd finds nothing loaded.
        ad.setListener(calls);
        ad.showAd();
        assertEquals(Arrays.asList("failed no ad is ready"), calls);

        // The network is gone and the cache cleared when the preloaded video is fetched to play.
        ad.start("reward");
        waitFor(ad::hasAd);
        // Stopping the server and emptying the ylsdk cache directory under the temp dir makes the
        // fetch at show time fail.
        stopServer();
        for (File cached : new File(System.getProperty("java.io.tmpdir"), "ylsdk").listFiles()) {
            cached.delete();
        }
        ad.showAd();
        waitFor(() -> calls.size() == 3);
        // The download failure is the third entry in calls.
        assertEquals("failed failed to download creative", calls.get(2));
        // The video dialog is not left showing after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
