// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud.Setting): whether the SDK writes its log.
package com.iflytek.cloud;

public class Setting {
    static boolean logcat = true;

    public static void showLogcat(boolean show) {
        logcat = show;
    }
}
