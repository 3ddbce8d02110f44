/*
 * Splits an incoming firmware message into a request type (the first byte), a checksum (the second
 * byte) and a payload array two bytes shorter than the message.
 */
package lt.jallebex.karolis.totem.Firmware;

import android.util.Log;

class FirmwarePacket {

    static final int FW_REQ_FW = 0;
    static final int FW_REQ_DATA = 1;
    static final int FW_REQ_IDENTIFY = 3;
    static final int FW_REQ_UPDATE = 2;
    static final byte FW_REQ_IDENTIFY_NORMAL_LENGTH = 5;


    int reqType;
    int checksum;
    byte[] pld;
    private static final String TAG = FirmwarePacket.class.getSimpleName();

    public FirmwarePacket(byte[] msg)
    {
        // Messages under two bytes are logged, and the fields keep their defaults: reqType 0 and
        // pld null. A message of exactly two bytes also leaves pld null.
        if(msg.length < 2){
            Log.e(TAG,"invalid len" + msg.length + "vs2");
            return;
        }
        reqType= msg[0]&0xff;
        checksum = msg[1]&0xff;
        if((msg.length -2) <=0)
            return;
        pld = new byte[msg.length - 2];
        System.arraycopy(msg,1,pld,0,pld.length);

    }
}
