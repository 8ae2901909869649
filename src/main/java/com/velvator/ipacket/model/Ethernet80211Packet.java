package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.IPChecksum;
import com.velvator.ipacket.annotations.Descriptor;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;

/**
 * A generic 802.11 MAC header with four address fields and a trailing FCS.
 */
public class Ethernet80211Packet extends EthernetPacket {

	public byte protocolVersion;

	public byte protocolType;

	public byte protocolSubtype;

	public short controlFlags;

	public int durationId;

	@Descriptor(label = "addr1", type = "macaddress")
	public byte[] addr1;

	@Descriptor(label = "addr2", type = "macaddress")
	public byte[] addr2;

	@Descriptor(label = "addr3", type = "macaddress")
	public byte[] addr3;
	
	public int controlSequence;

	@Descriptor(label = "addr4", type = "macaddress")
	public byte[] addr4;

	@Override
	public void parse(ByteInputStream in, Packet packet) throws IOException {
		packet.setEthernetPacket(this);
		final Ethernet80211Packet r = this;

		// The bit layout is the same as in the beacon parser: version in bits 14-15, type in bits
		// 12-13, subtype in bits 10-13, flags in the low byte.
		int frameControl = in.readShort();
		r.protocolVersion = (byte) ((frameControl >> 14) & 0x03);
		r.protocolType = (byte) ((frameControl >> 12) & 0x03);
		r.protocolSubtype = (byte) ((frameControl >> 10) & 0x0f);
		r.controlFlags = (short) (frameControl & 0xff);
		r.durationId = in.readShort();
		r.addr1 = in.readBytes(6);
		r.addr2 = in.readBytes(6);
		r.addr3 = in.readBytes(6);
		r.controlSequence = in.readShort();
		// addr4 is always read, so a frame without a fourth address puts 6 bytes of body into it.
		r.addr4 = in.readBytes(6);

		// The FCS is read only if at least 4 bytes remain; otherwise error 3 records how many
		// bytes were left.
		if (in.available() >= 4) {
			r.setFCS(in.readInt());
			r.setCalculated_fcs(IPChecksum.calculate(packet.getPacket(), packet.getPacket().length, -1));
			if (r.getFCS() != r.getCalculated_fcs()) {
			}
		} else {
			Utils.setErrorCode(packet, 3, in.available());
		}
		if (in.available() > 0) {
			Utils.setErrorCode(packet, 7, in.available());
		}
	}

	@Override
	public boolean isValid(Packet packet) {
		return false;
	}
}
