package lt.jallebex.karolis.totemandroid.activities.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout that shows one sheet view at its bottom. showWithSheetView adds the view and makes the
 * layout visible; dismissSheet removes it, hides the layout and calls the dismissed listeners.
 */
public class BottomSheetLayout extends FrameLayout {
    private static final int ANIMATION_DURATION = 250;

    private View sheetView = null;
    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the view at the bottom and slides it in. A sheet already shown is replaced.
     */
    public void showWithSheetView(View view) {
        if (sheetView != null) {
            removeView(sheetView);
        }
        sheetView = view;

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        LayoutParams params;
        if (lp instanceof MarginLayoutParams) {
            // Keeps the size and margins the view was inflated with.
            params = new LayoutParams((MarginLayoutParams) lp);
        } else if (lp != null) {
            params = new LayoutParams(lp);
        } else {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.BOTTOM;
        addView(view, params);
        setVisibility(View.VISIBLE);

        // Starts below the bottom edge; getHeight is 0 before the first layout, then no slide.
        view.setTranslationY(getHeight());
        view.animate().translationY(0).setDuration(ANIMATION_DURATION);
    }

    /**
     * Does nothing when no sheet is shown, so the listeners run once per shown sheet.
     */
    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        sheetView.animate().cancel();
        removeView(sheetView);
        sheetView = null;
        setVisibility(View.INVISIBLE);

        // A copy, so a listener may add listeners while being called.
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    /**
     * While a sheet is shown, touches its views leave unhandled stop here, so they do not reach
     * the views below. A touch above the sheet dismisses it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sheetView == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() < sheetView.getY()) {
            dismissSheet();
        }
        return true;
    }
}
