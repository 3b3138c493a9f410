package com.mp.common.model;

import org.json.JSONArray;

/**
 * What the ad server answered for a placement: its status and its campaigns as sent.
 */
public class AdResult {

    private final int status;
    private final JSONArray campaigns;

    /**
     * campaigns is kept as passed. It is null when the answer had no data array.
     */
    public AdResult(int status, JSONArray campaigns) {
        this.status = status;
        this.campaigns = campaigns;
    }

    public int getStatus() {
        return status;
    }

    public JSONArray getCampaigns() {
        return campaigns;
    }
}
