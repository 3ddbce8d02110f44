/*
 * Runs the slave side of the network join protocol over a Network connection. setConnection
 * registers the object as receiver, and onServicePacketReceive filters packets by source address
 * and dispatches them by command. A broadcast carrying the master's footprint sends a connect
 * request. A matching connect reply moves the state to connected and adopts the assigned address.
 * Footprints are kept in the shared connection.footprint field, and a footprint drop forces a
 * disconnect. Node status replies are reported through overridable discovered and lost hooks.
 */
package lt.jallebex.karolis.totem.Network;

import static lt.jallebex.karolis.totem.Network.Network.*;

import android.util.Log;

abstract public class NetworkSlave implements NetworkReceiver
{
	/**
	 * -1 means no address has been assigned. It is also restored by every local disconnect.
	 */
	private int slaveAddress;
	protected Network connection;

	private Network.ConnectionState connectionState;
	
	public NetworkSlave()
	{
		connectionState = Network.ConnectionState.NET_STATE_DISCONNECTED;
		slaveAddress = -1;
	}
	
	/**
	 * The connection must be non-null. Replacing a connection first runs removeConnection on the
	 * old one, which resets the join state.
	 */
	public void setConnection(Network connection)
	{
		if(this.connection != null)
			removeConnection();
		this.connection = connection;
		connection.registerNetworkReceiver(this);		
	}
	
	public void removeConnection() {
		if(connection != null)
		{
			connection.unregisterNetworkReceiver(this);			
			connection = null;
			slaveSendDisconnect();
		}
	}
		
	public int getAddress()
	{
		return slaveAddress;
	}
	
	protected void networkSlaveDiscovered(int station)
	{
		Log.d("NetworkSlave", "networkSlaveDiscovered() called with: address = [" + station + "]");
	}
	protected void networkSlaveLost(int station)
	{
		Log.d("NetworkSlave", "networkSlaveLost() called with: address = [" + station + "]");
	}
	
	/**
	 * Replies arrive as NET_COMM_SLAVE_STATUS packets and reach networkSlaveDiscovered or
	 * networkSlaveLost through slaveState.
	 */
	protected void registerSlaveDiscovery()
	{
		slaveSendStateRegister();
	}
	
	abstract protected void networkSlaveConnected(int address);
	abstract protected void networkSlaveDisconnected();
	
	private void networkSlaveSend(NetworkPacket packet)
	{
		if(connection != null)
		{
			connection.networkSend(packet);
		}		
	}

	/**
	 * While connected, an older footprint forces a disconnect and a newer or equal one is adopted.
	 * For example, stored 5 and received 3 resets the footprint to 0 and disconnects, while
	 * received 7 stores 7. In the disconnected or connecting state the footprint is adopted and a
	 * connect request is sent again.
	 */
	private void slaveReceiveBroadcast(NetworkPacket packet)
	{
		BroadcastNetworkPacket bcast = packet.getConnectionPacket();
		if(bcast == null)
			return;
		
		if(connectionState == Network.ConnectionState.NET_STATE_CONNECTED)
		{
			if(bcast.footprint < connection.footprint)
			{				
				connection.footprint = 0;	
				slaveSendDisconnect();						
			}
			else
				connection.footprint = bcast.footprint;
		}
		else
		{
			connection.footprint = bcast.footprint;
			slaveSendConnect();			
		}
	}
	
	/**
	 * Accepted only while connecting, and only if the reply's footprint field equals the current
	 * slaveAddress, which slaveSendConnect sets to 1. The reply's my_addr then becomes this node's
	 * address.
	 */
	private void slaveReceiveConnect(NetworkPacket packet)
	{
		if(connectionState != Network.ConnectionState.NET_STATE_CONNECTING)
			return;

		BroadcastNetworkPacket bcast = packet.getConnectionPacket();
		if(bcast == null)
			return;
		
		if(bcast.footprint != slaveAddress)
		{
			Log.e("NetworkSlave", "slaveReceiveConnect: address does not match " + bcast.footprint + " " + slaveAddress);
			return;
		}
		
		slaveAddress = bcast.my_addr;
		connectionState = Network.ConnectionState.NET_STATE_CONNECTED;
		networkSlaveConnected(slaveAddress);				
	}
	
	private void slaveReceiveDisconnect()
	{
		connectionState = Network.ConnectionState.NET_STATE_DISCONNECTED;
		slaveAddress = -1;
		networkSlaveDisconnected();
	}
	
	/**
	 * Ping requests get a reply carrying our address only once connected.
	 */
	private void slaveReceivePingReq()
	{
		if (connectionState != Network.ConnectionState.NET_STATE_CONNECTED)
			return;
		
		networkSlaveSend(new NetworkPacket(slaveAddress, 6));
	}
	
	/**
	 * A CONNECTED status reports the node as discovered, and any other state reports it as lost.
	 */
	private void slaveState(NetworkPacket packet)
	{
		StateNetworkPacket state = packet.getStatePacket();
		if(state.getState() == Network.ConnectionState.NET_STATE_CONNECTED)
			networkSlaveDiscovered(state.getAddress());
		else
			networkSlaveLost(state.getAddress());		
	}
	
	private void slaveSendConnect()
	{			
		connectionState = Network.ConnectionState.NET_STATE_CONNECTING;
		slaveAddress = 1;
		
		BroadcastNetworkPacket packet = new BroadcastNetworkPacket(connection.footprint, slaveAddress);
		packet.command = NET_COMM_CONNECT;
		networkSlaveSend(packet);
	}
	
	private void slaveSendStateRegister()
	{
		networkSlaveSend(new StateNetworkPacket(slaveAddress));
	}
	
	/**
	 * A disconnect packet goes out only if joining had started and an address is set. The local
	 * reset and networkSlaveDisconnected always run.
	 */
	private void slaveSendDisconnect()
	{
		if((connectionState == Network.ConnectionState.NET_STATE_CONNECTED || connectionState == Network.ConnectionState.NET_STATE_CONNECTING) && slaveAddress != -1)
			networkSlaveSend(new NetworkPacket(slaveAddress, NET_COMM_DISCONNECT));
		slaveReceiveDisconnect();		
	}
	
	/**
	 * Before joining, slaveAddress is -1, so only broadcast-addressed packets pass this filter;
	 * while connecting, packets from address 1 pass too.
	 */
	public void onServicePacketReceive(Network network, NetworkPacket packet) {
		// 255 is the address for all nodes
		if(packet.sourceAddress != slaveAddress && packet.sourceAddress != NET_BROADCAST_ADDR)
			return;
		
		switch(packet.command)
		{
		case NET_COMM_CONNECT:
			slaveReceiveConnect(packet);
			break;
		case NET_COMM_PINGREQUEST:
			slaveReceivePingReq();
			break;
		case NET_COMM_DISCONNECT:
			slaveReceiveDisconnect();
			break;
		case NET_COMM_BROADCAST:
			slaveReceiveBroadcast(packet);
			break;
		case NET_COMM_SLAVE_STATUS:
			slaveState(packet);
			break;
		default:
			Log.e("NetworkSlave", "onNetworkReceive: received command (" + packet.command + ") that is not intended for slave device");
			break;
		}
	}
}
