/*
 * Splits an ICMP message into its 8-byte header (type, code, checksum and the 4-byte header_2) and
 * the data after it.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;

import java.io.Serializable;

public class IcmpPacket implements Serializable {
	public int type;
	public int code;
	public int checksum;
	public long header_2;
	public byte[] data;

	public long calc_checksum;
	public int remaining_in_header;

	static final public IcmpPacket parse(ByteInputStream in, Packet packet) throws Exception {
		IcmpPacket p = new IcmpPacket();
		p.type = in.readByte();
		p.code = in.readByte();
		p.checksum = in.readShort();
		// header_2 holds the type-specific second word, for an echo its identifier and sequence
		// number.
		p.header_2 = in.readInt();

		/* the rest of the stream is variable-length data, kept as a byte array */
		int length = in.available();
		p.data = in.readBytes(length);
		return p;
	}

	/**
	 * Returns true for any packet, since no ICMP field is checked.
	 */
	static final public boolean isValid(Packet packet, IcmpPacket p) {
		return true;
	}
}
