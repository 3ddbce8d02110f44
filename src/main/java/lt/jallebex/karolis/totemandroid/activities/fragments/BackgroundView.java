/*
 * Draws a grid of lines that scrolls without end. A looping animator moves the horizontal lines
 * down through one cell every 1.5 seconds. On each frame the vertical lines shift sideways by the
 * gravity sensor's first reading.
 */
package lt.jallebex.karolis.totemandroid.activities.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

public class BackgroundView extends View {

    private ValueAnimator animator;
    private Paint paint = new Paint();
    /**
     * Grid pitch in dp, turned into pixels with the display density in init and in onDraw.
     */
    private final int cellSizeDP = 30;
    /**
     * Pixel offsets of the first vertical and horizontal line, kept between 0 and one cell.
     */
    private int startOffsetX = 0;
    private int startOffsetY = 0;

    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * Last gravity reading as an int; starting at 1 makes the grid drift even when no sensor
     * reports.
     */
    private int sensorValue = 1;

    public BackgroundView(Context context) {
        super(context);
        init(context);
    }

    public BackgroundView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BackgroundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BackgroundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only values[0] is used; the cast truncates toward zero, so readings between -1 and 1
            // give 0 and stop the drift.
            sensorValue = (int) event.values[0];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    private void init(Context context) {


        paint.setColor(Color.parseColor("#80a1a1a1"));
        paint.setStrokeWidth(3);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null on a device with no gravity sensor, which onAttachedToWindow checks.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

        // For example, at density 2.0 a 30 dp cell is 60 px.
        int cellPixels = (int) (cellSizeDP * getResources().getDisplayMetrics().density);


        // Runs linearly from 0 to one cell over 1500 ms and restarts forever; a shift of one full
        // cell looks the same as none, so the wrap is not visible.
        animator = ValueAnimator.ofInt(0, cellPixels);
        animator.setDuration(1500);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                startOffsetY = (int) valueAnimator.getAnimatedValue();
                // The X offset adds the sensor value each frame and wraps: below 0 it jumps to
                // cellPixels, above cellPixels to 0. With a 60 px cell, offset 58 and value 3 give
                // 61, then 0.
                startOffsetX+=sensorValue;
                if (startOffsetX < 0) {
                    startOffsetX = cellPixels;
                }
                if (startOffsetX > cellPixels) {
                    startOffsetX = 0;
                }
                invalidate();
            }
        });
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
    }

    /**
     * The sensor listener and the endless animation run only while the view is attached, so a
     * removed view does not keep them, nor they the view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(sensor != null){
            // sampling period in microseconds
            sensorManager.registerListener(sensorListener, sensor, 1000);
        }
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        sensorManager.unregisterListener(sensorListener);
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // Same formula as cellPixels but kept as a float.
        float cellSize = cellSizeDP * getResources().getDisplayMetrics().density;


        float scrolY = startOffsetY;
        float scrolX = startOffsetX;

        // Lines start at the current offset and step one cell at a time; do-while draws at least
        // one line even when the view has zero size.
        do {

            canvas.drawLine(0, scrolY, width, scrolY, paint);
            scrolY += cellSize;

        } while (scrolY < height);

        do {

            canvas.drawLine(scrolX, 0, scrolX, height, paint);
            scrolX += cellSize;

        } while (scrolX < width);


    }
}
