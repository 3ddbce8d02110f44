/*
 * Builds a push-button widget that publishes one value to each enabled destination topic on press
 * and another on release. getWidgetView inflates a layout and shows either an icon button or a
 * text button, and both are wired to onTouch on this object. onTouch switches the pressed look,
 * then sends the top value on press or the clamped bottom value on release through the shared
 * listener.
 */
package lt.jallebex.karolis.totemandroid.totemwidgets;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.ImageViewCompat;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemSetting;

public class TotemWidgetButton extends TotemWidget implements View.OnTouchListener {
    private static final String TAG = "TotemWidgetButton";

    /**
     * Icon value meaning no icon was chosen; getWidgetView shows the text button when the Icon
     * setting equals it or is empty.
     */
    private static final String defIcon = "text";
    public TotemWidgetButton() {
        this(null);
        // Registers an Intensity integer defaulting to 100, which getIntensity reads, and an Icon
        // defaulting to the no-icon value.
        setWidgetConfig(8, 4, R.drawable.button_widget,
                new TotemSetting[] {
                        new TotemSetting("Intensity", "100", TotemSetting.Type.TYPE_INT),
                        new TotemSetting("Icon", defIcon, TotemSetting.Type.TYPE_ICON)
                }
        );
    }

    public TotemWidgetButton(TotemWidget w){
        super(w);
    }

    @Override
    public View getWidgetView(ViewGroup parent, ContextThemeWrapper context) {
        grabInflater(parent);
        View view = inflater.inflate(R.layout.layout_widget_button, parent, false);
        TotemSetting iconSetting = settings.get("Icon");
        // An icon is used only when the setting exists and is neither the text marker nor empty;
        // its value is looked up as a drawable name in the app package.
        if(iconSetting != null && !iconSetting.getValue().equals(defIcon) && !iconSetting.getValue().isEmpty()){
            ImageButton button = view.findViewById(R.id.layout_widget_button_image);
            button.setOnTouchListener(this);
            button.setImageResource(context.getResources().getIdentifier(iconSetting.getValue(), "drawable", context.getPackageName()));
            button.setVisibility(View.VISIBLE);
        } else {
            // The fallback text button is labelled with the widget name, and both branches attach
            // this object so either view reaches onTouch.
            AppCompatButton button = view.findViewById(R.id.layout_widget_button_compat);
            button.setOnTouchListener(this);
            button.setText(getName());
            button.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Without a listener the touch returns false right after the click, so nothing is sent and
        // the pressed look is never applied.
        view.performClick();
        if(listener == null)
            return false;

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            view.setBackgroundResource(R.drawable.widget_background_pressed);
            if(view instanceof ImageButton){
                ImageViewCompat.setImageTintList((ImageView) view, ColorStateList.valueOf(Color.parseColor("#AEAEAE")));
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            view.setBackgroundResource(R.drawable.widget_background);
            if(view instanceof ImageButton){
                ImageViewCompat.setImageTintList((ImageView) view, ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
            }
        } else {
            // Any other action, such as a move while held, is consumed here without changing the
            // look or sending anything.
            return true;
        }

        // A cancel reaches this loop with no message, so it restores the look but sends nothing to
        // any destination.
        for (TotemDestination d: getDestinations().getAll()) {
            if (d.getDestinationTopic() == null || !d.isEnabled())
                continue;

            String message = null;

            boolean pressed = false;
            // A press sends the top value with pressed set. A release clamps the bottom value into
            // [globalMinValue, globalMaxValue], e.g. bottom 300 with max 255 sends 255.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                message = String.valueOf(d.getTopValue());
                pressed = true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                int val = d.getBotValue();
                if(val > d.globalMaxValue){
                    val = d.globalMaxValue;
                }

                if(val < d.globalMinValue){
                    val = d.globalMinValue;
                }
                message = String.valueOf(val);
            }

            if (message == null)
                continue;

            listener.onSignalSent(d.getDestinationTopic(), message, pressed);
        }
        // Returning false leaves the event to the view's own handling as well.
        return false;
    }

    public int getIntensity() {
        return settings.getInt("Intensity");
    }

}
