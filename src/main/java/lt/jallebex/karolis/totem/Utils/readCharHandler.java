/*
 * Callback given the characteristic after a queued read completes.
 */
package lt.jallebex.karolis.totem.Utils;

import android.bluetooth.BluetoothGattCharacteristic;

public interface readCharHandler {
    void charRead(BluetoothGattCharacteristic characteristic);
}
