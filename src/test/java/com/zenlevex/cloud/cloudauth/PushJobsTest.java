package com.zenlevex.cloud.cloudauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.activity.MessageActivity;
import com.zenlevex.cloud.cloudauth.activity.PushActivity;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.service.GCMIntentService;
import com.zenlevex.cloud.cloudauth.service.PushService;
import com.zenlevex.cloud.cloudauth.storage.TokenDatabaseHelper;
import com.zenlevex.mobile.otp.activity.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import cn.jpush.android.api.JPushInterface;

/** Jobs 9 to 12: push connection, OTP push approval, message push, scan login; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends AppTestSupport {
    private boolean shake;
    private ServiceController<PushService> pushService;

    @Before
    public void noMessageScreen() {
        MessageActivity.isVisible = false;  // a static the last test's screen may have left set
    }

    @After
    public void stopPushService() {
        if (pushService != null) {
            pushService.destroy();  // closes its connection, so no later test gets its messages
        }
    }

    /** Main screen with one activated token; returns its serial. Shake is off unless a test turns it on. */
    private String tokenOnMain(String account) throws Exception {
        // This static is set before MainActivity starts, because the push screens the test opens
        // later go by it.
        CloudAuthApplication.shakeAllowed = shake;
        activate(startMain(), server.createActivation(account, "Acme", 1));
        scanScreensDone();
        return server.tokenOf(account);
    }

    private void scanScreensDone() {
        // Drains every start so far, so that opened() sees only the screen a push brings.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the scan screens shown so far
        }
    }

    /** Runs the push service MainActivity started and waits for its connection. */
    private void connectPush(String sn) throws Exception {
        // MainActivity may start other services first. Their starts are skipped until the
        // PushService one.
        Intent start = shadowOf(app).getNextStartedService();
        while (!PushService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        // Start id 1. The alarm test later uses id 2 for a second start of the same service.
        pushService = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        waitUntil(() -> server.isPushConnected(sn));
    }

    /** Waits for the screen the app opens next and shows it. */
    private <T extends Activity> T opened(Class<T> screen) throws Exception {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String reqid(String push) throws Exception {
        return new JSONObject(push).getString("reqid");
    }

    @Test
    public void pushServiceGetsAddressAcksPushesAndReconnectsAfterDrop() throws Exception {
        String sn = tokenOnMain("erin");
        AppUtils.savePref("pushserver", "");  // address not known yet: asked with reqtype 8
        connectPush(sn);
        // After asking, the service stores the address the server gave.
        assertEquals(server.address(), AppUtils.getPushServerPref());

        String msgid = new JSONObject(server.push(sn, 1)).getString("msgid");
        waitUntil(() -> server.acks.contains(msgid));
        // The push shows exactly one notification as well as opening the push screen.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        opened(PushActivity.class);

        // After the server drops the connection, the service must connect again by itself, and
        // messages must still be acknowledged.
        server.dropPush(sn);
        waitUntil(() -> server.isPushConnected(sn));
        String again = new JSONObject(server.pushMessage(sn, "Hi", "again")).getString("msgid");
        waitUntil(() -> server.acks.contains(again));
    }

    @Test
    public void pushServiceConnectsOnTheAlarmAfterAFailedConnect() throws Exception {
        String sn = tokenOnMain("lena");
        AppUtils.savePref("pushserver", "127.0.0.1:1");  // the push server is not up yet
        pushService = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitUntil(() -> shadowOf(alarms).getNextScheduledAlarm() != null);  // retry set after the failure
        // The static is set directly, so the alarm's start connects to the running server.
        PushService.pushServer = server.address();  // now it is
        pushService.startCommand(0, 2);  // the alarm's start
        waitUntil(() -> server.isPushConnected(sn));
    }

    @Test
    public void otpPushAcceptSendsChallengeResponseTheServerVerifies() throws Exception {
        String sn = tokenOnMain("frank");
        connectPush(sn);
        String push = server.push(sn, 1);
        PushActivity screen = opened(PushActivity.class);
        assertEquals("frank", ((TextView) screen.findViewById(R.id.push_account)).getText().toString());
        screen.findViewById(R.id.push_accept).performClick();
        // Accepting sends the answer and also finishes the screen.
        waitUntil(() -> "accepted".equals(server.resultOf(reqid(push))) && screen.isFinishing());
    }

    @Test
    public void shakeAcceptsWhenAllowed() throws Exception {
        // PushActivity loads its shake sound through a file descriptor, which Robolectric can
        // only hand over when the test JVM opens java.io (--add-opens java.base/java.io=ALL-UNNAMED)
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shake = true;
        String sn = tokenOnMain("gina");
        connectPush(sn);

        String shaken = server.push(sn, 1);
        opened(PushActivity.class);
        // Only gravity on z, which is a phone at rest, must not accept. The 100 ms sleep gives a
        // wrong answer time to arrive.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        Thread.sleep(100);
        assertNull(server.resultOf(reqid(shaken)));
        // 20 on x on top of gravity counts as a shake and accepts.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20, 0, 9.8f}).build());
        waitUntil(() -> "accepted".equals(server.resultOf(reqid(shaken))));

        // a phone whose player can't load the shake sound: shaking still accepts
        DataSource.setFileDescriptorTransform((fd, offset) -> "shake sound");
        ShadowMediaPlayer.addException(DataSource.toDataSource("shake sound"), new IOException("unreadable"));
        String silent = server.push(sn, 1);
        opened(PushActivity.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20, 0, 9.8f}).build());
        waitUntil(() -> "accepted".equals(server.resultOf(reqid(silent))));
    }

    @Test
    public void pushForAnotherTokenOnTheOpenScreenIsAnsweredWithThatToken() throws Exception {
        String first = tokenOnMain("lou");
        String second = tokenOnMain("max");
        connectPush(first);
        server.push(first, 1);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The first push's screen stays open. The second push reaches it as a new intent.
        ActivityController<PushActivity> screen = Robolectric.buildActivity(PushActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        String push = server.push(second, 1);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        screen.newIntent(shadowOf(app).getNextStartedActivity());
        // Accept must answer the push from the newest intent, which belongs to the second token.
        screen.get().findViewById(R.id.push_accept).performClick();
        waitUntil(() -> server.resultOf(reqid(push)) != null);
        assertEquals("accepted", server.resultOf(reqid(push)));
    }

    @Test
    public void refuseSendsZeroAndStalePushIsRefused() throws Exception {
        String sn = tokenOnMain("gil");
        connectPush(sn);
        String refused = server.push(sn, 1);
        opened(PushActivity.class).findViewById(R.id.push_refuse).performClick();
        waitUntil(() -> "refused".equals(server.resultOf(reqid(refused))));

        // opened from its notification a minute later
        String stale = server.push(sn, 1);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent later = shadowOf(app).getNextStartedActivity();
        JSONObject data = new JSONObject(later.getStringExtra("pushdata"));
        // Shifted 61 s into the past, just over the minute after which the screen treats a push as
        // timed out.
        later.putExtra("pushdata", data.put("pushtime", data.getLong("pushtime") - 61000).toString());
        PushActivity screen = Robolectric.buildActivity(PushActivity.class, later).setup().get();
        assertEquals(app.getString(R.string.push_error_timeout), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.push_accept).performClick();
        assertEquals(app.getString(R.string.push_tips_timeout), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Gives any answer time to reach the server, so the null below means none was sent.
        Thread.sleep(300);
        assertNull(server.resultOf(reqid(stale)));
    }

    @Test
    public void messagePushShowsMessageScreen() throws Exception {
        String sn = tokenOnMain("hank");
        connectPush(sn);
        server.pushMessage(sn, "Maintenance", "Tonight <b>22:00</b>");
        MessageActivity screen = opened(MessageActivity.class);
        assertEquals("Maintenance", ((TextView) screen.findViewById(R.id.msg_title)).getText().toString());
        // The HTML tags in the content are shown as formatting, not as text.
        assertEquals("Tonight 22:00", ((TextView) screen.findViewById(R.id.msg_content)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.msg_info)).getText().toString().contains("Acme"));
    }

    @Test
    public void scanLoginOpensPushScreenForScannedToken() throws Exception {
        MainActivity main = startMain();
        activate(main, server.createActivation("ivy", "Acme", 1));
        String qr = server.createScanLogin();
        row(main, 0).findViewById(R.id.listitem_token_scan).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Intent scanned = scan(started.intent, qr);
        // Drained before the result is handed back, so opened() sees only the push screen it
        // brings.
        scanScreensDone();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, scanned);
        PushActivity screen = opened(PushActivity.class);
        screen.findViewById(R.id.push_accept).performClick();
        waitUntil(() -> "accepted".equals(server.resultOf(qr.substring(qr.lastIndexOf('/') + 1))));
    }

    @Test
    public void pushAlreadyHandledIsDroppedAndPushForUnknownTokenReported() throws Exception {
        String sn = tokenOnMain("jack");
        connectPush(sn);
        String push = server.push(sn, 1);
        opened(PushActivity.class);
        // the same push again through JPush: handled over the connection already
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, push));
        // The duplicate is handled on the main looper. Idling first makes the null below mean it
        // was dropped.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedActivity());

        // After the token is deleted locally, its next push is reported as unknown-token, and the
        // server deletes the token too.
        TokenDatabaseHelper.getInstance().deleteToken(sn);
        String unknown = server.push(sn, 1);
        waitUntil(() -> "unknown-token".equals(server.resultOf(reqid(unknown))) && server.deleted.contains(sn));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void gcmAndJPushRouteThePushJsonTheyCarry() throws Exception {
        String sn = tokenOnMain("kate");  // no push connection: pushes come through the services
        // Drains started services so the push service never runs. Pushes then come only through
        // GCM and JPush.
        while (shadowOf(app).getNextStartedService() != null) {
            // the push service is left unstarted
        }
        String push = server.push(sn, 1);
        // Sent as an ordered broadcast, the way GCM delivers. The receiver hands it on to
        // GCMIntentService.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", server.gcmMessage(sn, push)), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent gcm = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), gcm.getComponent().getClassName());
        // handleIntent runs the intent service's work on this thread.
        Robolectric.buildIntentService(GCMIntentService.class, gcm).create().handleIntent();
        opened(PushActivity.class);
        waitUntil(() -> server.acks.contains(new JSONObject(push).getString("msgid")));

        String message = server.pushMessage(sn, "Via JPush", "hello");
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, message));
        assertEquals("Via JPush", ((TextView) opened(MessageActivity.class).findViewById(R.id.msg_title)).getText().toString());
        waitUntil(() -> server.acks.contains(new JSONObject(message).getString("msgid")));
    }
}
