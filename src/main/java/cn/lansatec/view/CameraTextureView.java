package cn.lansatec.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import cn.lansatec.LansatecFaceSDK;

/** 相机预览控件：纹理可用时打开前置摄像头并开始预览，纹理销毁时关闭相机 */
public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public CameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LansatecFaceSDK sdk = LansatecFaceSDK.getInstance();
        sdk.startCapture(0, this);
        // The preview is started only after capture is set up.
        sdk.startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LansatecFaceSDK.getInstance().stopCapture();
        // Returning true lets the TextureView release the SurfaceTexture, and no more frames are
        // drawn to it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
