/*
 * Starts and stops PushService through explicit Intents built on the application object, so
 * callers need no Context of their own. The constructor is private and every method is static.
 */
package com.zenlevex.cloud.cloudauth.core;

import android.content.Context;
import android.content.Intent;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.service.PushService;

/**
 * service辅助类
 */
public final class ServiceController {
    private static String pushServiceClassName = "com.zenlevex.mobile.otp.service.PushService";
    public static String lockServiceClassName = "com.zenlevex.mobile.otp.service.LockService";

    public static int stateOne = 1;
    public static int stateTwo = 2;
    public static int stateThree = 3;
    public static int stateFour = 4;
    public static int stateFive = 5;

    private ServiceController() {
    }

    private static final ServiceController INSTANCE = new ServiceController();

    public static void startPushService() {
        Context context = CloudAuthApplication.getInstance();
        Intent intent = new Intent(context, PushService.class);
        // The "start" action is set only when starting.
        intent.setAction("start");
        context.startService(intent);
    }

    public static void stopPushService() {
        Context context = CloudAuthApplication.getInstance();
        Intent intent = new Intent(context, PushService.class);
        // Stopping builds a fresh Intent naming the same class with no action; the component alone
        // identifies the service to stop.
        context.stopService(intent);
    }

}
