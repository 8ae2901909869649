/*
 * Parses an 802.3 raw frame: the destination and source MACs, a 16-bit length, then a payload
 * handed to parseUsingType under the IPX ether type, and last the FCS. isValid records header
 * errors on the packet and returns true in every case.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;
import java.util.Arrays;

public class Ethernet8023RawPacket extends EthernetPacket {

	public long packetLength;
	public int SSAP;
	public int DSAP;
	public int control;
	public byte[] oui;

	final public void parse(ByteInputStream in, Packet packet) throws IOException {
		packet.setEthernetPacket(this);

		setDestMAC(in.readBytes(6));
		setSrcMAC(in.readBytes(6));
		// Here the two bytes after the MACs are a payload length, not an ether type.
		setLength(in.readShort());

		// The 0xffff after the length starts a raw IPX packet, which parseUsingType does not decode.
		setEtherType(PacketEtherType.ET_IPX);
		parseUsingType(in, packet);

		readFCS(in, packet);
	}

	@Override
	final public boolean isValid(Packet packet) {
		// The else-if chain records at most one error, the first failing check in this order.
		Ethernet8023RawPacket p = this;
		if (p == null) {
			Utils.setErrorCode(packet, Packet.ERR_ETHERNET_HEADER_IS_NULL);
		} else if (p.getDestMAC() == null) {
			Utils.setErrorCode(packet, Packet.ERR_INVALID_DESTINATION_MAC, new Object[] { p.getDestMAC() });
		} else if (p.getDestMAC().length != 6) {
			Utils.setErrorCode(packet, Packet.ERR_INVALID_DESTINATION_MAC, Arrays.toString(p.getDestMAC()));
		} else if (p.getSrcMAC() == null) {
			Utils.setErrorCode(packet, Packet.ERR_INVALID_SOURCE_MAC, new Object[] { p.getSrcMAC() });
		} else if (p.getSrcMAC().length != 6) {
			Utils.setErrorCode(packet, Packet.ERR_INVALID_SOURCE_MAC, Arrays.toString(p.getSrcMAC()));
		} else if (p.getLength() > 1500 && p.getLength() != 0) {
			Utils.setErrorCode(packet, Packet.ERR_ETHERNET_802_3_LENGTH, p.getLength(), 0, 1500);
		} else if (p.getLength() != 0 && p.DSAP == 0) {
			Utils.setErrorCode(packet, Packet.ERR_INVALID_DSP, p.getLength(), p.DSAP, 0);
		} else if (p.DSAP == 0xaa && p.SSAP == 0) {
			Utils.setErrorCode(packet, Packet.ERR_INVALID_SSAP, p.SSAP, 0xaa, p.DSAP);
		} else if (p.SSAP == 0xaa && p.getEtherType().getNumber() == 0) {
			Utils.setErrorCode(packet, Packet.ERR_INCONSISTENT_ETHER_TYPE, p.SSAP, 0xaa,
					p.getEtherType().getNumber());
		}
		// Runs whatever the chain found, so a frame can carry two errors.
		isValidEtherType(packet, p.getEtherType());
		return true;
	}
}
