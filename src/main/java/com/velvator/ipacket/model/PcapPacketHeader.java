/*
 * Holds one pcap record header (timestamp seconds and microseconds, original and captured lengths,
 * and raw bytes) and checks those values against fixed ranges. Each failure is written to the
 * owning Packet as an error code.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.utils.Utils;

import java.io.Serializable;

public class PcapPacketHeader implements Serializable {

	private static final long START_EPOCH = 0L;
	private static final long END_EPOCH = Long.MAX_VALUE;
	/**
	 * Upper bound for both lengths, the largest value a 16-bit length can hold.
	 */
	private static final int MAX_LENGTH = 65535;

	public int ts_sec; // epoch time in seconds from January 1, 1970
	public int ts_usec;
	public int orig_len;
	public int incl_len; // incl_len <= MAX_LENGTH
	public byte[] raw;

	
	
	
	public int getTs_sec() {
		return ts_sec;
	}




	public void setTs_sec(int ts_sec) {
		this.ts_sec = ts_sec;
	}




	public int getTs_usec() {
		return ts_usec;
	}




	public void setTs_usec(int ts_usec) {
		this.ts_usec = ts_usec;
	}




	public int getOrig_len() {
		return orig_len;
	}




	public void setOrig_len(int orig_len) {
		this.orig_len = orig_len;
	}




	public int getIncl_len() {
		return incl_len;
	}




	public void setIncl_len(int incl_len) {
		this.incl_len = incl_len;
	}




	public byte[] getRaw() {
		return raw;
	}




	public void setRaw(byte[] raw) {
		this.raw = raw;
	}




	/**
	 * A null header records one code and returns false at once; otherwise every check runs. The
	 * result is packet.getErrorCode() == 0, so codes set earlier on the same packet also fail it.
	 */
	public static final boolean isValid(Packet packet, PcapPacketHeader p) {
		if (p == null) {
			Utils.setErrorCode(packet, Packet.ERR_PCAP_HEADER_IS_NULL);
			return false;
		}
		if (p.ts_sec < START_EPOCH || p.ts_sec > END_EPOCH) {
			Utils.setErrorCode(packet, Packet.ERR_TIMESTAMP_INCONSISTENT_EPOCH, p.ts_sec, START_EPOCH, END_EPOCH);
		}
		// Both ends are inclusive, so a ts_usec of 1000000 passes.
		if (p.ts_usec < 0 || p.ts_usec > 1000000) {
			Utils.setErrorCode(packet, Packet.ERR_TIMESTAMP_INCONSISTENT_MICROSECENDS, p.ts_usec, 0, 1000000);
		}
		if (p.orig_len < 0 || p.orig_len > MAX_LENGTH) {
			Utils.setErrorCode(packet, Packet.ERR_INCONSISTENT_ORIGINAL_PACKET_LENGTH, p.orig_len, 0, MAX_LENGTH);
		}
		if (p.incl_len < 0 || p.incl_len > MAX_LENGTH) {
			Utils.setErrorCode(packet, Packet.ERR_INCONSISTENT_INCLUDED_PACKET_LENGTH, p.incl_len, 0, MAX_LENGTH);
		}
		// An orig_len below incl_len means more bytes were stored than were seen, for example orig
		// 60 with incl 64. An incl_len below orig_len is a truncated capture and passes.
		if (p.orig_len < p.incl_len) {
			Utils.setErrorCode(packet, Packet.ERR_INCONSISTENT_LENGTHS, p.orig_len, p.incl_len);
		}
		return packet.getErrorCode() == 0;
	}
}
