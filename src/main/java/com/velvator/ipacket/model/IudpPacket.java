/*
 * Parses a UDP datagram that follows an IP header and computes its checksum over a pseudo header
 * plus the datagram. It then hands the stream to the application-layer parser. parse needs
 * packet.getIpPacket() set with its lengths filled, because the datagram size is the IP total
 * length minus the IP header length. isValid later compares the stored checksum with the computed
 * one.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.IPChecksum;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;
import java.io.Serializable;

public class IudpPacket implements PacketInterface, Serializable {

	public int source_port;
	public int destination_port;
	public int packet_length;
	public long checksum;
	public byte[] data; 

	public long calculated_checksum;
	public int remaining_bytes;
	
	@Override
	public final void parse(ByteInputStream in, Packet packet)
			throws IOException {
		
		packet.setIudpPacket(this);

		// E.g. an IPv4 total length of 48 with a 20-byte header gives 28 bytes: an 8-byte header
		// and 20 data bytes.
		int tcp_packet = packet.getIpPacket().getTotal_payload_length() - packet.getIpPacket().getIp_header_length();
		if (in.available() < tcp_packet) {
			
			Utils.setErrorCode(packet, Packet.ERR_NOT_ENOUGH_TCP_PACKET_LENGTH, in.available(), tcp_packet);		
			return;
		}
		//如果可获得的小于8
		if (in.available() < 8) {
			
			Utils.setErrorCode(packet, Packet.ERR_NOT_ENOUGH_TCP_HEADER_LENGTH, in.available(), 8);		
			return;
		}
		
		// The 12-byte pseudo header is followed by the datagram, header and data.
		byte[] raw = new byte[Packet.PSEUDO_TCP_HEADER_SIZE + tcp_packet];
		buildPseudoTCPHeader(packet, raw);
		// The peek copies the datagram behind the 12 pseudo-header bytes without consuming it, so
		// the header fields are still read from its start. data is also peeked, so AppL7IudpPacket
		// finds the payload right after the 8-byte header.
		in.readAhead(raw, Packet.PSEUDO_TCP_HEADER_SIZE, tcp_packet);
		
		source_port				= in.readShort();
		destination_port		= in.readShort();
		packet_length			= in.readShort();
		checksum				= in.readShort();
		// The length counts the 8 header bytes already read.
		if (packet_length > 8)
			data				= in.readAhead(packet_length - 8);
		else
			data				= new byte[0];

		// The checksum the datagram should carry, its own checksum field (at 12 + 6) left out.
		calculated_checksum = IPChecksum.calculate(raw, raw.length, 18);
		if (packet.getPcapPacket().orig_len == packet.getPcapPacket().incl_len) {
			//如果检验和不等于计算的值
			if (calculated_checksum != checksum) {
			}
		}
		
		//分析 添加tcp或 udp的应用层协议包代码
		new AppL7IudpPacket().parse(in, packet);		
	}

	@Override
	public final boolean isValid(Packet packet) {
		IudpPacket udp = packet.getIudpPacket();
		if (udp == null) {
			
			Utils.setErrorCode(packet, Packet.ERR_TCP_PACKET_IS_NULL);		
			return false;
		}
		// The checks are separate ifs, so several of them may call setErrorCode for one datagram.
		if (udp.source_port <= 0) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_SOURCE_PORT, udp.source_port);	
		}
		if (udp.destination_port <= 0) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_DESTINATION_PORT, udp.destination_port);	
		}
		if (udp.packet_length < 8 || udp.packet_length > UdpPacket.MAX_LENGTH) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_TCP_HEADER_LENGTH, udp.packet_length, UdpPacket.MAX_LENGTH);	
		}

		// A checksum of 0 means the sender computed none.
		if  (udp.checksum != 0 && udp.checksum != udp.calculated_checksum) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_HEADER_CHECKSUM, udp.checksum, udp.calculated_checksum);	
		}

		return packet.getErrorCode()==0;
	}	

	/**
	 * Fills bytes 0-11 of data in this order: source address, destination address, a zero byte,
	 * the protocol number, then the datagram length in big-endian order. E.g. a 40-byte array
	 * gives length 28, stored as 0x00 and 0x1C. Only IPv4 is filled; for other versions it prints
	 * an error and leaves those bytes untouched.
	 */
	public static final void buildPseudoTCPHeader(Packet packet, byte[] data) {
		if (packet.getIpPacket() == null) {
			System.err.println("ERROR: buildPseudoTCPHeader: packet.ipPacket == null");
		}
		else if (packet.getIpPacket().getIp_version() == PacketL4Version.IPv4)
		{
			long computed_length = data.length - Packet.PSEUDO_TCP_HEADER_SIZE;
			// create the pseudo-header to include with the segment. This here is for ip version 4
			// IPv6 pseudo-header is larger, with 16-byte addresses
			Utils.copy(data, 0, packet.getIpPacket().getSource_address(), 0, 4);
			Utils.copy(data, 4, packet.getIpPacket().getDestination_address(), 0, 4);
			data[8] = 0;
			data[9] = (byte) packet.getIpPacket().getProtocol().getNumber();
			data[10] =  (byte) ((computed_length >> 8) & 0xff);
			data[11] =  (byte) (computed_length & 0xff);
		} else {
			System.err.println("ERROR: Unimplemented version buildPseudoTCPHeader: " + packet.getIpPacket().getIp_version());
		}
		
		
	}
}
