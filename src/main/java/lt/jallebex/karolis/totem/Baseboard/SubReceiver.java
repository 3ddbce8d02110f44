/*
 * Callback that Topic.setValue invokes with the topic and its new value as bytes.
 */
package lt.jallebex.karolis.totem.Baseboard;

public interface SubReceiver {
    void onReceive(Topic topic,byte[] value);
}
