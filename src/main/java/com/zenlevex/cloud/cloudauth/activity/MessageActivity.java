/*
 * Shows one push message taken from the "pushdata" JSON extra and cancels the notification whose
 * id came with the launching intent. Both onCreate and onNewIntent parse the extra and rebind the
 * views, so a newer message replaces the one on screen. The static isVisible flag is true from
 * onResume until onDestroy and can be read by other code.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.mobile.otp.activity.R;

/**
 * 推送消息界面
 */

public class MessageActivity extends Activity {
    Handler handler;
    /**
     * isVisible is set in onResume and cleared only in onDestroy, so it stays true while the
     * screen is paused.
     */
    public static boolean isVisible = false;

    private int notificationId;
    private SafeJson pushData;

    TextView titleView;
    TextView contentView;
    TextView infoView;
    TextView timeView;

    private void bindMessage() {
        String content = pushData.getString("content");
        // "time" is in seconds and defaults to the current second. It is multiplied by 1000
        // because DateFormat expects milliseconds; for example, 60 becomes 60000.
        long time = pushData.optLong("time", System.currentTimeMillis() / 1000);
        String compname = pushData.getString("compname");

        titleView.setText(pushData.getString("title"));
        infoView.setText(String.format(getString(R.string.push_message_from), compname));
        time *= 1000;
        timeView.setText(String.format(getString(R.string.push_message_time), DateFormat.format("yyyy-MM-dd kk:mm:ss", time)));

        // The content is rendered as HTML, not as plain text.
        contentView.setText(Html.fromHtml(content));
    }

    private void cancelNotificationDelayed() {
        // The notification is cancelled 1200 ms after each resume through the application's
        // NotificationManager.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CloudAuthApplication application = CloudAuthApplication.getInstance();
                NotificationManager nManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.cancel(notificationId);
            }
        }, 1200);
    }

    public void returnBack(View view) {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        titleView = findViewById(R.id.msg_title);
        contentView = findViewById(R.id.msg_content);
        infoView = findViewById(R.id.msg_info);
        timeView = findViewById(R.id.msg_time);

        handler = new Handler();
        Intent intent = getIntent();

        pushData = SafeJson.parse(intent.getStringExtra("pushdata"));
        // When the "notificationId" extra is absent, id 0 is the one that gets cancelled.
        notificationId = intent.getIntExtra("notificationId", 0);
        bindMessage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isVisible = false;

        CloudAuthApplication application = CloudAuthApplication.getInstance();
        NotificationManager nManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is also cancelled on destroy, which covers closing the screen before
        // the delayed cancel runs.
        nManager.cancel(notificationId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        pushData = SafeJson.parse(intent.getStringExtra("pushdata"));
        bindMessage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        cancelNotificationDelayed();
    }
}
