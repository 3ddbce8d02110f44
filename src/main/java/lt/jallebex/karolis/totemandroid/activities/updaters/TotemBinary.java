/*
 * Parses a firmware image's metadata into a TotemBinaryInfo and formats the stored numbers as
 * display strings. The parser is chosen by the leading magic. The first little-endian int is
 * checked against the encrypted-ESP magic and then the STM magic, and after that the first byte is
 * checked against the plain-ESP magic. The first match wins. With null input, info stays null and
 * isValid returns false, so the getters need a non-null binary.
 */
package lt.jallebex.karolis.totemandroid.activities.updaters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class TotemBinary {
    private TotemBinaryInfo info;
    /**
     * Stays false when no magic matches; info is then still non-null but holds only defaults.
     */
    private boolean parseSuccess = false;

    public TotemBinary(byte[] binary) {
        if (binary==null) return;
        info = new TotemBinaryInfo();
        ByteBuffer buffer = ByteBuffer.wrap(binary).order(ByteOrder.LITTLE_ENDIAN);
        // Reading an int at offset 0 needs at least four bytes, or ByteBuffer throws
        // IndexOutOfBoundsException.
        if (buffer.getInt(0) == TotemBinaryESPEncrypted.MAGIC) {
            parseSuccess = TotemBinaryESPEncrypted.parse(buffer, info);
        }
        else if (buffer.getInt(0) == TotemBinarySTM.MAGIC) {
            parseSuccess = TotemBinarySTM.parse(buffer, info);
        }
        else if (buffer.get(0) == TotemBinaryESP.MAGIC){
            parseSuccess = TotemBinaryESP.parse(buffer, info);
        }
    }

    public boolean isValid() {
        return parseSuccess;
    }

    public TotemBinaryInfo getInfo() {
        return info;
    }

    public int getSize() {
        return info.binary_size;
    }

    public int getNumber() {
        return info.module_number;
    }

    public String getDate() { return info.date; }

    public String getVersion() {
        return resolveVersion(info.version);
    }

    public String getContent() {
        return resolveContentType(info.content_type);
    }

    public String getMCU() {
        return resolveMCUType(info.mcu_type);
    }

    public String getMinVersion() {
        return resolveVersion(info.min_version);
    }

    public String getMinRevision() {
        return resolveRevision(info.min_revision);
    }

    public String getMaxRevision() {
        return resolveRevision(info.max_revision);
    }

    private String resolveVersion(int version) {
        // Values above 1000 are packed: byte 0 is units, byte 1 is tens and byte 2 is hundreds.
        // For example, 0x010203 gives 3+20+100=123, shown as "v1.23". Values below 100 are scaled
        // by ten, so 12 gives "v1.20". Values from 100 to 1000 are used as they are.
        if (version > 1000) {
            int v = (version & 0xFF);
            int v2 = ((version >> 8) & 0xFF) * 10;
            int v3 = ((version >> 16) & 0xFF) * 100;
            version = v + v2 + v3;
        } else if (version < 100) {
            version *= 10;
        }
        return String.format(Locale.US, "v%01d.%02d", version / 100, version % 100);
    }

    private String resolveRevision(int revision) {
        // A packed revision ignores its lowest byte, so 0x010200 gives 20+100=120, shown as
        // "v1.2". Small values are scaled by ten, so 5 gives "v0.5". Only the tens digit of the
        // remainder is shown, so 123 also gives "v1.2".
        if (revision > 1000) {
            int r2 = ((revision >> 8) & 0xFF) * 10;
            int r3 = ((revision >> 16) & 0xFF) * 100;
            revision = r2 + r3;
        } else if (revision < 100) {
            revision *= 10;
        }
        return String.format(Locale.US, "v%01d.%01d", revision / 100, (revision % 100)/10);
    }

    private String resolveContentType(int type) {
        // Content and MCU types are fixed integer codes matched exactly. Any other code gives an
        // empty string.
        switch (type) {
            case 527074092:
                return "app";
            case -581017474:
                return "core";
            case -447473185:
                return "driver";
            default:
                return "";
        }
    }

    private String resolveMCUType(int type) {
        switch (type) {
            case 1227131920:
                return "stm32f103";

            case 1742339413:
                return "stm32f030";

            case -694394818:
                return "esp32";

            case -204305676:
                return "stm32f042";

            case -1082169682:
                return "nrf52";

            case 1842313579:
                return "stm32f072";

            default:
                return "";
        }
    }
}
