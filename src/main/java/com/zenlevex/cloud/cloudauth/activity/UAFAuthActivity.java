/*
 * Handles a push request that asks the user to approve or decline a FIDO UAF authentication.
 * onCreate parses the push payload from the launching intent into pushData, which every later step
 * reads, and onWindowFocusChanged shows PushFragment. Accepting first checks the 60-second expiry
 * and then starts the SDK. onInitResult runs the UAF authentication, and onUAFResult passes its
 * raw data to sendAuthResult, which posts it to the push's server. Refusing posts a decline
 * instead, and each outcome path ends in finish().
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
import com.zenlevex.uaf.sdk.FTUAFClientSDK;
import com.zenlevex.uaf.sdk.UAFCallback;

/**
 * FIDO UAF认证
 */
public class UAFAuthActivity extends BaseActivity implements UAFCallback {

    private SafeJson pushData;
    /**
     * Set only by a successful onInitResult; onDestroy releases it and clears the reference.
     */
    private FTUAFClientSDK uafSdk;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    /**
     * Builds the approval message: reqtype is "41" normally and "14" when the intent carries
     * scanLogin=true, with result "1" and the UAF raw data, while reqid, token and time are copied
     * from the push. The wait dialog shown in onInitResult is hidden once the server answers.
     * Result codes 0 and 13 finish silently; any other code, including the -1 fallback when result
     * is absent, shows its mapped message first.
     */
    private void sendAuthResult(String rawData) {

        SafeJson jsonData = new SafeJson();
        Intent intent = getIntent();
        String reqtype = "41";
        if (intent.getBooleanExtra("scanLogin", false)) {
            reqtype = "14";
        }
        jsonData.putValue("reqtype", reqtype)
                .putValue("reqid", pushData.getString("reqid"))
                .putValue("result", "1").putValue("token", pushData.getString("token"))
                .putValue("rawdata", rawData)
                .putValue("time", pushData.getString("time"));

        new NetAsyncTask(pushData.getString("server")) {
            @Override
            public void onResult(SafeJson result) {
                hideWaitDialog();

                int code = result.getIntOrDefault("result", -1);
                if (code != 13 && code != 0) {
                    showToast(ErrorMessages.getErrorMessage(code));
                }
                finish();
            }
        }.execute(jsonData);
    }

    /**
     * A push counts as expired once 60000 ms have passed since its pushtime; for example pushtime
     * 1000 and a current time of 61000 give a difference of 60000, which counts as expired.
     */
    private boolean isPushExpired() {
        long pushTime = pushData.optLong("pushtime");
        long diff = System.currentTimeMillis() - pushTime;
        if (diff >= 60000L) {
            return true;
        }
        return false;
    }

    private void uploadLocation() {
        if (CloudAuthApplication.locationEnabled) {
            LocationUploader.uploadLocation(pushData.getString("server"),
                    pushData.getString("token"));
        }
    }

    /**
     * Click handler for approval. initSDK reports back through onInitResult on this activity,
     * which continues the flow; location is uploaded only on this non-expired path.
     */
    public void accept(View view) {

        if(isPushExpired()){
            showToast(R.string.push_tips_timeout);
            finish();
        } else {
            FTUAFClientSDK.initSDK(this, this);
            uploadLocation();
            overridePendingTransition(R.anim.activity_slide_none, R.anim.activity_slide_none);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_content);

        Intent intent = getIntent();
        // The extras are put on the activity's own intent object, so later getIntent() readers in
        // this activity see them; tokensn is filled from the parsed payload's token.
        intent.putExtra("pushtype", 6);
        intent.putExtra("pushtips", getString(R.string.push_tips_needcamera));

        pushData = SafeJson.parse(intent.getStringExtra("pushdata"));
        intent.putExtra("tokensn", pushData.getString("token"));

        setupActionBar(R.string.title_uaf_auth, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uafSdk != null) {
            uafSdk.release();
            uafSdk = null;
        }
    }

    @Override
    public void onInitResult(int errorCode, String message, FTUAFClientSDK sdk) {
        // On success the SDK is kept and authentication starts with the push's clientdata, behind
        // a wait dialog that onUAFResult or sendAuthResult hides. On failure the SDK's message is
        // shown and the activity closes.
        if (errorCode == 0 && sdk != null) {
            uafSdk = sdk;
            String clientdata = pushData.getString("clientdata");
            showWaitDialog();
            uafSdk.uafAuth(this, clientdata);

        } else {
            showToast(message);
            finish();
        }
    }

    @Override
    public void onUAFResult(int errorCode, String rawdata) {
        if (errorCode == 0) {
            sendAuthResult(rawdata);
        } else {
            // A nonzero code is shown as the generic failure text, a colon, and the UAF error
            // string mapped from the code.
            showToast(getString(R.string.app_msg_auth_failure)+":"+getString(ErrorMessages
                    .getUafErrorStringId(errorCode)));
            hideWaitDialog();
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // PushFragment is added on the first focus gain only: fragmentManager stays non-null
        // afterwards, so later focus changes do nothing.
        if (hasFocus && fragmentManager == null) {
            fragmentManager = getFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.push_content, new PushFragment());
            fragmentTransaction.commit();
        }
    }

    /**
     * Click handler for declining. It sends reqtype "37" with result "0", reading fields with opt
     * getters and sending time as a long. A missing result in the reply falls back to 0 and is
     * treated as success.
     */
    public void refuse(View view) {
        if(isPushExpired()){
            showToast(R.string.push_tips_timeout);
            finish();
        } else {
            showWaitDialog();
            SafeJson jsonData = new SafeJson();
            jsonData.putValue("reqtype", "37").putValue("result", "0")
                    .putValue("reqid", pushData.optString("reqid"))
                    .putValue("token", pushData.optString("token"))
                    .putValue("time", pushData.optLong("time"));

            new NetAsyncTask(pushData.optString("server")) {

                @Override
                public SafeJson nextRequest(SafeJson response) {
                    return null;
                }

                @Override
                public void onResult(SafeJson result) {
                    hideWaitDialog();
                    int code = result.optInt("result", 0);
                    if (code != 0) {
                        showToast(ErrorMessages.getErrorMessage(code));
                    }
                    finish();
                }
            }.execute(jsonData);

            // The location upload starts right after the request is queued, not after its reply.
            uploadLocation();
        }
    }
}
