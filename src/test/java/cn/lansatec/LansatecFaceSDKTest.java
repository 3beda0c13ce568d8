package cn.lansatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import cn.lansatec.callback.DetectCallBack;
import cn.lansatec.callback.LiveCallBack;
import cn.lansatec.callback.OCRCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** LansatecFaceSDK as CameraFragment drives it: portrait frames pushed with pushFrame. */
@RunWith(RobolectricTestRunner.class)
public class LansatecFaceSDKTest {
    /**
     * Synchronized because SDK callbacks can arrive on the SDK's video thread while the test
     * thread reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private LansatecFaceSDK sdk;

    private final DetectCallBack detect = new DetectCallBack() {
        @Override
        public void OnDetectFaceInfo(int x, int y, int w, int h, float f1, float f2, float f3, float f4,
                                     float f5, float f6, float f7, float f8) {
            events.add("face " + x + "," + y + "," + w + "," + h);
        }

        @Override
        public void OnDetectFaceStatus(int status) {
            events.add("status " + status);
        }

        @Override
        public void OnActionNotStandard() {
            events.add("not standard");
        }
    };

    private final LiveCallBack live = new LiveCallBack() {
        @Override
        public void OnEyeDetectResult(int result) {
            events.add("eye " + result);
        }

        @Override
        public void OnHeadRotateDetectResult(int result) {
            events.add("head " + result);
        }

        @Override
        public void OnMouthDetectResult(int result) {
            events.add("mouth " + result);
        }

        @Override
        public void onLipsResult(int index, float score) {
        }

        @Override
        public void onLipsStart(int index, char shape) {
        }
    };

    @Before
    public void setUp() {
        // The SDK is a process-wide singleton; start each test from a fresh one with no preview view.
        ReflectionHelpers.setStaticField(LansatecFaceSDK.class, "lansatecFaceSDK", null);
        ReflectionHelpers.setStaticField(LansatecFaceSDK.class, "mTextureView", null);
        ReflectionHelpers.setStaticField(LansatecFaceSDK.class, "mSurfaceView", null);
        sdk = LansatecFaceSDK.getInstance();
        // The tests expect init to return 0.
        assertEquals(0, sdk.init("", 10, "cigit", "cigit"));
        sdk.startDetectFace();
        LansatecFaceSDK.setDetectCallBack(detect);
        LansatecFaceSDK.setLiveCallBack(live);
    }

    @After
    public void tearDown() {
        sdk.stopDetectFace();
    }

    private void push(int x, int y, boolean eyesClosed, boolean mouthOpen) {
        byte[] frame = FaceFrames.frame(x, y, eyesClosed, mouthOpen, false);
        // Portrait frames, matching the W x H passed alongside them.
        sdk.pushFrame(0, frame, frame.length, FaceFrames.W, FaceFrames.H, 0);
    }

    @Test
    public void headTurnPassesWhenTheFaceMovesThatWayAndBestImageComesBack() throws Exception {
        sdk.startHeadRotateDetect(1, 15, 10); // turn left, as LivenessPrompter asks
        push(160, 220, false, false);
        // The face box moves 60 px left, from x 160 to 100.
        push(100, 220, false, false);
        assertTrue(events.toString(), events.contains("head 704"));

        // The best image is the whole frame, 480 x 640, not a crop.
        Bitmap best = sdk.getBestFaceImage();
        assertNotNull(best);
        assertEquals(FaceFrames.W, best.getWidth());
        assertEquals(FaceFrames.H, best.getHeight());
        Bitmap idFace = sdk.getIDFaceImage(best);
        assertNotNull(idFace);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compressing shows the ID face bitmap holds pixels that can be encoded.
        assertTrue(idFace.compress(Bitmap.CompressFormat.JPEG, 30, jpeg));
        assertTrue(jpeg.size() > 0);
    }

    @Test
    public void headTurnTheOtherWayIsIgnoredAndTheStepTimesOut() {
        sdk.startHeadRotateDetect(1, 15, 10);
        push(160, 220, false, false);
        push(220, 220, false, false); // turned right while left was asked
        // Just over the 10 passed to startHeadRotateDetect; the next frame makes the step expire.
        SystemClock.sleep(10_001);
        push(220, 220, false, false);
        // The wrong-way turn reports no head result of its own.
        assertEquals("[head 709]", heads());
    }

    @Test
    public void detectionStartsAgainAfterASnapshotEndedTheFrameLoop() throws Exception {
        sdk.stopDetectFace();
        // Landscape, because setmFrame takes frames as the camera delivers them.
        byte[] frame = FaceFrames.frame(160, 220, false, false, true);
        File snap = new File(RuntimeEnvironment.getApplication().getFilesDir(), "snap.jpg");
        sdk.snapShot(snap.getPath(), 5000, result -> events.add("snap " + result));
        frames(frame, "snap 712");
        // Waits for the frame loop to end, so startDetectFace below starts it from a stopped
        // state.
        sdk.getVideoThread().join(1000);
        sdk.startDetectFace();
        frames(frame, "status 0");
        assertTrue(events.toString(), events.contains("status 0"));
    }

    @Test
    public void aSecondLipsRunIsJudgedOnItsOwnFrames() {
        lipsRun(false, true, false, true); // both mouth shapes: a standard run
        // Clears the first run's events, so only the second run's result is checked.
        events.clear();
        lipsRun(false, false); // the mouth stays closed
        assertEquals("[not standard]", heads());
    }

    @Test
    public void anUnreadableCardImageIsReportedAsAFailedOcr() throws Exception {
        CountDownLatch reported = new CountDownLatch(1);
        LansatecFaceSDK.setOcrCallBack(new OCRCallBack() {
            @Override
            public void onIDCardFrontOCRResult(int result, Map<String, String> info) {
                events.add("front " + result);
                reported.countDown();
            }

            @Override
            public void onIDCardBackOCRResult(int result, Map<String, String> info) {
                events.add("back " + result);
                reported.countDown();
            }
        });
        // Nothing writes card.jpg, so the OCR gets no readable image.
        sdk.IDCardFrontOCR(new File(RuntimeEnvironment.getApplication().getFilesDir(), "card.jpg").getPath());
        // The result arrives on another thread; the test waits up to 5 seconds for it.
        assertTrue(reported.await(5, TimeUnit.SECONDS));
        assertEquals("[front 714]", heads());
    }

    /** A one-digit lips run on the given frames (the first half of them is not scored). */
    private void lipsRun(boolean... mouthOpen) {
        sdk.startLipsDetect(1, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        for (boolean open : mouthOpen) {
            push(160, 220, false, open);
        }
        // Advances the main looper so the run is judged before this method returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Hands the frame to the SDK's frame loop, as the camera preview does, until the event comes. */
    private void frames(byte[] frame, String event) throws InterruptedException {
        // Up to 20 tries 100 ms apart, about 2 seconds in all; stops as soon as the event is seen.
        for (int i = 0; i < 20 && !events.contains(event); i++) {
            sdk.setmFrame(frame);
            Thread.sleep(100);
        }
    }

    /** The liveness results, without the per-frame detection events. */
    private String heads() {
        List<String> results = new ArrayList<String>();
        for (String event : events) {
            if (!event.startsWith("face") && !event.startsWith("status")) {
                results.add(event);
            }
        }
        return results.toString();
    }
}
