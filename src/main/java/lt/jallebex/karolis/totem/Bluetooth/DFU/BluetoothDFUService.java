/*
 * DFU library service that performs the firmware upload once DFUService starts it; its
 * notification opens BluetoothDFUNotification, and library debug logging is on.
 */
package lt.jallebex.karolis.totem.Bluetooth.DFU;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class BluetoothDFUService extends DfuBaseService {

    private static final String TAG = "BluetoothDFUService";
    final static String HARDWARE_REVISION = "lt.jallebex.karolis.totem.BluetoothDFUService.HARDWARE_REVISION";
    public  BluetoothDFUListenerHelper listenerHelper;


    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return BluetoothDFUNotification.class;
    }

    @Override
    protected boolean isDebug() {
        // Loggers are always enabled.
        return true;
    }

}
