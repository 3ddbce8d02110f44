/*
 * Builds a vertical slider widget whose 0 to 100 value is shaped by an optional ease curve and
 * mapped into each destination's range. getWidgetView sets the start position and registers this
 * object as the seek bar listener. onValueChange stores the value in lastValue and sends one
 * signal to each valid enabled destination. With Auto center on, the bar starts at 50 and is set
 * back to 50 when the touch ends.
 */
package lt.jallebex.karolis.totemandroid.totemwidgets;

import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import java.util.Arrays;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemSetting;
import lt.jallebex.karolis.totemandroid.widgets.VerticalSeekBar;
import lt.jallebex.karolis.totemandroid.widgets.VerticalSeekBarListener;

public class TotemWidgetSlider extends TotemWidget implements VerticalSeekBarListener{
    private static final String TAG = TotemWidgetSlider.class.getSimpleName();

    public TotemWidgetSlider() {
        this(null);
        // Ease choices run from -5 to 5 with Off in the middle; onValueChange turns the chosen
        // entry into its index minus 5, so Off gives 0.
        setWidgetConfig(10, 5, R.drawable.slider_widget,
                new TotemSetting[] {
                        new TotemSetting("Auto center", "false", TotemSetting.Type.TYPE_BOOL),
                        new TotemSetting("Ease", "Off", TotemSetting.Type.TYPE_SPINNER, new String[] { "-5","-4","-3","-2","-1","Off", "1", "2", "3", "4", "5" })
                }
        );
    }
    public TotemWidgetSlider(TotemWidget w) {
        super(w);
        // Removes any Orientation entry from the settings after the base constructor runs.
        settings.remove("Orientation");
    }

    @Override
    public View getWidgetView(ViewGroup parent, ContextThemeWrapper context) {
        grabInflater(parent);
        View view = inflater.inflate(R.layout.layout_widget_slider, parent, false);

        TextView textView = view.findViewById(R.id.text_label);

        VerticalSeekBar seekBar = view.findViewById(R.id.layout_widget_slider);
        seekBar.setOnSeekBarChangeListener(this);
        if(settings.getBoolean("Auto center"))
            seekBar.setProgress(50);
        else {
            seekBar.setProgress(lastValue);
        }

        textView.setText(getName());

        return view;
    }

    @Override
    public void onStopTrackingTouch(Slider verticalSeekBarWrapper) {
        if(settings.getBoolean("Auto center"))
            verticalSeekBarWrapper.setValue(50);
        Log.d("SEEK", "stopped TRACKING");
    }

    @Override
    public void onStartTrackingTouch(Slider verticalSeekBarWrapper) {
        Log.d("SEEK", "started TRACKING");
    }


    @Override
    public void onValueChange(Slider verticalSeekBarWrapper, float progress, boolean fromUser) {
        if (listener == null)
            return;

        lastValue = (int)progress;

        for (TotemDestination d: getDestinations().getAll()) {
            if (!d.isValid()) {
                Log.d(TAG, "skipping destination " + d.getTopic());
                continue;
            }

            if (!d.isEnabled()) {
                Log.d(TAG, "skipping disabled destination " + d.getTopic());
                continue;
            }

            int minDestinationValue = d.getBotValue();
            int maxDestinationValue = d.getTopValue();
            // Stays 0 unless mid is enabled, so Auto center without mid maps each half between 0
            // and the bottom or top value.
            int centerDestinationValue = 0;
            if(d.isMidEnabled())
                centerDestinationValue = d.getCenterValue();

            float value;
            TotemSetting easeSetting = settings.get("Ease");
            int easeValue = Arrays.asList(easeSetting.getAllowedValues()).indexOf(easeSetting.getValue())-5;

            if(d.isMidEnabled() || settings.getBoolean("Auto center")){
                // Splits the range around the middle: progress 25 gives fraction -0.5, sign -1 and
                // magnitude 0.5, which is then mapped from the centre toward the bottom value.
                float fraction = (progress - 50) / 50;
                float signage = fraction < 0 ? -1.0f : 1.0f;

                fraction = Math.abs(fraction);
                if(easeValue != 0) {
                    // Turns the ease index -5..5 into 0.0..1.0; for example, -5 gives 0 and 5
                    // gives 1.
                    float easeValueF = (easeValue + 5) / 10.0f;
                    fraction = calcEase(fraction, easeValueF);
                }


                if(progress == 50)
                    value = centerDestinationValue;
                else if (signage < 0) {
                    value = mapValue(fraction, 0, 1.0f, centerDestinationValue, minDestinationValue);
                } else {
                    value = mapValue(fraction, 0, 1.0f, centerDestinationValue, maxDestinationValue);
                }

            } else {
                // Without a centre the whole 0..100 range maps from bottom to top; for example, 50
                // with a 0..200 range sends 100 when ease is off.
                float fraction = progress / 100.0f;
                if(easeValue != 0) {
                    float easeValueF = (easeValue + 5) / 10.0f;
                    fraction = calcEase(fraction, easeValueF);
                }
                value = mapValue(fraction, 0, 1.0f, minDestinationValue, maxDestinationValue);
            }

            listener.onSignalSent(d.getDestinationTopic(), String.valueOf((int)value), false);
        }
    }

    /**
     * Quadratic curve that keeps 0 at 0 and 1 at 1; at x 0.5 it gives 0.25 for ease 0 and 0.75 for
     * ease 1, and ease 0.5 gives a straight line.
     */
    private float calcEase(float x, float easeValueF){
        return (1 - 2 * easeValueF) * (x * x) + (2 * easeValueF) * x;
    }

    float mapValue(float x, float in_min, float in_max, float out_min, float out_max) {
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }

}
