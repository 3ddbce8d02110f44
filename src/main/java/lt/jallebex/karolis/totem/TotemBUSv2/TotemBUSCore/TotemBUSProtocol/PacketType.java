/*
 * Frame kinds held in bits 9 and 10 of the CAN id.
 */
package lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol;

public enum PacketType {
    Basic,
    Compound,
    CompoundExt,
}
