/*
 * Accepts a DISCONNECT only when the remaining length is zero and no payload is attached, then
 * dispatches it to onDisconnectReceive.
 */
package lt.jallebex.karolis.totem.Mqtt;

class DisconnectPacketConsumer extends MqttPacketConsumer
{
	@Override
	public void parse(final MqttHDRPacket hdr)
	{
		if (hdr.remLength != 0) return;
		if (payload != null) return;
		packetValid = true; // zero length
	}

	@Override
	public void call(final MqttConnectionReceiver rcv)
	{
		rcv.onDisconnectReceive(this);
	}

}
