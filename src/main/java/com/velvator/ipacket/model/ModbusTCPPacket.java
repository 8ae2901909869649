/*
 * Reads the Modbus/TCP header fields (transaction id, protocol id, length and unit identifier) and
 * attaches them to the Packet, where ModbusPacket.parse later uses length to size the body.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;

public class ModbusTCPPacket {

	public int transactionId;
	public int protocolId;
	public int length;
	public int unitIdentifier;

	public static final int MODBUS_HEADER_SIZE = 8;				
	
	public static final ModbusTCPPacket parse(ByteInputStream in, Packet packet) throws IOException {
		/*
		 * COMMAND/DATA
		 * 
		 */
		
		ModbusTCPPacket modbusPacket = new ModbusTCPPacket();

		packet.setModbusTCPPacket(modbusPacket);
		
		// With fewer than MODBUS_HEADER_SIZE bytes, every field stays 0, which makes
		// ModbusPacket.parse see no body.
		if (in.available() < MODBUS_HEADER_SIZE) {
			Utils.setErrorCode(packet, Packet.ERR_LESS_PAYLOAD_BYTES_THEN_EXPECTED, in.available(), MODBUS_HEADER_SIZE);
			return modbusPacket;
		}
		
		modbusPacket.transactionId			= in.readShort();
		modbusPacket.protocolId				= in.readShort();
		modbusPacket.length					= in.readShort();
		modbusPacket.unitIdentifier			= in.readByte();
		
		return modbusPacket;
	}
}
