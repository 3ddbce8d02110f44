/*
 * Checks a plain ESP image and copies its metadata into info from fixed offsets. It checks the
 * first byte, then the app-description magic at offset 32, then reads version text at 48 and date
 * text at 128. A second magic at 288 must precede six little-endian ints at offsets 292 to 312. It
 * returns false at the first failed check, leaving any fields already set.
 */
package lt.jallebex.karolis.totemandroid.activities.updaters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TotemBinaryESP {
    public static final byte MAGIC = (byte)0xE9;
    private static final int ESP_APP_DESC_MAGIC_WORD = 0xABCD5432;
    private static final int TOTEM_MAGIC = 0x45544F54;

    public static boolean parse(ByteBuffer buffer, TotemBinaryInfo info)
    {
        if (buffer == null) return false;
        buffer.position(0);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Set before any check, from the wrapped array's full capacity, so it is filled even when
        // parsing later fails.
        info.binary_size = buffer.capacity();
        byte magic = buffer.get(0);
        if (magic != MAGIC) {
            return false;
        }

        int version_magic = buffer.getInt(32);
        if (version_magic != ESP_APP_DESC_MAGIC_WORD) {
            return false;
        }
        // calculate version
        String version = new String(buffer.array(), 48, 32).replaceAll("\0.*","");
        // The text before the first NUL must be a decimal number, or the image is rejected.
        try {
            info.version = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return false;
        }

        // calculate date
        info.date = new String(buffer.array(), 128, 16).replaceAll("\0.*","");

        // parse totem additional data
        int magic_word = buffer.getInt(288);
        if (magic_word != TOTEM_MAGIC) {
            return false;
        }
        // These reads use the little-endian order set above and need at least 316 bytes, or
        // ByteBuffer throws IndexOutOfBoundsException.
        info.module_number = buffer.getInt(292);
        info.content_type = buffer.getInt(296);
        info.mcu_type = buffer.getInt(300);
        info.min_version = buffer.getInt(304);
        info.min_revision = buffer.getInt(308);
        info.max_revision = buffer.getInt(312);

        return true;
    }
}
