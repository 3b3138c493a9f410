package com.mp.common.ads;

import android.content.Context;
import android.content.pm.PackageManager;

import com.mp.common.model.InstalledAppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The host's settings, set once with init before any AdLoader is made.
 */
public class GlobalConfig {

    private static GlobalConfig instance;

    private Context context;
    private String appId;
    private String appKey;
    private String serverUrl;

    /**
     * Made on the first call. The method is synchronized so that concurrent first calls share one
     * instance.
     */
    public static synchronized GlobalConfig getInstance() {
        if (instance == null) {
            instance = new GlobalConfig();
        }
        return instance;
    }

    /**
     * @param serverUrl the ad server's base URL
     */
    public void init(Context context, String appId, String appKey, String serverUrl) {
        // Keeps the application context, so the singleton does not hold on to the activity it was
        // given.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
        this.serverUrl = serverUrl;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * The campaign ids of the apps that InstalledAppCache holds for this app id and that are
     * installed on the device now.
     */
    public List<Long> getInstalledCampaignIds() {
        // Needs init first: before init, context and appId are null. A null map gives an empty
        // list.
        List<Long> ids = new ArrayList<>();
        HashMap<String, InstalledAppInfo> apps = InstalledAppCache.getInstance(context).parseAppInfoMap(appId);
        if (apps != null) {
            for (InstalledAppInfo info : apps.values()) {
                try {
                    // Throws NameNotFoundException for a package that is not installed, so its id
                    // is skipped.
                    context.getPackageManager().getPackageInfo(info.getPackageName(), 0);
                    // A null or non-numeric campaign id throws NumberFormatException and is
                    // skipped.
                    ids.add(Long.parseLong(info.getCampaignId()));
                } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                    // not installed now, or no campaign id
                }
            }
        }
        return ids;
    }
}
