/*
 * Builds outgoing TotemBUS packets and decodes incoming ones carried over CAN frames. Static
 * factory methods fill a Frame's Data, and Frame.send passes it to a TotemBUS instance. That
 * instance checks the module number and serial, then hands each resulting CAN frame to the
 * receiver's onTotemBUSTransmit. Incoming frames enter through processCAN, which routes each one
 * to a reader from a small pool, one per sending module. When a reader completes a packet,
 * encodeTotemBUS turns it into a Message for onTotemBUS, and the reader's data is released
 * afterwards.
 */
package lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol.CanPacket;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol.Data;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol.Packet;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol.Reader;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol.Result;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol.Writer;

public class TotemBUS {
    /**
     * How many different packet streams may be received over CAN interface at the same time.
     */
    private static final int ReadersCount = 2;

    /**
     * Ordinals travel on the wire in the Data byte field, for Subscribe and status responses, and
     * are mapped back through values(), so reordering the constants changes the protocol.
     */
    public enum MessageType {
        Undefined,
        WriteCommand,   /* "cmd"            Execute command on the device */
        WriteValue,     /* "cmd":123        Change value of a command */
        WriteString,    /* "cmd":"abc"      Change string value of a command */
        ReadCommand,    /* "cmd":?          Read value of a command */
        RequestPing,    /* null             Ping request */
        Subscribe,      /* "sub"            Subscribe to a command */
        ResponsePing,   /* ack              Ping response */
        ResponseValue,  /* ack              Integer value response */
        ResponseString, /* ack              String value response */
        ResponseOk,     /* ack              Command OK */
        ResponseFail    /* ack              Command failed */
    }

    /**
     * Decoded form of one packet; fields the decoder does not set keep these defaults, so a string
     * response reports value 0.
     */
    public static class Message {
        public MessageType type = MessageType.Undefined;
        public short number = 0;
        public short serial = 0;
        public int command = 0;
        public int value = 0;
        public byte[] string = new byte[0];
        public boolean responseReq = false;
    }

    /**
     * A prepared outgoing packet. isRequest stays true except in the respond* factories, and Data
     * with no flags at all goes out as a ping.
     */
    public static class Frame {
        Data data = new Data();
        boolean isRequest = true;

        Frame() {}

        /**
         * Returns false without transmitting anything when the module number or serial fails
         * validation.
         */
        public boolean send(TotemBUS totem, int number, int serial) {
            if (data.isEmpty()) {
                return totem.sendPing((short) number, (short) serial, isRequest);
            } else {
                return totem.send((short) number, (short) serial, data, isRequest);
            }
        }
    }

    private TotemBUSReceiver receiver;
    /**
     * Counts nested processCAN retries after ERROR_EXT_MISSING.
     */
    private int stackDepth = 0;
    private Reader totemBUSReader[] = new Reader[ReadersCount];

    /**
     * Encodes as US-ASCII, so every byte is 0..127 and the signed XOR in fnv1a32Hash gives the
     * same result as an unsigned one.
     */
    public static int hash(String name) {
        return fnv1a32Hash(name.getBytes(StandardCharsets.US_ASCII));
    }

    public static int hash16(String name) {
        return fnv1a16Hash(name.getBytes(StandardCharsets.US_ASCII));
    }

    public TotemBUS(TotemBUSReceiver receiver) {
        this.receiver = receiver;
        for (int i = 0; i < totemBUSReader.length; i++) {
            totemBUSReader[i] = new Reader();
        }
    }

    public static Frame write(int cmd) {
        return write(cmd, false);
    }

    /**
     * responseReq is stored in the Bit flag, which encodeTotemBUS reports back as
     * Message.responseReq; a request with a command and no value decodes as WriteCommand.
     */
    public static Frame write(int cmd, boolean responseReq) {
        Frame frame = new Frame();
        frame.data.setBit(responseReq);
        frame.data.setCommand(cmd);
        return frame;
    }

    public static Frame write(int cmd, int val) {
        return write(cmd, val, false);
    }

    /**
     * setValue picks the encoding width: values in -128..127 take one byte, while 200 sets SizeEx
     * and takes four.
     */
    public static Frame write(int cmd, int val, boolean responseReq) {
        Frame frame = new Frame();
        frame.data.setBit(responseReq);
        frame.data.setCommand(cmd);
        frame.data.setValue(val);
        return frame;
    }

    public static Frame write(int cmd, byte[] val) {
        return write(cmd, val, false);
    }

    public static Frame write(int cmd, byte[] val, boolean responseReq) {
        Frame frame = new Frame();
        frame.data.setBit(responseReq);
        frame.data.setCommand(cmd);
        frame.data.setValue(val);
        return frame;
    }

    /**
     * The command goes into the value field, with the Bit flag set and no CmdInt. encodeTotemBUS
     * recognises exactly that shape (request, no int command, int value) as ReadCommand and moves
     * the value back into command.
     */
    public static Frame read(int cmd) {
        Frame frame = new Frame();
        frame.data.setBit(true);
        frame.data.setValue(cmd);
        return frame;
    }

    /**
     * Empty Data makes Frame.send take the sendPing path.
     */
    public static Frame ping() {
        return new Frame();
    }

    public static Frame subscribe(int cmd, int value) {
        return subscribe(cmd, value, false);
    }

    /**
     * Puts the Subscribe ordinal in the byte field; encodeTotemBUS keeps that type because
     * Subscribe is on its allowed list.
     */
    public static Frame subscribe(int cmd, int value, boolean request) {
        Frame frame = new Frame();
        frame.data.setBit(request);
        frame.data.setByte((byte) MessageType.Subscribe.ordinal());
        frame.data.setCommand(cmd);
        frame.data.setValue(value);
        return frame;
    }

    /**
     * Also empty, so it goes out as a ping with the request flag cleared and decodes as
     * ResponsePing.
     */
    public static Frame respondPing() {
        Frame frame = new Frame();
        frame.isRequest = false;
        return frame;
    }

    public static Frame respond(int cmd, int val) {
        Frame frame = new Frame();
        frame.isRequest = false;
        frame.data.setCommand(cmd);
        frame.data.setValue(val);
        return frame;
    }

    public static Frame respond(int cmd, byte[] val) {
        Frame frame = new Frame();
        frame.isRequest = false;
        frame.data.setCommand(cmd);
        frame.data.setValue(val);
        return frame;
    }

    /**
     * The status travels as the ResponseOk or ResponseFail ordinal in the byte field.
     */
    public static Frame respondStatus(int cmd, boolean ok) {
        Frame frame = new Frame();
        frame.isRequest = false;
        frame.data.setByte((byte) (ok ? MessageType.ResponseOk : MessageType.ResponseFail).ordinal());
        frame.data.setCommand(cmd);
        return frame;
    }

    public static Frame respondStatus(int cmd, boolean ok, int val) {
        Frame frame = respondStatus(cmd, ok);
        // A zero val is not sent at all, so the receiver sees no value rather than 0.
        if (val != 0) {
            frame.data.setValue(val);
        }
        return frame;
    }

    public Result processCAN(int id, byte[] data, int len) {
        // Picks the reader already collecting from the same module number and serial, otherwise
        // the last idle reader in the array. If every reader is busy with other modules, the frame
        // is rejected as ERROR_BUF_OVERFLOW.
        Reader reader = null;
        for (Reader r : totemBUSReader) {
            if (r.forModule(id)) {
                reader = r;
                break;
            } else if (!r.isUsed()) {
                reader = r;
            }
        }
        if (reader == null) {
            return Result.ERROR_BUF_OVERFLOW;
        }

        Result res = reader.processCANPacket(id, data, len);
        if (res == Result.RECEIVED) {
            Packet pkt = new Packet(reader.getPacketInfo());
            // The receiver runs while the reader still holds the packet. destroy in finally
            // releases it even if onTotemBUS throws; otherwise the reader would answer
            // ERROR_DATA_IN_USE to every later frame.
            try {
                receiver.onTotemBUS(encodeTotemBUS(pkt.number(), pkt.serial(), pkt.isRequest(), pkt.isPing(), pkt.data()));
            } finally {
                reader.getPacketInfo().destroy();
            }
            return Result.OK;
        } else if (res == Result.ERROR_EXT_MISSING) {
            Log.e("TTT", "processCAN: error: ERROR_EXT_MISSING");
            // The reader has already reset its stream and set discardExtended, so the retry treats
            // this same frame as the start of a new packet. A depth above 3 stops the recursion.
            if (stackDepth++ > 3) {
                return Result.ERROR_EXT_MISSING;
            }
            res = processCAN(id, data, len);
        } else if (res != Result.OK) {
            Log.e("TTT", "processCAN: error: " + res.name());
        }
        stackDepth = 0;
        return res;
    }

    public void clear() {
        for (Reader r : totemBUSReader) {
            r.clear();
        }
    }

    /**
     * isRtr is the packet's request flag. Types are chosen in this order: ping, read (request with
     * an int value and no int command), int value, string value, bare request command. A response
     * matching none of these stays Undefined.
     */
    public static Message encodeTotemBUS(short number, short serial, boolean isRtr, boolean isPing, Data data) {
        Message msg = new Message();
        msg.number = number;
        msg.serial = serial;
        msg.responseReq = data.isBit();
        msg.command = data.getCommandInt();

        if (isPing) {
            msg.type = isRtr ? MessageType.RequestPing : MessageType.ResponsePing;
            msg.responseReq = isRtr;
            return msg;
        }

        if (isRtr && !data.isCommandInt() && data.isValueInt()) {
            msg.type = MessageType.ReadCommand;
            msg.command = data.getValueInt();
        } else if (data.isValueInt()) {
            msg.type = isRtr ? MessageType.WriteValue : MessageType.ResponseValue;
            msg.value = data.getValueInt();
        } else if (data.isValueStr()) {
            msg.type = isRtr ? MessageType.WriteString : MessageType.ResponseString;
            msg.string = data.getValueStr();
        } else {
            if (isRtr) {
                msg.type = MessageType.WriteCommand;
            }
        }
        // A present byte field overrides the type chosen above. Byte 6 (Subscribe) and bytes 10
        // and 11 (ResponseOk, ResponseFail) are kept; any other value, including a negative byte,
        // becomes Undefined.
        if (data.isByte()) {
            if (data.getByte() >= 0 && data.getByte() < MessageType.values().length) {
                msg.type = MessageType.values()[data.getByte()];
                switch (msg.type) {
                    case Subscribe:
                    case ResponseOk:
                    case ResponseFail:
                        break;
                    default: {
                        msg.type = MessageType.Undefined;
                        break;
                    }
                }
            } else {
                msg.type = MessageType.Undefined;
            }
        }
        return msg;
    }

    private boolean isValid(short number, short serial) {
        return Writer.isValidNumber(number) && Writer.isValidSerial(serial);
    }

    private boolean sendPing(short number, short serial, boolean isRequest) {
        if (!isValid(number, serial)) {
            return false;
        }
        // Pings carry no Data, so the Writer builds the frame from number, serial and the request
        // flag alone.
        CanPacket pkt = Writer.getPingPacket(number, serial, isRequest);
        this.receiver.onTotemBUSTransmit(pkt.id, pkt.data, pkt.len);
        return true;
    }

    private boolean send(short number, short serial, Data data, boolean isRequest) {
        if (!isValid(number, serial)) {
            return false;
        }
        // The Writer splits data into as many CAN frames as it needs. One CanPacket is refilled by
        // getCANPacket for each frame and passed to the receiver before the next fill.
        Writer writer = new Writer(data, number, serial);
        writer.setRequest(isRequest);
        CanPacket pkt = new CanPacket();
        while (writer.getCANPacket(pkt)) {
            this.receiver.onTotemBUSTransmit(pkt.id, pkt.data, pkt.len);
        }
        return true;
    }

    /**
     * FNV-1a computed in a long. Only the low 32 bits survive the final cast, and they match
     * 32-bit arithmetic because the upper bits never feed back into them.
     */
    private static int fnv1a32Hash(byte[] buf) {
        final long FNV_BASIS = 2166136261L;
        final long FNV_PRIME = 16777619L;
        long hash = FNV_BASIS;
        for (byte b: buf) {
            hash ^= b;
            hash *= FNV_PRIME;
        }
        return (int)hash;
    }

    private static int fnv1a16Hash(byte[] buf) {
        // XOR-folds the two halves: 0x12345678 gives 0x5678 ^ 0x1234 = 0x444C.
        int h = fnv1a32Hash(buf);
        return (h & 0xFFFF) ^ (h >>> 16);
    }

}
