/*
 * Transport for CAN frames: sends them with a keep flag and hands received frames to a registered
 * receiver.
 */
package lt.jallebex.karolis.totem.Network;

public interface NetworkLink {
    void registerReceiver(NetworkLinkReceiver receiver);
    void send(CanPacket packet, boolean keep);
}
