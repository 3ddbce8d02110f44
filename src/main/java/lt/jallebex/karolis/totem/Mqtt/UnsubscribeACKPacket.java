package lt.jallebex.karolis.totem.Mqtt;

/**
 * Acknowledges an UNSUBSCRIBE; its payload is only the packet id.
 */
class UnsubscribeACKPacket extends MqttPacketCreator {
    public UnsubscribeACKPacket(short packetId) {
        super(MqttPacketTypes.MQTT_UNSUBACK_TYPE, 0, packetId);
    }
}
