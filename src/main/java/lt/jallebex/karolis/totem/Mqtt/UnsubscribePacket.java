package lt.jallebex.karolis.totem.Mqtt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds an UNSUBSCRIBE for one topic, with header flags 2.
 */
class UnsubscribePacket extends MqttPacketCreator {
    /**
     * The payload is the packet id followed by the topic string, and remLength is taken from the
     * payload size. Example: topic "x" gives 2 + 3 = 5.
     */
    public UnsubscribePacket(short packetId, MqttTopic topic) {
        super(MqttPacketTypes.MQTT_UNSUBSCRIBE_TYPE, 2);

        ByteBuffer buffer = ByteBuffer.allocate(2 + new MqttString(topic.name).getRaw().length);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putShort(packetId);

        MqttString str = new MqttString(topic.name);
        buffer.put(str.getRaw());
        payload = buffer.array();
        header.remLength = payload.length;
    }
}
