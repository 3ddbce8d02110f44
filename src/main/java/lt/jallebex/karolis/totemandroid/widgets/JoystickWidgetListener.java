package lt.jallebex.karolis.totemandroid.widgets;

/**
 * Receives drag start, position updates and stop from JoystickWidget.
 */
public interface JoystickWidgetListener {
    /**
     * @param x value from 0.0 to 1.0 in int number of precision
     * @param y value from 0.0 to 1.0 in int number of precision
     */
    void onDragged(float x, float y);

    /**
     * @param x value of x from center in pixels
     * @param y value of y form center in pixels
     */
    void onStartedDrag(float x, float y);
    void onStoppedDrag();
}
