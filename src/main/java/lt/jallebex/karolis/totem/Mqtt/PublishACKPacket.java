package lt.jallebex.karolis.totem.Mqtt;

/*
 * PUBACK
 * Response to a received Publish with QoS level 1.
 * The packet id echoes the one received in the Publish packet.
 */

class PublishACKPacket extends MqttPacketCreator {
    public PublishACKPacket(short packetId) {
        super(MqttPacketTypes.MQTT_PUBACK_TYPE, 0, packetId);
    }
}
