package com.mp.common.ads;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.mp.common.model.AdResult;
import com.mp.common.model.InstalledAppInfo;
import com.mp.common.net.AdRequest;
import com.mp.common.net.RequestListener;
import com.mp.common.utils.CryptoUtils;
import com.mp.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

/**
 * 广告加载器
 */

public class AdLoader {

    public final static String TAG = AdLoader.class.getSimpleName();

    protected String appId;
    protected String appKey;
    protected String placementId;
    protected boolean testMode;
    protected Context context;
    private int adCategory;
    private int requestNum;
    private int noticeNum;
    private int noticeType;
    private String pageSize;
    private String removeAds;
    private String insAds;
    private String vbid;
    private int offset;
    private int onlyIm;
    private String adsId;
    private String format;
    private String power;
    private String scenario;
    private String prePid;

    protected RequestListener loadCallback;

    protected boolean loading;

    protected LoadListener listener;

    public interface LoadListener {
        public void onLoaded(AdResult campaign);

        public void onFailed(String errorMsg);
    }

    public void setAdCategory(int adCategory) {
        this.adCategory = adCategory;

    }

    public void setRequestNum(int requestNum) {
        this.requestNum = requestNum;
    }

    public void setNoticeNum(int noticeNum) {
        this.noticeNum = noticeNum;
    }

    public void setRemoveAds(String removeAds) {
        this.removeAds = removeAds;
    }

    public void setVbid(String vbid) {
        this.vbid = vbid;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setOnlyIm(int onlyIm) {
        this.onlyIm = onlyIm;
    }

    public void setAdsId(String adsId) {
        this.adsId = adsId;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public String getScenario() {
        return scenario;
    }

    public String getPrePid() {
        return prePid;
    }

    public void setPrePid(String prePid) {
        this.prePid = prePid;
    }

    public AdLoader(Context context, String placementId, boolean testMode) {
        this.context = context;
        this.placementId = placementId;
        this.loading = false;
        this.testMode = testMode;
        if (testMode) {
            this.appId = AdConfig.TEST_APP_ID;
            this.appKey = AdConfig.TEST_APP_KEY;
        } else {
            this.appId = GlobalConfig.getInstance().getAppId();
            this.appKey = GlobalConfig.getInstance().getAppKey();
        }
        this.noticeType = AdConfig.DEFAULT_NOTICE_TYPE;
    }

    private Map<String, Object> buildParams(boolean preferCache) {
        Map<String, Object> params = new HashMap<>();
        params.put(AdConfig.PARAM_APPID, appId);
        params.put(AdConfig.PARAM_PLACEMENT_ID, placementId);
        params.put(AdConfig.PARAM_CODE, CryptoUtils.digest(appId + appKey));
        if (adCategory > 0) {
            params.put(AdConfig.PARAM_AD_CAT, String.valueOf(this.adCategory));
        }

        //加载广告个数
        params.put(AdConfig.PARAM_R_NUM, requestNum);
        params.put(AdConfig.PARAM_N_NUM, noticeNum);
        if (noticeType > 0) {
            params.put(AdConfig.PARAM_NOTICE_TYPE, String.valueOf(noticeType));
        }
        if (!TextUtils.isEmpty(pageSize)) {
            params.put(AdConfig.PARAM_P_SIZE, pageSize);
        }
        if (!TextUtils.isEmpty(vbid)) {
            params.put(AdConfig.PARAM_VBID, vbid);
        }
        params.put(AdConfig.PARAM_OFFSET, offset);
        if (onlyIm > 0) {
            params.put(AdConfig.PARAM_ONLY_IM, onlyIm);
        }
        if (!TextUtils.isEmpty(adsId)) {
            params.put(AdConfig.PARAM_ADS_ID, adsId);
        }
        params.put(AdConfig.PARAM_FORMAT, format);
        if (!TextUtils.isEmpty(power)) {
            params.put(AdConfig.PARAM_POWER, power);
        }

        if (!TextUtils.isEmpty(scenario)) {
            params.put(AdConfig.PARAM_SCENARIO, scenario);
        }

        if (TextUtils.isEmpty(power)) {

            if (!TextUtils.isEmpty(removeAds)) {
                params.put(AdConfig.PARAM_REMOVE_ADS, removeAds);
            }
            if (!TextUtils.isEmpty(insAds)) {
                params.put(AdConfig.PARAM_INS_ADS, insAds);
            } else {

                //初始化的安装参数
                JSONArray installedArray = new JSONArray();
                List<Long> installs = GlobalConfig.getInstance().getInstalledCampaignIds();
                if (installs != null && installs.size() > 0) {
                    for (long l : installs) {
                        installedArray.put(l);
                    }
                }

                if (installedArray != null && installedArray.length() > 0) {
                    params.put(AdConfig.PARAM_INS_ADS, installedArray.toString());
                } else {
                    //从缓存获取
                    String old = InstalledAppCache.getInstance(GlobalConfig.getInstance().getContext()).getInstalledString(GlobalConfig.getInstance().getAppId());
                    if (!TextUtils.isEmpty(old)) {
                        JSONArray cachedArray = new JSONArray();
                        List<Long> ids = toCampaignIds(InstalledAppCache.getInstance(GlobalConfig.getInstance().getContext()).parseAppInfos(old));
                        if (ids != null && ids.size() > 0) {
                            for (long l : ids) {
                                cachedArray.put(l);
                            }
                        }
                        if (cachedArray != null && cachedArray.length() > 0) {
                            params.put(AdConfig.PARAM_INS_ADS, cachedArray.toString());
                        }
                    }

                }
            }

        }
        params.put(AdConfig.PARAM_REQ_TYPE, preferCache ? 1 : 2);
        if (!TextUtils.isEmpty(prePid)) {
            params.put(AdConfig.PARAM_PRE_PID, prePid);
        }

        return params;
    }

    private List<Long> toCampaignIds(CopyOnWriteArraySet<InstalledAppInfo> apps) {
        try {
            if (apps != null && apps.size() > 0) {
                Iterator<InstalledAppInfo> iterator = apps.iterator();
                List<Long> ids = new ArrayList<>();
                while (iterator.hasNext()) {
                    InstalledAppInfo info = iterator.next();

                    try {
                        long campaignId = Long.parseLong(info.getCampaignId());
                        if (!ids.contains(campaignId)) {
                            ids.add(campaignId);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                return ids;
            }
        } catch (Throwable error) {

        }
        return null;
    }

    protected void setLoadCallback(RequestListener callback) {
        this.loadCallback = callback;
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }


    private void ensureCallback() {
        if (loadCallback == null) {
            loadCallback = new RequestListener() {
                @Override
                public void onStart(int requestId) {

                }

                @Override
                public void onSuccess(int requestId, Object object) {

                    LogUtils.debug(TAG, "onLoadFinish");
                    loading = false;
                    AdResult result = (AdResult) object;
                    if (result != null) {
                        LogUtils.debug(TAG, "result != null");
                        if (listener != null) {
                            listener.onLoaded(result);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailed("result is null");
                        }
                    }
                }

                @Override
                public void onFailure(int requestId, String errorMsg) {
                    loading = false;
                    if (listener != null) {
                        listener.onFailed(errorMsg);
                    }
                }

                @Override
                public void onCancel(int requestId) {
                    loading = false;
                    if (listener != null) {
                        listener.onFailed("request is cancel");
                    }
                }
            };
        }
    }

    public void load(boolean preferCache) {
        if (loading) {
            LogUtils.debug(TAG, "isLoading = true return");
            return;
        }
        this.loading = true;
        try {
            AdRequest request = new AdRequest(buildParams(preferCache));
            ensureCallback();

            if (!TextUtils.isEmpty(format) && (format.equalsIgnoreCase(String.valueOf(AdConfig.FORMAT_VIDEO_CODE)) || format.equalsIgnoreCase(String.valueOf(AdConfig.FORMAT_REWARD_CODE)))) {
                request.setMode(AdConfig.MODE_TWO);
            }
            request.start(0, loadCallback, isMainThread() ? AdConfig.MODE_TWO : AdConfig.MODE_ONE);
        } catch (Exception e) {
            this.loading = false;
        } catch (OutOfMemoryError e) {
            System.gc();
            this.loading = false;
        } catch (Error e) {
            this.loading = false;
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
