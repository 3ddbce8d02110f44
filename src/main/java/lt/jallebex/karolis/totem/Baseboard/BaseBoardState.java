package lt.jallebex.karolis.totem.Baseboard;

/**
 * State of a base board as shown in the board list.
 */
public enum BaseBoardState {
    /**
     * Board is gone (destroyed)
     */
    STATE_UNKNOWN,
    /**
     * Base board is known, but no function board is attached yet
     */
    STATE_NOFB,
    /**
     * Base board with a function board, working normally
     */
    STATE_OK,
    /**
     * Firmware is being served to the board
     */
    STATE_DOWNLOAD,
    /**
     * Firmware update failed
     */
    STATE_ERROR

}
