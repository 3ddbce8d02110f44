/*
 * Runs a BLE scan for Totem devices and keeps a live device list, leaving state decisions to a
 * BluetoothLowEnergy instance and an owning subclass. startScan checks the ble state, adapter and
 * permission, disconnects any connected device, asks the subclass through onScanStart, then starts
 * a filtered low-latency scan. Scan callbacks add first-seen matches to the
 * BluetoothDeviceListAdapter and drop lost ones, then call onScanResult so the owner can refresh.
 * stopScan acts only while ble reports SCANNING; it clears the list and calls onScanStop. The
 * scanning state itself is read from ble and not stored here.
 */
package lt.jallebex.karolis.totem.Bluetooth;

import android.annotation.SuppressLint;
import android.os.ParcelUuid;
import android.system.OsConstants;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lt.jallebex.karolis.totem.Bluetooth.services.SecureDFUService;
import lt.jallebex.karolis.totem.Bluetooth.services.TotemCANService;
import lt.jallebex.karolis.totem.Bluetooth.services.TotemClientService;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

@SuppressLint("MissingPermission") // Checked by bluetoothLE
public abstract class BluetoothScanner {
    private static final String TAG = "BluetoothScanner";
    /**
     * Supplies the scanning state, enablement, permission and connection status; this class only
     * reads it, apart from the disconnect call in startScan.
     */
    private BluetoothLowEnergy ble;
    private BluetoothDeviceListAdapter deviceListAdapter;
    private BluetoothLeScannerCompat bluetoothLeScanner;
    /**
     * Set when the owner refused a scan; cleared by a successful start or by stopScan.
     */
    private boolean wasBlocked = false;

    /**
     * Called just before a scan would start; returning false makes startScan return -EAGAIN and
     * set wasBlocked.
     */
    abstract protected boolean onScanStart();

    /**
     * Called at the end of stopScan, after the device list has been cleared.
     */
    abstract protected void onScanStop();

    /**
     * Called after every scan callback, whether a device was added, removed or neither.
     */
    abstract protected void onScanResult();

    BluetoothScanner(BluetoothLowEnergy bleInstance) {
        deviceListAdapter = new BluetoothDeviceListAdapter(); // TODO: created even if no need for scanner
        bluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
        ble = bleInstance;
    }

    /**
     * Returns 0 once scanning starts, otherwise a negative errno. -EBUSY means a scan is already
     * running. -EIO means the adapter is off or the permission is missing. Checks run in that
     * order. -EAGAIN means the owner refused: wasBlocked() is then set, and the owner starts the
     * scan again.
     */
    public int startScan() {
        Log.d(TAG, "startScan()");
        // errorCode holds a positive errno that is negated on return, so success stays 0 and every
        // failure is negative.
        int errorCode = 0;
        String error = "No Error";
        if (ble.getState() == BLESTATE.BLE_STATE_SCANNING) {
            errorCode = OsConstants.EBUSY;
            error = "startScan: State is SCANNING. Ignoring...";
        } else if (!ble.isEnabled()) {
            errorCode = OsConstants.EIO;
            error = "startScan: Adapter not enabled";
        } else if (!ble.isPermissionGranted()) {
            errorCode = OsConstants.EIO;
            error = "startScan: Missing location permission";
        } else {
            // The disconnect happens before the owner is consulted, so even a refused scan leaves
            // the device disconnected.
            if (ble.isConnected())               // disconnect already connected device before scanning
            {
                Log.e(TAG, "startScan: isConnected, so will ask to disconnect");
                ble.disconnect();
            }
            if (!onScanStart()) // ask the owner whether scanning may start
            {
                wasBlocked = true;
                Log.e(TAG, "startScan: Owner did not allow to start scanning");
                return -OsConstants.EAGAIN;
            }

            // Only first-match and match-lost events are delivered, unbatched since the report
            // delay is 0; with hardware callback types turned off, the scanner library tracks
            // matches itself, with 2500 ms as the time without advertisements before a device
            // counts as lost and 1000 ms as the check interval.
            ScanSettings settings =
                    new ScanSettings.Builder()
                            .setLegacy(false)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH | ScanSettings.CALLBACK_TYPE_MATCH_LOST)
                            .setMatchOptions(2500L, 1000L)
                            .setUseHardwareCallbackTypesIfSupported(false)
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setReportDelay(0)
                            .build();

            // The filters are alternatives: a result is reported when it matches any one of them.
            List<ScanFilter> scanFilters = new ArrayList<>();

            ScanFilter scanFilterTotemCANsService = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(TotemCANService.TOTEM_CAN_SERVICE))
                    .build();

            ScanFilter scanFilterTotemClient = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(TotemClientService.TOTEM_CLIENT_SERVICE))
                    .build();

            // Unlike the other two, this filter also requires an exact advertised device name, so
            // a device advertising this service under another name is not reported.
            ScanFilter scanFilterDFUService = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(SecureDFUService.SECURE_DFU_SERVICE))
                    .setDeviceName("Blueboot")
                    .build();


            scanFilters.add(scanFilterTotemCANsService);
            scanFilters.add(scanFilterTotemClient);
            scanFilters.add(scanFilterDFUService);
            try {
                bluetoothLeScanner.startScan(scanFilters, settings, mBluetoothScanCallback);  //can throw exception on some devices
            } catch (IllegalArgumentException e) {
                // restart the scan once
                bluetoothLeScanner.stopScan(mBluetoothScanCallback);
                // A second failure here is not caught and reaches the caller.
                bluetoothLeScanner.startScan(scanFilters, settings, mBluetoothScanCallback);
                Log.w(TAG, "startScan: retying scan after adapter enabled");
            }
            // A started scan clears any earlier refusal by the owner.
            wasBlocked = false;
            return 0;
        }
        // Reached only by the three precondition failures; the owner refusal returns earlier
        // without this log.
        Log.e(TAG, error);
        return -errorCode;
    }

    public void stopScan() {
        Log.d(TAG, "stopScan() called");
        // Unless ble reports SCANNING, nothing happens: the list is kept and onScanStop is not
        // called.
        if (ble.getState() != BLESTATE.BLE_STATE_SCANNING) {
            Log.e(TAG, "stopScan: cannot stop Scan while not scanning, current state = " + ble.getState());
            return;
        }
        try {
            bluetoothLeScanner.stopScan(mBluetoothScanCallback); //throws when bluetooth is disabled
        } catch (IllegalStateException e) {
            Log.e(TAG, "stopScan: bluetooth was disabled");
        }
        // The list is emptied even when stopping threw, so the next scan starts without stale
        // entries.
        deviceListAdapter.clear();
        wasBlocked = false;
        onScanStop();
    }

    public boolean isScanning() {
        return (ble.getState() == BLESTATE.BLE_STATE_SCANNING);
    }

    public boolean wasBlocked() {
        return wasBlocked;
    }

    public BluetoothDeviceListAdapter getScanResults() {
        return deviceListAdapter;
    }

    /**
     * Keeps deviceListAdapter in step with the scan: FIRST_MATCH adds a device, MATCH_LOST removes
     * it by address.
     */
    private ScanCallback mBluetoothScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            switch (callbackType) {
                case ScanSettings.CALLBACK_TYPE_FIRST_MATCH: //02
                    if (deviceListAdapter != null) {
                        // Only first matches go through the Totem check; a lost match is removed
                        // unchecked, which changes nothing when its address was never listed.
                        if (isTotemDevice(result))
                            deviceListAdapter.addDevice(result);
                    }
                    break;
                case ScanSettings.CALLBACK_TYPE_MATCH_LOST: //04
                    if (deviceListAdapter != null) {
                        deviceListAdapter.removeDevice(result);
                    }
                    break;
            }
            // The owner is notified for every callback type, including ones the switch ignores.
            BluetoothScanner.this.onScanResult();
        }

    };


    /**
     * Accepts a result that has no scan record or no manufacturer data; otherwise requires an
     * entry under manufacturer id 0xFFFF. Example: a record with manufacturer data only under
     * another id returns false, and the device is not listed.
     */
    private boolean isTotemDevice(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null || scanRecord.getManufacturerSpecificData() == null) {
            return true;
        } else {
            return (!(scanRecord.getManufacturerSpecificData().get(0xFFFF) == null));
        }
    }
}
