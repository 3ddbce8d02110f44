/*
 * Callback receiving each reassembled message with its source connection, id and protocol.
 */
package lt.jallebex.karolis.totem.Transport;

public interface TransportReceiver {
    void onTransportReceive(Transport connection, int id, byte[] data, Transport.Protocol proto);
}
