/*
 * Carries CAN packets over a pair of BLE characteristics. Outgoing packet bytes are queued in a
 * circular buffer and drained in writes that begin with a packet-count byte. Incoming
 * notifications are split into 13-byte chunks, and each chunk is handed to the registered receiver
 * as a packet. Writes start from send and again when the link reports packets available, and only
 * while no earlier write is pending. A disconnect discards queued bytes, construction fails
 * without the service and both characteristics, and destroy removes the notification receiver.
 */
package lt.jallebex.karolis.totem.Bluetooth.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import lt.jallebex.karolis.totem.Bluetooth.BLEDataReceiver;
import lt.jallebex.karolis.totem.Bluetooth.BluetoothLowEnergy;
import lt.jallebex.karolis.totem.Network.CanPacket;
import lt.jallebex.karolis.totem.Network.NetworkLink;
import lt.jallebex.karolis.totem.Network.NetworkLinkReceiver;
import lt.jallebex.karolis.totem.Utils.CircularByteBuffer;

public class TotemClientService implements NetworkLink {
    /**
     * Incoming packets are read in chunks of this size, and outgoing writes carry whole multiples
     * of it.
     */
    private static final int PACKET_DATA_SIZE = 12+1;
    public static String TOTEM_CLIENT_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private static String TOTEM_CLIENT_TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    private static String TOTEM_CLIENT_RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    private BluetoothLowEnergy ble;
    private BluetoothGattCharacteristic tx_char;
    private BluetoothGattCharacteristic rx_char;

    /**
     * 390 is 30 times PACKET_DATA_SIZE. Outgoing bytes wait here until a write can take them.
     */
    private CircularByteBuffer byteBuffer = new CircularByteBuffer(390);
    private NetworkLinkReceiver receiver=null;
    private BLEDataReceiver dataReceiver = new BLEDataReceiver() {
        @Override
        public void onDataReceive(byte[] data) {
            processReceivedData(data);
        }

        @Override
        public void onPacketsAvailable() {
            sendPendingData();
        }

        @Override
        public void onDisconnect() {
            // Drops bytes not yet written so they are not sent after the link comes back.
            byteBuffer.clear();
        }
    };

    public TotemClientService(BluetoothLowEnergy ble) throws Exception {
        this.ble = ble;
        BluetoothGattService service = ble.getService(UUID.fromString(TOTEM_CLIENT_SERVICE));
        if(service==null) throw new Exception("Service not found");
        rx_char = service.getCharacteristic(UUID.fromString(TOTEM_CLIENT_RX));
        tx_char = service.getCharacteristic(UUID.fromString(TOTEM_CLIENT_TX));
        if(rx_char==null || tx_char==null) throw new Exception("Characteristic not found");
        ble.addReceiver(rx_char, dataReceiver);
        ble.enableCharacteristicNotification(rx_char,true);
    }

    public void destroy(){
        ble.removeReceiver(rx_char);
    }

    public static boolean isAvailable(List<UUID> services){
        UUID uuid = UUID.fromString(TOTEM_CLIENT_SERVICE);
        return services.contains(uuid);
    }

    //send methods
    @Override
    public void send(CanPacket packet, boolean defer) {
        // defer is ignored here. Every packet is buffered and a write is tried at once, and it
        // goes ahead only if no earlier write is pending.
        if(!ble.isConnected()) return;
        if(packet==null) return;

        byteBuffer.put(packet.array());
        sendPendingData();
    }

    @Override
    public void registerReceiver(NetworkLinkReceiver receiver) {
        this.receiver = receiver;
    }

    private void sendPendingData(){
        // Returns while an earlier write is pending. The bytes stay buffered until
        // onPacketsAvailable calls this again.
        if(ble.isPacketsPending()) return;

        // The count byte takes one byte of the write. Example: max write 20 and 39 bytes buffered
        // gives block 19, one packet, msgSize 13 and a 14-byte write. With fewer than 13 bytes
        // buffered, msgPktsCount is 0 and no packet is sent.
        int userDataBlockSize = Math.min(ble.getMaxWriteLen() - 1, byteBuffer.available());
        int msgPktsCount = userDataBlockSize / PACKET_DATA_SIZE;
        int msgSize = msgPktsCount * PACKET_DATA_SIZE;

        byte[] data = new byte[msgSize + 1];
        //fill data with buffer data
        int nBytesGot = byteBuffer.get(data, 1, data.length-1);
        if(nBytesGot>0) {
            // The first byte holds the number of whole packets in the write, matching the incoming
            // layout whose first byte processReceivedData skips.
            data[0] = (byte) msgPktsCount;
            ble.writeCharacteristic(tx_char, data);
        }
    }

    //receive methods
    private void processReceivedData(byte[] data){
        ByteBuffer buff = ByteBuffer.wrap(data);
        // The count byte is not checked. Packets are taken from the bytes that remain, and a
        // trailing chunk shorter than PACKET_DATA_SIZE is ignored. For example, 30 bytes leave 29
        // after the count, which gives two packets, and the last 3 bytes are dropped.
        buff.get(); //skip packet count byte
        byte[] packetBuff = new byte[PACKET_DATA_SIZE];
        while (buff.remaining()>=PACKET_DATA_SIZE){
            buff.get(packetBuff);
            receiver.onNetworkLinkReceive(CanPacket.from(packetBuff));
        }
    }
}
