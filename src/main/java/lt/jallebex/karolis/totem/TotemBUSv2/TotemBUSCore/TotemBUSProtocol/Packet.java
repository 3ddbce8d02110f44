/*
 * Read-only view over a decoded PacketInfo.
 */
package lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol;

public class Packet {
    private PacketInfo info;

    public short number() {
        return this.info.number;
    }
    public short serial() {
        return this.info.serial;
    }
    public boolean isRequest() {
        return this.info.isRequest;
    }
    public boolean isPing() {
        // A packet with no flags at all, as left by an RTR frame, counts as a ping.
        return this.info.data.flags.getAll() == 0;
    }
    public Data data() {
        return this.info.data;
    }

    public Packet(PacketInfo info) {
        this.info = info;
    }

    public static boolean isV2(int id) {
        // Requires the extended-id bit and bits 11 to 13 clear.
        return ((id & Writer.ExtendedId) != 0) && ((id & 0x00003800) == 0);
    }
}
