package com.zenlevex.cloud.cloudauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.activity.FaceActivity;
import com.zenlevex.cloud.cloudauth.activity.FaceAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.GestureActivity;
import com.zenlevex.cloud.cloudauth.activity.GestureAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.LocalFaceAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.activity.PinAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.SettingsActivity;
import com.zenlevex.cloud.cloudauth.activity.StartActivity;
import com.zenlevex.cloud.cloudauth.activity.VoiceActivity;
import com.zenlevex.cloud.cloudauth.activity.VoiceAuthActivity;
import com.zenlevex.cloud.cloudauth.core.PinStore;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import cn.lansatec.FaceFrames;
import cn.lansatec.LansatecFaceSDK;

/** Jobs 13 to 15: gesture, face and voice tokens by QR and their pushes; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // face images are real JPEGs
public class GestureFaceVoiceJobsTest extends AppTestSupport {
    /**
     * Kept so a push screen can be destroyed before the next push opens another.
     */
    private ActivityController<?> lastOpened;

    @Before
    public void frontCamera() {
        ReflectionHelpers.setStaticField(LansatecFaceSDK.class, "lansatecFaceSDK", null);
        // These static flags outlive a test like the singletons do.
        FaceAuthActivity.isActive = false;
        VoiceAuthActivity.isActive = false;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The face screens need a front camera to open.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
    }

    @After
    public void quietMicrophone() {
        // Removes the voice source so later tests hear nothing from it.
        ShadowAudioRecord.clearSource();
    }

    /** Scans this QR (an activation re-typed to the given QR type) from the main screen's action. */
    private static void scanFromMain(MainActivity main, String qr, String type) throws Exception {
        main.onAction(null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Every "/01/" in the text becomes the given type; text without it keeps its type.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, scan(started.intent, qr.replace("/01/", "/" + type + "/")));
    }

    /** Runs the push service MainActivity started and waits for its connection. */
    private void connectPush(String sn) throws Exception {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        // Flags 0 and start id 1; the service is created and started on this thread.
        Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        waitUntil(() -> server.isPushConnected(sn));
        // Clears screens started so far, so opened() only sees screens from later pushes.
        shadowOf(app).clearNextStartedActivities();
    }

    private <T extends Activity> T opened(Class<T> screen) throws Exception {
        return opened(screen, 0);
    }

    /** Waits for the screen the app opens next and shows it, as if its push came lateMs ago. */
    private <T extends Activity> T opened(Class<T> screen, long lateMs) throws Exception {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        JSONObject push = new JSONObject(intent.getStringExtra("pushdata"));
        // Moving pushtime back by lateMs makes the push look delayed. 61000 ms puts it past one
        // minute.
        intent.putExtra("pushdata", push.put("pushtime", push.getLong("pushtime") - lateMs).toString());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        lastOpened = controller;
        return controller.get();
    }

    private static String reqid(String push) throws Exception {
        return new JSONObject(push).getString("reqid");
    }

    /** Draws the points (1 to 9, rows from the top left) on the screen's 300x300 gesture grid. */
    private static void draw(Activity screen, int... points) {
        shadowOf(Looper.getMainLooper()).idle();
        View grid = screen.findViewById(R.id.gestureview);
        // A 300x300 grid gives 100 px cells.
        grid.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int p = points[i] - 1;
            // The first point presses and the rest move. Point 6 gives p = 5, so x = 250 and y =
            // 150, the centre of its cell.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    p % 3 * 100 + 50, p / 3 * 100 + 50, 0));
        }
        // Lifting ends the stroke.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A frame of the face moved by dx, dy; another person's face has dark hair over its top fifth. */
    private static byte[] face(int dx, int dy, boolean eyesClosed, boolean mouthOpen, boolean other) {
        byte[] frame = FaceFrames.frame(160 + dx, 100 + dy, eyesClosed, mouthOpen, true);
        for (int x = 160 + dx; other && x < 160 + dx + FaceFrames.FACE_W; x++) {
            for (int y = 100 + dy; y < 100 + dy + FaceFrames.FACE_H / 5; y++) {
                // Frames are indexed x * H + y, one column of H bytes after another. Only rows in
                // the top fifth of the face are darkened.
                frame[x * FaceFrames.H + y] = (byte) 100;
            }
        }
        return frame;
    }

    /** The screen's camera preview shown; waits the 2.5 s until detection starts. */
    private static Fragment startCamera(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment camera = screen.getFragmentManager().findFragmentById(R.id.push_content);
        TextureView preview = ReflectionHelpers.getField(camera, "previewView");
        // The preview surface is reported at 320x426.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 426);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        return camera;
    }

    private static void show(Fragment camera, byte[] frame) {
        Camera device = ReflectionHelpers.getField(camera, "camera");
        shadowOf(device).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does each liveness action the screen prompts for with this face until it has taken the face. */
    private static void liveness(Activity screen, boolean other) {
        Fragment camera = startCamera(screen);
        TextView tips = ReflectionHelpers.getField(camera, "tipsView");
        // At most 6 prompts, stopping early once detection has stopped.
        for (int i = 0; i < 6 && !(Boolean) ReflectionHelpers.getField(camera, "detectStopped"); i++) {
            String tip = tips.getText().toString();
            int dx = tip.equals(screen.getString(R.string.camera_livness_left)) ? -60
                    : tip.equals(screen.getString(R.string.camera_livness_right)) ? 60 : 0;
            int dy = tip.equals(screen.getString(R.string.camera_livness_up)) ? -60
                    : tip.equals(screen.getString(R.string.camera_livness_down)) ? 60 : 0;
            // A resting frame before the action frame, so the action shows as a change from rest.
            show(camera, face(0, 0, false, false, other));
            show(camera, face(dx, dy, tip.equals(screen.getString(R.string.camera_livness_blink)),
                    tip.equals(screen.getString(R.string.camera_livness_mouth)), other));
            // 1.3 s of looper time between rounds, so the next prompt is shown before its text is
            // read.
            ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        }
    }

    /** FaceActivity: start, hold the face still until its photo is shown, confirm it. */
    private static void takePhoto(FaceActivity screen) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup tips = (ViewGroup) screen.getFragmentManager().findFragmentById(R.id.push_content).getView();
        tips.getChildAt(0).performClick();  // start capture
        Fragment camera = startCamera(screen);
        // At most 10 frames 500 ms apart, which is 5 s of looper time.
        for (int i = 0; i < 10 && !screen.findViewById(R.id.id_camera_ok).isShown(); i++) {
            show(camera, face(0, 0, false, false, false));
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        screen.findViewById(R.id.id_camera_ok).performClick();
        waitUntil(screen::isFinishing);
    }

    private Intent leaveSplash() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // 1.2 s of looper time to get past the splash screen.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        return shadowOf(start).getNextStartedActivity();
    }

    /** The microphone hears readings of the given length with 1 s pauses, by a voice of pitch f0. */
    private static void speak(final double seconds, final double f0, final double... harmonics) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // A fixed seed keeps the noise the same on every run.
            final Random noise = new Random(1);
            long t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++) {
                    double s = noise.nextGaussian() * 40;
                    // At 16 kHz each period is (seconds + 1) * 16000 samples, voiced only for the
                    // first seconds * 16000. For 1.5 s that is 24000 voiced then 16000 silent; 0 s
                    // is noise alone.
                    if (t % (long) ((seconds + 1) * 16000) < seconds * 16000) {
                        for (int k = 0; k < harmonics.length; k++) {
                            // Harmonic k+1 sounds at (k+1) * f0 Hz with amplitude 3000 times its
                            // weight.
                            s += 3000 * harmonics[k] * Math.sin(2 * Math.PI * (k + 1) * f0 * t / 16000);
                        }
                    }
                    // Weights summing to 2.5 peak near 7500 plus noise, well inside short range,
                    // so the cast does not wrap.
                    data[offset + i] = (short) s;
                }
                return size;
            }
        });
    }

    /** VoiceActivity: the passwords shown, its start button pressed. */
    private static void startReading(VoiceActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        // The buttons are the fourth child of the tips text's parent; the second button starts
        // reading.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.text_voice_tips).getParent()).getChildAt(3);
        buttons.getChildAt(1).performClick();
    }

    /** Pushes a voice request; the screen the app opens speaks its prompt, then listens. */
    private String voicePush(String sn) throws Exception {
        String push = server.push(sn, 19);
        opened(VoiceAuthActivity.class);
        // 20 s of looper time for the spoken prompt and then the listening.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        return reqid(push);
    }

    @Test
    public void gestureTokenByQrThenGesturePushAcceptsOnlyTheEnrolledGesture() throws Exception {
        MainActivity main = startMain();
        scanFromMain(main, server.createActivation("dave", "Acme", 1), "08");
        answerDialog(main, null);  // log in with a gesture: yes
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        GestureActivity setGesture = Robolectric.buildActivity(GestureActivity.class, started.intent).setup().get();
        draw(setGesture, 1, 2, 3);  // too short: stays
        assertFalse(setGesture.isFinishing());
        draw(setGesture, 1, 2, 3, 6, 9);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(setGesture).getResultIntent());
        waitForReply(main);
        String sn = server.tokenOf("dave");
        assertTrue(TokenDatabaseHelper.getInstance().containsToken(sn));
        connectPush(sn);

        // Push type 28 opens GestureAuthActivity.
        String wrong = server.push(sn, 28);
        GestureAuthActivity screen = opened(GestureAuthActivity.class);
        screen.findViewById(R.id.push_accept).performClick();
        // A different path from the enrolled 1, 2, 3, 6, 9.
        draw(screen, 1, 4, 7, 8, 9);
        waitUntil(() -> "wrong-otp".equals(server.resultOf(reqid(wrong))));

        String right = server.push(sn, 28);
        screen = opened(GestureAuthActivity.class);
        screen.findViewById(R.id.push_accept).performClick();
        draw(screen, 1, 2, 3, 6, 9);
        waitUntil(() -> "accepted".equals(server.resultOf(reqid(right))));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void faceEnrolledInSettingsUnlocksTheAppAnotherFaceGoesToThePinGate() throws Exception {
        // A stored PIN gives a failed face unlock somewhere to go.
        PinStore.savePin(app, "1357", 0, 0, 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settings_list);
        // Row 1 is the face setting.
        list.performItemClick(row(list, 1), 1, 1);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        FaceActivity enrol = Robolectric.buildActivity(FaceActivity.class, started.intent).setup().get();
        takePhoto(enrol);
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(enrol).getResultIntent());
        assertTrue(((CheckBox) row(list, 1).findViewById(R.id.settings_status)).isChecked());

        Intent start = leaveSplash();
        // With a face enrolled, the splash goes to the face unlock screen.
        assertEquals(LocalFaceAuthActivity.class.getName(), start.getComponent().getClassName());
        LocalFaceAuthActivity unlock = Robolectric.buildActivity(LocalFaceAuthActivity.class, start).setup().get();
        liveness(unlock, false);
        waitUntil(unlock::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());

        unlock = Robolectric.buildActivity(LocalFaceAuthActivity.class, leaveSplash()).setup().get();
        liveness(unlock, true);
        waitUntil(unlock::isFinishing);
        assertEquals(PinAuthActivity.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void faceTokenByQrThenFacePushSendsTheLiveFaceOrARefusal() throws Exception {
        MainActivity main = startMain();
        scanFromMain(main, server.createActivation("emma", "Acme", 1), "04");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        FaceActivity capture = Robolectric.buildActivity(FaceActivity.class, started.intent).setup().get();
        takePhoto(capture);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        waitForReply(main);
        String sn = server.tokenOf("emma");
        // A token scanned from a type 04 QR is stored with type 4.
        assertEquals(4, TokenDatabaseHelper.getInstance().findToken(sn).getInt("type"));
        connectPush(sn);

        String push = server.push(sn, 16);
        FaceAuthActivity screen = opened(FaceAuthActivity.class);
        screen.findViewById(R.id.push_accept).performClick();
        liveness(screen, false);
        waitUntil(() -> "accepted".equals(server.resultOf(reqid(push))));
        // The first screen is destroyed before the next push opens another.
        lastOpened.pause().stop().destroy();

        String refused = server.push(sn, 16);
        opened(FaceAuthActivity.class).findViewById(R.id.push_refuse).performClick();
        waitUntil(() -> "refused".equals(server.resultOf(reqid(refused))));
    }

    @Test
    public void facePushOlderThanAMinuteOrWithoutLivenessSendsNothing() throws Exception {
        activate(startMain(), server.createActivation("finn", "Acme", 1));
        String sn = server.tokenOf("finn");
        connectPush(sn);

        String stale = server.push(sn, 16);
        FaceAuthActivity screen = opened(FaceAuthActivity.class, 61000);
        screen.findViewById(R.id.push_accept).performClick();
        assertEquals(app.getString(R.string.push_tips_timeout), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        lastOpened.pause().stop().destroy();

        String still = server.push(sn, 16);
        screen = opened(FaceAuthActivity.class);
        screen.findViewById(R.id.push_accept).performClick();
        // A face that never moves can never complete a liveness prompt.
        show(startCamera(screen), face(0, 0, false, false, false));  // the face never does the action
        // 10 s of looper time for the liveness check to give up.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.camera_tips_failure_livness), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Real time for any late request to reach the server before checking that none came.
        Thread.sleep(300);
        assertEquals(null, server.resultOf(reqid(stale)));
        assertEquals(null, server.resultOf(reqid(still)));
    }

    @Test
    public void voiceTokenByQrTrainsThenVoicePushPassesTheSameVoiceFailsAnotherBackRefuses() throws Exception {
        MainActivity main = startMain();
        scanFromMain(main, server.createActivation("gail", "Acme", 1), "07");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        VoiceActivity enrol = Robolectric.buildActivity(VoiceActivity.class, started.intent).setup().get();
        speak(1.5, 140, 1, 0.6, 0.4, 0.3, 0.2);
        startReading(enrol);
        waitUntil(enrol::isFinishing);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(enrol).getResultIntent());
        waitForReply(main);
        String sn = server.tokenOf("gail");
        // A token scanned from a type 07 QR is stored with type 2.
        assertEquals(2, TokenDatabaseHelper.getInstance().findToken(sn).getInt("type"));
        connectPush(sn);

        String same = voicePush(sn);
        waitUntil(() -> "accepted".equals(server.resultOf(same)));
        lastOpened.pause().stop().destroy();

        // Pitch 330 Hz with different harmonic weights from the enrolled voice.
        speak(1.5, 330, 0.1, 0.2, 1, 0.7);
        String other = voicePush(sn);
        waitUntil(() -> "failed".equals(server.resultOf(other)));
        lastOpened.pause().stop().destroy();

        // a push without the logo's name: the logo is fetched for the token and shown
        String back = server.push(sn, 19);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent noLogo = shadowOf(app).getNextStartedActivity();
        JSONObject data = new JSONObject(noLogo.getStringExtra("pushdata"));
        // Without logo_mac the screen has to fetch the logo for the token.
        data.remove("logo_mac");
        VoiceAuthActivity screen = Robolectric.buildActivity(VoiceAuthActivity.class, noLogo.putExtra("pushdata", data.toString())).setup().get();
        waitUntil(() -> ((ImageView) screen.findViewById(R.id.push_logo)).getDrawable() != null);
        // Back on a push screen counts as a refusal.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> "refused".equals(server.resultOf(reqid(back))));
    }

    @Test
    public void silentAndTooShortReadingsAreToldAndTooShortOnesEndEnrolment() throws Exception {
        // Started directly with only a server and a request id, with no token behind it.
        Intent start = new Intent().putExtra("server", server.address()).putExtra("reqid", "r1");
        VoiceActivity enrol = Robolectric.buildActivity(VoiceActivity.class, start).setup().get();
        speak(0, 140, 1);  // silence
        startReading(enrol);
        waitUntil(() -> app.getString(R.string.too_low_volume).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(enrol.isFinishing());
        enrol.onCancel(null);

        enrol = Robolectric.buildActivity(VoiceActivity.class, start).setup().get();
        // Readings of 0.5 s, against the 1.5 s used to enrol.
        speak(0.5, 140, 1, 0.6, 0.4, 0.3, 0.2);
        startReading(enrol);
        waitUntil(() -> app.getString(R.string.too_short_recoding).equals(ShadowToast.getTextOfLatestToast()));
        // the exit dialog is shown under its message
        VoiceActivity shortReadings = enrol;
        waitUntil(() -> shortReadings.getFragmentManager().findFragmentByTag(app.getString(R.string.no_voice_open_perssion)) != null);
        // No result intent, so enrolment did not succeed.
        assertEquals(null, shadowOf(enrol).getResultIntent());
    }
}
