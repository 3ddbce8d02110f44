/*
 * Adapts the Material Slider to a seek-bar style API: one call registers a listener for both
 * touches and value changes, and setProgress passes an int through setValue, which replaces values
 * above getValueTo with 100 and below getValueFrom with 0 before the slider gets them.
 */
package lt.jallebex.karolis.totemandroid.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.slider.Slider;

public class VerticalSeekBar extends Slider {
    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSeekBarChangeListener(VerticalSeekBarListener e){
        addOnSliderTouchListener(e);
        addOnChangeListener(e);
    }

    public synchronized void setProgress(int pos){
        setValue(pos);
    }

    @Override
    public void setValue(float value) {
        if(value > getValueTo()){
            value = 100;
        }
        if(value < getValueFrom()){
            value = 0;
        }

        super.setValue(value);
    }
}
