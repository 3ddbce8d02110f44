package lt.jallebex.karolis.totem.Mqtt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds a PUBLISH packet from a topic: the topic string, then a packet id only when QoS is above
 * 0, then the UTF-8 payload.
 */
class PublishPacket extends MqttPacketCreator {
    /**
     * Example: topic "a", payload "hi", QoS 1 gives a remaining length of 3 + 2 + 2 = 7 and a
     * first byte of 0x30 | 0x02 = 0x32. The bytes are 0x32 0x07 0x00 0x01 'a' id-high id-low 'h'
     * 'i'.
     */
    public PublishPacket(MqttTopic topic, short packetId) {
        super(MqttPacketTypes.MQTT_PUBLISH_TYPE);
        header.typeflags |= (topic.qos << 1) & 0xFF;
        byte[] payloadArray = topic.getPayloadArray();
        header.remLength = new MqttString(topic.name).getRaw().length;
        header.remLength += payloadArray.length;
        if (topic.qos > 0) {
            header.remLength += 2;
        }

        ByteBuffer buffer = ByteBuffer.allocate(header.remLength);
        buffer.order(ByteOrder.BIG_ENDIAN);
        MqttString strTopic = new MqttString(topic.name);
        buffer.put(strTopic.getRaw());
        if (topic.qos > 0) {
            buffer.putShort(packetId);
        }
        if (payloadArray.length > 0) {
            buffer.put(payloadArray);
        }
        payload = buffer.array();
    }

    /**
     * Uses packet id 0, which is written only when the topic QoS is above 0.
     */
    public PublishPacket(MqttTopic topic) { this(topic, (short)0); }
}
