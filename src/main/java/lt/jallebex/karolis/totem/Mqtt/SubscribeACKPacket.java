package lt.jallebex.karolis.totem.Mqtt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 3.9 The Return Codes field contain a list of return codes, specifying the maximum QoS levels that the Server granted
 * for each Topic Filter. The table 3.22 describes return codes for Subscribe.
 */
class SubscribeACKPacket extends MqttPacketCreator {
    public SubscribeACKPacket(short packetId, List<Integer> retCodes) {
        super(MqttPacketTypes.MQTT_SUBACK_TYPE);

        header.remLength = 2 + retCodes.size();
        ByteBuffer buffer = ByteBuffer.allocate(header.remLength);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putShort(packetId);
        for(int i = 0; i < retCodes.size(); ++i) {
            buffer.put((byte)(retCodes.get(i)&0xFF));
        }
        payload = buffer.array();
    }
}
