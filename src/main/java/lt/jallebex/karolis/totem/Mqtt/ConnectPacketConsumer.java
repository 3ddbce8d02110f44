/*
 * Decodes a received CONNECT packet by walking a single offset through the raw bytes: protocol
 * name, level, flags, keep-alive, client id, then the will, user name and password fields that the
 * flags announce. Each length-prefixed string is bounds-checked by hasString before it is read,
 * and a truncated field ends parsing with packetValid false. A wrong protocol name, level or
 * reserved bit also clears packetValid, but parsing continues. The result is delivered to
 * onConnectReceive.
 */
package lt.jallebex.karolis.totem.Mqtt;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ConnectPacketConsumer extends MqttPacketConsumer
{
	boolean user_name_exists;
	boolean password_exists;
	boolean will_retain;
	int will_qos;
	boolean will_exists;
	boolean clean_session;
	int keepAlive;
	public String clientId;
	public String willTopic;
	public String willPayload;
	public String username;
	public String password;

	@Override
	public void parse(final MqttHDRPacket hdr)
	{
		// Stored first because hasString reads header.raw.
		header = hdr;
		packetValid = true;

		//parse data
		ByteBuffer bbuf = ByteBuffer.wrap(header.raw);
		bbuf.order(ByteOrder.BIG_ENDIAN);


		int offs = hdr.getOffset();
		if (!hasString(offs))
		{
			Log.e("MqttPackets", "invalid packet received with truncated proto_name");
			packetValid = false;
			return;
		}
		((Buffer) bbuf).position(offs);
		MqttString protoname = new MqttString(header.raw, offs); // PROTOCOL NAME
		offs += 2 + protoname.getString().length();
		if (!protoname.getString().equals("MQTT"))
		{
			Log.e("MqttPackets", "invalid proto_name=" + protoname.getString());
			packetValid = false;
		}

		// Four bytes follow the name (level, flags and the two-byte keep-alive), so one bound
		// covers all three reads.
		if (offs < 0 || offs + 4 > header.raw.length)
		{
			Log.e("MqttPackets", "invalid packet received with truncated variable header");
			packetValid = false;
			return;
		}

		byte proto_lev = bbuf.get(offs); //READ PROTOCOL LEVEL
		offs += 1;
		if (proto_lev != 4)
		{
			Log.e("MqttPackets", "invalid proto level");
			packetValid = false;
		}

		byte flags = bbuf.get(offs);
		offs += 1;

		// Example: flags 0xC2 sets user name, password and clean session, with no will and will
		// QoS 0.
		user_name_exists = (flags & 0x80) != 0;
		password_exists = (flags & 0x40) != 0;
		will_retain = (flags & 0x20) != 0;
		will_qos = (flags & 0x18) >> 3;
		will_exists = (flags & 0x4) != 0;
		clean_session = (flags & 0x2) != 0;

		if ((flags & 0x1) != 0)
		{
			Log.e("MqttPackets", "Reserved flag is not zero");
			packetValid = false;
		}

		// Read as a signed short, so keep-alive values above 32767 come out negative.
		keepAlive = bbuf.getShort(offs);
		offs += 2;

		if (!hasString(offs))
		{
			Log.e("MqttPackets", "invalid packet received with truncated client_id");
			packetValid = false;
			return;
		}
		clientId = new MqttString(header.raw, offs).getString();
		if (clientId == null)
		{
			Log.e("MqttPackets", "invalid packet received with invalid client_id");
			packetValid = false;
			return;
		}
		// The offset advances past the two prefix bytes plus the unsigned 16-bit length; e.g. a
		// 5-byte id at offset 14 moves offs to 21.
		offs += 2 + (bbuf.getShort(offs) & 0xFFFF);

		// Will topic and will payload are read only when the will flag is set, and always in that
		// order, before user name and password.
		if (will_exists)
		{
			if (!hasString(offs))
			{
				Log.e("MqttPackets", "invalid packet received with truncated will_topic");
				packetValid = false;
				return;
			}
			willTopic = new MqttString(header.raw, offs).getString();
			if (willTopic == null)
			{
				packetValid = false;
				return;
			}
			offs += 2 + (bbuf.getShort(offs) & 0xFFFF);

			if (!hasString(offs))
			{
				Log.e("MqttPackets", "invalid packet received with truncated will_payload");
				packetValid = false;
				return;
			}
			willPayload = new MqttString(header.raw, offs).getString();
			if (willPayload == null)
			{
				packetValid = false;
				return;
			}
			offs += 2 + (bbuf.getShort(offs) & 0xFFFF);
		}

		if (user_name_exists)
		{
			if (!hasString(offs))
			{
				Log.e("MqttPackets", "invalid packet received with truncated user_name");
				packetValid = false;
				return;
			}
			username = new MqttString(header.raw, offs).getString();
			if (username == null)
			{
				packetValid = false;
				return;
			}
			offs += 2 + (bbuf.getShort(offs) & 0xFFFF);
		}

		if (password_exists)
		{
			if (!hasString(offs))
			{
				Log.e("MqttPackets", "invalid packet received with truncated password");
				packetValid = false;
				return;
			}
			password = new MqttString(header.raw, offs).getString();
			if (password == null)
			{
				packetValid = false;
				return;
			}
			offs += 2 + (bbuf.getShort(offs) & 0xFFFF);
		}

		// offs is absolute in raw, so it should end at the header offset plus the remaining
		// length; the offs - 2 test accepts a two-byte header offset. A mismatch is only logged
		// and packetValid is left as it was.
		if (offs != (header.remLength))
		{
			if (offs - 2 != header.remLength)
			{
				Log.e("MqttPackets", " invalid payload lnegth");
			}
		}
	}

	/**
	 * Checks that a big-endian 2-byte length at offs and the bytes it counts both fit in raw; e.g.
	 * offs 10 with length 0x0005 needs raw.length of at least 17.
	 */
	private boolean hasString(int offs)
	{
		if (offs < 0 || offs + 2 > header.raw.length) return false;
		int len = ((header.raw[offs] & 0xff) << 8) | (header.raw[offs + 1] & 0xff);
		return offs + 2 + len <= header.raw.length;
	}

	@Override
	public void call(final MqttConnectionReceiver rcv)
	{
		rcv.onConnectReceive(this);
	}

}
