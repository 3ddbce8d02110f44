/*
 * Declares one callback that is handed a byte array.
 */
package lt.jallebex.karolis.totem.Transport;

public interface TransportListener {
    void receive(byte[] data);
}
