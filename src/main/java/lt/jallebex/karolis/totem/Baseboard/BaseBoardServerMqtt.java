/*
 * Implements BaseBoardServer over an MQTT client, keeping one BaseBoard per firmware address found
 * on the network. Discovery callbacks create and remove boards. After connecting it subscribes to
 * "/Server/new" and "/Server/del", which attach or detach a function board by serial, with
 * descriptions looked up in a local database. Changes notify registered listeners and send a
 * broadcast intent. A HandlerThread started in the constructor supplies the looper on which boards
 * send their MQTT publishes.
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

import lt.jallebex.karolis.totem.BaseBoardChangedListener;
import lt.jallebex.karolis.totem.Firmware.FirmwareServer;
import lt.jallebex.karolis.totem.Mqtt.MqttClient;
import lt.jallebex.karolis.totem.Mqtt.MqttSubscribeReceiver;
import lt.jallebex.karolis.totem.R;

public class BaseBoardServerMqtt extends MqttClient implements BaseBoardServer {
    private static final String TAG = "BaseBoardServerMqtt";

    private Context mContext;
    /**
     * Lookup by serial scans these values instead.
     */
    private HashMap<Integer, BaseBoard> mBaseBoards; //(fw address, baseboard) pairs
    /**
     * Set by listChanged, read and cleared by isListChanged.
     */
    private boolean mBaseBoardsChanged;
    private ArrayList<BaseBoardChangedListener> baseBoardChangedListeners = new ArrayList<>();
    private FirmwareServer fw;
    private ServerThread serverThread;
    private FunctionBoardDatabase functionBoardDatabase = new FunctionBoardDatabase();

    public BaseBoardServerMqtt(Context context, FirmwareServer server) {
        this.mContext = context;
        this.mBaseBoards = new HashMap<>();
        this.fw = server;
        // Started here so getLooper can hand a looper to every BaseBoard created later.
        this.serverThread = new ServerThread();
        this.serverThread.start();
    }

    @Override
    public FirmwareServer getFirmwareServer() {
        return fw;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public Looper getLooper() {
        return serverThread.getLooper();
    }

    @Override
    public Collection<BaseBoard> getAll() {
        // A live view of the map, not a copy.
        return mBaseBoards.values();
    }

    @Override
    public BaseBoard getByAddress(int address) {
        return mBaseBoards.get(address);
    }

    @Override
    public BaseBoard getBySerial(int serial) {
        // Returns the first match; boards without a serial all hold -1.
        for (BaseBoard b : mBaseBoards.values()) {
            if (b.getSerial() == serial) return b;
        }
        return null;
    }

    /**
     * Listeners get onBoardChanged(null), so they have to re-read the list; the broadcast reuses
     * the ADDED action.
     */
    public void listChanged() {
            mBaseBoardsChanged = true;
            for (BaseBoardChangedListener l : baseBoardChangedListeners) {
                l.onBoardChanged(null); //TODO fix this, doesn't transmit who or what has changed
            }

            //send a broadcast to let everyone know about the list change
            Intent intent = new Intent("lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_ADDED");
            mContext.sendBroadcast(intent);
    }

    /**
     * Read and clear: one change followed by two calls gives true, then false.
     */
    public boolean isListChanged() {
        boolean b = mBaseBoardsChanged;
        mBaseBoardsChanged = false;
        return b;
    }

    public int size() {
        return mBaseBoards.size();
    }

    public void publish(String topic, String value) {
        for (BaseBoard b : mBaseBoards.values()) {
            b.publish(topic, value);
        }
    }

    public void addBoardChangedListener(BaseBoardChangedListener listener) {
        Log.e(TAG, "adding BB change Listener");
        baseBoardChangedListeners.add(listener);
    }

    @Override
    public void removeBaseBoardChangedListener(BaseBoardChangedListener listener) {
        baseBoardChangedListeners.remove(listener);
    }


    @Override
    protected void networkSlaveDiscovered(int address) {
        // Forwards listChanged to the server, so the board's firmware callbacks and topic
        // registration reach the listeners; the board has no function board until "/Server/new"
        // names its address.
        BaseBoard newBoard = new BaseBoard(this, address) {
            @Override
            protected void listChanged() {
                BaseBoardServerMqtt.this.listChanged();
            }
        };
        mBaseBoards.put(address, newBoard);

        for (BaseBoardChangedListener l : baseBoardChangedListeners) {
            l.onBoardAdded(newBoard);
        }

        //send a broadcast to let everyone know about the list change
        Intent intent = new Intent("lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_ADDED");
        mContext.sendBroadcast(intent);
    }

    @Override
    protected void networkSlaveLost(int address) {
        // Unknown addresses are ignored; the board is torn down before listeners hear of it.
        BaseBoard board = mBaseBoards.remove(address);
        if (board == null) return;
        board.destroy();

        for (BaseBoardChangedListener l : baseBoardChangedListeners) {
            l.onBoardDeleted(board);
        }

        //send a broadcast to let everyone know about the list change
        Intent intent = new Intent("lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_REMOVED");
        mContext.sendBroadcast(intent);
    }

    private void onServerNew(String payload) {
        Log.d("BaseBoardServer", "onServerNew() called with: payload = [" + payload + "]");
        // payload: serial, class, subclass, device, product, fw address
        String[] tokens = payload.split(",|:");
        if (tokens.length < 6) {
            Log.e("BaseBoardServer", "onServerNew: unexpected token count " + tokens.length);
            return;
        }
        int serialId, fbClassId, fbSubclassId, fbDeviceId, fbProductId, fwAddress;
        try {
            serialId = Integer.parseInt(tokens[0]);
            fbClassId = Integer.parseInt(tokens[1]);
            fbSubclassId = Integer.parseInt(tokens[2]);
            fbDeviceId = Integer.parseInt(tokens[3]);
            fbProductId = Integer.parseInt(tokens[4]);
            fwAddress = Integer.parseInt(tokens[5]); //this way the board can be found
        } catch (NumberFormatException e) {
            Log.e("BaseBoardServer", "onServerNew: malformed payload");
            return;
        }

        BaseBoard board = mBaseBoards.get(fwAddress);
        if (board == null) return; // board with this fw address is not known to the client (yet)

        // The serial has to be set before the function board so that registerFBListener can build
        // its topic names.
        board.setSerialId(serialId);
        FunctionBoard newFunctionBoard = getFunctionBoard(fbClassId, fbSubclassId, fbDeviceId, fbProductId);
        board.setFunctionBoard(newFunctionBoard);
        listChanged();
    }

    /**
     * Only the first board with that serial is detached; it stays in the map with state NOFB.
     */
    private void onServerDel(String payload) {
        Log.d("BaseBoardServer", "onServerDel() called with: payload = [" + payload + "]");
        int serialId;
        try {
            serialId = Integer.parseInt(payload);
        } catch (NumberFormatException e) {
            Log.e("BaseBoardServer", "onServerDel: malformed payload");
            return;
        }
        BaseBoard board = null;
        for (BaseBoard b : mBaseBoards.values()) if (b.getSerial() == serialId) {
            board = b;
            break;
        }
        if (board == null) return;
        board.setFunctionBoard(null);
        listChanged();
    }


    @Override
    protected void onMqttClientConnected() {
        // Discovery comes first, so boards exist when new-board messages name their addresses.
        registerSlaveDiscovery(); //also request network boards
        MqttSubscribe("/Server/del", new MqttSubscribeReceiver() {
            @Override
            public void onPublish(String topic, String payload) {
                onServerDel(payload);
            }
        });
        MqttSubscribe("/Server/new", new MqttSubscribeReceiver() {
            @Override
            public void onPublish(String topic, String payload) {
                onServerNew(payload);
            }
        });
    }

    @Override
    protected void onMqttClientDisconnected() {
        MqttUnsubscribe("/Server/new");
        MqttUnsubscribe("/Server/del");
        // Iterates over a copy because networkSlaveLost removes entries from the map.
        for (Integer address : new ArrayList<>(mBaseBoards.keySet())) networkSlaveLost(address);
        //TODO Log, that all boards have been cleared
    }


    /**
     * Matches the database entry by device id and checks the other three ids. Device 7 stored with
     * class 4 but reported with class 5 gets an "Unknown" placeholder.
     */
    private FunctionBoard getFunctionBoard(int fbClassId, int fbSubclassId, int fbDeviceId, int fbProductId) {
        FunctionBoard fb = functionBoardDatabase.getByID(fbDeviceId);
        if (fb == null || !(fbClassId == fb.getClassId() && fbSubclassId == fb.getSubclassId() && fbProductId == fb.getProductId())) {
            // function board is not in the database or its ids do not match the database entry
            String unknown = "Unknown";
            fb = new FunctionBoard(fbClassId, fbSubclassId, fbDeviceId, fbProductId, unknown, R.drawable.ic_class_unclassified, unknown, "Undefined function board", null);
        }
        return fb;
    }

    /**
     * Stops the looper thread only; the boards in the map are left as they are.
     */
    public void destroy() {
        serverThread.quit();
    }

    private void startServer() {
    }

    /**
     * Looper thread named "BaseBoardServer"; its looper is what getLooper returns.
     */
    private class ServerThread extends HandlerThread {

        ServerThread() {
            super("BaseBoardServer");
        }

        @Override
        protected void onLooperPrepared() {
            startServer();
        }
    }
}
