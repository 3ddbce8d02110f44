package lt.jallebex.karolis.totem.Bluetooth;

public enum BLESTATE {
    /**
     * BLE inactive/disconnected
     */
    BLE_STATE_DISCONNECTED(0, "Disconnected"),
    /**
     * BLE is searching for the device to connect
     */
    BLE_STATE_AUTO_CONNECTING(1, "Connecting"),
    /**
     * BLE is trying to make connection
     */
    BLE_STATE_CONNECTING(2, "Connecting"),
    /**
     * BLE is connected to the device
     */
    BLE_STATE_CONNECTED(3, "Connected"),
    /**
     * Scanning for compatible BLE devices
     */
    BLE_STATE_SCANNING(4, "Scanning"),
    /**
     * Bluetooth is disabled on the Android device
     */
    BLE_STATE_DISABLED(5, "Disabled");

    private final int code;
    private final String description;
    /**
     * Enum constants are singletons, so this status is shared by every holder of the same state.
     */
    private int status = STATUS_OK;

    public static final int STATUS_OK = 0; /* A GATT operation completed successfully */
    public static final int STATUS_TERMINATE = 21;
    public static final int STATUS_LOST_CONNECTION = 8;
    public static final int STATUS_DEVICE_DISCONNECTED = 19;
    public static final int STATUS_INTERNAL_ERROR = 133;
    public static final int STATUS_BOND_ERROR = 22;

    BLESTATE(int stateCode, String sStateDescription) {
        code = stateCode;
        description = sStateDescription;
    }

    public String getDescription() {
        return description;
    }

    public int getInt() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Only this package can set the status. Status 62 is stored as 133, so callers only need to
     * test STATUS_INTERNAL_ERROR.
     */
    void setStatus(int newStatus) {
        status = newStatus;
        if (newStatus == 62) status = STATUS_INTERNAL_ERROR; // status 62 is reported as an internal error

    }

    @Override
    public String toString() {
        // For example, BLE_STATE_CONNECTED prints as "3: Connected".
        return code + ": " + description;
    }
}
