/*
 * Handles a face-confirmation push. onCreate parses the pushdata extra, adds extras to the
 * launching intent and builds a Handler, and onResume shows the push fragment, whose buttons call
 * accept or refuse. Both paths first check that the push is under a minute old. accept then opens
 * the camera, and a captured image (message 0) is passed to sendFaceData when push data is
 * present, which gzips it, Base64-encodes it and posts it to the push's server. refuse posts a
 * rejection without an image. Server replies arrive as message 1 and close the screen; errors
 * arrive as message 2.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.core.CloudMessageCodec;
import com.zenlevex.cloud.cloudauth.data.ErrorMessages;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.fragment.CameraFragment;
import com.zenlevex.cloud.cloudauth.fragment.PushFragment;
import com.zenlevex.cloud.cloudauth.push.LocationUploader;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.mobile.otp.activity.R;
import com.iflytek.cloud.FaceRequest;
import com.iflytek.cloud.RequestListener;
import com.iflytek.cloud.SpeechError;
import com.pridarix.token.util.encoding.Base64;

public class FaceAuthActivity extends BaseActivity {
  private SafeJson pushData;
  private Handler handler;
  private CameraFragment faceFragment;
  private FaceVerifyListener verifyListener;
  private FragmentManager fragmentManager;
  private FragmentTransaction transaction;
  /**
   * Static flag set in onCreate and cleared in onDestroy, so it is true only while an instance of
   * this screen exists.
   */
  public static boolean isActive = false;

  private void sendVerifyRequest(String faceId, byte[] face) {
    FaceRequest request = new FaceRequest(this);

    // sst=verify represents validation.
    request.setParameter("sst", "verify");

    // Set AuthId, need to use the same aid for registered and authentication
    request.setParameter("auth_id", faceId);

    // Send online request and set listening
    request.sendRequest(face, verifyListener);
  }

  private void handleFaceData(byte[] faceData) {
    if (pushData == null) {
      sendVerifyRequest(pushData.optString("faceid"), faceData);
    } else {
      sendFaceData(faceData);
    }
  }

  /**
   * Code 1105 shows the camera error in the exit dialog with canCancel false, so closing that
   * dialog finishes the activity. Any other code shows its mapped message as a toast and finishes
   * at once.
   */
  private void handleError(int error) {
    String errorMessage = ErrorMessages.getErrorMessage(error);
    if (error == 1105) {
      showExitDialog(getString(R.string.face_error_camera), false);
    } else {
      showToast(errorMessage);
      finish();
    }
  }

  /**
   * reqtype 17 with result 1 reports acceptance, with facescore sent as -1 and the image sent
   * gzipped and then Base64-encoded in the face field. An exception while building the request is
   * only logged, and no request or location upload follows.
   */
  private void sendFaceData(byte[] faceData) {
    showWaitDialog();
    try {
      byte[] gzip = CloudMessageCodec.gzip(faceData);
      SafeJson request = new SafeJson();
      request.putValue("reqtype", "17")
        .putValue("result", "1")
        .putValue("facescore", "-1")
        .putValue("reqid", pushData.optString("reqid"))
        .putValue("time", pushData.optLong("time"))
        .putValue("token", pushData.getString("token"))
        .putValue("face", Base64.encode(gzip));
      // nextRequest returns null for any response, and onResult passes the server's result code to
      // the handler as arg1 of message 1.
      new NetAsyncTask(pushData.optString("server")) {

        @Override
        public SafeJson nextRequest(SafeJson response) {
          return null;
        }

        @Override
        public void onResult(SafeJson result) {
          hideWaitDialog();
          handler.obtainMessage(1, result.optInt("result"), 0)
            .sendToTarget();
        }
      }.execute(request);
      // The location upload starts right after the request is queued, not after the reply.
      uploadLocation();
    } catch (Exception ex) {
      Log.e("", "face data compress error :" + ex.getMessage());
    }
  }

  /**
   * Compares the stored pushtime with the current time in milliseconds. For example, a push
   * stamped 60000 ms ago counts as expired, while one stamped 59999 ms ago does not.
   */
  private boolean isPushExpired() {
    long pushTime = pushData.optLong("pushtime");
    long now = System.currentTimeMillis();
    return (now - pushTime) >= 60 * 1000;
  }

  /**
   * Runs only when location reporting is enabled app-wide, and uses the push's server and token.
   */
  private void uploadLocation() {
    if (CloudAuthApplication.locationEnabled) {
      LocationUploader.uploadLocation(pushData.getString("server"), pushData.getString("token"));
    }
  }

  /**
   * Replaces the push fragment with a camera fragment that posts to the handler, and hides the
   * action bar for the camera view.
   */
  public void accept(View view) {
    // jump to the camera page layout
    if (isPushExpired()) {
      showToast(R.string.push_tips_timeout);
      finish();
    } else {
      faceFragment = new CameraFragment();
      faceFragment.setup(handler, true);
      transaction = fragmentManager.beginTransaction();
      transaction.replace(R.id.push_content, faceFragment);
      transaction.commit();
      hideActionBar();
    }
  }

  public void refuse(View view) {
    if (isPushExpired()) {
      showToast(R.string.push_tips_timeout);
      finish();
    } else {
      showWaitDialog();
      SafeJson request = new SafeJson();

      // reqtype 17 with result 0 reports a refusal; face is null because no image was taken.
      request.putValue("reqtype", "17")
        .putValue("result", "0")
        .putValue("reqid", pushData.optString("reqid"))
        .putValue("token", pushData.optString("token"))
        .putValue("time", pushData.optLong("time"))
        .putValue("face", null);
      new NetAsyncTask(pushData.optString("server")) {

        @Override
        public SafeJson nextRequest(SafeJson response) {
          return null;
        }

        @Override
        public void onResult(SafeJson result) {
          hideWaitDialog();
          handler.obtainMessage(1, result.optInt("result"), 0).sendToTarget();
        }
      }.execute(request);
      uploadLocation();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_content);
    fragmentManager = getFragmentManager();
    Intent intent = getIntent();
    // The extras are written into the launching intent itself, so anything that reads getIntent
    // later sees pushtype 2, the camera tip and the token serial.
    intent.putExtra("pushtype", 2);
    intent.putExtra("pushtips", getString(R.string.push_tips_needcamera));
    // The pushdata extra supplies the server, token, reqid, time and pushtime values used by every
    // request here.
    pushData = SafeJson.parse(getIntent().getStringExtra("pushdata"));
    intent.putExtra("tokensn", pushData.getString("token"));
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        String errorMessage;

        switch (msg.what) {
          case 0:
            handleFaceData((byte[]) msg.obj);
            break;

          case 1:
            // A non-zero server result is shown as a toast. In either case the camera is reset and
            // the screen closes.
            if (msg.arg1 != 0) {
              errorMessage = ErrorMessages.getErrorMessage(msg.arg1);
              showToast(errorMessage);
            }
            if (faceFragment != null) {
              faceFragment.resetCapture();
            }
            finish();
            break;

          case 2:
            handleError(msg.arg1);
            break;
        }
      }
    };
    isActive = true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    isActive = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Each resume puts the push fragment back, replacing any camera fragment left in the
    // container.
    transaction = fragmentManager.beginTransaction();
    transaction.replace(R.id.push_content, new PushFragment());
    transaction.commit();
  }

  private class FaceVerifyListener implements RequestListener {
    FaceAuthActivity activity;

    @Override
    public void onEvent(int id, Bundle bundle) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
      String result = new String(buffer);
      SafeJson json = SafeJson.parse(result);
      int ret = json.getIntOrDefault("ret", -1);

      if (ret == 0) {
      }
    }

    @Override
    public void onCompleted(SpeechError error) {
      if (error != null) {
        activity.handler.obtainMessage(2, 1103, 0).sendToTarget();
      }
    }
  }
}
