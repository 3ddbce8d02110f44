package lt.jallebex.karolis.totem.Bluetooth.DFU;

/**
 * Reports a DFU failure as a text message.
 */
public interface DFUServiceListener {
    // #some error in DFU process happened
    void onError(String error);
}
