/*
 * Outbound PUBCOMP: header 0x70 and a remaining length of 2, followed by the packet id.
 */
package lt.jallebex.karolis.totem.Mqtt;

/*
 * PUBCOMP
 */

class PublishCOMPacket extends MqttPacketCreator {
    public PublishCOMPacket(short packetId) {
        super(MqttPacketTypes.MQTT_PUBCOMP_TYPE, 0, packetId);
    }
}
