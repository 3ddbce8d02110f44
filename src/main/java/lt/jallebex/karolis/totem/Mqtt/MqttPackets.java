package lt.jallebex.karolis.totem.Mqtt;

/**
 * Maps each MQTT control packet type to the consumer that parses it.
 */
class MqttPackets {

    /**
     * Sized 15 so that types 1 to 14 index directly, with slot 0 left empty. Each slot holds one
     * consumer instance that is reused for every packet of that type. A parse therefore overwrites
     * the fields left by the previous packet of the same type.
     */
    private MqttPacketConsumer[] packetsList;

    MqttPackets() {
        packetsList = new MqttPacketConsumer[15];
        packetsList[0] = null;
        packetsList[MqttPacketTypes.MQTT_CONNECT_TYPE] = new ConnectPacketConsumer();
        packetsList[MqttPacketTypes.MQTT_CONNACK_TYPE] = new ConnectACKPacketConsumer();
        packetsList[MqttPacketTypes.MQTT_PUBLISH_TYPE] = new PublishPacketConsumer();
        packetsList[MqttPacketTypes.MQTT_PUBACK_TYPE] = new PublishACKPacketConsumer();
        packetsList[MqttPacketTypes.MQTT_PUBREC_TYPE] = new PublishRECPacketConsumer();
        packetsList[MqttPacketTypes.MQTT_PUBREL_TYPE] = new PublishRELPacketConsumer();
        packetsList[MqttPacketTypes.MQTT_PUBCOMP_TYPE] = new PublishCOMPPacketConsumer();
        packetsList[MqttPacketTypes.MQTT_SUBSCRIBE_TYPE] = new SubscribePacketConsumer();
        packetsList[MqttPacketTypes.MQTT_SUBACK_TYPE] = new SubscribeACKPacketConsumer();
        packetsList[MqttPacketTypes.MQTT_UNSUBSCRIBE_TYPE] = new UnsubscribePacketConsumer();
        packetsList[MqttPacketTypes.MQTT_UNSUBACK_TYPE] = new UnsubscribeACKPacketConsumer();
        packetsList[MqttPacketTypes.MQTT_PINGREQ_TYPE] = new PingREQPacketConsumer();
        packetsList[MqttPacketTypes.MQTT_PINGRESP_TYPE] = new PingRESPPacketConsumer();
        packetsList[MqttPacketTypes.MQTT_DISCONNECT_TYPE] = new DisconnectPacketConsumer();
    }

    /**
     * Returns null for type 0 and for any type outside 1 to 14. Example: type 15 (0xF0 >> 4) gives
     * null.
     */
    MqttPacketConsumer getPacket(int type) {
        if (type < 1 || type >= packetsList.length) {
            return null;
        }

        return packetsList[type];
    }
}
