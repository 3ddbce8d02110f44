/*
 * Encodes a Data record into a sequence of CAN frames of at most 8 bytes, and holds the frame
 * identifier built from a node number and a serial. Callers call getCANPacket repeatedly.
 * prepareNextPacket drives a state machine in writeFunction: it first emits either one basic frame
 * or a compound header, then the command, value, command string and value string fields in that
 * order. WriteStream.dataIndex lets a field cut off at a frame boundary resume in the next frame.
 * A zero-length result ends the message. getPingPacket builds a standalone empty frame.
 */
package lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol;

import java.util.Arrays;

public class Writer {
    static final int ExtendedId = 0x80000000;
    static final int RTRequest = 0x40000000;
    static final int TypePkt = 0x600;
    static final int RequestPkt = 0x100;
    /**
     * Cursor over the current frame. index is the byte position within the 8-byte buffer;
     * dataIndex is the offset inside the field being written, and it survives from one frame to
     * the next so a field can span frames.
     */
    private class WriteStream {
        byte[] buffer;
        int index;

        int remaining() { return 8 - index; }
        void inc() { ++index; ++dataIndex; }
        int dataIndex;
    }

    private WriteStream stream = new WriteStream();
    private Data busData;
    private int CANid = 0;
    /**
     * -1 means no message is in progress, 0 to 3 name the next field for writeData, 4 means all
     * fields are written, and 5 means a basic frame was just sent.
     */
    private int writeFunction = -1;

    /**
     * Returns true when the field is absent from the flags or fully written, and false when the
     * frame filled up first, so the same function is retried in the next frame.
     */
    private boolean writeData(int function) {
        switch (function) {
            case 0: // data Command 32bit
                if (busData.flags.is(Flags.CmdInt)) {
                    return writeValue(stream, busData.commandInt, 4);
                }
                break;

            case 1: // data Value 32/8bit
                if (busData.flags.is(Flags.ValInt)) {
                    return writeValue(stream, busData.valueInt, busData.flags.is(Flags.SizeEx) ? 4 : 1);
                }
                break;

            case 2: // data CommandString string
                if (busData.flags.is(Flags.CmdStr)) {
                    return writeString(stream, busData.commandStr);
                }
                break;

            case 3: // data ValueString string
                if (busData.flags.is(Flags.ValStr)) {
                    return writeString(stream, busData.valueStr);
                }
                break;
        }
        return true;
    }

    public Writer(Data data, short number, short serial) {
        busData = data;
        CANid = getCANid(number, serial);
    }

    public void setRequest(boolean value) {
        if (value) CANid |= RequestPkt;
        else CANid &= ~RequestPkt;
    }

    public boolean isRequest() {
        return (CANid & RequestPkt) != 0;
    }

    /**
     * The id is taken before the type switches to CompoundExt, so the first frame keeps Basic or
     * Compound and every later frame of the message is marked as a continuation; callers stop when
     * this returns false.
     */
    public boolean getCANPacket(CanPacket packet) {
        packet.data = new byte[8];
        packet.len = prepareNextPacket(packet.data);
        packet.id = CANid;
        if (packet.len != 8) {
            packet.data = Arrays.copyOf(packet.data, packet.len);
        }
        setPacketType(PacketType.CompoundExt);
        return packet.len != 0;
    }

    private void setPacketType(PacketType type) {
        // The ordinal goes into bits 9 and 10, the two bits of TypePkt, leaving the number in bits
        // 0 to 7 and the request flag in bit 8.
        CANid = (CANid & ~TypePkt) | (type.ordinal() << 9);
    }

    private PacketType getPacketType() {
        return PacketType.values()[(CANid & TypePkt) >> 9];
    }

    private int prepareNextPacket(byte[] buffer) {
        stream.buffer = buffer;
        stream.index = 0;
        if (writeFunction == -1) {
            int flags = busData.flags.getAll() & ~Flags.SizeEx;
            // only a command and a value: fits into a single basic packet
            if (flags == 20) {
                setPacketType(PacketType.Basic);
                writeValue(stream, busData.commandInt, 4);
                writeValue(stream, busData.valueInt, busData.flags.is(Flags.SizeEx) ? 4 : 1);
                writeFunction = 5;
                return stream.index;
            }
            setPacketType(PacketType.Compound);
            int size =  busData.getDataSize();
            writeValue(stream, busData.flags.getAll(), 1);
            if (busData.flags.is(Flags.Byte)) writeValue(stream, busData.dataByte, 1);
            if (busData.flags.is(Flags.CmdStr)) writeValue(stream, busData.commandStr.length, busData.flags.is(Flags.SizeEx) ? 2 : 1);
            if (busData.flags.is(Flags.ValStr)) writeValue(stream, busData.valueStr.length, busData.flags.is(Flags.SizeEx) ? 2 : 1);
            // data doesn't fit: update the flags in the 1st byte and append the total size
            if (stream.remaining() < size ) {
                // This sets Extends on the caller's Data flags, not only in the frame byte.
                busData.flags.set(Flags.Extends);
                stream.buffer[0] = busData.flags.getAll();
                writeValue(stream, size, busData.flags.is(Flags.SizeEx) ? 2 : 1);
            }
        } else if (writeFunction == 5) {
            // last packet was basic
            writeFunction = -1;
            return 0;
        }
        if (writeFunction == -1) {
            writeFunction = 0;
            stream.buffer = buffer;
            stream.dataIndex = 0;
        }
        // Stops when the frame is full or all four fields are done; once the message is finished,
        // the next call writes nothing and returns 0.
        while (writeFunction < 4 && stream.remaining() > 0) {
            if (writeData(writeFunction)) {
                ++writeFunction;
            }
        }
        return stream.index;
    }

    private static boolean writeValue(WriteStream stream, int value, int bytes) {
        // Writes little-endian bytes starting at dataIndex. For example, 0x12345678 as 4 bytes
        // with only 2 bytes free writes 0x78 0x56 and returns false with dataIndex 2; the next
        // frame then writes 0x34 0x12.
        while (stream.dataIndex < bytes && stream.remaining() > 0) {
            stream.buffer[stream.index] = (byte) ((value >> (stream.dataIndex * 8)) & 0xFF);
            stream.inc();
        }
        if (stream.dataIndex == bytes) {
            stream.dataIndex = 0;
            return true;
        }
        else return false;
    }
    private static boolean writeString(WriteStream stream, byte[] str) {
        while (stream.dataIndex < str.length && stream.remaining() > 0) {
            stream.buffer[stream.index] = str[stream.dataIndex];
            stream.inc();
        }
        if (stream.dataIndex == str.length) {
            // A zero terminator follows the string; if only the string bytes fit, dataIndex stays
            // at the length and the next frame writes just the terminator.
            if (stream.remaining() > 0) {
                stream.buffer[stream.index] = 0;
                stream.inc();
                stream.dataIndex = 0;
                return true;
            }
        }
        return false;
    }

    private static int getCANid(short number, short serial) {
        int extID = 0;
        extID |= number & 0xFF;
        // ExtendedId is set in every case, and the serial goes into bits 14 to 28 only when
        // positive; for example, number 5 and serial 3 give 0x8000C005.
        extID |= (serial > 0 ? (ExtendedId | ((0x7FFF & serial) << 14)) : 0) | ExtendedId;
        return extID;
    }
    /**
     * Only upper bounds are checked, matching the 8-bit number and 15-bit serial fields that
     * getCANid masks to.
     */
    public static boolean isValidNumber(int number){ return number <= 0xFF; }
    public static boolean isValidSerial(int serial) { return serial <= 0x7FFF; }

    public static CanPacket getPingPacket(short number, short serial, boolean doReply) {
        CanPacket result = new CanPacket();
        result.id = getCANid(number, serial);
        // The frame carries the RTRequest bit and an empty payload; doReply also sets the request
        // bit.
        result.id |= RTRequest;
        if (doReply) result.id |= RequestPkt;
        result.id |= ExtendedId;
        result.len = 0;
        result.data = new byte[0];

        return result;
    }
}
