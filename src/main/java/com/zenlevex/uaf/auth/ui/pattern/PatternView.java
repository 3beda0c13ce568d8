package com.zenlevex.uaf.auth.ui.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots; the user links dots by dragging and the dots' numbers (0 to 8, row by row)
 * in the order they were linked are reported as the pattern when the finger lifts.
 */
public class PatternView extends View {

    /**
     * Called once each time the finger lifts, even when no dot was linked.
     */
    public interface PatternViewListener {
        void onPatternComplete(String pattern);
    }

    /**
     * Whether the linking lines are drawn.
     */
    public boolean showTrack = true;

    /**
     * May be null; a finished pattern is then dropped.
     */
    private PatternViewListener listener;

    private boolean highlight;

    /**
     * Dot numbers in link order; the contains check keeps each dot in here at most once.
     */
    private final List<Integer> cells = new ArrayList<>();

    /**
     * -1 means no finger is down, and onDraw then draws no line to the finger. Only touchX is
     * tested, so touchY is left stale.
     */
    private float touchX = -1;

    private float touchY = -1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternView(Context context) {
        super(context);
    }

    public void setResultCallback(PatternViewListener listener) {
        this.listener = listener;
    }

    /**
     * true shows the current pattern in the error colour; false clears the pattern.
     */
    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
        if (!highlight) {
            cells.clear();
        }
        invalidate();
    }

    /**
     * Width of one of the three columns inside the padding; for example, width 320 with padding 10
     * on each side gives 100.
     */
    private float cellSize() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float centerX(int cell) {
        // Cell % 3 gives the column; for example, cell 5 with size 100 gives column 2 and x = 250
        // plus the left padding.
        return getPaddingLeft() + cellSize() * (cell % 3 + 0.5f);
    }

    private float centerY(int cell) {
        return getPaddingTop() + cellSize() * (cell / 3 + 0.5f);
    }

    /**
     * The dot under the point, or -1 when the point is not within a dot's radius.
     */
    private int cellAt(float x, float y) {
        float size = cellSize();
        for (int cell = 0; cell < 9; cell++) {
            float dx = x - centerX(cell);
            float dy = y - centerY(cell);
            // The hit radius is size / 3, compared squared to avoid a square root; with size 100,
            // a touch within about 33 px of a centre counts. It is wider than the drawn dot (size
            // / 8).
            if (dx * dx + dy * dy < size * size / 9) {
                return cell;
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Makes the grid square: content height equals content width, plus the vertical padding.
        // For example, width 300 with 10 of padding on each side gives 280 + 20 = 300.
        setMeasuredDimension(width, width - getPaddingLeft() - getPaddingRight() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            // There is no break here on purpose: a down event also runs the move code, so the
            // first touched dot is linked at once.
            case MotionEvent.ACTION_DOWN:
                highlight = false;
                cells.clear();
            case MotionEvent.ACTION_MOVE:
                int cell = cellAt(event.getX(), event.getY());
                if (cell >= 0 && !cells.contains(cell)) {
                    cells.add(cell);
                }
                touchX = event.getX();
                touchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Ends the line to the finger; the finished pattern stays drawn until
                // setHighlight(false) or the next touch.
                touchX = -1;
                // Empty when no dot was hit; the listener still gets "".
                StringBuilder pattern = new StringBuilder();
                for (int c : cells) {
                    pattern.append(c);
                }
                if (listener != null) {
                    listener.onPatternComplete(pattern.toString());
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With highlight on, linked dots and lines use the error colour; dots that are not linked
        // stay grey.
        int color = highlight ? Color.RED : 0xff0099cc;
        float radius = cellSize() / 8;
        for (int cell = 0; cell < 9; cell++) {
            paint.setColor(cells.contains(cell) ? color : Color.GRAY);
            canvas.drawCircle(centerX(cell), centerY(cell), radius, paint);
        }
        if (showTrack && !cells.isEmpty()) {
            paint.setColor(color);
            paint.setStrokeWidth(radius / 2);
            for (int i = 1; i < cells.size(); i++) {
                canvas.drawLine(centerX(cells.get(i - 1)), centerY(cells.get(i - 1)),
                        centerX(cells.get(i)), centerY(cells.get(i)), paint);
            }
            if (touchX >= 0) {
                int last = cells.get(cells.size() - 1);
                canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
            }
        }
    }
}
