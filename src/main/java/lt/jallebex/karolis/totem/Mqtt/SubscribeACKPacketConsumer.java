package lt.jallebex.karolis.totem.Mqtt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses SUBACK into a packet id and a list of return codes.
 */
class SubscribeACKPacketConsumer extends MqttPacketConsumer {
    public List<Integer> retCodes;
    public short packetId;

    public SubscribeACKPacketConsumer() {
    }

    @Override
    public void parse(MqttHDRPacket header) {
        packetValid = true;
        if (header.remLength <= 2) {
            packetValid = false;
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(header.raw);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int offset = header.getOffset();
        buffer.position(offset);
        packetId = buffer.getShort(offset); offset += 2;

        int retCodesLen = header.remLength - offset + 2;
        retCodes = new ArrayList<>();

        for(int i = 0; i < retCodesLen; ++i) {
            retCodes.add(header.raw[offset + i] & 0xFF);
        }
    }

    @Override
    public void call(MqttConnectionReceiver receiver) {
        receiver.onSubscribeACKReceive(this);
    }
}
