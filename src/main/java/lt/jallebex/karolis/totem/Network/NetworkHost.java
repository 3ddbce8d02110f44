/*
 * Runs the host side of an address-assignment protocol over one or more Network connections. It
 * broadcasts a per-connection footprint every second and accepts connect requests that echo it,
 * giving each node a free address taken from its requested one modulo 64. It tracks nodes by
 * address, answers pings, and tells nodes that asked for it when others connect or disconnect.
 * Incoming service packets enter through onServicePacketReceive, while NetworkHostTimer runs
 * broadcasts and inactivity checks on the main looper. Subclasses create node objects and receive
 * connect and disconnect callbacks.
 */
package lt.jallebex.karolis.totem.Network;

import static lt.jallebex.karolis.totem.Network.Network.*;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class NetworkHost<Node extends NetworkNode> extends HandlerThread implements NetworkReceiver {
    /**
     * Sender address used in host broadcasts; nodes never get it, because a computed address of 0
     * is bumped to 1.
     */
    private static final int HOST_ADDRESS						= 0;

    private static final int NETWORK_MAX_CLIENTS				= 64;  //2^6

    /**
     * Keyed by assigned address, and iterated in insertion order when status notices are sent.
     */
    private Map<Integer, Node> connectedNodes = new LinkedHashMap<>();

    private List<Network> connections;
    private NetworkHostTimer hostTimer = new NetworkHostTimer();

    protected NetworkHost() {
        super("NetworkHost");
        // Starting the thread leads to onLooperPrepared, which schedules the timer start on the
        // main thread.
        start();
        connections = new ArrayList<Network>();
    }

    public void addConnection(Network conn) {
        connections.add(conn);
        conn.registerNetworkReceiver(this);
        // The first connection turns broadcasting on; if the timer has not started yet, only the
        // flag is recorded and start applies it later.
        if(connections.size() == 1) hostTimer.broadcastSwitch(true);
    }

    public void removeConnection(Network conn) {
        conn.unregisterNetworkReceiver(this);
        // Removing this connection's nodes sends disconnected notices to subscribed nodes on other
        // connections and fires networkNodeDisconnected for each.
        removeNodesByConnection(conn);
        connections.remove(conn);
        if(connections.size() == 0) hostTimer.broadcastSwitch(false);
    }


    /**
     * NETWORK
     */
    protected Node getNode(int addr) { return connectedNodes.get(addr); }

    protected List<Network> getConnections() {
        return connections;
    }

    @Override
    public boolean quit() {
        // Clears state directly, so no disconnect callbacks or notices are sent.
        connectedNodes.clear();
        connections.clear();
        hostTimer.quit();
        return super.quit();
    }

    abstract protected Node createNode();
    abstract protected void networkNodeConnected(Node node);
    abstract protected void networkNodeDisconnected(Node node);


    /* HOST UTILITIES */

    private void hostReceiveConnect(Network conn, NetworkPacket pkt) {
        // A connect request must come from the broadcast address; a node that already has an
        // address is told to disconnect instead.
        if(pkt.sourceAddress != NET_BROADCAST_ADDR) {
            hostSendToConnection(new NetworkPacket(pkt.sourceAddress, NET_COMM_DISCONNECT), conn);
            return;
        }

        BroadcastNetworkPacket p = pkt.getConnectionPacket();
        if(p == null) return;

        // The node must echo this connection's current footprint counter, which changes with every
        // broadcast.
        if(conn.footprint != p.footprint) {
            Log.e("NetworkHost","Connect failed: bad footprint" + conn.footprint + "vs" + p.footprint);
            return;
        }

        // For example, a requested address of 130 gives 130 % 64 = 2, and 64 gives 0, which
        // becomes 1; the loop then steps past taken addresses.
        int newaddr = p.my_addr % NETWORK_MAX_CLIENTS;
        if(newaddr == 0) newaddr = 1;
        while(getNode(newaddr) != null) newaddr++;

        Node node = createNode();
        node.address = newaddr;
        node.connection = conn;
        Log.d("NetworkHost", "createNode: "+node.address+" net: "+node.connection);
        // Keeps the node's original requested address so the connect reply can echo it back.
        node.footprint = p.my_addr;
        node.state = ConnectionState.NET_STATE_CONNECTING;
        node.markActivity();

        addNode(node);

        // The reply marks the node CONNECTED before other nodes are told about it.
        hostRespondConnect(node);
        hostBroadcastSlaveStateToAll(node, ConnectionState.NET_STATE_CONNECTED);
    }

    private void hostReceiveDisconnect(Node node) {
        if(node.state != ConnectionState.NET_STATE_CONNECTED) return;
        node.state = ConnectionState.NET_STATE_DISCONNECTED;
        removeNode(node);
    }

    /**
     * Nothing more is needed here; the activity mark made on receipt is what keeps the node alive.
     */
    private void hostReceivePingResponse(Node node) {
        if(node.state != ConnectionState.NET_STATE_CONNECTED) {
            return;
        }
    }

    private void hostReceivePing(Node node) {
        if(node.state != ConnectionState.NET_STATE_CONNECTED) return;
        hostRespondPing(node);
    }

    /**
     * The address comes from the state payload, not the sender; that node is then sent a CONNECTED
     * notice about every other node.
     */
    private void hostReceiveNodeStatusRegistration(NetworkPacket pkt) {
        StateNetworkPacket p = pkt.getStatePacket();
        Node node = getNode(p.getAddress());
        if (node == null) return;
        node.receiveStatus = true;
        for (Node aNode : connectedNodes.values()) {
            hostBroadcastSlaveStateToReceiver(node, aNode, ConnectionState.NET_STATE_CONNECTED);
        }
    }

    private void hostRespondConnect(Node node) {
        node.state = ConnectionState.NET_STATE_CONNECTED;
        // The payload carries the echoed requested address and the assigned address; the
        // constructor forces source 0xFF, and later updates keep it.
        BroadcastNetworkPacket p = new BroadcastNetworkPacket(node.footprint, node.address);
        p.command = NET_COMM_CONNECT;
        hostSendToNode(p, node);
        networkNodeConnected(node);
    }

    private void hostRespondPing(Node node) {
        hostSendToNode(new NetworkPacket(node.address, NET_COMM_PINGHOSTRESPONSE), node);
    }

    private void hostBroadcast() {
        for(Network conn : connections) {
            // Incremented before sending, so after broadcastSwitch resets it the first broadcast
            // carries 1.
            ++conn.footprint;
            hostSendToConnection(new BroadcastNetworkPacket(conn.footprint, HOST_ADDRESS), conn);
        }
    }

    private void hostSendToNode(NetworkPacket obj, Node node) {
        hostSendToConnection(obj, node.connection);
    }

    private void hostSendToConnection(NetworkPacket obj, Network conn) {
        conn.networkSend(obj);
    }

    private void hostRequestDisconnect(Network conn, int addr) {
        conn.networkSend(new NetworkPacket(addr, NET_COMM_DISCONNECT));
    }

    private void hostRequestPing(Node node) {
        hostSendToNode(new NetworkPacket(node.address, NET_COMM_PINGREQUEST), node);
    }

    private void hostBroadcastSlaveStateToAll(Node node, ConnectionState state) {
        for (Node aNode : connectedNodes.values()) {
            hostBroadcastSlaveStateToReceiver(aNode, node, state);
        }
    }

    private void hostBroadcastSlaveStateToReceiver(Node receiver, Node node, ConnectionState state) {
        // Only nodes that registered for status receive notices, and a node is never told about
        // itself.
        if (!receiver.receiveStatus) return;

        if (receiver == node) return;

        StateNetworkPacket pkt = new StateNetworkPacket(state, node.address, receiver.address);

        receiver.connection.networkSend(pkt);
    }




    /* HOST DATABASE */

    private void addNode(Node node) {
        connectedNodes.put(node.address, node);
    }

    private void removeNode(Node node) {
        // Removed from the map first, so the notice loop below does not reach the removed node.
        connectedNodes.remove(node.address);
        node.receiveStatus = false;
        node.connection = null;

        hostBroadcastSlaveStateToAll(node, ConnectionState.NET_STATE_DISCONNECTED);
        networkNodeDisconnected(node);
    }


    private void removeNodesByConnection(Network conn) {
        // Collected first and removed afterwards, because removeNode changes the map that is being
        // iterated.
        List<NetworkNode> delete = new ArrayList<NetworkNode>();

        for(Node node : connectedNodes.values()) {
            if(node.connection == conn) {
                node.receiveStatus = false;
                delete.add(node);
            }
        }
        for(NetworkNode node : delete) {
            removeNode((Node) node);
        }
    }


    /**
     * HOST CONTROL
     */
    @Override
    public void onServicePacketReceive(Network conn, NetworkPacket pkt) {
        if(!pkt.isServicePacket) return;

        Node node = getNode(pkt.sourceAddress);
        // Any service packet from a known address refreshes its activity time, which is what the
        // timeout checks read.
        if(node != null) node.markActivity();

        switch (pkt.command) {
            case NET_COMM_BROADCAST:
            case NET_COMM_PINGHOSTRESPONSE:
                break;
            case NET_COMM_CONNECT:
                hostReceiveConnect(conn, pkt);
                break;
            case NET_COMM_DISCONNECT:
                // Disconnect and ping packets from unknown addresses get a disconnect request
                // back.
                if(node == null) hostRequestDisconnect(conn, pkt.sourceAddress);
                else hostReceiveDisconnect(node);
                break;
            case NET_COMM_PINGSLAVERESPONSE:
                if(node == null) hostRequestDisconnect(conn, pkt.sourceAddress);
                else hostReceivePingResponse(node);
                break;
            case NET_COMM_PINGREQUEST:
                if(node == null) hostRequestDisconnect(conn, pkt.sourceAddress);
                else hostReceivePing(node);
                break;
            case NET_COMM_RECEIVE_NODES_STATUS:
                hostReceiveNodeStatusRegistration(pkt);
                break;
            default:
                Log.e("NetworkHost", "onServicePacketReceive: received command (" + pkt.command + ") that is not intended for host. address = [" + pkt.sourceAddress + "]");
        }
    }

    @Override
    protected void onLooperPrepared() {
        // Started on the main thread, after the connections its creator adds in the same turn.
        new Handler(Looper.getMainLooper()).post(hostTimer::start);
    }

    /**
     * Schedules everything on the main looper: a broadcast every 1000 ms and an inactivity sweep
     * every 5500 ms, with ping and removal handled through messages.
     */
    class NetworkHostTimer {
        private static final int MESSAGE_REQ_PING           = 0x01000;
        private static final int MESSAGE_CHECK_PING         = 0x02000;

        private static final int NETWORK_BCAST_FREQUENCY	= 1000; // ms
        private static final int NETWORK_ALIVE_TIME			= 5500; // ms


        private Handler hostHandler;
        private boolean broadcastEnabled = false;

        private Runnable
                broadcastRunnable = new Runnable() {
            @Override
            public void run() {
                hostBroadcast();
                hostHandler.postDelayed(this, NETWORK_BCAST_FREQUENCY);
            }
        },
                timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        long now = SystemClock.uptimeMillis();

                        // isActive adds 1000 ms of grace, so a node is pinged only after more than
                        // 6500 ms without activity.
                        for(NetworkNode node : connectedNodes.values()) {
                            if(!node.isActive(now, NETWORK_ALIVE_TIME)) {
                                // Posted as a message rather than acted on here, so a later
                                // removal does not change the map during this iteration.
                                sendMessage(MESSAGE_REQ_PING, (Node) node);
                            }
                        }
                        hostHandler.postDelayed(this, NETWORK_ALIVE_TIME);
                    }
                };


        private Handler.Callback timeoutCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Node node = (Node) msg.obj;
                switch(msg.what) {
                    case MESSAGE_REQ_PING:
                        hostRequestPing(node);
                        // Checks again 2000 ms later; for example, with last activity at 0 and the
                        // check at 8600, 0 + 7400 + 1000 = 8400 is not above 8600, so the node is
                        // removed.
                        sendMessage(MESSAGE_CHECK_PING, node, 2000);
                        break;
                    case MESSAGE_CHECK_PING:
                        if(!node.isActive(SystemClock.uptimeMillis(), 7400)) {
                            removeNode(node);
                        }
                        break;
                }
                return true;
            }
        };


        void start() {
            hostHandler = new Handler(Looper.getMainLooper(), timeoutCallback);
            // Applies a broadcast request recorded before the handler existed.
            if(broadcastEnabled) broadcastSwitch(true);
            hostHandler.postDelayed(timeoutRunnable, NETWORK_ALIVE_TIME);
        }

        void broadcastSwitch(boolean enable) {
            broadcastEnabled = enable;
            if(hostHandler == null) return;
            if(enable) {
                // Resets each counter and sends the first broadcast at once; the runnable then
                // reschedules itself.
                for(Network net : connections) net.footprint = 0;
                broadcastRunnable.run();
            }
            else hostHandler.removeCallbacks(broadcastRunnable);
        }

        void quit() {
            broadcastSwitch(false);
            hostHandler.removeCallbacks(timeoutRunnable);
        }

        private void sendMessage(int msg, Node node) {
            hostHandler.sendMessage(hostHandler.obtainMessage(msg, node));
        }

        private void sendMessage(int msg, Node node, int delay) {
            hostHandler.sendMessageDelayed(hostHandler.obtainMessage(msg, node), delay);
        }

    }
}
