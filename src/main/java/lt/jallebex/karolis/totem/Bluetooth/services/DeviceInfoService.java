/*
 * Reads the standard device information strings (manufacturer name and hardware, firmware and
 * software revision) from a connected BLE peripheral, or holds fixed values passed to the first
 * constructor. The BLE constructor starts one asynchronous read for each characteristic the
 * service offers and counts them. Each charRead callback stores the matching string, decrements
 * the count and notifies the registered listener. isReceived turns true once every started read
 * has come back, so the getters can return null before then.
 */
package lt.jallebex.karolis.totem.Bluetooth.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import lt.jallebex.karolis.totem.Bluetooth.BluetoothLowEnergy;
import lt.jallebex.karolis.totem.Bluetooth.DeviceInfoUpdate;
import lt.jallebex.karolis.totem.Utils.readCharHandler;

public class DeviceInfoService implements readCharHandler {
    private final static String TAG= DeviceInfoService.class.getSimpleName();
    // Service and characteristics defined by BLE spec
    private final static String DEVICE_INFO_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    private final static String MANUF_NAME_STRING = "00002a29-0000-1000-8000-00805f9b34fb";
    private final static String HARDW_REV_STRING = "00002a27-0000-1000-8000-00805f9b34fb";
    private final static String FIRMW_REV_STRING = "00002a26-0000-1000-8000-00805f9b34fb";
    private final static String SOFTW_REV_STRING = "00002a28-0000-1000-8000-00805f9b34fb";

    private DeviceInfoUpdate listener;
    private String manuf_name;
    private String hw_rev;
    private String fw_rev;
    private String sw_rev;
    /**
     * Reads started but not yet answered. It stays 0 with the fixed-value constructor, so
     * isReceived is true at once.
     */
    private int readCount = 0;

    public DeviceInfoService(String manuf_name, String hw_rev, String fw_rev, String sw_rev){
        this.manuf_name = manuf_name;
        this.hw_rev = hw_rev;
        this.fw_rev = fw_rev;
        this.sw_rev = sw_rev;
    }

    /**
     * Throws if the peripheral lacks the service. Missing characteristics are skipped instead of
     * failing: with only two present, readCount is 2 and the other two fields stay null.
     */
    public DeviceInfoService(BluetoothLowEnergy ble) throws Exception {
        BluetoothGattService service = ble.getService(UUID.fromString(DEVICE_INFO_SERVICE));
        if(service==null)
            throw new Exception("Service not found");

        BluetoothGattCharacteristic[] chars = new BluetoothGattCharacteristic[4];
        chars[0] = service.getCharacteristic(UUID.fromString(MANUF_NAME_STRING));
        chars[1] = service.getCharacteristic(UUID.fromString(HARDW_REV_STRING));
        chars[2] = service.getCharacteristic(UUID.fromString(FIRMW_REV_STRING));
        chars[3] = service.getCharacteristic(UUID.fromString(SOFTW_REV_STRING));

        for(BluetoothGattCharacteristic characteristic : chars){
            if(characteristic!=null){
                ble.readCharacteristic(characteristic, this);
                readCount++;
            }
        }
    }

    /**
     * Works on a list of discovered service UUIDs and needs no instance or connection.
     */
    public static boolean isAvailable(List<UUID> services){
        UUID uuid = UUID.fromString(DEVICE_INFO_SERVICE);
        return services.contains(uuid);
    }

    /**
     * Only one listener is kept, and a later call replaces it. Reads that finish before
     * registration are not reported again.
     */
    public void registerReceiver(DeviceInfoUpdate receiver){
        this.listener = receiver;
    }
    public boolean isReceived(){ return readCount==0;}
    public String getManufacturerName(){
        return manuf_name;
    }
    public String getHardwareRevision(){
        return hw_rev;
    }
    public String getFirmwareRevision(){
        return fw_rev;
    }
    public String getSoftwareRevision(){
        return sw_rev;
    }

    @Override
    public void charRead(BluetoothGattCharacteristic characteristic) {
        // UUID.toString gives lowercase hex, which matches the lowercase constants.
        switch(characteristic.getUuid().toString()){
            case MANUF_NAME_STRING:
                manuf_name=characteristic.getStringValue(0);
                break;
            case HARDW_REV_STRING:
                hw_rev=characteristic.getStringValue(0);
                break;
            case FIRMW_REV_STRING:
                fw_rev=characteristic.getStringValue(0);
                break;
            case SOFTW_REV_STRING:
                sw_rev=characteristic.getStringValue(0);
                break;
            default:
                Log.e(TAG, "unhandled charRead!" + characteristic);
        }
        // This runs for every callback, including an unmatched UUID, so the count still reaches 0.
        // The listener fires after each read, not only the last, so callers check isReceived to
        // know that all reads are in.
        readCount--;
        if(listener!=null)
            listener.onInfoUpdated();
    }
}
