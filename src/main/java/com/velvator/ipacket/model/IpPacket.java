/*
 * Holds the address, length and protocol fields that both IP versions share, and chooses the
 * parser for a raw packet. parse peeks at the first four bytes and reads the version nibble. It
 * then hands the same stream, still unconsumed, to IpV4Packet.parse or IpV6Packet.parse, which
 * fill these fields through the setters.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.annotations.Descriptor;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;
import java.nio.ByteOrder;

public class IpPacket {

	/**
	 * Largest value a 16-bit length field can hold; IpV4Packet.isValid flags any total length
	 * above it.
	 */
	public static final int MAX_LENGTH = 65535;
	
	/**
	 * Stays 0 unless IpV4Packet.parse sets it; IudpPacket subtracts it from total_payload_length
	 * to size the transport segment.
	 */
	private int ip_header_length = 0;
	private PacketL4Version ip_version;
	
	@Descriptor(type= "ipaddress", label="source_address")
	private byte[] source_address;
	
	@Descriptor(type= "ipaddress", label="destination_address")
	private byte[] destination_address;
	
	/**
	 * For IPv4 this is the Total Length field, header included; for IPv6 it is the Payload Length
	 * field, header excluded.
	 */
	private int total_payload_length;
	private PacketL4Protocol protocol;
	
	public PacketL4Version getIp_version() {
		return ip_version;
	}
	public void setIp_version(PacketL4Version ip_version) {
		this.ip_version = ip_version;
	}
	public byte[] getSource_address() {
		return source_address;
	}
	public void setSource_address(byte[] source_address) {
		this.source_address = source_address;
	}
	public byte[] getDestination_address() {
		return destination_address;
	}
	public void setDestination_address(byte[] destination_address) {
		this.destination_address = destination_address;
	}


	
	public PacketL4Protocol getProtocol() {
		return protocol;
	}
	public void setProtocol(PacketL4Protocol protocol) {
		this.protocol = protocol;
	}
	public int getIp_header_length() {
		return ip_header_length;
	}
	public void setIp_header_length(int ip_header_length) {
		this.ip_header_length = ip_header_length;
	}
	public int getTotal_payload_length() {
		return total_payload_length;
	}
	public void setTotal_payload_length(int total_payload_length) {
		this.total_payload_length = total_payload_length;
	}
	
	
	/**
 　　* 根据ip的版本  决定走IPv4  还是 IPv6 的逻辑
 　　* @param in
 　　* @param packet
 　　* @return
 　　* @throws IOException
 　　*/ 
	public static IpPacket parse(ByteInputStream in, Packet packet) throws IOException {

	    //预读ip协议头的前四个字节，按大端序组成一个long
	    //先判断ipv 4 还是  ipv 6  ；只用判断前四个 bit
		byte[] mark = in.readAhead(4);
		// Peeking instead of reading leaves the bytes in place for the version parser; e.g. a
		// first byte of 0x45 shifted right by 28 within first_word leaves 4.
		long first_word = ByteInputStream.toLong(mark, 0, ByteOrder.BIG_ENDIAN); 
	
		//判断ip的版本。就是第一个字节的高四位
		int ip_version = (int) (( first_word >> 28 ) & 0xf) ;
		//如果是ipv 4
		if (ip_version == 4) {
			return IpV4Packet.parse(in, packet);
		//如果是ipv 6
		} else if (ip_version == 6) {
			return IpV6Packet.parse(in, packet);
		} else {
			//出错的信息
			Utils.setErrorCode(packet, Packet.ERR_UNKNOWN_IP_VERSION, ip_version, first_word);
		}
		// Reached only for an unknown version, so the caller gets null with the error already
		// recorded on packet.
		return null;
	}
}
