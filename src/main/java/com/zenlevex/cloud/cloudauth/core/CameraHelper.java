/*
 * Prepares the front camera for preview: it opens the camera, picks a preview size, rotates the
 * preview to match the screen, and sizes a layout to the screen's short side. openCamera must
 * succeed before getPreviewLayoutParams, which reads the camera field. The computed orientation is
 * kept in a static field, so it is shared by all instances and reflects the last
 * setCameraDisplayOrientation call. rearrangeYuvPlanes separately transposes a preview frame's
 * bytes.
 */
package com.zenlevex.cloud.cloudauth.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraHelper {

    /**
     * Static, so getDisplayOrientation returns the value from the most recent call on any
     * instance.
     */
    public static int displayOrientation;

    private Camera camera;

    private Camera.Size choosePreviewSize(Camera.Parameters parameters) {

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // The current preview size object is reused and overwritten to 640x480 only to test
        // whether that size is supported.
        Camera.Size size = parameters.getPreviewSize();
        size.width = 640;
        size.height = 480;

        // If 640x480 is unsupported, the landscape size with the smallest width is chosen. If
        // there is no landscape size, get(0) throws, which openCamera catches and turns into a
        // null camera.
        if (!sizes.contains(size)) {
            List<Camera.Size> supportedPreviewSizes = new ArrayList<Camera.Size>();
            for (Camera.Size s : sizes) {
                if (s.width > s.height) {
                    supportedPreviewSizes.add(s);
                }
            }

            Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size o1, Camera.Size o2) {
                    return o1.width - o2.width;
                }
            });
            size = supportedPreviewSizes.get(0);
        }

        return size;
    }

    /**
     * set the preview orientation of the camera image
     *
     * @param activity   the main activity
     * @param cameraId   the camera id
     * @param camera     the open camera instance
     * @param parameters the camera parameters
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera, Camera.Parameters parameters) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            case Surface.ROTATION_0:
            default:
                rotation = 0;
                break;
        }

        int orientation;
        // The front camera mirrors, so the angle is negated. Sensor 270 with rotation 0 gives (360
        // - 270) % 360 = 90; a back sensor at 90 with rotation 90 gives (90 - 90 + 360) % 360 = 0.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int angle = cameraInfo.orientation + rotation;
            orientation = (360 - angle % 360) % 360;
        } else {
            orientation = (cameraInfo.orientation - rotation + 360) % 360;
        }

        camera.setDisplayOrientation(orientation);
        displayOrientation = orientation;
    }

    /**
     * get the camera display orientation
     *
     * @return the camera display orientation
     */
    public int getDisplayOrientation() {

        return displayOrientation;
    }

    /**
     * open the front camera
     *
     * @param activity the main activity
     * @return the camera instance
     */
    public Camera openCamera(Activity activity) {

        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);

            Camera.Parameters parameters = camera.getParameters();

            Camera.Size previewSize = choosePreviewSize(parameters);
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            camera.setParameters(parameters);
            setCameraDisplayOrientation(activity, Camera.CameraInfo.CAMERA_FACING_FRONT, camera, parameters);

        } catch (Exception e) {
            Log.e("CameraUtils", "init camera error!");
            if (camera != null) {
                camera.release();
            }
            camera = null;
        }

        return camera;
    }

    public RelativeLayout.LayoutParams getPreviewLayoutParams(Context context) {
        int[] arr = AppUtils.getScreenSize(context);

        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        // The preview is shown rotated, so its height maps to the screen's short side. A 1080-wide
        // screen with 640x480 gives scale 2.25 and height 1440.
        float scale = (float) arr[0] / previewSize.height;
        int h = (int) (previewSize.width * scale);
        return new RelativeLayout.LayoutParams(arr[0], h);
    }

    /**
     * Input is w*h luma bytes followed by h/2 rows of w interleaved chroma bytes, one two-byte
     * pair per 2x2 block. Output row i holds input column i, so output must hold at least w*h*3/2
     * bytes. With w=4 and h=2, the luma output starts orig[0], orig[4], orig[1], orig[5].
     */
    public void rearrangeYuvPlanes(byte[] orig, byte[] output, int w, int h) {
        int off = 0;
        int y_off = 0;
        int u_off = 0;
        u_off = w * h;
        int u_off_frame = u_off;

        // luma plane, read column by column
        for (int i = 0; i < w; i++) {
            y_off = i;
            for (int j = 0; j < h; j++) {
                output[off++] = orig[y_off];
                y_off += w;
            }
        }

        for (int i = 0; i < w; i += 2)       // interleaved chroma pairs, column by column
        {
            // Each step reads one pair at an even column; moving down w bytes goes to the next
            // chroma row.
            u_off = u_off_frame + i;
            for (int j = 0; j < h / 2; j++) {
                output[off++] = orig[u_off];
                output[off++] = orig[u_off + 1];
                u_off += w;
            }
        }
    }
}
