/*
 * Parses an MQTT UNSUBSCRIBE packet into its packet id and topic filter list, and sets packetValid
 * to false if the packet is too short, has the wrong reserved flags or holds an unreadable topic
 * string. Once parse has run, call passes the parsed result to the connection receiver's
 * unsubscribe handler.
 */
package lt.jallebex.karolis.totem.Mqtt;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class UnsubscribePacketConsumer extends MqttPacketConsumer {

    public short packetId;
    public List<String> topics;

    @Override
    public void parse(MqttHDRPacket packet) {
        this.packetValid = true;
        // The remaining length must exceed the 2-byte packet id, so that at least one topic
        // follows it.
        if(packet.remLength <= 2) {
            this.packetValid = false;
            return;
        }
        int flags = (packet.typeflags & 0x0F);
        // reserved header flags of UNSUBSCRIBE must be 0010
        if(flags != 2) {
            // A wrong flag value marks the packet invalid but does not stop parsing, so packetId
            // and topics are still filled in.
            this.packetValid = false;
        }

        ByteBuffer receiveBuffer = ByteBuffer.wrap(packet.raw);
        receiveBuffer.order(ByteOrder.BIG_ENDIAN);

        int pos = packet.getOffset();
        ((Buffer) receiveBuffer).position(pos);
        packetId = receiveBuffer.getShort(pos);
        pos += 2;

        topics = new ArrayList<String>();
        // until end of packet
        while(packet.remLength > (pos - packet.getOffset())) {

            // Read topic string
            MqttString topic = new MqttString(packet.raw, pos);
            String topicStr = topic.getString();
            if (topicStr == null) {
                this.packetValid = false;
                return;
            }
            // Each topic takes a 2-byte length prefix plus its UTF-8 bytes.
            pos += 2 + (receiveBuffer.getShort(pos) & 0xFFFF);
            topics.add(topicStr);
        }
    }

    @Override
    public void call(MqttConnectionReceiver obj) {
        obj.onUnsubscribeReceive(this);
    }
}
