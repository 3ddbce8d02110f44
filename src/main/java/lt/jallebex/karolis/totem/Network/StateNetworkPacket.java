/*
 * Holds a node status message. Its 8-byte payload is two little-endian ints: the connection
 * state's ordinal and a node address. One constructor builds a broadcast status request from a
 * requester, another builds a reply addressed to the requester, and the third parses a received
 * packet. array re-encodes the fields into data before the base serialisation.
 */
package lt.jallebex.karolis.totem.Network;

import static lt.jallebex.karolis.totem.Network.Network.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StateNetworkPacket extends NetworkPacket {
	int connectionState;
	int stateNodeAddress;
	
	StateNetworkPacket(int requesterAddress)
	{
		super(NET_BROADCAST_ADDR, NET_COMM_RECEIVE_NODES_STATUS, new byte[8]);
		connectionState = 0;
		stateNodeAddress = requesterAddress;				
	}
	
	StateNetworkPacket(Network.ConnectionState connectionState, int node_addr, int requester_addr)
	{
		super(requester_addr, NET_COMM_SLAVE_STATUS, new byte[8]);
		this.connectionState = connectionState.ordinal();
		this.stateNodeAddress = node_addr;
	}	
	
	/**
	 * The payload must hold at least 8 bytes, or getInt throws BufferUnderflowException.
	 */
	protected StateNetworkPacket(NetworkPacket packet) {
		super(packet);
		ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		connectionState = byteBuffer.getInt();
		stateNodeAddress = byteBuffer.getInt();
	}
	
	public byte[] array()
	{
		// The buffer keeps the payload length, and the two ints always occupy its first 8 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(data.length).order(ByteOrder.LITTLE_ENDIAN);
		
		byteBuffer.putInt(connectionState);
		byteBuffer.putInt(stateNodeAddress);		
		data = byteBuffer.array();
		return super.array();
	}
	
	Network.ConnectionState getState()
	{
		// Any value outside the enum's ordinals throws ArrayIndexOutOfBoundsException.
		return Network.ConnectionState.values()[connectionState];
	}
	
	int getAddress()
	{
		return stateNodeAddress;
	}
}
