package lt.jallebex.karolis.totem.Mqtt;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Converts between Java strings and the MQTT string form: a two-byte big-endian length followed by
 * UTF-8 bytes.
 */
class MqttString {
    String decoded;
    byte[] raw;

    public MqttString (byte[] raw) {
        decode(raw, 0);
    }

    public MqttString (byte[] raw, int offset) {
        decode(raw, offset);
    }

    public MqttString (String input) {
        encode(input);
    }

    /**
     * Checks that the length prefix fits and then that the string fits. On failure it logs and
     * returns null, and decoded is left unset, so getString gives null. Example: {0x00, 0x03, 'a',
     * 'b', 'c'} at offset 0 has length 3, and 0 + 3 + 2 = 5 fits, giving "abc". raw becomes a copy
     * of the whole input array.
     */
    public String decode(byte[] raw, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        buffer.order(ByteOrder.BIG_ENDIAN);
        if (offset < 0 || offset + 2 > raw.length) {
            Log.e("MqttPackets", "invalid input" + offset + ",strea=" + raw.length);
            return null;
        }
        int strLen = buffer.getShort(offset) & 0xFFFF;
        if (offset + strLen + 2 > raw.length) {
            Log.e("MqttPackets", "invalid input" + offset + ",l=" + strLen + "strea="+raw.length);
            return null;
        }

        decoded = new String(raw, offset+2, strLen, Charset.forName("UTF-8"));
        this.raw = raw.clone();
        return decoded;
    }

    /**
     * Example: "hi" encodes to {0x00, 0x02, 'h', 'i'}. The prefix counts UTF-8 bytes, not
     * characters.
     */
    public byte[] encode(String str) {
        int length = str.getBytes(Charset.forName("UTF-8")).length;
        ByteBuffer buffer = ByteBuffer.allocate(length + 2);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putShort((short)length);
        buffer.put(Charset.forName("UTF-8").encode(str));
        raw = buffer.array();
        return raw;
    }

    public String getString() {
        return decoded;
    }

    public byte[] getRaw() {
        return raw;
    }
}
