/*
 * Acts as the MQTT broker on top of TransportHost. Each added MqttConnection registers the broker
 * as its receiver, so decoded packets arrive in the on...Receive callbacks. subscribedTopics maps
 * an exact topic name to its subscribed nodes, and publishToSubscribers forwards a PUBLISH to
 * them. CONNECT stores a node's will and is answered with a CONNACK, SUBSCRIBE adds the node under
 * each requested name, and PINGREQ gets a PINGRESP. Any disconnect removes the node from every
 * list, and the will is published only when the link dropped without a DISCONNECT packet.
 */
package lt.jallebex.karolis.totem.Mqtt;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import lt.jallebex.karolis.totem.Transport.Transport;
import lt.jallebex.karolis.totem.Transport.TransportHost;

public class MqttBroker extends TransportHost<MqttNode> implements MqttConnectionReceiver
{
	private static final String TAG = "MqttBroker";

	/**
	 * Insertion-ordered map from topic name to subscribers; a node that subscribes twice to one
	 * name is listed twice and receives each publish twice.
	 */
	private Map<String, List<MqttNode>> subscribedTopics = new LinkedHashMap<>();

	public void addConnection(final MqttConnection connection)
	{
		super.addConnection(connection);

		connection.registerMqttReceiver(this);
	}

	public void removeConnection(final MqttConnection connection)
	{
		// Unregisters first, then lets the host drop the connection, the reverse of the order in
		// addConnection.
		connection.unregisterMqttReceiver(this);
		super.removeConnection(connection);
	}

	@Override
	public boolean quit()
	{
		// Drops all subscriptions, then lets the host shut down and returns its result.
		subscribedTopics.clear();
		return super.quit();
	}

	@Override
	protected void networkNodeConnected(final MqttNode node)
	{
		Log.w(TAG, "networkNodeConnected() address = [" + node.address + "]");
	}

	@Override
	protected void networkNodeDisconnected(final MqttNode node)
	{
		Log.w(TAG, "networkNodeDisconnected() address = [" + node.address + "]");
		disconnectNode(node);
	}

	private void disconnectNode(final MqttNode node)
	{
		// A pending will is published with a null source connection, so no subscriber is skipped,
		// and then cleared so it is sent only once.
		if (node.willTopic != null)
		{
			publishToSubscribers(node.willTopic, null);
			node.willTopic = null;
		}

		// Every list is scanned and each occurrence of the node is removed, duplicates included;
		// lists left empty stay in the map.
		for (List<MqttNode> list : subscribedTopics.values())
		{
			ListIterator<MqttNode> i = list.listIterator();

			while (i.hasNext())
			{
				if (i.next() == node)
				{
					i.remove(); // TODO: need to check function !!!
				}
			}
		}
	}

	@Override
	public void onTransportReceive(Transport netLink, int srcAddress, byte[] data, Transport.Protocol protocol)
	{
		// MQTT frames are dropped here because they reach the broker through the MqttConnection
		// receiver callbacks; all other protocols go to the host.
		if (protocol == Transport.Protocol.MQTT) return;

		super.onTransportReceive(netLink, srcAddress, data, protocol);
	}

	@Override
	protected MqttNode createNode()
	{
		return new MqttNode();
	}

	@Override
	public void onConnectReceive(final ConnectPacketConsumer packet)
	{
		Log.w(TAG, "onConnectReceive() called with: packet = [" + "\n" + "clientid: " + packet.clientId
		           + "\n" + "willtopic: " + packet.willTopic + "\n" + "willPayload: " + packet.willPayload
		           + "\n" + "username: " + packet.username + "\n" + "password: "
		           + (packet.password != null ? "****" : "null") + "\n" + "]");

		if (!packet.packetValid)
		{
			Log.e("MqttClient", "invalid packet received");
			return;
		}

		MqttNode node = getNode(packet.address);

		if (node == null)
		{
			Log.e(TAG, "onConnectReceive: node not found. Address: " + packet.address);
			return;
		}

		// Only the will is kept from CONNECT; user name, password and client id are neither
		// checked nor stored.
		if (packet.will_exists)
		{
			node.willTopic = new MqttTopic(packet.willTopic, packet.willPayload);
		}

		// Every accepted CONNECT gets session present false and return code 0.
		ConnectACKPacket connectACK = new ConnectACKPacket(false, 0);

		// The reply goes back through the connection and address the consumer was tagged with when
		// the frame arrived.
		packet.connection.mqttConnectionSend(packet.address, connectACK);
	}

	@Override
	public void onConnectACKReceive(final ConnectACKPacketConsumer packet)
	{
		Log.w(TAG, "onConnectACKReceive() called with: packet = [" + "\n" + "sessionPresent:" + packet.sessionPresent
		           + "\n" + "connectACK:" + packet.connectACK + "\n" + "]");
	}

	@Override
	public void onPublishReceive(final PublishPacketConsumer packet)
	{
		// A publish on /Server/new whose payload holds exactly one comma gets the sender's address
		// appended; e.g. payload "a,b" from address 12 becomes "a,b,12". Payloads with any other
		// comma count pass unchanged.
		if (packet.topic.equals("/Server/new") )
        {
            int count =0;
            for(byte c: packet.payload)
            {
                if ( c == ',')
                {
                    count += 1;
                }
            }

            if (count == 1)
            {
                byte[] addrs = Integer.toString(packet.address).getBytes(StandardCharsets.US_ASCII);
                ByteBuffer bb = ByteBuffer.allocate(packet.payload.length + 1 + addrs.length);
                bb.put(packet.payload);
                bb.put((byte)',');
                bb.put(addrs);
                packet.payload = bb.array();
            }
        }

        MqttTopic topic = new MqttTopic(packet.topic, packet.payload);
        // Subscribers reached through the sender's own connection are skipped.
        publishToSubscribers(topic, packet.connection);
	}

	@Override
	public void onPublishACKReceive(final PublishACKPacketConsumer packet)
	{
		Log.w(TAG, "onPublishACKReceive() called with: packet = [" + "\n" + "packetId:" + packet.packetId + "\n" + "]");
	}

	@Override
	public void onPublishRECReceive(final PublishRECPacketConsumer packet)
	{
		Log.w(TAG, "onPublishRECReceive() called with: packet = [" + "\n" + "packetId:" + packet.packetId + "\n" + "]");
	}

	@Override
	public void onPublishRELReceive(final PublishRELPacketConsumer packet)
	{
		Log.w(TAG, "onPublishRELReceive() called with: packet = [" + "\n" + "packetId:" + packet.packetId + "\n" + "]");
	}

	@Override
	public void onPublishCOMPReceive(final PublishCOMPPacketConsumer packet)
	{
		Log.w(TAG, "onPublishCOMPReceive() called with: packet = [" + "\n" + "packetId:" + packet.packetId  + "\n" + "]");
	}

	@Override
	public void onSubscribeReceive(final SubscribePacketConsumer packet)
	{
		Log.w(TAG, "onSubscribeReceive() called with: packet = [" + "\n" + "packetId:" + packet.getPacketId()
		           + "\n" + "retCodes: " + Arrays.toString(packet.mTopics.toArray()) + "\n" + "]");

		List<Integer> list = new ArrayList<>();

		MqttNode node = getNode(packet.address);

		// Each topic gets return code 0 whatever QoS was requested, and only its name is stored.
		for (MqttTopic topic : packet.mTopics)
		{
			Log.d(TAG, "Will subscribe to:" + topic.name + "@" + topic.qos);

			list.add(0);

			// node is fixed for the whole loop, so a missing node returns on the first topic:
			// nothing is subscribed and no SUBACK is sent.
			if (node == null)
			{
				Log.e(TAG, "onSubscribeReceive: adding null node: Address: " + packet.address);
				return;
			}
			List<MqttNode> sublist = subscribedTopics.get(topic.name);

			if (sublist == null)
			{
				sublist = new LinkedList<>();

				sublist.add(node);
				subscribedTopics.put(topic.name, sublist);
			}
			else
			{
				sublist.add(node);
			}
		}

		// The SUBACK echoes the request's packet id and carries one code per topic, in request
		// order.
		SubscribeACKPacket pack = new SubscribeACKPacket(packet.getPacketId(), list);

		packet.connection.mqttConnectionSend(packet.address, pack);
	}

	@Override
	public void onSubscribeACKReceive(final SubscribeACKPacketConsumer packet)
	{
		Log.w(TAG, "onSubscribeACKReceive() called with: packet = [" + "\n" + "packetId:" + packet.packetId
		           + "\n" + "retCodes: " + Arrays.toString(packet.retCodes.toArray()) + "\n" + "]");
	}

	@Override
	public void onUnsubscribeReceive(final UnsubscribePacketConsumer packet)
	{
		// Only logged: subscribedTopics is not changed and no UNSUBACK is sent.
		Log.w(TAG, "onUnsubscribeReceive() called with: packet = [" + "\n" + "packetId:" + packet.packetId
		           +  "\n" + "topics: " + Arrays.toString(packet.topics.toArray())  + "\n" + "]");

	}

	@Override
	public void onUnsubscribeACKReceive(final UnsubscribeACKPacketConsumer packet)
	{
		Log.w(TAG, "onUnsubscribeACKReceive() called with: packet = [" + "\n" + "packetId:" + packet.packetId  + "\n" + "]");

	}

	@Override
	public void onPingREQReceive(final PingREQPacketConsumer packet)
	{
		Log.w(TAG, "onPingREQReceive() called with: packet = [ null ]");

		// PINGREQ is answered on the same connection and address it came from.
		PingRESPPacket respPacket = new PingRESPPacket();
		packet.connection.mqttConnectionSend(packet.address, respPacket);
	}

	@Override
	public void onPingRESPReceive(final PingRESPPacketConsumer packet)
	{
		Log.w(TAG, "onPingRESPReceive() called with: packet = [ null ]");
	}

	@Override
	public void onDisconnectReceive(final DisconnectPacketConsumer packet)
	{
		Log.w(TAG, "onDisconnectReceive() called with: address = [" + packet.address + "]");

		MqttNode node = getNode(packet.address);

		if (node != null)
		{
			node.willTopic = null; // a clean disconnect discards the will
			disconnectNode(node);
		}
	}

	/**
	 * A non-null fromConnection is excluded, and nodes without a connection are skipped; a single
	 * packet object is built and sent to each remaining subscriber.
	 */
	private void publishToSubscribers(MqttTopic topic, final MqttConnection fromConnection)
	{
		PublishPacket to_publish = new PublishPacket(topic);

		List<MqttNode> nodes = subscribedTopics.get(topic.name);

		if (nodes != null)
		{
			for (MqttNode node : nodes)
			{
				MqttConnection con = node.getConnection();
				if (con != fromConnection && con != null)
				{
					con.mqttConnectionSend(node.address, to_publish);
				}
			}
		}
	}
}
