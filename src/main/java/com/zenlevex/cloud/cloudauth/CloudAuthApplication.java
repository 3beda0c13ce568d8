/*
 * Holds app-wide state, reachable through the static getInstance once onCreate has run. onCreate
 * first loads or creates the device id, then the stored session key and the location and shake
 * flags, then sets up push registration and starts watching activity lifecycle events. The
 * lifecycle callbacks track the foreground activity. A resume after the app was in the background
 * restarts the push service and drops a session key that was never saved. Stopping the tracked
 * activity marks the app as backgrounded.
 */
package com.zenlevex.cloud.cloudauth;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.core.CloudMessageCodec;
import com.zenlevex.cloud.cloudauth.core.ServiceController;
import com.google.android.gcm.GCMRegistrar;

public class CloudAuthApplication extends Application {

    /**
     * Null until onCreate assigns it.
     */
    private static CloudAuthApplication instance;
    /**
     * The most recently resumed activity; null while the app is in the background or before the
     * main activity is registered.
     */
    private Activity foregroundActivity;
    private MainActivity mainActivity;
    private byte[] sessionKey;
    /**
     * True while the session key in memory has no stored copy; set when the key is loaded and
     * after each saveSessionKey attempt.
     */
    private boolean keyMissing;

    public static String udid;
    public static boolean locationEnabled = false;
    public static boolean shakeAllowed = true;

    public static CloudAuthApplication getInstance() {
        return instance;
    }

    /**
     * cloudType 1 takes the JPush path and any other value takes the GCM path. In both paths a
     * registration id already stored under that path's key skips the lookup. An empty id is not
     * stored, so the lookup is repeated on the next launch.
     */
    private void initPush(int cloudType) {
        final String regIdStorageKey;
        final String lastRegId;
        String regId;

        if (cloudType == 1) {
            JPushInterface.setDebugMode(true);
            JPushInterface.init(this);

            regIdStorageKey = "JPushId";
            lastRegId = AppUtils.getStringPref(regIdStorageKey, null);

            if (lastRegId == null) {
                regId = JPushInterface.getRegistrationID(this);
                if (!TextUtils.isEmpty(regId)) {
                    AppUtils.savePref(regIdStorageKey, regId);
                }
            }
        } else {
            try {
                regIdStorageKey = "GCMId";
                lastRegId = AppUtils.getStringPref(regIdStorageKey, null);
                regId = lastRegId;

                if (lastRegId == null) {
                    regId = GCMRegistrar.getRegistrationId(this);
                    if (!TextUtils.isEmpty(regId)) {
                        AppUtils.savePref(regIdStorageKey, regId);
                    }
                }

                // GCM registration is requested only when there is neither a stored nor a current
                // id. Any exception in this branch is logged and swallowed, so startup continues
                // on devices without GCM.
                final boolean registered = !TextUtils.isEmpty(regId);
                if (!registered) {
                    GCMRegistrar.checkDevice(this);
                    GCMRegistrar.checkManifest(this);
                    GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                }
            } catch (Exception e) {
                Log.e("CloudAuthApplication", "Your Device do not support GCM Service!");
            }
        }
    }

    private void loadSettings() {
        udid = AppUtils.getStringPref("udid", null);

        // Created on first launch and persisted, so later launches reuse the same id.
        if (udid == null) {
            udid = AppUtils.createTimestampId();
            AppUtils.savePref("udid", udid);
        }

        sessionKey = CloudMessageCodec.loadShareKey(this);
        // A missing stored key marks the key as unsaved until saveSessionKey succeeds.
        keyMissing = sessionKey == null;

        locationEnabled = AppUtils.getBooleanPref("location", true);
        shakeAllowed = AppUtils.getBooleanPref("allowShark", true);
    }

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    /**
     * Leaves keyMissing unchanged, so a key set here stays flagged as unsaved until saveSessionKey
     * succeeds.
     */
    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public boolean isMainActivityAbsent() {
        return mainActivity == null;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public boolean isKeyMissing() {
        return keyMissing;
    }

    /**
     * keyMissing mirrors the outcome of the latest save, so a failed save after an earlier success
     * flags the key as missing again.
     */
    public boolean saveSessionKey() {
        keyMissing = !CloudMessageCodec.saveShareKey(this, sessionKey);
        return !keyMissing;
    }

    /**
     * Does nothing while no activity is in the foreground.
     */
    public void restartPushService() {
        if (foregroundActivity != null) {
            ServiceController.startPushService();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        loadSettings();
        // The JPush path is always used from here.
        initPush(1);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Resume events are ignored until setMainActivity has been called, so
                // foregroundActivity stays null until then.
                if (mainActivity != null) {
                    // A null foregroundActivity means the app is coming back from the background,
                    // or this is the first tracked resume. The push service is therefore started
                    // once per return to the foreground, not on every activity switch.
                    if (foregroundActivity == null) {
                        ServiceController.startPushService();

                        // 回到前台时，未保存的密钥从内存中清除
                        if (keyMissing) {
                            sessionKey = null;
                        }
                    }
                    foregroundActivity = activity;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // When moving between activities the next one resumes before the previous one
                // stops, so foregroundActivity already points at the new one and the old
                // activity's stop is ignored here.
                if (activity == foregroundActivity) {
                    foregroundActivity = null;

                    // Push is resumed, if it was stopped, as the app leaves the foreground.
                    if (JPushInterface.isPushStopped(instance)) {
                        JPushInterface.resumePush(instance);
                    }
                }
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
