/*
 * Parses a firmware image header from a byte array: a 16-byte exports block, then magic, the
 * device ID, the application length and its CRC, all little-endian. It also keeps the path of the
 * file the bytes came from.
 */
package lt.jallebex.karolis.totem.Firmware;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lt.jallebex.karolis.totem.Baseboard.ID;

class FirmwareImage {
    String resourcePath;
    int app_len;
    int app_crc;
    FirmwareExports exports;
    int magic;
    ID id;

    public FirmwareImage(byte[] bin, int offset, File path) {

        resourcePath = path.getPath();

        ByteBuffer buf = ByteBuffer.wrap(bin);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.position(offset);

        exports = new FirmwareExports(bin, offset);
        offset+= exports.size;
        // Absolute-index reads are used, so the position set above has no effect on them.
        magic = buf.getInt(offset);
        offset+= Integer.BYTES;
        id = new ID(bin,offset,ByteOrder.LITTLE_ENDIAN);
        offset+= ID.length;
        app_len = buf.getInt(offset);
        offset+= Integer.BYTES;
        app_crc = buf.getInt(offset);




    }


}
