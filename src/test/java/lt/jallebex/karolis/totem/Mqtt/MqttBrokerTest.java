package lt.jallebex.karolis.totem.Mqtt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
