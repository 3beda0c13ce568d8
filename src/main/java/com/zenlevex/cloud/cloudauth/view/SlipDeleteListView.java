package com.zenlevex.cloud.cloudauth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenlevex.cloud.cloudauth.adapter.TokenAdapter;

/**
 * Token list whose rows (DeleteView) slide left to show their rename/delete menu. A tap on a row
 * goes to TokenAdapter.onTokenClick, a long press to onTokenAction; while a menu is open, a
 * touch elsewhere only closes it.
 */
public class SlipDeleteListView extends ListView implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean sliding;
    private DeleteView touchedRow;
    private DeleteView openRow;

    public SlipDeleteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    public boolean isDeleteMenuShowing() {
        return openRow != null;
    }

    /**
     * Closes the open menu at once; callers pass the touch that closed it (or null) and true.
     */
    public void hideDeleteMenu(MotionEvent ev, boolean immediately) {
        if (openRow != null) {
            openRow.close();
            openRow = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                sliding = false;
                // The row under the finger is kept for the slide. Empty space or a row that is not
                // a DeleteView gives null.
                int position = pointToPosition((int) downX, (int) downY);
                View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                touchedRow = row instanceof DeleteView ? (DeleteView) row : null;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A mostly horizontal move past the slop is taken from the children, so the row
                // stops treating it as a press.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    sliding = true;
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press on any other row, or on empty space, closes the open menu and skips the
                // list's own handling, so no click follows.
                if (openRow != null && openRow != touchedRow) {
                    hideDeleteMenu(ev, true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A slide is also detected here for moves the intercept did not catch. Only a row
                // under the finger can start one.
                sliding |= touchedRow != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY);
                if (sliding) {
                    // Moving left past the slop opens the touched row after closing any other.
                    // Moving right past the slop closes it if it is the open one.
                    if (touchedRow != null && dx < -touchSlop && openRow != touchedRow) {
                        hideDeleteMenu(ev, true);
                        touchedRow.open();
                        openRow = touchedRow;
                    } else if (dx > touchSlop && openRow == touchedRow) {
                        hideDeleteMenu(ev, true);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (sliding) {
                    sliding = false;
                    // A slide ends with a cancel instead of the UP, so it never becomes a click or
                    // long press.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While a menu is open, a tap only closes it. Otherwise the adapter must be a TokenAdapter
        // and the row a DeleteView.
        if (isDeleteMenuShowing()) {
            hideDeleteMenu(null, true);
        } else {
            ((TokenAdapter) getAdapter()).onTokenClick((DeleteView) view, position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ((TokenAdapter) getAdapter()).onTokenAction(position);
        // Long press works even with a menu open. Returning true stops a click from following.
        return true;
    }
}
