package cn.lansatec.camera;

import android.hardware.Camera;

import cn.lansatec.LansatecFaceSDK;

/** 相机预览帧回调：把每一帧交给 SDK 的检测线程 */
public class CaremaPreviewCallback implements Camera.PreviewCallback {
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Each frame is NV21 at camera_preview_w x camera_preview_h, as set in initCamera.
        LansatecFaceSDK.getInstance().setmFrame(data);
    }
}
