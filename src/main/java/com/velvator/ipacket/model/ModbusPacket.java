/*
 * Decodes the Modbus function code and its fields from the bytes after the Modbus/TCP header.
 * parse must run after ModbusTCPPacket.parse and after the TCP layer is set on the Packet. It
 * sizes the body from the header's length field and tells a request from a response by comparing
 * the TCP ports with the MODBUS protocol port. Each function code decides which public fields are
 * filled; fields for other codes keep their defaults.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;

public class ModbusPacket {

	public static final int DEFAULT_MODBUS_PORT = 502;			

	/**
	 * Function codes matched against the first body byte; codes that share a layout share a case
	 * in parse.
	 */
	public static final int ReadCoil = 1;
	public static final int ReadDiscreteInput = 2;
	public static final int ReadHoldingRegisters = 3;
	public static final int ReadInputRegisters = 4;
	public static final int WriteSingleCoil = 5;
	public static final int WriteSingleHoldingRegister = 6;
	public static final int WriteMultipleCoils = 15;
	public static final int WriteMultipleHoldingRegisters = 16;

	public static final int IllegalFunction = 01;  		// Modbus function code is not supported by master
	public static final int IllegalDataAddress =  02; 	// Modbus data address is not valid in slave 
	public static final int IllegalDataValue = 03;     	// Value is not accepted by slave
	public static final int SlaveDeviceFailure = 04;   	// Unrecoverable error occurred while slave was attempting to perform requested action
	public static final int SlaveDeviceBusy = 06; 	 	// Slave is engaged in processing a long-duration command
	public static final int GatewayPathUnavailable = 10;//  Specialized for Modbus gateways. Indicates a misconfigured gateway
	public static final int GatewayTargetDeviceFailedToRespond = 11; // Specialized for Modbus gateways.Sent when slave fails to respond.

	//might be byte
	public int slaveDevice;
	public int functionCode;
	public int startingAddress;
	public int numberOfItemsRequested;
	public int numberOfDataItems;
	public int responseValues[];
	public int addressToWrite;
	public int valueToWrite;
	public int addressWritten;
	public int valueWritten;
	public int firstAddressToWrite;
	public int numberToWrite;
	public int numberOfBytesToWrite;
	public byte valuesToWrite[];
	public int firstAddressWritten;
	public int numberWritten;
	public int FCS;
	public int CalculatedFCS;

	public byte data[];
	
	public static final ModbusPacket parse(ByteInputStream in, Packet packet) throws IOException {
		/*
		 * COMMAND/DATA
		 * 
		 */
		ModbusTCPPacket modbusTCPPacket = packet.getModbusTCPPacket();
		// The length field counts the unit identifier that ModbusTCPPacket.parse already read, so
		// the body is one byte shorter. E.g. length 6 leaves 5 bytes, exactly a function code plus
		// two 16-bit words. A missing header gives 0.
		int data_length = modbusTCPPacket==null?0: modbusTCPPacket.length - 1;
		
		ModbusPacket modbusPacket = new ModbusPacket();
		packet.setModbusPacket(modbusPacket);
		if (data_length<=0) {
			Utils.setErrorCode(packet, Packet.ERR_LESS_PAYLOAD_BYTES_THEN_EXPECTED, in.available(), data_length);
			return modbusPacket;
		}
		
		// Extra bytes only record an error and parsing goes on; too few bytes stop it below.
		if (in.available() > data_length) {
			Utils.setErrorCode(packet, Packet.ERR_MORE_PAYLOAD_BYTES_THEN_EXPECTED, in.available(), data_length);			
		}

		if (in.available() < data_length) {
			Utils.setErrorCode(packet, Packet.ERR_LESS_PAYLOAD_BYTES_THEN_EXPECTED, in.available(), data_length);
			return modbusPacket;
		}

		// The peek keeps a raw copy of the whole body while the reads below consume it field by
		// field.
		modbusPacket.data = in.readAhead(data_length);
		modbusPacket.functionCode = in.readByte();
		// This relies on packet.getTcpPacket() being set. A packet whose destination port matches
		// is taken as a request even if its source port matches too.
		if (ModbusPacket.isRequest(packet)) {
			switch (modbusPacket.functionCode ) {
			case ReadCoil:
			case ReadDiscreteInput:
				modbusPacket.startingAddress					= in.readShort();
				modbusPacket.numberOfItemsRequested				= in.readShort();
				break;
			case ReadHoldingRegisters:
			case ReadInputRegisters:
				modbusPacket.startingAddress					= in.readShort();
				modbusPacket.numberOfItemsRequested				= in.readShort();
				break;
			case WriteSingleCoil:
			case WriteSingleHoldingRegister: 
				modbusPacket.addressToWrite						= in.readShort();
				modbusPacket.valueToWrite						= in.readShort();
				break;
			case WriteMultipleCoils:
			case WriteMultipleHoldingRegisters: 
				modbusPacket.firstAddressToWrite				= in.readShort();
				modbusPacket.numberToWrite						= in.readShort();
				modbusPacket.numberOfBytesToWrite				= in.readByte();
				// The byte count is checked against what remains, so readBytes is called only when
				// the stream holds that many bytes.
				if (modbusPacket.numberOfBytesToWrite >= 0 && in.available() >= modbusPacket.numberOfBytesToWrite) {
					modbusPacket.valuesToWrite					= in.readBytes(modbusPacket.numberOfBytesToWrite);
				} else{
					Utils.setErrorCode(packet, Packet.ERR_NOT_ENOUGH_BYTES_FOR_MODBUS_PACKET, in.available(), modbusPacket.numberOfBytesToWrite);
				}
				break;
			default:
				Utils.setErrorCode(packet, Packet.ERR_UNKNOWN_MODBUS_FUNCTION_CODE, modbusPacket.functionCode);
			}
			// A trailing two-byte value goes into FCS only when at least two bytes remain.
			if (in.available() >= 2) {
				modbusPacket.FCS = in.readShort();
			}
		} else if (ModbusPacket.isResponse(packet)) {
			switch (modbusPacket.functionCode ) {
			case ReadCoil:
			case ReadDiscreteInput: {
				modbusPacket.numberOfDataItems	= in.readByte();
				// The field is the byte count of the coil or input bits that follow.
				int data_count = modbusPacket.numberOfDataItems;
				if (data_count >= 0 && in.available() >= data_count) {
					// Replaces the raw body copy in data with just the returned bit bytes.
					modbusPacket.data				= in.readBytes(data_count);
				} else {
					Utils.setErrorCode(packet, Packet.ERR_NOT_ENOUGH_BYTES_FOR_MODBUS_PACKET, in.available(), data_count);
				}
				break;
			}
			case ReadHoldingRegisters:
			case ReadInputRegisters:
				// Byte count of the register values that follow; e.g. 4 means two 16-bit
				// registers.
				modbusPacket.numberOfDataItems							= in.readByte();
				if (modbusPacket.numberOfDataItems >= 0 && in.available() >= modbusPacket.numberOfDataItems) {
					modbusPacket.data										= in.readBytes(modbusPacket.numberOfDataItems);
				} else {
					Utils.setErrorCode(packet, Packet.ERR_NOT_ENOUGH_BYTES_FOR_MODBUS_PACKET, in.available(), modbusPacket.numberOfDataItems);
				}
				break;
			case WriteSingleCoil:
			case WriteSingleHoldingRegister: 
				modbusPacket.addressWritten								= in.readShort();
				modbusPacket.valueWritten							= in.readShort();
				break;
			case WriteMultipleCoils:
			case WriteMultipleHoldingRegisters: 
				modbusPacket.firstAddressWritten					= in.readShort();
				// The response echoes the starting address and quantity from the request.
				modbusPacket.numberWritten							= in.readShort();
				break;
			default:
				Utils.setErrorCode(packet, Packet.ERR_UNKNOWN_MODBUS_FUNCTION_CODE, modbusPacket.functionCode);
			}
			if (in.available() >= 2) {
				modbusPacket.FCS = in.readShort();
			}
		} else {
			// Neither port equals the Modbus port, so nothing past the function code is decoded.
			Utils.setErrorCode(packet, Packet.ERR_UNKNOWN_IF_MODBUS_REQUEST_OR_RESPONSE, 
					packet.getTcpPacket().getDestinationPort(), packet.getTcpPacket().getSourcePort());
		}
		return modbusPacket;
	}
	
	public static final boolean isRequest(Packet packet) {
		return packet.getTcpPacket().getDestinationPort() == PacketL7Protocol.MODBUS.getPort();
	}
	
	public static final boolean isResponse(Packet packet) {
		return packet.getTcpPacket().getSourcePort() == PacketL7Protocol.MODBUS.getPort();
	}

	public static final boolean isValid(Packet packet, ModbusPacket modbusPacket) {
		return true;
	}
}
