/*
 * Parameterless callbacks for DFU start, progress, completion and error events.
 */
package lt.jallebex.karolis.totem.Bluetooth.DFU;

public interface BluetoothDFUEventListener {
    public void onDfuProcessStarting();

    public void onProgressChanged();

    public void onDfuCompleted();

    public void onError();
}
