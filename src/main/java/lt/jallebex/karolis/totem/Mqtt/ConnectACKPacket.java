package lt.jallebex.karolis.totem.Mqtt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ConnectACKPacket extends MqttPacketCreator
{

	int mConnACKFlags = 0x00;

	int mConnRETFlags = 0x00;

	public ConnectACKPacket(boolean sessionPresent, int returned)
	{
		super(2); // CONNACK

		if (sessionPresent) mConnACKFlags |= 0x01;
		mConnRETFlags = returned;

		ByteBuffer bbuf = ByteBuffer.allocate(2);
		bbuf.order(ByteOrder.BIG_ENDIAN);

		bbuf.put(0, (byte) mConnACKFlags);
		bbuf.put(1, (byte) mConnRETFlags);

		payload = bbuf.array();
		header.remLength = payload.length;
	}
}
