/*
 * Packs a device's four integer identifiers into a 16-byte record and reads them back. The byte
 * constructor reads the class, subclass, device and product ids at 0, 4, 8 and 12 bytes past
 * offset, in the caller's byte order. getBytes writes the same four in that sequence, always
 * big-endian, so bytes read with BIG_ENDIAN round-trip.
 */
package lt.jallebex.karolis.totem.Baseboard;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ID {
    private static final String TAG  = ID.class.getSimpleName();

    int class_id;
    int subclass_id;
    int product_id;
    int device_id;

    public static final int length = 16;

    public ID(byte[] data,int offset,ByteOrder order) {
        // With offset 4 the array needs at least 20 bytes. Shorter input only logs, leaving every
        // id at 0.
        if(data.length < offset+ID.length) {
            Log.e(TAG,"invalid length"+data.length);
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(order);
        class_id = bb.getInt(offset);
        subclass_id = bb.getInt(offset+4);
        device_id = bb.getInt(offset+4+4);
        product_id = bb.getInt(offset+4+4+4);
    }
    public ID(int class_id,int subclass_id,int device_id,int product_id) {
        this.class_id = class_id;
        this.subclass_id = subclass_id;
        this.device_id = device_id;
        this.product_id = product_id;
    }
    public byte[] getBytes() {
        ByteBuffer bb = ByteBuffer.allocate(ID.length);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putInt(class_id);
        bb.putInt(subclass_id);
        bb.putInt(device_id);
        bb.putInt(product_id);
        return bb.array();
    }
    public int getClassID() {
        return class_id;
    }
    public int getSubclassID() {
        return subclass_id;
    }
    public int getDeviceID() {
        return device_id;
    }
    public int getProductID() {
        return product_id;
    }
}
