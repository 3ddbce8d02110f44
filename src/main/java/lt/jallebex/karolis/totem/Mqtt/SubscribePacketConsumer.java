package lt.jallebex.karolis.totem.Mqtt;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a SUBSCRIBE packet: packet id followed by (topic, qos) pairs.
 */

class SubscribePacketConsumer extends MqttPacketConsumer {
    /**
     * Parses SUBSCRIBE into a packet id and a list of topic filters, each with its requested QoS.
     */
    public List<MqttTopic> mTopics;
    private short mPacketId;

    public SubscribePacketConsumer() {

    }

    @Override
    public void parse(MqttHDRPacket header) {
        this.header = header;
        mTopics = new ArrayList<>();
        packetValid = true;
        if ((header.typeflags & 0x0F) != 2) {
            packetValid = false;
        }

        ByteBuffer buffer = ByteBuffer.wrap(this.header.raw);
        int offset = this.header.getOffset();
        buffer.position(offset);
        buffer.order(ByteOrder.BIG_ENDIAN);
        mPacketId = buffer.getShort(offset);
        offset += 2;
        // Bytes left after the packet id, which works out to the remaining length minus 2.
        int payloadLength = this.header.remLength - offset + this.header.getOffset();

        // Each pass reads a length-prefixed topic, skips 2 + its length, then takes one QoS byte.
        // Example: raw {0x82, 0x08, 0x00, 0x01, 0x00, 0x03, 'a', '/', 'b', 0x01} gives id 1 and 6
        // payload bytes. The topic "a/b" moves the offset to 9 and leaves 1 byte, the QoS raw[9]
        // is 1, and 0 bytes are left, so the loop ends with one topic.
        while(payloadLength >= 2) {
            MqttString msg = new MqttString(this.header.raw, offset);
            String topic = msg.getString();

            // A topic that does not fit in raw stops the loop, and the topics parsed so far are
            // kept.
            if (topic == null) {
                packetValid = false;
                break;
            }

            Log.d("MqttPackets", "topic===" + topic);

            int topicLen = buffer.getShort(offset) & 0xFFFF;
            offset += topicLen + 2;
            payloadLength -= topicLen + 2;
            // Stops when no QoS byte is left after the topic.
            if (offset >= this.header.raw.length) {
                packetValid = false;
                break;
            }
            byte qos = this.header.raw[offset]; offset += 1; payloadLength -= 1;
            mTopics.add(new MqttTopic(topic, qos));
        }

        if (!packetValid) {
            Log.e("MqttPackets", "received invalid packet");
        }

        Log.d("MqttPackets", "ONSUBSCRIBE:");
        for(MqttTopic t : mTopics) {
            Log.d("MqttPackets", "TOPIC:" + t.name);
        }
    }

    @Override
    public void call(MqttConnectionReceiver receiver) {
        receiver.onSubscribeReceive(this);
    }

    public short getPacketId() { return mPacketId; }
}
