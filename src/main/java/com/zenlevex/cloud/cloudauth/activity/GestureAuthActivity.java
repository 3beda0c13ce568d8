/*
 * Handles a gesture-confirmation push. onCreate parses the pushdata extra, tags the launching
 * intent and shows the push fragment; accept then opens a gesture fragment in mode 2, and refuse
 * sends a rejection. Both answers go through submitResult, which posts a reqtype 29 request to the
 * push's server and closes the screen when the reply arrives. It also uploads the location when
 * that is enabled.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.core.OtpGenerator;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.fragment.GestureFragment;
import com.zenlevex.cloud.cloudauth.fragment.PushFragment;
import com.zenlevex.cloud.cloudauth.push.LocationUploader;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.cloud.cloudauth.storage.TokenDatabaseHelper;
import com.zenlevex.mobile.otp.activity.R;

public class GestureAuthActivity extends BaseActivity {
  private SafeJson pushData;
  /**
   * Set only by onGestureEntered; when it is present, submitResult adds a challenge-response otp.
   */
  private String gesture;
  private Intent intent;
  FragmentManager fragmentManager;

  /**
   * allow is "1" for accept and "0" for refuse. The otp is computed from the token record found by
   * the push's token together with the entered gesture, so a refusal made before any gesture sends
   * no otp.
   */
  private void submitResult(String allow) {
    SafeJson request = new SafeJson();
    String token = pushData.optString("token");

    request.putValue("reqtype", "29")
      .putValue("reqid", pushData.optString("reqid"))
      .putValue("token", token)
      .putValue("time", pushData.optLong("time"))
      .putValue("result", allow);
    if (!TextUtils.isEmpty(gesture)) {
      request.putValue("otp", OtpGenerator.generateChallengeResponse(
        TokenDatabaseHelper.getInstance().findToken(token), gesture));
    }
    showWaitDialog();
    new NetAsyncTask(pushData.optString("server")) {

      @Override
      public SafeJson nextRequest(SafeJson response) {
        return null;
      }

      @Override
      public void onResult(SafeJson result) {
        hideWaitDialog();
        // The reply content is not inspected; any result closes the screen.
        finish();
      }
    }.execute(request);
    // Starts at once, alongside the request, not after its reply.
    uploadLocation(token);
  }

  private void uploadLocation(String token) {
    if (CloudAuthApplication.locationEnabled) {
      LocationUploader.uploadLocation(pushData.getString("server"), token);
    }
  }

  public void accept(View view) {
    GestureFragment fragment = new GestureFragment();
    fragment.setMode(2);
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.replace(R.id.push_content, fragment);
    transaction.commit();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_content);
    intent = getIntent();
    intent.putExtra("pushtype", 4);
    intent.putExtra("pushtips", getString(R.string.gesture_need_gesture));

    pushData = SafeJson.parse(intent.getStringExtra("pushdata"));
    intent.putExtra("tokensn", pushData.getString("token"));

    PushFragment fragment = new PushFragment();
    fragmentManager = getFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.replace(R.id.push_content, fragment);
    transaction.commit();
  }

  /**
   * Stores the gesture before submitting so that submitResult includes the otp.
   */
  public void onGestureEntered(String password) {
    gesture = password;
    submitResult("1");
  }

  public void refuse(View view) {
    submitResult("0");
  }
}
