/*
 * Builds a widget with increase and decrease buttons that, while held, step the widget's lastValue
 * within 0 to 100 and publish it. On press, each button's touch listener starts a repeating tick
 * through startRunner, and on release or cancel it ends the tick through stopRunner. The shared
 * running flag and handler are meant to keep a single loop active. Every tick clamps lastValue,
 * redraws the progress bar and calls onPublishEvt, which maps the value into each destination's
 * range, optionally split at a centre value.
 */
package lt.jallebex.karolis.totemandroid.totemwidgets;

import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemSetting;

public class TotemWidgetDigitalSlider extends TotemWidget {
    private static final String TAG = "TotemWidgetDigitalSlider";

    /**
     * Main-thread handler that runs the tick loop; startRunner creates it lazily and stopRunner
     * clears it.
     */
    transient Handler handler;
    /**
     * True while a tick loop is active; startRunner ignores calls while it is set, and each tick
     * checks it before posting the next.
     */
    transient boolean running;

    public TotemWidgetDigitalSlider() {
        this(null);
        // Step count scales the progress bar, which shows lastValue times the step count divided
        // by 100.
        setWidgetConfig(8, 8, R.drawable.digital_slider,
                new TotemSetting[] {
                        new TotemSetting("Step count", "100", TotemSetting.Type.TYPE_INT),
                }
        );
    }

    public TotemWidgetDigitalSlider(TotemWidget w) {
        super(w);
    }

    @Override
    public View getWidgetView(ViewGroup parent, ContextThemeWrapper context) {
        grabInflater(parent);
        View view = inflater.inflate(R.layout.layout_widget_digitalslider, parent, false);

        TextView textView = view.findViewById(R.id.text_label);
        Button incButton = view.findViewById(R.id.layout_widget_incbutton);
        Button decButton = view.findViewById(R.id.layout_widget_decbutton);

        textView.setText(getName());

        int minval = 0;
        int maxval = 100;
        int pval = lastValue;
        final int stepcount = settings.getInt("Step count");

        ProgressBar progressBar = view.findViewById(R.id.layout_widget_progress);
        // Scales lastValue from 0..100 into 0..stepcount; for example, lastValue 40 with 200 steps
        // gives progress 80.
        float value = (float) (pval - minval) / (maxval - minval) * stepcount;
        progressBar.setProgress((int) value);

        incButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                view.performClick();
                if (listener == null)
                    return false;

                // UP or CANCEL ends the repeating ticks and DOWN starts them, so a value keeps
                // changing only while the button is held.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                    stopRunner();
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    startRunner(new onTickEvent() {
                        @Override
                        public void evt() {
                            // Each tick adds 2, so with a 50 ms period a held button moves about
                            // 40 units per second; 99 becomes 101, which is clamped to 100.
                            lastValue = lastValue + 2;
                            if (lastValue >= maxval) {
                                lastValue = maxval;
                            } if (lastValue <= minval) {
                                lastValue = minval;
                            }
                            float value = (float) (lastValue - minval) / (maxval - minval) * stepcount;
                            progressBar.setProgress((int) value);
                            onPublishEvt(lastValue);
                        }
                    });
                }
                return false;
            }
        });

        decButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                view.performClick();
                if (listener == null)
                    return false;

                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                    stopRunner();
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    startRunner(new onTickEvent() {
                        @Override
                        public void evt() {
                            // Mirrors the increase path with a step of minus 2, clamped at 0.
                            lastValue = lastValue - 2;
                            if (lastValue >= maxval) {
                                lastValue = maxval;
                            }
                            if (lastValue <= minval) {
                                lastValue = minval;
                            }
                            float value = (float) (lastValue - minval) / (maxval - minval) * stepcount;
                            progressBar.setProgress((int) value);
                            onPublishEvt(lastValue);
                        }
                    });
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Sends progress, taken as 0..100, to every valid enabled destination as an integer string.
     * Without a centre, 25 with a 0..255 range gives 63.75 and is sent as 63. With mid enabled
     * each half maps to its own range, so 25 with bottom 0 and centre 128 gives 64, and exactly 50
     * sends the centre.
     */
    private void onPublishEvt(int progress){
        float value;
        for (TotemDestination d: getDestinations().getAll()) {
            if (!d.isValid() || !d.isEnabled())
                continue;

            int minDestinationValue = d.getBotValue();
            int maxDestinationValue = d.getTopValue();
            int centerDestinationValue = d.getCenterValue();


            value = mapValue(progress, 0, 100, minDestinationValue, maxDestinationValue);
            if(d.isMidEnabled()){
                if(progress < 50)
                    value = mapValue(progress, 0, 50, minDestinationValue, centerDestinationValue);
                else if(progress > 50)
                    value = mapValue(progress, 50, 100, centerDestinationValue, maxDestinationValue);
                else
                    value = centerDestinationValue;
            }

            // The pressed flag is always false for this widget.
            listener.onSignalSent(d.getDestinationTopic(), String.valueOf((int)value), false);
        }
    }

    /**
     * Only a call made while idle starts a loop; the first tick runs 50 ms after the press, and
     * the runnable then re-posts itself every 50 ms while running stays true.
     */
    void startRunner(onTickEvent evt){
        if(running)
            return;
        running = true;
        if(handler == null)
            handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                evt.evt();
                if(running)
                    handler.postDelayed(this, 50L);
            }
        };
        handler.postDelayed(runnable, 50L);
    }

    /**
     * Clearing running stops the re-posting; a tick that is already posted still runs once,
     * because nothing removes it from the handler.
     */
    void stopRunner(){
        running = false;
        handler = null;
    }

    /**
     * Linear map of x from [in_min, in_max] to [out_min, out_max] with no clamping; if out_min is
     * greater than out_max, the direction is inverted.
     */
    private float mapValue(float x, float in_min, float in_max, float out_min, float out_max) {
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }

    /**
     * Callback run on each tick of the repeating loop.
     */
    public interface onTickEvent {
        public void evt();
    }
}
