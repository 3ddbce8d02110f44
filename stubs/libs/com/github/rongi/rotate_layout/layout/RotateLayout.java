/*
 * Small stand-in for the RotateLayout library, written for this project from its callers.
 */
package com.github.rongi.rotate_layout.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows its child turned by a multiple of 90 degrees. For 90 and 270 the child is measured with
 * width and height swapped, laid out centred and rotated about its centre with setRotation, so
 * touches reach it through the normal rotated-view dispatch.
 */
public class RotateLayout extends ViewGroup {
    private int angle = 0;

    public RotateLayout(Context context) {
        super(context);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The angle is rounded to a multiple of 90 and kept in 0..270, so -90 and 270 are the same.
     */
    public void setAngle(int newAngle) {
        int a = Math.round(newAngle / 90f) * 90;
        a = ((a % 360) + 360) % 360;
        if (a == angle) {
            return;
        }
        angle = a;
        requestLayout();
        invalidate();
    }

    public int getAngle() {
        return angle;
    }

    private boolean isSideways() {
        return angle == 90 || angle == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The child sees the specs swapped when it is turned sideways.
        int childWidthSpec = isSideways() ? heightMeasureSpec : widthMeasureSpec;
        int childHeightSpec = isSideways() ? widthMeasureSpec : heightMeasureSpec;
        int w = 0, h = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = child.getLayoutParams();
            child.measure(getChildMeasureSpec(childWidthSpec, 0, lp.width),
                    getChildMeasureSpec(childHeightSpec, 0, lp.height));
            w = Math.max(w, child.getMeasuredWidth());
            h = Math.max(h, child.getMeasuredHeight());
        }
        if (isSideways()) {
            int t = w;
            w = h;
            h = t;
        }
        w = Math.max(w, getSuggestedMinimumWidth());
        h = Math.max(h, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            int left = (width - cw) / 2;
            int top = (height - ch) / 2;
            child.layout(left, top, left + cw, top + ch);
            // Rotation pivots on the child centre, which is also the centre of this layout.
            child.setPivotX(cw / 2f);
            child.setPivotY(ch / 2f);
            child.setRotation(angle);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
