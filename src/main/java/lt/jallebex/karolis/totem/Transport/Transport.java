/*
 * Sends and receives variable-length messages over a link that carries at most 8 bytes per frame.
 * transportSend wraps the payload in a TransportPacket with a three-byte header, queues it in
 * 8-byte blocks and then flushes. onNetworkReceive reassembles blocks per id; once a message is
 * complete it goes to the subclass first and then to every registered receiver.
 */
package lt.jallebex.karolis.totem.Transport;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lt.jallebex.karolis.totem.Network.Network;
import lt.jallebex.karolis.totem.Network.NetworkLink;

public abstract class Transport extends Network {
    public enum Protocol {
        Firmware,
        MQTT,
    }

    /**
     * Holds one partial message per frame id, so blocks of two messages on the same id must not
     * interleave.
     */
    private Map<Integer, TransportPacket> receivePackets = new HashMap<>();
    // A receiver may unregister itself, or others register, while a packet is handed out.
    private List<TransportReceiver> receivers = new CopyOnWriteArrayList<>();

    protected Transport(NetworkLink link) {
        super(link);
    }

    public synchronized void transportSend(int id, byte[] data, Protocol proto) {
        TransportPacket packet = new TransportPacket(data, proto.ordinal());
        while (true) {
            // For example, a 10-byte payload becomes 13 bytes with the header and is queued as
            // blocks of 8 and 5.
            byte[] block = packet.array(8);
            if (block == null)
                break;
            networkSendCached(id, block);
        }
        networkSend();
    }

    public void registerTransportReceiver(TransportReceiver transportReceiver) {
        receivers.add(transportReceiver);
    }

    public void unregisterTransportReceiver(TransportReceiver transportReceiver) {
        receivers.remove(transportReceiver);
    }

    protected abstract void onTransportReceive(int id, byte[] data, Protocol proto);

    @Override
    protected void onNetworkReceive(int id, byte[] data) {
        TransportPacket packet;
        packet = receivePackets.get(id);
        // The first block must carry the header; a rejected block is not stored, so the next block
        // on that id is parsed as a new header.
        if (packet == null) {
            packet = TransportPacket.from(data);
            if (!packet.isValidHeader()) {
                Log.e("Transport", "onNetworkReceive: invalid data " + Arrays.toString(data));
                return;
            }
            if (packet.proto >= Protocol.values().length) {
                Log.e("Transport", "onNetworkReceive: invalid proto size = [" + packet.proto + "]");
                return;
            }
            receivePackets.put(id, packet);
        }
        else packet.append(data);
        if (packet.isValidData()) {
            byte[] packetData = packet.data();
            Protocol proto = Protocol.values()[packet.proto];
            // Removed before the callbacks so the next block on this id starts a new message.
            receivePackets.remove(id);
            onTransportReceive(id, packetData, proto);
            for (TransportReceiver receiver : receivers) {
                receiver.onTransportReceive(this, id, packetData, proto);
            }
        }
    }
}
