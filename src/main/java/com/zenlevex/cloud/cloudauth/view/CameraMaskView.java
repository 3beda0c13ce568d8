package com.zenlevex.cloud.cloudauth.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * The face frame laid over the camera preview: a square as wide as the screen, holding the mask
 * image (or, after capture, the photo to confirm).
 */
public class CameraMaskView extends ImageView {

    public CameraMaskView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width);
    }
}
