/*
 * Callback for service packets, passed along with the connection they arrived on.
 */
package lt.jallebex.karolis.totem.Network;

public interface NetworkReceiver {
    void onServicePacketReceive(Network conn, NetworkPacket in_packet);
}
