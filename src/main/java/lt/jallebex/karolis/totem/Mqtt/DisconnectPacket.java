/*
 * Builds a DISCONNECT packet, which has no body.
 */
package lt.jallebex.karolis.totem.Mqtt;

class DisconnectPacket extends MqttPacketCreator
{
	public DisconnectPacket()
	{
		super(MqttPacketTypes.MQTT_DISCONNECT_TYPE);
	}
}
