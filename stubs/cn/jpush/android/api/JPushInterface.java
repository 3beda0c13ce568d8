// Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface (JPush push service): the
// registration id is made on the device and kept; pushes arrive as the SDK's broadcasts.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";

    private static final String PREFS = "jpush_standin";
    private static boolean debug;
    private static boolean running;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean enable) {
        debug = enable;
    }

    /** Starts the push service; the first start registers the device and tells the app. */
    public static void init(Context context) {
        running = true;
        if (prefs(context).getString("regid", null) == null) {
            // Nine random bytes give an 18-character hex id; the real SDK's ids come from JPush's
            // server.
            byte[] id = new byte[9];
            new SecureRandom().nextBytes(id);
            StringBuilder regId = new StringBuilder();
            for (byte b : id) {
                regId.append(String.format("%02x", b));
            }
            prefs(context).edit().putString("regid", regId.toString()).apply();
            if (debug) {
                Log.d("JPush", "registered: " + regId);
            }
            context.sendBroadcast(new Intent(ACTION_REGISTRATION_ID)
                    .setPackage(context.getPackageName())
                    .putExtra(EXTRA_REGISTRATION_ID, regId.toString()));
        }
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString("regid", "");
    }

    public static boolean isPushStopped(Context context) {
        return !running;
    }

    public static void resumePush(Context context) {
        init(context);
    }

    /** Session statistics for the JPush console; this stand-in has no console, so only logs. */
    public static void onResume(Context context) {
        if (debug) {
            Log.d("JPush", "onResume " + context.getClass().getSimpleName());
        }
    }

    public static void onPause(Context context) {
        if (debug) {
            Log.d("JPush", "onPause " + context.getClass().getSimpleName());
        }
    }

    public static void removeLocalNotification(Context context, long notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) notificationId);
    }
}
