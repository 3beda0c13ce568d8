/*
 * Handles a link whose data contains "cloudentify." and turns it into a registration request for
 * the main screen. The text after the first seven characters is split on "/" into server, type and
 * reqid; dots are removed from reqid, and the request is marked with SMSRegist. If MainActivity
 * already exists, the request goes straight to its onActivityResult. Otherwise the user is routed
 * through PIN or face checks first, the same way StartActivity chooses a screen. Data that does
 * not match shows an exit dialog.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.core.PinStore;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.mobile.otp.activity.R;

public class SmsActivity extends BaseActivity {
    /**
     * With no PIN data, the main screen opens. Without network or a stored face id, the PIN check
     * opens. Otherwise face authentication opens, with the request extras carried along in the
     * intent.
     */
    private void routeToNextScreen(Intent intent) {//跳转到下个界面
        SafeJson pinData = PinStore.loadPinData(this);
        if (pinData == null) {//如果没有设置PIN码
            intent.setClass(this, MainActivity.class);
        } else {
            String faceId = AppUtils.getStringPref("faceid", "");
            if (!AppUtils.isNetworkAvailable() || faceId.isEmpty()) {//如果网络不可用或未设置人脸识别
                intent.putExtra("pin", pinData.toString());
                intent.setClass(this, PinAuthActivity.class);
            } else {//如果设置了人脸识别
                intent.putExtra("faceid", faceId);
                intent.setClass(this, LocalFaceAuthActivity.class);
            }
        }
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        new View(this).setBackgroundColor(Color.WHITE);
        setContentView(R.layout.fragment_content);
        setupActionBar(R.string.title_smsregist, 0);
        try {
            // An intent without data throws here and ends in the toast below.
            String data = getIntent().getData().toString();
            if (data.contains("cloudentify.")) {
                String[] parts = data.substring(7).split("/");
                if (parts.length == 3) {
                    Intent intent = new Intent();
                    intent.putExtra("type", parts[1]);
                    intent.putExtra("server", parts[0]);
                    intent.putExtra("reqid", parts[2].replace(".", ""));
                    intent.putExtra("SMSRegist", true);
                    MainActivity mainActivity = CloudAuthApplication.getInstance().getMainActivity();
                    if (mainActivity == null) {//如果主界面不存在
                        routeToNextScreen(intent);
                    } else {//如果主界面已存在
                        // Delivers the request to the running main screen as request code 1 with
                        // result code 1.
                        mainActivity.onActivityResult(1, 1, intent);
                        finish();
                    }
                    return;
                }
            }
            showExitDialog(getString(R.string.active_sms_error_data), false);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getString(R.string.active_sms_error_data));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
