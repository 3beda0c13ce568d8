package com.zenlevex.cloud.cloudauth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pie showing the part of the current OTP step still left: phase 1.0 is a full circle, 0 empty.
 */
public class CountdownIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private double phase;

    public CountdownIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF2D8CF0);
    }

    public void setPhase(double phase) {
        this.phase = phase;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Padding is kept out of the pie's box.
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        float sweep = (float) (phase * 360);
        // The pie always ends at the top and starts sweep degrees before it, so it shrinks toward
        // 12 o'clock. Phase 0.25 draws from 180 to 270 degrees.
        canvas.drawArc(bounds, 270 - sweep, sweep, true, paint);
    }
}
