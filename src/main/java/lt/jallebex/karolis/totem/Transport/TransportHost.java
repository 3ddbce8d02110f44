/*
 * Relays messages between connections: it registers as receiver on each added Transport and
 * resends every message received on one connection over all the others.
 */
package lt.jallebex.karolis.totem.Transport;

import lt.jallebex.karolis.totem.Network.Network;
import lt.jallebex.karolis.totem.Network.NetworkHost;
import lt.jallebex.karolis.totem.Network.NetworkNode;

public abstract class TransportHost<Node extends NetworkNode> extends NetworkHost<Node>
        implements TransportReceiver {

    public void addConnection(Transport connection) {
        super.addConnection(connection);
        connection.registerTransportReceiver(this);
    }

    public void removeConnection(Transport connection) {
        super.removeConnection(connection);
        connection.unregisterTransportReceiver(this);
    }

    @Override
    public void onTransportReceive(Transport connection, int id, byte[] data, Transport.Protocol proto) {
        for (Network network : getConnections()) {
            // Skipping the source connection keeps a message from being echoed back to where it
            // came from.
            if (network != connection)
                ((Transport) network).transportSend(id, data, proto);
        }
    }
}
