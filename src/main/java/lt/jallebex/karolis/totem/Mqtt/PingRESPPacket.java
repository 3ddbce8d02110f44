/*
 * Outbound PINGRESP with no payload; getBytes gives {0xD0, 0x00}.
 */
package lt.jallebex.karolis.totem.Mqtt;

class PingRESPPacket extends MqttPacketCreator {
    public PingRESPPacket() {
        super(MqttPacketTypes.MQTT_PINGRESP_TYPE);
    }
}
