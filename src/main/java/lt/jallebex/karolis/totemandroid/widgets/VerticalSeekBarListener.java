package lt.jallebex.karolis.totemandroid.widgets;

import com.google.android.material.slider.Slider;

/**
 * Joins the slider's value-change and touch callbacks so one object takes both.
 */
public interface VerticalSeekBarListener extends Slider.OnChangeListener, Slider.OnSliderTouchListener {
}
