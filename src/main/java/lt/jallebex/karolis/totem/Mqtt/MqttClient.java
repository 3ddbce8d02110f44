/*
 * Runs the client side of MQTT over a NetworkSlave link. Once the network assigns an address, it
 * sends CONNECT and then a SUBSCRIBE for every recorded topic; a CONNACK triggers
 * onMqttClientConnected. subscriptions maps an exact topic name to local receivers: only the first
 * receiver for a name sends a SUBSCRIBE, and each incoming PUBLISH payload is decoded as UTF-8 and
 * handed to every receiver of that name. All sends go through mqttClientSend, which drops packets
 * while the address is -1. Losing the network or receiving DISCONNECT clears all subscriptions and
 * calls onMqttClientDisconnected.
 */
package lt.jallebex.karolis.totem.Mqtt;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lt.jallebex.karolis.totem.Network.NetworkSlave;

public abstract class MqttClient extends NetworkSlave implements MqttConnectionReceiver
{
	private static final String TAG = "MqttClient";

	/**
	 * The lists are CopyOnWriteArrayList, so adding a receiver while onPublishReceive iterates the
	 * same list does not throw.
	 */
	private Map<String, List<MqttSubscribeReceiver>> subscriptions = new LinkedHashMap<>();

	public void setConnection(final MqttConnection link)
	{
		super.setConnection(link);

		// Registering makes this client receive every packet decoded on the link.
		link.registerMqttReceiver(this);
	}

	@Override
	public void removeConnection()
	{
		super.removeConnection();

		MqttConnection mqtt = getConnection();

		if (mqtt != null) mqtt.unregisterMqttReceiver(this);
	}

	public void MqttPublish(String topicName, String payload)
	{
		MqttPublish(new MqttTopic(topicName, payload));
	}

	public void MqttSubscribe(String topicName,final MqttSubscribeReceiver receiver)
	{
		// Only logged: the topic is still recorded below, so networkSlaveConnected can send its
		// SUBSCRIBE later.
		if (getAddress() == -1)
		{
			Log.e(TAG, "Calling MqttSubscribe while not connected to network");
		}

		List<MqttSubscribeReceiver> list = subscriptions.get(topicName);

		if (list == null)
		{
			list = new CopyOnWriteArrayList<>();
			list.add(receiver);

			subscriptions.put(topicName, list);
			// Sent only for a name's first receiver, and dropped by mqttClientSend while
			// unconnected.
			mqttClientSend(new SubscribePacket(new MqttTopic(topicName, (byte[]) null), (short) 1));
		}
		else
		{
			list.add(receiver);
		}
	}

	/**
	 * Removes all local receivers for the name and sends nothing to the broker; later publishes on
	 * that name are then ignored by onPublishReceive.
	 */
	public void MqttUnsubscribe(String topicName)
	{
		// TODO: unsubscribe
		subscriptions.remove(topicName);
	}

	public MqttConnection getConnection()
	{
		// The cast assumes the link given to setConnection was an MqttConnection.
		return (MqttConnection) connection;
	}


	private void MqttPublish( MqttTopic topic)
	{

		if (getAddress() == -1)
		{
			Log.e(TAG, "Calling MqttPublish while not connected to network");
		}

		MqttPacketCreator to_send = new PublishPacket(topic);

		mqttClientSend(to_send);
	}

	private void mqttClientSend(MqttPacketCreator mqttPacket)
	{
		// An address of -1 means not connected, and packets sent then are discarded rather than
		// queued.
		if (getAddress() == -1)
		{
			Log.e(TAG, "Calling MqttSubscribe while not connected to network");
			return;
		}

		if (getConnection() != null)
		{
			getConnection().mqttConnectionSend(getAddress(), mqttPacket);
		}

	}

	@Override
	protected void networkSlaveConnected(int address)
	{
		// subscriptions made before the address was assigned were not sent
		List<String> unsent = new ArrayList<>(subscriptions.keySet());
		// CONNECT goes first, with no credentials or will, keep-alive 0, clean session and an
		// empty client id, followed by one SUBSCRIBE per recorded topic.
		mqttClientSend(new ConnectPacket(null, null, false, null, (short) (0), true, new MqttString("")));
		for (String topicName : unsent)
		{
			mqttClientSend(new SubscribePacket(new MqttTopic(topicName, (byte[]) null), (short) 1));
		}
	}

	@Override
	protected void networkSlaveDisconnected()
	{
		// Because the map is cleared here, topics are not subscribed again after a later reconnect
		// unless MqttSubscribe is called again.
		subscriptions.clear();
		onMqttClientDisconnected();
	}

	@Override
	public void onConnectReceive(final ConnectPacketConsumer packet)
	{
		Log.d(TAG, "onConnectReceive() called with: packet = [" + packet + "]");
	}


	@Override
	public void onConnectACKReceive(final ConnectACKPacketConsumer packet)
	{
		Log.d(TAG, "onConnectACKReceive() called with: packet = [" + packet + "]");
		// Called for any CONNACK, whatever its return code or validity.
		onMqttClientConnected();
	}

	protected abstract void onMqttClientConnected();

	protected abstract void onMqttClientDisconnected();


	@Override
	public void onPublishReceive(final PublishPacketConsumer packet)
	{
		// Topics match by exact string, and a topic with no local receivers is ignored.
		List<MqttSubscribeReceiver> list = subscriptions.get(packet.topic);

		if (list == null) return;

		for (MqttSubscribeReceiver rcv : list)
		{
			rcv.onPublish(packet.topic, new String(packet.payload, Charset.forName("UTF-8")));
		}

	}

	@Override
	public void onPublishACKReceive(final PublishACKPacketConsumer packet)
	{
		Log.d(TAG, "onPublishACKReceive() called with: packet = [" + packet + "]");
	}

	@Override
	public void onPublishRECReceive(final PublishRECPacketConsumer packet)
	{
		Log.d(TAG, "onPublishRECReceive() called with: packet = [" + packet + "]");
	}

	@Override
	public void onPublishRELReceive(final PublishRELPacketConsumer packet)
	{
		Log.d(TAG, "onPublishRELReceive() called with: packet = [" + packet + "]");
	}

	@Override
	public void onPublishCOMPReceive(final PublishCOMPPacketConsumer packet)
	{
		Log.d(TAG, "onPublishCOMPReceive() called with: packet = [" + packet + "]");
	}

	@Override
	public void onSubscribeReceive(final SubscribePacketConsumer packet)
	{
		Log.d(TAG, "onSubscribeReceive() called with: packet = [" + packet + "]");
		// TODO: subscribe receive
	}

	@Override
	public void onSubscribeACKReceive(final SubscribeACKPacketConsumer packet)
	{
		// we are client, we only send subscribe

	}

	@Override
	public void onUnsubscribeReceive(final UnsubscribePacketConsumer packet)
	{
		Log.d(TAG, "onUnsubscribeReceive() called with: packet = [" + packet + "]");
		// TODO: unsubscribe receive
	}

	@Override
	public void onUnsubscribeACKReceive(final UnsubscribeACKPacketConsumer packet)
	{
		Log.d(TAG, "onUnsubscribeACKReceive() called with: packet = [" + packet + "]");
		// TODO: unsubscribeACK  receive
	}

	@Override
	public void onPingREQReceive(final PingREQPacketConsumer packet)
	{
		Log.d(TAG, "onPingREQReceive() called with: packet = [" + packet + "]");
		// An invalid PINGREQ gets no reply.
		if (!packet.isValid())
		{
			Log.e(TAG, "receive invalid PingREQ packet");
			return;
		}

		mqttClientSend(new PingRESPPacket());
	}


	@Override
	public void onPingRESPReceive(final PingRESPPacketConsumer packet)
	{
		Log.d(TAG, "onPingRESPReceive() called with: packet = [" + packet + "]");
	}


	@Override
	public void onDisconnectReceive(final DisconnectPacketConsumer packet)
	{
		Log.d(TAG, "onDisconnectReceive() called with: packet = [" + packet + "]");
		// A DISCONNECT from the peer is handled the same way as losing the network.
		networkSlaveDisconnected();
	}
}
