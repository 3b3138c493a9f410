package com.zalrelor.youlansdk.entity;

import org.json.JSONObject;

/**
 * The creative of an ad: an image ("img"), a page ("html5") or a video, with its declared size.
 */
public class Creative {

    public String type;

    public String url;

    public int width;

    public int height;

    /**
     * The video a rewarded ad preloads and plays.
     */
    public String materialUrl;

    /**
     * The event code that counts as a successful view.
     */
    public int successEvent;

    /**
     * Built only from AdResponse. A missing key reads as "" for the text fields and 0 for the
     * numbers, never null.
     */
    Creative(JSONObject json) {
        type = json.optString("type");
        url = json.optString("url");
        width = json.optInt("width");
        height = json.optInt("height");
        materialUrl = json.optString("material_url");
        successEvent = json.optInt("success_event");
    }
}
