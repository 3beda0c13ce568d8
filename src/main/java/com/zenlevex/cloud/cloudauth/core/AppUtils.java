/*
 * Static helpers for the app: reading and writing shared preferences, generating ids, screen
 * metrics, choosing the auth server, checking the network and correcting the clock. Preferences
 * live in four stores: AppConfig.configName for settings and servers, AppConfig.syncTokenName for
 * per-token flags, "Logodata" for logo entries, and the default preferences for the time
 * correction. Every preference helper reaches them through CloudAuthApplication.getInstance(), so
 * the application object must exist before any call. Writes use commit, which saves synchronously.
 */
package com.zenlevex.cloud.cloudauth.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.data.AppConfig;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class AppUtils {

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating; 10dp at
     * density 2.75 gives 27.5 + 0.5 = 28.
     */
    public static int dipToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Builds a 15-character local-time stamp and appends a random number from 10000 to 99999,
     * giving 20 digits. The kk pattern prints the hour as 1-24, so the midnight hour appears as
     * 24, not 00.
     */
    public static String createTimestampId() {
        SimpleDateFormat df = new SimpleDateFormat("yyMMddkkmmssSSS", Locale.getDefault());
        String id = df.format(new Date());
        Random rand = new Random();
        id += (rand.nextInt(90000) + 10000);

        return id;
    }

    public static String getStringPref(String key, String value) {
        SharedPreferences preference = CloudAuthApplication.getInstance().getSharedPreferences(AppConfig.configName, Context.MODE_PRIVATE);
        return preference.getString(key, value);
    }

    /**
     * Works on the syncTokenName store written by saveFlag, not on the config store used by the
     * other getters.
     */
    public static void removeFlag(String key) {
        SharedPreferences preference = CloudAuthApplication.getInstance().getSharedPreferences(AppConfig.syncTokenName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * A null value deletes the key. Only String, Integer and Boolean are stored; any other type
     * only logs, and the commit that follows writes nothing.
     */
    public static void savePref(String key, Object value) {
        SharedPreferences preference = CloudAuthApplication.getInstance().getSharedPreferences(AppConfig.configName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            Log.e("ClouendtifyUtils", "save preference failure");
        }

        editor.commit();
    }

    public static boolean getBooleanPref(String key, boolean value) {
        SharedPreferences preference = CloudAuthApplication.getInstance().getSharedPreferences(AppConfig.configName, Context.MODE_PRIVATE);
        return preference.getBoolean(key, value);
    }

    /**
     * Returns [short side, long side] whatever the current orientation; a 1920x1080 landscape
     * display gives [1080, 1920].
     */
    public static int[] getScreenSize(Context context) {
        int[] arr = new int[2];
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;


        if (width > height) {
            arr[0] = height;
            arr[1] = width;
        } else {
            arr[0] = width;
            arr[1] = height;
        }

        return arr;
    }

    /**
     * Concatenates a leading 1, the epoch milliseconds and a random 1000-9999; time 1700000000000
     * with 4321 yields "117000000000004321".
     */
    public static String createRequestId() {

        StringBuilder sb = new StringBuilder();
        long time = System.currentTimeMillis();
        Random rand = new Random();
        int num = rand.nextInt(9000) + 1000;
        sb.append(1);
        sb.append(time);
        sb.append(num);

        return sb.toString();
    }

    /**
     * A stored "authserver" value wins. A missing or empty one falls back by package-name suffix:
     * "debug" gives testServer, "beta" gives euServer, and anything else gives server.
     */
    public static String getAuthServer(Context context) {
        String server = getAuthServerPref();
        if (TextUtils.isEmpty(server)) {
            String packageName = context.getPackageName();

            if (packageName.endsWith("debug")) {
                server = AppConfig.testServer;
            } else if (packageName.endsWith("beta")) {
                server = AppConfig.euServer;
            } else {
                server = AppConfig.server;
            }
        }

        return server;
    }


    /**
     * Both server keys are written in one commit, so they change together.
     */
    public static void saveServers(String pushServer, String authServer) {
        SharedPreferences preference = CloudAuthApplication.getInstance().getSharedPreferences(AppConfig.configName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("pushserver", pushServer);
        editor.putString("authserver", authServer);
        editor.commit();
    }


    /**
     * The flag true maps to deletePendingFlag and false to tokenMissingFlag. If the serial already
     * holds the other flag, the entry is removed so the two states cancel out; otherwise the
     * chosen flag is written, even when it is already present.
     */
    public static void saveFlag(String tokenSn, boolean flag) {

        SharedPreferences preference = CloudAuthApplication.getInstance().getSharedPreferences(AppConfig.syncTokenName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        int flagValue = flag ? AppConfig.deletePendingFlag : AppConfig.tokenMissingFlag;
        if (preference.contains(tokenSn) && preference.getInt(tokenSn, 0) != flagValue) {
            editor.remove(tokenSn);
            editor.commit();
        } else {
            editor.putInt(tokenSn, flag ? AppConfig.deletePendingFlag : AppConfig.tokenMissingFlag);
            editor.commit();
        }
    }

    /**
     * Checks only whether the key exists in the "Logodata" store, not whether a matching logo file
     * can be read.
     */
    public static boolean hasLogoData(String key) {

        SharedPreferences preference = CloudAuthApplication.getInstance().getSharedPreferences("Logodata", Context.MODE_PRIVATE);
        return preference.contains(key);
    }

    /**
     * Reads from the app's private files directory. Any exception, such as a missing file, is
     * logged and yields null, and undecodable data also leaves the result null.
     */
    public static Bitmap loadLocalLogo(String file) {
        Bitmap bitmap = null;
        try {
            FileInputStream fis = CloudAuthApplication.getInstance().openFileInput(file);
            bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD());
        } catch (Exception e) {
            Log.e("CloudentifyUtils", "get LocalCompanyLogo error!");
        }

        return bitmap;
    }

    public static void saveLogoData(String key, String value) {
        SharedPreferences preference = CloudAuthApplication.getInstance().getSharedPreferences("Logodata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static boolean isNetworkAvailable() {

        ConnectivityManager cm = (ConnectivityManager) CloudAuthApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // Reports true only when there is an active network and it is connected; having no active
        // network gives false.
        if (info != null && info.isConnected()) {
            return true;
        }

        return false;
    }


    /**
     * Returns the offset that syncTime stored, or 0 if it has never been synced.
     */
    public static int getTimeCorrectionMinutes() {
        return PreferenceManager.getDefaultSharedPreferences(CloudAuthApplication.getInstance()).getInt("timeCorrectionMinutes", 0);
    }

    public static String getPushServerPref() {
        SharedPreferences preference = CloudAuthApplication.getInstance().getSharedPreferences(AppConfig.configName, Context.MODE_PRIVATE);
        return preference.getString("pushserver", null);
    }

    public static String getAuthServerPref() {
        SharedPreferences preference = CloudAuthApplication.getInstance().getSharedPreferences(AppConfig.configName, Context.MODE_PRIVATE);
        return preference.getString("authserver", null);
    }

    public static boolean syncTime(long serverTimeSeconds) {
        int correctionMinutes = 0;
        // A server time of zero or less is rejected without touching the stored correction.
        if (serverTimeSeconds < 1) {
            Log.e("ClouendtifyUtils", "Time is not correct !");
            return false;
        }

        long deviceTimeSeconds = System.currentTimeMillis() / 1000;
        // Server minus device time; integer division truncates toward zero, so the server 150 s
        // ahead gives 2 and 150 s behind gives -2.
        int timeDifferenceSeconds = (int) (serverTimeSeconds - deviceTimeSeconds);
        correctionMinutes = timeDifferenceSeconds / 60;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CloudAuthApplication.getInstance()).edit();
        editor.putInt("timeCorrectionMinutes", correctionMinutes);

        // Returns whether the commit succeeded, not whether the clocks differ.
        return editor.commit();
    }
}
