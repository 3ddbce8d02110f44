/*
 * Declares one callback per MQTT control packet type. MqttConnection invokes them through each
 * consumer's call method after parsing, passing the consumer, whose fields hold the decoded values
 * and whose address and connection say where to reply. MqttBroker and MqttClient implement every
 * callback, acting only on the packets their role needs.
 */
package lt.jallebex.karolis.totem.Mqtt;

public interface MqttConnectionReceiver
{
	void onConnectReceive(final ConnectPacketConsumer packet);

	void onConnectACKReceive(final ConnectACKPacketConsumer packet);

	void onPublishReceive(final PublishPacketConsumer packet);

	void onPublishACKReceive(final PublishACKPacketConsumer packet);

	void onPublishRECReceive(final PublishRECPacketConsumer packet);

	void onPublishRELReceive(final PublishRELPacketConsumer packet);

	void onPublishCOMPReceive(final PublishCOMPPacketConsumer packet);

	void onSubscribeReceive(final SubscribePacketConsumer packet);

	void onSubscribeACKReceive(final SubscribeACKPacketConsumer packet);

	void onUnsubscribeReceive(final UnsubscribePacketConsumer packet);

	void onUnsubscribeACKReceive(final UnsubscribeACKPacketConsumer packet);

	void onDisconnectReceive(final DisconnectPacketConsumer packet);

	void onPingREQReceive(final PingREQPacketConsumer packet);

	void onPingRESPReceive(final PingRESPPacketConsumer packet);
}
