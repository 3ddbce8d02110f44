/*
 * Builds a SUBSCRIBE for one topic filter.
 */
package lt.jallebex.karolis.totem.Mqtt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 3.8.1 Fixed Header Each SUBSCRIBE Packet is of the format illustrated in Table 3.20:
 */
class SubscribePacket extends MqttPacketCreator {
    /**
     * The payload is the packet id, the topic string and one QoS byte. Example: topic "ab", QoS 1,
     * id 7 gives length 4 + 2 + 1 = 7 and the payload {0, 7, 0, 2, 'a', 'b', 1}. The QoS is masked
     * to its two low bits.
     */
    public SubscribePacket(MqttTopic topic, short packetId) {
        super(MqttPacketTypes.MQTT_SUBSCRIBE_TYPE);
        int length = new MqttString(topic.name).getRaw().length + 2 + 1;

        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putShort(packetId);
        MqttString mts = new MqttString(topic.name);
        buffer.put(mts.getRaw());
        buffer.put((byte)(topic.qos & 0x03));
        payload = buffer.array();
        header.remLength = length;
    }
}
