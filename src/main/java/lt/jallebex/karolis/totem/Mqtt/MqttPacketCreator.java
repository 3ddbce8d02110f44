package lt.jallebex.karolis.totem.Mqtt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Builds an outbound packet from a fixed header and an optional payload, and getBytes joins the
 * two.
 */
class MqttPacketCreator {
    MqttHDRPacket header;
    byte[] payload;
    public boolean packetValid = false;

    MqttPacketCreator() {
        header = new MqttHDRPacket();
        payload = null;
    }

    MqttPacketCreator(int type, int flags) {
        header = new MqttHDRPacket(type, flags);
        payload = null;
    }
    MqttPacketCreator(int type) {
        this(type, 0);
    }

    /**
     * For packets whose payload is only a packet id. Example: id 5 in a PUBACK gives the payload
     * {0x00, 0x05} and the bytes {0x40, 0x02, 0x00, 0x05}.
     */
    MqttPacketCreator(int type, int flags, short packetId) {
        this(type, flags);

        header.remLength = 2;
        ByteBuffer buffer = ByteBuffer.allocate(header.remLength);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putShort(packetId);
        payload = buffer.array();
    }

    /**
     * With no payload, the header bytes are returned as they are; otherwise the header array is
     * grown to the full size and the payload is copied in after it.
     */
    byte[] getBytes() {
        if ( payload == null ) {
            return header.getBytes();
        } else {
            final byte[] b = Arrays.copyOf(header.getBytes(), header.length() + payload.length);
            System.arraycopy(payload, 0, b, header.length(), payload.length);
            return b;
        }
    }
}
