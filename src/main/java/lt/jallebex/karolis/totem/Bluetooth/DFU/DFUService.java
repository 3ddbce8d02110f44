/*
 * Bound Android service that checks a firmware server for newer board firmware and, when asked,
 * downloads it and uploads it over Bluetooth DFU, reporting each step as a broadcast intent. A
 * client binds through LocalBinder, supplies a DeviceInfoService with setDeviceInfoProtocol and
 * calls update with the target device. update asks the DFUServer for the versions for the board's
 * hardware revision; the server listener compares the newest against the installed firmware, pulls
 * the newer file and passes its path to launchUpdate, which starts BluetoothDFUService. The DFU
 * library's progress callbacks, registered in onCreate, become status and stop broadcasts.
 */
package lt.jallebex.karolis.totem.Bluetooth.DFU;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import lt.jallebex.karolis.totem.Bluetooth.DeviceInfoUpdate;
import lt.jallebex.karolis.totem.Bluetooth.services.DeviceInfoService;
import lt.jallebex.karolis.totem.Firmware.DFU.DFUServer;
import lt.jallebex.karolis.totem.Firmware.DFU.DFUServiceInterface;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DFUService extends DfuBaseService implements DeviceInfoUpdate, DfuProgressListener {
    private static final String TAG = "DFUServer";
    private BluetoothDevice mBluetoothDevice;
    /**
     * Source of the board's hardware and firmware revisions; it must be set before update,
     * onInfoUpdated or any version lookup, since those read it directly.
     */
    private DeviceInfoService mTotemBleInfo; //could get outdated
    /**
     * Created in onCreate; firmware queries and downloads go through it, with answers arriving in
     * the listener set there.
     */
    private DFUServer dfuServer;
    /**
     * Set only by update and cleared by compareVersions after it acts, so only a check started by
     * update goes on to download; a check from onInfoUpdated just announces availability.
     */
    private boolean updateRequested = false;
    /**
     * Newest server version, recorded when it beats the installed one; downloadFirmware sends it
     * to the server.
     */
    private String pendingFwVersion;
    public final IBinder mBinder = new LocalBinder();


    /**
     * Set by launchUpdate and null until an upload starts, so stopDFU does nothing before that.
     */
    private DfuServiceController dfuServiceController = null;

    public void setDeviceInfoProtocol(DeviceInfoService infoProtocol) {
        mTotemBleInfo = infoProtocol;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Routes the DFU library's progress events to this object's DfuProgressListener methods.
        DfuServiceListenerHelper.registerProgressListener(this, this);

        // The server address is read from the dfu_server entry in the private preferences file,
        // with a built-in default when that entry is unset.
        dfuServer = new DFUServer(getApplicationContext(),
                                  getSharedPreferences("preferences", MODE_PRIVATE)
                                          .getString("dfu_server", "https://updates.example:3000"));
        dfuServer.connectionCheck();

        dfuServer.setListener(new DFUServiceInterface() {
            @Override
            public void onSupportedHardwareFetched(int errorCode, ArrayList<String> devices) {
            }

            @Override
            public void onFirmwareVersionFetched(int errorCode, String hw, ArrayList<String> versions) {
                if (errorCode == 0) {
                    String latestFirmwareVersionAvailable = versions.get(versions.size() - 1);  //last entry is taken as the latest version
                    // The installed version falls back to the default in getFirmwareRevision when
                    // the board has not reported one.
                    compareVersions(latestFirmwareVersionAvailable, getFirmwareRevision());
                } else {
                    Log.e(TAG, "no firmware versions fetched, error=" + errorCode);
                    sendStopNotification("Failed to receive firmware version for the connected board");
                }
            }

            @Override
            public void onFirmwareFetched(int errorCode, String path) {
                // A failed save has no file; onError follows and reports it.
                if (errorCode == 0)
                    uploadFirmware(path);
            }

            @Override
            public void onConnectionMade(boolean success) {
            }

            @Override
            public void onError(int errorCode) {
                // Any server error ends the process for listeners with a stop broadcast.
                sendStopNotification("Failed to communicate with firmware server");
            }

        });

    }

    /**
     * Compares versions as whole numbers: available 12 against installed 9 gives 12 > 9, so 12
     * becomes pendingFwVersion and onComparisonAgreed runs; an equal or lower version sends a
     * no-update stop broadcast. A non-numeric version is only logged, so no broadcast follows and
     * updateRequested keeps its value.
     */
    public void compareVersions(String AvailableVersion, String InstalledVersion) {
        try {
            if (Integer.parseInt(AvailableVersion) > Integer.parseInt(InstalledVersion)) {
                pendingFwVersion = AvailableVersion;
                onComparisonAgreed();
                // Cleared only after onComparisonAgreed, because that method reads the flag to
                // decide on downloading; clearing it first would skip the download.
                updateRequested = false;
            } else {
                //do nothing, already latest version
                onVersionDisagreed();
                updateRequested = false;
            }
        } catch (NumberFormatException e) {
            Log.e("TTT", "compareVersions: ", e);
        }
    }

    /**
     * Downloads only when update started the check, but always broadcasts that a newer version
     * exists.
     */
    public void onComparisonAgreed() {
        if (updateRequested)
            downloadFirmware(pendingFwVersion);
        broadcastUpdate("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_AVAILABLE");
    }

    public void onVersionDisagreed() {
        sendStopNotification("No new updates available at the time");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Each progress step below becomes an ACTION_DFU_EVENT broadcast with a short status text;
     * completion, abort and error further down send ACTION_DFU_STOPPED instead.
     */
    @Override
    public void onDeviceConnecting(String deviceAddress) {
        sendStatusNotification("Device connecting");
    }

    @Override
    public void onDeviceConnected(String deviceAddress) {
        sendStatusNotification("Device connected");
    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {
        sendStatusNotification("Process starting");
    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {
        sendStatusNotification("Process started");
    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {
        sendStatusNotification("Entering DFU mode. Please wait.");
    }

    @Override
    public void onProgressChanged(final String deviceAddress, final int percent, final float speed,
                                  final float avgSpeed, final int currentPart, final int partsTotal) {
        // Example: 42 percent sends the text "Uploading: 42 %"; speeds and part counts are not
        // passed on.
        sendStatusNotification("Uploading: " + percent + " %");
    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {
        sendStatusNotification("Validating firmware");
    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {
        sendStatusNotification("Device dicsconnecting");
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {
        sendStatusNotification("Device disconnected");
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
        sendStopNotification("Completed Succesfully");
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
        sendStopNotification("Process aborted");
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
        sendStopNotification("Error: " + message);
    }

    /**
     * Stores the device for launchUpdate, then needs both revisions known before asking the
     * server. It returns false when no info source is set or either revision is still missing. The
     * start broadcast goes out before the revision check, so a false return can follow it.
     */
    public boolean update(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
        if (mTotemBleInfo == null) {
            Log.e(TAG, "no mTotemBleInfo object");
            return false;
        }
        sendStartNotification();
        if (mTotemBleInfo.getFirmwareRevision() == null || mTotemBleInfo.getHardwareRevision() == null) {
            return false;
        }
        // Marks the check as started by update, so a newer version is downloaded.
        updateRequested = true;
        fetchUpdates();
        return true;
    }


    /**
     * Aborts a running upload through the controller that launchUpdate keeps.
     */
    public void stopDFU() {
        if (dfuServiceController != null) {
            dfuServiceController.abort();
        }
    }

    /**
     * Requests the version list for the board's hardware; the answer arrives in
     * onFirmwareVersionFetched.
     */
    void fetchUpdates() {
        dfuServer.requestFirmware(getHardwareRevision());
    }

    /**
     * The saved file's path arrives in onFirmwareFetched, which passes it to uploadFirmware.
     */
    void downloadFirmware(String version) {
        dfuServer.pullFirmware(getHardwareRevision(), version);
    }

    void uploadFirmware(String firmwareZipPath) {
        launchUpdate(firmwareZipPath);

    }

    /**
     * Creates the DFU library's notification channel, which only applies on Android O and later.
     */
    private void launchUpdate(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(getApplicationContext());
        }

        // Targets the device stored by update, by its address and name.
        DfuServiceInitiator starter = new DfuServiceInitiator(mBluetoothDevice.getAddress())
                .setDeviceName(mBluetoothDevice.getName())
                .setKeepBond(false);
        // Lets the library switch a device that runs the buttonless secure DFU service into its
        // bootloader.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // Only the file path is given; the first argument is left null.
        starter.setZip(null, path);
        // The upload runs in BluetoothDFUService, and its progress comes back through the listener
        // registered in onCreate.
        dfuServiceController = starter.start(this, BluetoothDFUService.class);
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }

    /**
     * Checks the server each time both revisions are known, so every later info update repeats the
     * check; unless updateRequested is set, the check only broadcasts availability.
     */
    @Override
    public void onInfoUpdated() {
        if (mTotemBleInfo.getFirmwareRevision() == null || mTotemBleInfo.getHardwareRevision() == null) {
            // not yet done reading, wait for next update
        } else {
            fetchUpdates();
        }
    }

    /**
     * Announces the start without status text and sends it directly instead of through
     * broadcastUpdate.
     */
    private void sendStartNotification() {
        Intent intent = new Intent("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_STARTED");
        sendBroadcast(intent);
    }

    private void sendStopNotification(final String extra) {
        broadcastUpdate("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_STOPPED", extra);
    }

    private void sendStatusNotification(final String extra) {
        broadcastUpdate("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_EVENT", extra);
    }

    private void broadcastUpdate(final String action) {
        broadcastUpdate(action, null);
    }

    /**
     * Status text, when present, travels in the ACTION_DFU_EXTRA extra; a null extra leaves the
     * intent bare.
     */
    private void broadcastUpdate(final String action, final String extra) {
        final Intent intent = new Intent(action);
        if (extra != null)
            intent.putExtra("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_DFU_EXTRA", extra);
        sendBroadcast(intent);
    }

    /**
     * Requires mTotemBleInfo to be set; a missing revision falls back to the default below.
     */
    private String getHardwareRevision() {
        if (mTotemBleInfo.getHardwareRevision() == null)
            return "52"; //default when the board reports no hardware revision
        return mTotemBleInfo.getHardwareRevision();
    }

    private String getFirmwareRevision() {
        if (mTotemBleInfo.getFirmwareRevision() == null)
            return "1"; //default when the board reports no firmware revision
        return mTotemBleInfo.getFirmwareRevision();
    }

    /**
     * Returned from onBind so clients in the same process can call this service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public DFUService getService(){
            return DFUService.this;
        }
    }
}
