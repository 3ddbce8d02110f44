/*
 * Small stand-in for the ColorSlider library, written for this project from its callers.
 */
package com.github.naz013.colorslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar of colour cells. Touching or dragging over a cell selects it, draws a marker
 * around it and tells the listener.
 */
public class ColorSlider extends View {

    /**
     * Called when the user touches a different colour cell.
     */
    public interface OnColorSelectedListener {
        void onColorChanged(int position, int color);
    }

    private static final int[] COLORS = {
            Color.RED, 0xFFFF8000, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, 0xFF8000FF, Color.WHITE
    };

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private OnColorSelectedListener listener;
    private int selectedPosition = -1;
    /**
     * Kept apart from the position, so a colour set by selectColor that is not in the bar is
     * still returned by getSelectedColor.
     */
    private int selectedColor = COLORS[0];

    public ColorSlider(Context context) {
        this(context, null);
    }

    public ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3 * density);
        markerPaint.setColor(Color.DKGRAY);
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the cell with exactly this colour, or no cell if the bar has no such colour. The
     * listener is not called.
     */
    public void selectColor(int color) {
        selectedColor = color;
        selectedPosition = -1;
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) {
                selectedPosition = i;
                break;
            }
        }
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (COLORS.length * 32 * density), widthMeasureSpec);
        int height = resolveSize((int) (40 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = markerPaint.getStrokeWidth();
        float cell = (getWidth() - 2 * inset) / COLORS.length;
        float top = inset * 2;
        float bottom = getHeight() - inset * 2;
        for (int i = 0; i < COLORS.length; i++) {
            fillPaint.setColor(COLORS[i]);
            canvas.drawRect(inset + i * cell, top, inset + (i + 1) * cell, bottom, fillPaint);
        }
        if (selectedPosition >= 0) {
            // The marker is a frame a little larger than the selected cell.
            float left = inset + selectedPosition * cell;
            canvas.drawRect(left - inset / 2, inset / 2, left + cell + inset / 2,
                    getHeight() - inset / 2, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through
            case MotionEvent.ACTION_MOVE:
                int position = (int) (event.getX() * COLORS.length / Math.max(getWidth(), 1));
                position = Math.max(0, Math.min(position, COLORS.length - 1));
                if (position != selectedPosition) {
                    selectedPosition = position;
                    selectedColor = COLORS[position];
                    invalidate();
                    if (listener != null) {
                        listener.onColorChanged(position, selectedColor);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
