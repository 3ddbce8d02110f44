/*
 * Reads four little-endian 32-bit values, init, start, stop and tick in that order, from a byte
 * array at a given offset; size records their 16-byte span.
 */
package lt.jallebex.karolis.totem.Firmware;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FirmwareExports {


    final int size = 4 * Integer.BYTES;


    int init;

    int start;

    int stop;

    int tick;

    public FirmwareExports(byte[] bin, int offset) {

        ByteBuffer buf = ByteBuffer.wrap(bin);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.position(offset);

        init = buf.getInt();
        start = buf.getInt();
        stop = buf.getInt();
        tick = buf.getInt();

    }


}
