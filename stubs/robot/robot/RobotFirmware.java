/*
 * Stand-in for a robot, for tests and the start command: the base board's firmware loader in the
 * MQTT modes, which fetches a new image from the app over the bus.
 */
package robot;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.jallebex.karolis.totem.Transport.Transport;
import lt.jallebex.karolis.totem.Transport.TransportReceiver;

/**
 * Told to update (request 2), the board asks for the image of its function board (request 0 with
 * its 16-byte id: class, subclass, device, product, little endian), is told the number of 64-byte
 * chunks, asks for each chunk in turn (request 1 with the chunk number) and ends with chunk
 * 0xFFFF. A request is [type][payload][CRC-8]; an answer is [type][status or chunk number]
 * [payload][CRC-8]. Writing a chunk to flash takes the board FLASH_MS.
 */
public class RobotFirmware implements TransportReceiver {
    private static final int REQ_FW = 0;
    private static final int REQ_DATA = 1;
    private static final int REQ_UPDATE = 2;
    private static final int FLASH_MS = 10;
    private static final int[] ID = {10, 0, 58, 0};

    /**
     * What the board received so far; the whole image once done is set.
     */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    /**
     * Set when every chunk has come with a right checksum and the board has said it is done.
     */
    public boolean done;
    /**
     * Every message the app sent to the board, raw: the first byte is its type (3 asks the board to
     * identify itself).
     */
    public final List<byte[]> received = new ArrayList<>();

    private Transport transport;
    private int address;
    private int chunks;

    /**
     * The board is on the bus at address, reached through transport.
     */
    void attach(Transport transport, int address) {
        this.transport = transport;
        this.address = address;
        transport.registerTransportReceiver(this);
    }

    @Override
    public void onTransportReceive(Transport connection, int id, byte[] data, Transport.Protocol proto) {
        if (proto != Transport.Protocol.Firmware || id != address || data.length < 3) return;
        if (crc(data, data.length - 1) != (data[data.length - 1] & 0xFF)) return;
        received.add(data);
        ByteBuffer answer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        switch (data[0]) {
            case REQ_UPDATE:
                image.reset();
                done = false;
                ByteBuffer id16 = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                for (int field : ID) id16.putInt(field);
                request(REQ_FW, id16.array());
                break;
            case REQ_FW:
                if (data[1] != 0 || data.length != 5) return;
                chunks = answer.getShort(2) & 0xFFFF;
                requestChunk(0);
                break;
            case REQ_DATA:
                int number = answer.getShort(1) & 0xFFFF;
                if (data.length != 68 || number != image.size() / 64) return;
                image.write(data, 3, 64);
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> requestChunk(number + 1 < chunks ? number + 1 : 0xFFFF), FLASH_MS);
                break;
        }
    }

    private void requestChunk(int number) {
        request(REQ_DATA, new byte[]{(byte) number, (byte) (number >> 8)});
        done = number == 0xFFFF;
    }

    private void request(int type, byte[] payload) {
        byte[] packet = new byte[payload.length + 2];
        packet[0] = (byte) type;
        System.arraycopy(payload, 0, packet, 1, payload.length);
        packet[packet.length - 1] = (byte) crc(packet, packet.length - 1);
        transport.transportSend(address, packet, Transport.Protocol.Firmware);
    }

    /**
     * CRC-8 of the first len bytes: polynomial 0xD5, bits taken from the lowest.
     */
    private static int crc(byte[] data, int len) {
        int crc = 0;
        for (byte b : Arrays.copyOf(data, len)) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                if ((crc & 1) != 0) crc ^= 0xD5;
                crc >>= 1;
            }
        }
        return crc;
    }
}
