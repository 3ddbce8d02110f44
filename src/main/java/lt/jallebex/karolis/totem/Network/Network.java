/*
 * Bridges one NetworkLink to the protocol layer. It registers itself with the link on construction
 * and serializes outgoing packets before they reach the link. Incoming frames are split: service
 * packets go to every registered NetworkReceiver, and data packets go to the subclass's
 * onNetworkReceive.
 */
package lt.jallebex.karolis.totem.Network;

import java.util.ArrayList;
import java.util.List;

public abstract class Network implements NetworkLinkReceiver {

	public static final int NET_BROADCAST_ADDR = 0xFF;

	// Commands
	public static final int NET_COMM_IDLE					= 0;
	public static final int NET_COMM_BROADCAST				= 1;
	public static final int NET_COMM_CONNECT				= 2;
	public static final int NET_COMM_DISCONNECT				= 3;
	public static final int NET_COMM_PINGREQUEST			= 4;
	public static final int NET_COMM_PINGSLAVERESPONSE		= 5;
	public static final int NET_COMM_PINGHOSTRESPONSE		= 6;
	public static final int NET_COMM_DATA					= 7;
	public static final int NET_COMM_RECEIVE_NODES_STATUS	= 9;
	public static final int NET_COMM_SLAVE_STATUS			= 10;

	public enum ConnectionState {
		NET_STATE_UNKNOWN			,
		NET_STATE_DISCONNECTED		,
		NET_STATE_CONNECTING		,
		NET_STATE_CONNECTED
	}


	private List<NetworkReceiver> listeners = new ArrayList<NetworkReceiver>();
	private NetworkLink link;

	/**
	 * Counter that NetworkHost raises on each broadcast over this connection; connect requests
	 * must echo its current value.
	 */
	public int footprint = 0;

	protected Network(NetworkLink link) {
		this.link = link;
		link.registerReceiver(this);
	}

	protected void networkSend(int addr, byte[] data) {
		networkSend(new NetworkPacket(addr, data), false);
	}

	protected void networkSendCached(int addr, byte[] data) {
		networkSend(new NetworkPacket(addr, data), true);
	}

	void networkSend(NetworkPacket pkt, boolean keep) {
		// array() is called for its side effect of recomputing the id from command and address
		// before sending; a null packet is passed through to the link unchanged.
		if(pkt != null) pkt.array();
		link.send(pkt, keep);
	}

	void networkSend(NetworkPacket pkt) {
		networkSend(pkt, false);
	}

	protected void networkSend() {
		networkSend(null, false);
	}

	void registerNetworkReceiver(NetworkReceiver obj) {
		listeners.add(obj);
	}
	void unregisterNetworkReceiver(NetworkReceiver obj) { listeners.remove(obj); }
	@Override
	public void onNetworkLinkReceive(CanPacket pkt) {
		// Extended frames whose bits 11–13 are all zero, such as command 0, are dropped before
		// decoding.
		if(pkt.isExtended() && (pkt.id() & 0x3800) == 0) return;
		NetworkPacket npkt = NetworkPacket.from(pkt);
		if(npkt.isServicePacket) for(NetworkReceiver obj : listeners) obj.onServicePacketReceive(this, npkt);
		else onNetworkReceive(npkt.sourceAddress, npkt.data());
	}

	protected abstract void onNetworkReceive(int addr, byte[] data);

}
