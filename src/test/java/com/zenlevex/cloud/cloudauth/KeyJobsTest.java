package com.zenlevex.cloud.cloudauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreProvider;

import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.activity.U2FActivity;
import com.zenlevex.cloud.cloudauth.activity.U2FAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.UAFActivity;
import com.zenlevex.cloud.cloudauth.activity.UAFAuthActivity;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.data.Token;
import com.zenlevex.cloud.cloudauth.storage.TokenDao;
import com.zenlevex.cloud.cloudauth.storage.TokenDatabaseHelper;
import com.zenlevex.mobile.otp.activity.R;
import com.zenlevex.uaf.asm.storage.RegistrationDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import u2fkey.U2fKey;
import u2fkey.U2fKeyShadows;

/** Jobs 16 and 17: U2F key and UAF registration by QR, their pushes and scan login, UAF deregistration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {U2fKeyShadows.Gatt.class, U2fKeyShadows.Device.class})
public class KeyJobsTest extends AppTestSupport {
    private static final String ADDRESS = "C0:FF:EE:00:16:02";
    private ShadowFingerprintManager sensor;

    @Before
    public void keys() throws Exception {
        // Each of these singletons would otherwise carry the last test's Bluetooth, broadcast and
        // registration state into this one. Nulling the static fields makes the next use build a
        // fresh instance.
        ReflectionHelpers.setStaticField(com.zenlevex.ble2.BleManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.zenlevex.ble.BleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(com.zenlevex.transport.bluetooth.BleScanner.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(RegistrationDatabase.class, "instance", null);
        AndroidKeyStoreProvider.install();
        // Bluetooth on, LE present and location granted let the U2F screen start without a prompt.
        // The location test below takes the grant back itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.USE_FINGERPRINT);
        // A detected sensor with one enrolled fingerprint. drive() later makes this same shadow
        // report a successful touch.
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // the installed app's signing certificate: the UAF client and the facet list name its hash
        try (InputStream der = getClass().getResourceAsStream("/app-signing.der")) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[]{new Signature(der.readAllBytes())};
        }
    }

    /** Runs the main looper with its clock (BLE and UAF work on other threads) until the condition holds. */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 20 ms of looper time, so about 10 s of simulated time. The 5 ms
        // real sleep gives the BLE and UAF threads time to post back. Only the final call decides
        // the assert.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue("condition not reached", condition.call());
    }

    /** Scans the QR from the main screen's action; returns the intent of the screen it starts. */
    private static Intent scanFromMain(MainActivity main, String qr) throws Exception {
        // The main screen's action starts the scanner for a result.
        main.onAction(null);
        Intent scanner = startedBy(main);
        // The scanned QR goes back to MainActivity, which reacts by starting the next screen.
        // startedBy returns null if it starts nothing for a result.
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, scan(scanner, qr));
        return startedBy(main);
    }

    /** Shows the screen, lets it run (touching the fingerprint sensor, running what it starts) until it finishes. */
    private <T extends Activity> T drive(Class<T> screen, Intent intent) throws Exception {
        return drive(Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true));
    }

    /** Runs the screen until it finishes, then closes it as the system does. */
    private <T extends Activity> T drive(ActivityController<T> controller) throws Exception {
        T activity = controller.get();
        // This is an array so the lambda can set it. The sensor is touched once per screen, so a
        // dialog shown again gets no second success.
        boolean[] touched = {false};
        runUntil(() -> {
            Fragment dialog = activity.getFragmentManager().findFragmentByTag("FingerprintAuthenticator");
            // A screen started for a result is run to its end first, so its result reaches this
            // screen before anything else is checked.
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                runStarted(activity);
            } else if (dialog != null && dialog.isResumed() && !touched[0]) {
                touched[0] = true;
                sensor.authenticationSucceeds();
            }
            // Only finishing ends the loop. A screen that never finishes fails runUntil's assert
            // after its rounds.
            return activity.isFinishing();
        });
        controller.pause().stop().destroy();
        return activity;
    }

    /** Runs the screen the caller started for a result (the UAF client) and hands its result back. */
    private void runStarted(Activity caller) throws Exception {
        Intent started = startedBy(caller);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
        // Without a calling activity the started screen would act as if nobody waits for its
        // result.
        shadowOf(screen.get()).setCallingActivity(caller.getComponentName());
        Activity next = drive(screen.setup().windowFocusChanged(true));
        // The result is handed back the way the system does when a screen started for a result
        // finishes.
        shadowOf(caller).receiveResult(started, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
    }

    /** The push screen as PushService opens it for this push JSON. */
    private Intent pushIntent(Class<?> screen, String push, String sn) {
        TokenDao dao = TokenDatabaseHelper.getInstance();
        SafeJson message = SafeJson.parse(push);
        // Stamped with the current time so the screen does not treat the push as stale.
        // PushJobsTest shows that a pushtime 61 s back is refused.
        message.putValue("pushtime", System.currentTimeMillis());
        message.putValue("server", dao.getServer(sn));
        Token token = dao.findToken(sn);
        return new Intent(app, screen).putExtra("pushdata", message.toString()).putExtra("authToken", token.toString())
                .putExtra("company", token.getString("company")).putExtra("deviceId", token.getString("authid"));
    }

    /** Opens the push screen and taps accept or refuse. */
    private <T extends Activity> ActivityController<T> answerPush(Class<T> screen, String push, String sn, int button) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, pushIntent(screen, push, sn)).setup()
                .windowFocusChanged(true);
        // Lets the setup work posted to the main looper run before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(button).performClick();
        return controller;
    }

    /** The next screen the app started (Robolectric keeps starts in two lists: both are taken). */
    private static Intent startedBy(Activity activity) {
        // The result is discarded. Taking it keeps the plain list in step with the for-result
        // list, so a later peek does not see this start again.
        shadowOf(activity).getNextStartedActivity();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private static Intent startedBy(ActivityController<?> controller) {
        return startedBy(controller.get());
    }

    private static String reqid(String push) throws Exception {
        return new JSONObject(push).getString("reqid");
    }

    private String registerU2f(MainActivity main, String account) throws Exception {
        Intent request = scanFromMain(main, server.createKeyRegistration(account, "Acme", "09"));
        ActivityController<U2FActivity> controller = Robolectric.buildActivity(U2FActivity.class, request).setup()
                .windowFocusChanged(true);
        ListView devices = controller.get().findViewById(R.id.deviceList);
        // Waits until the scan lists exactly one device, the U2fKey the test created.
        runUntil(() -> devices.getCount() == 1);
        // Tapping row 0 picks that key and lets registration go on.
        devices.performItemClick(row(devices, 0), 0, 0);
        U2FActivity screen = drive(controller);
        // The U2F screen's result goes to MainActivity as if it had been started from there.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitForReply(main);
        return server.tokenOf(account);
    }

    @Test
    public void u2fKeyRegistersByQrAndSignsPush() throws Exception {
        // The key must exist before any screen scans. Its address is what the token stores as
        // authid.
        new U2fKey(ADDRESS);
        String sn = registerU2f(startMain(), "lena");
        Token token = TokenDatabaseHelper.getInstance().findToken(sn);
        assertEquals(5, token.getInt("type"));
        assertEquals(ADDRESS, token.getString("authid"));

        String push = server.push(sn, 36);
        drive(U2FActivity.class, startedBy(answerPush(U2FAuthActivity.class, push, sn, R.id.push_accept)));  // finds the key by its address itself
        waitUntil(() -> "accepted".equals(server.resultOf(reqid(push))));

        String refused = server.push(sn, 36);
        // Refusing starts no key screen, so startedBy returns null.
        assertNull(startedBy(answerPush(U2FAuthActivity.class, refused, sn, R.id.push_refuse)));
        waitUntil(() -> "refused".equals(server.resultOf(reqid(refused))));
    }

    @Test
    public void u2fKeyHandleTheKeyDidNotIssueIsRefused() throws Exception {
        new U2fKey(ADDRESS);
        String sn = registerU2f(startMain(), "mona");
        String push = server.push(sn, 36);
        // A key handle the key never issued. The screen shows the U2F error, stays open and sends
        // no answer.
        String forged = new JSONObject(push).put("keyhandle", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").toString();
        ActivityController<U2FActivity> screen = Robolectric.buildActivity(U2FActivity.class,
                startedBy(answerPush(U2FAuthActivity.class, forged, sn, R.id.push_accept))).setup().windowFocusChanged(true);
        runUntil(() -> app.getString(R.string.u2f_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.get().isFinishing());
        assertNull(server.resultOf(reqid(push)));
        screen.pause().stop().destroy();
    }

    @Test
    public void cancelledLocationRequestShowsTheAskAgainTip() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        U2FActivity screen = Robolectric.buildActivity(U2FActivity.class, new Intent().putExtra("isRegister", true))
                .setup().windowFocusChanged(true).get();
        // The location request made at creation uses request code 1. The empty arrays below answer
        // that same code.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);  // the system's answer to a cancelled request
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.u2f_tips_ble)).getCurrentTextColor());  // its button asks again
    }

    private String registerUaf(MainActivity main, String account) throws Exception {
        Intent request = scanFromMain(main, server.createKeyRegistration(account, "Acme", "10"));
        UAFActivity screen = drive(UAFActivity.class, request);
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return server.tokenOf(account);
    }

    @Test
    public void uafRegistersByQrAndAnswersPushAndScanLogin() throws Exception {
        MainActivity main = startMain();
        String sn = registerUaf(main, "nina");
        Token token = TokenDatabaseHelper.getInstance().findToken(sn);
        assertEquals(6, token.getInt("type"));
        assertEquals("096E#0006", token.getString("vid"));
        // Registration leaves exactly one record in the registration database.
        assertEquals(1, RegistrationDatabase.getInstance().getRecords().length);

        String push = server.push(sn, 40);
        // drive() runs the UAF client this screen starts for a result and touches the fingerprint
        // for it.
        drive(answerPush(UAFAuthActivity.class, push, sn, R.id.push_accept));
        waitUntil(() -> "accepted".equals(server.resultOf(reqid(push))));

        String refused = server.push(sn, 40);
        answerPush(UAFAuthActivity.class, refused, sn, R.id.push_refuse);
        waitUntil(() -> "refused".equals(server.resultOf(reqid(refused))));

        // scan login on the UAF token: reqtype 13, then the fingerprint answers with reqtype 14
        String qr = server.createScanLogin();
        // Row 0 is the only token, the UAF one just registered.
        row(main, 0).findViewById(R.id.listitem_token_scan).performClick();
        Intent scanner = startedBy(main);
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, scan(scanner, qr));
        // The scan result is handled off the main thread, so the test waits for the screen to be
        // started.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<UAFAuthActivity> login = Robolectric.buildActivity(UAFAuthActivity.class, startedBy(main))
                .setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        login.get().findViewById(R.id.push_accept).performClick();
        drive(login);
        // The request id is the QR's last path segment. For example, "x/y/r7" gives "r7".
        waitUntil(() -> "accepted".equals(server.resultOf(qr.substring(qr.lastIndexOf('/') + 1))));
    }

    @Test
    public void uafKeyAlreadyRegisteredForTheAccountIsNotRegisteredAgain() throws Exception {
        MainActivity main = startMain();
        registerUaf(main, "olga");
        Intent again = scanFromMain(main, server.createKeyRegistration("olga", "Acme", "10"));
        // The second registration for the same account ends with the key-exists toast and still
        // one record.
        drive(UAFActivity.class, again);
        assertEquals(app.getString(R.string.error_uaf_keyid_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(1, RegistrationDatabase.getInstance().getRecords().length);
    }

    @Test
    public void deletingUafTokenDeregistersItsKey() throws Exception {
        MainActivity main = startMain();
        String sn = registerUaf(main, "pia");
        row(main, 0).findViewById(R.id.listitem_token_btn_delete).performClick();
        // Passing null confirms the delete dialog without typed text.
        answerDialog(main, null);
        waitUntil(() -> server.deleted.contains(sn));
        // Deleting starts the UAF client for a result to deregister the key. Running it and idling
        // lets its result reach MainActivity.
        runStarted(main);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the last record is gone, getRecords() returns null, not an empty array.
        assertNull(RegistrationDatabase.getInstance().getRecords());
    }
}
