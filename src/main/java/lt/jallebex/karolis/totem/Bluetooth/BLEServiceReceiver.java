/*
 * Callbacks for connection, disconnection, and service discovery results carrying the supported
 * service UUIDs.
 */
package lt.jallebex.karolis.totem.Bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

public interface BLEServiceReceiver {

    public void onServiceDiscovered(BluetoothLowEnergy ble, List<UUID> SupportedServices);

    public void onConnected(BluetoothDevice device);

    public void onDisconnected();

}
