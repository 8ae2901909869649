/*
 * Picks the application-layer parser for a TCP segment by port. A known source port wins, and
 * otherwise the destination port decides.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;

import java.io.IOException;

public class AppL7TcpPacket implements PacketInterface {

	public final void parse(ByteInputStream in, Packet packet) throws IOException {
		if (packet == null || packet.getTcpPacket() == null) {
			System.out.println("AppL7Protocol: no tcp packet found: ");
			return;
		}
		// Any protocol without a case, including UNKNOWN, leaves the stream unread.
		PacketL7Protocol protocol = PacketL7Protocol.findByPort(packet.getTcpPacket().getSourcePort());
		if (protocol != PacketL7Protocol.UNKNOWN) {
			switch (protocol) {
			case MODBUS:
				// Both Modbus parsers share one stream, so the ModbusTCPPacket part must be read
				// before ModbusPacket.
				ModbusTCPPacket.parse(in, packet);
				ModbusPacket.parse(in, packet);
				break;
			case SNMP:
				SNMPPacket.parse(in, packet);
				break;
			}
		} else {
			protocol = PacketL7Protocol.findByPort(packet.getTcpPacket().getDestinationPort());
			switch (protocol) {
			case MODBUS:
				ModbusTCPPacket.parse(in, packet);
				ModbusPacket.parse(in, packet);
				break;
			case SNMP:
				SNMPPacket.parse(in, packet);
				break;
			}
		}
	}

	@Override
	public final boolean isValid(Packet packet) {
		return true;
	}

}
