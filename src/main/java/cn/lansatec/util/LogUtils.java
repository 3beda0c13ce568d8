package cn.lansatec.util;

import android.util.Log;

/** 日志工具 */
public class LogUtils {
    private static final String LOG_PREFIX = "lansatec_";
    private static final int MAX_TAG_LENGTH = 23;

    public static String makeLogTag(String str) {
        String tag = LOG_PREFIX + str;
        // Android log tags are limited to 23 characters on older API levels, e.g.
        // "lansatec_CameraInterface" (24) becomes "lansatec_CameraInterfac".
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }
}
