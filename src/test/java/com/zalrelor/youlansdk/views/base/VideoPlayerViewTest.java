package com.zalrelor.youlansdk.views.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.zalrelor.youlansdk.AdTest;
import com.zalrelor.youlansdk.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoPlayerViewTest extends AdTest {

    private final List<String> heard = new ArrayList<>();

    private VideoPlayerView play() {
        VideoPlayerView player = new VideoPlayerView(activity);
        show(player);
        player.setAdMediaPlayerListener(new VideoPlayerView.MediaPlayerListener() {
            public void onCompletion() { heard.add("onCompletion"); }
            public void onError(int what, String message) { heard.add("onError " + message); }
            public void onPlayStarted(int duration) { heard.add("onPlayStarted " + duration); }
            public void onProgress(int progress) { heard.add("onProgress " + progress); }
        });
        player.playUrl("/data/ads/video.mp4");
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(playedTo(0, 10000));
        return player;
    }

    private static int iconOf(android.widget.ImageView button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsShowsProgressTogglesSoundAndCloses() {
        VideoPlayerView player = play();
        ShadowVideoView video = shadowOf(player.videoView);
        assertEquals("/data/ads/video.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        player.videoView.seekTo(5000);
        video.setDuration(10000);
        waitFor(() -> player.progressBar.getProgress() == 50);
        assertEquals(Arrays.asList("onPlayStarted 10000", "onProgress 50"), heard.subList(0, 2));

        assertEquals(R.drawable.ylsdk_sound_on, iconOf(player.soundButton));
        player.soundButton.performClick();
        assertEquals(R.drawable.ylsdk_sound_off, iconOf(player.soundButton));
        player.soundButton.performClick();
        assertEquals(R.drawable.ylsdk_sound_on, iconOf(player.soundButton));

        player.closeButton.performClick();
        assertNull(player.getParent());
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }

    @Test
    public void completionUnderThreeQuartersIsAnError() {
        VideoPlayerView player = play();
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(playedTo(7000, 10000));
        assertEquals(Arrays.asList("onPlayStarted 10000", "onError mediaplayer is onCompletion < 75"), heard);
    }
}
