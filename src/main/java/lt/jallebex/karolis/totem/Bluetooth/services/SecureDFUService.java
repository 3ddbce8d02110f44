/*
 * Prepares a firmware update over the peripheral's secure DFU service by binding to the app's
 * DFUService and handing it a DeviceInfoService. Binding finishes asynchronously: until
 * onServiceConnected runs, startDFU returns false and stopDFU and onInfoUpdated do nothing.
 * destroy unbinds and drops the reference, after which those calls do nothing again.
 */
package lt.jallebex.karolis.totem.Bluetooth.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import lt.jallebex.karolis.totem.Bluetooth.BluetoothLowEnergy;
import lt.jallebex.karolis.totem.Bluetooth.DFU.DFUService;

public class SecureDFUService  {
    DeviceInfoService deviceInfoService;
    public static String SECURE_DFU_SERVICE = "0000fe59-0000-1000-8000-00805f9b34fb";
    private BluetoothLowEnergy ble;
    private DFUService dfuService;
    private final ServiceConnection dfuServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, final IBinder service) {
            // The device info is handed over here because the service instance exists only once
            // the connection is made.
            dfuService = ((DFUService.LocalBinder) service).getService();
            if(dfuService==null) {
                Log.e(SecureDFUService.class.getSimpleName(), "onServiceConnected: failed to launch DFU service");
                return;
            }
            dfuService.setDeviceInfoProtocol(deviceInfoService);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Android calls this when the bound service is lost, and later calls then behave as
            // they did before binding.
            dfuService = null;
        }
    };

    public SecureDFUService(BluetoothLowEnergy ble, DeviceInfoService infoService) throws Exception{
        // Without device info, a placeholder with fixed values is used, so DFUService always
        // receives a non-null DeviceInfoService.
        if(infoService == null ) {
            infoService = new DeviceInfoService("TotemMaker","52","0","0");
            Log.w("BluetoothService", "Trying to create SecureDFUService but deviceInfoService == null");
        }
        this.ble = ble;
        this.deviceInfoService= infoService;

        BluetoothGattService service = ble.getService(UUID.fromString(SECURE_DFU_SERVICE));
        if(service==null)
            throw new Exception("Service not found");

        // The missing-service throw happens before binding, so a constructor that fails that check
        // leaves nothing bound.
        if (!ble.bindService(new Intent(ble, DFUService.class), dfuServiceConnection, Context.BIND_AUTO_CREATE))
            throw new Exception("Failed to bind to bluetooth service");
    }

    public static boolean isAvailable(List<UUID> services){
        UUID uuid = UUID.fromString(SECURE_DFU_SERVICE);
        return services.contains(uuid);
    }

    public boolean startDFU(BluetoothDevice device){
        Log.e("SecureDFUService", "startDFU called");
        if(dfuService==null) {
            Log.e("SecureDFUService", "no DFUService registered!");
            return false;
        }
        return dfuService.update(device);
    }

    public void stopDFU(){
        if(dfuService==null) return;
        dfuService.stopDFU();
    }

    /**
     * Passes device-info updates on to DFUService. An update is dropped if the service is not yet
     * bound.
     */
    public void onInfoUpdated(){
        if(dfuService!=null)
            dfuService.onInfoUpdated();
    }

    public void destroy() {
        ble.unbindService(dfuServiceConnection);
        dfuService = null;
    }
}
