/*
 * Serializes Bluetooth GATT operations, since BluetoothGatt handles one outstanding operation at a
 * time. Each request is queued, and the head of the queue is the operation in flight; add starts
 * it at once when the queue was empty. The GATT callbacks must call onTransfered, which removes
 * the head, runs its read handler and starts the next request, discarding any that the stack
 * refuses.
 */
package lt.jallebex.karolis.totem.Utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class QueuedRequests {
    private class Request {
        /**
         * Holds a BluetoothGattCharacteristic, a BluetoothGattDescriptor, or null for the MTU
         * request.
         */
        Object characteristic;
        readCharHandler handler;
        boolean write;
        byte[] value;

        public Request(Object characteristic, readCharHandler handler, boolean write, byte[] value) {
            this.characteristic = characteristic;
            this.handler = handler;
            this.write = write;
            this.value = value;
        }
    }

    private Queue<Request> requestQueue = new LinkedList<>();
    private BluetoothGatt gatt;
    /**
     * Only the latest value is kept, so every MTU request still queued sends the value from the
     * most recent requestMtu call.
     */
    private int mtu;

    public QueuedRequests(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic c, readCharHandler handler) { return add(c, handler, false, null); }

    /**
     * Writes keep the value they were queued with; it is set on the target when the write is sent.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        return add(c, null, true, c.getValue());
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic c, byte[] value) {
        return add(c, null, true, value);
    }

    /**
     * Queues a placeholder with no target; process() sends the MTU request when it reaches the
     * head, and the queue stays busy until the MTU callback calls onTransfered.
     */
    public boolean requestMtu(int mtu) {
        this.mtu = mtu;
        return add(null, null, true, null);
    }

    public boolean readDescriptor(BluetoothGattDescriptor descriptor) {
        return add(descriptor, null, false, null);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return add(descriptor, null, true, descriptor.getValue());
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value){
        return add(descriptor, null, true, value);
    }

    /**
     * Must be called once per completed operation; the head is removed even when the object passed
     * differs, and that mismatch is only logged.
     */
    public synchronized void onTransfered(Object characteristic) {
        Request prev = requestQueue.remove();
        if (prev == null)
            return;

        // Only readCharacteristic sets a handler, so the target here is a characteristic.
        if (prev.handler != null)
            prev.handler.charRead((BluetoothGattCharacteristic) prev.characteristic);

        if (prev.characteristic != characteristic)
            Log.e("QueuedRequests", "Invalid object received in gatt callback");

        // A request the stack refuses gets no callback, so it is dropped and the next one goes.
        Request top = requestQueue.peek();
        while (top != null && !process(top)) {
            requestQueue.remove();
            top = requestQueue.peek();
        }
    }

    /**
     * True while a request is in flight or waiting, since the in-flight request stays at the head
     * until onTransfered.
     */
    public boolean isBusy() {
        return requestQueue.size() > 0;
    }

    /**
     * Drops the in-flight head along with the waiting requests.
     */
    public synchronized void clear() {
        requestQueue.clear();
    }

    private synchronized boolean add(Object characteristic, readCharHandler readHandler, boolean write, byte[] value) {
        requestQueue.add(new Request(characteristic, readHandler, write, value));
        if (requestQueue.size() == 1) {
            // nothing in queue, process new request; a refused one leaves the queue
            if (process(requestQueue.peek()))
                return true;
            requestQueue.remove();
            // Returns false only when the request was started at once and refused; a request
            // queued behind others reports true even if it is refused later.
            return false;
        }
        return true;
    }

    private boolean process(Request request) {
        if (request == null)
            return true;
        // The MTU placeholder has no target.
        if (request.characteristic == null)
            return gatt.requestMtu(mtu);
        if (request.write)
            return write(request);
        else
            return read(request);
    }

    /**
     * The queued value is set on the target just before the write, because the GATT write sends
     * the target's current value.
     */
    private boolean write(Request request) {
        if (request.characteristic instanceof BluetoothGattCharacteristic) {
            ((BluetoothGattCharacteristic) request.characteristic).setValue(request.value);
            return gatt.writeCharacteristic((BluetoothGattCharacteristic) request.characteristic);
        } else if (request.characteristic instanceof BluetoothGattDescriptor) {
            ((BluetoothGattDescriptor) request.characteristic).setValue(request.value);
            return gatt.writeDescriptor((BluetoothGattDescriptor) request.characteristic);
        }
        return true;
    }

    private boolean read(Request request) {
        if (request.characteristic instanceof BluetoothGattCharacteristic)
            return gatt.readCharacteristic((BluetoothGattCharacteristic) request.characteristic);
        else if (request.characteristic instanceof BluetoothGattDescriptor)
            return gatt.readDescriptor((BluetoothGattDescriptor) request.characteristic);
        return true;
    }
}
