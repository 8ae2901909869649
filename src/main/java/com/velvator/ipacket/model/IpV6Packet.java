/*
 * Decodes the fixed 40-byte IPv6 header: two 32-bit words hold version, flow label, payload
 * length, next header and hop limit, and two 16-byte addresses follow. The stream then goes to TCP
 * or UDP parsing according to the next-header value. ip_header_length is never set here and stays
 * 0, so IudpPacket treats the whole payload length as the segment.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;

public class IpV6Packet extends IpPacket {

	public int ip_priority;
	public int flow_label;
	public int next_header;
	public int hop_limit;
	
	public static final IpV6Packet parse(ByteInputStream in, Packet packet) throws IOException {
		IpV6Packet ip = new IpV6Packet();
		
		packet.setIpPacket(ip);
		
		if (in.available() < 40) {
			
			Utils.setErrorCode(packet, Packet.ERR_IPv6_NOT_ENOUGH_BYTES, in.available(), 40);
			// A short stream stops parsing at once and leaves every field at its default.
			return ip;
		}
		
		long w1= (in.readUnsignedInt());
		
		ip.setIp_version(PacketL4Version.findByNumber((int)((w1 >> 28) & 0xf)));
		ip.ip_priority = (int) (((w1 >> 24 ) & 0xf) * 4);
		// Low 20 bits of the first word; e.g. 0x60012345 gives version 6 and flow label 0x12345.
		ip.flow_label = (int) (w1 & 0xfffff);
		
		long w2 = in.readUnsignedInt();
		
		ip.setTotal_payload_length((int) ((w2 >> 16) & 0xffff));
		ip.next_header = (int)((w2 >> 8) & 0xff);
		ip.hop_limit = (int)((w2) & 0xff);
		
		ip.setSource_address(in.readBytes(16));
		
		ip.setDestination_address(in.readBytes(16));
		
		// A wrong version is recorded, but parsing continues.
		if (ip.getIp_version() != PacketL4Version.IPv6) {
			
			Utils.setErrorCode(packet, Packet.ERR_IPV6_WRONG_VERSION, ip.getIp_version(), PacketL4Version.IPv6);
		}
		
		
		// The next header names the protocol of the payload.
		ip.setProtocol(PacketL4Protocol.findByNumber(ip.next_header));
		switch (ip.getProtocol()) {
			case TCP:
				new TcpPacket().parse(in, packet);
				break;
			case IUDP:
				new UdpPacket().parse(in, packet);
				break;
			// Other next-header values end parsing without an error.
			default:
				break;
		}
		
		return ip;
	}


	/**
	 * Only the first failing check sets an error; the result also reflects any errors set earlier.
	 */
	public static boolean isValid(Packet packet, IpV6Packet ipPacket) {
		if (ipPacket == null) {
			
			Utils.setErrorCode(packet, Packet.ERR_IP_PACKET_NULL);
		} else if ( ipPacket.getIp_version() != PacketL4Version.IPv6) { //version
			
			Utils.setErrorCode(packet, Packet.ERR_UNLIKELY_IP_VERSION, ipPacket.getIp_version());	
		} else if (ipPacket.getSource_address() == null) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_SOURCE_IP_ADDRESS, new Object [] {ipPacket.getSource_address()});
		} else if (ipPacket.getSource_address().length != 16) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_SOURCE_IP_ADDRESS, new Object [] {ipPacket.getSource_address()});
		} else if (ipPacket.getDestination_address() == null) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_DESTINATION_IP_ADDRESS, new Object [] {ipPacket.getDestination_address()});
		} else if (ipPacket.getDestination_address().length != 16) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_DESTINATION_IP_ADDRESS, new Object [] {ipPacket.getDestination_address()});
		}
		
		return packet.getErrorCode()==0;
	}

}
