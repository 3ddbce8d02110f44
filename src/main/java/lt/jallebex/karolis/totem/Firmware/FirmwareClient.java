/*
 * Serves a firmware image to one device address over a Transport in 64-byte chunks. The
 * constructor registers with the transport, and onTransportReceive keeps only Firmware-protocol
 * packets for this address, dispatching them by request type. A firmware request carries the
 * device ID, which is looked up through the FirmwareServer; the reply gives the chunk count. The
 * device then asks for chunks by index until it sends index 0xFFFF. Subclasses learn of start,
 * progress and the end through the abstract hooks, and destroy unregisters from the transport.
 */
package lt.jallebex.karolis.totem.Firmware;

import android.system.OsConstants;
import android.util.Log;

import java.nio.ByteOrder;

import lt.jallebex.karolis.totem.Baseboard.ID;
import lt.jallebex.karolis.totem.Transport.Transport;
import lt.jallebex.karolis.totem.Transport.TransportReceiver;

/*
The FirmwareClient class, which serves firmware images to a device on a Transport.

A FirmwareServer is required to act as a firmware package database
 */
public abstract class FirmwareClient implements TransportReceiver {

    private static final String TAG = FirmwareClient.class.getSimpleName();

    private FirmwareServer server;
    protected int address;
    private Transport transport;
    private ID mid;
    /**
     * Set by handleFWRequest on a successful start. The 0xFFFF end marker clears syncing, while
     * fw_buffer stays loaded.
     */
    boolean syncing;
    int progress;
    byte[] fw_buffer;


    /**
     * A null transport skips registration.
     */
    public FirmwareClient(FirmwareServer fs, Transport transport,int address_)
    {

        server = fs;
        syncing = false;
        progress = 0;
        fw_buffer = null;
        if(transport != null)
            transport.registerTransportReceiver(this);
        address = address_;
        this.transport = transport;
    }
    @Override
    public void onTransportReceive(Transport transport, int address, byte[] payload, Transport.Protocol proto) {
        if(proto!= Transport.Protocol.Firmware)
            return;
        if(address != this.address)
            return;

        FirmwarePacket fp = new FirmwarePacket(payload);
        switch(fp.reqType)
        {
            case FirmwarePacket.FW_REQ_FW:
                        handleFWRequest(fp);
                        break;

            case FirmwarePacket.FW_REQ_DATA:
                handleDataRequest(fp);
                break;
            default:
                        Log.e(TAG,"unhandled packet " + fp.reqType);
                        break;
        }
    }
    /**
     * Every reply goes to this client's own address with the Firmware protocol.
     */
    public void respond(byte[] response)
    {
        transport.transportSend(address,response, Transport.Protocol.Firmware);
    }
    public void identify()
    {
        // Unsolicited identify command: the frame is the type, then the constant
        // FW_REQ_IDENTIFY_NORMAL_LENGTH as the second byte, then the CRC.
        FirmwareResponse fw_response = new FirmwareResponse((byte) FirmwarePacket.FW_REQ_IDENTIFY,FirmwarePacket.FW_REQ_IDENTIFY_NORMAL_LENGTH,null);
        respond(fw_response.getRaw());
    }
    public void drop()
    {
        // Sends an update command with a zero second byte and no payload.
        FirmwareResponse fw_response = new FirmwareResponse((byte) FirmwarePacket.FW_REQ_UPDATE, (byte) 0,null);
        respond(fw_response.getRaw());
    }

    protected ID getID()
    {
        return mid;
    }
    protected void setID(ID _id){mid = _id;}
    private void handleFWRequest(FirmwarePacket p)
    {
        // The ID is parsed from the start of the request payload and stored even when no server is
        // set, so getID reflects the last request.
        mid = new ID(p.pld, 0, ByteOrder.LITTLE_ENDIAN);
        if(this.server == null)
            return;

        FirmwareImage fw = server.getFirmware(mid);
        if(fw == null){
            Log.e(TAG,"sorry do not have it ["+
                    mid.getClassID()+":"+
                    mid.getSubclassID()+":"+
                    mid.getProductID()+":"+
                    mid.getDeviceID()+"]");
            // Failure reply: FW_REQ_FW with status byte 1 and no payload, then onFinish with a
            // negative errno. Read errors and bad lengths below follow the same pattern.
            FirmwareResponse fw_response = new FirmwareResponse((byte) FirmwarePacket.FW_REQ_FW, (byte) 1,null);
            respond(fw_response.getRaw());
            onFinish(-OsConstants.EINVAL);
            return;
        }

        fw_buffer = server.getBytes(fw);
        if(fw_buffer == null)
        {
            Log.e(TAG,"failed to read image");
            respond(new FirmwareResponse((byte) FirmwarePacket.FW_REQ_FW, (byte) 1,null).getRaw());
            onFinish(-OsConstants.EIO);
            return;
        }
        // Images must be a whole number of 64-byte chunks: 4096 bytes is 64 chunks, while 4100
        // bytes is rejected.
        if((fw_buffer.length % 64) != 0)
        {
            Log.e(TAG,"invalid firmware image length");
            fw_buffer = null;
            respond(new FirmwareResponse((byte) FirmwarePacket.FW_REQ_FW, (byte) 1,null).getRaw());
            onFinish(-OsConstants.EINVAL);
            return;
        }
        byte [] response_pld = new byte[2];

        // The success reply is FW_REQ_FW with status 0, then the chunk count, low byte first. For
        // example, 8192 bytes gives 128 chunks, sent as 0x80 0x00. The count is cut to 16 bits.
        short total_chunks = (short) ((fw_buffer.length / 64) &0xFFFF);
        //converting to little endian
        response_pld[0] = (byte)(total_chunks & 0xFF);
        response_pld[1] = (byte)((total_chunks >> 8) &0xFF);
        FirmwareResponse fw_response = new FirmwareResponse((byte) FirmwarePacket.FW_REQ_FW, (byte) 0,response_pld);
        Log.d(TAG,"sending RESPONSE="+  fw_response.getRaw().length +" total_chunks="+(fw_buffer.length / 64) );
        respond(fw_response.getRaw());
        syncing = true;
        progress = 0;
        onStartUpdate();
    }
    private void handleDataRequest(FirmwarePacket p)
    {
        // The chunk index is two bytes, low byte first: payload bytes 0x02 0x01 give 258, so the
        // offset is 258*64 = 16512.
        int req = 0xFFFF &(p.pld[0]&0Xff) + ((p.pld[1]&0Xff)<<8);

        Log.d(TAG,"len="+p.pld.length +"requested packet= , " + req + ", "+"["  + p.pld[0]+":"+p.pld[1]+"]");
        // 0xFFFF is the end marker. It completes the update with result 0 and sends nothing back.
        if(req == 0xFFFF){
            progress = 100;
            syncing = false;
            onFinish(0);
            return;
        }
        int offset = req*64;
        if(fw_buffer == null) {
            Log.e(TAG,"no buffer loaded");
            // With no image loaded, the reply is a bare FW_REQ_DATA frame with index 0 and no
            // data.
            FirmwareResponse fw_response = new FirmwareResponse((byte) FirmwarePacket.FW_REQ_DATA, (short) 0,null);
            respond(fw_response.getRaw());
            return;
        }
        // copying to fw_response buffer
        byte[] fw_response_pld = new byte[64];
        System.arraycopy(fw_buffer,offset,fw_response_pld,0,64);
        // The data reply echoes the index as two little-endian bytes before the 64 data bytes,
        // making 68 bytes with the CRC.
        FirmwareResponse fw_response = new FirmwareResponse((byte) FirmwarePacket.FW_REQ_DATA, (short) (req&0xFFFF),fw_response_pld);
        Log.d(TAG,"sending PACKET["+req+"]");
        respond(fw_response.getRaw());
        // Progress is the requested index over the chunk count: chunk 4 of 10 gives 40. Only the
        // end marker sets 100.
        progress = (req *100/(fw_buffer.length/64));
        onProgress(progress);



    }

    /**
     * Called from within onTransportReceive: onStartUpdate after the size reply, onProgress after
     * each chunk, and onFinish with 0 or a negative errno.
     */
    protected abstract void onStartUpdate();
    protected abstract void onProgress(int prog);
    protected abstract void onFinish(int result);


    public boolean isSyncing(){
        return syncing;
    }
    public int getProgress(){return progress;}

    public void destroy()
    {
        if(transport != null)
            transport.unregisterTransportReceiver(this);
    }

}
