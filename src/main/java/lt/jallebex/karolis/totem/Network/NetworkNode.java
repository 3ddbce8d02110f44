/*
 * The host's record of one node: its addresses, connection, state, status subscription and last
 * activity time.
 */
package lt.jallebex.karolis.totem.Network;

import android.os.SystemClock;

public class NetworkNode {
    public int address;
    public int footprint;
    public Network connection;
    private long lastActivityTime;
    Network.ConnectionState state = Network.ConnectionState.NET_STATE_DISCONNECTED;
    public boolean receiveStatus = false;

    public void markActivity() {
        lastActivityTime = SystemClock.uptimeMillis();
    }

    /**
     * Allows 1000 ms of grace; with time 5500, a node stays active until 6500 ms after its last
     * activity.
     */
    public boolean isActive(long now, int time) {
        return (lastActivityTime + time + 1000) > now;
    }
}
