/*
 * A ListView of addable widgets that turns a press on one of its rows into a drag request. It
 * listens to its own touches. On ACTION_DOWN it maps the screen point into the list and finds the
 * visible row whose hit rectangle contains it. It takes the matching adapter item as a TotemWidget
 * and passes it, with the touch's view coordinates, to the editor_addWidgetEventListener.
 */
package lt.jallebex.karolis.totemandroid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import lt.jallebex.karolis.totemandroid.activities.WidgetListAdapter;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidget;

public class editor_addWidgetList extends ListView implements View.OnTouchListener {
    private static final String TAG = editor_addWidgetList.class.getSimpleName();
    private editor_addWidgetEventListener listener;

    public editor_addWidgetList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Only an adapter whose class is exactly WidgetListAdapter is accepted. Subclasses and
        // other adapters are logged and ignored, and the current adapter stays in place.
        if (adapter.getClass() != WidgetListAdapter.class) {
            Log.e(TAG, "Invalid input class");
            return;
        }

        super.setAdapter(adapter);
    }

    public void setEventListener(editor_addWidgetEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Every event other than ACTION_DOWN is reported as handled here with no further work.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }

        // we cannot really get what view we clicked like this. We need to filter the events and pick up the right one
        Rect bounds = new Rect();

        ListView lst = this.findViewById(R.id.layout_addwidget_sheet_list);

        if (lst == null) {
            Log.e(TAG, "failed to find list!");
            return false;
        }

        TotemWidget tw = null;

        int childCount = lst.getChildCount();

        int[] listPosition = new int[2];

        // location of the listview&bottomsheet on the screen may account for status bar height or other screen obfuscators
        lst.getLocationOnScreen(listPosition);

        int selectedX = (int) event.getRawX();
        int selectedY = (int) event.getRawY();

        // Raw coordinates are screen-based while hit rectangles are relative to the list, so the
        // list's screen position is subtracted. With the list at y=600, a touch at raw y=750 is
        // tested at y=150.
        selectedX -= listPosition[0]; // subtract obfuscation offsets
        selectedY -= listPosition[1];

        for (int i = 0; i < childCount; i++) {
            View v = lst.getChildAt(i);

            v.getHitRect(bounds);

            if (bounds.contains(selectedX, selectedY)) {
                tw = (TotemWidget) this.getAdapter().getItem(i);
                break;
            }
        }

        if (tw == null) {
            Log.e(TAG, "failed to find child element to be dragged");
            return false;
        }

        if (this.listener != null) {
            this.listener.onRequestWidgetDrag(tw, event.getX(), event.getY());
        }

        return true;
    }
}
