package com.mp.common.ads;

import android.os.Environment;

import com.mp.common.utils.CryptoUtils;
import com.mp.common.utils.StringCodec;

/**
 * 配置
 */

public class AdConfig {

    //Key
    public static final String KEY_APPID = "appid";
    public static final String KEY_APPKEY = "appkey";
    public static final String KEY_SYS_GAID = "sys_gaid";
    public static final String SUFFIX_STRATEGY = "_strategy";
    public static final String SUFFIX_SETTINGS = "_settings";
    public static final String SUFFIX_PLACE_STRATEGY = "_place_strategy";
    public static final String KEY_PACKAGE_NAME_REMOVED = "sys_package_name_removed";
    public static final String KEY_LOCAL_UA = "local_ua";

    public static final String KEY_LOCAL_OS = "local_os";
    //上报数据等级的Key
    public static final String KEY_UPLOAD_LEVEL = "upload_data_level";
    public static final String KEY_STATUS_PARAM = "status";

    //Default Value
    public static final int MODE_ONE = 1;
    public static int retryCount = 0;
    public static final long CACHE_EXPIRE_MILLIS = 432000000l;// 5天
    public static final String DEFAULT_KEY = "REPLACE_WITH_KEY";
    public static final int STATUS_ONE = 1;
    public static final int STATUS_ONE_BASE = 1;
    public static final int STATUS_TWO = 2;
    public static final int STATUS_THREE = 3;
    public static final int STATUS_FOUR = 4;
    public static final int STATUS_NINE = 9;
    public static final int STATUS_ONE_ALT = 1;


    public static final int MODE_TWO = 2;
    public static String TEST_APP_ID = CryptoUtils.decrypt("SXmxfcQ4hZQLm+wujvUv4w==");
    public static String TEST_APP_KEY = CryptoUtils.decrypt("JvIweT9+R0AU5vfA10+iKJq5nqbs4CS1okG6OjAiNp8KI8+k5hX1OlKS/FPr 5zTu");
    public static int DEFAULT_NOTICE_TYPE = 1;
    public static final int DEFAULT_CACHE_LIMIT = 8;

    public static class StoragePaths {
        public static final String EXTERNAL_STORAGE_DIR = Environment.getExternalStorageDirectory().toString();
        public static final String BASE_DIR = EXTERNAL_STORAGE_DIR + "/.mp800/";
        public static final String DOWNLOAD_DIR = BASE_DIR + "download/";
        public static final String VIDEO_DIR = BASE_DIR + "videos/";
    }

    //String
    public final static String PLATFORM_CODE = "6";
    public static final int TYPE_CODE_42 = 42;
    public static final int TYPE_CODE_99 = 99;
    public static final int TYPE_CODE_94 = 94;
    public static final int TYPE_CODE_TWO = 2;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_ONE = 1;
    public static final int TYPE_CODE_279 = 279;
    public static final int FORMAT_VIDEO_CODE = 280;
    public static final int FORMAT_REWARD_CODE = 282;
    public static final String ENCRYPTED_VALUE = CryptoUtils.decrypt("Fwpg+4m314b3fCJUhnF1Cw==");
    public static final String SDK_VERSION_TAG = "MP_3.7.5";
    public static String PARAM_LFQ = "lfq";
    public static final int TYPE_CODE_THREE = 3;

    public static final boolean DEBUG_ENABLED = false;
    public static final boolean RELEASE_ENABLED = true;
    public static final boolean FLAG_DISABLED = false;
    // Param
    public static int ZERO_DEFAULT = 0;
    public static String PARAM_APPID = KEY_APPID;
    public static String PARAM_PLACEMENT_ID = "placement_id";
    public static String PARAM_CODE = "code";
    public static String PARAM_AD_CAT = "ad_cat";
    public static String PARAM_R_NUM = "r_num";
    public static String PARAM_N_NUM = "n_num";
    public static String PARAM_NOTICE_TYPE = "noticetype";
    public static String PARAM_P_SIZE = "p_size";
    public static String PARAM_REMOVE_ADS = "removeads";
    public static String PARAM_INS_ADS = "ins_ads";
    public static String PARAM_VBID = "vbid";
    public static String PARAM_OFFSET = "offset";
    public static String PARAM_ONLY_IM = "only_im";
    public static String PARAM_ADS_ID = "ads_id";
    public static String PARAM_FORMAT = "fomat";
    public static String PARAM_POWER = "power";
    public static String PARAM_REQ_TYPE = "req_type";
    public static String PARAM_SCENARIO = "scenario";
    public static String PARAM_PRE_PID = "pre_pid";
    public static String PARAM_STATUS = "status";
    public static String PARAM_DATA = "data";
    public static String ENCODED_LONG = "9RqnKb5Wo2G1r+xf1RBRVdTfQUkMiD3/baWmv8sZgNxn1yh6xTUYZVTWNinl fpbt";
    public static String ENCODED_SHORT = "9RqnKb5Wo2G1r+xf1RBRVa/OHKGwMp/y38TQqE/rrLw=";

    /**
     * 加密后的字符串
     */
    public static class EncryptedStrings {
        public static final String ENCRYPTED_VALUE_A = CryptoUtils.decrypt("3SO+lcdlalzXt8UlMrtliWflbxDKcLOBVuo/LbLuqLhAENICF5MhizaOfB8M Sb69");
        public static final String ENCRYPTED_VALUE_B = CryptoUtils.decrypt("3SO+lcdlalzXt8UlMrtliWflbxDKcLOBVuo/LbLuqLhrWvo7407i3lVQjm+K 7mee");
        public static final String ENCRYPTED_VALUE_C = CryptoUtils.decrypt("4UPF09mAfQ14M90gGUUku7pU1sFytIHKLOhs3Fdi3k1+cFWYfpSzSoRb6HJA I9Xy");
        public static final String ENCRYPTED_VALUE_D = CryptoUtils.decrypt("49uLbU/czRzvvyIr6hEwz0b+Ms82FRokJhlFFdv/D8u6CADk02k0pr7Lnwk0 GBwa");
        public static final String ENCRYPTED_VALUE_E = CryptoUtils.decrypt("2o+ETIYykkf8QYE7CI5/Ang+V8omLvSvyLUwkTIfUf8=");
        public static final String ENCRYPTED_VALUE_F = CryptoUtils.decrypt("ZCAsmWKChuilWksxKl0O+P5QoeXbnz3XbWw8EU8RSDQ=");
        public static final String ENCRYPTED_VALUE_G = CryptoUtils.decrypt("49uLbU/czRzvvyIr6hEwz2/NpBZj6g2VcBE3ZMrA0ZQmEhySEo77zy68esAZ Vwzi");
    }

    public static final String ANDROID_ID_PLACEHOLDER = "{android_id}";
    public static final String ANDROID_ID_MD5_PLACEHOLDER = "{android_id_md5_upper}";
    public static final String GAID_PLACEHOLDER = "{gaid}";

    public static final String OPENAPI_SPLASH_KEY = "openapi_splash";
    public static final String OPENAPI_INSTALL_KEY = "openapi_install";
    public static final String OPENAPI_DOWNLOAD_KEY = "openapi_download";

    public static class ActionKeys {
        public static final String KEY_CMD = "CMD";
        public static final String KEY_GO_ACTION = "GO_ACTION";
        public static final String KEY_GOGO = "GOGO";
        public static final String ENCRYPTED_VALUE_B = StringCodec.decode("");
        public static final String ENCRYPTED_VALUE_C = StringCodec.decode("");
        public static final String ENCRYPTED_VALUE_D = StringCodec.decode("");
        public static final String ENCRYPTED_VALUE_E = StringCodec.decode("");
        public static final String ENCRYPTED_VALUE_F = StringCodec.decode("");
        public static final String ENCRYPTED_VALUE_I = StringCodec.decode("");
        public static final String ENCRYPTED_VALUE_J = StringCodec.decode("");
    }
}
