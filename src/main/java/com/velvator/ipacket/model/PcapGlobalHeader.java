/*
 * Carries the fields of a pcap file's global header, plus the raw bytes, file name and byte order,
 * and checks the fields against fixed limits. Each failed check is recorded as an error code on
 * the owning Packet.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.annotations.Descriptor;
import com.velvator.ipacket.utils.Utils;

import java.io.Serializable;
import java.nio.ByteOrder;

public class PcapGlobalHeader implements Serializable {
	
	@Descriptor(label = "magic number", description = "magic number") public long magic;
	public int major;
	public int minor;
	public int thiszone;
	public int sigfigs;
	public int snapLen;
	public int network;
	public byte[] raw;

	public String filename;
	public ByteOrder order;
	
	/**
	 * Only a null header stops early; every other failing check calls setErrorCode and the checks
	 * continue. The result is read from packet.getErrorCode(), so an error set on the packet
	 * before this call also makes it return false.
	 */
	public static boolean isValid(Packet packet) {
		PcapGlobalHeader p = packet.getHeader();
		if (p == null) {
			Utils.setErrorCode(packet, Packet.ERR_GLOBAL_HEADER_IS_NULL);
			return false;
		}
		if (!Packet.magic.contains(p.magic)) {
			Utils.setErrorCode(packet, Packet.ERR_UNKNOWN_MAGIC_NUMBER, p.magic);
		}

		if (p.major != 2) {
			Utils.setErrorCode(packet, Packet.ERR_UNKNOWN_MAJOR_NUMBER, p.major);
		}

		if (p.minor > 10 || p.minor < 0) {
			Utils.setErrorCode(packet, Packet.ERR_UNKNOWN_MINOR_NUMBER, p.minor);
		}

		if (p.thiszone != 0) {
			Utils.setErrorCode(packet, Packet.ERR_UNKNOWN_THISZONE, p.thiszone);
		}

		if (p.snapLen < 0) {
			Utils.setErrorCode(packet, Packet.ERR_UNKNOWN_SNAPLEN, p.snapLen);
		}

		if (p.network < 0) {
			Utils.setErrorCode(packet, Packet.ERR_UNKNOWN_LINKTYPE, p.network);
		}

		return packet.getErrorCode() == 0;
	}
}
