/*
 * Builds a joystick widget that maps the stick position on one axis to a value for each
 * destination. getWidgetView enables the X and Y axes from the settings and attaches a move
 * listener. Each drag sends values, and a release sends the centre position once. Each destination
 * picks its axis through an Axis setting in its optional settings.
 */
package lt.jallebex.karolis.totemandroid.totemwidgets;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemSetting;
import lt.jallebex.karolis.totemandroid.TotemSettings;
import lt.jallebex.karolis.totemandroid.widgets.JoystickWidget;
import lt.jallebex.karolis.totemandroid.widgets.JoystickWidgetListener;

public class TotemWidgetJoystick extends TotemWidget {
    private static final String TAG = "TotemWidgetJoystick";

    public TotemWidgetJoystick() {
        this(null);
        setWidgetConfig(  8, 8, R.drawable.joystick_widget,
                new TotemSetting[]{
                        new TotemSetting("X axis enabled", "true", TotemSetting.Type.TYPE_BOOL),
                        new TotemSetting("Y axis enabled", "true", TotemSetting.Type.TYPE_BOOL)
                }
        );
        // Adds an Axis spinner with X or Y to extraSettings; onDragged reads a setting named Axis
        // from each destination's optional settings and skips destinations that lack one.
        extraSettings.put(new TotemSetting("Axis", "X", TotemSetting.Type.TYPE_SPINNER, new String[] { "X", "Y" } ));
    }
    public TotemWidgetJoystick(TotemWidget w) {
        super(w);
    }

    @Override
    public View getWidgetView(ViewGroup parent, ContextThemeWrapper context) {
        grabInflater(parent);
        View view = inflater.inflate(R.layout.layout_widget_joystick, parent, false);

        JoystickWidget joystickWidget = view.findViewById(R.id.layout_widget_joystick);
        joystickWidget.enableX(settings.getBoolean("X axis enabled"));
        joystickWidget.enableY(settings.getBoolean("Y axis enabled"));
        joystickWidget.setMoveListener(new JoystickWidgetListener() {
            // Tracks whether the stick is held; it is passed as the pressed flag with each signal.
            boolean isPressed = false;
            @Override
            public void onStartedDrag(float x, float y) {
                isPressed =true;
            }

            @Override
            public void onStoppedDrag() {
                // Sends the centre position before clearing isPressed, so this last signal still
                // carries pressed true; without mid, 0.5 with a 0..255 range sends 127.
                onDragged(0.5f, 0.5f);
                isPressed = false;
            }

            @Override
            public void onDragged(float x, float y) {
                for (TotemDestination d: getDestinations().getAll()) {
                    if (!d.isValid() || !d.isEnabled())
                        continue;

                    TotemSettings optSettings = d.getOptSettings();
                    if (optSettings == null)
                        continue;

                    TotemSetting setting = optSettings.get("Axis");
                    if (setting == null)
                        continue;

                    int minDestinationValue = d.getBotValue();
                    int maxDestinationValue = d.getTopValue();
                    int centerDestinationValue = d.getCenterValue();

                    float value = 0.0f;
                    // A destination is skipped when its axis is disabled in the widget settings or
                    // its Axis value is neither X nor Y.
                    if(setting.getValue().equals("X") && settings.getBoolean("X axis enabled"))
                        value = x;
                    else if(setting.getValue().equals("Y") && settings.getBoolean("Y axis enabled"))
                        value = y;
                    else
                        continue;

                    // Coordinates are treated as 0..1; with mid enabled, 0.25 with bottom 0 and
                    // centre 100 gives 50, and exactly 0.5 sends the centre.
                    float mappedValue = mapValue(value, 0, 1, minDestinationValue, maxDestinationValue);
                    if(d.isMidEnabled()){
                        if(value < 0.5f) {
                            mappedValue = mapValue(value, 0, 0.5f, minDestinationValue, centerDestinationValue);
                        }
                        else if(value > 0.5f)
                            mappedValue = mapValue(value, 0.5f, 1, centerDestinationValue, maxDestinationValue);
                        else
                            mappedValue = centerDestinationValue;
                    }

                    // The listener is checked for each destination here, so the loop still runs
                    // when there is none and simply sends nothing.
                    if(listener != null)
                        listener.onSignalSent(d.getDestinationTopic(), String.valueOf((int)mappedValue), isPressed);
                }
            }
        });
        return view;
    }

    private float mapValue(float x, float in_min, float in_max, float out_min, float out_max) {
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }
}
