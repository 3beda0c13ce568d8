package com.zenlevex.cloud.cloudauth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of points joined by the finger. On release the pattern (the points' numbers 1 to 9 in
 * drawing order) goes to the callback; mode 1 (setting a gesture) asks for at least 4 points.
 */
public class GestureView extends View {
    private static final int MIN_POINTS = 4;

    public interface GestureCallback {
        void onGestureStateChanged(boolean valid);

        void onGestureFinished(String pattern);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> path = new ArrayList<>();
    private int mode;
    private GestureCallback callback;
    private float touchX;
    private float touchY;

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(8);
    }

    /**
     * This must run before the first ACTION_UP, because finishGesture calls the callback.
     */
    public void init(int mode, GestureCallback callback) {
        this.mode = mode;
        this.callback = callback;
    }

    /**
     * Cells are a third of the largest square that fits, and the grid is centred on the longer
     * axis.
     */
    private float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int point) {
        // Points are numbered row by row from 0. On a 300x600 view the cell is 100, and point 5
        // (column 2, row 1) is centred at (250, 300).
        return (getWidth() - cell() * 3) / 2 + cell() * (point % 3 + 0.5f);
    }

    private float centerY(int point) {
        return (getHeight() - cell() * 3) / 2 + cell() * (point / 3 + 0.5f);
    }

    private int pointAt(float x, float y) {
        for (int i = 0; i < 9; i++) {
            // The hit radius is 0.3 of a cell, twice the drawn dot's 0.15, so points are caught
            // without exact aim.
            if (Math.hypot(x - centerX(i), y - centerY(i)) < cell() * 0.3) {
                return i;
            }
        }
        return -1;
    }

    private void finishGesture() {
        StringBuilder pattern = new StringBuilder();
        // Points are stored 0 to 8 and written 1 to 9, so the top row left to right gives "123".
        for (int point : path) {
            pattern.append(point + 1);
        }
        // In modes other than 1 one point is enough. A release that hit no point is never valid.
        boolean valid = path.size() >= (mode == 1 ? MIN_POINTS : 1);
        // The path is cleared before the callbacks, so they see an empty grid. An invalid pattern
        // only reports the state change.
        path.clear();
        invalidate();
        callback.onGestureStateChanged(valid);
        if (valid) {
            callback.onGestureFinished(pattern.toString());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            // Returning true on DOWN keeps MOVE and UP events coming.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int point = pointAt(touchX, touchY);
                // Each point joins once. Points crossed between two samples are not added.
                if (point >= 0 && !path.contains(point)) {
                    path.add(point);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                finishGesture();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 9; i++) {
            paint.setColor(path.contains(i) ? 0xFF2D8CF0 : 0xFFBBBBBB);
            canvas.drawCircle(centerX(i), centerY(i), cell() * 0.15f, paint);
        }
        paint.setColor(0xFF2D8CF0);
        for (int i = 1; i < path.size(); i++) {
            canvas.drawLine(centerX(path.get(i - 1)), centerY(path.get(i - 1)), centerX(path.get(i)), centerY(path.get(i)), paint);
        }
        if (!path.isEmpty()) {
            int last = path.get(path.size() - 1);
            // This line trails the finger from the last point.
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
    }
}
