package lt.jallebex.karolis.totemandroid.widgets;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnDragListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Objects;

import lt.jallebex.karolis.totemandroid.WorkspaceWidgetItem;
import lt.jallebex.karolis.totemandroid.activities.fragments.WorkspaceGridView;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidget;

/**
 * Editable widget layout. A touch picks the topmost widget and either resizes it via its resize
 * button or starts a drag. On drop, the widget is snapped to a 16dp grid.
 */
public class WorkspaceWidget extends RelativeLayout implements OnDragListener {

    private static final String TAG = "WorkspaceWidget";
    public WorkspaceGridView gridView = null;

    /**
     * How have we intercepted the movement?
     * this will determine on what action will be performed on view
     * e.g. if we have it to resize, then touch move will result to resize and not drag of view
     */
    private float dragOffsetX, dragOffsetY;
    private WorkspaceWidgetItem interceptedWidget;
    private boolean interceptedResize = false;
    private boolean editable;

    /**
     * Data for dimensions of the resize
     */
    private ResizeController resizeController = null;

    private onWorkspaceChangeListener changelistener;

    public WorkspaceWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnDragListener(this);
    }

    public void setOnWorkspaceChangeListener(onWorkspaceChangeListener e) {
        changelistener = e;
    }

    /**
     * Starts drag event and associates the ClipData to the ClipData listener
     * @param item            item/widget to move
     * @param dragOffsetx   touch offset x from border of ClipView pointing to center
     * @param dragOffsety   touch offset y from border of ClipViewer pointing to center
     * @return false if the workspace is not editable, true otherwise
     */
    public boolean startDrag(WorkspaceWidgetItem item, float dragOffsetx, float dragOffsety) {
        // A read-only workspace never starts drags.
        if(!editable){
            return false;
        }

        this.dragOffsetX = dragOffsetx;
        this.dragOffsetY = dragOffsety;

        //strings since there is no convenient way to pass objects(lists) in androids ClipData
        ClipData clipData = ClipData.newPlainText("model", Integer.toString(changelistener.getWidgets().indexOf(item)));
        // Item 1 is a widget id. Receivers require both items.
        clipData.addItem(new ClipData.Item("0"));

        View view = item.getView();
        // The shadow is offset so the finger keeps holding the same point of the widget.
        DragShadowBuilder shadowBuilder = new OffsetedDragShadowBuilder(view, dragOffsetx, dragOffsety);
        view.startDrag(clipData, shadowBuilder, item, 0);
        // Hidden while the shadow moves. dropReceive, or onDrag when the drag ends with no drop,
        // makes it visible again.
        view.setVisibility(INVISIBLE);
        changelistener.onStartMoveWidget(item.getWidget());
        return true;
    }
    /**
     * overloaded move -> starts the drag event at center of the associated Item
     */
    public boolean startDrag(WorkspaceWidgetItem item) {
        if (item.getView() == null) {
            Log.e(TAG, "Widget has no view attached");
            return false;
        }
        return startDrag(item,
                item.getView().getWidth() / 2,
                item.getView().getHeight() / 2);
    }

    /**
     * Intercept touch events, mostly to see if the widget itself was touched to find interceptedWidget
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Read-only mode never intercepts, but a down still notifies the listener.
        if(!editable){
            if(ev.getAction() == MotionEvent.ACTION_DOWN){
                changelistener.onWorkspaceTouch();
            }
            return false;
        }
        int action = ev.getAction();
        switch (action){
            case MotionEvent.ACTION_CANCEL:
                return false;
        }
        // Recomputed on every non-cancel event, so the target always matches the current touch.
        interceptedWidget = findWidgetfromPosition(ev.getX(), ev.getY());
        interceptedResize = false;
        if(interceptedWidget != null){
            //dimensions
            Rect itemDimensions = new Rect();
            Rect resizeBounds = new Rect();

            //dimensions of our button
            interceptedWidget.getView().getHitRect(itemDimensions);
            // Resize button bounds are in widget coordinates. The offset moves them into workspace
            // coordinates.
            interceptedWidget.resize_button.getHitRect(resizeBounds);
            //update to match coordinates in our view of widget
            resizeBounds.offset(itemDimensions.left, itemDimensions.top);
            if(resizeBounds.contains((int)ev.getX() , (int)ev.getY())){
                interceptedResize = true;
            }
        }
        // Intercepts only over a widget, so other touches reach the children.
        return interceptedWidget != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        //drags are restricted via clip data
        if(action == MotionEvent.ACTION_CANCEL){
            return false;
        }
        if(interceptedWidget == null){
            return false;
        }

        // A resize gesture stays here until up. Otherwise the event starts a drag, keeping the
        // touch offset inside the widget.
        if(interceptedResize){
            switch(action){
                case MotionEvent.ACTION_DOWN:
                    // Records the starting size and touch position.
                    resizeController = new ResizeController(WorkspaceWidget.this, interceptedWidget, ev);
                    break;
                case MotionEvent.ACTION_MOVE:{  //resize up to minimum allowed
                    if(resizeController != null){
                        resizeController.updateView(ev);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:{
                    if(resizeController != null){
                        View v = interceptedWidget.getView();
                        //calculate our way to TotemWidget scaled pixel settings
                        interceptedWidget.getWidget().setSizePx(v.getWidth(), v.getHeight(), gridView);

                        resizeController = null;
                        interceptedResize = false;
                    }
                    break;
                }
            }
            return true;
        }
        //view size size vs ours maybe there are abstract problems?
        return startDrag(interceptedWidget,
                ev.getX() - interceptedWidget.getView().getX(),
                ev.getY() - interceptedWidget.getView().getY());
    }

    /**
     * Returns the hit widget with the highest child index, which is drawn on top. Returns null as
     * soon as the point lies on any widget's settings or rotate button, so those buttons get the
     * touch.
     */
    private WorkspaceWidgetItem findWidgetfromPosition(float x, float y) {
        WorkspaceWidgetItem target = null;
        int target_order = -1;
        for (WorkspaceWidgetItem e : changelistener.getWidgets()) {
            Rect itemDimensions = new Rect();
            Rect settings_dimensions, rotate_dimensions;
            settings_dimensions = new Rect();
            rotate_dimensions = new Rect();

            //dimensions of our button
            e.getView().getHitRect(itemDimensions);
            e.settings_button.getHitRect(settings_dimensions);
            e.rotate_button.getHitRect(rotate_dimensions);

            //update to match coordinates in our view of widget
            settings_dimensions.offset(itemDimensions.left, itemDimensions.top);
            rotate_dimensions.offset(itemDimensions.left, itemDimensions.top);

            if(settings_dimensions.contains((int)x ,(int)y)){
                //at this point don't should't use any automated event, its up to settings
                return null;
            }
            if(rotate_dimensions.contains((int)x, (int)y)){
                return null;
            }

            if (!itemDimensions.contains((int) x, (int) y)) {
                continue;
            }

            int current_order = WorkspaceWidget.this.indexOfChild(e.getView());
            // On ties the earlier item stays. Only a strictly higher child index replaces it.
            if (target != null && target_order >= current_order) {
                continue;
            }
            target = e;
            target_order = current_order;
        }
        return target;
    }

    /**
     * @return false if we don't accept the DragEvent true otherwise
     */
    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        if(!editable){
            Log.d(TAG, "not accepting as im not editable");
            return false;
        }
        if(dragEvent.getAction() == DragEvent.ACTION_DROP) {
            dropReceive(view, dragEvent);
        }
        // Released where nothing took the drop, or cancelled: the widget shows again where it was.
        if(dragEvent.getAction() == DragEvent.ACTION_DRAG_ENDED && !dragEvent.getResult()) {
            WorkspaceWidgetItem item = (WorkspaceWidgetItem) dragEvent.getLocalState();
            item.getView().setVisibility(VISIBLE);
            changelistener.onStopMoveWidget(item.getWidget());
        }

        // Accepting every event keeps drag events coming. Only a drop, or an end with no drop,
        // changes anything.
        return true;
    }

    void dropReceive(View view, DragEvent dragEvent){
        if(!editable){
            return;
        }
        if(dragEvent.getClipData().getItemCount() < 2){
            Log.e(TAG, "invalid ClipData received");
            return;
        }

        // Both items must be numeric text, or parseInt throws.
        int widget_idx = Integer.parseInt(dragEvent.getClipData().getItemAt(0).getText().toString());
        int widget_id = Integer.parseInt(dragEvent.getClipData().getItemAt(1).getText().toString());
        if(widget_idx < 0){
            Log.d(TAG, "creating new model " + widget_idx + " " + widget_id);
        }

        // A negative index means the dragged item was not in the list, so nothing is placed.
        if(widget_idx < 0){
            Log.e(TAG, "FAiled to addWidget: " + widget_idx);
            return;
        }
        if(changelistener == null){
            Log.e(TAG, "change listener unregistered bailing out");
            return;
        }

        // The index is only valid if the list has not been reordered since startDrag.
        WorkspaceWidgetItem targetItem = changelistener.getWidgets().get(widget_idx);
        ViewGroup.MarginLayoutParams layoutParams = targetItem.getMargin();

        //snapping behaviour, transform to nearest grid position snapping algorithm
        float density = getResources().getDisplayMetrics().density;
        Objects.requireNonNull(gridView);
        // One grid cell is 16dp in pixels. For example, density 2 gives 32px.
        float gridWidth = density * gridView.cellSizeDP;

        int targetDropWidth = view.getWidth();
        int targetDropHeight = view.getHeight();
        // Sizes exclude margins, so clamping works on the visible content.
        int targetWidth = targetItem.getView().getWidth() - layoutParams.rightMargin - layoutParams.leftMargin;
        int targetHeight = targetItem.getView().getHeight() - layoutParams.topMargin - layoutParams.bottomMargin;

        //substracting dropOffset, measured from the widget's frame
        float x = dragEvent.getX() - dragOffsetX;
        float y = dragEvent.getY() - dragOffsetY;
        //remove margins from drop position: the content starts one margin inside the frame
        x += layoutParams.leftMargin;
        y += layoutParams.topMargin;

        //snappin pos
        x = Math.round(x / gridWidth) * gridWidth + gridView.edgeOffsetX;
        y = Math.round(y / gridWidth) * gridWidth + gridView.edgeOffsetY;

        //bound the view of grid itself (from half of the border to half of the edge
        if(x < gridView.edgeOffsetX){
            x = gridView.edgeOffsetX;
        }
        if(y < gridView.edgeOffsetY){
            y = gridView.edgeOffsetY;
        }
        // The right and bottom clamps run last, so they win when the widget is larger than the
        // area.
        if(x + targetWidth > targetDropWidth - gridView.edgeOffsetX){
            x = (targetDropWidth - gridView.edgeOffsetX) - targetWidth;
        }
        if(y + targetHeight > targetDropHeight- gridView.edgeOffsetY){
            y = (targetDropHeight - gridView.edgeOffsetY) - targetHeight;
        }

        //add our margins
        x -= layoutParams.leftMargin;
        y -= layoutParams.topMargin;

        // Snapping and clamping were done on the content. The stored position includes the margin.
        targetItem.setPositionPx(x, y, gridView);
        targetItem.setEditMode(editable);

        //again if it is in foreground for extra layout and all we restore it
        targetItem.getView().bringToFront();
        targetItem.getView().setVisibility(VISIBLE);

        changelistener.onStopMoveWidget(targetItem.getWidget());
    }

    /**
     * Returns the listener's code, or -1 when no listener is set.
     */
    public int addWidget(TotemWidget e) {
        int code;
        if (changelistener != null) {
            code = changelistener.onAddedWidget(e);
        } else {
            Log.e(TAG, "unregistered listener for events");
            code = -1;
        }
        return code;
    }

    /**
     * Sets the the ability to crate, destroy and change as well
     */
    public void setEditable(boolean rw) {
        editable = rw;
    }

    public interface onWorkspaceChangeListener {
        void onRemovedWidget(TotemWidget widget);
        void onStartMoveWidget(TotemWidget widget);
        void onStopMoveWidget(TotemWidget widget);
        List<WorkspaceWidgetItem> getWidgets();
        void onSettingsRequestedWidget(TotemWidget widget);
        void onSignal(String topic, String signal);
        int onAddedWidget(TotemWidget widget);
        void onWorkspaceTouch();
    }

    /**
     * Resizes from the initial layout size plus the finger's travel, snapped to the grid and never
     * below the widget's minimum size in grid cells.
     */
    private class ResizeController{
        private WorkspaceWidgetItem widget;
        private WorkspaceWidget workspaceWidget;

        private int initHeight, initWidth;
        private float initViewX, initViewY;
        private float initX, initY;
        ResizeController(WorkspaceWidget workspaceWidget, WorkspaceWidgetItem widget,MotionEvent ev){
            this.workspaceWidget =  workspaceWidget;

            this.widget = widget;
            View view = widget.getView();

            // Resized widget is drawn over its neighbours.
            view.bringToFront();
            initHeight = view.getLayoutParams().height;
            initWidth = view.getLayoutParams().width;
            initX = ev.getX();
            initY = ev.getY();
            initViewX = view.getX();
            initViewY = view.getY();
        }

        void updateView(MotionEvent ev) {
            float density = WorkspaceWidget.this.getResources().getDisplayMetrics().density;
            Objects.requireNonNull(workspaceWidget.gridView);
            float gridWidth = density * workspaceWidget.gridView.cellSizeDP;

            float x = ev.getX();
            float y = ev.getY();

            // Minimum size is in grid cells. For example, 2 cells at 32px gives 64px.
            float minWidth = widget.getWidget().getMinSize().getWidth() * gridWidth;
            float minHeight = widget.getWidget().getMinSize().getHeight() * gridWidth;

            View v = widget.getView();
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

            // Example: initial 128px plus 40px of travel gives 168. round(168/32)=5, so the width
            // becomes 160px.
            float layoutWidth = initWidth + Math.round(x - initX);
            float layourHeight = initHeight + Math.round(y - initY);

            //dont care what it was before, snap it to predefined grid

            layoutWidth = Math.round(layoutWidth/gridWidth) * gridWidth;
            layourHeight = Math.round(layourHeight/gridWidth) * gridWidth;



            layoutParams.width = (int) Math.max(layoutWidth, minWidth);
            layoutParams.height = (int) Math.max(layourHeight, minHeight);
            v.setLayoutParams(layoutParams);
        }

    }
}
