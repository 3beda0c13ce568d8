/*
 * Points the GCM library's broadcast receiver at the IntentService class, named by its fully
 * qualified string, that handles GCM messages.
 */
package com.zenlevex.cloud.cloudauth.receiver;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.zenlevex.cloud.cloudauth.service.GCMIntentService";
    }
}
