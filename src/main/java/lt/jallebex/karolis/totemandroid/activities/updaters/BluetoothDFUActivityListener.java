/*
 * Callbacks for DFU screen events; BluetoothDFUActivity calls only onCanceled.
 */
package lt.jallebex.karolis.totemandroid.activities.updaters;

public interface BluetoothDFUActivityListener {

    void onStarted();

    void onCanceled();

}
