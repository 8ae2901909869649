/*
 * Decodes a 28-byte ARP payload from the stream into public fields, recording a size mismatch on
 * the packet without stopping.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;

public class ArpPacket {

	/**
	 * The 2+2+1+1+2 header bytes plus the 6+4+6+4 address bytes add up to 28.
	 */
	public static final int ARP_PACKET_SIZE = 28;

	public int hardwareType;
	public int protocolType;
	public int HALength;
	public int PALength;
	public int operation;
	public byte[] senderHardwareAddress;
	public byte[] senderProtocolAddress;
	public byte[] targetHardwareAddress;
	public byte[] targetProtocolAddress;
	public byte[] raw;

	static final public ArpPacket parse(ByteInputStream in, Packet packet) throws IOException {
		ArpPacket p = new ArpPacket();
		// Both size checks only record an error with the available and expected counts, and
		// parsing goes on either way.
		if (in.available() < ARP_PACKET_SIZE) {
			Utils.setErrorCode(packet, Packet.ERR_LESS_PAYLOAD_BYTES_THEN_EXPECTED, in.available(), ARP_PACKET_SIZE);
		}
		if (in.available() > ARP_PACKET_SIZE) {
			Utils.setErrorCode(packet, Packet.ERR_MORE_PAYLOAD_BYTES_THEN_EXPECTED, in.available(), ARP_PACKET_SIZE);
		}
		p.raw = in.readAhead(ARP_PACKET_SIZE);

		p.hardwareType = in.readShort();
		p.protocolType = in.readShort();
		p.HALength = in.readByte();
		p.PALength = in.readByte();
		p.operation = in.readShort();
		// Address sizes are fixed at 6 and 4 bytes, whatever HALength and PALength hold.
		p.senderHardwareAddress = in.readBytes(6);
		p.senderProtocolAddress = in.readBytes(4);
		p.targetHardwareAddress = in.readBytes(6);
		p.targetProtocolAddress = in.readBytes(4);

		return p;
	}

	/**
	 * Accepts every ARP packet, since nothing is checked.
	 */
	static final public boolean isValid(Packet packet, ArpPacket arpPacket) {
		return true;
	}

}
