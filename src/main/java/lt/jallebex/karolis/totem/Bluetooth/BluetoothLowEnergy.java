/*
 * Runs one Bluetooth LE GATT link as a bound Android service and reports its state to the app
 * through broadcasts and registered listener objects. onCreate runs initialize, which registers an
 * adapter-state receiver, gets the manager and adapter, and builds a scanner subclass whose hooks
 * feed the same state machine. connect or autoconnect opens a GATT client, and mGattCallback turns
 * the platform callbacks into calls to onStateChanged, the single place that records
 * mConnectionState and broadcasts transitions. Reads, writes and descriptor writes go through a
 * QueuedRequests object made fresh on each connection, and their completion callbacks advance that
 * queue. Notifications are routed to a BLEDataReceiver by characteristic.
 */
package lt.jallebex.karolis.totem.Bluetooth;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lt.jallebex.karolis.totem.Utils.QueuedRequests;
import lt.jallebex.karolis.totem.Utils.readCharHandler;

/**
 * Clients bind to it and call the public methods directly on the instance that LocalBinder hands
 * back.
 */
public class BluetoothLowEnergy extends Service {

    //region DEVICE
    private static final String TAG = BluetoothLowEnergy.class.getSimpleName();

    /**
     * Disconnect statuses that onConnectionStateChange treats as ordinary link ends, so they skip
     * the close-and-retry path taken for any other non-success status.
     */
    private static final int GATT_CONN_TIMEOUT = 8; //0x08
    private static final int GATT_CONN_TERMINATE_PEER_USER = 19; //0x13
    private static final int GATT_CONN_TERMINATE_PWR_OFF = 21; //0x15

    /**
     * Key of the int extra that carries the GATT status on ACTION_GATT_DISCONNECTED broadcasts,
     * read from the new state in onStateChanged.
     */
    public final static String EXTRA_GATT_STATUS =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.EXTRA_GATT_STATUS";
    /**
     * Key of the int extra that carries the RSSI on ACTION_SCAN_UPDATE, sent from
     * onReadRemoteRssi.
     */
    public final static String EXTRA_GATT_RSSI_VALUE =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_RSSI_VALUE";

    /**
     * onStateChanged sends these actions when a state is left or entered, and each one goes out
     * only on a real change, because identical transitions are ignored.
     */
    public static final String ACTION_GATT_CONNECTED =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTED";
    public static final String ACTION_SCAN_UPDATE =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_SCAN_UPDATE";
    public static final String ACTION_GATT_DISCONNECTED =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_CONNECTING =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTING";
    public static final String ACTION_GATT_DISABLED =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISABLED";
    public static final String ACTION_GATT_ENABLED =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_ENABLED";

    /**
     * STOP_SCAN is sent when the SCANNING state is left, START_SCAN when it is entered, and
     * SCAN_RESULT from the scanner's onScanResult hook.
     */
    public static final String ACTION_STOP_SCAN =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_STOP_SCAN";
    public static final String ACTION_START_SCAN =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_START_SCAN";
    public static final String ACTION_SCAN_RESULT =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_SCAN_RESULT";

    public static final String ACTION_DFU_AVAILABLE =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_AVAILABLE";
    public static final String ACTION_DFU_EVENT =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_EVENT";
    public static final String ACTION_DFU_EXTRA =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_EXTRA";
    public static final String ACTION_DFU_STARTED =
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_STARTED";
    public static final String ACTION_DFU_STOPPED=
            "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_STOPPED";

    /**
     * Maps a characteristic to the one receiver of its notifications, and each receiver also gets
     * onDisconnect on link loss and onPacketsAvailable when the queue drains. initialize creates a
     * new map every time it runs, including on adapter power-up, so receivers added before that
     * are gone afterwards.
     */
    private Map<BluetoothGattCharacteristic, BLEDataReceiver> dataReceivers;

    /**
     * Binding in the same process hands back the service instance itself, so callers use its
     * methods directly.
     */
    public class LocalBinder extends Binder{
        public BluetoothLowEnergy getService(){
            return BluetoothLowEnergy.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    @Override
    public void onDestroy() {
        // disconnect only requests the link end, so the GATT callback may still arrive while the
        // service is being destroyed.
        if(isConnected()){
            disconnect();
        }
        try {
            // Throws IllegalArgumentException when the receiver is not registered, for example
            // after stop already removed it, so that case is only logged.
            unregisterReceiver(mIntentReceiver);
        } catch(IllegalArgumentException e) {
            Log.e("TTT", "onDestroy: ", e);
        }

        super.onDestroy();
    }

    /**
     * Manager, adapter and scanner are created lazily by initialize and set back to null by stop.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothScanner mBluetoothScanner;

    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Starting at DISABLED means the first onStateChanged from initialize, with the adapter on,
     * leaves DISABLED and broadcasts ACTION_GATT_ENABLED.
     */
    private BLESTATE mConnectionState = BLESTATE.BLE_STATE_DISABLED;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Disconnects when the last client unbinds, and the result of the base method decides whether
     * onRebind is used later.
     */
    @Override
    public boolean onUnbind(Intent intent){
        disconnect();
        return super.onUnbind(intent);
    }

    /**
     * Returns 0 on success or a negative errno. Each of the manager, adapter and scanner is only
     * created while still null, so a second call from onAdapterPowerUp keeps existing objects but
     * registers the receiver again and resets dataReceivers.
     */
    int initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.

        dataReceivers = new HashMap<>();

        // Registered before the null checks so that the stop() on the failure paths has a receiver
        // to unregister.
        registerReceiver(mIntentReceiver, getIntents());

        if (mBluetoothManager == null) {
            Log.d(TAG, "initialize: Getting Bluetooth Manager");
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "initialize: Failed to get Bluetooth Manager");
                stop();
                return -OsConstants.ENODEV;
            }
        }

        if (mBluetoothAdapter == null) {
            Log.d(TAG, "initialize: Getting Bluetooth Adapter");
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.e(TAG, "initialize: Failed to get Bluetooth Adapter");
                stop();
                return -OsConstants.ENODEV;
            }
        }

        if(mBluetoothScanner == null) {
            Log.d(TAG, "initialize: Creating Bluetooth Scanner");
            // Scanner hooks tie scanning into the connection state: a scan may not start while a
            // link is up, and starting or stopping a scan moves the state to SCANNING or
            // DISCONNECTED.
            mBluetoothScanner = new BluetoothScanner(this) {
                @Override
                protected boolean onScanStart() {
                    // Returning false refuses the scan and asks for the link to end first, and the
                    // disconnect callback later restarts the scan through wasBlocked.
                    if(isConnected()) {
                        disconnect();
                        return false;
                    }
                    onStateChanged(BLESTATE.BLE_STATE_SCANNING);
                    return true;
                }

                @Override
                protected void onScanStop() {
                    onStateChanged(BLESTATE.BLE_STATE_DISCONNECTED);
                }

                @Override
                protected void onScanResult() {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_SCAN_RESULT);
                    sendBroadcast(intent);
                }
            };
        }
        // With the adapter on, DISABLED to DISCONNECTED broadcasts ACTION_GATT_ENABLED. With it
        // off, DISABLED to DISABLED is an identical change and broadcasts nothing.
        if(mBluetoothAdapter.isEnabled()) {
            onStateChanged(BLESTATE.BLE_STATE_DISCONNECTED);
        } else {
            onStateChanged(BLESTATE.BLE_STATE_DISABLED);
        }
        return 0;
    }

    //endregion DEVICE

    //region USER INTERFACE
    private String[] permissionsList = Build.VERSION.SDK_INT < 31
            ? new String[]{"android.permission.ACCESS_FINE_LOCATION"}
            : new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
    /**
     * Only one listener is kept, and a later registration replaces it. It receives the service
     * UUID list, onConnected and onDisconnected from the GATT callback.
     */
    private BLEServiceReceiver serviceReceiver;

    public void registerServiceReceiver(BLEServiceReceiver receiver){
        serviceReceiver = receiver;
    }

    /**
     * False before initialize has found an adapter and after stop has cleared it, not only when
     * Bluetooth is switched off.
     */
    public boolean isEnabled(){
        if(mBluetoothAdapter == null){
            return false;
        } else {
            return mBluetoothAdapter.isEnabled();
        }
    }

    /**
     * Returns true only when every entry of the SDK-dependent permission list is granted. One
     * missing grant, such as BLUETOOTH_CONNECT on API 31 and up, makes it false.
     */
    public boolean isPermissionGranted(){
        for(String permission : permissionsList) {
            int gpsPermission = ContextCompat.checkSelfPermission(
                    getApplicationContext(), permission
            );

            if(gpsPermission != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    /**
     * Scans a permission-result pair for the first entry that is in this service's list and
     * returns its grant result, or null when none match. For example, on API 31 and up, {CAMERA,
     * BLUETOOTH_SCAN} with {0, -1} gives -1.
     */
    public Integer findPermission(@NonNull String[] permissions,
                               @NonNull int[] grantResults){
        for(int i=0; i<permissions.length; i++){
            for(String permission : permissionsList) {
                if (permissions[i].equals(permission)) {
                    return grantResults[i];
                }
            }
        }
        return null;
    }

    /**
     * The whole list is requested at once, and the answer arrives in the activity's
     * permission-result callback under REQUEST_CODE, where findPermission can pick out the
     * relevant result.
     */
    public void requestPermission(@NonNull Activity activity, int REQUEST_CODE){
        ActivityCompat.requestPermissions(activity, permissionsList, REQUEST_CODE);
    }

    /**
     * Shows the dialog only if the platform says a rationale is due for at least one listed
     * permission. It cannot be dismissed by tapping outside, so one of the two passed-in listeners
     * always decides what happens next.
     */
    public void showPermissionRationale(Activity activity,
                                        DialogInterface.OnClickListener okClick,
                                        DialogInterface.OnClickListener cancelClick){
        boolean showRationale = false;
        for(String permission : permissionsList) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showRationale = true;
                break;
            }
        }

        if(!showRationale)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Permission required");
        builder.setPositiveButton("Allow", okClick);
        builder.setNeutralButton("Cancel", cancelClick);
        builder.setCancelable(false);
        if(Build.VERSION.SDK_INT < 31){
            builder.setMessage("Android version 6 to 11 requires location permission in order to scan for Bluetooth LE devices.\n" +
                    "\n" +
                    "This application does not collect your location information in any way.");
        } else {
            builder.setMessage("Permission is required for this App to connect Bluetooth LE devices.");
        }
        builder.show();
    }

    /**
     * The user's answer arrives in the activity's result callback, while the adapter actually
     * turning on is seen separately by mIntentReceiver.
     */
    public void requestEnable(@NonNull Activity activity, int REQUEST_CODE){
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableIntent, REQUEST_CODE);
    }

    /**
     * Null after stop() until initialize runs again.
     */
    public BluetoothScanner getScanner(){
        return mBluetoothScanner;
    }

    /**
     * Runs at STATE_TURNING_OFF. The scan is stopped and the link dropped before the state is set
     * to DISABLED, which broadcasts ACTION_GATT_DISABLED.
     */
    private void onAdapterPowerDown() {
        Log.d(TAG, "onAdapterPowerDown");
        if(mBluetoothScanner.isScanning()){
            mBluetoothScanner.stopScan();
        }
        if(isConnected()){
            disconnect();
        }
        onStateChanged(BLESTATE.BLE_STATE_DISABLED);
    }

    private void onAdapterPowerUp() {
        Log.d(TAG, "onAdapterPowerUp");
        // initialize already moves the state to DISCONNECTED when the adapter is on, so the change
        // requested on the next line is then identical and ignored.
        if (initialize() == 0) {
            onStateChanged(BLESTATE.BLE_STATE_DISCONNECTED);
        } else {
            Log.e(TAG, "failed to initialize BLE adapter");
        }
    }

    /**
     * Tears the service down to a bare state without destroying it. Afterwards connect returns
     * -EIO because the manager is null, isEnabled returns false, and only initialize restores the
     * fields.
     */
    public void stop(){
        Log.d(TAG, "Calling ble STOP");

        // initialize() calls this before the scanner exists when the manager or adapter is missing.
        if(mBluetoothScanner != null && mBluetoothScanner.isScanning()){
            mBluetoothScanner.stopScan();
        }
        // The disconnect is only a request, and its callback can arrive after the fields below are
        // already null.
        if(isConnected()){
            disconnect();
        }
        try {
            unregisterReceiver(mIntentReceiver);
        } catch(IllegalArgumentException e) {
            Log.e("TTT", "stop: ", e );
        }

        mBluetoothAdapter = null;
        mBluetoothManager = null;
        mBluetoothDevice = null;
        mBluetoothScanner = null;
    }

    /**
     * Listens only for adapter power changes, because getIntents adds just ACTION_STATE_CHANGED.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mIntent onNetworkLinkReceive " + intent.getAction());

            String action = intent.getAction();

            if(action == null) {
                Log.e(TAG, "empty intent received on ble");
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Both extras default to -1, so an intent missing both has equal states and is
                // dropped by the check below.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);

                if (state == prevState) {
                    Log.d(TAG, "mIntent identical states, ignoring");
                    return;
                }

                // Teardown starts at TURNING_OFF, before the adapter reaches STATE_OFF.
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    onAdapterPowerDown();
                }
                // Only the TURNING_ON to ON step re-initializes, and any other arrival at STATE_ON
                // is ignored.
                if (state == BluetoothAdapter.STATE_ON && prevState == BluetoothAdapter.STATE_TURNING_ON) {
                    onAdapterPowerUp();
                }
            }
        }
    };

    //endregion USER INTERFACE

    //Gatt connect
    public int connect(BluetoothDevice device){
        // Returns 0 once a connection attempt is under way, -EIO for a missing manager or device,
        // and -EADDRNOTAVAIL when no GATT client could be made. The real outcome arrives later in
        // onConnectionStateChange.
        Log.d(TAG, "will connect to " + device);
        if(mBluetoothManager == null || device == null){
            Log.e(TAG, "invalid manager");
            return -OsConstants.EIO;
        }
        // A running scan is stopped first, and the calling thread then blocks for 500 ms before
        // opening the link.
        if(mBluetoothScanner.isScanning()) {
            mBluetoothScanner.stopScan();
            SystemClock.sleep(500);
        }

        // An attempt still pending from autoconnect is cancelled with disconnect before a new
        // client replaces it.
        if(isAutoConnecting()){
            if(mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }
        }
        // An existing client is closed before mBluetoothGatt is overwritten, so it delivers no
        // further callbacks.
        if(isConnected() || isConnecting() ){
            Log.e(TAG, "Trying connect when connection already happen state = [" + mConnectionState + "]"
                    + " mBluetoothGatt == null -> " + ((mBluetoothGatt == null) ? "Yes" : "No"));
            if(mBluetoothGatt != null)
                mBluetoothGatt.close();
        }

        // From API 23 the LE transport is forced. Older devices use the overload without a
        // transport argument, and both pass autoConnect false for a direct connection.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }

        if (mBluetoothGatt == null) {
            Log.e(TAG, "connectGatt returned null");
            return -OsConstants.EADDRNOTAVAIL;
        } else {
            // If no connection-state callback arrives within 500 ms, because each such callback
            // removes this runnable, the same client is asked to connect again. Every connect
            // replaces monitorRunnable, so removeCallbacks cancels only the latest one.
            monitorRunnable = ()->{
                if(mBluetoothGatt != null){
                    Log.e(TAG, "Monitor: reconnecting");
                    mBluetoothGatt.connect();
                }
            };
            connectionMonitor.postDelayed(monitorRunnable, 500);
        }
        // Entering CONNECTING broadcasts ACTION_GATT_CONNECTING. A repeat call while already
        // CONNECTING is an identical change and broadcasts nothing.
        onStateChanged(BLESTATE.BLE_STATE_CONNECTING);
        return 0;
    }

    /**
     * Main-thread handler shared by the connect monitor and the delayed retry after a GATT error,
     * so both runnables execute on the main thread.
     */
    Handler connectionMonitor = new Handler(Looper.getMainLooper());
    Runnable monitorRunnable;

    /**
     * Connects by address only to a device the adapter already knows. It returns false for an
     * unknown device type or a link already in progress. It needs mBluetoothAdapter, so initialize
     * must have run and stop must not have cleared it. Unlike connect, it neither stops a scan nor
     * arms the monitor.
     */
    public boolean autoconnect(String address){
        Log.d(TAG, "Try autoconnect to " + address);
        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        if(mBluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN){
            Log.e(TAG, "connect: device not in cache. Should be ignored! Or need to run scanning");
            return false;
        }
        if(isConnected() || isConnecting() || isAutoConnecting()){
            Log.e(TAG, "Trying connect when connection already happening");
            return false;
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                mBluetoothGatt = mBluetoothDevice.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mBluetoothGatt = mBluetoothDevice.connectGatt(this, false, mGattCallback);
            }
        }
        onStateChanged(BLESTATE.BLE_STATE_AUTO_CONNECTING);
        return true;
    }

    /**
     * Acts only in CONNECTED, so a pending CONNECTING attempt is not cancelled here. The state
     * change itself comes later through the STATE_DISCONNECTED callback.
     */
    public void disconnect(){
        Log.d(TAG, "called disconnect");
        if(isConnected()){
            mBluetoothGatt.disconnect();
        } else {
            Log.w(TAG, "trying disconnect when not connected");
        }
    }

    public boolean isConnected(){
        return mConnectionState == BLESTATE.BLE_STATE_CONNECTED;
    }

    public boolean isConnecting(){
        return mConnectionState == BLESTATE.BLE_STATE_CONNECTING;
    }

    public boolean isAutoConnecting(){
        return mConnectionState == BLESTATE.BLE_STATE_AUTO_CONNECTING;
    }

    /**
     * Null in every state but CONNECTED, including while services are still being discovered.
     */
    public BluetoothDevice getConnectedDevice(){
       return (isConnected()) ? mBluetoothGatt.getDevice() : null;
    }

    public BLESTATE getState(){
        return mConnectionState;
    }

    //region Utility Services
    public final IBinder mBinder = new LocalBinder();

    /**
     * Created on each STATE_CONNECTED and bound to that client. It stays null until the first
     * connection and is cleared, not replaced, when the link drops.
     */
    private QueuedRequests queuedRequests;

    /**
     * Returns false when there is no queue yet or the characteristic is null, and otherwise the
     * queue's answer. Completion comes back through onCharacteristicRead, which advances the
     * queue.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic bgc, readCharHandler handler){
        if(queuedRequests == null){
            Log.e(TAG, "null queue object");
            return false;
        }
        if(bgc == null){
            Log.e(TAG, "null characteristic");
            return false;
        }

        return queuedRequests.readCharacteristic(bgc, handler);
    }

    /**
     * Same checks as readCharacteristic, and onCharacteristicWrite advances the queue when the
     * write completes.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic bgc, byte[] value){
        if(queuedRequests == null){
            Log.e(TAG, "null queue object");
            return false;
        }

        if(bgc == null){
            Log.e(TAG, "null characteristic");
            return false;
        }

        return queuedRequests.writeCharacteristic(bgc, value);
    }

    /**
     * Returns the Client Characteristic Configuration descriptor (UUID 0x2902) only if the
     * characteristic has the given property bit. For example, a characteristic with only
     * PROPERTY_INDICATE (0x20), checked for PROPERTY_NOTIFY (0x10), gives 0x20 & 0x10 = 0 and so
     * null.
     */
    @Nullable
    private static BluetoothGattDescriptor getCccd(@Nullable BluetoothGattCharacteristic characteristic, int property) {
        if (characteristic == null) {
            return null;
        }
        if ((property & characteristic.getProperties()) == 0) {
            return null;
        }
        return characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
    }

    /**
     * Works in two steps: the local notification flag is set first, then the descriptor write that
     * tells the peripheral is queued. The local flag stays set even when the descriptor is
     * missing. The queued write completes in onDescriptorWrite.
     */
    public void enableCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (queuedRequests == null || mBluetoothGatt == null) {
            Log.e(TAG, "queuedRequests or mBluetoothGatt is null ==" + queuedRequests + "," + mBluetoothGatt);
            return;
        }

        if(characteristic == null){
            Log.e(TAG, "null characteristic");
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);

        final BluetoothGattDescriptor cccd = getCccd(characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        if(cccd == null){
            Log.e(TAG, "no notify property or CCCD on " + characteristic.getUuid());
            return;
        }
        // The two-byte enable or disable value is stored on the descriptor object before it is
        // queued, so the queue sends what the descriptor holds.
        cccd.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        queuedRequests.writeDescriptor(cccd);
    }

    /**
     * One receiver per characteristic, and adding another for the same key replaces the first.
     */
    public void addReceiver(BluetoothGattCharacteristic ch, BLEDataReceiver receiver){
        dataReceivers.put(ch, receiver);
    }

    public void removeReceiver(BluetoothGattCharacteristic ch){
        dataReceivers.remove(ch);
    }

    /**
     * False before the first connection, otherwise whatever the queue reports as outstanding work.
     */
    public boolean isPacketsPending(){
        return (queuedRequests != null) && queuedRequests.isBusy();
    }

    //endregion UTILITY SERVICES

    //region GATT-CALLBACK

    private void onStateChanged(BLESTATE state, int status){
        // The status is stored on the target state before the transition, because the
        // leaving-state broadcast reads it from the new state. For example, CONNECTED to
        // DISCONNECTED with status 19 broadcasts ACTION_GATT_DISCONNECTED with EXTRA_GATT_STATUS
        // 19.
        state.setStatus(status);
        onStateChanged(state);
    }

    private void onStateChanged(BLESTATE state){
        // Identical transitions send nothing, so callers can request a state without first
        // checking the current one.
        if(mConnectionState == state) {
            Log.w(TAG, "ignoring identical changed");
            return;
        }
        Log.d(TAG, "onStateChanged_details: " +  mConnectionState.getDescription() + "->>" + state.getDescription());

        BLESTATE lastState = mConnectionState;
        mConnectionState = state;

        // The first switch announces the state being left and the second the state entered.
        // BLE_STATE_AUTO_CONNECTING has no case in either, so entering or leaving it broadcasts
        // only what the other state adds.
        switch (lastState){

            case BLE_STATE_DISCONNECTED:
                break;
            case BLE_STATE_DISABLED:
                broadcastUpdate(ACTION_GATT_ENABLED);
                break;
            case BLE_STATE_SCANNING:
                broadcastUpdate(ACTION_STOP_SCAN);
                break;
            case BLE_STATE_CONNECTED:
            case BLE_STATE_CONNECTING:
                broadcastUpdate(ACTION_GATT_DISCONNECTED, EXTRA_GATT_STATUS, state.getStatus());
                break;
        }
        switch (state) {
            case BLE_STATE_CONNECTING:
                broadcastUpdate(ACTION_GATT_CONNECTING);
                break;
            case BLE_STATE_DISCONNECTED:
                break;
            case BLE_STATE_DISABLED:
                broadcastUpdate(ACTION_GATT_DISABLED);
                break;
            case BLE_STATE_CONNECTED:
                broadcastUpdate(ACTION_GATT_CONNECTED);
                break;
            case BLE_STATE_SCANNING:
                broadcastUpdate(ACTION_START_SCAN);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Any connection-state callback shows the attempt has answered, so the pending monitor
            // reconnect is cancelled.
            connectionMonitor.removeCallbacks(monitorRunnable);

            // Any status other than success or the three listed codes closes the client and
            // schedules connect() with the same device 200 ms later. A listed code such as 8 with
            // STATE_DISCONNECTED skips this block and goes straight to the teardown below without
            // a retry.
            if(status != BluetoothGatt.GATT_SUCCESS &&
                    status != GATT_CONN_TERMINATE_PWR_OFF &&
                    status != GATT_CONN_TERMINATE_PEER_USER &&
                    status != GATT_CONN_TIMEOUT){
                Log.e(TAG,
                        "onConnectionStateChange: Gatt failed with error = ["
                        + status + "] on state = [" + newState +"]");
                // The device is read before close so the retry still has it. The retry goes
                // through connect, which may stop a scan and sleep on the main thread.
                BluetoothDevice device = gatt.getDevice();
                gatt.close();
                connectionMonitor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connect(device);
                    }
                }, 200);
                // A link that went down is torn down below, as after any other status.
                if (newState != BluetoothGatt.STATE_DISCONNECTED) {
                    onStateChanged(BLESTATE.BLE_STATE_DISCONNECTED, status);
                    return;
                }
            }

            Log.w(TAG, "onConnectionStateChange:" + status + ", newstate=" + newState);

            switch(newState){
                case BluetoothGatt.STATE_CONNECTED:
                    // Each connection gets a new queue tied to this client. The state stays
                    // CONNECTING until onServicesDiscovered succeeds.
                    queuedRequests = new QueuedRequests(gatt);
                    discoverServices(gatt);
                    break;
                case BluetoothGatt.STATE_DISCONNECTED:
                    // Teardown order: close the client, drop queued requests, tell every data
                    // receiver, tell the service listener, and only then change state and
                    // broadcast.
                    if(gatt != null) {
                        gatt.close();
                    }
                    if(queuedRequests != null) {
                        queuedRequests.clear();
                    }
                    for(BLEDataReceiver i : dataReceivers.values()){
                        i.onDisconnect();
                    }
                    if(serviceReceiver != null) {
                        serviceReceiver.onDisconnected();
                    }
                    // A link that ends because the adapter is turning off leaves the state DISABLED.
                    onStateChanged(isEnabled() ? BLESTATE.BLE_STATE_DISCONNECTED : BLESTATE.BLE_STATE_DISABLED, status);
                    // This pairs with onScanStart refusing to scan while connected. The blocked
                    // scan resumes once the link is gone. After stop() there is no scanner.
                    if (mBluetoothScanner != null && mBluetoothScanner.wasBlocked()){
                        mBluetoothScanner.startScan();
                    }
                    break;
                default:
                    Log.e(TAG, "onConnectionStateChange: unhandled newState ==" + newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // Set while the discovered services are logged, if any characteristic has this one
            // fixed UUID.
            boolean needHighPriority = false;

            for(BluetoothGattService service : gatt.getServices()){
                Log.i(TAG, "service:" + service.getUuid());
                for(BluetoothGattCharacteristic c : service.getCharacteristics()){
                    if(c.getUuid().equals(UUID.fromString("00002aa6-0000-1000-8000-00805f9b34fb")))
                        needHighPriority = true;
                    Log.i(TAG, " char:" + c.getUuid());
                }
            }

            // On failure the state stays CONNECTING, and the STATE_DISCONNECTED callback that
            // follows does the teardown.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onServicesDiscovered(): failed" + status);
                // disconnect() acts only in CONNECTED, and the state is still CONNECTING here.
                gatt.disconnect();
                return;
            }

            // The priority request goes straight to the client, not through the queue, followed by
            // a 100 ms pause before the MTU request is queued.
            if(needHighPriority) {
                Log.d(TAG, "onServicesDiscovered(): priority request was " + gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH));
                SystemClock.sleep(100);
            }

            // The MTU request takes a queue slot that onMtuChanged releases with
            // onTransfered(null), whether or not the new size was accepted.
            Log.d(TAG, "onServicesDiscovered(): mtu request was " + queuedRequests.requestMtu(517));

            List<BluetoothGattService> serviceList = gatt.getServices();
            List<UUID> uuidList = new ArrayList<>(serviceList.size());
            for(BluetoothGattService service : serviceList){
                uuidList.add(service.getUuid());
            }
            // The listener gets the UUID list and onConnected before the state becomes CONNECTED.
            // During those calls isConnected() is false and getConnectedDevice() returns null, but
            // queued reads, writes and notification setup already work.
            if(serviceReceiver != null) {
                serviceReceiver.onServiceDiscovered(BluetoothLowEnergy.this, uuidList);
            }
            if(serviceReceiver != null) {
                serviceReceiver.onConnected(gatt.getDevice());
            }
            onStateChanged(BLESTATE.BLE_STATE_CONNECTED, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // A failed read is only logged, and the queue still advances so later requests are not
            // stuck behind it.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "failed to onCharacteristicRead");
            }

            onCharacteristicProcessed(characteristic);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "failed to onCharacteristicRead");
            }
            onCharacteristicProcessed(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "failed to onDescriptorWrite");
            }
            onCharacteristicProcessed(descriptor);
        }

        // Tells the queue the object's request is done. Once nothing is pending, every data
        // receiver gets onPacketsAvailable, so each receiver hears about every drained queue, not
        // only its own characteristic's.
        private void onCharacteristicProcessed(Object object){
            queuedRequests.onTransfered(object);
            if(!queuedRequests.isBusy()){
                for(BLEDataReceiver i : dataReceivers.values()){
                    i.onPacketsAvailable();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notified bytes reach only the receiver stored for this characteristic key, and
            // notifications without one are dropped.
            if(dataReceivers.containsKey(characteristic)) {
                BLEDataReceiver receiver = dataReceivers.get(characteristic);
                if(receiver != null) {
                    receiver.onDataReceive(characteristic.getValue());
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // The RSSI is broadcast whatever the status is.
            broadcastUpdate(ACTION_SCAN_UPDATE, EXTRA_GATT_RSSI_VALUE, rssi);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            Log.i(TAG, "onMtuChanged:" + mtu + ", status=" + status);

            // Only a successful exchange changes the size used by getMaxWriteLen.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                mtuSize = mtu;
            }

            queuedRequests.onTransfered(null);
        }
    };

    private void discoverServices(BluetoothGatt gatt) {
        // The result only says whether discovery started. On false nothing further happens, so no
        // onServicesDiscovered follows and the state stays CONNECTING.
        boolean status = gatt.discoverServices();
        Log.d(TAG, "discoverServices: " + status);
        if (!status) {
            Log.e(TAG, "discoverServices: failed to start");
        }
    }

    /**
     * Starts at the default ATT MTU of 23 and keeps the last successfully negotiated value, even
     * across reconnects. Three bytes go to the ATT opcode and handle, so 23 allows 20-byte writes
     * and 517 allows 514.
     */
    private int mtuSize = 23;
    public int getMaxWriteLen(){
        return mtuSize - 3;
    }

    private IntentFilter getIntents(){
        IntentFilter intents = new IntentFilter();
        intents.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intents;
    }

    /**
     * Looks up the service among the most recent client's discovered services, so mBluetoothGatt
     * must already have been set by connect or autoconnect.
     */
    public BluetoothGattService getService(UUID serviceUUID){
        return mBluetoothGatt.getService(serviceUUID);
    }

    /**
     * Every state broadcast is a bare action, and receivers tell events apart only by the action
     * string.
     */
    private void broadcastUpdate(final String action) {
        Log.i(TAG, "Broadcast " + action);
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Used for the GATT status on disconnect and for the RSSI value.
     */
    private void broadcastUpdate(final String action, String extra, int value) {
        Log.i(TAG, "Broadcast " + action +  " value = ["+value+"]");
        final Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(String action, String extra, String value) {
        Log.i(TAG, "Broadcast " + action +  " value = ["+value+"]");
        final Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        sendBroadcast(intent);
    }

    /**
     * Each map entry becomes one String extra under its key.
     */
    private void broadcastUpdate(String action, Map<String, String> extras) {
        Log.i(TAG, "Broadcast " + action +  " values = ["+extras+"]");
        final Intent intent = new Intent(action);
        for(String key : extras.keySet()){
            intent.putExtra(key, extras.get(key));
        }
        sendBroadcast(intent);
    }

    //endregion
}
