/*
 * Checks PacketPrinter's formats on packets from a capture built in memory: the one-line row and
 * short formats, and a details format. The details format lists each layer's fields with their
 * values and, for a packet read with an error, dumps its bytes in hex. Each test prints into a
 * byte buffer and matches the resulting text.
 */
package com.velvator.ipacket.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvator.ipacket.Captures;
import com.velvator.ipacket.PcapReader;
import com.velvator.ipacket.model.Packet;
import com.velvator.ipacket.model.PcapGlobalHeader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PacketPrinterTest {
	private PcapGlobalHeader header;
	private List<Packet> packets;

	/**
	 * This runs before every test, so each test gets fresh packets and a fresh header, even after
	 * a test has replaced header with another capture's header.
	 */
	@BeforeEach
	public void read() throws Exception {
		PcapReader reader = new PcapReader("mixed.pcap", Captures.mixed(ByteOrder.LITTLE_ENDIAN, 65535));
		header = reader.readPcapGlobalHeader();
		packets = reader.readPackets(header);
	}

	/**
	 * Prints one packet with the current header into a buffer and returns the text.
	 */
	private String print(Packet packet, int format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PacketPrinter.print(new PrintStream(out, true), header, packet, format);
		return out.toString();
	}

	@Test
	public void rowAndShortFormatsPrintOneLinePerPacket() {
		String row = print(packets.get(0), PacketPrinter.FORMAT_ROW);
		// Row output is a Filename line, then a column heading with fields joined by "/\t", then
		// the packet's row. For packet 1 the row reads error 0, time 50000, then addresses, ports,
		// TCP and length 59.
		assertTrue(row.startsWith("Filename: mixed.pcap\nPckt# /\tErr /\tTime /"), row);
		assertTrue(row.endsWith("\n1/\t0/\t50000/\t192.168.1.1/\t192.168.1.2/\t51000/\tTCP/\t59/\tET_IPv4/\t0:11:22:33:44:55/\t"
				+ "0:11:22:33:44:66/\tcom.velvator.ipacket.model.EthernetIIPacket/\tIPv4/\t1/\tnull\n"), row);

		// The fourth packet, the ARP request, printed in the short format ends with ET_ARP and the
		// destination ff:ff:ff:ff:ff:ff.
		String arp = print(packets.get(3), PacketPrinter.FORMAT_SHORT);
		assertTrue(arp.endsWith("\n4/\t0/\t300000/\tXXX/\tET_ARP/\ta:b:c:d:e:f/\tff:ff:ff:ff:ff:ff\n"), arp);
	}

	@Test
	public void detailsFormatPrintsEveryFieldOfEachLayerWithItsValue() {
		// System.err is swapped for a buffer so the test can assert that the details printer
		// writes nothing to it. The finally block restores it so that later tests still report
		// errors.
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		String details;
		try {
			details = print(packets.get(0), PacketPrinter.FORMAT_DETAILS);
		} finally {
			System.setErr(err);
		}
		assertEquals("", errors.toString());
		assertTrue(details.contains("\tPacket (1) SUCCESS\tErrorCode:\t0"), details);
		// The incl_len value 59 is printed in decimal, then in hex, and matches the length 59 in
		// the row output.
		assertTrue(details.matches("(?s).*\tincl_len +: 59 \\(0x3b\\),\n.*"), details);
		assertTrue(details.matches("(?s).*Ethernet:\ncom.velvator.ipacket.model.EthernetIIPacket:\n.*"
				+ "\tsrcMAC +: 0x00:0x11:0x22:0x33:0x44:0x55,\n.*\tetherType +: ET_IPv4,\n.*"), details);
		assertTrue(details.matches("(?s).*\ttime_to_live +: 64 \\(0x40\\),\n.*\tsource_address +: 192.168.1.1,\n.*"
				+ "\tprotocol +: TCP,\n.*"), details);
		assertTrue(details.matches("(?s).*\tsourcePort +: 51000 \\(0xc738\\),\n\tdestinationPort +: 80 \\(0x50\\),\n.*"), details);
	}

	@Test
	public void detailsFormatDumpsTheBytesOfAPacketWithAnError() throws Exception {
		// With 48 as the second argument, the first packet comes back with error code 22 and a
		// 48-byte dump. header is replaced so that print uses this capture's header.
		PcapReader reader = new PcapReader("cut.pcap", Captures.mixed(ByteOrder.LITTLE_ENDIAN, 48));
		header = reader.readPcapGlobalHeader();
		String details = print(reader.readPackets(header).get(0), PacketPrinter.FORMAT_DETAILS);
		assertTrue(details.contains("\tPacket (1) HAS ERROR\tErrorCode:\t22"), details);
		assertTrue(details.contains("PACKET DATA (48 bytes)\n\t0x00 0x11 0x22 0x33 0x44 0x66 0x00 0x11"), details);
		// [B@ starts Java's default toString of a byte array, so its absence shows that the dump
		// prints the bytes themselves.
		assertFalse(details.contains("[B@"), details);
	}
}
