/*
 * Contract BaseBoard relies on for its context, firmware server, the MQTT subscribe, unsubscribe
 * and publish calls, and the looper its publish handler posts to. The other members let callers
 * list boards, look them up by firmware address or serial, publish to every board and listen for
 * changes.
 */
package lt.jallebex.karolis.totem.Baseboard;

import android.content.Context;
import android.os.Looper;

import java.util.Collection;

import lt.jallebex.karolis.totem.BaseBoardChangedListener;
import lt.jallebex.karolis.totem.Firmware.FirmwareServer;
import lt.jallebex.karolis.totem.Mqtt.MqttConnection;
import lt.jallebex.karolis.totem.Mqtt.MqttSubscribeReceiver;

public interface BaseBoardServer {
    Context getContext();
    MqttConnection getConnection();
    void setConnection(MqttConnection connection);
    void removeConnection();
    void destroy();
    FirmwareServer getFirmwareServer();
    Collection<BaseBoard> getAll();
    BaseBoard getByAddress(int address);
    BaseBoard getBySerial(int serial);
    void publish(String topic, String payload);
    void MqttSubscribe(String topic, MqttSubscribeReceiver listener);
    void MqttUnsubscribe(String topic);
    void MqttPublish(String topic, String payload);
    int size();
    void addBoardChangedListener(BaseBoardChangedListener listener);
    void removeBaseBoardChangedListener(BaseBoardChangedListener listener);
    Looper getLooper();
}
