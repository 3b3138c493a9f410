package com.mp.common.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mp.common.model.InstalledAppInfo;
import com.mp.common.utils.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstalledAppCache {

    public static final String PREFS_NAME = "installed";
    private static final String PREFS_FILE = "installed";
    private static InstalledAppCache instance = null;
    private SharedPreferences prefs;
    private Context context;

    public static InstalledAppCache getInstance(Context mContext) {

        if (instance == null) {
            synchronized (InstalledAppCache.class) {
                if (instance == null) {
                    instance = new InstalledAppCache(mContext);
                }
            }
        }
        return instance;
    }


    private InstalledAppCache(Context mContext) {
        this.context = mContext;
    }


    public String getInstalledString(String key) {
        if (context == null) {
            return "";
        }
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key + "_installed", "");
    }

    public CopyOnWriteArraySet<InstalledAppInfo> parseAppInfos(String installed) {
        CopyOnWriteArraySet<InstalledAppInfo> appInfos = new CopyOnWriteArraySet<>();
        if (!TextUtils.isEmpty(installed)) {
            try {
                JSONArray jsonArray = new JSONArray(installed);
                for (int i = 0; i < jsonArray.length(); i++) {
                    InstalledAppInfo info = new InstalledAppInfo();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    info.setCampaignId(jsonObject.optString("campaignId"));
                    info.setPackageName(jsonObject.optString("packageName"));
                    info.setUpdateTime(jsonObject.optLong("updateTime"));

                    appInfos.add(info);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception err) {

            } catch (Error err) {

            }
        }

        return appInfos;
    }

    public HashMap<String, InstalledAppInfo> parseAppInfoMap(String appId) {
        if (context == null) {
            return null;
        }
        HashMap<String, InstalledAppInfo> hashMap = new HashMap<>();
        try {
            this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String installed = this.prefs.getString(appId + "_installed", "");
            if (!TextUtils.isEmpty(installed)) {
                JSONArray jsonArray = new JSONArray(installed);
                for (int i = 0; i < jsonArray.length(); i++) {
                    InstalledAppInfo info = new InstalledAppInfo();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    info.setCampaignId(jsonObject.optString("campaignId"));
                    info.setPackageName(jsonObject.optString("packageName"));
                    info.setUpdateTime(jsonObject.optLong("updateTime"));

                    hashMap.put(info.getPackageName(), info);


                }
            }

        } catch (JSONException e) {

        } catch (Exception err) {

        } catch (Error err) {

        }

        return hashMap;
    }

    public void saveAppInfos(Collection<InstalledAppInfo> apps) {
        LogUtils.debug("saveAppInfo---------------2------------------>", " " + (apps == null ? 0 : apps.size()));
        if (context == null) {
            return;
        }

        if (apps != null && apps.size() > 0) {
            try {

                String jsonString = InstalledAppInfo.toJsonString(apps);


                this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = this.prefs.edit();
                LogUtils.debug("saveAppInfo---------------3------------------>", " " + jsonString);
                editor.putString(GlobalConfig.getInstance().getAppId() + "_installed", jsonString);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error err) {

            }

        } else {
            try {
                this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.remove(GlobalConfig.getInstance().getAppId() + "_installed");
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error err) {

            }

        }

    }


}
