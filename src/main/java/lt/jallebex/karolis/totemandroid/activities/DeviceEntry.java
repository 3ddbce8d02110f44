/*
 * Wraps one listed board with the ID the lister groups and searches by, plus a firmware-fetch flag
 * and percentage that the lister's broadcast handlers set.
 */
package lt.jallebex.karolis.totemandroid.activities;

import lt.jallebex.karolis.totem.Baseboard.BaseBoard;

/**
 * Internal device entry class.
 */

class DeviceEntry {

    /**
     * Compared against broadcast board IDs in searchEntry and against BaseBoard.getId() during
     * list rebuilds.
     */
    private int ID;
    private boolean fetchingFirmware;
    private int fetchingProgress;

    private BaseBoard mBoard;

    DeviceEntry(int ID, BaseBoard board) {
        this.ID = ID;
        mBoard = board;

        fetchingFirmware = false;
        // New entries start idle at 0 progress.
        fetchingProgress = 0;
    }

    public String getName() {
        // The serial number, turned into text.
        return String.valueOf(mBoard.getSerial());
    }

    public String getDescription() {
        return mBoard.getDescription();
    }

    int getID() {
        return ID;
    }

    BaseBoard getBoard() { return this.mBoard;}

    boolean isFetchingFirmware() { return fetchingFirmware; }

    void setFetchingFirmware(boolean isFetching) { fetchingFirmware = isFetching; }

    void setFetchingFirmwareProgress(int progress) { fetchingProgress = progress; }

    int getFetchingFirmwareProgress() { return fetchingProgress; }


}
