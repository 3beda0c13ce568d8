/*
 * Shows an incoming U2F sign-in push and lets the user accept or refuse it within one minute of
 * the push's pushtime. onCreate parses the pushdata extra and adds a push type, tip text and token
 * serial to its own intent, and the PushFragment is attached on the first window focus. Accepting
 * hands the challenge data to U2FActivity in sign-in mode. Refusing reports a rejection to the
 * server. Both paths upload the location when it is enabled.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.data.ErrorMessages;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.fragment.PushFragment;
import com.zenlevex.cloud.cloudauth.push.LocationUploader;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.mobile.otp.activity.R;

public class U2FAuthActivity extends BaseActivity {
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    private SafeJson pushData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_content);

        Intent intent = getIntent();
        intent.putExtra("pushtype", 5);
        intent.putExtra("pushtips", getString(R.string.push_tips_needcamera));

        pushData = SafeJson.parse(intent.getStringExtra("pushdata"));
        intent.putExtra("tokensn", pushData.getString("token"));

        setupActionBar(R.string.title_u2f_auth, 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The null check on fragmentManager attaches the fragment only once, although focus
        // changes repeat.
        if (hasFocus && fragmentManager == null) {
            fragmentManager = getFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            PushFragment fragment = new PushFragment();
            fragmentTransaction.replace(R.id.push_content, fragment);
            fragmentTransaction.commit();
        }
    }

    private boolean isTimedOut() {
        long pushTime = pushData.optLong("pushtime");
        // The limit is inclusive. For example, a pushtime of 1000 with a current time of 61000
        // gives 60000 and counts as timed out.
        return System.currentTimeMillis() - pushTime >= 60000L;
    }

    private void uploadLocation() {
        if (CloudAuthApplication.locationEnabled) {
            LocationUploader.uploadLocation(pushData.getString("server"), pushData.getString("token"));
        }
    }

    public void accept(View view) {
        if (isTimedOut()) {
            showToast(R.string.push_tips_timeout);
            finish();
        } else {
            // No isRegister extra is set, so U2FActivity runs sign-in and auto-selects the key
            // whose address equals deviceId.
            Intent intent = new Intent(this, U2FActivity.class);
            intent.putExtra("deviceId", getIntent().getStringExtra("deviceId"));
            intent.putExtra("reqid", pushData.getString("reqid"));
            intent.putExtra("token", pushData.getString("token"));
            intent.putExtra("server", pushData.getString("server"));
            intent.putExtra("time", pushData.getString("time"));

            // The push's appurl is passed on under the name appId, which U2FActivity hands to
            // startSign.
            intent.putExtra("appId", pushData.getString("appurl"));
            intent.putExtra("challenge", pushData.getString("challenge"));
            intent.putExtra("version", pushData.getString("version"));
            intent.putExtra("keyhandle", pushData.getString("keyhandle"));
            startActivity(intent);
            uploadLocation();
            // This screen closes right after the launch, so no result from U2FActivity comes back
            // here.
            finish();
            overridePendingTransition(R.anim.activity_slide_none, R.anim.activity_slide_none);
        }
    }

    public void refuse(View view) {
        if (isTimedOut()) {
            showToast(R.string.push_tips_timeout);
            finish();
        } else {
            showWaitDialog();
            SafeJson jsonObject = new SafeJson();
            jsonObject.putValue("reqtype", "37")
                    .putValue("result", "0")
                    .putValue("reqid", pushData.optString("reqid"))
                    .putValue("token", pushData.optString("token"))
                    .putValue("time", Long.valueOf(pushData.optLong("time")));
            new NetAsyncTask(pushData.optString("server")) {
                @Override
                public SafeJson nextRequest(SafeJson content) {
                    return null;
                }

                @Override
                public void onResult(SafeJson result) {
                    hideWaitDialog();
                    // A missing result defaults to 0 and is treated as success. Only a non-zero
                    // code shows an error, and the screen closes either way.
                    int errorCode = result.optInt("result", 0);
                    if (errorCode != 0) {
                        String errorMessage = ErrorMessages.getErrorMessage(errorCode);
                        showToast(errorMessage);
                    }
                    finish();
                }
            }.execute(jsonObject);
            // The location is uploaded as soon as the request starts, without waiting for the
            // server's answer.
            uploadLocation();
        }
    }
}
