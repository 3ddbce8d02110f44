/*
 * Turns touches into joystick movement of a single centred child view. A touch-down anywhere in
 * the frame is intercepted, and its offset from the frame centre moves the child by translation,
 * clamped to a circle. The clamped offset is reported to a JoystickWidgetListener as values from 0
 * to 1. A drag runs onDragStart, then onDrag for each move, then onDragStop on release or cancel,
 * which eases the child back; draggedChild is set only in between. Disabling an axis freezes the
 * child on it, but the listener still gets both axes.
 */
package lt.jallebex.karolis.totemandroid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

public class JoystickWidget extends FrameLayout {
    private View draggedChild;
    private static final Interpolator STICK_INTERPOLATION = new DecelerateInterpolator();

    //first touch on widget is only valid touch
    private boolean firstTouch = true;
    private boolean x_enabled, y_enabled;

    private float centerX, centerY;
    JoystickWidgetListener listener;

    public JoystickWidget(Context context) {
        this(context, null);
    }

    public JoystickWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        x_enabled = true;
        y_enabled = true;
    }

    public void enableX(boolean enable){
        x_enabled = enable;
    }

    public void enableY(boolean enable){
        y_enabled = enable;
    }

    public void setMoveListener(JoystickWidgetListener e){
        listener = e;
    }

    private void onDrag(float x, float y) {
        float scale = 1.1f;
        // Largest distance the stick may travel from centre; e.g. frame 200 wide, stick 50 wide:
        // 100 - 25 * 1.1 = 72.5 pixels.
        float radius = getWidth() / 2 - draggedChild.getWidth() / 2 * scale;
        float dist = (float) Math.sqrt(x * x + y * y);
        float a = (float) Math.atan2(y, x);
        // Offsets beyond the circle are pulled back along the same angle onto its edge; e.g.
        // radius 72.5 and offset (100, 0) becomes (72.5, 0).
        if (dist > radius) {
            x = (float) Math.cos(a) * radius;
            y = radius * (float) Math.sin(a);
        }
        if(x_enabled) draggedChild.setTranslationX(x);
        if(y_enabled) draggedChild.setTranslationY(y);
        y = -y; // in joy stick Y down is positive but in drawing code its negative
        if (listener != null) {
            //normalized -1 < 1
            x = (x) / java.lang.Math.abs(radius);
            y = (y) / java.lang.Math.abs(radius);
            // Dividing by the radius gives -1..1 per axis and (v + 1) / 2 maps that to 0..1, so
            // the centre reports 0.5 and a full push right reports x = 1; after the flip above,
            // dragging up gives y above 0.5.
            listener.onDragged((x + 1f) / 2f, (y + 1f) / 2f);
        }
    }

    private void onStartDragDetect(float x, float y){
        if(listener != null) {
            listener.onStartedDrag(x,y);
        }
    }

    private void onStopDragDetect(){
        if(listener != null){
            listener.onStoppedDrag();
        }
    }
    private void onDragStart(float x, float y) {
        onStartDragDetect(x,y);

        // addView keeps at most one child, so index 0 is the stick; cancelling its return
        // animation first stops it from overriding the translation onDrag sets.
        View child = getChildAt(0);
        child.animate().cancel();
        draggedChild = child;
        onDrag(x, y);
    }

    private void onDragStop() {
        View child = draggedChild;
        // Zero translation is the centre because children get centre gravity from the layout-param
        // methods below.
        child.animate().translationX(0).translationY(0).setInterpolator(STICK_INTERPOLATION).start();
        onStopDragDetect();
        draggedChild = null;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2.f;
        centerY = h / 2.f;
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if(!isEnabled()){
            return false;
        }
        float cx, cy;
        int pointerIndex;
        // getAction is compared unmasked, so any other action code, such as a second pointer going
        // down, falls through to return false.
        switch (action) {
            case MotionEvent.ACTION_DOWN:{
                // Only the first touch-down after a release starts a drag; up or cancel sets
                // firstTouch back to true.
                if(firstTouch){
                    firstTouch = false;
                    pointerIndex = ev.findPointerIndex(ev.getPointerId(0));
                    cx = ev.getX(pointerIndex);
                    cy = ev.getY(pointerIndex);
                    onDragStart(cx - centerX, cy - centerY);
                    return true;
                }
                //we should of gotten this already didnt we?
                return false;

            }
            case MotionEvent.ACTION_MOVE: {
                pointerIndex = ev.findPointerIndex(ev.getPointerId(0));
                cx = ev.getX(pointerIndex);
                cy = ev.getY(pointerIndex);
                onDrag(cx - centerX, cy - centerY);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onDragStop();
                firstTouch = true;
                return true;
        }
        return false;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if(!isEnabled()){
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:{
                // Claiming every touch-down routes the whole gesture to onTouchEvent instead of
                // the child.
                return true;
            }
        }
        return false;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Extra children are dropped silently, keeping getChildAt(0) the stick.
        if (getChildCount() > 0)
            return;
        super.addView(child, index, params);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        LayoutParams params = new LayoutParams(getContext(), attrs);
        params.gravity = Gravity.CENTER;
        return params;
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    @Override
    protected  ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p){
        LayoutParams params = new LayoutParams(p);
        params.gravity = Gravity.CENTER;
        return params;
    }
}
