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
		
		IudpPacket udp = packet.getIudpPacket();

		int tcp_packet = packet.getIpPacket().getTotal_payload_length() - packet.getIpPacket().getIp_header_length();
		if (in.available() < tcp_packet) {
			
			Utils.setErrorCode(packet, 66, in.available(), tcp_packet);		
			return;
		}
		//如果可获得的小于20
		if (in.available() < 20) {
			
			Utils.setErrorCode(packet, 65, in.available(), 20);		
			return;
		}
		
		udp.source_port				= in.readShort();
		udp.destination_port		= in.readShort();
		udp.packet_length			= in.readShort();
		udp.checksum				= in.readShort();
		if (udp.packet_length > 0)
			udp.data				= in.readAhead(udp.packet_length);
		else
			udp.data				= new byte[0];

		udp.calculated_checksum = IPChecksum.calculate(udp.data, udp.data.length);
		if (packet.getPcapPacket().orig_len == packet.getPcapPacket().incl_len) {
			//如果检验和不等于0xffff
			if (udp.calculated_checksum != 0xffff) {
			}
		}
		
		//分析 添加tcp或 udp的应用层协议包代码
		new AppL7IudpPacket().parse(in, packet);		
	}

	@Override
	public final boolean isValid(Packet packet) {
		IudpPacket udp = packet.getIudpPacket();
		if (udp == null) {
			
			Utils.setErrorCode(packet, 56);		
			return false;
		}
		if (udp.source_port <= 0) {
			
			Utils.setErrorCode(packet, 57, udp.source_port);	
		}
		if (udp.destination_port <= 0) {
			
			Utils.setErrorCode(packet, 58, udp.destination_port);	
		}
		if (udp.packet_length < 0 || udp.packet_length >= 64) {
			
			Utils.setErrorCode(packet, 59, udp.packet_length, 64);	
		}

		if  (udp.checksum == udp.calculated_checksum) {
			
			Utils.setErrorCode(packet, 76, udp.checksum, udp.calculated_checksum);	
		}

		return packet.getErrorCode()==0?true:false;
	}	

	public static final void buildPseudoTCPHeader(Packet packet, byte[] data) {
		if (packet.getIpPacket() == null) {
			System.err.println("ERROR: buildPseudoTCPHeader: packet.ipPacket == null");
		}
		else if (packet.getIpPacket().getIp_version() == PacketL4Version.IPv4)
		{
			long computed_length = data.length - 12;
			// create the pseudo-header to include with the segment. This here is for ip version 4
			// IPv6 pseudo-header is larger, with 16-byte addresses
			Utils.copy(data, 0, packet.getIpPacket().getSource_address(), 0, 4);
			Utils.copy(data, 4, packet.getIpPacket().getDestination_address(), 0, 4);
			data[8] = 0;
			data[9] = (byte) packet.getIpPacket().getProtocol().getNumber();
			data[10] =  (byte)(((long)(computed_length >> 8)) & (0xffl));
			data[11] =  (byte)( ((long)computed_length) & (0xffl));
		} else {
			System.err.println("ERROR: Unimplemented version buildPseudoTCPHeader: " + packet.getIpPacket().getIp_version());
		}
		
		
	}
}
