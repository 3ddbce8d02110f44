/*
 * Wraps one scan result with its RSSI and a one-byte identifier derived from the device address;
 * setDevice swaps the result and recomputes both.
 */
package lt.jallebex.karolis.totem.Bluetooth;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class BluetoothScanResult {
    ScanResult result;
    int rssi;
    byte identifier;

    public BluetoothScanResult(ScanResult result) {
        this.result = result;
        rssi = result.getRssi();
        updateIdentifier();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Masks the stored signed byte so callers see 0 to 255, e.g. a stored -56 reads as 200.
     */
    public int getIdentifier() {
        return identifier & 0xFF;
    }

    public ScanResult getResult() {
        return this.result;
    }

    public BluetoothDevice getDevice() {
        if (result == null) return null;
        return result.getDevice();
    }

    public void setDevice(ScanResult result) {
        this.result = result;
        this.rssi = result.getRssi();
        updateIdentifier();
    }

    /**
     * Sums the address string's bytes into a byte, so the total wraps modulo 256: a sum of 300 is
     * stored as 44. A null result or device leaves 0.
     */
    private void updateIdentifier() {
        identifier = 0x00;
        BluetoothDevice device = this.getDevice();
        if (device != null) {
            byte[] bytes = device.getAddress().getBytes();
            for (byte b : bytes) {
                identifier += b;
            }
        }
    }
}
