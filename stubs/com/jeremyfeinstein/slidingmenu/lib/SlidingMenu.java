// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu): a menu
// behind the activity's content that the content slides off to show, by toggle or by dragging.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private int mode = LEFT;
    private int touchModeAbove;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private float fadeDegree;
    private float scrollScale = 0.33f;
    /** How far the menu is open, 0 (closed) to 1 (showing). */
    private float openFraction;
    private boolean showing;
    private ValueAnimator animator;
    private final int touchSlop;
    private float downX;
    private float downFraction;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    /**
     * Any mode but LEFT acts as right here; the library throws IllegalStateException unless mode
     * is LEFT, RIGHT or LEFT_RIGHT.
     */
    public void setMode(int mode) {
        this.mode = mode;
        applyPosition();
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        applyPosition();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        applyPosition();
    }

    public void setBehindScrollScale(float scale) {
        scrollScale = scale;
        applyPosition();
    }

    /**
     * Used as the shadow on either side here; in the library it shades only the right menu in
     * LEFT_RIGHT mode.
     */
    public void setSecondaryShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    /** Moves the activity's content (SLIDING_CONTENT) above the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (parent.getChildCount() > 0) {
            View content = parent.getChildAt(0);
            parent.removeViewAt(0);
            above.addView(content);
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, behind, true);
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void toggle(boolean animate) {
        showing = !showing;
        slideTo(showing ? 1f : 0f, animate);
    }

    private void slideTo(float target, boolean animate) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            openFraction = target;
            applyPosition();
            return;
        }
        animator = ValueAnimator.ofFloat(openFraction, target);
        animator.setDuration((long) (250 * Math.abs(target - openFraction)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                openFraction = (Float) animation.getAnimatedValue();
                applyPosition();
            }
        });
        animator.start();
    }

    private int menuWidth() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, width - behindOffset);
    }

    private void applyPosition() {
        int menuWidth = menuWidth();
        int side = mode == LEFT ? 1 : -1;
        above.setTranslationX(side * openFraction * menuWidth);
        behind.setTranslationX(-side * (1 - openFraction) * menuWidth * scrollScale);
        behind.setAlpha(1 - fadeDegree * (1 - openFraction));
        behind.setVisibility(openFraction > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        behind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - behindOffset), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int menuWidth = menuWidth();
        int menuLeft = mode == LEFT ? 0 : behindOffset;
        behind.layout(menuLeft, 0, menuLeft + menuWidth, bottom - top);
        applyPosition();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow != null && shadowWidth > 0 && openFraction > 0) {
            int edge = (int) above.getX() + (mode == LEFT ? 0 : above.getWidth());
            int l = mode == LEFT ? edge - shadowWidth : edge;
            shadow.setBounds(l, 0, l + shadowWidth, getHeight());
            shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downFraction = openFraction;
                dragging = false;
                // A tap on the content beside the open menu closes it.
                return showing && isOnContent(ev.getX());
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && canDragFrom(downX, dx) && Math.abs(dx) > touchSlop) {
                    dragging = true;
                }
                return dragging;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int menuWidth = menuWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downFraction = openFraction;
                return showing || canDragFrom(downX, 0);
            case MotionEvent.ACTION_MOVE:
                if (menuWidth > 0) {
                    float delta = (ev.getX() - downX) / menuWidth * (mode == LEFT ? 1 : -1);
                    openFraction = Math.max(0f, Math.min(1f, downFraction + delta));
                    if (Math.abs(ev.getX() - downX) > touchSlop) {
                        dragging = true;
                    }
                    applyPosition();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag past halfway opens the menu; a tap on the content closes it.
                showing = dragging && openFraction > 0.5f;
                slideTo(showing ? 1f : 0f, true);
                dragging = false;
                return true;
        }
        return false;
    }

    private boolean isOnContent(float x) {
        float contentLeft = above.getX();
        return x >= contentLeft && x < contentLeft + above.getWidth();
    }

    /** Open, a drag either way from the content; closed, only one toward the menu's side. */
    private boolean canDragFrom(float x, float dx) {
        if (showing) {
            return isOnContent(x);
        }
        // Closed, only full-screen mode starts a drag here; the library's margin mode also opens
        // from the edge.
        return touchModeAbove == TOUCHMODE_FULLSCREEN && (mode == LEFT ? dx >= 0 : dx <= 0);
    }
}
