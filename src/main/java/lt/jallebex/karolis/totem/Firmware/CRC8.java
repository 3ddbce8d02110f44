package lt.jallebex.karolis.totem.Firmware;

class CRC8 {
    private static final byte poly = (byte) 0xD5;
    private byte crc = 0;

    /**
     * adds a block of bytes to the checksum
     * (does not reset checksum nor generate result value)
     * @param buf: the data for the checksum to be created with
     * @param off: the offset to start in the buffer
     * @param len: the length of the buffer to process
     */
    void update(byte buf[], int off, int len)
    {
        int i;
        for (i = 0; i < len; i++)
            update(buf[off + i]);
    }
    /**
     * adds a block of bytes to the checksum
     * (does not reset checksum nor generate result value)
     * @param buf: the data for the checksum to be created with
     */
    public void update(byte buf[])
    {
        update(buf, 0, buf.length);
    }

    /**
     * adds a byte to the checksum
     * (does not reset checksum nor generate result value)
     * @param b: the byte to add to the current checksum calculation
     */
    private void update(byte b)
    {
        int i;
        crc ^= b;
        for (i = 0; i < 8; i++) {
            if ((crc & 0xff & 0x1) != 0)
                crc = (byte)(crc ^ poly);
            crc = (byte) ((crc >> 1) & 0x7f);
        }
        crc = (byte) (crc & 0xff);
    }
    public void update(int i)
    {
        update((byte) i);
    }
    /**
     * returns the current calculated checksum value
     * value is in the range 0 to 255
     * (does not reset checksum)
     */
    public long getValue()
    {
        return (crc & 0xff);
    }

    /**
     * resets the checksum in preparation for a new calculation
     */
    void reset()
    {
        crc = 0;
    }

}
