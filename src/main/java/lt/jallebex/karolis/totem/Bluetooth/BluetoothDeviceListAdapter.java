/*
 * Holds the live scan results as BluetoothScanResult entries, one per device address; the scanner
 * adds entries on first match and removes them when the match is lost.
 */
package lt.jallebex.karolis.totem.Bluetooth;

import java.util.ArrayList;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class BluetoothDeviceListAdapter {
    private ArrayList<BluetoothScanResult> mLeDevices;

    BluetoothDeviceListAdapter() {
        super();
        mLeDevices = new ArrayList<>();
    }

    /**
     * A known address gets the new result in place and keeps its list position; otherwise the
     * result is appended. Example: two results from one address leave a single entry with the
     * later RSSI.
     */
    void addDevice(ScanResult result) {
        boolean known = false;
        for (BluetoothScanResult device : mLeDevices) {
            if (device.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                device.setDevice(result);
                known = true;
                break;
            }
        }
        if (!known) {
            BluetoothScanResult item = new BluetoothScanResult(result);
            mLeDevices.add(item);
        }
    }

    /**
     * Removes the first entry with the same address, stopping right after so the loop never
     * continues over the modified list; an unknown address changes nothing.
     */
    void removeDevice(ScanResult result) {
        for (BluetoothScanResult device : mLeDevices) {
            if (device.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                mLeDevices.remove(device);
                break;
            }
        }
    }


    public void clear() {
        mLeDevices.clear();
    }

    public int getCount() {
        return mLeDevices.size();
    }

    public Object getItem(int i) {
        return mLeDevices.get(i);
    }
}
