/*
 * Exposes the firmware images currently known locally; FirmwareServer returns its own list.
 */
package lt.jallebex.karolis.totem.Firmware;

import java.util.List;

public interface FirmwareServerInterface {
    List<FirmwareImage> getCurrentFirmwares();
}
