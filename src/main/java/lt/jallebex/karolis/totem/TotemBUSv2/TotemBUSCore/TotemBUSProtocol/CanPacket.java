/*
 * One outgoing CAN frame: its identifier, the payload bytes, and how many of them are used.
 */
package lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol;

public class CanPacket {
    public int id;
    public byte[] data;
    public int len;
}
