/*
 * Models the MQTT fixed header: one byte with the packet type in the high four bits and the flags
 * in the low four, plus the remaining length. Outbound headers are built from a type and flags and
 * are serialized into raw on demand. Inbound headers keep the whole received packet in raw and
 * decode the remaining length, leaving getOffset at the first byte after the fixed header.
 */
package lt.jallebex.karolis.totem.Mqtt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class MqttHDRPacket {
    byte typeflags = 0;
    byte[] raw;
    int remLength = 0;
    int mOffset;

    public MqttHDRPacket() {
    }

    public MqttHDRPacket( int type, int flags ) {
        setType(type);
        setFlags(flags);
    }

    public MqttHDRPacket( byte[] stream) {
        raw = stream;
        typeflags = stream[0];
        // TODO identify required length
        mOffset = 1;
        remLength = getRemLen(stream, 1);
    }


    /**
     * Each length byte adds its low seven bits times a multiplier that grows by 128 per byte, and
     * a set high bit means another byte follows. Example: 0xC1 0x02 gives 65 + 2*128 = 321, and
     * mOffset goes from 1 to 3. The multiplier passes 0x200000 while reading a fourth byte, which
     * throws.
     */
    private int getRemLen(byte[] stream, int offset) {
        int length = 0;
        int mul = 1;
        int index = offset;

        while(true) {
            byte val = stream[index];
            length += (val&0x7F)*mul;
            mul *= 0x80;
            if (mul > 0x200000) {
                throw new RuntimeException("Invalid remaining length");
            }
            if ((val&0x80) == 0) break;
            ++index;
        }

        mOffset += index;
        return length;
    }

    public int getType() {
        return (typeflags & 0xff) >> 4;
    }

    /**
     * The type is shifted into the high nibble and the flag nibble is kept, so type 3 gives 0x30
     * and getType returns 3.
     */
    public void setType(int type) {
        typeflags = (byte)(typeflags & 0x0f);
        int shiftedType = ((type << 4)&0xff);
        typeflags |= shiftedType;
    }

    public void setFlags(int flags) {
        typeflags = (byte)(typeflags & 0xf0);
        typeflags |= flags & 0x0f;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * Writes remLength as a single byte after the type and flags byte, so the encoded header is
     * always two bytes.
     */
    private void encode() {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(0, typeflags);
        buffer.put(1, (byte)remLength);
        raw = buffer.array();
    }

    /**
     * raw is built only on the first call and then reused, so remLength must be set before
     * getBytes or length is first called.
     */
    public byte[] getBytes() {
        if (raw == null) {
            encode();
        }
        return raw;
    }

    public int length() {
        if (raw == null)
            encode();

        return raw.length;
    }
}
