package lt.jallebex.karolis.totemandroid.widgets;

public interface ViewRemovalSignal {
    /**
     * Receives the widget index read from a drop's clip data.
     */
    void onRemoval(int index);
}
