/*
 * Follows an AdVideo through a single playback: start with minimum and maximum durations, download
 * of the video to a local file, preparation, quartile progress, completion, a click and a close.
 * It then checks the callbacks in order and every tracking record the server should have received.
 */
package com.zalrelor.youlansdk.views.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.zalrelor.youlansdk.AdTest;
import com.zalrelor.youlansdk.views.base.VideoPlayerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.Arrays;

public class AdVideoTest extends AdTest {

    @Test
    public void downloadsPlaysTracksQuartilesAndCloses() {
        AdVideo ad = new AdVideo(activity);
        show(ad);
        ad.setMnd(5);
        ad.setMxd(30);
        ad.start("video", calls);
        waitFor(() -> calls.contains("onAdReady"));
        String request = records("ad ").get(0);
        // The values from setMnd and setMxd go out with the ad request.
        assertTrue(request.contains(" mnd=5 ") && request.contains(" mxd=30 "));

        ShadowVideoView video = shadowOf(find(ad, VideoView.class));
        // The video URI is a path to a non-empty downloaded file.
        assertTrue(new File(video.getVideoURIString()).length() > 0);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Preparing with a player whose duration is 2000 gives onPlayStarted 2000.
        video.getOnPreparedListener().onPrepared(playedTo(0, 2000));
        VideoPlayerView player = find(ad, VideoPlayerView.class);
        // Progress is fed directly at 25, 50 and 75 percent instead of being played.
        for (int percent : new int[] {25, 50, 75}) {
            player.notifyProgress(percent);
        }
        video.getOnCompletionListener().onCompletion(playedTo(2000, 2000));
        player.performClick();
        ad.closeAd();

        assertEquals(Arrays.asList("onAdReady", "onPlayStarted 2000", "finished", "onClick", "closed"), calls);
        for (int event : new int[] {2, 22, 29, 30, 31, 23, 11, 20}) {
            waitForRecord("track ad=video event=" + event);
        }
    }
}
