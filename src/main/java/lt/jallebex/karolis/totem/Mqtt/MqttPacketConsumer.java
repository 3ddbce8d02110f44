package lt.jallebex.karolis.totem.Mqtt;

/**
 * Base for inbound packet handlers: parse checks a decoded header and sets packetValid, and call
 * passes this packet to the matching receiver callback.
 */
abstract class MqttPacketConsumer {
    int address;

    MqttHDRPacket header;
    byte[] payload;
    public boolean packetValid = false;
    MqttConnection connection;

    public boolean isValid() {
        return packetValid;
    }

    public abstract void parse(MqttHDRPacket header);
    public abstract void call(MqttConnectionReceiver receiver);
}
