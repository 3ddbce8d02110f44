/*
 * Connects a CAN network link to the TotemBUS protocol layer so that base boards can be discovered
 * and their topics read, written and subscribed to. Incoming CAN packets go into
 * totemBUS.processCAN. Decoded messages come back through onTotemBUS, and outgoing frames leave
 * through onTotemBUSTransmit to the link. A ping reply from an unknown address 0–9 creates a
 * BaseBoard, makes it the connected address and requests /Server/new; the reply then fills in the
 * board's serial and function board and triggers a read of totem/updater. While
 * connectedBaseboardAddress is 0, every request made through sendRequest is dropped, so subscribe
 * and publish only work after discovery.
 */
package lt.jallebex.karolis.totem.Baseboard;

import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lt.jallebex.karolis.totem.BaseBoardChangedListener;
import lt.jallebex.karolis.totem.Firmware.FirmwareServer;
import lt.jallebex.karolis.totem.Mqtt.MqttConnection;
import lt.jallebex.karolis.totem.Mqtt.MqttSubscribeReceiver;
import lt.jallebex.karolis.totem.Network.CanPacket;
import lt.jallebex.karolis.totem.Network.NetworkLink;
import lt.jallebex.karolis.totem.Network.NetworkLinkReceiver;
import lt.jallebex.karolis.totem.R;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUS;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol.Result;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSReceiver;

public class BaseBoardServerTotemBUS implements BaseBoardServer, TotemBUSReceiver {
private static final String TAG = BaseBoardServerTotemBUS.class.getSimpleName();

private NetworkLink link;

/**
 * Command ids are hashes of the topic strings; onTotemBUS compares them against message.command.
 */
private static final int CmdInfo = TotemBUS.hash("/0/info");
private static final int CmdServerNew = TotemBUS.hash("/Server/new");
private static final int CmdTotemUpdater = TotemBUS.hash("totem/updater");

/**
 * 0 means no board is connected, and sendRequest, MqttSubscribe and MqttPublish do nothing in that
 * state. networkSlaveDiscovered sets it to the most recently discovered address.
 */
private int connectedBaseboardAddress = 0;

/**
 * Set by a ResponseValue for totem/updater and reset to false on each new discovery.
 */
private boolean mTotemUpdaterAvailable = false;
private List<BaseBoardServerTotemBUSReceiver> busReceivers = new LinkedList<>();
private ArrayList<BaseBoardChangedListener> baseBoardChangedListeners = new ArrayList<>();
/**
 * Keyed by the full topic string; incoming strings are matched by hashing each key and comparing
 * it with the message command.
 */
private Map<String, List<MqttSubscribeReceiver>> subscriptions = new ConcurrentHashMap<>();
private Context mContext;
private HashMap<Integer, BaseBoard> mBaseBoards;
private ServerThread serverThread;
/**
 * Set by listChanged and cleared by isListChanged, so each change is reported once.
 */
private boolean mBaseBoardsChanged;
private FunctionBoardDatabase functionBoardDatabase = new FunctionBoardDatabase();
private TotemBUS totemBUS;

/**
 * The handler thread starts at construction; callers reach it only through getLooper.
 */
public BaseBoardServerTotemBUS(Context context) {
    mContext = context;
    mBaseBoards = new HashMap<>();
    totemBUS = new TotemBUS(this);

    serverThread = new ServerThread();
    serverThread.start();
}

/**
 * All board and subscription state is reset before switching links. The old link is detached by
 * registering a null receiver.
 */
public void setLink(final NetworkLink link) {
    subscriptions.clear();
    mBaseBoards.clear();
    connectedBaseboardAddress = 0;
    if (this.link != null)
        this.link.registerReceiver(null);
    this.link = link;
    if (this.link != null)
        this.link.registerReceiver(new NetworkLinkReceiver() {
            @Override
            public void onNetworkLinkReceive(CanPacket packet) {
                // The extended and RTR flags are folded into the id, so an extended id of 0x123
                // reaches processCAN as 0x80000123.
                int can = packet.id();
                // extended and remote-request flags are carried in the top bits of the id
                if (packet.isExtended())
                    can |= 0x80000000;
                if (packet.isRTR())
                    can |= 0x40000000;
                Result result = totemBUS.processCAN(can, packet.data(), packet.len());
                if (result != Result.OK)
                    Log.e("TTT", "onNetworkLinkReceive: " + result.name());
            }
        });
    // The ping goes out directly rather than through sendRequest, because
    // connectedBaseboardAddress is 0 here and sendRequest would drop it. Ping replies are what
    // drive discovery.
    if (this.link != null)
        TotemBUS.ping().send(totemBUS, 0, 0);
}

public Context getContext() {
    return mContext;
}

@Override
public FirmwareServer getFirmwareServer() {
    return null;
}

@Override
public Looper getLooper() {
    return serverThread.getLooper();
}

@Override
public Collection<BaseBoard> getAll() {
    return mBaseBoards.values();
}

@Override
public BaseBoard getByAddress(int address) {
    return mBaseBoards.get(address);
}

@Override
public BaseBoard getBySerial(int serial) {
    for (BaseBoard baseBoard : mBaseBoards.values())
        if (baseBoard.getSerial() == serial)
            return baseBoard;
    return null;
}

/**
 * Listeners receive a null board. The broadcast uses the same ADDED action as a newly discovered
 * board.
 */
public void listChanged() {
    mBaseBoardsChanged = true;
    for (BaseBoardChangedListener listener : baseBoardChangedListeners)
        listener.onBoardChanged(null);
    Intent intent = new Intent("lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_ADDED");
    mContext.sendBroadcast(intent);
}

public boolean isListChanged() {
    boolean r = mBaseBoardsChanged;
    mBaseBoardsChanged = false;
    return r;
}

public int size() {
    return mBaseBoards.size();
}

public void setConnection(MqttConnection connection) {
}

/**
 * Forwards the topic and value to every known base board.
 */
public void publish(String topic, String value) {
    for (BaseBoard baseBoard : mBaseBoards.values())
        baseBoard.publish(topic, value);
}

/**
 * Unlike removeConnection, this also stops the handler thread, so getLooper is not usable
 * afterwards.
 */
public void destroy() {
    connectedBaseboardAddress = 0;
    subscriptions.clear();
    mBaseBoards.clear();
    serverThread.quit();
}

public void removeBaseBoardChangedListener(BaseBoardChangedListener listener) {
    baseBoardChangedListeners.remove(listener);
}

/**
 * Clears protocol state in totemBUS but keeps the link and the thread, so a later ping reply can
 * rediscover a board.
 */
public void removeConnection() {
    connectedBaseboardAddress = 0;
    subscriptions.clear();
    mBaseBoards.clear();
    totemBUS.clear();
}

@Override
public MqttConnection getConnection() {
    return null;
}

public boolean isUpdaterAvailable() {
    return mTotemUpdaterAvailable;
}

public void readV2(String topic) {
    readV2(TotemBUS.hash(topic));
}

public void readV2(int topic) {
    sendRequest(TotemBUS.read(topic));
}

public void publishV2(String topic) {
    publishV2(topic, false);
}

public void publishV2(String topic, int value) {
    publishV2(topic, value, false);
}

public void publishV2(String topic, String value) {
    publishV2(topic, value, false);
}

/**
 * Every publishV2 and readV2 variant goes through sendRequest, so each is silently dropped while
 * no board is connected. String values are sent as getBytes() of the default charset.
 */
public void publishV2(String topic, boolean responseReq) {
    sendRequest(TotemBUS.write(TotemBUS.hash(topic), responseReq));
}

public void publishV2(String topic, int value, boolean responseReq) {
    sendRequest(TotemBUS.write(TotemBUS.hash(topic), value, responseReq));
}

public void publishV2(String topic, byte[] bytes, boolean responseReq) {
    sendRequest(TotemBUS.write(TotemBUS.hash(topic), bytes, responseReq));
}

public void publishV2(String topic, String value, boolean responseReq) {
    publishV2(topic, value.getBytes(), responseReq);
}

public void registerReceiver(BaseBoardServerTotemBUSReceiver receiver) {
    if (receiver == null)
        return;
    busReceivers.add(receiver);
}

public void unregisterReceiver(BaseBoardServerTotemBUSReceiver receiver) {
    if (receiver == null)
        return;
    busReceivers.remove(receiver);
}

@Override
public void onTotemBUSTransmit(int id, byte[] data, int len) {
    link.send(new CanPacket(id, (byte)len, data),
            false
    );
}

@Override
public void onTotemBUS(TotemBUS.Message message) {
    switch (message.type) {
        case ResponsePing:
            Log.d("TTT", "onTotemBUSPacketReceive: got ping");
            // Only numbers 0–9 are treated as board addresses. A repeat ping from a known address
            // is ignored, so discovery runs once per address.
            if (message.number <= 9) {
                BaseBoard baseBoard = mBaseBoards.get((int) message.number);
                if (baseBoard == null) {
                    networkSlaveDiscovered(message.number);
                }
            }
            break;
        case ResponseValue:
            if (message.command == CmdTotemUpdater) {
                mTotemUpdaterAvailable = true;
            }
            break;
        case ResponseString: {
            if (message.command == CmdServerNew) {
                Log.d("TTT", "onTotemBUSPacketReceive: process /Server/new [" + new String(message.string) + "]");
                onServerNew(new String(message.string));

            } else {
                // Without subscriptions the string is not dispatched to topic receivers, but the
                // break only leaves the switch, so bus receivers still get the message.
                if (subscriptions.keySet().size() == 0) {
                    Log.d("TTT", "onTotemBUSPacketReceive: keyset empty");
                    break;
                }
                // This is a linear scan that hashes every key. Only the first key whose hash
                // matches is delivered; the break stops the search.
                for (final String topic : subscriptions.keySet()) {
                    if (TotemBUS.hash(topic) == message.command) {
                        List<MqttSubscribeReceiver> receivers = subscriptions.get(topic);
                        if (receivers != null) {
                            for (MqttSubscribeReceiver receiver : receivers)
                                receiver.onPublish(topic, new String(message.string));
                        }
                        break;
                    }
                }
            }
        }
        break;
        case ResponseFail:
            // Failures on totem/updater are not logged, and mTotemUpdaterAvailable stays false in
            // that case.
            if (message.command != CmdTotemUpdater)
                Log.e("TTT", "onTotemBUSPacketReceive: " + Integer.toHexString(message.command) + " response failed");
            break;
    }
    // Every message, whatever its type, reaches each registered bus receiver after the switch.
    for (BaseBoardServerTotemBUSReceiver receiver : busReceivers)
        receiver.onModuleResponse(message);
}

public void addBoardChangedListener(BaseBoardChangedListener listener) {
    Log.e(TAG, "adding BB change Listener");
    baseBoardChangedListeners.add(listener);
}

@Override
public void MqttSubscribe(String topic, MqttSubscribeReceiver receiver) {
    Log.d("TTT", "MqttSubscribe() called with: topic = [" + topic + "]");
    if (connectedBaseboardAddress == 0)
        return;
    List<MqttSubscribeReceiver> receivers = subscriptions.get(topic);
    if (receivers == null) {
        receivers = new CopyOnWriteArrayList<>();
        receivers.add(receiver);
        subscriptions.put(topic, receivers);
        int subscribeTopic = TotemBUS.hash(topic);
        if (subscribeTopic == CmdInfo)
            return;
        sendRequest(TotemBUS.read(subscribeTopic));
    } else
        receivers.add(receiver);
}

@Override
public void MqttPublish(String topic, String payload) {
    Log.d("TTT", "MqttPublish() called with: topic = [" + topic + "], payload = [" + payload + "]");
    if (connectedBaseboardAddress == 0)
        return;
    if (payload.isEmpty())
        sendRequest(TotemBUS.write(TotemBUS.hash(topic)));
    else
        sendRequest(TotemBUS.write(TotemBUS.hash(topic), payload.getBytes()));
}

@Override
public void MqttUnsubscribe(String topic) {
    // Drops every receiver for the topic locally; nothing is sent on the bus.
    subscriptions.remove(topic);
}

/**
 * The board is stored and announced before the request because onServerNew looks the board up by
 * address and ignores unknown ones.
 */
protected void networkSlaveDiscovered(int address) {
    BaseBoard baseBoard = new BaseBoard(this, address) {
        @Override
        protected void listChanged() {
            BaseBoardServerTotemBUS.this.listChanged();
        }
    };
    mBaseBoards.put(address, baseBoard);
    for (BaseBoardChangedListener listener : baseBoardChangedListeners)
        listener.onBoardAdded(baseBoard);
    Intent intent = new Intent("lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_ADDED");
    mContext.sendBroadcast(intent);

    // This must be set before sendRequest, or the /Server/new read would be dropped.
    connectedBaseboardAddress = address;
    mTotemUpdaterAvailable = false;
    Log.d("TTT", "networkSlaveDiscovered: request /Server/new");
    sendRequest(TotemBUS.read(CmdServerNew));
}

/**
 * A HandlerThread with no setup of its own; only its Looper is used, through getLooper.
 */
private class ServerThread extends HandlerThread {
    ServerThread() {
        super("BaseBoardServer");
    }

    @Override
    protected void onLooperPrepared() {
    }

}

/**
 * A database entry found by deviceID is used only if class, subclass and product also match.
 * Otherwise an "Unknown" placeholder is built with null capabilities.
 */
private FunctionBoard getFunctionBoard(int classID, int subclassID, int deviceID, int productCode) {
    FunctionBoard functionBoard = functionBoardDatabase.getByID(deviceID);
    if (functionBoard == null || classID != functionBoard.getClassId() || subclassID != functionBoard.getSubclassId() || productCode != functionBoard.getProductId()) {
        functionBoard = new FunctionBoard(classID, subclassID, deviceID, productCode, "Unknown", R.drawable.ic_class_unclassified, "Unknown", "Undefined function board", null);
    }
    return functionBoard;
}

private void sendRequest(TotemBUS.Frame frame) {
    if (connectedBaseboardAddress == 0)
        return;
    frame.send(totemBUS, connectedBaseboardAddress, 0);
}

/**
 * Fields are split on commas or colons, so "1234,1,2,3,4:5" gives serial 1234, class 1, subclass
 * 2, device 3, product 4 and address 5. Extra fields are ignored, and an address that is not a
 * known board ends processing.
 */
private void onServerNew(String payload) {
    Log.d("BaseBoardServer", "onServerNew() called with: payload = [" + payload + "]");
    String[] infoArray = payload.split(",|:");
    if (infoArray.length < 6) {
        Log.e("BaseBoardServer", "onServerNew: unexpected payload format");
        return;
    }
    int serial;
    int functionClassId;
    int functionSubclassId;
    int deviceId;
    int productCode;
    int address;
    try {
        serial = Integer.parseInt(infoArray[0]);
        functionClassId = Integer.parseInt(infoArray[1]);
        functionSubclassId = Integer.parseInt(infoArray[2]);
        deviceId = Integer.parseInt(infoArray[3]);
        productCode = Integer.parseInt(infoArray[4]);
        address = Integer.parseInt(infoArray[5]);
    } catch (NumberFormatException e) {
        Log.e("BaseBoardServer", "onServerNew: unexpected payload format", e);
        return;
    }
    BaseBoard baseBoard = mBaseBoards.get(address);
    if (baseBoard == null)
        return;
    baseBoard.setSerialId(serial);
    baseBoard.setFunctionBoard(getFunctionBoard(functionClassId, functionSubclassId, deviceId, productCode));
    listChanged();
    // The totem/updater check runs only after board info is set, and its answer sets
    // mTotemUpdaterAvailable.
    readV2(CmdTotemUpdater);
}
}
