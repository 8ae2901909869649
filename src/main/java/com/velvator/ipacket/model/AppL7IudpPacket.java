/*
 * Hands an iudp packet's payload to an application-layer parser chosen by port. The source port is
 * looked up first, and the destination port only when the source maps to UNKNOWN.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;

import java.io.IOException;

public class AppL7IudpPacket implements PacketInterface {

	public final void parse(ByteInputStream in, Packet packet) throws IOException {
		// Without a packet or its iudp header nothing is read, and only a console message is
		// printed.
		if (packet == null || packet.getIudpPacket() == null) {
			System.out.println("AppL7Protocol: no iudp packet found: ");
			return;
		}
		PacketL7Protocol protocol = PacketL7Protocol.findByPort(packet.getIudpPacket().source_port);
		if (protocol != PacketL7Protocol.UNKNOWN) {
			switch (protocol) {
			case MODBUS:
				// MODBUS reads the ModbusTCPPacket part first, then ModbusPacket, from the same
				// stream.
				ModbusTCPPacket.parse(in, packet);
				ModbusPacket.parse(in, packet);
				break;
			case SNMP:
				SNMPPacket.parse(in, packet);
				break;
			}
		} else {
			protocol = PacketL7Protocol.findByPort(packet.getIudpPacket().destination_port);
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
