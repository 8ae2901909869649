package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.annotations.Descriptor;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;
import java.nio.ByteOrder;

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

		// The bit layout is the same as in the beacon parser. The fields are little-endian: version
		// in bits 0-1, type in bits 2-3, subtype in bits 4-7, flags in the high byte.
		int frameControl = in.readShort(ByteOrder.LITTLE_ENDIAN);
		r.protocolVersion = (byte) (frameControl & 0x03);
		r.protocolType = (byte) ((frameControl >> 2) & 0x03);
		r.protocolSubtype = (byte) ((frameControl >> 4) & 0x0f);
		r.controlFlags = (short) ((frameControl >> 8) & 0xff);
		r.durationId = in.readShort(ByteOrder.LITTLE_ENDIAN);
		r.addr1 = in.readBytes(6);
		r.addr2 = in.readBytes(6);
		r.addr3 = in.readBytes(6);
		r.controlSequence = in.readShort(ByteOrder.LITTLE_ENDIAN);
		// Only a frame with both To DS and From DS set carries a fourth address.
		if ((r.controlFlags & 0x03) == 0x03) {
			r.addr4 = in.readBytes(6);
		}
		// The frame body runs up to the FCS in the last 4 bytes.
		if (in.available() > 4) {
			in.readBytes(in.available() - 4);
		}

		// The FCS is read only if at least 4 bytes remain; otherwise error 3 records how many
		// bytes were left.
		if (in.available() >= 4) {
			r.setFCS(in.readUnsignedInt());
			r.setCalculated_fcs(calculateFCS(packet.getPacket(), in.position() - 4));
			if (r.getFCS() != r.getCalculated_fcs()) {
				Utils.setErrorCode(packet, Packet.ERR_INVALID_ETHERNET_CHECKSUM, r.getFCS(), r.getCalculated_fcs());
			}
		} else {
			Utils.setErrorCode(packet, Packet.ERR_NOT_ENOUGH_BYTES_FOR_FCS, in.available());
		}
		if (in.available() > 0) {
			Utils.setErrorCode(packet, Packet.ERR_PACKET_HAS_EXTRA_BYTES, in.available());
		}
	}

	@Override
	public boolean isValid(Packet packet) {
		return false;
	}
}
