/*
 * Models a CAN frame, whose int id holds the 29-bit identifier plus the extended and RTR flags in
 * its top bits, together with a length and data bytes. It offers two encodings: a fixed 13-byte
 * little-endian record (array and from) and a compact big-endian stream form (arrayPacked and
 * fromPackedStream). In the compact form, standard frames use a 2-byte header and extended frames
 * use the 4-byte id plus a length byte.
 */
package lt.jallebex.karolis.totem.Network;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import no.nordicsemi.android.dfu.internal.exception.SizeValidationException;

public class CanPacket {

	private static final int CAN_ID_EXTENDED = 0x80000000;
	private static final int CAN_ID_RTR = 0x40000000;

	protected byte len;
	protected int id;
	protected byte[] data;

	/**
	 * Masks off the flag bits and keeps only the 29-bit identifier.
	 */
	public int id() { return id & 0x1FFFFFFF; }
	public byte len() { return len; }
	public byte[] data() { return data; }
	public boolean isExtended() { return (id & CAN_ID_EXTENDED) != 0; }
	public boolean isRTR() { return (id & CAN_ID_RTR) != 0; }

	public CanPacket(int id, byte len, byte[] data) {
		this.id = id;
		this.len = len;
		if(data == null) data = new byte[0];
		this.data = data;
	}

	public byte[] array() {
		// 13 bytes are 4 for the id, 1 for the length and 8 for data; the rest is padded with
		// zeros, and more than 8 data bytes would overflow the buffer.
		ByteBuffer bb = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(id);
		bb.put(len);
		bb.put(data);
		while(bb.remaining() > 0) bb.put((byte)0);
		return bb.array();
	}

	public byte[] arrayPacked() {
		if(isExtended()) return writeExtendedPacket();
		return writeStandardPacket();
	}

	public static CanPacket from(byte[] raw) {
		CanPacket pkt = new CanPacket();
		ByteBuffer bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
		pkt.id = bb.getInt();
		pkt.len = bb.get();
		pkt.data = new byte[pkt.len];
		bb.get(pkt.data);
		return pkt;
	}

	public static CanPacket fromPackedStream(ByteBuffer bb) {
		if(bb.remaining() == 0) return null;
		bb.order(ByteOrder.BIG_ENDIAN);
		CanPacket pkt = new CanPacket();
		try {
			// An absolute read of the first byte, which does not move the position; the top bit of
			// the big-endian id marks an extended frame.
			if(isExtended(bb.get(0))) pkt.readExtendedPacket(bb);
			else pkt.readStandardPacket(bb);
		} catch (Exception e) { return null; }
		return pkt;
	}

	protected CanPacket() {}
	protected CanPacket(CanPacket obj) {
		id = obj.id;
		len = obj.len;
		data = obj.data;
	}

	private byte[] writeExtendedPacket() {
		int alloc = isRTR() ? 0:len;
		alloc += 1 +4;
		ByteBuffer bb = ByteBuffer.allocate(alloc).order(ByteOrder.BIG_ENDIAN);
		bb.putInt(id);
		bb.put(len);
		if(!isRTR()) bb.put(data);
		return bb.array();
	}
	private byte[] writeStandardPacket() {
		int alloc = isRTR() ? 1:len;
		alloc += 2;
		ByteBuffer bb = ByteBuffer.allocate(alloc).order(ByteOrder.BIG_ENDIAN);
		// The low 11 bits hold the id and bits 11–14 hold the length, or 0xF for RTR; for example,
		// id 0x123 with length 3 gives 0x123 | 0x1800 = 0x1923.
		short sid = (short) ( (id & 0x7FF) | (isRTR() ? (0xF << 11) : (len << 11)) );
		bb.putShort(sid);
		if(isRTR()) bb.put(len);
		else bb.put(data);
		return bb.array();
	}
	private void readExtendedPacket(ByteBuffer bb) throws IndexOutOfBoundsException, SizeValidationException {
		id = bb.getInt();
		len = bb.get();
		// RTR frames carry no data bytes, only a length.
		data = new byte[isRTR() ? 0:len];
        if(data.length > 8) throw new SizeValidationException("Data is out of bounds");
		bb.get(data);
	}
	private void readStandardPacket(ByteBuffer bb) throws IndexOutOfBoundsException, SizeValidationException {
		short sid = bb.getShort();
		// A 4-bit length field above 8 can only be the RTR marker; the real length then follows in
		// the next byte.
		len = (byte) ( (sid >>> 11) & 0xF );
		id = sid & 0x7FF;
		if(len > 8) {
            id |= CAN_ID_RTR;
            len = bb.get();
        }
		data = new byte[isRTR() ? 0:len];
        if(data.length > 8) throw new SizeValidationException("Data is out of bounds");
		bb.get(data);
	}
	@Override
	public String toString() {
		return "Ext: "+(isExtended()?"Y":"N") + " RTR: "+(isRTR() ? "Y" : "N") + " ID: "+Integer.toHexString(id()) + " Len: "+len+" Data: "+Arrays.toString(data);
	}

	private static boolean isExtended(byte packetType) {
		return (packetType & 0x80) != 0;
	}
}
