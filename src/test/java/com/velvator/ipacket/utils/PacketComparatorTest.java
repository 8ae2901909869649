/*
 * Checks the side-by-side text that PacketComparator prints for two packets read from a capture
 * built in memory. Each expected line is matched with a regular expression. A line that starts
 * with *** marks a field whose two values differ, and a line that starts with four spaces marks
 * one whose values agree.
 */
package com.velvator.ipacket.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvator.ipacket.Captures;
import com.velvator.ipacket.PcapReader;
import com.velvator.ipacket.model.Packet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.jupiter.api.Test;

public class PacketComparatorTest {

	@Test
	public void compareShowsTheLayersSideBySideAndMarksDifferences() throws Exception {
		// The global header has to be read first, because readPackets takes it as its argument.
		PcapReader reader = new PcapReader("mixed.pcap", Captures.mixed(ByteOrder.LITTLE_ENDIAN, 65535));
		List<Packet> packets = reader.readPackets(reader.readPcapGlobalHeader());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// the first and fifth packets: the same flow, four bytes of data instead of five
		PacketComparator.compare(new PrintStream(out, true), packets.get(0), packets.get(4));
		String text = out.toString();

		// The (?s) flag lets .* span newlines, so each pattern finds its line anywhere in the
		// output. Passing text as the message shows the whole comparison on failure. Timestamps
		// 1700000000 and 1700000002 differ, so this line is marked with ***.
		assertTrue(text.matches("(?s).*\n\\*\\*\\* :ts_sec +:1700000000 \\(0x6553f100\\) +:1700000002 \\(0x6553f102\\) *\n.*"), text);
		assertTrue(text.matches("(?s).*Ethernet:\n.*\n    :srcMAC +:00:0x11:0x22:0x33:0x44:0x55 +:00:0x11:0x22:0x33:0x44:0x55 *\n.*"), text);
		assertTrue(text.matches("(?s).*\n    :etherType +:ET_IPv4 +:ET_IPv4 *\n.*"), text);
		// The lengths 59 and 58 differ by the one byte of data that the fifth packet lacks. The IP
		// payload length drops from 45 to 44 for the same reason.
		assertTrue(text.matches("(?s).*\n\\*\\*\\* :length +:59 \\(0x3b\\) +:58 \\(0x3a\\) *\n.*"), text);
		assertTrue(text.matches("(?s).*IP:\n.*\n    :source_address +:192.168.1.1 +:192.168.1.1 *\n.*"), text);
		assertTrue(text.matches("(?s).*\n    :protocol +:TCP +:TCP *\n.*"), text);
		assertTrue(text.matches("(?s).*\n\\*\\*\\* :total_payload_length +:45 \\(0x2d\\) +:44 \\(0x2c\\) *\n.*"), text);
		assertTrue(text.matches("(?s).*TCP:\n.*\n    :sourcePort +:51000 \\(0xc738\\) +:51000 \\(0xc738\\) *\n.*"), text);

		// the UDP packet and the ARP request: an IP layer on one side only, a TCP layer on neither
		out.reset();
		PacketComparator.compare(new PrintStream(out, true), packets.get(2), packets.get(3));
		text = out.toString();
		// A layer present on one side only prints its type against <null> and is marked. A layer
		// absent on both sides prints <null> twice and is not marked.
		assertTrue(text.matches("(?s).*IP:\n\\*\\*\\* :IP +:IpV4Packet +:<null> *\n.*"), text);
		assertTrue(text.matches("(?s).*TCP:\n    :TCP +:<null> +:<null> *\n.*"), text);
	}
}
