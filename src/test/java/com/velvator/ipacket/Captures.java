/*
 * Assembles test captures from the inside out: tcp, udp and arp build a payload, ipv4 wraps it in
 * a 20-byte header with its checksum, and ethernet adds the addresses and EtherType. pcap then
 * writes a global header and one record per frame in the chosen byte order. mixed fixes the
 * six-frame capture whose sizes and times the tests assert, and write stores bytes in a file.
 */
package com.velvator.ipacket;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Builds the small classic pcap captures that the tests read: Ethernet II frames carrying TCP,
 * UDP and ARP, with valid IPv4 header checksums.
 */
public class Captures {
	public static final byte[] MAC1 = { 0, 0x11, 0x22, 0x33, 0x44, 0x55 };
	public static final byte[] MAC2 = { 0, 0x11, 0x22, 0x33, 0x44, 0x66 };
	public static final byte[] MAC3 = { 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f };
	public static final byte[] IP1 = { (byte) 192, (byte) 168, 1, 1 };
	public static final byte[] IP2 = { (byte) 192, (byte) 168, 1, 2 };
	public static final byte[] IP3 = { 10, 0, 0, 3 };

	public static byte[] tcp(byte[] srcMac, byte[] dstMac, byte[] srcIp, byte[] dstIp, int srcPort, int dstPort, byte[] data) {
		ByteBuffer t = ByteBuffer.allocate(20 + data.length);
		// Sequence 1 and acknowledgment 0. 0x5018 packs a 5-word data offset with the PSH and ACK
		// flags, the window is 1024, and the last int zeroes both the checksum and the urgent
		// pointer.
		t.putShort((short) srcPort).putShort((short) dstPort).putInt(1).putInt(0);
		t.putShort((short) 0x5018).putShort((short) 1024).putInt(0).put(data);
		return ethernet(dstMac, srcMac, 0x0800, ipv4(srcIp, dstIp, 6, t.array()));
	}

	public static byte[] udp(byte[] srcMac, byte[] dstMac, byte[] srcIp, byte[] dstIp, int srcPort, int dstPort, byte[] data) {
		ByteBuffer u = ByteBuffer.allocate(8 + data.length);
		// The UDP length counts the 8-byte header plus the data; the checksum stays zero.
		u.putShort((short) srcPort).putShort((short) dstPort).putShort((short) (8 + data.length)).putShort((short) 0).put(data);
		return ethernet(dstMac, srcMac, 0x0800, ipv4(srcIp, dstIp, 17, u.array()));
	}

	public static byte[] arp(byte[] srcMac, byte[] srcIp, byte[] dstIp) {
		ByteBuffer a = ByteBuffer.allocate(28);
		// Ethernet hardware, IPv4 protocol, address sizes 6 and 4, and opcode 1 for a request. The
		// target MAC is all zeros and the frame goes to broadcast.
		a.putShort((short) 1).putShort((short) 0x0800).put((byte) 6).put((byte) 4).putShort((short) 1);
		a.put(srcMac).put(srcIp).put(new byte[6]).put(dstIp);
		return ethernet(new byte[] { -1, -1, -1, -1, -1, -1 }, srcMac, 0x0806, a.array());
	}

	public static byte[] ipv4(byte[] srcIp, byte[] dstIp, int protocol, byte[] payload) {
		ByteBuffer h = ByteBuffer.allocate(20 + payload.length);
		// 0x45 is version 4 with a 5-word header. The checksum field is written as zero, so the
		// sum below counts it as zero.
		h.put((byte) 0x45).put((byte) 0).putShort((short) (20 + payload.length)).putShort((short) 1).putShort((short) 0);
		h.put((byte) 64).put((byte) protocol).putShort((short) 0).put(srcIp).put(dstIp);
		int sum = 0;
		for (int i = 0; i < 20; i += 2) {
			sum += h.getShort(i) & 0xffff;
		}
		// One fold is enough: ten words sum to at most 0x9fff6, which folds to at most 0xffff. The
		// absolute putShort leaves the position at 20, so put(payload) follows the header.
		sum = (sum & 0xffff) + (sum >> 16);
		h.putShort(10, (short) ~sum);
		return h.put(payload).array();
	}

	public static byte[] ethernet(byte[] dstMac, byte[] srcMac, int etherType, byte[] payload) {
		return ByteBuffer.allocate(14 + payload.length).put(dstMac).put(srcMac).putShort((short) etherType).put(payload).array();
	}

	/**
	 * A capture of the frames, each stamped with the microseconds of times at the same index.
	 */
	public static byte[] pcap(ByteOrder order, int snapLen, long[] times, byte[]... frames) {
		// 65536 bytes per frame is an upper bound; only the written part is copied out below.
		ByteBuffer b = ByteBuffer.allocate(24 + 16 * frames.length + 65536 * frames.length).order(order);
		b.putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(snapLen).putInt(1);
		for (int i = 0; i < frames.length; i++) {
			int incl = Math.min(frames[i].length, snapLen);
			// incl_len is capped at snapLen while orig_len keeps the full size, so a 59-byte frame
			// at 48 keeps 48 bytes. A time of 1700000000050000 splits into 1700000000 s and 50000
			// us.
			b.putInt((int) (times[i] / 1000000)).putInt((int) (times[i] % 1000000)).putInt(incl).putInt(frames[i].length);
			b.put(frames[i], 0, incl);
		}
		byte[] bytes = new byte[b.position()];
		b.flip().get(bytes);
		return bytes;
	}

	/**
	 * Six frames between three hosts, half a second apart: TCP to and from HTTP port 80, UDP both
	 * ways and one ARP request.
	 */
	public static byte[] mixed(ByteOrder order, int snapLen) {
		// The gaps alternate 250000 and 750000 us. The frames are 59, 56, 46, 42, 58 and 44 bytes,
		// 305 in all.
		long[] times = { 1700000000050000L, 1700000000300000L, 1700000001050000L, 1700000001300000L,
				1700000002050000L, 1700000002300000L };
		return pcap(order, snapLen, times,
				tcp(MAC1, MAC2, IP1, IP2, 51000, 80, "GET /".getBytes()),
				tcp(MAC2, MAC1, IP2, IP1, 80, 51000, "OK".getBytes()),
				udp(MAC1, MAC3, IP1, IP3, 5000, 5001, "abcd".getBytes()),
				arp(MAC3, IP3, IP1),
				tcp(MAC1, MAC2, IP1, IP2, 51000, 80, "more".getBytes()),
				udp(MAC3, MAC1, IP3, IP1, 5001, 5000, "ok".getBytes()));
	}

	public static File write(File dir, String name, byte[] bytes) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), bytes);
		return file;
	}
}
