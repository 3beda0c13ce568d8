/*
 * Shows the about screen. onCreate binds three text views and then calls showDeviceInfo, which
 * fills them with the stored device identifier, the app version constant and the current year. The
 * views must be looked up before showDeviceInfo runs, because it writes to them directly.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.data.AppConfig;
import com.zenlevex.mobile.otp.activity.R;

import java.util.Calendar;

public class AboutActivity extends BaseActivity {

  TextView udidText;
  TextView versionText;
  TextView copyrightText;

  private void showDeviceInfo() {
    // A missing udid preference reads as an empty string, and then only the newline is shown. As
    // an example of the grouping below, "1234567890" becomes "12345 67890": the lookahead skips a
    // block that ends the string, so no trailing space is added.
    String udid = AppUtils.getStringPref("udid", "");
    String version = AppConfig.VERSION;
    String copyright;

    // group the UDID digits in blocks of five for readability
    udidText.setText(
      String.format(getString(R.string.about_msg_udid), udid.replaceAll("\\d{5}(?!$)", "$0 ") + "\n"));

    // The version constant is appended straight after the app name with no separator.
    version = getString(R.string.app_name) + version;
    versionText.setText(version);

    copyright = getString(R.string.about_msg_copyright,
      String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

    copyrightText.setText(copyright);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);

    setupActionBar(R.string.title_about, 0);
    setOverrideAnim(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);

    udidText = findViewById(R.id.app_about_udid);
    versionText = findViewById(R.id.app_about_version);
    copyrightText = findViewById(R.id.app_about_copyright);

    showDeviceInfo();
  }
}
