/*
 * Reassembles one TotemBUS packet from the CAN frames of a single module. The CAN id carries the
 * frame type in bits 9 and 10, the request flag in bit 8, the module number in the low byte and a
 * 15-bit serial in bits 14 to 28. A Basic frame is decoded on its own. A Compound frame starts
 * with a header giving flags, string lengths and payload size, and CompoundExt frames append to
 * the stream until that size is reached. A decoded packet stays in info, blocking further frames,
 * until its PacketInfo is destroyed.
 */
package lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol;

import java.util.Arrays;

public class Reader {
    private static final int ExtendedId     = 0x80000000;
    private static final int RTRequest      = 0x40000000;
    private static final int TypePkt        = 0x00000600;
    private static final int RequestPkt     = 0x00000100;
    private int commandLength;
    private int valueLength;
    /**
     * Payload bytes expected after the header, compared with fill minus index.
     */
    private int dataSize;

    private ReadStream stream = new ReadStream();
    private PacketInfo info = new PacketInfo();
    /**
     * Set after an error, so the remaining extension frames of the broken packet are dropped
     * quietly.
     */
    private boolean discardExtended = false;

    public void clear() {
        this.stream.reset();
    }

    public Result processCANPacket(int id, byte[] data, int size) {
        if (!Packet.isV2(id)) {
            return Result.ERROR_PROTOCOL;
        }
        if (this.discardExtended) {
            // Extension frames are swallowed with OK; the first frame of any other kind clears the
            // flag and is processed normally.
            if (isCompoundExt(id)) {
                return Result.OK;
            }
            this.discardExtended = false;
        }
        if (this.info.dataInUse) {
            return Result.ERROR_DATA_IN_USE;
        }
        Result result = this.process(id, data, size);
        if (result == Result.RECEIVED) {
            this.info.dataInUse = true;
            this.stream.reset();
        } else if (result != Result.OK) {
            this.discardExtended = true;
            this.stream.reset();
        }
        return result;
    }

    public boolean isUsed() {
        // A reader counts as idle whenever its stream is empty, which holds again after every
        // completed or failed packet.
        return this.stream.fill != 0;
    }

    public boolean forModule(int id) {
        if (!this.isUsed()) {
            return false;
        }
        return this.info.number == readModuleNumber(id) && this.info.serial == readModuleSerial(id);
    }

    public PacketInfo getPacketInfo() {
        return info;
    }

    private static boolean isCompoundExt(int id) {
        return getType(id) == PacketType.CompoundExt;
    }

    private static boolean isRequest(int id) {
        // Ids without the extended bit always count as requests.
        return !isExtendedCAN(id) || ((id & RequestPkt) != 0);
    }

    private static PacketType getType(int id) {
        // Bits 9 and 10 give 0..3. Value 3 has no PacketType and yields null, which process
        // rejects as ERROR_EXT_RECEIVED.
        int type = (id & TypePkt) >> 9;
        return type < PacketType.values().length ? PacketType.values()[type] : null;
    }

    private Result process(int id, byte[] data, int size) {
        int offset = 0;
        // An empty stream means this frame begins a packet: copy it whole, clear the flags and
        // record the sender from the id.
        if (this.stream.fill == 0) {
            System.arraycopy(data, offset, this.stream.buffer, this.stream.fill, size);
            this.stream.fill += size;
            this.info.data.flags.setAll((byte) 0);
            this.info.number = readModuleNumber(id);
            this.info.serial = readModuleSerial(id);
            this.info.isRequest = isRequest(id);

            // An RTR frame completes at once with no flags set, which Packet reports as a ping.
            if (isRTRCAN(id)) {
                return Result.RECEIVED;
            }

            if (getType(id) == PacketType.Basic) {
                return this.readPacketBasic() ? Result.RECEIVED : Result.ERROR_BASIC;
            } else if (getType(id) == PacketType.Compound) {
                if (!this.readCompoundHeader()) {
                    return Result.ERROR_COMPOUND;
                }
                // Drops the header. The stream is reset and the rest of this first frame is copied
                // again below from offset, so index 0 is the first payload byte. Example: flags
                // 0x14 without Extends in a 6-byte frame give dataSize 5; the 5 remaining bytes
                // are copied, fill equals 5, and parse runs at once.
                size -= this.stream.index;
                offset += this.stream.index;
                this.stream.reset();
            } else {
                return Result.ERROR_EXT_RECEIVED;
            }
        }

        // A frame that is not an extension, arriving mid-packet, aborts the packet.
        if (this.stream.fill != 0 && (getType(id) != PacketType.CompoundExt)) {
            return Result.ERROR_EXT_MISSING;
        }

        if (this.info.isRequest != isRequest(id)) {
            /* ignore packets where request flag does not match */
            return Result.OK;
        }
        // Grows by one 1024-byte step per frame, and refuses once the buffer has reached 65535
        // bytes.
        if (this.stream.fill + size > this.stream.buffer.length) {  /* grow buffer by 1024 bytes */
            if (this.stream.buffer.length >= 65535) {
                return Result.ERROR_BUF_OVERFLOW;
            }
            this.stream.buffer = Arrays.copyOf(this.stream.buffer, this.stream.buffer.length + 1024);
        }
        System.arraycopy(data, offset, this.stream.buffer, this.stream.fill, size);
        this.stream.fill += size;

        // Exactly dataSize payload bytes trigger parse; more than that is an overflow.
        if (this.stream.fill - this.stream.index == this.dataSize) {
            return this.parse() ? Result.RECEIVED : Result.ERROR_DATA_UNDERFLOW;
        } else if (this.stream.fill - this.stream.index > this.dataSize) {
            return Result.ERROR_DATA_OVERFLOW;
        }
        return Result.OK;
    }

    /* Reads 5 or 8 byte basic packet.
       Possible packet layouts are:
           [u32 command] [u8 value]
           [u32 command] [u32 value]
    */
    private boolean readPacketBasic() {
        // 8 bytes means a four-byte value and 5 bytes a one-byte value; any other length is
        // rejected.
        if (this.stream.remaining() == 8) {
            info.data.flags.set(Flags.SizeEx);
        } else if (this.stream.remaining() == 5) {
            ;
        } else {
            return false;
        }
        info.data.flags.set(Flags.CmdInt);
        info.data.flags.set(Flags.ValInt);
        info.data.commandInt = readValue(this.stream, 4);
        info.data.valueInt = readValue(this.stream, !info.data.flags.is(Flags.SizeEx) ? 1 : 4);
        return this.stream.success;
    }

    /* Reads compound packet header (flags and sizes).
    Returns false for invalid header. */
    private boolean readCompoundHeader() {
        int width = 1;                     /* Byte width */
        // Header sizes are one byte each, or two when SizeEx is set. Without Extends, the payload
        // is whatever remains in this first frame.
        this.info.data.flags.setAll((byte)readValue(this.stream, 1));
        if (this.info.data.flags.is(Flags.SizeEx)) {
            width = 2;
        }

        /* Read fields */
        if (this.info.data.flags.is(Flags.Byte)) {
            this.info.data.dataByte = (byte)readValue(this.stream, 1);
        }
        if (this.info.data.flags.is(Flags.CmdStr)) {
            this.commandLength = readValue(this.stream, width);
        }
        if (this.info.data.flags.is(Flags.ValStr)) {
            this.valueLength = readValue(this.stream, width);
        }
        if (this.info.data.flags.is(Flags.Extends)) {
            this.dataSize = readValue(this.stream, width);
        } else {
            this.dataSize = this.stream.remaining();
        }
        return this.stream.success;
    }

    private boolean parse() {
        // Fields are read in a fixed order: int command, int value, command string, value string.
        // Any short read makes the whole parse fail.
        int width = 4;

        /* Read fields */
        if (this.info.data.flags.is(Flags.CmdInt)) {
            this.info.data.commandInt = readValue(this.stream, 4);
        }
        if (this.info.data.flags.is(Flags.ValInt)) {
            this.info.data.valueInt = readValue(this.stream, !this.info.data.flags.is(Flags.SizeEx) ? 1 : width);
        }
        if (this.info.data.flags.is(Flags.CmdStr)) {
            this.info.data.commandStr = readString(this.stream, this.commandLength);
        }
        if (this.info.data.flags.is(Flags.ValStr)) {
            this.info.data.valueStr = readString(this.stream, this.valueLength);
        }
        return this.stream.success;
    }

    /* Helper function that returns 'width' byte number or 0, if size checks fail.
    Ensures that we do not read more data than we have available. */
    static int readValue(ReadStream stream, int width) {
        // Little-endian: bytes 34 12 with width 2 give 0x1234. Widths under 4 are never
        // sign-extended.
        int ans = 0;
        if (stream.remaining() < width || !stream.success) {
            stream.success = false;
            return 0;
        }
        for (int i = 0; i < width; i++) {
            ans |= (stream.buffer[stream.index + i] & 0xFF) << (i*8);
        }
        stream.index += width;
        return ans;
    }

    /* Helper function that returns null terminated string data
    available to read. Ensures that we do not read more data than we have available. */
    static byte[] readString(ReadStream stream, int length) {
        // The string must be followed by a zero byte inside the filled data; for length 3, four
        // bytes are consumed and three returned. The remaining check comes first, so the
        // terminator lookup stays inside the filled data.
        byte[] ans = new byte[0];
        if (stream.remaining() < length + 1 || stream.buffer[stream.index + length] != 0 || !stream.success) {
            stream.success = false;
            return ans;
        }
        ans = Arrays.copyOfRange(stream.buffer, stream.index, stream.index + length);
        stream.index += length + 1;
        return ans;
    }

    private static boolean isExtendedCAN(int id) {
        return (id & ExtendedId) != 0;
    }

    private static boolean isRTRCAN(int id) {
        return (id & RTRequest) != 0;
    }

    private static short readModuleNumber(int id) {
        return (short)(id & 0xFF);
    }

    private static short readModuleSerial(int id) {
        // 15 masked bits shifted down, so the result always fits a non-negative short.
        return isExtendedCAN(id) ? (short)((id & 0x1FFFC000)>>14) : 0;        /* 15 bits */
    }

    /**
     * fill counts buffered bytes and index counts parsed bytes. success latches false after the
     * first short read until reset.
     */
    private class ReadStream {
        byte[] buffer = new byte[1024];
        int fill;
        int index;
        boolean success;
        ReadStream() {
            this.fill = 0;
            this.index = 0;
            this.success = true;
        }
        int remaining() {
            return this.fill - this.index;
        }
        void reset() {
            this.fill = 0;
            this.index = 0;
            this.success = true;
        }
    }
}
