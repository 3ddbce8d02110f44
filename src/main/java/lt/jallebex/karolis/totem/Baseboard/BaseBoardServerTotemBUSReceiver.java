/*
 * Receives every TotemBUS message handled by BaseBoardServerTotemBUS, whatever its type.
 */
package lt.jallebex.karolis.totem.Baseboard;

import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUS;

public interface BaseBoardServerTotemBUSReceiver {
    void onModuleResponse(TotemBUS.Message message);
}
