package lt.jallebex.karolis.totem.Bluetooth.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import lt.jallebex.karolis.totem.Bluetooth.BLEDataReceiver;
import lt.jallebex.karolis.totem.Bluetooth.BluetoothLowEnergy;
import lt.jallebex.karolis.totem.Network.CanPacket;
import lt.jallebex.karolis.totem.Network.NetworkLink;
import lt.jallebex.karolis.totem.Network.NetworkLinkReceiver;

/**
 * Packs several CanPackets back to back into one characteristic write, up to the maximum write
 * length. Packets never overtake each other.
 */
public class TotemCANService implements NetworkLink {
    public static String TOTEM_CAN_SERVICE = "bae50001-a471-446a-bc43-4b0a60512636";
    private static String TOTEM_CAN_TX = "bae50002-a471-446a-bc43-4b0a60512636";
    private static String TOTEM_CAN_RX = "bae50003-a471-446a-bc43-4b0a60512636";

    private BluetoothLowEnergy ble;
    private BluetoothGattCharacteristic tx_char;
    private BluetoothGattCharacteristic rx_char;
    /**
     * txQueue holds packets that did not fit yet. txBuffer's position is the number of packed
     * bytes waiting to be written.
     */
    private Queue<CanPacket> txQueue = new LinkedList<>();
    private ByteBuffer txBuffer=null;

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
            // Under the lock send and sendPendingData hold.
            synchronized (TotemCANService.this) {
                txQueue.clear();
                // Pending data is dropped on disconnect. The buffer is resized to getMaxWriteLen()
                // the next time sendPendingData fully drains.
                txBuffer = ByteBuffer.allocate(20);
            }
        }
    };

    public TotemCANService(BluetoothLowEnergy ble) throws Exception {
        this.ble = ble;
        BluetoothGattService service = ble.getService(UUID.fromString(TOTEM_CAN_SERVICE));
        if(service==null) throw new Exception("Service not found");

        tx_char = service.getCharacteristic(UUID.fromString(TOTEM_CAN_TX));
        rx_char = service.getCharacteristic(UUID.fromString(TOTEM_CAN_RX));

        if(rx_char==null || tx_char==null) throw new Exception("Characteristic not found");

        // The receiver is registered before notifications are enabled, so the first notifications
        // already have a handler.
        ble.addReceiver(rx_char, dataReceiver);
        ble.enableCharacteristicNotification(rx_char,true);

        //prepare for writes
        txBuffer = ByteBuffer.allocate(ble.getMaxWriteLen());
    }

    public void destroy(){
        ble.removeReceiver(rx_char);
    }

    public static boolean isAvailable(List<UUID> services){
        UUID uuid = UUID.fromString(TOTEM_CAN_SERVICE);
        return services.contains(uuid);
    }

    //send methods
    @Override
    public synchronized void send(CanPacket packet, boolean defer) { //thread safe
        // While disconnected, packets are dropped, not queued.
        if(!ble.isConnected()) return;

        if(packet!=null) {
            //Must preserve packet order, that's why only append if queue is empty
            if (txQueue.isEmpty() && appendTxBuffer(packet)) { //will append only if it fits, can be last packet if no more left
                // With defer set, a packet that fit stays buffered and is batched with later
                // sends.
                if(defer) return; //packet appended, no need to send buffer
            } else txQueue.add(packet);
        }

        sendPendingData();
    }

    @Override
    public void registerReceiver(NetworkLinkReceiver receiver) {
        this.receiver = receiver;
    }

    //receive methods
    private void processReceivedData(byte[] data){
        ByteBuffer b = ByteBuffer.wrap(data);
        CanPacket p;
        while(true){
            p = CanPacket.fromPackedStream(b);
            if(p==null) break;
            receiver.onNetworkLinkReceive(p);
        }
    }

    //Returns true if packet.arrayPacked() was appended to txBuffer.
    //Returns false if it doesn't fit; then the limit is set to the current position,
    //so nothing more is appended until the buffer is flushed.
    private boolean appendTxBuffer(CanPacket packet){
        // A lowered limit stays in force until txBuffer.clear() restores it. Example: capacity 20,
        // position 14, 8-byte packet gives limit 14 and false, and every later append also returns
        // false.
        if(!txBuffer.hasRemaining()) return false; //Should't happen

        byte[] data = packet.arrayPacked();
        if(txBuffer.remaining() < data.length){
            txBuffer.limit(txBuffer.position()); //doesn't fit whole packet, stop writes (~need to flush, if still packets left in queue)
            return false;
        }
        txBuffer.put(data); //append packet if fits
        return true;
    }

    /**
     * Fills the buffer from the queue in order, then writes it. It stops while a write is
     * outstanding; onPacketsAvailable resumes the loop.
     */
    private synchronized void sendPendingData(){
        while (!txQueue.isEmpty() || txBuffer.position() != 0) {
            //Remove (fitting) packets and try appending them into buffer
            if(txBuffer.hasRemaining()) {
                CanPacket p;
                while ((p = txQueue.peek()) != null) {
                    if (appendTxBuffer(p))
                        txQueue.poll();
                    else break;
                }
            } //else it's full packer

            // Position 0 means nothing is packed, so there is nothing to write.
            if(ble.isPacketsPending() || txBuffer.position() == 0) return;

            //flush
            byte[] data = Arrays.copyOfRange(txBuffer.array(),0,txBuffer.position());
            // If the write is refused, the bytes stay in txBuffer and are retried on the next
            // call.
            if(!ble.writeCharacteristic(tx_char, data)) return;
            // Also resets the limit that appendTxBuffer may have lowered.
            txBuffer.clear(); //clear and fill again
        }

        //fix buffer size if changed once connected
        if(txBuffer.capacity()!=ble.getMaxWriteLen()){
            // Only reached once queue and buffer are both empty, so resizing loses no pending
            // bytes.
            txBuffer = ByteBuffer.allocate(ble.getMaxWriteLen());
        }

    }
}
