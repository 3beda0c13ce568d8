package com.zenlevex.cloud.cloudauth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.activity.ScanActivity;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.storage.TokenDatabaseHelper;
import com.zenlevex.mobile.otp.activity.R;
import com.zenlevex.server.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import Zxing.Demo.camera.CameraManager;

/** The server stand-in on loopback, the app pointed at it, and the steps the job tests share. */
public abstract class AppTestSupport {
    protected CloudServer server;
    protected CloudAuthApplication app;

    @Before
    public void startServer() throws Exception {
        server = new CloudServer();
        // process-wide singletons outlive a test's application in Robolectric
        ReflectionHelpers.setStaticField(TokenDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(CameraManager.class, "cameraManager", null);
        app = (CloudAuthApplication) RuntimeEnvironment.getApplication();
        // The app takes its server address from this preference, so every request goes to the
        // local server.
        AppUtils.savePref("authserver", server.address());
        // Granted up front so no permission prompt interrupts a scan or location request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Every media source reports 100 ms length and no preparation delay, so a player the app
        // builds can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // a silent phone: no scan beep (the player's file-descriptor source needs java.io opened)
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Runs the main looper until the condition holds (network replies come on other threads). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {  // 30 s: a loaded machine decodes and answers slowly
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Real sleep lets the server's threads progress; idle() only drains the main looper.
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached");
    }

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** ScanActivity as it is started for a result, shown a camera frame holding this QR text. */
    protected static Intent scan(Intent scanIntent, String qrText) throws Exception {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup();
        ScanActivity scan = controller.get();
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        // The fake holder never calls its callbacks itself; surfaceCreated is what makes the
        // screen open the camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Frames must match the preview size of the camera CameraManager opened.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // the code as the phone turns: ZXing misses a clean code in a few of its upright renderings
        byte[][] frames = new byte[4][];
        for (int turn = 0; turn < 4; turn++) {
            frames[turn] = qrFrame(qrText, size.width, size.height, turn);
        }
        // A one-element array so the lambda can advance the frame index.
        int[] shown = {0};
        waitUntil(() -> {
            if (!scan.isFinishing()) {
                // One frame per round, cycling through the four turns until the screen finishes.
                shadowOf(camera).invokePreviewCallback(frames[shown[0]++ % 4]);
            }
            return scan.isFinishing();
        });
        controller.pause().stop().destroy();
        return shadowOf(scan).getResultIntent();
    }

    /** An NV21 frame: the QR code, turned by quarter turns, as luminance on a white field, neutral chroma. */
    protected static byte[] qrFrame(String text, int width, int height, int turns) throws Exception {
        // A 20-pixel margin on each side. At 640x480 this gives side 440, left 100 and top 20.
        int side = Math.min(width, height) - 40;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size luminance plane plus interleaved chroma at half size in each
        // direction. At 640x480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xFF);
        // Chroma is set to 0x80, the neutral value, so the frame is grey-scale.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Each turn reads the matrix at the quarter-turned coordinate. Turn 2 maps (x, y)
                // to (side-1-x, side-1-y).
                boolean dark = turns == 0 ? matrix.get(x, y) : turns == 1 ? matrix.get(y, side - 1 - x)
                        : turns == 2 ? matrix.get(side - 1 - x, side - 1 - y) : matrix.get(side - 1 - y, x);
                if (dark) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** Scans the activation QR from the main screen's action and waits for the server's answer. */
    protected void activate(MainActivity main, String qrText) throws Exception {
        main.onAction(null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Intent result = scan(started.intent, qrText);
        // Hands the scan result back as if the scanner returned OK.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        waitForReply(main);
    }

    /** Lays the token list out and returns the row at this position. */
    protected static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.token_list);
        View row = row(list, position);
        // a touch on the screen starts the list's code refresh, as on a device
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        return row;
    }

    protected static View row(ListView list, int position) {
        // The list has no window to lay it out, so it is measured at a fixed 480x800. Without a
        // layout getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children are indexed from the first visible position, not from the adapter start.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row (which shows its code) and returns the code it shows. */
    protected static String shownCode(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.token_list);
        View row = row(main, position);
        // Only a hidden code is tapped; a row already showing its code is read as it is.
        if (row.findViewById(R.id.listitem_token_otp).getVisibility() != View.VISIBLE) {
            list.performItemClick(row, position, position);
        }
        // The row is looked up again after the click and relayout instead of reusing the earlier
        // view.
        return ((TextView) row(main, position).findViewById(R.id.listitem_token_otp)).getText().toString();
    }

    /** The dialog fragment the activity shows now, answered: text typed (if it asks) and OK. */
    protected static void answerDialog(Activity activity, String text) {
        // Lets a dialog posted to the main looper appear before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null is for dialogs with no input field.
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.dialog_input)).setText(text);
        }
        dialog.findViewById(R.id.dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity's wait dialog (shown while a request runs) is gone. */
    protected static void waitForReply(Activity activity) throws Exception {
        waitUntil(() -> {
            ProgressDialog wait = ReflectionHelpers.getField(activity, "progressDialog");
            // Null means no wait dialog has been made yet, so waiting goes on until one exists and
            // is dismissed.
            return wait != null && !wait.isShowing();
        });
    }
}
