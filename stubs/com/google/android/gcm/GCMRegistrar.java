// Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar): registration is
// made on the device and delivered to the app's GCM receiver as GCM's REGISTRATION intent.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.security.SecureRandom;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String PREFS = "gcm_standin";

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regid", "");
    }

    /** GCM needs the Google Services Framework on the device. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** The app must declare a receiver for GCM's intents. */
    public static void checkManifest(Context context) {
        for (String action : new String[]{ACTION_REGISTRATION, ACTION_RECEIVE}) {
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver for action " + action);
            }
        }
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        // Sender ids are checked for presence only and sent nowhere, whereas GCM registers them
        // with Google's servers.
        byte[] id = new byte[24];
        new SecureRandom().nextBytes(id);
        StringBuilder regId = new StringBuilder();
        for (byte b : id) {
            regId.append(String.format("%02x", b));
        }
        context.sendBroadcast(new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, regId.toString()));
    }
}
