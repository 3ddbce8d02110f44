package lt.jallebex.karolis.totem.Utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Serialises GATT operations: only the head of the queue is in flight, and the next one starts
 * from onTransfered.
 */
public class QueuedRequests {
    private class Request {
        Object characteristic;
        readCharHandler handler;
        boolean write;

        public Request(Object characteristic, readCharHandler handler, boolean write) {
            this.characteristic = characteristic;
            this.handler = handler;
            this.write = write;
        }
    }

    private Queue<Request> requestQueue = new LinkedList<>();
    private BluetoothGatt gatt;

    public QueuedRequests(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic c, readCharHandler handler) { return add(c, handler, false); }

    public boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        return add(c, null, true);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        return add(c, null, true);
    }

    /**
     * Queues a placeholder with no target, so the queue stays busy until the MTU callback calls
     * onTransfered.
     */
    public boolean requestMtu(int mtu) {
        add(null, null, true);
        return gatt.requestMtu(mtu);
    }

    public boolean readDescriptor(BluetoothGattDescriptor descriptor) {
        return add(descriptor, null, false);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return add(descriptor, null, true);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value){
        descriptor.setValue(value);
        return add(descriptor, null, true);
    }

    /**
     * Must be called from each GATT completion callback while a request is pending; Queue.remove
     * throws on an empty queue.
     */
    public void onTransfered(Object characteristic) {
        Request prev = requestQueue.remove();
        if (prev == null)
            return;

        // Only characteristic reads carry a handler, so the cast matches what was queued.
        if (prev.handler != null)
            prev.handler.charRead((BluetoothGattCharacteristic) prev.characteristic);

        // A mismatch is only logged; the queue still advances.
        if (prev.characteristic != characteristic)
            Log.e("QueuedRequests", "Invalid object received in gatt callback");

        Request top = requestQueue.peek();
        if (top != null)
            process(top);
    }

    public boolean isBusy() {
        return requestQueue.size() > 0;
    }

    public void clear() {
        requestQueue.clear();
    }

    private synchronized boolean add(Object characteristic, readCharHandler readHandler, boolean write) {
        requestQueue.add(new Request(characteristic, readHandler, write));
        // A size of 1 means nothing was in flight, so this request starts now.
        if (requestQueue.size() == 1) {
            // nothing in queue, process new request
            return process(requestQueue.peek());
        }
        return true;
    }

    private boolean process(Request request) {
        // A placeholder issues no GATT call and waits for onTransfered.
        if (request == null || request.characteristic == null)
            return true;
        if (request.write)
            return write(request);
        else
            return read(request);
    }

    private boolean write(Request request) {
        if (request.characteristic instanceof BluetoothGattCharacteristic)
            return gatt.writeCharacteristic((BluetoothGattCharacteristic) request.characteristic);
        else if (request.characteristic instanceof BluetoothGattDescriptor)
            return gatt.writeDescriptor((BluetoothGattDescriptor) request.characteristic);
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
