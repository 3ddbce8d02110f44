/*
 * Outbound PUBREC: header 0x50 and a remaining length of 2, followed by the packet id.
 */
package lt.jallebex.karolis.totem.Mqtt;

/*
 * PUBREC
 */
class PublishRECPacket extends MqttPacketCreator {
    public PublishRECPacket(short packetId) {
        super(MqttPacketTypes.MQTT_PUBREC_TYPE, 0, packetId);
    }
}
