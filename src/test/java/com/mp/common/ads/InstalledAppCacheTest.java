/*
 * Tests InstalledAppCache, which stores install records (campaign id, package name, update time)
 * under the configured app id and whose campaign ids AdLoader sends as ins_ads. app() builds one
 * record. Each test takes the cache singleton for its own activity, which AdTest resets before
 * every test.
 */
package com.mp.common.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.mp.common.model.InstalledAppInfo;
import com.zalrelor.youlansdk.AdTest;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class InstalledAppCacheTest extends AdTest {

    private static InstalledAppInfo app(String campaignId, String packageName, long updateTime) {
        InstalledAppInfo info = new InstalledAppInfo();
        info.setCampaignId(campaignId);
        info.setPackageName(packageName);
        info.setUpdateTime(updateTime);
        return info;
    }

    @Test
    public void storesRecordsPerAppAndEmptySaveRemovesThem() {
        InstalledAppCache cache = InstalledAppCache.getInstance(activity);
        cache.saveAppInfos(Arrays.asList(app("101", "com.example.game", 5), app("102", "com.example.news", 6)));

        HashMap<String, InstalledAppInfo> apps = cache.parseAppInfoMap("app1");
        assertEquals(2, apps.size());
        assertEquals("101", apps.get("com.example.game").getCampaignId());
        assertEquals(6, apps.get("com.example.news").getUpdateTime());
        assertEquals(2, cache.parseAppInfos(cache.getInstalledString("app1")).size());
        // Records are kept per app id: app2 has none, so its stored string is empty.
        assertEquals("", cache.getInstalledString("app2"));

        // Saving an empty list clears app1's stored string instead of keeping the old records.
        cache.saveAppInfos(Collections.<InstalledAppInfo>emptyList());
        assertEquals("", cache.getInstalledString("app1"));
    }

    @Test
    public void campaignIdsGoOutAsInsAds() {
        InstalledAppCache.getInstance(activity).saveAppInfos(
                Arrays.asList(app("101", "com.example.game", 5), app("102", "com.example.news", 6)));
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(activity.getPackageManager()).installPackage(game);

        AdLoader loader = new AdLoader(activity, "home", false);
        loader.setListener(calls);
        loader.load(false);
        waitFor(() -> calls.size() == 1);
        // Removing the package between the two loads changes what the second request sends.
        shadowOf(activity.getPackageManager()).deletePackage("com.example.game");
        loader.load(false);
        waitFor(() -> calls.size() == 2);

        // The regex keeps only the space-bounded ins_ads token of each placement record, so the
        // first request is expected to carry [101] and the second [101,102].
        assertEquals(" ins_ads=[101] ", records("placement/").get(0).replaceAll(".*( ins_ads=\\S+ ).*", "$1"));
        assertEquals(" ins_ads=[101,102] ", records("placement/").get(1).replaceAll(".*( ins_ads=\\S+ ).*", "$1"));
    }
}
