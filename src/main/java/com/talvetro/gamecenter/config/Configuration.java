/*
 * Holds process-wide settings as static fields: the SDK and resource versions, a debug/official
 * mode switch, server base addresses, and timing intervals in milliseconds. initDebugConfig reads
 * the device ID through the shared application context and sets DEBUG_VERSION when that ID is on a
 * fixed list, so the context must be set before it is called. getDensity stores its first result
 * in static fields, so later calls return that value whatever Context they pass.
 */
package com.talvetro.gamecenter.config;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talvetro.gamecenter.utils.ContextUtil;
import com.talvetro.gc.DGCInternal;

/**
 * 全局配置信息
 */
public class Configuration {
    public static final String TAG = "DGC";

    // 基础版本
    public static final String DGC_SDK_VERSION = "1.0";

    // 基础配置信息
    public static final String DGC_BASIC_CONFIG = "dgc_basic_config";

    // 基本资源版本
    public static String BASE_RES_VERSION = "1.0.0";

    // DEBUG模式
    public static boolean DEBUG_VERSION = false;

    // 模式

    public static final int DEBUG_MODE = 1;

    public static final int OFFICIAL_MODE = 2;

    /**
     * Not final, so other code can switch it to OFFICIAL_MODE at run time.
     */
    public static int MODE = DEBUG_MODE;

    // 配置信息服务器
    public static String DGC_SERVICE_URL = "http://v1-service.gamecenter.example:80/";

    // 服务地址
    public static String DGC_SERVER_URL = "http://v1-feed.gamecenter.example/";

    // 服务地址
    public static String DGC_SERVER_URL_HTTPS = "https://v1-secure.gamecenter.example/";

    // 客户端检查更新间隔（一天）
    public static final long CONFIG_CHECK_UPDATE = 86400000L;

    // 离线模式查询时间间隔（一周）
    public static final long CONFIG_QUERY_OFFLINE_INTERVAL = 604800000L;

    // 用户登录重试次数
    public static final int LOGIN_RETRY_COUNT = 2;

    // 支付结果查询时间间隔（十分钟）
    public static final long PAYRESULT_INTERNAL = 600000L;

    public static final String DRAWABLE_RES_PATH = "android_res";

    public static void initDebugConfig() {
        Context context = DGCInternal.getInstance().getApplicationConext();
        // Without a context or the READ_PHONE_STATE permission, the method returns without
        // touching DEBUG_VERSION.
        if (context != null
                && ContextUtil.checkPermission(context, "android.permission.READ_PHONE_STATE")) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = null;
            // getSystemService can return null, which leaves deviceId null and skips the list
            // check.
            if (tm != null) {
                deviceId = tm.getDeviceId();
            }

            // 调试设备列表
            if (deviceId != null
                    && (deviceId.equals("000000000000001") || deviceId
                            .equals("000000000000002"))) {
                // The flag is only ever set to true here and is never reset to false.
                Configuration.DEBUG_VERSION = true;
                Log.e("DGC", "device is owned by alice or bob, make debug true.");
            }
        }
    }

    // Resolved density.
    private static boolean sDensityResolved = false;
    /**
     * The -1 value is never read as a result, because sDensityResolved decides whether the cache
     * is used.
     */
    private static float sDensity = -1.0f;

    /**
     * Return the display density relative to 1.5, resolved once and cached.
     */
    public static float getDensity(Context context) {
        float density = sDensity;
        if (!sDensityResolved) {
            // Divides by 1.5 so a density of 1.5 maps to 1.0; for example, 3.0 gives 2.0 and 0.75
            // gives 0.5.
            density = context.getResources().getDisplayMetrics().density
                    / 1.5f;
            sDensity = density;
            sDensityResolved = true;
        }
        return density;
    }

    /**
     * @return 以240为基准换算的分辨率兑换率
     */
    public static int getDensityInt(Context context) {
        // The cast truncates the result: a ratio of 2.0 gives 480, 1.0 gives 240 and 0.5 gives
        // 120.
        return (int) (240 * getDensity(context));
    }

    public static int getOrientation(Context context) {
        android.content.res.Configuration configuration = context
                .getResources().getConfiguration();
        // Returns one of the platform orientation constants from the current resources, read fresh
        // on each call rather than cached.
        return configuration.orientation;
    }
}
