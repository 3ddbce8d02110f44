/*
 * Callback through which a link hands each received CAN frame to the network layer.
 */
package lt.jallebex.karolis.totem.Network;

public interface NetworkLinkReceiver {
    public void onNetworkLinkReceive(CanPacket packet);
}
