/*
 * Builds the on-screen item for one TotemWidget inside a workspace container and relays its
 * events. The constructor creates a fresh widget of the given widget's concrete class through that
 * class's constructor taking a TotemWidget. It then asks the new widget for its view, registers
 * itself as the widget's signal listener, wires the edit, rotate and resize buttons, adds the view
 * to the wrapper and places it at the widget's stored position. Widget signals and settings clicks
 * go to the WorkspaceWidgetInterface given to setOnWorkspaceWidgetEventListener, and are dropped
 * until one is set. setEditMode shows or hides the three buttons, and setPositionPx moves both the
 * model and the view.
 */
package lt.jallebex.karolis.totemandroid;

import android.content.Context;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.google.android.material.button.MaterialButton;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import lt.jallebex.karolis.totemandroid.activities.WorkspaceWidgetInterface;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidget;

public class WorkspaceWidgetItem implements View.OnClickListener, TotemWidgetSignal {
    private static final String TAG = WorkspaceWidgetItem.class.getSimpleName();

    private TotemWidget w;
    private View v;
    public MaterialButton resize_button, rotate_button, settings_button;
    public TextView widgetName;

    private WorkspaceWidgetInterface listener;

    private static LayoutInflater inflater;
    public boolean isActive = false;

    public WorkspaceWidgetItem(HashMap<String, Integer> typeToIdMap,
                               final TotemWidget widget, ViewGroup wrapper, ContextThemeWrapper context) {
        if (widget == null) {
            throw new RuntimeException("Failed to instantiate workspace widget Item");
        }

        Class totemWidgetClass;
        Constructor totemWidgetConstructor = null;

        totemWidgetClass = widget.getWidgetClass();

        // If the class has no constructor taking a TotemWidget, or creating the instance fails,
        // the constructor logs and returns early with the widget and view still null. setEditMode
        // and setPositionPx check for that.
        try {
            totemWidgetConstructor = totemWidgetClass.getDeclaredConstructor(new Class[]{TotemWidget.class});
        } catch (NoSuchMethodException e1) {
            Log.e(TAG, "no constructor!");
            return;
        }

        try {
            w = (TotemWidget) totemWidgetConstructor.newInstance(widget);
        } catch (InstantiationException e) {
            Log.e(TAG, "Failed to get instanse of totemwidget child");

            return;
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Illegal access");
            return;
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Invocation target failed");
            return;
        }

        // The inflater is static, so it is fetched from the wrapper's context only for the first
        // item created.
        if (inflater == null) {
            inflater = (LayoutInflater) wrapper.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        this.v = this.w.getView(wrapper, context);

        // hooking up actual handlers
        this.w.setListener(this);

        // updating all necessary items
        settings_button = v.findViewById(R.id.layout_widget_root_child_edit_button);
        rotate_button = v.findViewById(R.id.layout_widget_root_child_rotate_button);
        resize_button = v.findViewById(R.id.layout_widget_root_child_resize_button);

        final RotateLayout widgetContainer = v.findViewById(R.id.layout_widget_root_child_layout);

        // Restores the rotation saved in the widget before the rotate button can change it.
        widgetContainer.setAngle(w.rotation);

        settings_button.setOnClickListener(this);

        rotate_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currAngle = widgetContainer.getAngle();

                // Each press turns the container 90 degrees back and stores the new angle in the
                // widget. An angle of 0 is first treated as 360 so the result stays in 0..270: 0
                // becomes 270, then 180, then 90, then 0 again.
                if (currAngle == 0) {
                    currAngle = 360;
                }

                widgetContainer.setAngle(currAngle - 90);
                w.rotation = currAngle - 90;
            }
        });

        this.widgetName = v.findViewById(R.id.layout_widget_root_child_name);

        wrapper.addView(this.v);

        this.v.setX(this.w.getPositionX(wrapper));
        this.v.setY(this.w.getPositionY(wrapper));
    }

    @Override
    public void onSignalSent(String topic, String value, boolean isActive) {
        if (this.listener == null) {
            return;
        }

        // isActive is updated only when a listener exists, because the early return above skips it
        // otherwise.
        this.isActive = isActive;
        this.listener.onSignal(this, topic, value);
    }

    public void setOnWorkspaceWidgetEventListener(WorkspaceWidgetInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (this.listener == null) {
            Log.d(TAG, "no listener!");
            return;
        }

        this.listener.onSettingsClicked(this);
    }

    public View getView() {
        return this.v;
    }

    /**
     * Returns the rotating container's layout parameters as margin parameters. The cast requires
     * its parent to use MarginLayoutParams.
     */
    public ViewGroup.MarginLayoutParams getMargin() {
        View widgetContainer = v.findViewById(R.id.layout_widget_root_child_layout);

        return (ViewGroup.MarginLayoutParams) widgetContainer.getLayoutParams();
    }

    public void setEditMode(boolean state) {
        // Any missing view or button makes this a no-op, which covers an item whose widget could
        // not be created.
        if (v == null) {
            return;
        }

        if (settings_button == null) {
            return;
        }

        if (rotate_button == null) {
            return;
        }

        if (resize_button == null) {
            return;
        }

        if (widgetName == null) {
            return;
        }

        Animation a = AnimationUtils.loadAnimation(v.getContext(), R.anim.appear);
        Animation b = AnimationUtils.loadAnimation(v.getContext(), R.anim.dissapear);

        // The settings button's visibility before the change stands for all three buttons.
        // Animations run only on a real switch between shown and hidden, not when that state is
        // already reached.
        int currentVisibility = settings_button.getVisibility();

        if (state) {
            settings_button.setVisibility(View.VISIBLE);
            settings_button.setElevation(4);
            rotate_button.setVisibility(View.VISIBLE);
            rotate_button.setElevation(4);
            resize_button.setVisibility(View.VISIBLE);
            resize_button.setElevation(4);

            if (currentVisibility != View.VISIBLE) {
                settings_button.startAnimation(a);
                rotate_button.startAnimation(a);
                resize_button.startAnimation(a);
            }
        } else {
            if (currentVisibility != View.GONE) {
                settings_button.startAnimation(b);
                rotate_button.startAnimation(b);
                resize_button.startAnimation(b);
            }

            settings_button.setVisibility(View.GONE);
            rotate_button.setVisibility(View.GONE);
            resize_button.setVisibility(View.GONE);
        }
    }

    public TotemWidget getWidget() {
        return this.w;
    }

    public void setPositionPx(float posx, float posy, View view) {
        if (this.w == null) {
            Log.e(TAG, "widget is NULL");
            return;
        }

        // The widget records the new position first, and the view is then moved to the same pixel
        // coordinates.
        this.w.setPositionPx(posx, posy, view);
        v.setX(posx); // redrawing new position
        v.setY(posy);
    }
}
