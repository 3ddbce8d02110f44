/*
 * Network node for an MQTT peer that can hold a will topic and exposes its connection cast to
 * MqttConnection.
 */
package lt.jallebex.karolis.totem.Mqtt;

import lt.jallebex.karolis.totem.Network.NetworkNode;

public class MqttNode extends NetworkNode {
    MqttTopic willTopic = null;

    MqttConnection getConnection() {
        return (MqttConnection)connection;
    }
}
