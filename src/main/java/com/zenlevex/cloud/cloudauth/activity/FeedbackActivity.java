/*
 * Sends free-text feedback. The action bar's OK button triggers onAction, which checks the network
 * and the input, posts the encoded text to the auth server, and reports the outcome as a toast.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.data.AppConfig;
import com.zenlevex.cloud.cloudauth.data.ErrorMessages;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.mobile.otp.activity.R;
import com.pridarix.token.util.encoding.Base64;

public class FeedbackActivity extends BaseActivity {

  EditText feedbackInput;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feedback);

    setupActionBar(R.string.title_feedback, R.string.app_button_ok);
    setOverrideAnim(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
    feedbackInput = findViewById(R.id.feedback_input);
  }

  @Override
  public void onAction(View view) {
    String input;

    // With no network, nothing is sent and the input is kept.
    if (!AppUtils.isNetworkAvailable()) {
      showToast(R.string.error_network_unavailable);
    } else {
      input = feedbackInput.getText().toString();
      // Empty input is flagged on the field itself, which also takes focus, instead of being sent.
      if (TextUtils.isEmpty(input)) {
        feedbackInput.setError(getString(R.string.suggestion_error_empty));
        feedbackInput.requestFocus();
      } else {
        showWaitDialog();
        // The text is Base64-encoded from its bytes in the platform default charset.
        String encoded = Base64.encode(input.getBytes());
        SafeJson request = new SafeJson();

        // reqtype 22 carries the encoded text together with the app version.
        request.putValue("reqtype", "22")
          .putValue("content", encoded)
          .putValue("app_version", AppConfig.VERSION);
        new NetAsyncTask(AppUtils.getAuthServer(this)) {

          @Override
          public SafeJson nextRequest(SafeJson response) {
            return null;
          }

          @Override
          public void onResult(SafeJson result) {
            hideWaitDialog();
            // A missing result field reads as -1 and counts as a failure. Only 0 closes the
            // screen; the toast shows the success text or the mapped error, so a reply without a
            // result keeps the screen open and shows the message for -1.
            int retCode = result.getIntOrDefault("result", -1);
            String message = getString(R.string.suggestion_msg_success);

            if (retCode != 0) {
              message = ErrorMessages.getErrorMessage(retCode);
            } else {
              finish();
            }
            showToast(message);
          }
        }.execute(request);
      }
    }
  }
}
