/*
 * Parses an MQTT PUBACK: parse checks the header and reads the packet id, then call hands this
 * packet to the receiver's PUBACK handler.
 */
package lt.jallebex.karolis.totem.Mqtt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * PUBACK
 */
class PublishACKPacketConsumer extends MqttPacketConsumer {
    public short packetId;

    public PublishACKPacketConsumer() {}

    public void parse(MqttHDRPacket header) {
        packetValid = true;
        // A PUBACK body is just the two-byte id, so any other length marks the packet invalid and
        // leaves packetId unread.
        if (header.remLength != 2) {
            packetValid = false;
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(header.raw);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int offset = header.getOffset();
        buffer.position(offset);
        packetId = buffer.getShort(offset);
    }

    @Override
    public void call(MqttConnectionReceiver receiver) {
        receiver.onPublishACKReceive(this);
    }
}
