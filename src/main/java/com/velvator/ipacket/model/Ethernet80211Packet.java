package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.annotations.Descriptor;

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

		readFrameControl(in);
		addr1 = in.readBytes(6);
		addr2 = in.readBytes(6);
		addr3 = in.readBytes(6);
		controlSequence = in.readShort(ByteOrder.LITTLE_ENDIAN);
		// Only a frame with both To DS and From DS set carries a fourth address.
		if ((controlFlags & 0x03) == 0x03) {
			addr4 = in.readBytes(6);
		}
		// The frame body runs up to the FCS in the last 4 bytes.
		if (in.available() > 4) {
			in.readBytes(in.available() - 4);
		}

		readFCS(in, packet);
	}

	/**
	 * Reads the little-endian frame control and duration: version in bits 0-1, type in bits 2-3,
	 * subtype in bits 4-7, flags in the high byte.
	 */
	protected final void readFrameControl(ByteInputStream in) throws IOException {
		int frameControl = in.readShort(ByteOrder.LITTLE_ENDIAN);
		protocolVersion = (byte) (frameControl & 0x03);
		protocolType = (byte) ((frameControl >> 2) & 0x03);
		protocolSubtype = (byte) ((frameControl >> 4) & 0x0f);
		controlFlags = (short) ((frameControl >> 8) & 0xff);
		durationId = in.readShort(ByteOrder.LITTLE_ENDIAN);
	}

	@Override
	public boolean isValid(Packet packet) {
		return false;
	}
}
