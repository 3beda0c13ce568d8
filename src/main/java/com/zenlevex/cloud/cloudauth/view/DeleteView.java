package com.zenlevex.cloud.cloudauth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list row of two children: the content, as wide as the row, and a menu laid out past its right
 * edge. Opening scrolls the row left by the menu's width so the menu shows.
 */
public class DeleteView extends ViewGroup {

    public DeleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void open() {
        // Child 1 is the menu. Scrolling by its width shows it fully and pushes the content off
        // the left.
        scrollTo(getChildAt(1).getWidth(), 0);
    }

    public void close() {
        scrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Exactly two children are expected: index 0 is the content and index 1 is the menu.
        View content = getChildAt(0);
        View menu = getChildAt(1);
        // The content gets the row's exact width, and its height becomes the row's height.
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
        int height = content.getMeasuredHeight();
        // The menu picks its own width, but its height is forced to the content's.
        menu.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        View menu = getChildAt(1);
        getChildAt(0).layout(0, 0, width, b - t);
        // The menu sits just past the right edge and stays hidden until open() scrolls.
        menu.layout(width, 0, width + menu.getMeasuredWidth(), b - t);
    }
}
