/*
 * Shows the device's current date and, when asked, syncs the clock with the auth server. syncTime
 * first checks for network and a configured server, then sends reqtype "5" with the app version.
 * It passes the returned time to AppUtils.syncTime and shows a toast for success, a failed sync or
 * the server's error code.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.data.AppConfig;
import com.zenlevex.cloud.cloudauth.data.ErrorMessages;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.mobile.otp.activity.R;

import java.util.Date;

public class TimeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time);
        setupActionBar(R.string.title_time, 0);
        setOverrideAnim(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
        // Only the date is shown, in yyyy-MM-dd form.
        CharSequence format = DateFormat.format("yyyy-MM-dd", new Date());
        ((TextView) findViewById(R.id.show_system_time)).setText(format);
    }

    public void syncTime(View view) {
        // The checks run in order: network first, then a configured auth server, and only then a
        // request is sent.
        if (!AppUtils.isNetworkAvailable()) {
            showToast(R.string.error_network_unavailable);
        } else if (TextUtils.isEmpty(AppUtils.getAuthServerPref())) {
            showToast(getString(R.string.no_token_to_synctime));
        } else {
            showWaitDialog();
            SafeJson request = new SafeJson();
            request.putValue("reqtype", "5").putValue("app_version", AppConfig.VERSION);
            new NetAsyncTask(AppUtils.getAuthServer(this)) {
                @Override
                public SafeJson nextRequest(SafeJson json) {
                    return null;
                }

                @Override
                public void onResult(SafeJson json) {
                    TimeActivity.this.hideWaitDialog();
                    String message = TimeActivity.this.getString(R.string.sync_msg_success);
                    // A missing result counts as -1. Any non-zero code is turned into a message by
                    // ErrorMessages.
                    int resultCode = json.getIntOrDefault("result", -1);
                    if (resultCode == 0) {
                        // A server time that AppUtils.syncTime does not apply replaces the success
                        // message with a sync error.
                        if (!AppUtils.syncTime(json.optLong("time"))) {
                            message = TimeActivity.this.getString(R.string.sync_error);
                        }
                    } else {
                        message = ErrorMessages.getErrorMessage(resultCode);
                    }
                    TimeActivity.this.showToast(message);
                }
            }.execute(request);
        }
    }
}
