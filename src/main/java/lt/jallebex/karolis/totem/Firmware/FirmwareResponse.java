/*
 * Builds outgoing firmware frames: the request type, then a one-byte or two-byte little-endian
 * field chosen by the constructor's argument type, the optional payload, and a final CRC8 byte.
 */
package lt.jallebex.karolis.totem.Firmware;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FirmwareResponse {

    byte[] raw;
    FirmwareResponse(byte _reqType, short requestedPacket, byte response[] ){

        int size = Byte.BYTES+Short.BYTES+Byte.BYTES;
        if(response != null)
            size += response.length;

        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(_reqType);
        buf.putShort(requestedPacket);
        if(response != null)
            buf.put(response,0,response.length);
        // The CRC covers every byte except the last slot, which it then fills. For example, a
        // 64-byte payload with a short field makes 68 bytes, and the CRC covers the first 67.
        CRC8 crc = new CRC8();
        crc.reset();
        crc.update(buf.array(),0,size-1);
        buf.put((byte) crc.getValue());
        raw =buf.array();

    }
    FirmwareResponse(byte _reqType, byte requestedPacket, byte response[] ){

        int size = Byte.BYTES+Byte.BYTES+Byte.BYTES;
        if(response != null)
            size += response.length;

        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(_reqType);
        buf.put(requestedPacket);
        if(response != null)
            buf.put(response,0,response.length);
        CRC8 crc = new CRC8();
        crc.reset();
        crc.update(buf.array(),0,size-1);
        buf.put((byte) crc.getValue());
        raw =buf.array();

    }
    byte[] getRaw(){
        return raw;
    }


}
