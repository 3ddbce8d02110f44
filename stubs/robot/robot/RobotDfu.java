/*
 * Stand-in for a robot, for tests and the start command: the robot's Secure DFU service (0xFE59),
 * through which a phone sends it a new firmware over Bluetooth.
 */
package robot;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * The robot offers Secure DFU once this is made, before the app connects:
 * <pre>
 * Robot robot = new Robot("2");
 * RobotDfu dfu = new RobotDfu(robot);
 * ...
 * dfu.done;                                 // the whole image came and matched its init packet
 * dfu.image.toByteArray();                  // the image the robot received
 * </pre>
 * The control point (written, answers by notification [0x60, op code, result, ...]) takes: 0x06
 * select object (type 1 init packet, 2 image), 0x01 create object, 0x02 receipt notifications
 * every n packets, 0x03 checksum, 0x04 execute. The packet characteristic takes the object's
 * bytes. Offsets and checksums (CRC-32) count all bytes of one type from the start. The robot's
 * init packet holds the image's length and CRC-32 (both 4 bytes, little endian); when the image
 * that has been executed has that length and checksum, the robot takes it and restarts.
 */
public class RobotDfu {
    private static final UUID SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    private static final UUID CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    private static final UUID PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    private static final int COMMAND = 1;
    private static final int DATA = 2;
    private static final int[] MAX_SIZE = {0, 256, 4096};

    /**
     * The image received so far.
     */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    /**
     * Set once the whole image has come and the robot has taken it.
     */
    public boolean done;

    private final Robot robot;
    private final BluetoothGattCharacteristic controlPoint;
    private final ByteArrayOutputStream init = new ByteArrayOutputStream();
    private int type = COMMAND;
    private int executed;
    private int receipts;
    private int packets;

    public RobotDfu(Robot robot) {
        this.robot = robot;
        BluetoothGattService dfu = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        dfu.addCharacteristic(controlPoint);
        dfu.addCharacteristic(new BluetoothGattCharacteristic(PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        robot.services.add(dfu);
        robot.dfu = this;
    }

    /**
     * A value client wrote; false if it is not on this service.
     */
    boolean receive(RobotGatt client, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic.getUuid().equals(PACKET)) {
            object(type).write(value, 0, value.length);
            if (receipts > 0 && ++packets % receipts == 0) answer(client, 0x03, 1, checksum(type));
            return true;
        }
        if (!characteristic.getUuid().equals(CONTROL_POINT)) return false;
        ByteBuffer request = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        int op = value[0];
        switch (op) {
            case 0x06:
                type = value[1];
                byte[] size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(MAX_SIZE[type]).array();
                answer(client, op, 1, concat(size, checksum(type)));
                break;
            case 0x01:
                type = value[1];
                if (request.getInt(2) > MAX_SIZE[type]) {
                    answer(client, op, 4, new byte[0]);
                    break;
                }
                // A new object replaces what came after the last executed one.
                ByteArrayOutputStream object = object(type);
                byte[] kept = Arrays.copyOf(object.toByteArray(), type == DATA ? executed : 0);
                object.reset();
                object.write(kept, 0, kept.length);
                answer(client, op, 1, new byte[0]);
                break;
            case 0x02:
                receipts = request.getShort(1) & 0xFFFF;
                packets = 0;
                answer(client, op, 1, new byte[0]);
                break;
            case 0x03:
                answer(client, op, 1, checksum(type));
                break;
            case 0x04:
                answer(client, op, 1, new byte[0]);
                if (type == DATA) execute(client);
                break;
            default:
                answer(client, op, 2, new byte[0]);
                break;
        }
        return true;
    }

    /**
     * The current image object is executed; once it is whole and right, the robot restarts.
     */
    private void execute(RobotGatt client) {
        executed = image.size();
        ByteBuffer expected = ByteBuffer.wrap(init.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        CRC32 crc = new CRC32();
        crc.update(image.toByteArray());
        if (expected.limit() < 8 || expected.getInt(0) != executed || expected.getInt(4) != (int) crc.getValue()) return;
        done = true;
        // The robot restarts a moment after its answer, as a real one does: the phone hears the
        // link drop only after the library has read the answer.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            robot.disconnect();
            robot.inRange = true;
            client.notifyDisconnection(Robot.ADDRESS);
        }, 1000);
    }

    private ByteArrayOutputStream object(int type) {
        return type == DATA ? image : init;
    }

    /**
     * The offset and CRC-32 of all bytes of type received.
     */
    private byte[] checksum(int type) {
        byte[] received = object(type).toByteArray();
        CRC32 crc = new CRC32();
        crc.update(received);
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(received.length).putInt((int) crc.getValue())
                .array();
    }

    private void answer(RobotGatt client, int op, int result, byte[] payload) {
        client.notify(client.real, controlPoint, concat(new byte[]{0x60, (byte) op, (byte) result}, payload));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
