/*
 * Splash screen that waits 1.2 seconds, opens the token database and then picks the next screen.
 * With no stored PIN it opens MainActivity. Without network or a stored face id it opens
 * PinAuthActivity with the PIN data; otherwise it opens LocalFaceAuthActivity with the face id.
 * JPush is notified of each pause and resume.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.core.PinStore;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.storage.TokenDatabaseHelper;
import com.zenlevex.mobile.otp.activity.R;

/**
 * 启动页
 */
public class StartActivity extends Activity {
    /**
     * Created once, so resuming again does not schedule a second launch.
     */
    private Handler handler;

    private void launchNextScreen() {
        Intent intent = new Intent();
        SafeJson pin = PinStore.loadPinData(this);
        if (pin == null) {
            intent.setClass(this, MainActivity.class);
        } else {
            String faceId = AppUtils.getStringPref("faceid", "");
            // Face authentication is chosen only when the network is up and a face id is stored;
            // otherwise the PIN check opens.
            if (!AppUtils.isNetworkAvailable() || faceId.isEmpty()) {
                intent.putExtra("pin", pin.toString());
                intent.setClass(this, PinAuthActivity.class);
            } else {
                intent.putExtra("faceid", faceId);
                intent.setClass(this, LocalFaceAuthActivity.class);
            }
        }
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If getting the database throws, the next screen is never launched and
                        // the splash stays.
                        TokenDatabaseHelper.getInstance();
                        // 数据库加载OK
                        launchNextScreen();
                    } catch (Exception e) {
                    }
                }
            }, 1200);
        }
    }
}
