package lt.jallebex.karolis.totem.Mqtt;

/**
 * Callback for a published message, giving its topic and text.
 */
public interface MqttSubscribeReceiver {
    void onPublish(String topic, String msg);
};
