package lt.jallebex.karolis.totemandroid;

/**
 * Lets a widget report a message upward, with its active state.
 */
public interface TotemWidgetSignal {
    /**
     * called when a certain widget sends a message
     */
    public void onSignalSent(String topic, String value, boolean isActive);
}
