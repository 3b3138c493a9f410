/*
 * Tests DeviceInfo. The first test fakes granted permissions, a phone operator and a connected LTE
 * mobile network through Robolectric shadows, then checks what collect() reads and that an AdITST
 * ad request carries those fields. The second test forces SDK_INT to 22 and checks how
 * fillMacAddress formats the Wi-Fi MAC address with and without the Wi-Fi state permission. It
 * restores SDK_INT in a finally block so later tests see the real level.
 */
package com.zalrelor.youlansdk.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zalrelor.youlansdk.AdTest;
import com.zalrelor.youlansdk.views.ad.AdITST;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public class DeviceInfoTest extends AdTest {

    @Test
    public void collectsTheDeviceAndGoesOutWithEveryRequest() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The expected mobileCountryCode of 460 is the first three digits of this operator string.
        shadowOf(phone).setNetworkOperator("46000");
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection because newInstance takes no name argument.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);

        DeviceInfo info = DeviceInfo.collect(activity);
        assertEquals(Build.MODEL, info.model);
        assertEquals("Android " + Build.VERSION.RELEASE, info.osVersion);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels + "x"
                + activity.getResources().getDisplayMetrics().heightPixels, info.screenSize);
        assertEquals("460", info.mobileCountryCode);
        assertEquals("46000", info.networkOperator);
        // Expected from the LTE network type set above.
        assertEquals("4G", info.networkType);

        new AdITST(activity).start("interstitial", calls);
        // The prefix "ad " with its trailing space matches the ad request but not the track
        // records.
        waitFor(() -> records("ad ").size() == 1);
        String request = records("ad ").get(0);
        // Each value is matched with a space on both sides, so it cannot match part of a longer
        // value.
        assertTrue(request.contains(" model=" + Build.MODEL + " ") && request.contains(" mobileCountryCode=460 ")
                && request.contains(" networkType=4G ") && request.contains(" screenSize=" + info.screenSize + " "));
    }

    @Test
    public void macAddressBelowApi23IsReadFromWifiManager() {
        int sdk = Build.VERSION.SDK_INT;
        // Reflection overrides the static SDK level; the real value is saved in sdk so the finally
        // block can restore it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setMacAddress("00:90:4c:75:17:c3");
            shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            DeviceInfo info = new DeviceInfo();
            DeviceInfo.fillMacAddress(activity, info);
            // The MAC address is expected without colons and in upper case, so 00:90:4c:75:17:c3
            // becomes 00904C7517C3.
            assertEquals("00904C7517C3", info.macAddress);

            // With the permission denied, the Wi-Fi value is not expected and the fixed value
            // below is expected instead.
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE);
            info = new DeviceInfo();
            DeviceInfo.fillMacAddress(activity, info);
            assertEquals("020000000000", info.macAddress);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
