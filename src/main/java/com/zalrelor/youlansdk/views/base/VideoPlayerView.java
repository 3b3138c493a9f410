/*
 * Plays a video URL inside a black RelativeLayout, with a percentage progress bar below the video,
 * a sound toggle at bottom left and a close button at top right. The VideoView reports prepare,
 * completion and error events back to this view, which forwards them to an optional
 * MediaPlayerListener. On prepare, a ProgressPoller thread samples the position every 100 ms and
 * stores it in resumePosition. It then posts percentage updates to the Handler's thread for the
 * bar and the listener. Completion, error and detaching from the window each stop the poller, and
 * playUrl resets resumePosition to 0 so the next prepare counts as a fresh start.
 */
package com.zalrelor.youlansdk.views.base;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.ResourceHelper;
import com.zalrelor.youlansdk.utils.Utils;

import java.lang.reflect.Field;

/**
 * A View to play video for ads
 */
public class VideoPlayerView extends RelativeLayout
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {
    /**
     * Optional receiver of playback events; every call site checks it for null first, so events
     * that arrive before setAdMediaPlayerListener are dropped.
     */
    MediaPlayerListener listener;
    LinearLayout contentLayout;
    ImageView soundButton;
    ImageView closeButton;
    VideoView videoView;
    ProgressBar progressBar;
    /**
     * Only one poller is kept here: onPrepared stops the previous one before starting a new one,
     * and completion, error and detach also stop it.
     */
    ProgressPoller progressThread;
    /**
     * Last position in milliseconds, written by the poller thread; 0 marks a fresh start, so
     * onPrepared reports onPlayStarted only at 0 and seeks only above 0.
     */
    int resumePosition;
    /**
     * Filled from the player in onPrepared.
     */
    int videoWidth = 0;
    int videoHeight = 0;
    /**
     * These three flags record the last value passed to their setters; all views start visible.
     */
    boolean showCloseButton = true;
    boolean showSoundButton = true;
    boolean showProgress = true;
    /**
     * Current mute state, reapplied in onPrepared because the MediaPlayer that setVolume reaches
     * may not exist when setMute is first called.
     */
    boolean muted;

    public VideoPlayerView(Context context) {
        this(context, null);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    /**
     * Builds the view tree once: contentLayout stacks the video container above the progress bar,
     * and the container holds the centered VideoView with the two buttons laid over its corners.
     */
    private void initViews(Context context) {
        // setup default layout
        this.setBackgroundColor(Color.BLACK);
        // content container for video and control views
        this.contentLayout = new LinearLayout(context);
        contentLayout.setId(Utils.generateViewId());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // video container in linear layout container
        RelativeLayout videoContainer = new RelativeLayout(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        linearParams.gravity = Gravity.TOP;
        linearParams.weight = 1.0F;
        contentLayout.addView(videoContainer, linearParams);
        // Progress bar at bottom of play view
        progressBar = new ProgressBar(context,
                null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMinimumHeight(15);
        // A maximum of 100 lets the bar take the same 0 to 100 percentages that are sent to the
        // listener.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 15);
        linearParams.weight = 1.0F;
        linearParams.gravity = Gravity.BOTTOM;
        contentLayout.addView(progressBar, linearParams);
        // the real video player view
        videoView = new VideoView(context);
        // set id for video view
        videoView.setId(Utils.generateViewId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        videoContainer.addView(videoView, params);
        // This view is the VideoView's completion, error and prepared listener, so all playback
        // events arrive at the methods below; the surface callbacks registered next do nothing.
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.getHolder().addCallback(this);
        // sound button at bottom left
        int imgWidth = Utils.dip2px(getContext(), 30);
        soundButton = new ImageView(context);
        params = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(ALIGN_PARENT_LEFT);
        // Sets the sound-on icon and the unmuted state before any video is loaded; the volume call
        // only reaches a player if the VideoView already holds one.
        setMute(false);
        videoContainer.addView(soundButton, params);
        soundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each tap flips the current mute state, switching both the volume and the icon.
                VideoPlayerView.this.setMute(!VideoPlayerView.this.muted);
            }
        });
        // close button at top right
        imgWidth = Utils.dip2px(getContext(), 30);
        closeButton = new ImageView(context);
        params = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_RIGHT);
        int resId = ResourceHelper.getDrawableId(getContext(), "ylsdk_close_button");
        closeButton.setImageResource(resId);
        videoContainer.addView(closeButton, params);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Removing this view from an attached parent triggers onDetachedFromWindow, which
                // stops the poller and playback.
                VideoPlayerView.this.removeFromParent(VideoPlayerView.this);
            }
        });
    }

    /**
     * Calls start and then resume on the VideoView; neither call touches resumePosition.
     */
    public void startPlayback() {
        videoView.start();
        videoView.resume();
    }

    /**
     * Forwards a 0 to 100 percentage to the listener, if one is set; the poller calls this on the
     * Handler's thread, and onCompletion calls it with 100.
     */
    public void notifyProgress(int progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    /**
     * Does nothing when the view has no parent or when the parent is not a ViewGroup.
     */
    public void removeFromParent(final View view) {
        if (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }
    }

    /**
     * Resetting resumePosition makes the next onPrepared treat this URL as new, so it reports
     * onPlayStarted and does not seek.
     */
    public void playUrl(String url) {
        resumePosition = 0;
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    public void pausePlayback() {
        videoView.pause();
    }

    /**
     * Stops the poller, then judges the run by how far it got: a zero or negative duration and a
     * position below 75 percent are reported as errors with code 0, and only the rest count as
     * completion.
     */
    public void onCompletion(MediaPlayer player) {
        if (progressThread != null) {
            progressThread.stopPolling();
        }

        if (player.getDuration() <= 0) {
            if (listener != null) {
                listener.onError(0, "mediaplayer getDuration is 0");
            }
        } else if (player.getCurrentPosition() * 100 / player.getDuration() < 75) {
            if (listener != null) {
                listener.onError(0, "mediaplayer is onCompletion < 75");
            }
        } else {
            if (listener != null) {
                listener.onCompletion();
            }

            notifyProgress(100);
            this.progressBar.setProgress(100);
        }
    }

    /**
     * Leaving the window stops the poller and stops playback, so a removed player keeps no thread
     * or media running.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (progressThread != null) {
            progressThread.stopPolling();
        }

        videoView.stopPlayback();
    }

    /**
     * The listener gets the framework's what code and a message chosen from the extra code; the
     * poller is stopped whether or not a listener is set.
     */
    public boolean onError(MediaPlayer player, int what, int extra) {
        String message;
        if (listener != null) {
            message = "UNKNOW";
            // Unsupported media, a malformed stream, an I/O error and a timeout get their own
            // message. Any other extra code is reported as "UNKNOW".
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    message = "the media framework does not support the file";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    message = "Bitstream is not conforming to the related coding standard or file spec";
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    message = "File or network related operation errors";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    message = "Some operation takes too long to complete, usually more than 3-5 seconds";
            }

            listener.onError(what, message);
        }

        if (progressThread != null) {
            progressThread.stopPolling();
        }

        // Returning false means the error is not marked as handled by this listener.
        return false;
    }

    /**
     * Runs once the media is ready: it reports the start for a fresh video, reapplies mute, stores
     * the video size, seeks back for a resumed video and replaces the poller.
     */
    public void onPrepared(MediaPlayer player) {
        if (resumePosition == 0) {
            if (listener != null) {
                // An exception from the listener is logged, so the mute, seek and poller steps
                // below still run.
                try {
                    listener.onPlayStarted(player.getDuration());
                } catch (Exception e) {
                    ErrorLogger.log(VideoPlayerView.class, e);
                }
            }
        }

        // The MediaPlayer now exists, so the volume that matches muted can be applied to it.
        setMute(muted);
        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();
        if (progressThread != null) {
            progressThread.stopPolling();
        }

        // Jumps back to the last sampled position; for example, a resumePosition of 12000 seeks to
        // 12 seconds.
        if (resumePosition > 0) {
            videoView.seekTo(resumePosition);
        }

        // Stopping the old poller first keeps a single thread writing resumePosition.
        progressThread = new ProgressPoller(this);
        progressThread.start();
    }

    /**
     * Only superclass state is restored; this view adds none of its own.
     */
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Only superclass state is saved; resumePosition and muted are not part of it.
     */
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    public void setAdMediaPlayerListener(MediaPlayerListener mediaPlayerListener) {
        listener = mediaPlayerListener;
    }

    /**
     * Muting sets both channels to volume 0 and unmuting sets them to 1, then the icon is switched
     * to match.
     */
    public void setMute(boolean mute) {
        muted = mute;
        if (mute) {
            setVolume(0.0F);
        } else {
            setVolume(1.0F);
        }

        if (mute) {
            soundButton.setImageResource(ResourceHelper.getDrawableId(getContext(), "ylsdk_sound_off"));
        } else {
            soundButton.setImageResource(ResourceHelper.getDrawableId(getContext(), "ylsdk_sound_on"));
        }

    }

    public void setShowCloseButton(boolean show) {
        showCloseButton = show;
        if (closeButton != null) {
            int visibility = View.VISIBLE;
            if (!showCloseButton) {
                // GONE rather than INVISIBLE, so the hidden button takes no layout space.
                visibility = View.GONE;
            }

            closeButton.setVisibility(visibility);
        }

    }

    /**
     * Hidden with GONE, so the bar leaves no gap under the video.
     */
    public void setShowProgress(boolean show) {
        showProgress = show;
        int visibility = View.VISIBLE;
        if (!showProgress) {
            visibility = View.GONE;
        }

        progressBar.setVisibility(visibility);
    }

    /**
     * Hiding the button leaves the current mute state unchanged.
     */
    public void setShowSoundButton(boolean show) {
        showSoundButton = show;
        int visibility = View.VISIBLE;
        if (!showSoundButton) {
            visibility = View.GONE;
        }

        soundButton.setVisibility(visibility);
    }

    /**
     * Reaches the VideoView's private mMediaPlayer field by reflection and sets both channels to
     * the given volume; when the field is missing, inaccessible or still null, the call changes
     * nothing.
     */
    public void setVolume(final float volume) {
        try {
            // VideoView does not expose its MediaPlayer, so read it by reflection
            Class videoViewClass = Class.forName("android.widget.VideoView");
            Field playerField = videoViewClass.getDeclaredField("mMediaPlayer");
            playerField.setAccessible(true);
            if (this.videoView != null) {
                MediaPlayer player = (MediaPlayer) playerField.get(this.videoView);
                if (player != null) {
                    player.setVolume(volume, volume);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * The holder callbacks are registered in initViews but take no action.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Progress poller to update progress bar of video player
     */
    public static class ProgressPoller extends Thread {
        /**
         * Set to true in start before the thread runs and cleared by stopPolling; the loop sees
         * the change at its next check, within about one 100 ms sleep.
         */
        boolean running = false;
        VideoPlayerView playerView;
        /**
         * Bound to the looper of the constructing thread, which runs onPrepared, so posted updates
         * reach the thread that owns the progress bar.
         */
        final Handler mainHandler = new Handler();

        public ProgressPoller(VideoPlayerView playView) {
            playerView = playView;
        }

        public void stopPolling() {
            this.running = false;
        }

        /**
         * On each pass, while the video is playing with a known duration, stores the position and
         * posts a percentage update; exceptions from the player are caught and the loop goes on.
         */
        public void run() {
            while (this.running) {
                try {
                    if (playerView.videoView != null && playerView.videoView.isPlaying()) {
                        final int duration = playerView.videoView.getDuration();
                        if (duration > 0) {
                            playerView.resumePosition = playerView.videoView.getCurrentPosition();
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    // Reads resumePosition when the runnable runs, which may
                                    // already be a newer sample; e.g. 15000 of a 30000 ms duration
                                    // gives 50.
                                    int pos = (ProgressPoller.this.playerView.resumePosition * 100
                                            / duration);
                                    ProgressPoller.this.playerView.notifyProgress(pos);
                                    ProgressPoller.this.playerView.progressBar.setProgress(pos);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    // Waits 100 ms between samples; an interrupt is printed and the loop continues
                    // while running stays true.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * running must be true before super.start, or run would see false and exit at once.
         */
        public synchronized void start() {
            this.running = true;
            super.start();
        }
    }

    /**
     * Callbacks for media player
     */
    public interface MediaPlayerListener {
        /**
         * Called when playback ends at 75 percent or more of the duration.
         */
        void onCompletion();

        /**
         * what is the framework code, or 0 for the duration and 75 percent checks in onCompletion.
         */
        void onError(int what, String message);

        /**
         * Duration in milliseconds, sent only when resumePosition is 0.
         */
        void onPlayStarted(int duration);

        /**
         * A percentage from 0 to 100.
         */
        void onProgress(int progress);
    }
}
