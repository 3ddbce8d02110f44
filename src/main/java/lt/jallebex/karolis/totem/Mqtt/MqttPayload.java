package lt.jallebex.karolis.totem.Mqtt;

/**
 * Holds a bare byte array as a payload.
 */
class MqttPayload {
    byte[] payload;

}
