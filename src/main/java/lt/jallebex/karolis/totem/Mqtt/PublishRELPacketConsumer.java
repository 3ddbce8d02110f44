package lt.jallebex.karolis.totem.Mqtt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Parses PUBREL: checks the length and flags, then reads the packet id.
 */
class PublishRELPacketConsumer extends MqttPacketConsumer {
    /**
     * Filled from a signed short, so ids of 0x8000 and above are stored as negative values.
     */
    public int packetId;

    public PublishRELPacketConsumer() {}

    /**
     * A remaining length other than 2 rejects the packet at once. Flags other than 2 only clear
     * packetValid, and the id is still read. Example: a first byte of 0x62 has flags 2 and passes.
     */
    public void parse(MqttHDRPacket header) {
        packetValid = true;
        if ( header.remLength != 2) {
            packetValid = false;
            return;
        }

        if ((header.typeflags & 0x0F) != 2) {
            packetValid = false;
        }

        ByteBuffer buffer = ByteBuffer.wrap(header.raw);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int offset = header.getOffset();
        buffer.position(offset);
        packetId = buffer.getShort(offset);
    }

    @Override
    public void call(MqttConnectionReceiver receiver) {
        receiver.onPublishRELReceive(this);
    }
}
