/*
 * Carries the 8-byte little-endian payload of broadcast and connect packets, which is a footprint
 * followed by an address. One constructor decodes it from a received packet; the other builds a
 * broadcast to the broadcast address. array re-encodes both fields into data before the parent
 * serializes the frame.
 */
package lt.jallebex.karolis.totem.Network;

import static lt.jallebex.karolis.totem.Network.Network.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BroadcastNetworkPacket extends NetworkPacket {

    int footprint;
    int my_addr;

    protected BroadcastNetworkPacket(NetworkPacket obj) {
        super(obj);
        // Needs at least 8 bytes of data, otherwise getInt throws BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        footprint = bb.getInt();
        my_addr = bb.getInt();
    }

    BroadcastNetworkPacket(int footprint, int addr) {
        super(NET_BROADCAST_ADDR, NET_COMM_BROADCAST, new byte[8]);
        this.footprint = footprint;
        my_addr = addr;
    }

    @Override
    public byte[] array() {
        ByteBuffer bb = ByteBuffer.allocate(data.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(footprint);
        bb.putInt(my_addr);
        data = bb.array();
        return super.array();
    }
}
