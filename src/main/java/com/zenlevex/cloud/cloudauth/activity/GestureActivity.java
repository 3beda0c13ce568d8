/*
 * Collects a gesture password. It shows a gesture fragment in mode 1 and hands the entered gesture
 * back to the caller in the launching intent.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenlevex.cloud.cloudauth.fragment.GestureFragment;
import com.zenlevex.mobile.otp.activity.R;

public class GestureActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_content);
    setupActionBar(R.string.title_gesture, 0);
    GestureFragment fragment = new GestureFragment();
    fragment.setMode(1);
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(R.id.push_content, fragment);
    transaction.commit();
  }

  /**
   * Closes without setting a result, so the caller receives the default canceled result.
   */
  public void refuse(View view) {
    finish();
  }

  /**
   * Returns the gesture under the gesturePwd extra with RESULT_OK.
   */
  public void returnGesturePassword(String gesturePwd) {
    Intent intent = getIntent();
    intent.putExtra("gesturePwd", gesturePwd);
    setResult(RESULT_OK, intent);
    finish();
  }
}
