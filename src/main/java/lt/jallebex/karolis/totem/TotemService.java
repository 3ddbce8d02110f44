/*
 * Long-running Android service that owns the Bluetooth link and builds the base board side to
 * match the kind of peer that connects. A client peer gets a local MQTT broker plus local network
 * endpoints. A broker peer is wired straight to an MQTT base board server. A TotemBUS peer gets a
 * TotemBUS server fed with the raw link. Activities bind through LocalBinder and read state,
 * boards and listeners, all delegated to whichever baseBoardServer is current. The ongoing
 * notification's Exit action broadcasts TOTEM_STOP, which mTotemReceiver turns into stopSelf, then
 * onDestroy, then stop.
 */
package lt.jallebex.karolis.totem;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;
import lt.jallebex.karolis.totem.Baseboard.BaseBoardServer;
import lt.jallebex.karolis.totem.Baseboard.BaseBoardServerMqtt;
import lt.jallebex.karolis.totem.Baseboard.BaseBoardServerTotemBUS;
import lt.jallebex.karolis.totem.Bluetooth.BLESTATE;
import lt.jallebex.karolis.totem.Bluetooth.services.DeviceInfoService;
import lt.jallebex.karolis.totem.Firmware.FirmwareServer;
import lt.jallebex.karolis.totem.Mqtt.MqttBroker;
import lt.jallebex.karolis.totem.Mqtt.MqttConnection;
import lt.jallebex.karolis.totem.Network.Links.BluetoothService;
import lt.jallebex.karolis.totem.Network.Links.LocalNetworkService;
import lt.jallebex.karolis.totem.Network.NetworkLink;

public class TotemService extends Service {
    //TAG
    private final String TAG = "TotemService";


    /**
     * Connection change event
     *
     * contains extra:
     *  - TOTEM_CONNECTION_STATE
     */
    public final static String TOTEM_CONNECTION_STATE_CHANGED =  "lt.jallebex.TotemAndroid.TotemService.TOTEM_CONNECTION_STATE_CHANGED";

    /**
     * holds CONNECTION STATE
     */
    public final static String TOTEM_CONNECTION_STATE =          "lt.jallebex.TotemAndroid.TotemService.TOTEM_CONNECTION_STATE";

    public final static String TOTEM_BASEBOARD_ADDED   = "lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_ADDED";
    public final static String TOTEM_BASEBOARD_REMOVED = "lt.jallebex.TotemAndroid.TotemService.TOTEM_BASEBOARD_REMOVED";

    /**
     * Private action sent by the notification's Exit button; it is the only action mTotemReceiver
     * acts on.
     */
    private final static String TOTEM_STOP = "lt.jallebex.TotemAndroid.TotemService.TOTEM_STOP";

    /**
     * Fetched lazily in setupNotification; setNotificationText and hideNotification do nothing
     * while it is null.
     */
    private NotificationManager mNotificationManager;
    /**
     * Created once in onCreate and reused, so setNotificationText only has to change the ticker
     * and content text.
     */
    private Notification.Builder mNotificationBuilder;

    private BluetoothService bluetoothService;
    /**
     * Exists only while a client peer is connected: created in onConnectedClient, quit and nulled
     * in onDisconnected or stop.
     */
    private MqttBroker mqttBroker;
    private LocalNetworkService localNetworkService;
    /**
     * Swapped between the MQTT and TotemBUS implementations as the peer type changes, so callers
     * must not cache it across connections.
     */
    private BaseBoardServer baseBoardServer;
    private FirmwareServer mFirmwareServer;

    private static final String PREFS_FILE = "preferences";
    private static final String LAST_BLE_NAME = "lastBLEName";
    private static final String LAST_BLE_ADDRESS = "lastBLEAddress";
    /**
     * Key of a boolean flag that enables auto connect; the name and address keys hold the last
     * connected device.
     */
    private static final String AUTO_CONNECT_NAME = "autoConnect";
    /**
     * One-shot flag set by disconnect so the next loadLastConnectedDevice returns null and leaves
     * auto connect untouched instead of re-arming it; that call clears the flag again.
     */
    private boolean skipAutoConnection = false;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    /**
     * Same id for notify and cancel, so there is only ever one service notification.
     */
    private final int NOTIFICATION = 1;

    public TotemService() {
        Log.e(TAG, "creating NEW LISTENERS");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder, through which same-process clients call this
        // instance directly.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    /**
     * Class for usage of activity
     */
    public class LocalBinder extends Binder {
        public TotemService getService() {
            return TotemService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // notification stuff
        mNotificationBuilder = new Notification.Builder(this);
        // Must run before any setNotificationText, since it obtains the manager and fills in icon,
        // title and actions on the builder.
        setupNotification();

        // initialize service
        int status = initialize();
        if (status != 0) {
            // A nonzero status is only logged; the service keeps running.
            Log.e(TAG, "Failed to initialize totem service, " + status);
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registered here rather than in onCreate, so a service that is only bound never listens
        // for TOTEM_STOP; stop tolerates the missing registration.
        registerReceiver(mTotemReceiver, getIntents());

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Meant to run once from onCreate: it replaces the firmware server, base board server and
     * Bluetooth service outright without stopping earlier instances.
     */
    public int initialize() {
        Log.d(TAG, "initialize");

        /*
         * initialize base board server
         */
        String lastConnectedDeviceAddress = loadLastConnectedDevice();

        mFirmwareServer = new FirmwareServer(getApplicationContext());
        // The MQTT server is the default until a TotemBUS peer appears.
        baseBoardServer = new BaseBoardServerMqtt(getApplicationContext(), mFirmwareServer);

        bluetoothService = new BluetoothService(this, lastConnectedDeviceAddress) {
            @Override
            protected void onConnectedClient(NetworkLink link) {
                Log.d("TotemService", "onConnectedClient()");

                // The phone acts as broker here: two endpoints come from one local network
                // service, one goes to the base board server, the other joins the broker beside
                // the Bluetooth link.
                localNetworkService = new LocalNetworkService();
                MqttConnection baseBoardServerLink = new MqttConnection(localNetworkService.createEndpoint());
                MqttConnection brokerLocalLink = new MqttConnection(localNetworkService.createEndpoint());

                // Listeners added through addBoardChangedListener live on the old server object,
                // so replacing it here drops them; an existing MQTT server is reused with its
                // state.
                if (!(baseBoardServer instanceof BaseBoardServerMqtt)) {
                    baseBoardServer.destroy();
                    baseBoardServer = new BaseBoardServerMqtt(getApplicationContext(), mFirmwareServer);
                }
                baseBoardServer.setConnection(baseBoardServerLink);


                mqttBroker = new MqttBroker();
                mqttBroker.addConnection(brokerLocalLink);
                MqttConnection connection = new MqttConnection(link);
                mqttBroker.addConnection(connection);

                // The notification is shown only for client connections; its second line counts
                // boards from baseBoardServer.size().
                setNotificationText("Totem service connected to " + getConnectedName());

                // Stores the current name and address so loadLastConnectedDevice can auto connect
                // later.
                updateLastConnectedDevice();
            }

            @Override
            protected void onConnectedBroker(NetworkLink link) {
                Log.d("TotemService", "onConnectedBroker()");

                // Here the remote side is the broker, so the Bluetooth link feeds the base board
                // server directly and no local broker or network service is created.
                MqttConnection connection = new MqttConnection(link);
                if (!(baseBoardServer instanceof BaseBoardServerMqtt)) {
                    baseBoardServer.destroy();
                    baseBoardServer = new BaseBoardServerMqtt(getApplicationContext(), mFirmwareServer);
                }
                baseBoardServer.setConnection(connection);

                updateLastConnectedDevice();
            }

            @Override
            protected void onConnectedTotemBUSV2(NetworkLink link) {
                Log.d("TotemService", "onConnectedTotemBUSV2()");

                if (!(baseBoardServer instanceof BaseBoardServerTotemBUS)) {
                    baseBoardServer.destroy();
                    baseBoardServer = new BaseBoardServerTotemBUS(getApplicationContext());
                }
                ((BaseBoardServerTotemBUS)baseBoardServer).setLink(link);

                updateLastConnectedDevice();
            }

            @Override
            protected void onDisconnected() {
                Log.d("TotemService", "onDisconnected() called");
                hideNotification();

                // The server object is kept and only loses its connection, so a later connection
                // of the same kind reuses it with its listeners.
                baseBoardServer.removeConnection();

                // Broker and local network exist only after a client connection, hence the null
                // checks.
                if (mqttBroker != null) {
                    mqttBroker.quit();
                    mqttBroker = null;
                }

                if (localNetworkService != null) {
                    localNetworkService.terminateService();
                    localNetworkService = null;
                }

                // Re-arms auto connect with the stored address, or passes null when the flag is
                // off; after disconnect() it does neither and only clears skipAutoConnection.
                loadLastConnectedDevice();
            }
        };

        return 0;
    }

    public void stop() {
        Log.d(TAG, "called STOP on");
        hideNotification();

        // unregisterReceiver throws IllegalArgumentException when onStartCommand never ran, for
        // example for a service that was only bound.
        try {
            unregisterReceiver(mTotemReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("TTT", "stop: ", e);
        }

        if (bluetoothService != null) {
            // bluetoothService is not nulled afterwards, so the connection-state getters still
            // reach the terminated instance.
            bluetoothService.terminateService(this);
        }

        if (localNetworkService != null) {
            localNetworkService.terminateService();
            localNetworkService = null;
        }

        if (mqttBroker != null) {
            mqttBroker.quit();
            mqttBroker = null;
        }

        if (baseBoardServer != null) {
            baseBoardServer.removeConnection();
            baseBoardServer.destroy();
            baseBoardServer = null;
        }
    }

    /**
     * Return connection state
     */
    public BLESTATE getConnectionState() {
        // Before initialize has run, this reports the state as disabled.
        if (bluetoothService == null) {
            return BLESTATE.BLE_STATE_DISABLED;
        }

        return bluetoothService.getState();
    }

    /**
     * Returns connected BLE device info
     */
    public DeviceInfoService getConnectedInfo() {
        return bluetoothService.getDeviceInfoService();
    }

    /**
     * Return string version of getConnectionState
     */
    public String getConnectionStateName() {
        return getConnectionState().getDescription();
    }

    /**
     * Returns true if every thing is working
     */
    public boolean isConnected() {
        return getConnectionState() == BLESTATE.BLE_STATE_CONNECTED;
    }

    /**
     * Returns name of device totem service is trying to connect to
     */
    public String getAutoConnectName() {
        // Returns a name only when the Bluetooth service reports auto connect active and the
        // stored flag is on; even then it is null if no name was ever saved.
        if (bluetoothService == null) return null;
        if (!bluetoothService.getAutoConnectActive()) return null;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs.getBoolean(AUTO_CONNECT_NAME, false))
            return prefs.getString(LAST_BLE_NAME, null);
        else
            return  null;
    }

    public void setAutoConnect(boolean autoConnect) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        boolean oldAutoConnect = prefs.getBoolean(AUTO_CONNECT_NAME, false);
        // Prefs are written only on a real change, and loadLastConnectedDevice then pushes the
        // stored address, or null when turning off, into the Bluetooth service.
        if(oldAutoConnect != autoConnect) {
            prefs.edit().putBoolean(AUTO_CONNECT_NAME, autoConnect).apply();
            loadLastConnectedDevice();
        }
    }

    public void disconnect() {
        if (bluetoothService != null)
            bluetoothService.disconnect();
        // The flag makes the reload in onDisconnected skip re-arming auto connect to the device
        // just left.
        skipAutoConnection = true;
    }

    public boolean isDFU() {
        if(bluetoothService == null) return false;
        return bluetoothService.isDFU();
    }

    public BluetoothService.DFUStartResult startDFU() {
        // Without a Bluetooth service, DFU is reported as unsupported rather than failing.
        if(bluetoothService == null) return BluetoothService.DFUStartResult.NotSupported;
        return bluetoothService.startDFU();
    }
    public void stopDFU()
    {
        if(bluetoothService == null) return;
        bluetoothService.stopDFU();
    }

    public String getConnectedDeviceName() {
        // Empty strings here end up stored by updateLastConnectedDevice; loadLastConnectedDevice
        // treats an empty address as none.
        if(bluetoothService == null) return "";
        return bluetoothService.getConnectedName();
    }
    public String getConnectedDeviceAddress() {
        if(bluetoothService == null) return "";
        return bluetoothService.getConnectedAddress();
    }

    public List<BaseBoard> getBaseBoards() {
        // Returns a copy, so the caller's list does not change as boards come and go.
        return new ArrayList<>(baseBoardServer.getAll());
    }

    public void addBoardChangedListener(BaseBoardChangedListener baseBoardChangedListener) {
        Log.e(TAG, "adding BB change Listener");
        baseBoardServer.addBoardChangedListener(baseBoardChangedListener);
    }

    public void removeBaseBoardChangedListener(BaseBoardChangedListener baseBoardChangedListener) {
        baseBoardServer.removeBaseBoardChangedListener(baseBoardChangedListener);
    }

    public BaseBoard getBaseBoard(int address) {
        return baseBoardServer.getByAddress(address);
    }
    public BaseBoard getBaseBoardBySerial(int serial){return baseBoardServer.getBySerial(serial); }

    /**
     * Forwards a path and payload to whichever server implementation is current.
     */
    public void onPublish(String path, String data) {
        baseBoardServer.publish(path, data);
    }

    public BaseBoardServer getBaseBoardServer(){return baseBoardServer;}

    private IntentFilter getIntents() {
        IntentFilter intents = new IntentFilter();
        intents.addAction(TOTEM_STOP);
        return intents;
    }

    public FirmwareServer getFimrwareServer() { return mFirmwareServer; }

    /*        helper functions            */
    private void updateLastConnectedDevice() {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(LAST_BLE_NAME, getConnectedDeviceName());
        edit.putString(LAST_BLE_ADDRESS, getConnectedDeviceAddress());
        // apply writes the prefs in the background without blocking the Bluetooth callback.
        edit.apply();
    }
    /**
     * Returns the stored address only when auto connect is on and the address is non-empty; a
     * stored "" becomes null, as does any call made while skipAutoConnection is set.
     */
    private String loadLastConnectedDevice() {
        if (skipAutoConnection) {
            skipAutoConnection = false;
            return null;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String address = null;
        if (prefs.getBoolean(AUTO_CONNECT_NAME, false)){
            address = prefs.getString(LAST_BLE_ADDRESS, null);
            if (address != null && address.isEmpty())
                address = null;
        }

        if(bluetoothService != null) {
            // Keeps an existing Bluetooth service in step with the prefs; during initialize this
            // step is skipped.
            bluetoothService.setAutoConnect(address);
        }

        return address;
    }




    private final BroadcastReceiver mTotemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "mTotemReceiver got broadcast=" + intent.getAction());

            String action = intent.getAction();
            // A null action cannot be switched on, so it is dropped.
            if (action == null) return;

            switch (action) {
                case TOTEM_STOP:
                    Log.e(TAG, "want to stop");
                    // stopSelf leads to onDestroy and therefore stop; bound clients keep the
                    // service alive until they unbind.
                    stopSelf();
                    break;
                default:
                    Log.e(TAG, "Received unhandled intent!" + intent.getAction());
                    break;
            }
        }
    };


    /*
    * Notification stuff
    * */
    private void setupNotification() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        int flag = 0;

        // FLAG_IMMUTABLE exists only from API 23, so older versions pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }

        // Tapping the notification body sends a start intent to this service, which runs
        // onStartCommand again instead of opening an activity.
        PendingIntent contentIntent = PendingIntent.getService(this, 0, new Intent(this, TotemService.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), flag);
        // The Exit button's broadcast reaches mTotemReceiver through the filter from getIntents.
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(TOTEM_STOP), flag);

        mNotificationBuilder  .setSmallIcon(R.drawable.ic_totem_icon).setCategory(Notification.CATEGORY_SERVICE).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle(getText(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Exit", resultPendingIntent)
                .setOngoing(true);
    }

    public void setNotificationText(String text) {
        // Picks singular or plural text: 1 gives "1 baseboard connected", while 0 or 3 give "0
        // baseboards connected" and "3 baseboards connected".
        int totalBaseBoards = baseBoardServer.size();
        String secontText = totalBaseBoards + (totalBaseBoards==1? " baseboard connected" : " baseboards connected");
        mNotificationBuilder.setTicker(text)
                .setContentText(secontText);

        if (mNotificationManager != null) {
            mNotificationManager.notify(NOTIFICATION, mNotificationBuilder.build());
        }
    }

    private void hideNotification() {
        if (mNotificationManager != null) {
            // Cancels by the same id used in setNotificationText.
            mNotificationManager.cancel(NOTIFICATION);
        }
    }
}
