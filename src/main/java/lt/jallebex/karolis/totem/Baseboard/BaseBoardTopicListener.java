/*
 * Callback for a named topic's value changing, given as strings.
 */
package lt.jallebex.karolis.totem.Baseboard;

public interface BaseBoardTopicListener {
    void onTopicValueChanged(
            String name,
            String value
    );
}
