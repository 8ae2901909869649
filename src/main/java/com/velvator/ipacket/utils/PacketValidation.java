/*
 * Checks a parsed packet one layer at a time. The checks written here record problems through
 * Utils.setErrorCode, and the only exception thrown here is for a null packet. isValid runs the
 * PCAP global and record header checks, then the Ethernet header check. For an IPv4 or IPv6
 * EtherType it then runs the matching IP check, plus a TCP check when a TCP layer exists.
 */
package com.velvator.ipacket.utils;

import com.velvator.ipacket.model.EthernetPacket;
import com.velvator.ipacket.model.IpV4Packet;
import com.velvator.ipacket.model.IpV6Packet;
import com.velvator.ipacket.model.Packet;
import com.velvator.ipacket.model.PacketL4Version;
import com.velvator.ipacket.model.PcapGlobalHeader;
import com.velvator.ipacket.model.PcapNGBlock;
import com.velvator.ipacket.model.PcapPacketHeader;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Packet validation
 */
public class PacketValidation implements Serializable {
	/**
	 * SimpleDateFormat is not thread-safe; this shared instance should only be parsed from one
	 * thread at a time. Its month names are English in any default locale.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm:ss.SSS zzz", Locale.ENGLISH);
	/**
	 * Epoch bounds in milliseconds. endEpoch must be declared after sdf: static fields initialise
	 * in order, and a null sdf would make toEpoch fall back to 0.
	 */
	public static final long startEpoch = 0;
	public static final long endEpoch = toEpoch("Jan 01 2050 00:00:00.000 UTC");
	/**
	 * 65535, the largest value of an unsigned 16-bit field.
	 */
	public static final int MAX_LENGTH = 0x0000FFFF;

	public static void isValid(Packet p) throws Exception {
		if (p == null) {
			throw new Exception("Packet is null");
		}
		// Header checks run before the Ethernet ones, in layer order.
		PcapGlobalHeader.isValid(p);
		PcapPacketHeader.isValid(p, p.getPcapPacket());

		isValidEthernetHeader(p, p.getEthernetPacket());
		isValidEthernetPacket(p);
	}

	public static void isValidEthernetHeader(Packet packet, EthernetPacket p) {
		if (p == null) {
			Utils.setErrorCode(packet, Packet.ERR_ETHERNET_HEADER_IS_NULL);
			return;
		}

		p.isValid(packet);
	}

	public static final void isValidEthernetPacket(Packet packet) {
		// a missing ethernet header is already reported by isValidEthernetHeader; an 802.11 frame
		// has no EtherType
		if (packet.getEthernetPacket() == null || packet.getEthernetPacket().getEtherType() == null) {
			return;
		}
		switch (packet.getEthernetPacket().getEtherType()) {
		case ET_IPv4:
		case ET_IPv6:
			if (packet.getIpPacket() == null) {
				Utils.setErrorCode(packet, Packet.ERR_IP_PACKET_NULL);
			} else if (packet.getIpPacket().getIp_version() == PacketL4Version.IPv4) {
				IpV4Packet.isValid(packet, (IpV4Packet) packet.getIpPacket());
				if (packet.getTcpPacket() != null) {
					packet.getTcpPacket().isValid(packet);
				}
			} else if (packet.getIpPacket().getIp_version() == PacketL4Version.IPv6) {
				IpV6Packet.isValid(packet, (IpV6Packet) packet.getIpPacket());
				if (packet.getTcpPacket() != null) {
					packet.getTcpPacket().isValid(packet);
				}
			} else {
				// Any other version records an error that carries the version value.
				Utils.setErrorCode(packet, Packet.ERR_UNKNOWN_IP_VERSION, packet.getIpPacket().getIp_version());
			}
			break;
		default:
			break;
		}
	}

	public static boolean isValid(Packet packet, PcapNGBlock p) {
		if (p == null) {
			Utils.setErrorCode(packet, Packet.ERR_TCP_PACKET_IS_NULL);
			return false;
		}
		return true;
	}

	/**
	 * Returns milliseconds since the epoch. When the string does not match the pattern, it prints
	 * the stack trace and returns 0.
	 */
	public static long toEpoch(String datestr) {
		try {
			return sdf.parse(datestr).getTime();
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}
}
