/*
 * Stand-in for a robot, for tests and the start command: the phone's end of its Bluetooth link.
 */
package robot;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

/**
 * Robolectric's BluetoothGatt shadow answers each request inside the call. A phone's stack answers
 * later, from another thread: this one posts every answer to the main looper, and hands a copy of
 * every written value to the robot. Registered for all tests in robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class RobotGatt extends ShadowBluetoothGatt {
    /**
     * The robot at the other end, set when the app calls connectGatt on its device.
     */
    Robot robot;
    @RealObject
    BluetoothGatt real;
    /**
     * Set for a client that connected while another one held the robot's link (the DFU library).
     */
    private boolean shared;
    /**
     * Set once the app has written "notify" to the RX characteristic's CCCD; before that the
     * robot's notifications are not sent, as on a real link.
     */
    private boolean notifying;

    private static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /**
     * A robot in range answers after 300 ms, the time a link takes to come up.
     */
    @Implementation
    protected boolean connect() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (robot != null && robot.inRange && !isConnected()) {
                shared = robot.isConnected();
                if (!shared) robot.onConnect(this);
                super.connect();
            }
        }, 300);
        return true;
    }

    @Implementation
    protected void disconnect() {
        later(() -> {
            if (robot != null && isConnected() && !shared) robot.onDisconnect();
            super.disconnect();
        });
    }

    @Implementation
    protected boolean discoverServices() {
        if (robot != null && robot.discovery != BluetoothGatt.GATT_SUCCESS) {
            later(() -> getGattCallback().onServicesDiscovered(real, robot.discovery));
        } else {
            later(super::discoverServices);
        }
        return true;
    }

    @Implementation
    protected boolean requestMtu(int mtu) {
        later(() -> super.requestMtu(mtu));
        return true;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        later(() -> super.readCharacteristic(characteristic));
        return true;
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        byte[] value = descriptor.getValue().clone();
        later(() -> {
            notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            super.writeDescriptor(descriptor);
        });
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (robot != null && robot.refuse > 0) {
            robot.refuse--;
            return false;
        }
        // The stack takes the value at the call, as the app may set the next one before the answer.
        byte[] value = characteristic.getValue().clone();
        later(() -> {
            if (robot != null && (robot.dfu == null || !robot.dfu.receive(this, characteristic, value))) {
                robot.receive(value);
            }
            super.writeCharacteristic(characteristic);
        });
        return true;
    }

    /**
     * The link is lost: the app hears it with status.
     */
    void notifyDisconnection(int status) {
        BluetoothGattCallback app = getGattCallback();
        // The shadow takes the link down and would report it with status 0.
        setGattCallback(null);
        notifyDisconnection(Robot.ADDRESS);
        setGattCallback(app);
        app.onConnectionStateChange(real, status, BluetoothGatt.STATE_DISCONNECTED);
    }

    /**
     * A value the robot notifies on characteristic, as the phone's stack reports it.
     */
    void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        later(() -> {
            if (!isConnected() || !notifying) return;
            characteristic.setValue(value);
            getGattCallback().onCharacteristicChanged(gatt, characteristic);
        });
    }
}
