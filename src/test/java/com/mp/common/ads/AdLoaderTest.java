/*
 * Tests AdLoader against the shared ad server. loader() builds one for a placement with the shared
 * Calls as its listener, and each test drives load() and then waits on the main looper until Calls
 * or the server's placement records show the outcome. The tests cover the request parameters, a
 * repeated load(true) that sends nothing, the video endpoint and test-mode app id, the failure
 * messages, and a load made from a worker thread.
 */
package com.mp.common.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelor.youlansdk.AdTest;

import org.junit.Test;

import java.util.Arrays;

public class AdLoaderTest extends AdTest {

    private AdLoader loader(String placementId, boolean testMode) {
        AdLoader loader = new AdLoader(activity, placementId, testMode);
        loader.setListener(calls);
        return loader;
    }

    @Test
    public void loadsPlacementWithItsParamsAndIgnoresSecondLoad() throws Exception {
        AdLoader loader = loader("home", false);
        loader.setRequestNum(3);
        loader.setAdCategory(2);
        loader.setFormat("1");
        loader.setScenario("start");
        loader.load(true);
        // This repeated call sends no second request: the record list checked below holds a single
        // entry.
        loader.load(true);
        waitFor(() -> calls.contains("onLoaded"));

        assertEquals(AdConfig.STATUS_ONE, calls.loaded.getStatus());
        assertEquals(2, calls.loaded.getCampaigns().length());
        assertEquals("101", calls.loaded.getCampaigns().getJSONObject(0).getString("campaignId"));
        // The record lists parameters in name order; r_num, ad_cat, fomat and scenario echo the
        // setters above, and appid is the one given to GlobalConfig in startHost.
        assertEquals(Arrays.asList("placement/ad ad_cat=2 appid=app1 code=c0b90c9afd57878808953889f169807b fomat=1 "
                + "n_num=0 noticetype=1 offset=0 placement_id=home r_num=3 req_type=1 scenario=start"), records("placement/"));
        // A load(false) after the finished load does send a second request.
        loader.load(false);
        waitFor(() -> records("placement/").size() == 2);
    }

    @Test
    public void videoFormatAsksVideoEndpointAndTestModeUsesTestApp() {
        AdLoader loader = loader("video", true);
        loader.setFormat(String.valueOf(AdConfig.FORMAT_VIDEO_CODE));
        loader.load(false);
        waitFor(() -> calls.contains("onLoaded"));
        String request = records("placement/").get(0);
        assertTrue(request.startsWith("placement/video "));
        assertTrue(request.contains(" appid=" + AdConfig.TEST_APP_ID + " "));
    }

    @Test
    public void failuresReachOnFailed() {
        loader("paused", false).load(false);
        waitFor(() -> calls.size() == 1);
        loader("nowhere", false).load(false);
        waitFor(() -> calls.size() == 2);
        // Points GlobalConfig at a port where nothing listens, so the third load fails with a
        // connection error.
        GlobalConfig.getInstance().init(activity, "app1", "key1", "http://127.0.0.1:1");
        loader("home", false).load(false);
        waitFor(() -> calls.size() == 3);
        assertEquals(Arrays.asList("onFailed status 3", "onFailed unknown placement nowhere"), calls.subList(0, 2));
        assertTrue(calls.get(2).startsWith("onFailed placement request failed: java.net.ConnectException"));
    }

    @Test
    public void loadOffTheMainThreadAnswersOnThatThread() throws Exception {
        // calls is checked right after join, with no looper run, so onLoaded must have been called
        // on the worker thread itself.
        Thread worker = new Thread(() -> loader("home", false).load(false));
        worker.start();
        worker.join();
        assertEquals(Arrays.asList("onLoaded"), calls);
    }
}
