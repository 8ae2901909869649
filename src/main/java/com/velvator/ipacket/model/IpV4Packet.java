/*
 * Decodes an IPv4 header from the stream and computes its header checksum, then passes the rest of
 * the stream to the TCP or UDP parser chosen by the protocol field. parse attaches the new object
 * to the Packet before reading anything, so later layers reach it through packet.getIpPacket().
 * Problems are recorded with Utils.setErrorCode rather than thrown, and parsing mostly continues
 * after them. isValid checks a header that has already been parsed and reports whether the Packet
 * holds no error code.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.IPChecksum;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;

public class IpV4Packet extends IpPacket {

	public int type_of_service;
	public int identification;
	public int ip_flags;
	public int fragment_offset;
	public int time_to_live;
	public int header_checksum;
	public byte[] ip_options;  
	/**
	 * Computed by IPChecksum over the raw header bytes, skipping offset 10 where the received
	 * checksum sits; compared with header_checksum after the fields are read.
	 */
	public long calculated_header_checksum;
	
	public static final IpV4Packet parse(ByteInputStream in, Packet packet) throws IOException {
		
		IpV4Packet ip = new IpV4Packet();
		
		// Attached before any check, so the packet carries this object even when parsing stops
		// early.
		packet.setIpPacket(ip);
		
		if (in.available() < Packet.MINIMUM_IP_HEADER_LENGTH) {
			
			Utils.setErrorCode(packet, Packet.ERR_NOT_ENOUGH_HEADER_BYTES, in.available(), Packet.MINIMUM_IP_HEADER_LENGTH);
		}
		
		byte[] first_byte = in.readAhead(1);
		
		// IHL comes from a one-byte peek so that the whole header can be peeked next; e.g. 0x46
		// gives 6 words, 24 bytes.
		int header_length 	=  ((first_byte [0] & 0xf ) * 4);//头部长度，单位是4个字节
		
		//计算checksum  
		byte[] header = in.readAhead(header_length);
		
		//在读ip头的时候就计算校验和
		ip.calculated_header_checksum = IPChecksum.calculate(header, header.length, 10);
		
		// The peeks above leave the stream at the start of the header, so field-by-field reading
		// begins again at byte 0.
		int version_and_ihl = in.readByte();
		
		//ip格式的版本号
		ip.setIp_version(PacketL4Version.findByNumber((version_and_ihl >> 4) & 0xf));
		
		//头部长度 单位是32位字，字即4个字节，所以为4的倍数
		ip.setIp_header_length( (version_and_ihl & 0xf) * 4);
		
		//服务类型
		ip.type_of_service			= in.readByte(); 
		
		//包总长度，可以包括下面tcp 所有的字节 取出来是两个字节
		ip.setTotal_payload_length(in.readShort());

		//ip头长度小于20时按20处理
		if (ip.getIp_header_length() < Packet.MINIMUM_IP_HEADER_LENGTH) {
			// Only header_length, which sizes the options and payload, is raised; the stored IHL
			// keeps its value for isValid to flag.
			header_length = Packet.MINIMUM_IP_HEADER_LENGTH;
		}
		
		//身份标识
		ip.identification 			= in.readShort();
		
		int flags_and_offset 		= in.readShort();
		// E.g. 0x4000 gives flags 2 (binary 010) and fragment offset 0.
		ip.ip_flags 		= (flags_and_offset >> 13) & 0x7;//前三位为标识
		
		//低13位为分段偏移
		ip.fragment_offset	= flags_and_offset & 0x1fff;//13bit 0001 1111 1111 1111
		
		ip.time_to_live				= in.readByte();
		
		ip.setProtocol(PacketL4Protocol.findByNumber(in.readByte()));
		
		ip.header_checksum			= in.readShort();
		
		ip.setSource_address(in.readBytes(4));
		
		ip.setDestination_address(in.readBytes(4));

		//ip头部长度的可选字段的长度
		int option_length = header_length - Packet.MINIMUM_IP_HEADER_LENGTH;
		// Options are read only when the stream holds all of them; otherwise the stream stays
		// right after the 20 fixed bytes.
		if (option_length > 0 && option_length <= in.available())
		{
			//取的是option 这个字段的 byte数组
			ip.ip_options = in.readBytes(option_length);
		}
		
		//ip中的其余 的长度，除去了ip头的长度，就是字节的长度
		int payload_length = (ip.getTotal_payload_length() - header_length);
		// E.g. a total length of 60 with a 20-byte header expects 40 more bytes; fewer only
		// records an error, and parsing goes on.
		if ( in.available() < payload_length)
		{
			Utils.setErrorCode(packet, Packet.ERR_IPV4_INCONSISTENT_PACKET_LENGTH, 
					in.available(), ip.getTotal_payload_length(), ip.getIp_header_length());					
		}
		
		//校验是否合法
		if (ip.calculated_header_checksum != ip.header_checksum) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_IP_HEADER_CHECKSUM, 
				ip.calculated_header_checksum , ip.header_checksum);	
		}
		
		// A header that fills the whole stated length leaves no transport segment to parse.
		if ( header_length >= ip.getTotal_payload_length()) {
			
			return ip;
		}
		
		//在这里根据 上述的封装协议 走下一层解析
		//进行选择 是tcp 还是 udp 还是 icm等 用一个 switch 判断
		//暂时只是研究 tcp 和udp 和icmp
		switch (ip.getProtocol()) {
			// Each layer-4 parser reads from the current stream position, right after the header
			// and any options read.
			case TCP:
				new TcpPacket().parse(in, packet);
				break;
			case IUDP:
				new UdpPacket().parse(in, packet);
				break;
			// ICMP is accepted but not decoded further.
			case ICMP:
				break;
			default:
				Utils.setErrorCode(packet, Packet.ERR_UNHANDLED_LEVEL_4_PROTOCOL,
						ip.getProtocol().getNumber(), ip.getProtocol().getNumber());				
				break;
		}
		return ip;		
	}

	/**
	 * The checks form an else-if chain, so at most one error is set here. The result is false
	 * whenever the packet holds any error code, including errors set during parse.
	 */
	public static boolean isValid(Packet packet, IpV4Packet ipPacket) {
		if (ipPacket == null) {
			
			Utils.setErrorCode(packet, Packet.ERR_IP_PACKET_NULL);
		} else if (ipPacket.getIp_version() != PacketL4Version.IPv4) { //version
			
			Utils.setErrorCode(packet, Packet.ERR_UNLIKELY_IP_VERSION, ipPacket.getIp_version());	
		} else if ( ipPacket.getIp_header_length() < Packet.MINIMUM_IP_HEADER_LENGTH ) {  //IHL < 5
			
			Utils.setErrorCode(packet, Packet.ERR_IPV4_WRONG_HEADER_LENGTH, ipPacket.getIp_header_length(), Packet.MINIMUM_IP_HEADER_LENGTH);
		} else if ( ipPacket.getIp_header_length() > Packet.MAXIMUM_IP_HEADER_LENGTH ) { // IHL > 15
			
			Utils.setErrorCode(packet, Packet.ERR_IPV4_WRONG_HEADER_LENGTH, ipPacket.getIp_header_length(), Packet.MAXIMUM_IP_HEADER_LENGTH );
		} else if ( ipPacket.getIp_header_length() > ipPacket.getTotal_payload_length()) { // IHL > Total Length
			
			Utils.setErrorCode(packet, Packet.ERR_IPV4_INCONSISTENT_HEADER_LENGTH, ipPacket.getIp_header_length(), ipPacket.getTotal_payload_length());
		} else if (ipPacket.getSource_address() == null) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_SOURCE_IP_ADDRESS, new Object [] {ipPacket.getSource_address()});
		} else if (ipPacket.getSource_address().length != 4) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_SOURCE_IP_ADDRESS, new Object [] {ipPacket.getSource_address()});
		} else if (ipPacket.getDestination_address() == null) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_DESTINATION_IP_ADDRESS, new Object [] {ipPacket.getDestination_address()});
		} else if (ipPacket.getDestination_address().length != 4) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_DESTINATION_IP_ADDRESS, new Object [] {ipPacket.getDestination_address()});
		} else if (!((ipPacket.type_of_service & 0x3 )== 0) ) {
			//取后两位 和0 比较 
			Utils.setErrorCode(packet, Packet.ERR_INVALID_TYPE_OF_SERVICE, ipPacket.type_of_service);
		} else if (ipPacket.getTotal_payload_length() < 0 ) {//Total Length 必须大于等于 0
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_IP_TOTAL_LENGTH, ipPacket.getTotal_payload_length() );
		} else if (ipPacket.getTotal_payload_length() > MAX_LENGTH ) {//Total Length 必须不大于0xffff
			
			Utils.setErrorCode(packet, Packet.ERR_LARGE_IP_TOTAL_LENGTH, 
					ipPacket.getTotal_payload_length(), MAX_LENGTH );
		} else if (ipPacket.getTotal_payload_length() > 1500 ) {//Total Length above the Ethernet MTU of 1500 is improbable
			
			Utils.setErrorCode(packet, Packet.ERR_IMPROBABLE_IP_TOTAL_LENGTH, 
					ipPacket.getTotal_payload_length(), 1500 );
		} else if (ipPacket.getProtocol() == null  || ipPacket.getProtocol().getNumber() < 0 || ipPacket.getProtocol().getNumber() > 255) {
			
			Utils.setErrorCode(packet, Packet.ERR_INVALID_IP_PROTOCOL, ipPacket.getProtocol(), 255 );
		}
		
		return packet.getErrorCode()==0;
	}

}
