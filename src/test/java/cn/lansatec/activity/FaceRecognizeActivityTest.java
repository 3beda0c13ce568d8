package cn.lansatec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import cn.lansatec.FaceFrames;
import cn.lansatec.FaceRecognizeConfig;
import cn.lansatec.LansatecFaceSDK;
import cn.lansatec.camera.CameraInterface;

import com.zenlevex.mobile.otp.activity.R;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** FaceRecognizeActivity started as a calling app starts it, fed frames through the front camera. */
@RunWith(RobolectricTestRunner.class)
public class FaceRecognizeActivityTest {
    private FaceRecognizeActivity activity;
    private ActivityController<FaceRecognizeActivity> controller;

    @Before
    public void setUp() {
        // The SDK and the camera are singletons; resetting both gives each test a fresh SDK and
        // camera.
        ReflectionHelpers.setStaticField(LansatecFaceSDK.class, "lansatecFaceSDK", null);
        ReflectionHelpers.setStaticField(CameraInterface.class, "mCameraInterface", null);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front camera at id 0, so the activity finds one to open.
        ShadowCamera.addCameraInfo(0, front);
        // The config is static and shared by all tests, so every field that tests change is set
        // again here.
        FaceRecognizeConfig.isDiscreteOpen = true;
        FaceRecognizeConfig.isLipsOpen = false;
        FaceRecognizeConfig.faceVerifyType = FaceRecognizeActivity.FACE_VERIFY_TYPE_NONE;
        FaceRecognizeConfig.isResultPage = true;

        controller = Robolectric.buildActivity(FaceRecognizeActivity.class, new Intent()).setup();
        activity = controller.get();
        activity.liveGroup = new int[] {1, 2, 4}; // head turn, open mouth, blink
        // The preview texture becomes available when the view is drawn on a device.
        activity.mTextureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        // Starts the flow; the main looper is then run through the intro countdown.
        activity.findViewById(R.id.face_tip_1_img).performClick();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS); // intro countdown
    }

    /** Feeds the frame until the flow leaves the current step, at most maxFrames times. */
    private void feed(byte[] frame, int maxFrames) throws InterruptedException {
        int step = activity.nStep;
        ShadowCamera camera = shadowOf(CameraInterface.getInstance().getCameraDevice());
        // Stops as soon as nStep changes, or after maxFrames frames.
        for (int i = 0; i < maxFrames && activity.nStep == step; i++) {
            camera.invokePreviewCallback(frame);
            // Gives the SDK's thread time to process the frame, then runs the callbacks it posted
            // to the main looper.
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static byte[] face(int x, int y, boolean eyesClosed, boolean mouthOpen) {
        // Landscape, because the front camera's preview delivers frames transposed.
        return FaceFrames.frame(x, y, eyesClosed, mouthOpen, true);
    }

    @Test
    public void livenessStepsOnCameraFramesEndAtTheResultPageAndReturnItsExtras() throws Exception {
        // Head turn: the prompt says which way.
        boolean left = "向左转头".contentEquals(activity.face_step_tv.getText());
        // Still frames first, so the turn below is measured from x 160.
        feed(face(160, 220, false, false), 2);
        // The face moves 60 px in the prompted direction: to 100 for left, 220 for right.
        feed(face(left ? 100 : 220, 220, false, false), 20);
        assertEquals(1, activity.nStep);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        feed(face(160, 220, false, false), 2);
        feed(face(160, 220, false, true), 20);
        assertEquals(2, activity.nStep);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        feed(face(160, 220, false, false), 2);
        feed(face(160, 220, true, false), 20);
        assertTrue(shadowOf(activity.sndPool).wasResourcePlayed(R.raw.lansatec_detection_type_eye_blink));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The flow opens the result page instead of finishing, because isResultPage is true.
        Intent resultPage = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FaceRecognizeResultActivity.class.getName(), resultPage.getComponent().getClassName());
        assertEquals(4, resultPage.getIntExtra("facedect_result_type", 0));
        FaceRecognizeResultActivity page = Robolectric.buildActivity(FaceRecognizeResultActivity.class, resultPage)
                .setup().get();
        page.findViewById(R.id.lansatec_result_ok).performClick();
        assertEquals(31, shadowOf(page).getResultCode());

        // Robolectric does not pass the page's result back to the caller, so it is handed over
        // here by hand.
        shadowOf(activity).receiveResult(resultPage, 31, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra(FaceRecognizeActivity.RETURN_IS_LIVING, false));
        // The result type sent to the page comes back to the caller as RETURN_TIP_MSG.
        assertEquals(4, result.getIntExtra(FaceRecognizeActivity.RETURN_TIP_MSG, 0));
        assertTrue(new File(result.getStringExtra(FaceRecognizeActivity.RETURN_BESTFACE_IMG_PATH)).isFile());
        controller.pause().stop().destroy();
    }

    @Test
    public void anActionNotDoneTimesOutAndReturnsStraightToTheCaller() throws Exception {
        // With no result page, the activity sets its own result and finishes.
        FaceRecognizeConfig.isResultPage = false;
        feed(face(160, 220, false, false), 3);
        // No action frame is sent, so the step runs out of time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(false, result.getBooleanExtra(FaceRecognizeActivity.RETURN_IS_LIVING, true));
        assertEquals(3, result.getIntExtra(FaceRecognizeActivity.RETURN_TIP_MSG, 0));
        controller.pause().stop().destroy();
    }

    @Test
    public void aLipsRetryAfterComingBackCountsOnlyItsOwnScore() throws Exception {
        // Only the lips check runs; the discrete actions are off.
        FaceRecognizeConfig.isDiscreteOpen = false;
        FaceRecognizeConfig.isLipsOpen = true;
        FaceRecognizeConfig.isResultPage = false;
        lipsAttempt(3, 0); // three of five digits mouthed, then the user leaves
        lipsAttempt(2, 3); // back again: two digits right, three wrong

        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra(FaceRecognizeActivity.RETURN_TIP_MSG, 0));
        controller.pause().stop().destroy();
    }

    /** Comes back to the screen, starts again and mouths the prompted shapes, then the other ones. */
    private void lipsAttempt(int right, int wrong) throws InterruptedException {
        // Leaves and comes back to the screen, as a user switching apps would.
        controller.pause().stop().restart().start().resume();
        activity.findViewById(R.id.face_tip_1_img).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // intro countdown, then the first digit
        for (int i = 0; i < right + wrong; i++) {
            // i < right is evaluated before ==, so the mouth matches the prompt for the first
            // `right` digits and does the opposite after.
            boolean open = "张嘴".contentEquals(activity.face_step_tv.getText()) == i < right;
            feed(face(160, 220, false, open), 3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }
}
