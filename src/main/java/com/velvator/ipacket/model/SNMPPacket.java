/*
 * Classifies a UDP datagram as an SNMP request or response by comparing its ports with 161. parse
 * returns a new instance with default fields and reads nothing from the stream.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;

import java.io.IOException;

public class SNMPPacket {
	public int FCS;
	public int calculatedFCS;
	public byte[] data;

	public static final SNMPPacket parse(ByteInputStream in, Packet packet) throws IOException {
		SNMPPacket p = new SNMPPacket();
		return p;
	}

	public static final boolean isValid(Packet packet, ModbusPacket p) {
		return true;
	}

	/**
	 * Dereferences getUdpPacket(), so call it only after a UDP packet has been set on the Packet.
	 */
	public static final boolean isRequest(Packet packet) {
		return packet.getUdpPacket().destination_port == PacketL7Protocol.SNMP.getPort();
	}

	public static final boolean isResponse(Packet packet) {
		return packet.getUdpPacket().source_port == PacketL7Protocol.SNMP.getPort();
	}
}
