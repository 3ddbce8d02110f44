package lt.jallebex.karolis.totem.Utils;

/**
 * Fixed size FIFO ring of bytes. A put stores the whole array or nothing, so frames are never
 * split. All methods are synchronized, because writers and readers run on different threads.
 */
public class CircularByteBuffer {
    private final byte[] buffer;
    private int head = 0; // next byte to read
    private int count = 0; // bytes stored

    public CircularByteBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized void clear() {
        head = 0;
        count = 0;
    }

    public synchronized int available() {
        return count;
    }

    /**
     * Returns false, storing nothing, when the data does not fit in the free space.
     */
    public synchronized boolean put(byte[] data) {
        if (data.length > buffer.length - count) return false;
        int tail = (head + count) % buffer.length;
        int first = Math.min(data.length, buffer.length - tail);
        System.arraycopy(data, 0, buffer, tail, first);
        System.arraycopy(data, first, buffer, 0, data.length - first);
        count += data.length;
        return true;
    }

    /**
     * Moves up to len bytes into dst starting at off. Returns the number of bytes copied.
     */
    public synchronized int get(byte[] dst, int off, int len) {
        int n = Math.min(len, count);
        if (n <= 0) return 0;
        int first = Math.min(n, buffer.length - head);
        System.arraycopy(buffer, head, dst, off, first);
        System.arraycopy(buffer, 0, dst, off + first, n - first);
        head = (head + n) % buffer.length;
        count -= n;
        if (count == 0) head = 0;
        return n;
    }
}
