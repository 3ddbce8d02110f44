/*
 * Bit masks for the flags byte of a compound packet header, plus a small mutable wrapper around
 * that byte.
 */
package lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol;

public class Flags {
    static final byte SizeEx = (byte) 0x02;      /* 0b00000010 */
    static final byte Bit = (byte) 0x80;         /* 0b10000000 */
    static final byte Byte = (byte) 0x40;        /* 0b01000000 */
    static final byte CmdStr = (byte) 0x20;      /* 0b00100000 */
    static final byte CmdInt = (byte) 0x10;      /* 0b00010000 */
    static final byte ValStr = (byte) 0x08;      /* 0b00001000 */
    static final byte ValInt = (byte) 0x04;      /* 0b00000100 */
    static final byte Extends = (byte) 0x01;     /* 0b00000001 */

    private byte flags;

    Flags() {
        this.flags = 0;
    }

    Flags(byte value) {
        this.flags = value;
    }

    void set(byte value) {
        this.flags |= value;
    }
    void rem(byte value) {
        this.flags &= ~value;
    }
    /**
     * True only when every bit of the mask is set.
     */
    boolean is(byte value) {
        return (this.flags & value) == value;
    }
    byte getAll() {
        return this.flags;
    }
    void setAll(byte flags) {
        this.flags = flags;
    }
    /**
     * Returns a new Flags with the extra bits ORed in and leaves this one unchanged, so 0x14 with
     * SizeEx gives 0x16.
     */
    Flags copy(byte flags) {
        flags |= this.flags;
        return new Flags(flags);
    }
}
