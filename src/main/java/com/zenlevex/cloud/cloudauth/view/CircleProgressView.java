package com.zenlevex.cloud.cloudauth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.zenlevex.cloud.cloudauth.core.AppUtils;

/**
 * Ring whose arc shows progress out of max.
 */
public class CircleProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final int size;
    private int max = 100;
    private int progress;

    public CircleProgressView(Context context) {
        super(context);
        // The view is a fixed 64dp square, and onMeasure ignores the parent's specs.
        size = AppUtils.dipToPx(context, 64);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AppUtils.dipToPx(context, 4));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The box is inset by the full stroke width, so the stroke stays clear of the view's
        // edges.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(0xFFDDDDDD);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(0xFF2D8CF0);
        // The arc starts at the top (270 degrees) and runs clockwise. Progress 25 of max 100
        // sweeps 90 degrees. max must be nonzero.
        canvas.drawArc(bounds, 270, 360f * progress / max, false, paint);
    }
}
