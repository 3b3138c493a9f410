package com.zalrelor.youlansdk.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad as the ad server answered it: creative, landing page and the tracking URLs of each
 * event code.
 */
public class AdResponse {

    private Creative creative;
    private String landingUrl;
    private JSONObject trackers;

    public AdResponse(JSONObject json) {
        // Without a creative object, getCreative returns null.
        JSONObject creativeJson = json.optJSONObject("creative");
        if (creativeJson != null) {
            creative = new Creative(creativeJson);
        }
        // A missing landing_url reads as "", which ClickHandler treats as nothing to open.
        landingUrl = json.optString("landing_url");
        trackers = json.optJSONObject("trackers");
    }

    public Creative getCreative() {
        return creative;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    /**
     * The URLs to request when the given event happens; empty when the ad tracks none.
     */
    public List<String> getTrackingUrls(int event) {
        List<String> urls = new ArrayList<>();
        // Trackers are keyed by the event code as decimal text, e.g. event 2 reads trackers["2"].
        JSONArray array = trackers == null ? null : trackers.optJSONArray(String.valueOf(event));
        for (int i = 0; array != null && i < array.length(); i++) {
            // A non-string entry is turned into its text.
            urls.add(array.optString(i));
        }
        return urls;
    }
}
