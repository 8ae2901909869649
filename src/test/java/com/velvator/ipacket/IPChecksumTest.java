package com.velvator.ipacket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class IPChecksumTest {

	@Test
	public void checksumOfAnIPv4Header() {
		// An IPv4 header of total length 0x73, TTL 64 and protocol 17, with checksum 0xb861 in
		// bytes 10 and 11.
		byte[] header = { 0x45, 0, 0, 0x73, 0, 0, 0x40, 0, 0x40, 0x11, (byte) 0xb8, 0x61, (byte) 0xc0, (byte) 0xa8, 0, 1,
				(byte) 0xc0, (byte) 0xa8, 0, (byte) 0xc7 };
		// the checksum field at index 10 left out
		assertEquals(0xb861, IPChecksum.calculate(header, header.length, 10));
		// summed with its checksum a header gives all ones
		assertEquals(0xffff, IPChecksum.calculate(header, header.length));
		// an odd length pads the last byte
		assertEquals(0x4500 + 0x7300, IPChecksum.calculate(new byte[] { 0x45, 0, 0x73 }, 3));
	}
}
