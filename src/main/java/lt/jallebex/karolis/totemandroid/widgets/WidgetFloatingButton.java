/*
 * A floating button that doubles as a removal target in drag and drop. While any drag is in
 * progress it rotates 45° and plays a popup animation, and when the drag ends or drops it rotates
 * back. On a drop it parses the first clip item's text as an index and passes it to the
 * ViewRemovalSignal. addState records which look is showing, so repeated drag events don't restart
 * the animations.
 */
package lt.jallebex.karolis.totemandroid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.View.OnDragListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import lt.jallebex.karolis.totemandroid.R;

public class WidgetFloatingButton extends FloatingActionButton implements OnDragListener{
    public static final String TAG = "WidgetFloatingButton";

    private ViewRemovalSignal signal;
    private boolean addState;
    public WidgetFloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnDragListener(this);
        addState = true;
    }

    public void setRemovalListener(ViewRemovalSignal removal){
        signal = removal;
    }

    public void setToRemoveWidget(){
        // Location events arrive continuously during a drag; without this guard each would restart
        // the rotation and popup.
        if(!addState)
            return;
        addState = false;
        ViewCompat.animate(WidgetFloatingButton.this)
                .setStartDelay(100)
                .rotation(45f)
                .setDuration(400)
                .setInterpolator(new OvershootInterpolator(10.f))
                .start();
        Animation popup = AnimationUtils.loadAnimation(getContext(), R.anim.popup);
        popup.setInterpolator(new LinearInterpolator());
        popup.setRepeatMode(Animation.REVERSE);
        WidgetFloatingButton.this.startAnimation(popup);
    }

    public void setToAddWidget(){
        if(addState)
            return;
       addState = true;
        ViewCompat.animate(this)
                .rotation(0.0f)
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator(10.f))
                .start();
    }

    @Override
    public boolean onDrag(View v, DragEvent dragEvent) {
        if(dragEvent.getAction() == DragEvent.ACTION_DRAG_ENDED
        || dragEvent.getAction() == DragEvent.ACTION_DROP){
            setToAddWidget();
        }else {
            setToRemoveWidget();
        }
        //only a drop carries data to act on
        if(!(dragEvent.getAction() == DragEvent.ACTION_DROP)){
            // Returning true, including for the drag start, keeps this view receiving later events
            // such as the drop.
            return true;
        }
        if(signal == null){
            // With no removal listener the drop is refused.
            return false;
        }
        // The clip data built by WorkspaceWidget.startDrag carries the widget index followed by a
        // second item; fewer than two items rejects the drop.
        if(dragEvent.getClipData().getItemCount() < 2){
            Log.e(TAG, "invalid ClipData received");
            return false;
        }
        int widget_idx = Integer.parseInt(dragEvent.getClipData().getItemAt(0).getText().toString());
        signal.onRemoval(widget_idx);
        return true;
    }
}
