/*
 * Verifies the user's face against a stored face id and, on any failure, sends them on to PIN
 * entry instead. The CameraFragment reports through the Handler built in onCreate: message 0
 * carries captured picture bytes, which go out as a "verify" FaceRequest, and message 2 carries an
 * error code. onResume initialises the speech utility and creates the request listener before it
 * attaches the fragment. The launching intent is kept and retargeted to MainActivity or
 * PinAuthActivity, so its extras travel on to whichever screen follows.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zenlevex.cloud.cloudauth.data.AppConfig;
import com.zenlevex.cloud.cloudauth.data.ErrorMessages;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.fragment.CameraFragment;
import com.zenlevex.mobile.otp.activity.R;
import com.iflytek.cloud.FaceRequest;
import com.iflytek.cloud.RequestListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;

/**
 * 本地人脸验证
 */

public class LocalFaceAuthActivity extends BaseActivity {

    static final String TAG = LocalFaceAuthActivity.class.getSimpleName();

    String faceId;
    Handler handler;
    Intent intent;
    FaceAuthListener listener;
    CameraFragment authFragment;
    FaceRequest faceRequest;

    /**
     * A new FaceRequest is built for every capture, with the session type set to "verify" and
     * auth_id set to faceId. The answer arrives through listener, which is assigned in onResume.
     */
    private void sendVerifyRequest(byte[] picture) {
        faceRequest = new FaceRequest(this);
        faceRequest.setParameter("sst", "verify");
        faceRequest.setParameter("auth_id", faceId);
        faceRequest.sendRequest(picture, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_content);

        // If the "faceid" extra is absent, faceId is null, and it is passed as auth_id unchanged.
        faceId = getIntent().getStringExtra("faceid");

        // The same Intent object is later retargeted with setClass, so every extra it arrived with
        // is forwarded to the next activity.
        intent = getIntent();
        authFragment = new CameraFragment();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only codes 0 and 2 are handled; any other message from the fragment is ignored.
                switch (msg.what) {
                    case 0:
                        sendVerifyRequest((byte[]) msg.obj);
                        break;

                    case 2:
                        int errorCode = msg.arg1;
                        String message = ErrorMessages.getErrorMessage(errorCode);
                        // Error 1105 ends in an exit dialog with no fallback. Every other code
                        // shows its mapped message and then switches to PIN verification.
                        if (errorCode == 1105) {
                            showExitDialog(message, false);

                        } else {
                            showToast(message);
                            //其他错误则进入pin验证
                            intent.setClass(LocalFaceAuthActivity.this, PinAuthActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        break;
                }
            }
        };
        // The handler is registered with the fragment before the fragment is attached in onResume.
        authFragment.setup(handler, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        //初始化科大讯飞
        SpeechUtility.createUtility(this, "appid" + AppConfig.buildTag);
        listener = new FaceAuthListener();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace leaves one camera fragment in push_content even when onResume runs repeatedly.
        transaction.replace(R.id.push_content, authFragment);
        transaction.commit();

        hideActionBar();
    }

    //科大讯飞请求回调
    private class FaceAuthListener implements RequestListener {
        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onBufferReceived(byte[] data) {
            // The response bytes are decoded with the default charset and read as JSON.
            // Verification passes only when "verf" is true; a missing flag counts as failure and
            // leads to PIN entry.
            String response = new String(data);
            SafeJson json = SafeJson.parse(response);
            boolean result = json.getBooleanOrDefault("verf", false);
            if (result) {
                intent.setClass(LocalFaceAuthActivity.this, MainActivity.class);
            } else {
                intent.setClass(LocalFaceAuthActivity.this, PinAuthActivity.class);
            }

            int msgId = result ? R.string.app_msg_auth_success : R.string.app_msg_auth_failure;
            showToast(msgId);
            startActivity(intent);
            finish();
        }

        @Override
        public void onCompleted(SpeechError error) {
            // Navigation for both pass and fail happens in onBufferReceived. Here only a non-null
            // error moves to PIN entry, and a null error does nothing.
            if (error != null) {
                intent.setClass(LocalFaceAuthActivity.this, PinAuthActivity.class);
                startActivity(intent);
                finish();
            }
        }


    }
}
