/*
 * Callback for device info changes; DFUService uses it to check firmware.
 */
package lt.jallebex.karolis.totem.Bluetooth;

public interface DeviceInfoUpdate {
    public void onInfoUpdated();
}
