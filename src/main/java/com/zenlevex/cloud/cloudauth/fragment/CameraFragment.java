/*
 * Runs a face capture screen: camera preview frames are converted and pushed to the face SDK, and
 * its detection and liveness callbacks drive the prompts, the countdowns and the final capture.
 * setup must supply the result Handler and mode first. Then onResume opens the camera,
 * onSurfaceTextureAvailable starts the preview, and a delayed TipRunnable turns detection on.
 * detectStopped gates both frame pushing and capture, and faceCaptured marks when a capture should
 * be taken. Results leave through callbackHandler as what 0 carrying JPEG bytes, or what 2
 * carrying a code in arg1; in ID mode the face is sent at once, otherwise the user accepts or
 * retakes the photo.
 */
package com.zenlevex.cloud.cloudauth.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lansatec.LansatecFaceSDK;
import cn.lansatec.callback.DetectCallBack;
import cn.lansatec.callback.LiveCallBack;
import cn.lansatec.util.ImageUtil;

import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.core.CameraHelper;
import com.zenlevex.cloud.cloudauth.core.LivenessPrompter;
import com.zenlevex.cloud.cloudauth.view.CameraMaskView;
import com.zenlevex.cloud.cloudauth.view.CircleProgressView;
import com.zenlevex.cloud.cloudauth.view.TimerProgressView;
import com.zenlevex.mobile.otp.activity.R;

import java.io.ByteArrayOutputStream;

public class CameraFragment extends Fragment implements Camera.PreviewCallback,
        TextureView.SurfaceTextureListener, View.OnClickListener, DetectCallBack, LiveCallBack {
    private static final String TAG = "CameraActivity";

    private CameraHelper cameraHelper;

    private Handler callbackHandler;
    private Handler uiHandler;

    private Activity activity;
    private Camera camera;
    TextureView previewView;
    CameraMaskView maskView;
    CircleProgressView progressView;
    TimerProgressView timerView;
    TextView tipsView;
    LinearLayout buttonBar;

    private int previewAngle = 0;
    /**
     * Left, top, right and bottom of the last detected face; index 4 is set to 1 when the face
     * falls outside frameBounds.
     */
    private int[] faceBox = new int[5];
    /**
     * Left, top, right and bottom of the allowed face area, computed from the preview width once
     * the surface is ready.
     */
    private int[] frameBounds = new int[4];
    /**
     * Starts true so no frames are pushed or captured until the delayed start posted by onResume
     * clears it.
     */
    private boolean detectStopped = true;
    private boolean faceCaptured = false;
    private TipRunnable tipRunnable;
    private ResultRunnable resultTask;
    private boolean idMode = true;
    private LansatecFaceSDK faceSdk;

    /**
     * Per-prompt countdown of 10 s ticking every 20 ms; each tick writes the remaining
     * milliseconds into progressView, whose max is also 10000, so the ring empties in step with
     * time.
     */
    CountDownTimer timeoutTimer = new CountDownTimer(10000, 20) {
        @Override
        public void onTick(long millisUntilFinished) {
            progressView.setProgress((int) millisUntilFinished);
        }

        @Override
        public void onFinish() {
            // Detection is flagged stopped and the SDK and preview callback are detached before
            // the preview stops, so no late frame is pushed after the timeout.
            detectStopped = true;
            faceSdk.stopDetectFace();
            camera.setPreviewCallback(null);
            progressView.setProgress(0);
            tipsView.setText(R.string.camera_tips_timeout);
            camera.stopPreview();

            // The error code sent in arg1 depends only on the mode chosen in setup.
            if (idMode) {
                callbackHandler.obtainMessage(2, 1107, 0).sendToTarget();
            } else {
                callbackHandler.obtainMessage(2, 1104, 0).sendToTarget();
            }
        }
    };

    /**
     * Runs while waiting for the caller's verdict on a sent photo; the bar fills from 0 to 10000
     * over 10 s, e.g. 3000 ms left gives 7000.
     */
    CountDownTimer resultTimer = new CountDownTimer(10000, 20) {
        @Override
        public void onTick(long millisUntilFinished) {
            timerView.setProgress((int) (10000 - millisUntilFinished));
        }

        @Override
        public void onFinish() {
            tipsView.setText(R.string.error_timeout);
            callbackHandler.obtainMessage(2, 1003, 0).sendToTarget();
        }
    };

    /**
     * Holds the captured photo and, when posted to uiHandler, switches the panel from capture to
     * the wait or review state.
     */
    class ResultRunnable implements Runnable {
        private Bitmap photo = null;
        /**
         * Asks the SDK to crop the ID face from the stored photo; if that yields null the full
         * photo is returned, otherwise the full photo is recycled and only the crop survives.
         */
        public Bitmap getIdPhoto() {
            Bitmap result = faceSdk.getIDFaceImage(photo);
            if (result == null) {
                result = photo;
            } else {
                photo.recycle();
            }
            return result;
        }

        /**
         * Recycles any photo already held before replacing it, so a retake or a null reset frees
         * the old bitmap.
         */
        public void setPhoto(Bitmap bm) {
            if (photo != null) {
                photo.recycle();
            }
            photo = bm;
        }

        /**
         * ID mode starts the result wait timer; the other mode shows the photo over the mask on a
         * dark background and reveals the OK and cancel buttons.
         */
        @Override
        public void run() {
            progressView.setVisibility(View.GONE);
            if (idMode) {
                tipsView.setText(R.string.camera_tips_wait);
                timerView.setVisibility(View.VISIBLE);
                resultTimer.start();
            } else {
                maskView.setImageBitmap(photo);
                maskView.setBackgroundColor(Color.parseColor("#222222"));
                tipsView.setVisibility(View.GONE);
                buttonBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Drives the liveness prompts; the same instance is posted twice per step, first to flash a
     * success tip and then to move on to the next prompt.
     */
    class TipRunnable implements Runnable {
        String tip = null;
        private boolean pending = false;

        /**
         * Stops the prompt countdown and marks the next run as the success pass before posting it.
         */
        public void showTip(String tip) {
            this.tip = tip;
            timeoutTimer.cancel();
            this.pending = true;
            uiHandler.post(this);
        }

        @Override
        public void run() {
            // A pending run only shows the tip; a normal run fetches the next prompt, and when the
            // prompter has none left in ID mode it sets faceCaptured so the next face callback
            // takes the picture.
            tipsView.setText(tip);
            if (pending) {
                // Sets the ring to 9999 of 10000 so it shows nearly full while the success tip is
                // on screen.
                progressView.setProgress(9999);
                pending = false;
            } else {
                if (idMode) {
                    tip = LivenessPrompter.getNextPrompt(getResources(), faceSdk);
                    if (tip == null) {
                        tip = getString(R.string.camera_tips_complete);
                        faceCaptured = true;
                        tipsView.setText(tip);

                        return;
                    }
                } else {
                    tip = getString(R.string.camera_livness_default);
                }
                tipsView.setText(tip);
                timeoutTimer.start();
            }
        }
    }

    @Override
    public void OnDetectFaceStatus(int faceResult) {
    }

    /**
     * Called by the SDK for each detected face; it checks the face box against frameBounds and,
     * once faceCaptured is set, grabs the best face image and ends detection.
     */
    @Override
    public void OnDetectFaceInfo(int x, int y, int faceWidth, int faceHeight, float brightness,
                                 float distance, float focalX, float focalY, float rotateXD, float rotateYD, float rotateZD, float extraValue) {
        if (faceWidth > 0) {
            faceBox[0] = x;
            faceBox[1] = y;
            faceBox[2] = x + faceWidth;
            faceBox[3] = y + faceHeight;
            // Example: with frameBounds 120, 80, 600, 600, a face at x 100 is out of bounds
            // because 100 < 120.
            if (x < frameBounds[0]
                    || y < frameBounds[1]
                    || faceBox[2] > frameBounds[2]
                    || faceBox[3] > frameBounds[3]) {
                // out of bounds
                faceBox[4] = 1;
            } else if (! idMode && ! faceCaptured) {
                // Outside ID mode, a face inside the bounds sets faceCaptured after 800 ms, so the
                // user holds still briefly before the capture.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        faceCaptured = true;
                    }
                }, 800);
            }
        }

        // detectStopped is set first so later callbacks skip this block; if the SDK returns no
        // image both flags are cleared and detection goes on.
        if (faceCaptured && ! detectStopped) {
            detectStopped = true;
            faceCaptured = false;
            LansatecFaceSDK.setDetectCallBack(null);
            Bitmap output = faceSdk.getBestFaceImage();
            if (output != null) {
                timeoutTimer.cancel();
                faceSdk.stopDetectFace();
                camera.stopPreview();
                if (resultTask == null) {
                    resultTask = new ResultRunnable();
                }
                // ID mode sends the face as JPEG at quality 30 in a what 0 message straight away;
                // the other mode keeps the full image for review.
                if (idMode) {
                    Bitmap idFace = faceSdk.getIDFaceImage(output);
                    if (idFace == null) {
                        idFace = output;
                    } else {
                        output.recycle();
                    }
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    idFace.compress(Bitmap.CompressFormat.JPEG, 30, outputStream);
                    callbackHandler.obtainMessage(0, outputStream.toByteArray()).sendToTarget();
                    output.recycle();
                } else {
                    resultTask.setPhoto(output);
                }
                // View changes run through uiHandler, created in onCreate on the fragment's
                // thread.
                uiHandler.post(resultTask);
            } else {
                detectStopped = false;
                faceCaptured = false;
            }
        }
    }

    /**
     * Shows the success tip now, then after 1200 ms runs tipRunnable again with pending cleared to
     * move to the next prompt.
     */
    private void showSuccessTip() {
        tipRunnable.showTip(getString(R.string.camera_tips_success));
        uiHandler.postDelayed(tipRunnable, 1200);
    }

    @Override
    public void onLipsStart(int x, char sz1) {
        // do nothing
    }

    @Override
    public void onLipsResult(int result, float liveScore) {
        // do nothing
    }

    @Override
    public void OnEyeDetectResult(int result) {
        showSuccessTip();
    }

    @Override
    public void OnMouthDetectResult(int result) {
        showSuccessTip();
    }

    @Override
    public void OnHeadRotateDetectResult(int result) {
        showSuccessTip();
    }

    @Override
    public void OnActionNotStandard() {
        // do nothing
    }

    /**
     * When the result wait bar is showing, it cancels the wait and fills the bar; otherwise it
     * stops the detection loop and its prompt timer and shows the timeout text.
     */
    public void resetCapture() {
        if (timerView.getVisibility() == View.VISIBLE) {
            resultTimer.cancel();
            timerView.setProgress(10000);
        } else {
            detectStopped = true;
            timeoutTimer.cancel();
            uiHandler.removeCallbacks(tipRunnable);
            progressView.setVisibility(View.GONE);
            tipsView.setText(R.string.error_timeout);
        }
    }

    /**
     * Must be called before the lifecycle callbacks, since onCreate, onResume and the timers send
     * messages through cbHandler. ID mode also registers this fragment for liveness results and
     * prepares the prompt queue.
     */
    public void setup(Handler cbHandler, boolean isId) {
        callbackHandler = cbHandler;
        idMode = isId;
        if (isId) {
            LansatecFaceSDK.setLiveCallBack(this);
            LivenessPrompter.initActionQueue(3);
        }
    }

    /**
     * Cancel is a retake: it restores the mask and progress ring and restarts preview, detection
     * and the countdown. OK crops the held photo, sends it as JPEG at quality 50 in a what 0
     * message and starts the wait timer.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_camera_cancel) {
            tipsView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.VISIBLE);
            buttonBar.setVisibility(View.GONE);
            // Passing null recycles the photo shown for review.
            resultTask.setPhoto(null);
            maskView.setImageResource(R.drawable.face_mask);
            maskView.setBackgroundColor(Color.TRANSPARENT);
            timeoutTimer.start();
            camera.startPreview();
            faceSdk.startDetectFace();
            LansatecFaceSDK.setDetectCallBack(this);
            camera.setPreviewCallback(this);
            faceCaptured = false;
            detectStopped = false;
        } else if (v.getId() == R.id.id_camera_ok) {
            buttonBar.setVisibility(View.GONE);
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText(R.string.camera_tips_wait);
            timerView.setVisibility(View.VISIBLE);
            resultTimer.start();
            Bitmap faceImage = resultTask.getIdPhoto();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            faceImage.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
            callbackHandler.obtainMessage(0, outputStream.toByteArray()).sendToTarget();
            faceImage.recycle();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        uiHandler = new Handler();

        faceSdk = LansatecFaceSDK.getInstance();
        // A nonzero init result is reported as a what 2 message; the fragment keeps going either
        // way.
        int initResult = faceSdk.init("", 10, "cigit", "cigit");
        if (initResult != 0) {
            Log.e(TAG, "FaceSdk init error !");
            callbackHandler.obtainMessage(2, 1106, 0).sendToTarget();
        }
    }

    /**
     * Builds the layout in code: the preview and mask fill the root, and a white info panel below
     * the mask holds the tips, the progress ring, the wait bar and a hidden OK and cancel bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = new RelativeLayout(activity);
        RelativeLayout.LayoutParams rootLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        previewView = new TextureView(activity);
        previewView.setSurfaceTextureListener(this);
        rootView.addView(previewView, rootLp);

        maskView = new CameraMaskView(activity);
        // The id is needed because the info panel is laid out BELOW the mask.
        maskView.setId(R.id.id_camera_mask);
        maskView.setImageResource(R.drawable.face_mask);
        rootView.addView(maskView, rootLp);

        RelativeLayout infoView = new RelativeLayout(activity);
        infoView.setBackgroundColor(Color.WHITE);
        int padding = AppUtils.dipToPx(activity, 20);
        infoView.setPadding(padding, padding, padding, padding / 2);
        RelativeLayout.LayoutParams infoLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        infoLp.addRule(RelativeLayout.BELOW, R.id.id_camera_mask);
        rootView.addView(infoView, infoLp);

        int themeColor = getResources().getColor(R.color.app_base);
        tipsView = new TextView(activity);
        tipsView.setTextSize(20);
        tipsView.setTextColor(themeColor);
        tipsView.setText(R.string.camera_tips_top);
        tipsView.setId(R.id.id_camera_tips);
        RelativeLayout.LayoutParams lp_top = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_top.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_top.setMargins(0, padding, 0, padding);
        infoView.addView(tipsView, lp_top);

        progressView = new CircleProgressView(activity);
        // A max of 10000 matches the 10000 ms timers, so a tick's remaining milliseconds map
        // straight to progress.
        progressView.setMax(10000);
        RelativeLayout.LayoutParams lp_progressView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_progressView.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_progressView.addRule(RelativeLayout.BELOW, R.id.id_camera_tips);
        infoView.addView(progressView, lp_progressView);

        timerView = new TimerProgressView(activity);
        timerView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp_timerBar = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_timerBar.addRule(RelativeLayout.BELOW, R.id.id_camera_tips);
        infoView.addView(timerView, lp_timerBar);

        int grayColor = Color.parseColor("#EEEEEE");
        buttonBar = new LinearLayout(activity);
        buttonBar.setVisibility(View.GONE);
        buttonBar.setPadding(0, padding, 0, padding);
        ViewGroup.LayoutParams lp_btnBar = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp_button = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp_button.setMargins(padding / 2, 0, padding / 2, 0);
        Button btnCancel = new Button(activity);
        btnCancel.setBackgroundColor(grayColor);
        btnCancel.setTextColor(themeColor);
        btnCancel.setTextSize(19);
        btnCancel.setId(R.id.id_camera_cancel);
        btnCancel.setText(R.string.camera_btn_cancel);
        btnCancel.setAllCaps(false);
        btnCancel.setPadding(padding, padding / 2, padding, padding / 2);
        btnCancel.setOnClickListener(this);

        Button btnOk = new Button(activity);
        btnOk.setBackgroundColor(grayColor);
        btnOk.setTextColor(themeColor);
        btnOk.setTextSize(19);
        btnOk.setId(R.id.id_camera_ok);
        btnOk.setText(R.string.camera_btn_ok);
        btnOk.setAllCaps(false);
        btnOk.setPadding(padding, padding / 2, padding, padding / 2);
        btnOk.setOnClickListener(this);

        buttonBar.addView(btnCancel, lp_button);
        buttonBar.addView(btnOk, lp_button);
        infoView.addView(buttonBar, lp_btnBar);

        return rootView;
    }

    /**
     * Detaches the callbacks, releases the camera and drops pending timers and posts; onResume
     * opens a new camera, and any exception here is ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            camera.setPreviewCallback(null);
            faceSdk.stopDetectFace();
            camera.stopPreview();
            camera.release();
            camera = null;
            timeoutTimer.cancel();
            resultTimer.cancel();
            uiHandler.removeCallbacksAndMessages(null);

        } catch (Exception e) {
        }
    }

    /**
     * Frames are only processed while detection runs; each is rotated and mirrored or has its
     * planes rearranged into a new buffer before going to the SDK with width and height passed as
     * 480 and 640.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!detectStopped) {
            // 460800 bytes is one 640 by 480 YUV420SP frame, 640 * 480 * 3 / 2.
            byte[] frameBuffer = new byte[460800];
            if (CameraHelper.displayOrientation == 90) {
                ImageUtil.rotateYUV420SP_90R_Mirror(frameBuffer, data, 640, 480);
            } else {
                cameraHelper.rearrangeYuvPlanes(data, frameBuffer, 640, 480);
            }
            faceSdk.pushFrame(0, frameBuffer, frameBuffer.length, 480, 640, 0);
        }
    }

    /**
     * Opens the camera each time the fragment resumes; if none opens a what 2 message is sent,
     * otherwise detection and the first prompt begin 2500 ms later.
     */
    @Override
    public void onResume() {
        super.onResume();
        cameraHelper = new CameraHelper();
        camera = cameraHelper.openCamera(getActivity());
        previewAngle = cameraHelper.getDisplayOrientation();

        if (camera == null) {
            callbackHandler.obtainMessage(2, 1105, 0).sendToTarget();
        } else {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    detectStopped = false;
                    tipRunnable = new TipRunnable();
                    tipRunnable.run();
                }
            }, 2500);
        }
    }

    /**
     * Stopping the fragment finishes the host activity, so leaving the screen ends the capture
     * flow.
     */
    @Override
    public void onStop() {
        super.onStop();
        activity.finish();
    }

    /**
     * Preview starts only when the surface is ready and a camera is open; a failure while binding
     * the preview sends a what 2 message.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (camera != null) {
            previewView.setLayoutParams(cameraHelper.getPreviewLayoutParams(activity));
            faceSdk.setPreview(previewView);
            try {
                camera.setPreviewTexture(surface);
                camera.setPreviewCallback(this);
                camera.startPreview();
                LansatecFaceSDK.setDetectCallBack(this);
                int dw = previewView.getWidth();
                // Example: a preview 720 px wide gives bounds left 120, top 80, right 600 and
                // bottom 600.
                frameBounds[0] = dw / 6;
                frameBounds[1] = dw / 9;
                frameBounds[2] = frameBounds[0] * 5;
                frameBounds[3] = frameBounds[2];
            } catch (Exception e) {
                callbackHandler.obtainMessage(2, 1105, 0).sendToTarget();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // not use
    }

    /**
     * Returning false tells TextureView not to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // not use
    }
}
