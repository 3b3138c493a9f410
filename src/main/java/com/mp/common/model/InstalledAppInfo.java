/*
 * Holds one campaign-installed app as a plain bean, and turns a collection of them into the JSON
 * text that InstalledAppCache stores; GlobalConfig later reads the package names and campaign ids
 * to find campaign apps still on the device.
 */
package com.mp.common.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * An app installed through a campaign.
 */
public class InstalledAppInfo {

    private String campaignId;
    private String packageName;
    private long updateTime;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * The JSON array that InstalledAppCache parses back, with the same keys.
     */
    public static String toJsonString(Collection<InstalledAppInfo> apps) throws JSONException {
        // Each app becomes one object in collection order, and an empty collection gives "[]";
        // putting a null name or id leaves that key out of its object.
        JSONArray array = new JSONArray();
        for (InstalledAppInfo info : apps) {
            JSONObject json = new JSONObject();
            json.put("campaignId", info.getCampaignId());
            json.put("packageName", info.getPackageName());
            json.put("updateTime", info.getUpdateTime());
            array.put(json);
        }
        return array.toString();
    }
}
