package lt.jallebex.karolis.totem.Mqtt;

class DisconnectPacket extends MqttPacketCreator
{
	public DisconnectPacket()
	{
		super(14); // DISCONNECT
	}
}
