package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;

import java.io.IOException;

/**
 * An Ethernet II frame: 6-byte destination, 6-byte source, 2-byte EtherType, then the payload.
 */
public class EthernetIIPacket extends EthernetPacket {

	final public void parse(ByteInputStream in, Packet packet) throws IOException {
		packet.setEthernetPacket(this);

		setDestMAC(in.readBytes(6));
		setSrcMAC(in.readBytes(6));
		setEtherType(PacketEtherType.findByNumber(in.readShort()));
		setLength(packet.getPcapPacket().incl_len);

		// 14 is 6+6+2. GoosePacket subtracts this from the captured length to size its body.
		setHeaderLength(MINIMUM_ETHERNET_HEADER_LENGTH);
		parseUsingType(in, packet);

		/*
		 * A captured frame of 60 bytes is a minimum-size frame whose FCS was already
		 * stripped, so the bytes after the payload are padding; skip them all.
		 */
		if (packet.getPcapPacket().incl_len == Packet.MINIMUM_PACKET_LENGTH) {
			if (in.available() > 0) {
				// Example: 20 bytes left in a 60-byte capture are 20 bytes of padding.
				in.readBytes(in.available());
			}
		}

		// Captures without an FCS end with no check and no error code.
		if (in.available() >= 4) {
			setFCS(in.readUnsignedInt());
			setCalculated_fcs(calculateFCS(packet.getPacket(), in.position() - 4));
			if (getFCS() != getCalculated_fcs()) {
			}
		}
	}

	@Override
	public boolean isValid(Packet packet) {
		return false;
	}
}
