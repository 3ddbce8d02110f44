package lt.jallebex.karolis.totem.Mqtt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *   3.3 PUBLISH – Publish message
 *
 *   A PUBLISH Control Packet is sent from a Client to a Server or from Server to a Client to transport an Application Message
 *
 *   3.3.1 Fixed header
 *         Figure 3.5 – PUBLISH Packet fixed header
 *         Bit   7    6    5    4    3    ...    0 Byte1  MQTT Control Packet type (3) DUP flag QoS level RETAIN
 *         Byte 1     Remaining Length               Byte 2
 *
 */
class PublishPacketConsumer extends MqttPacketConsumer {
    public boolean dup;
    public int qos;
    public boolean retain;
    public String topic;
    public short pktId;
    public byte[] payload;

    public PublishPacketConsumer() {}

    @Override
    public void parse( MqttHDRPacket header) {
        packetValid = true;
        dup = (header.typeflags & 0x08) != 0;
        qos = ((header.typeflags & 0x06) >> 1) & 0x03;
        retain = (header.typeflags & 0x01) != 0;

        if (qos >= 3) {
            packetValid = false;
        }

        int offset = header.getOffset();
        topic = new MqttString(header.raw, offset).getString();
        if (topic == null) {
            packetValid = false;
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(header.raw);
        buffer.order(ByteOrder.BIG_ENDIAN);
        offset += (buffer.getShort(offset) & 0xFFFF) + 2;
        if (qos > 0) {
            if (offset + 2 > header.raw.length) {
                packetValid = false;
                return;
            }
            pktId = buffer.getShort(offset); offset += 2;
        }

        int payloadLen = header.raw.length - offset;
        payload = new byte[payloadLen];
        System.arraycopy(header.raw, offset, payload, 0, payloadLen);
    }

    @Override
    public void call(MqttConnectionReceiver receiver) {
        receiver.onPublishReceive(this);
    }
}
