/*
 * Serialises an MQTT 3.1.1 CONNECT body: protocol name "MQTT", level 4, a flags byte and a
 * big-endian keep-alive. After these come the client id and then, when given, the will topic and
 * payload, the user name and the password. The buffer is sized up front, so every optional field
 * counted in variableLength has to be written below in the same order.
 */
package lt.jallebex.karolis.totem.Mqtt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ConnectPacket extends MqttPacketCreator
{
	public ConnectPacket(String userName, String password, boolean willRetain,
	                     MqttTopic willTopic, short keepAlive, boolean cleanSession,
	                     MqttString clientId)
	{
		super(MqttPacketTypes.MQTT_CONNECT_TYPE);

		// 10 is the 2-byte length plus the four bytes of "MQTT", one level byte, one flags byte
		// and two keep-alive bytes.
		int variableLength = 10;

		if (userName != null)
		{
			variableLength += 2 + userName.length();
		}

		if (password != null)
		{
			variableLength += 2 + password.length();
		}

		if (willTopic != null)
		{
			variableLength += 2 + willTopic.name.length();
			variableLength += willTopic.payload.length();
		}

		ByteBuffer bbuf = ByteBuffer.allocate(variableLength + clientId.getRaw().length);

		bbuf.order(ByteOrder.BIG_ENDIAN);

		bbuf.put(new MqttString("MQTT").getRaw());
		bbuf.put((byte) 4);

		byte flag = 0x00;

		flag |= (userName != null) ? 0x80 : 0;
		flag |= (password != null) ? 0x40 : 0;

		flag |= willRetain ? 0x20 : 0;

		// Will QoS goes in bits 3 and 4 and the will flag in bit 2; e.g. QoS 1 with a will gives
		// 0x08 | 0x04 = 0x0C.
		flag |= (willTopic != null) ? (willTopic.qos << 3) : 0;
		flag |= (willTopic != null) ? (0x1 << 2) : 0;


		flag |= cleanSession ? 0x2 : 0;

		bbuf.put(flag);
		bbuf.putShort(keepAlive);

		// The payload order is client id, will topic, will payload, user name, password, matching
		// the flag bits set above.
		bbuf.put(clientId.getRaw());

		if (willTopic != null)
		{
			bbuf.put(new MqttString(willTopic.name).getRaw());
			bbuf.put(willTopic.getPayloadArray());
		}

		if (userName != null) bbuf.put(new MqttString(userName).getRaw());

		if (password != null) bbuf.put(new MqttString(password).getRaw());

		payload = bbuf.array();
		header.remLength = payload.length;
	}

}
