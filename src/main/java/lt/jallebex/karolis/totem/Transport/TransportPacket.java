/*
 * Holds one transport message as a byte buffer laid out as length, magic byte, protocol number and
 * payload. The sending constructor fills the whole buffer and rewinds it, so array can slice it
 * into blocks. On the receiving side, from parses the first block and append adds later blocks
 * until the buffer is full; data then returns the payload.
 */
package lt.jallebex.karolis.totem.Transport;

import android.util.Log;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TransportPacket {
    private static final byte MAGIC = (byte) 0xAB;

    private boolean isValidHeader = false;
    private boolean isValidData = false;

    /**
     * Signed byte, so a received length above 127 reads as negative and is rejected.
     */
    byte data_len;
    byte proto;

    private ByteBuffer buffer;
    private TransportPacket(byte[] header) {
        if (header.length < 3)
            return;

        this.data_len = header[0];
        byte magic = header[1];
        this.proto = header[2];

        // A first block longer than the whole message is rejected, which leaves both validity
        // flags false.
        if (this.data_len < 0 || header.length > 3 + this.data_len)
            return;

        this.buffer = ByteBuffer.allocate(3 + this.data_len);
        this.buffer.put(header);

        if (magic == MAGIC)
            isValidHeader = true;
        // A short message is complete at once; for example, [2, magic, proto, x, y] exactly fills
        // a 5-byte buffer.
        if (this.buffer.remaining() == 0)
            isValidData = true;
    }

    TransportPacket(byte[] data, int protocol) {
        this.data_len = (byte) data.length;
        this.proto = (byte) protocol;
        this.buffer = ByteBuffer.allocate(3 + this.data_len).order(ByteOrder.LITTLE_ENDIAN);
        this.buffer.put(data_len);
        this.buffer.put(MAGIC);
        this.buffer.put(proto);
        this.buffer.put(data);
        ((Buffer) this.buffer).position(0);
    }

    static TransportPacket from(byte[] header) {
        return new TransportPacket(header);
    }

    boolean isValidHeader() {
        return isValidHeader;
    }

    boolean isValidData() {
        return isValidData;
    }

    void append(byte[] data) {
        try {
            // A block larger than the space left throws before anything is copied, so it is logged
            // and dropped, and the packet stays incomplete.
            this.buffer.put(data);
            if (this.buffer.remaining() == 0)
                isValidData = true;
        }
        catch (BufferOverflowException e) {
            Log.e("TransportPacket", "limit = [" + buffer.limit() + "] position = [" + buffer.position() + "] remaining = [" + buffer.remaining() + "] data = [" + Arrays.toString(data) + "]", e);
        }
    }

    byte[] data() {
        if (!isValidData)
            return null;
        ((Buffer) buffer).position(3);
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    byte[] array(int max) {
        if (buffer.remaining() == 0)
            return null;
        // The first slice includes the header; each call advances the position until null is
        // returned.
        byte[] array = new byte[Math.min(max, buffer.remaining())];
        buffer.get(array);
        return array;
    }
}
