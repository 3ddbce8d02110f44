/*
 * Builds a CONNACK packet whose two-byte body holds the session-present flag in bit 0 of the first
 * byte and the return code in the second, with remaining length 2.
 */
package lt.jallebex.karolis.totem.Mqtt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ConnectACKPacket extends MqttPacketCreator
{

	int mConnACKFlags = 0x00;

	int mConnRETCode = 0x00;

	public ConnectACKPacket(boolean sessionPresent, int returned)
	{
		super(MqttPacketTypes.MQTT_CONNACK_TYPE);

		if (sessionPresent) mConnACKFlags |= 0x01;
		mConnRETCode = returned;

		ByteBuffer bbuf = ByteBuffer.allocate(2);
		bbuf.order(ByteOrder.BIG_ENDIAN);

		bbuf.put(0, (byte) mConnACKFlags);
		bbuf.put(1, (byte) mConnRETCode);

		payload = bbuf.array();
		header.remLength = payload.length;
	}
}
