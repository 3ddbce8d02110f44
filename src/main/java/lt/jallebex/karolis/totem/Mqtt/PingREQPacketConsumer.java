package lt.jallebex.karolis.totem.Mqtt;

/**
 * Accepts PINGREQ only when the remaining length is 0 and no payload is set, then reports it to
 * the receiver.
 */
class PingREQPacketConsumer extends MqttPacketConsumer {

    @Override
    public void parse(MqttHDRPacket header) {
        if (header.remLength != 0) {
            return;
        }

        if (payload != null) {
            return;
        }

        packetValid = true;
    }

    @Override
    public void call(MqttConnectionReceiver receiver) {
        receiver.onPingREQReceive(this);
    }
}
