/*
 * Base for the SDK's Robolectric tests. A single AdServer serving stubs/ is started lazily and
 * kept in a static field across tests, while each test gets a fresh host activity, a GlobalConfig
 * and server URL pointing at that server, and a Calls list that every listener interface writes
 * into. The helpers read only the records made since the test began, run the main looper until a
 * condition holds, show views in a visible window, tap, find views by type and fake a
 * MediaPlayer's position. startHost has to run before any helper, because records() and baseUrl()
 * read the server it starts.
 */
package com.zalrelor.youlansdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mp.common.ads.GlobalConfig;
import com.mp.common.ads.AdLoader;
import com.mp.common.ads.InstalledAppCache;
import com.mp.common.model.AdResult;
import com.zalrelor.youlansdk.listeners.AdBannerListener;
import com.zalrelor.youlansdk.listeners.AdFullScreenListener;
import com.zalrelor.youlansdk.listeners.AdItstListener;
import com.zalrelor.youlansdk.listeners.AdVideoListener;
import com.zalrelor.youlansdk.listeners.RewardedVideoListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.AdServer;

/**
 * Runs against the stand-in ad server of stubs/, started once, with a host activity per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTest {

    /**
     * Null until the first startHost or after stopServer; the next startHost then starts a new
     * one.
     */
    private static AdServer server;
    /**
     * Size of the server's record list when the test began; records() skips everything before that
     * index.
     */
    private int firstRecord;
    protected Activity activity;
    /**
     * JUnit creates a new instance for each test, so every test starts with an empty list.
     */
    protected final Calls calls = new Calls();

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = AdServer.start(0, Paths.get("stubs/ads.properties"), Paths.get("stubs/files"));
        }
        // Read before this test makes any request, so records left by earlier tests are excluded.
        firstRecord = server.records().size();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.setServerUrl(server.baseUrl());
        GlobalConfig.getInstance().init(activity, "app1", "key1", server.baseUrl());
        // The cache keeps the first context it is given; each test has a new application.
        ReflectionHelpers.setStaticField(InstalledAppCache.class, "instance", null);
    }

    /**
     * Stops the stand-in; the next test starts a new one.
     */
    protected static void stopServer() {
        server.stop();
        server = null;
    }

    protected static String baseUrl() {
        return server.baseUrl();
    }

    /**
     * What the stand-in recorded since this test began.
     */
    protected List<String> records() {
        List<String> all = server.records();
        // Covers everything from firstRecord up to the end at the moment of the call; call again
        // to see newer records.
        return all.subList(firstRecord, all.size());
    }

    /**
     * Keeps matching records in order. For example, the prefix "ad " matches ad requests but not
     * records such as "track ad=banner event=2".
     */
    protected List<String> records(String prefix) {
        List<String> found = new ArrayList<>();
        for (String record : records()) {
            if (record.startsWith(prefix)) {
                found.add(record);
            }
        }
        return found;
    }

    protected void waitForRecord(String record) {
        waitFor(() -> records().contains(record));
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    protected static void waitFor(Callable<Boolean> condition) {
        try {
            // The deadline is wall-clock time, not looper time, and the 20 ms sleep gives work
            // running off the main thread time to finish between rounds.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                // Runs posted main-thread work first, so callbacks delivered through the looper
                // are visible to the condition.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
            }
        } catch (Exception e) {
            // An exception thrown by the condition, or an interrupted sleep, fails the test
            // instead of being declared.
            throw new AssertionError(e);
        }
        // Reached only when the ten seconds pass without the condition holding.
        fail("timed out waiting");
    }

    protected View show(View view) {
        activity.setContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Robolectric leaves the window hidden until the app is told it is visible.
        setWindowVisible(true);
        return view;
    }

    protected void setWindowVisible(boolean visible) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(visible);
        // Runs 100 ms of looper time so the visibility change and any work it posts take effect
        // before returning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * A finger lifted in the middle of the view.
     */
    protected static void tap(View view) {
        // Sends only ACTION_UP, with event times of 0 and no ACTION_DOWN before it, so it reaches
        // handlers that act on the lift itself.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    /**
     * Searches depth-first with children in index order; returns root itself when it matches, and
     * null when nothing matches.
     */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A media player that has played to the given position of the given duration.
     */
    protected static MediaPlayer playedTo(int position, int duration) {
        // Overrides only duration and position; nothing is ever loaded into this player.
        return new MediaPlayer() {
            @Override
            public int getDuration() {
                return duration;
            }

            @Override
            public int getCurrentPosition() {
                return position;
            }
        };
    }

    /**
     * Writes down what a listener was told, in order.
     */
    public static class Calls extends ArrayList<String> implements AdBannerListener, AdFullScreenListener,
            AdItstListener, AdVideoListener, RewardedVideoListener, AdLoader.LoadListener {
        /**
         * The last AdResult passed to onLoaded; null until the first load succeeds.
         */
        public AdResult loaded;

        public void onAdReady() { add("onAdReady"); }

        public void onClick() { add("onClick"); }

        public void onRefresh() { add("onRefresh"); }

        public void closed() { add("closed"); }

        public void failed(String msg) { add("failed " + msg); }

        public void browserClosed() { add("browserClosed"); }

        public void onPlayStarted(int duration) { add("onPlayStarted " + duration); }

        /**
         * Two-argument form, recorded in the rewarded video tests as, for example, "onPlayStarted
         * 2000 false".
         */
        public void onPlayStarted(int position, boolean replaying) { add("onPlayStarted " + position + " " + replaying); }

        public void wasSuccessfulView() { add("wasSuccessfulView"); }

        public void finished() { add("finished"); }

        public void onLoaded(AdResult result) { loaded = result; add("onLoaded"); }

        public void onFailed(String msg) { add("onFailed " + msg); }
    }
}
