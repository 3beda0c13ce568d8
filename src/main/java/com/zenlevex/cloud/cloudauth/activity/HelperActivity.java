/*
 * Shows a help page in a WebView. The default WebViewClient makes links load inside the view
 * instead of in an external browser.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlevex.mobile.otp.activity.R;

public class HelperActivity extends BaseActivity {

  WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_helper);

    setupActionBar(R.string.title_helper, 0);
    setOverrideAnim(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);

    webView = findViewById(R.id.webview);
    webView.setWebViewClient(new WebViewClient());
    webView.loadUrl("http://docs.example/page/app-helper.html");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Destroying the WebView here releases its resources once the activity is gone.
    webView.destroy();
  }
}
