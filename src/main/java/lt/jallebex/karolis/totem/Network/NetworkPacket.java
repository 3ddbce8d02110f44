/*
 * Maps protocol packets onto CAN frames. Data packets use a standard id that carries only the
 * 8-bit source address, while service packets set the extended flag and place a 4-bit command in
 * bits 11–14. update recomputes the id on construction and serialization, and from decodes these
 * fields from a received frame.
 */
package lt.jallebex.karolis.totem.Network;

import static lt.jallebex.karolis.totem.Network.Network.*;

public class NetworkPacket extends CanPacket {

	private static final int CAN_EFF_FLAG                   = 0x80000000;
	int command;
	boolean isServicePacket;
	int sourceAddress;

	NetworkPacket(int addr, byte[] data) {
		this(addr, NET_COMM_DATA, data);
	}

	NetworkPacket(int addr, int command) {
		this(addr, command, null);
	}

	NetworkPacket(int addr, int command, byte[] data) {
		super(addr, (byte) ((data != null) ? data.length : 0), data);
		// Only the low 8 bits are kept as the address.
		this.sourceAddress = addr & 0xFF;
		this.command = command;
		update();
	}

    BroadcastNetworkPacket getConnectionPacket() {
		switch(command) {
			case NET_COMM_BROADCAST:
			case NET_COMM_CONNECT:
				return new BroadcastNetworkPacket(this);
		}
		return null;
	}

    StateNetworkPacket getStatePacket() {
        switch (command) {
            case NET_COMM_SLAVE_STATUS:
            case NET_COMM_RECEIVE_NODES_STATUS:
                return new StateNetworkPacket(this);
        }
        return null;
    }

	@Override
	public byte[] data() {
		// Service packets expose no payload here; their subclasses read the data field directly.
		return command != NET_COMM_DATA ? null : super.data();
	}

	@Override
	public byte[] array() {
		update();
		return super.array();
	}

	public static NetworkPacket from(byte[] raw) { return from(CanPacket.from(raw)); }
    static NetworkPacket from(CanPacket can) {
		// A new packet shares the frame's data array and derives its flag, address and command
		// from the id.
		if(can instanceof NetworkPacket) return (NetworkPacket) can;
		NetworkPacket pkt = new NetworkPacket();
		pkt.id = can.id;
		pkt.len = can.len;
		pkt.data = can.data;

        pkt.isServicePacket = (can.id & CAN_EFF_FLAG) != 0;
        pkt.sourceAddress = can.id & 0xFF;
        pkt.command = pkt.isServicePacket ? (can.id >>> 11) & 0xF : NET_COMM_DATA;
		return pkt;
	}

	private NetworkPacket() {}
	protected NetworkPacket(NetworkPacket obj) {
		super(obj);
		isServicePacket = obj.isServicePacket;
		sourceAddress = obj.sourceAddress;
		command = obj.command;
	}


    void update() {
        id = 0;
        if(command == NET_COMM_DATA) {
            isServicePacket = false;
        } else {
            isServicePacket = true;
            // For example, command 2 from address 5 gives 0x80000000 | 0x1000 | 5 = 0x80001005.
            id |= isServicePacket ? ((command & 0xF) << 11) | CAN_EFF_FLAG : 0;
        }

        // Broadcast packets always carry source 0xFF, and it remains after the command is later
        // changed.
        if(command == NET_COMM_BROADCAST) sourceAddress = NET_BROADCAST_ADDR;
        id |= sourceAddress;
    }
}
