/*
 * Control packet type numbers as they appear in the high four bits of the first header byte. They
 * also serve as the indices of the consumer table in MqttPackets.
 */
package lt.jallebex.karolis.totem.Mqtt;

/*
 * 2.2 Fixed header The Fixed Header
 */

public final class MqttPacketTypes {

    public static final int MQTT_CONNECT_TYPE = 1;
    public static final int MQTT_CONNACK_TYPE = 2;
    public static final int MQTT_PUBLISH_TYPE = 3;
    public static final int MQTT_PUBACK_TYPE = 4;
    public static final int MQTT_PUBREC_TYPE = 5;
    public static final int MQTT_PUBREL_TYPE = 6;
    public static final int MQTT_PUBCOMP_TYPE = 7;
    public static final int MQTT_SUBSCRIBE_TYPE = 8;
    public static final int MQTT_SUBACK_TYPE = 9;
    public static final int MQTT_UNSUBSCRIBE_TYPE = 10;
    public static final int MQTT_UNSUBACK_TYPE = 11;
    public static final int MQTT_PINGREQ_TYPE = 12;
    public static final int MQTT_PINGRESP_TYPE = 13;
    public static final int MQTT_DISCONNECT_TYPE = 14;
}
