/*
 * Outbound PINGREQ with no payload; getBytes gives {0xC0, 0x00}.
 */
package lt.jallebex.karolis.totem.Mqtt;

class PingREQPacket extends MqttPacketCreator {
    public PingREQPacket() {
        super(MqttPacketTypes.MQTT_PINGREQ_TYPE);
    }
}
