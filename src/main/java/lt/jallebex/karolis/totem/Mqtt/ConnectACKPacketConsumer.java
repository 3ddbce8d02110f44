/*
 * Parses a CONNACK body that must be exactly two bytes: bit 0 of the first gives session present,
 * and the second, read unsigned, is the return code.
 */
package lt.jallebex.karolis.totem.Mqtt;

class ConnectACKPacketConsumer extends MqttPacketConsumer
{
	public boolean sessionPresent;
	public int connectACK;

	@Override
	public void parse(final MqttHDRPacket header)
	{
		packetValid = true;

		if (header.remLength != 2)
		{
			packetValid = false;
			return;
		}

		int offs = header.getOffset();

		sessionPresent = ((header.raw[offs] & 0x01) != 0);
		connectACK = header.raw[offs + 1] & 0xff;
	}

	@Override
	public void call(final MqttConnectionReceiver rcv)
	{
		rcv.onConnectACKReceive(this);
	}
}
