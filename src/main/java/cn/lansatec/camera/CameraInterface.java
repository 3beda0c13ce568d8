package cn.lansatec.camera;

import static cn.lansatec.util.LogUtils.LOGI;
import static cn.lansatec.util.LogUtils.LOGW;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import cn.lansatec.util.LogUtils;

import java.io.IOException;

/**
 * 相机管理（单例）：打开指定朝向的相机，以 camera_preview_w x camera_preview_h 的 NV21 预览，
 * 并把预览帧交给 CaremaPreviewCallback。
 */
public class CameraInterface {
    private static final String TAG = LogUtils.makeLogTag("CameraInterface");

    /** 相机预览宽高（横向） */
    public static int camera_preview_w = 640;
    public static int camera_preview_h = 480;
    /** 竖屏旋转后的宽高 */
    public static int camera_preview_afterR_w = 480;
    public static int camera_preview_afterR_h = 640;
    /** 预览控件高度的修正值，人脸框换算时从控件高度中减去 */
    public static int fixH = 0;
    /** 当前是否前置摄像头 */
    public static boolean FACING_FRONT = true;

    private static CameraInterface mCameraInterface;
    private Camera mCamera;
    private boolean isPreviewing = false;

    /** 相机打开后的通知 */
    public interface CamOpenOverCallback {
        void cameraHasOpened();
    }

    /**
     * Lazily created under the class lock. Every caller shares this one instance and so the one
     * open Camera.
     */
    public static synchronized CameraInterface getInstance() {
        if (mCameraInterface == null) {
            mCameraInterface = new CameraInterface();
        }
        return mCameraInterface;
    }

    /** Opens the first camera facing the given way (Camera.CameraInfo.CAMERA_FACING_*). */
    public void doOpenCamera(CamOpenOverCallback callback, int facing) {
        LOGI(TAG, "doOpenCamera facing=" + facing);
        // A camera that is already open is kept even if it faces the other way, and the callback
        // still fires for it.
        if (mCamera == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop stops at the first camera with the requested facing. If none matches,
            // mCamera stays null and the callback is not called.
            for (int id = 0; id < Camera.getNumberOfCameras() && mCamera == null; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == facing) {
                    mCamera = Camera.open(id);
                }
            }
        }
        if (mCamera != null && callback != null) {
            callback.cameraHasOpened();
        }
    }

    public void doStartPreview(SurfaceTexture surface, int degree, boolean previewCallback, Context context) {
        if (mCamera == null) {
            return;
        }
        try {
            // A failure here is only logged, and the preview is still started below.
            mCamera.setPreviewTexture(surface);
        } catch (IOException e) {
            LOGW(TAG, "setPreviewTexture: " + e.getMessage());
        }
        initCamera(degree, previewCallback);
    }

    public void doStartPreview(SurfaceHolder holder, int degree, boolean previewCallback, Context context) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            LOGW(TAG, "setPreviewDisplay: " + e.getMessage());
        }
        initCamera(degree, previewCallback);
    }

    private void initCamera(int degree, boolean previewCallback) {
        // Android wants the preview stopped before the preview size changes, so a running preview
        // is stopped before the new parameters are applied.
        if (isPreviewing) {
            mCamera.stopPreview();
        }
        Camera.Parameters params = mCamera.getParameters();
        params.setPreviewFormat(ImageFormat.NV21);
        params.setPreviewSize(camera_preview_w, camera_preview_h);
        // setParameters throws a RuntimeException if the device does not support camera_preview_w
        // x camera_preview_h.
        mCamera.setParameters(params);
        mCamera.setDisplayOrientation(degree);
        if (previewCallback) {
            mCamera.setPreviewCallback(new CaremaPreviewCallback());
        }
        mCamera.startPreview();
        isPreviewing = true;
    }

    public void doStopPreview() {
        if (mCamera != null && isPreviewing) {
            // The callback is cleared first so no more frames reach the SDK after this call.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            isPreviewing = false;
        }
    }

    public void doStopCamera() {
        if (mCamera != null) {
            // The preview is stopped before release, and nulling mCamera lets doOpenCamera open a
            // camera again.
            doStopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public Camera getCameraDevice() {
        return mCamera;
    }
}
