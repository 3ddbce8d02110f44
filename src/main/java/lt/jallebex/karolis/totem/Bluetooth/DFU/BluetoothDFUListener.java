/*
 * Implements every DFU library progress callback as an empty method, so an instance ignores all
 * DFU events; a subclass can override only the callbacks it needs.
 */
package lt.jallebex.karolis.totem.Bluetooth.DFU;

import no.nordicsemi.android.dfu.DfuProgressListener;

public class BluetoothDFUListener implements DfuProgressListener {
    @Override
    public void onDeviceConnecting(String deviceAddress) {

    }

    @Override
    public void onDeviceConnected(String deviceAddress) {

    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {

    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {

    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {

    }

    /**
     * Percentage, speeds and part counts are dropped here.
     */
    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {

    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {

    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {

    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {

    }

    @Override
    public void onDfuCompleted(String deviceAddress) {

    }

    @Override
    public void onDfuAborted(String deviceAddress) {

    }

    /**
     * The error code, its type and the message are all discarded.
     */
    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {

    }
}
