/*
 * Registers the user's face. onResume shows a tips fragment, and its capture callback swaps in a
 * camera fragment that reports through a shared Handler. If the launching intent carries a reqid,
 * the image bytes are put back into that intent as the result. Otherwise a registration request is
 * sent, and on success the generated auth id is saved as the faceid preference. Message 0 carries
 * image bytes, and message 2 carries an error code in arg1 and closes the screen.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.data.AppConfig;
import com.zenlevex.cloud.cloudauth.data.ErrorMessages;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.fragment.CameraFragment;
import com.zenlevex.cloud.cloudauth.fragment.CameraTipsFragment;
import com.zenlevex.mobile.otp.activity.R;
import com.iflytek.cloud.FaceRequest;
import com.iflytek.cloud.RequestListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;

public class FaceActivity extends BaseActivity implements CameraTipsFragment.CaptureListener {
  private FragmentManager fragmentManager;
  private FragmentTransaction transaction;
  private Intent requestIntent;
  private Handler handler;
  private CameraFragment faceFragment;
  private FaceRequestListener faceListener;
  private CameraTipsFragment tipsFragment;
  /**
   * Generated for each registration request and saved only when the service replies with ret 0.
   */
  private String authId = null;

  /**
   * A non-empty reqid means the caller wants the raw image back in its own intent; otherwise this
   * screen registers the face itself.
   */
  private void handleFaceData(byte[] face) {
    String reqId = requestIntent.getStringExtra("reqid");

    if (TextUtils.isEmpty(reqId)) {
      sendFaceRequest(face);
    } else {
      requestIntent.putExtra("face", face);
      setResult(RESULT_OK, requestIntent);
      finish();
    }
  }

  @Override
  public void onStartCapture() {
    // The service utility is set up here, before sendFaceRequest can build a FaceRequest.
    SpeechUtility.createUtility(FaceActivity.this, "appid" + AppConfig.SPEECH_APPID);
    faceListener = new FaceRequestListener();
    faceFragment = new CameraFragment();
    // The camera fragment posts its results to this activity's handler.
    faceFragment.setup(handler, false);
    transaction = fragmentManager.beginTransaction();
    transaction.replace(R.id.push_content, faceFragment);
    transaction.commit();
  }

  private void sendFaceRequest(byte[] face) {
    FaceRequest request = new FaceRequest(this);
    // Set server operation type:
    request.setParameter("sst", "reg");

    // Set AuthId, need to use the same aid for registered and authentication
    authId = AppUtils.createRequestId();
    // The new id is kept in authId so the listener can save it as faceid once the reply succeeds.
    request.setParameter("auth_id", authId);

    // Send online request and set listening
    request.sendRequest(face, faceListener);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.fragment_content);
    setupActionBar(R.string.title_faceregist, 0);
    setOverrideAnim(0, R.anim.activity_slide_out_bottom);
    requestIntent = getIntent();
    // Created on the main thread, so request callbacks post here and the toast and finish run on
    // that thread.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case 0:
            handleFaceData((byte[]) msg.obj);
            break;

          case 2:
            // When ErrorMessages has no text for the code, arg1 is treated as a string resource
            // id.
            String errorMessage = ErrorMessages.getErrorMessage(msg.arg1);
            if (TextUtils.isEmpty(errorMessage)) {
              errorMessage = getString(msg.arg1);
            }
            if (faceFragment != null) {
              faceFragment.resetCapture();
            }
            showToast(errorMessage);
            finish();
            break;
        }
      }
    };
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The manager and tips fragment are created only once. Each resume, including a return from
    // the background, puts the tips fragment back in place of any camera fragment.
    if (fragmentManager == null) {
      fragmentManager = getFragmentManager();
      tipsFragment = new CameraTipsFragment();
      tipsFragment.setCaptureListener(this);
    }
    transaction = fragmentManager.beginTransaction();
    transaction.replace(R.id.push_content, tipsFragment);
    transaction.commit();
  }

  private class FaceRequestListener implements RequestListener {

    @Override
    public void onEvent(int type, Bundle params) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
      // The reply is parsed as JSON. A missing ret reads as -1 and counts as a failure.
      String result = new String(buffer);
      SafeJson json = SafeJson.parse(result);
      int ret = json.optInt("ret", -1);
      if (ret == 0) {
        AppUtils.savePref("faceid", authId);
        setResult(RESULT_OK, new Intent());
        finish();
      } else {
        // Failures are posted to the handler as message 2 with code 1103 in arg1, so the toast and
        // finish happen on the main thread.
        handler.obtainMessage(2, 1103, 0).sendToTarget();
      }
    }

    @Override
    public void onCompleted(SpeechError error) {
      if (error != null) {
        handler.obtainMessage(2, 1103, 0).sendToTarget();
      }
    }
  }
}
