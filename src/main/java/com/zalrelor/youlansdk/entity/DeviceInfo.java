/*
 * Collects device facts into public string fields for ad requests: model, OS version, display
 * metrics, the WebView user agent, identifiers, network type and operator. collect builds one
 * instance and passes it through the fill methods in turn, and each fill method writes only its
 * own fields on that instance. Steps that need a permission leave their fields null when it is
 * missing. The network type, operator and device id steps log any exception and swallow it.
 */
package com.zalrelor.youlansdk.entity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.PermissionChecker;
import com.zalrelor.youlansdk.utils.Utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 设备信息
 */
public class DeviceInfo {


    /**
     * Build.MODEL 设备型号，如HUAWEI P6-T00
     */
    public String model;

    /**
     * Android版本号，如Android 6.0
     */
    public String osVersion;

    /**
     * 屏幕分辨率，如：1080x1920
     */
    public String screenSize;

    /**
     * DPI，如：480
     */
    public String densityDpi;

    /**
     * Set by collect from DisplayMetrics.xdpi, a float, so String.valueOf gives text with a
     * decimal point such as "480.0"; ydpi below is the vertical counterpart.
     */
    public String xdpi; //xdpi
    public String ydpi; //ydpi

    /**
     * MAC地址，如00904C7517C3
     */
    public String macAddress;

    /**
     * AndroidID
     */
    public String androidId;

    /**
     * PHONE IMEI
     */
    public String deviceId;

    /**
     * 国家码
     */
    public String mobileCountryCode;

    /**
     * 当前使用的网络类型，WIFI/2G/3G/4G或OTHER
     */
    public String networkType;

    /**
     * 运营商信息
     */
    public String networkOperator;

    /**
     * 系统描述，与osVersion相同，如Android 6.0
     */
    public String osDescription;

    /**
     * 生产或“品牌”,如：Huawei
     */
    public String brand;

    /**
     *  浏览器userAgent
     */
    public String userAgent;

    /**
     * 获取设备信息
     */
    public static DeviceInfo collect(Context context) {
        // The fields are filled in order on one new instance, and the fill steps may leave a field
        // null when a permission is missing or a lookup fails.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.model = android.os.Build.MODEL;
        deviceInfo.osVersion = "Android " + android.os.Build.VERSION.RELEASE;
        deviceInfo.screenSize = getScreenSize(context);
        deviceInfo.densityDpi = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
        deviceInfo.xdpi = String.valueOf(context.getResources().getDisplayMetrics().xdpi);
        deviceInfo.ydpi = String.valueOf(context.getResources().getDisplayMetrics().ydpi);
        deviceInfo.osDescription = deviceInfo.osVersion;
        deviceInfo.brand = Build.BRAND;

        // A throwaway WebView is built only to read the default user agent and is destroyed at
        // once; creating it ties collect to a thread where a WebView may be built, in practice the
        // main thread.
        WebView wv = new WebView(context);
        deviceInfo.userAgent = wv.getSettings().getUserAgentString();
        wv.destroy();

        // fillNetworkType, fillOperator and fillDeviceId catch and log their own exceptions, while
        // fillMacAddress and fillAndroidId do not.
        fillMacAddress(context, deviceInfo);
        fillAndroidId(context, deviceInfo);
        fillDeviceId(context, deviceInfo);
        fillNetworkType(context, deviceInfo);
        fillOperator(context, deviceInfo);
        return deviceInfo;
    }
    /**
     * 获取Android Id
     */
    public static void fillAndroidId(Context context, DeviceInfo deviceInfo) {
        // Reading ANDROID_ID needs no permission; a null result leaves the field unchanged instead
        // of storing a value.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) deviceInfo.androidId = androidId;
    }

    // 获取屏幕分辨率
    private static String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Gives the pixel size of the current display metrics with width first, e.g. 1080 by 1920
        // becomes "1080x1920"; it returns "" only if no metrics object is returned.
        return dm != null ? dm.widthPixels + "x" + dm.heightPixels : "";
    }

    /**
     * 获取MAC地址
     */
    public static void fillMacAddress(Context context, DeviceInfo deviceInfo) {

        // From Android 6.0 (M) on, the address comes only from the network interface list; the
        // placeholder fallback below is reached only on older versions, because getWlanMacAddress
        // supplies its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceInfo.macAddress = getWlanMacAddress();
        } else {
            if (PermissionChecker.hasPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null && wifiManager.getConnectionInfo() != null &&
                        wifiManager.getConnectionInfo().getMacAddress() != null) {
                    // Colons are removed and letters upper-cased, so "00:90:4c:75:17:c3" becomes
                    // "00904C7517C3".
                    deviceInfo.macAddress = wifiManager.getConnectionInfo().getMacAddress().replace(":", "").toUpperCase();
                }
            }
            // The placeholder stands only where no address was read.
            if (deviceInfo.macAddress == null) deviceInfo.macAddress = "020000000000";
        }
    }

    /**
     * 获取网络类型
     */
    private static void fillNetworkType(Context context, DeviceInfo deviceInfo) {

        // The value starts empty, so a missing permission or no active network falls into the ""
        // case and is reported as OTHER.
        String networkType = "";
        try {
            if (PermissionChecker.hasPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = manager.getActiveNetworkInfo();
                if (ni != null) {
                    networkType = ni.getTypeName();
                }
            }

            // Type names are matched in either case. Any other name, e.g. ETHERNET, reaches
            // default and leaves networkType null.
            switch (networkType) {
                case "wifi":
                case "WIFI":
                    deviceInfo.networkType = "WIFI";
                    break;
                case "":
                    deviceInfo.networkType = "OTHER";
                    break;
                case "MOBILE":
                case "mobile":
                    // OTHER is set first, so a mobile link still reports OTHER when
                    // READ_PHONE_STATE is missing or the radio type is not listed.
                    deviceInfo.networkType = "OTHER";
                    if (PermissionChecker.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        // Radio technologies are grouped by generation: HSPAP yields "3G", LTE
                        // yields "4G", and any type not listed yields OTHER.
                        switch (tm.getNetworkType()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_GSM:
                                deviceInfo.networkType = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                deviceInfo.networkType = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                deviceInfo.networkType = "4G";
                                break;
                            default:
                                deviceInfo.networkType = "OTHER";
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // 未获取到任何网络类型
            ErrorLogger.log(AdManager.class, ex);
        }
    }

    /**
     * 获取网络运营商信息
     */
    private static void fillOperator(Context context, DeviceInfo deviceInfo) {
        try {
            if (PermissionChecker.hasPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
                // Without the ACCESS_NETWORK_STATE permission both mobileCountryCode and
                // networkOperator stay null.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                String operator = tm.getNetworkOperator();
                if (!Utils.isNullOrEmpty(operator)) {
                    // The operator string is the country code (3 digits) followed by the network
                    // code (2 or 3 digits). For "46000" this gives country "460". Shorter strings
                    // are ignored.
                    if (operator.length() >= 5) {
                        deviceInfo.mobileCountryCode = operator.substring(0, 3);
                        // The full operator string is stored, network code included.
                        deviceInfo.networkOperator = operator;
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(AdManager.class, ex);
        }
    }

    /**
     * Scans the network interfaces for the one named wlan0 and returns its hardware address as
     * upper-case hex from Utils.toHexString, stopping at the first match. If no such interface is
     * found, the fixed placeholder string is returned. A SocketException for one interface is
     * printed and the scan goes on.
     */
    public static String getWlanMacAddress() {
        String wlanMac = null;
        Enumeration<NetworkInterface> nis = null;
        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        while (nis.hasMoreElements()) {
            NetworkInterface ni = nis.nextElement();
            if (ni == null) continue;

            try {
                String interfaceName = ni.getName();
                if (interfaceName.equals("wlan0")) {
                    wlanMac = Utils.toHexString(ni.getHardwareAddress()).toUpperCase();
                    break;
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return wlanMac == null ? "020000000000" : wlanMac;
    }

    /**
     * 获取PHONE IMEI
     */
    private static void fillDeviceId(Context context, DeviceInfo deviceInfo) {
        try {
            if (PermissionChecker.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                // With READ_PHONE_STATE granted, a null or empty id is replaced by a fixed string
                // of fifteen zeros; without the permission the field stays null.
                String deviceId = tm.getDeviceId();
                if (!Utils.isNullOrEmpty(deviceId)) {
                    deviceInfo.deviceId = deviceId;
                } else {
                    deviceInfo.deviceId = "000000000000000";
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(AdManager.class, ex);
        }
    }

}
