/*
 * Callbacks through which DFUServer reports each asynchronous result; status is 0 on success and
 * negative on failure.
 */
package lt.jallebex.karolis.totem.Firmware.DFU;

import java.util.ArrayList;

public interface DFUServiceInterface {
    /* status 0 on success, < 0 error code */
    void onConnectionMade(boolean state);
    void onError(int error_code);
    void onSupportedHardwareFetched(int status, ArrayList<String> hwList);
    void onFirmwareVersionFetched(int status, String hw, ArrayList<String> fwList);
    void onFirmwareFetched(int status, String filename);
}
