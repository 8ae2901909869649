/*
 * Computes the 16-bit ones'-complement sum used by IP headers, reading the data as big-endian
 * words. One form returns the folded sum, the other skips one word and returns its complement.
 */
package com.velvator.ipacket;

import java.nio.ByteOrder;

public class IPChecksum {

	/**
	 * Returns the sum without complementing it. An odd final byte is treated as a high byte, so
	 * {0x01,0x02,0x03} sums to 0x0102+0x0300 = 0x0402.
	 */
	public static final long calculate(byte[] bytes, int size) {
		int i;
		int sum = 0;

		for (i = 0; i < size - 1; i += 2) {
			int word = ByteInputStream.toShort(bytes, i, ByteOrder.BIG_ENDIAN);
			sum += word;
		}
		if(size % 2 == 1) {
            sum += (bytes[i] << 8) & 0xFF00;
		}
		// Folds carries back in: 0x4500+0xFFFF = 0x144FF becomes 0x44FF+0x1 = 0x4500.
		while ((sum >> 16) != 0) {
			sum = (sum & 0xFFFF) + ((sum >> 16) & 0xFFFF);
		}
		return sum & 0xFFFF;
	}
	
	
	/**
	 * The word starting at checksumIndex is left out, because i only takes even values, and an odd
	 * index excludes nothing. Continuing the example above, the complement of 0x4500 is 0xBAFF.
	 */
	public static final long calculate(byte[] bytes, int size, int checksumIndex) {
		int i;
		int sum = 0;

		for (i = 0; i < size - 1; i += 2) {
			int word = ByteInputStream.toShort(bytes, i, ByteOrder.BIG_ENDIAN);
			if(i != checksumIndex) {
				sum += word;
			}
		}
		if(size % 2 == 1) {
			sum = sum + ((bytes[i] << 8) & 0xFF00);
		}
		while ((sum >> 16) != 0) {
			sum = (sum & 0xFFFF) + ((sum >> 16) & 0xFFFF);
		}
		sum = ~sum & 0xFFFF;
		return sum & 0xFFFF;
	}



}
