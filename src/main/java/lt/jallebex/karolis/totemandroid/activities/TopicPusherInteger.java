/*
 * Shows a dialog with a slider for an integer topic and a label that follows the slider. Dragging
 * only updates the label, and the last value is pushed to the listener when the finger is lifted.
 * The slider range is widened to cover the topic's limits, the current value and at least -100 to
 * 100.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lt.jallebex.karolis.totem.Baseboard.Topic;
import lt.jallebex.karolis.totemandroid.R;

class TopicPusherInteger extends TopicPusher {
    private final String TAG = TopicPusherBoolean.class.getSimpleName();

    TopicPusherInteger(Context context, Topic topic) {
        super(context, topic);
    }

    @Override
    public AlertDialog show() {
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.activity_topicview_integer, null);

        Slider slider = contentView.findViewById(R.id.topicPayloadInput);
        TextView outputVal = contentView.findViewById(R.id.topicPayloadValue);

        // currValue must hold a decimal integer, otherwise parseInt throws NumberFormatException
        // before the dialog is built.
        int currVal = Integer.parseInt(topic.currValue);

        // slider spans at least -100..100 and always includes the current value
        List<Integer> boundaries = Arrays.asList(currVal, topic.minValue, -100);
        // For example a current value of 150 with limits 0 and 255 gives a slider from -100 to
        // 255, while a current value of -300 pushes the lower end to -300.
        int minVal = Collections.min(boundaries);

        boundaries = Arrays.asList(currVal, topic.maxValue, 100);
        int maxVal = Collections.max(boundaries);

        // The lower end is at most -100 and the upper end at least 100, so the range is never
        // inverted.
        Range<Integer> sliderLimits = Range.create(minVal, maxVal);

        TextView topicLabel = contentView.findViewById(R.id.topicLabel);

        slider.setValueFrom(sliderLimits.getLower());
        slider.setValueTo(sliderLimits.getUpper());
        // The current value is always inside the range, so setting it cannot fall outside the
        // slider limits.
        slider.setValue(currVal);

        outputVal.setText(topic.currValue);

        topicLabel.setText(topic.getName());

        mAlertDialog = this.create();
        this.setView(contentView);

        SliderListener lst = new SliderListener() {
            // Starts at the current value, so the first release sends a value even if the slider
            // never moved.
            private int lastValue = currVal;

            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                if (pusher == null)
                    return;

                // The float is truncated toward zero, for example 12.7 becomes 12. The label only
                // updates while a listener is set.
                lastValue = (int) value;
                outputVal.setText(String.valueOf(lastValue));
            }

            @Override
            public void onStopTrackingTouch(Slider slider) {
                // lastValue starts at the current value, so a release with no prior change sends
                // that value again.
                if (pusher == null)
                    return;

                String val = String.valueOf(lastValue);
                pusher.onChange(val);
            }

            @Override
            public void onStartTrackingTouch(Slider slider) {
            }
        };

        slider.addOnChangeListener(lst);
        slider.addOnSliderTouchListener(lst);

        this.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "send");
                // Marks that the user confirmed. The pushes themselves happen on slider release.
                accepted = true;
            }
        });

        this.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "cancel");
            }
        });

        mAlertDialog = super.show();

        return mAlertDialog;
    }

    @Override
    String getValue() {
        return "0";
    }

    /**
     * Joins both slider interfaces so that one object can be registered as both the change
     * listener and the touch listener and share lastValue between them.
     */
    abstract class SliderListener implements Slider.OnChangeListener, Slider.OnSliderTouchListener {

    }
}
