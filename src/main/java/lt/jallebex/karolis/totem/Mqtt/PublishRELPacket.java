package lt.jallebex.karolis.totem.Mqtt;

/*
 * PUBREL, sent with fixed header flags set to 2.
 */

class PublishRELPacket extends MqttPacketCreator {
    public PublishRELPacket(short packetId) {
        super(MqttPacketTypes.MQTT_PUBREL_TYPE, 2, packetId);
    }
}
