/*
 * Package-private subclass of the DFU library's listener helper, adding no members.
 */
package lt.jallebex.karolis.totem.Bluetooth.DFU;

import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

class BluetoothDFUListenerHelper extends DfuServiceListenerHelper {
}
