package lt.jallebex.karolis.totem.Mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lt.jallebex.karolis.totem.Network.Links.LocalNetworkService;
import lt.jallebex.karolis.totemandroid.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class MqttBrokerTest {

    /**
     * TotemService's order in protocol "0": the board server's client is given its end of the local
     * network, then a new broker gets the other end. On a busy phone the broker's thread is up by
     * then; the client must still get through.
     */
    @Test
    public void aClientWaitingBeforeTheBrokerStartsConnects() throws InterruptedException {
        LocalNetworkService local = new LocalNetworkService();
        MqttConnection clientEnd = new MqttConnection(local.createEndpoint());
        MqttConnection brokerEnd = new MqttConnection(local.createEndpoint());
        boolean[] connected = {false};
        new MqttClient() {
            @Override
            protected void onMqttClientConnected() {
                connected[0] = true;
            }

            @Override
            protected void onMqttClientDisconnected() {
            }
        }.setConnection(clientEnd);

        MqttBroker broker = new MqttBroker();
        Thread.sleep(100); // the broker's thread is up
        broker.addConnection(brokerEnd);
        AppHarness.idle(100);
        assertTrue(connected[0]);
        broker.quit();
    }

    /**
     * Topics go by their UTF-8 bytes; a subscription made before the client has its address is sent
     * once it connects.
     */
    @Test
    public void nonAsciiTopicsAndEarlySubscriptionsGetThrough() throws InterruptedException {
        List<String> unsubscribed = new ArrayList<>();
        MqttBroker broker = new MqttBroker() {
            @Override
            public void onUnsubscribeReceive(UnsubscribePacketConsumer packet) {
                super.onUnsubscribeReceive(packet);
                if (packet.isValid()) unsubscribed.addAll(packet.topics);
            }
        };
        Client early = new Client(broker, null);
        early.listen("/0/šviesa");
        Client publisher = new Client(broker, null);
        AppHarness.waitFor(() -> early.connected && publisher.connected);

        publisher.MqttPublish("/0/šviesa", "1");
        assertEquals(Collections.singletonList("/0/šviesa=1"), early.heard);
        early.send(new UnsubscribePacket((short) 2, new MqttTopic("/0/šviesa", (byte[]) null)));
        early.send(new UnsubscribePacket((short) 3, new MqttTopic("/0/led", (byte[]) null)));
        assertEquals(Arrays.asList("/0/šviesa", "/0/led"), unsubscribed);
        broker.quit();
    }

    /**
     * A will goes to its topic's subscribers when its client's link is lost, whatever the client
     * subscribed to; not after a DISCONNECT, nor from a client whose CONNECT was refused.
     */
    @Test
    public void aWillGoesOutOnlyWhenAnAcceptedClientIsLost() throws InterruptedException {
        MqttBroker broker = new MqttBroker();
        Client listener = new Client(broker, null);
        listener.listen("/gone");
        Client lost = new Client(broker, connect("MQTT", "/gone", "lost"));
        Client leaving = new Client(broker, connect("MQTT", "/gone", "left"));
        Client refused = new Client(broker, connect("MQIsdp", "/gone", "refused"));
        AppHarness.waitFor(() -> listener.connected && lost.connected && leaving.connected && refused.getAddress() != -1);

        leaving.send(new DisconnectPacket());
        for (Client client : Arrays.asList(lost, leaving, refused)) client.link.terminateService();
        AppHarness.idle(15000); // the broker pings them, hears nothing and drops them
        assertFalse(refused.connected);
        assertEquals(Collections.singletonList("/gone=lost"), listener.heard);
        broker.quit();
    }

    /**
     * Two clients share a link; the one that came second asked for the others' states.
     */
    @Test
    public void removingALinkDropsEveryClientOnIt() throws InterruptedException {
        List<Integer> dropped = new ArrayList<>();
        MqttBroker broker = new MqttBroker() {
            @Override
            protected void networkNodeDisconnected(MqttNode node) {
                super.networkNodeDisconnected(node);
                dropped.add(node.address);
            }
        };
        LocalNetworkService link = new LocalNetworkService();
        MqttConnection brokerEnd = new MqttConnection(link.createEndpoint());
        broker.addConnection(brokerEnd);
        Client first = new Client(link, null);
        AppHarness.waitFor(() -> first.connected);
        Client second = new Client(link, null) {
            @Override
            protected void onMqttClientConnected() {
                super.onMqttClientConnected();
                registerSlaveDiscovery();
            }
        };
        AppHarness.waitFor(() -> second.connected);

        broker.removeConnection(brokerEnd);
        assertEquals(Arrays.asList(first.getAddress(), second.getAddress()), dropped);
        broker.quit();
    }

    /**
     * A CONNECT of the given protocol name, level 4, clean session, an empty client id and a will.
     */
    private static MqttPacketCreator connect(String protocol, String willTopic, String will) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new MqttString(protocol).getRaw());
        out.writeBytes(new byte[]{4, 0x06, 0, 0});
        out.writeBytes(new MqttString("").getRaw());
        out.writeBytes(new MqttString(willTopic).getRaw());
        out.writeBytes(new MqttString(will).getRaw());
        MqttPacketCreator packet = new MqttPacketCreator(MqttPacketTypes.MQTT_CONNECT_TYPE);
        packet.payload = out.toByteArray();
        packet.header.remLength = packet.payload.length;
        return packet;
    }

    /**
     * An MQTT client on a link; what it hears on its subscriptions goes to heard as "topic=value".
     */
    private static class Client extends MqttClient {
        final LocalNetworkService link;
        final List<String> heard = new ArrayList<>();
        /**
         * Sent in place of the client's own CONNECT, if set.
         */
        final MqttPacketCreator connect;
        boolean connected;

        /**
         * On a link of its own to broker.
         */
        Client(MqttBroker broker, MqttPacketCreator connect) {
            this(new LocalNetworkService(), connect);
            broker.addConnection(new MqttConnection(link.createEndpoint()));
        }

        Client(LocalNetworkService link, MqttPacketCreator connect) {
            this.link = link;
            this.connect = connect;
            setConnection(new MqttConnection(link.createEndpoint()));
        }

        void listen(String topic) {
            MqttSubscribe(topic, (name, value) -> heard.add(name + "=" + value));
        }

        void send(MqttPacketCreator packet) {
            getConnection().mqttConnectionSend(getAddress(), packet);
        }

        @Override
        protected void networkSlaveConnected(int address) {
            if (connect == null) super.networkSlaveConnected(address);
            else send(connect);
        }

        @Override
        protected void onMqttClientConnected() {
            connected = true;
        }

        @Override
        protected void onMqttClientDisconnected() {
        }
    }
}
