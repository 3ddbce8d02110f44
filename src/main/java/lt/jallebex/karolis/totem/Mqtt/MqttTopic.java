package lt.jallebex.karolis.totem.Mqtt;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A topic name with a text payload and a QoS level, which defaults to 0.
 */
public class MqttTopic {
    public String name;
    public String payload;
    byte qos = 0;

    public MqttTopic(String topic, byte[] payload) {
        name = topic;
        // A null byte payload becomes an empty string, so getPayloadArray then returns an empty
        // array.
        this.payload = payload == null ? "" :
                new String(payload, Charset.forName("UTF-8"));
    }

    public MqttTopic(String topic, String payload) {
        name = topic;
        this.payload = payload;
    }

    /**
     * Used for subscription entries, which carry no payload.
     */
    public MqttTopic(String topic, byte qos) {
        this.name = topic;
        this.qos = qos;
        payload = "";
    }

    public byte[] getPayloadArray() {
        Charset charset = Charset.forName("UTF-8");
        return payload.getBytes(charset);
    }

    @Override
    public String toString() {
        return "Topic = [" + name + "] Payload = [" + Arrays.toString(getPayloadArray()) + "] [" + payload + "]";
    }


}
