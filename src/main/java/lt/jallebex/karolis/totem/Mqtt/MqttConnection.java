/*
 * Wraps a Transport link for MQTT. Outgoing packets are serialised by getBytes and sent with the
 * MQTT protocol tag, while incoming MQTT frames are decoded and handed to every registered
 * MqttConnectionReceiver. The broker and the client register themselves here when they are given a
 * connection.
 */
package lt.jallebex.karolis.totem.Mqtt;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lt.jallebex.karolis.totem.Network.NetworkLink;
import lt.jallebex.karolis.totem.Transport.Transport;

public class MqttConnection extends Transport
{
	private static final String TAG = "MqttConnection";

	/**
	 * A single static packet table shared by every connection; looking up a frame's type returns
	 * the consumer that parses it.
	 */
	private static final MqttPackets mqttPackets = new MqttPackets();

	private List<MqttConnectionReceiver> receivers = new ArrayList<>();

	public MqttConnection(NetworkLink netTransport)
	{
		super(netTransport);
	}

	void mqttConnectionSend(final int address, MqttPacketCreator mqttPacket)
	{
		transportSend(address, mqttPacket.getBytes(), Transport.Protocol.MQTT);
	}

	void registerMqttReceiver(MqttConnectionReceiver rcv)
	{
		receivers.add(rcv);
	}

	void unregisterMqttReceiver(MqttConnectionReceiver rcv)
	{
		receivers.remove(rcv);
	}

	@Override
	protected void onTransportReceive(final int address, byte[] data, Transport.Protocol protocol)
	{
		if (protocol != Transport.Protocol.MQTT) return;

		final MqttHDRPacket packet = new MqttHDRPacket(data);

		MqttPackets packets = mqttPackets;
		final  MqttPacketConsumer mqttPacketConsumer = packets.getPacket(packet.getType());

		if (mqttPacketConsumer == null)
		{
			Log.e(TAG, "Packet with ID = [" + packet.getType() + "] not found");
			return;
		}

		// Locks the shared table, so frames from all connections are parsed and dispatched one at
		// a time. Address and connection are set before parse so that receivers can reply, and
		// receivers get the consumer even when packetValid is false.
		synchronized (packets)
		{
			mqttPacketConsumer.address = address;
			mqttPacketConsumer.connection = this;

			mqttPacketConsumer.parse(packet);
			for (MqttConnectionReceiver rcv : receivers)
			{
				mqttPacketConsumer.call(rcv);
			}
		}

	}


}
