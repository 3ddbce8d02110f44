/*
 * Callbacks for incoming BLE data bytes, packet availability and disconnection.
 */
package lt.jallebex.karolis.totem.Bluetooth;

public interface BLEDataReceiver {

    public void onDataReceive(byte[] data);

    public void onPacketsAvailable();

    public void onDisconnect();

}
