/*
 * Binds a picker row (title, numeric field, and increment, decrement and test buttons) to a
 * Listener. Typed and stepped values both go through setValue. setValue clamps to -100..100, asks
 * the listener to accept, restores the old value if refused, and rewrites the field with the
 * watcher detached so its own edit does not re-enter setValue. Holding increment or decrement
 * steps once at once, then again after 700 ms and every 250 ms until release. Pressing test calls
 * onTest(true, value) and releasing calls onTest(false, 0).
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

import lt.jallebex.karolis.totemandroid.R;

class ValuePicker {

    interface Listener {
        /**
         * Returning false rejects the value, and the picker then keeps and shows the previous one.
         */
        boolean onPickerValueChange(ValuePicker p, int value);

        void onTest(boolean enable, int value);
    }
    private final Listener listener;

    private int currentValue = 0;

    private final View root;
    private final TextView title;
    private final EditText input;
    private final MaterialButton inc,
                                 dec,
                                 test;

    ValuePicker(@NonNull Listener listener, @NonNull View root) {
        this.root = root;
        this.listener = listener;
        title = root.findViewById(R.id.pickerText);
        input = root.findViewById(R.id.pickerInputField);
        inc = root.findViewById(R.id.pickerButtonInc);
        dec = root.findViewById(R.id.pickerButtonDec);
        test = root.findViewById(R.id.pickerButtonTest);

        input.addTextChangedListener(inputWatcher);
        inc.setOnTouchListener(touchListener);
        dec.setOnTouchListener(touchListener);
        test.setOnTouchListener(touchListener);
    }

    /**
     * Sets the value without asking the listener. Unlike reset, it also makes the row visible.
     */
    void initValue(int value) {
        currentValue = value;
        input.removeTextChangedListener(inputWatcher);
        input.setText(Integer.toString(currentValue));
        input.addTextChangedListener(inputWatcher);
        root.setVisibility(View.VISIBLE);
    }
    void setName(String name) {
        title.setText(name);
    }
    void show(boolean show) {
        root.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void setValue(int i) {
        // The check happens before clamping. Example: at 100, setValue(150) clamps to 100, and the
        // listener is still asked to accept 100.
        if(currentValue == i)
            return;

        i = Range.create(-100, 100).clamp(i);


        int buf = currentValue;
        currentValue = i;
        if(! listener.onPickerValueChange(this, currentValue))
                currentValue = buf;

        input.removeTextChangedListener(inputWatcher);
        String string = Integer.toString(currentValue);
        input.setText(string);
        // Keeps the caret at the end of the text so typing continues after the rewritten digits.
        input.setSelection(string.length());
        input.addTextChangedListener(inputWatcher);
    }

    int getValue() {
        return currentValue;
    }

    /**
     * Same as initValue but leaves visibility untouched.
     */
    void reset(int value) {
        currentValue = value;
        input.removeTextChangedListener(inputWatcher);
        input.setText(Integer.toString(currentValue));
        input.addTextChangedListener(inputWatcher);
    }

    private final TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            int value;
            try {
                // Empty text, a lone "-" or any non-number is ignored, leaving the field as typed
                // and the value unchanged.
                value = Integer.parseInt(s.toString());
            } catch (Exception e) {
                return;
            }
            setValue(value);
        }
    };

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable incrementLoop = new Runnable() {
            @Override
            public void run() {
                // Reposts itself every 250 ms until the touch ends and removeCallbacks stops it.
                setValue(currentValue + (incrementUp ? 1 : -1));
                handler.postDelayed(this, 250);
            }
        };

        // One listener serves both buttons, so the last pressed button decides the direction for
        // the shared loop.
        boolean incrementUp;
        boolean running;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if(v == test) {
                    listener.onTest(true, currentValue);
                    // The test button only signals the listener and never steps the value.
                    return v.performClick();
                } else if (v == inc) {
                    incrementUp = true;
                } else if (v == dec){
                    incrementUp = false;
                }

                // One step now; the loop itself starts at 700 ms, so only one chain repeats.
                setValue(currentValue + (incrementUp ? 1 : -1));
                if (!running) {
                    running = true;
                    handler.postDelayed(incrementLoop, 700);
                }
            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                if(v == test) {
                    listener.onTest(false, 0);
                    return v.performClick();
                }
                // Stops any pending repeat and allows the next press to start a new loop.
                handler.removeCallbacks(incrementLoop);
                running = false;
            }

            return v.performClick();
        }
    };
}
