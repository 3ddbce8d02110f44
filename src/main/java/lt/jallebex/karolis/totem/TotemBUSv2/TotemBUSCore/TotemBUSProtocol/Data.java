/*
 * Holds the fields of one packet, with Flags recording which are present, and computes the payload
 * size their encoding needs, capped at 65535 bytes.
 */
package lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol;

public class Data {
    Flags flags = new Flags();
    byte dataByte = 0;
    byte[] commandStr = new byte[0];
    int commandInt = 0;
    byte[] valueStr = new byte[0];
    int valueInt = 0;

    public boolean isBit() {
        return flags.is(Flags.Bit);
    }
    public boolean isByte() {
        return flags.is(Flags.Byte);
    }
    public boolean isCommandStr() {
        return flags.is(Flags.CmdStr);
    }
    public boolean isCommandInt() {
        return flags.is(Flags.CmdInt);
    }
    public boolean isValueStr() {
        return flags.is(Flags.ValStr);
    }
    public boolean isValueInt() {
        return flags.is(Flags.ValInt);
    }
    public boolean isEmpty() {
        // Bit counts as content, so a frame with only the request bit set is not sent as a ping.
        return !(isBit() || isByte() || isCommandStr() || isCommandInt() || isValueStr() || isValueInt());
    }

    public boolean getBit() {
        return isBit();
    }
    public byte getByte() {
        return dataByte;
    }
    public byte[] getCommandStr() {
        return commandStr;
    }
    public int getCommandInt() {
        return commandInt;
    }
    public byte[] getValueStr() {
        return valueStr;
    }
    public int getValueInt() {
        return valueInt;
    }

    public void setBit(boolean isReq) {
        if (isReq) {
            flags.set(Flags.Bit);
        } else {
            flags.rem(Flags.Bit);
        }
    }
    public boolean setByte(byte b) {
        // The byte is not counted by getSize.
        dataByte = b;
        return prepareItem(Flags.Byte, false);
    }
    public boolean setCommand(byte[] value) {
        // Strings longer than 255 bytes set SizeEx, which the Reader reads as two-byte header
        // lengths.
        commandStr = value;
        return prepareItem(Flags.CmdStr, value.length > 255);
    }
    public boolean setCommand(int value) {
        commandInt = value;
        return prepareItem(Flags.CmdInt, false);
    }
    public boolean setValue(byte[] value) {
        valueStr = value;
        return prepareItem(Flags.ValStr, value.length > 255);
    }
    public boolean setValue(int value) {
        valueInt = value;
        return prepareItem(Flags.ValInt, value < -128 || 127 < value);
    }
    public int getDataSize() {
        return getSize(flags);
    }
    public int getStrAvailable() {
        // Bytes left for a string, measured as if SizeEx were set and minus 1 for the terminator;
        // with only CmdInt set that is 65535 - 4 - 1 = 65530. Returns 0 once both strings are
        // present or the size reaches 65535.
        Flags ff = flags.copy(Flags.SizeEx);
        int size = getSize(ff);
        return flags.is(Flags.CmdStr) && flags.is(Flags.ValStr) || (size >= 65535) ? 0 : 65535-size-1;
    }

    /**
     * Returns false when the encoded size would exceed 65535.
     */
    private boolean prepareItem(byte item, boolean isLong) {
        Flags ff = flags;
        if (isLong) {
            ff.set(Flags.SizeEx);
        }
        ff.set(item);
        if (getSize(ff) > 65535) {
            return false;
        } else {
            flags = ff;
            return true;
        }
    }

    /**
     * Encoded payload size: 4 for an int command, 1 or 4 for an int value depending on SizeEx, and
     * length plus a zero terminator for each string. A two-byte command string with a small int
     * value gives 3 + 1 = 4.
     */
    private int getSize(Flags f) {
        int size = 0;
        if (f.is(Flags.CmdInt)) size += 4;
        if (f.is(Flags.CmdStr)) size += commandStr.length + 1;
        if (f.is(Flags.ValInt)) size += !f.is(Flags.SizeEx) ? 1 : 4;
        if (f.is(Flags.ValStr)) size += valueStr.length + 1;
        return size;
    }
}
