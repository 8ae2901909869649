/*
 * Checks PcapReader end to end on captures built by Captures: the global header is read first and
 * passed to readPackets, which numbers packets from 1 and decodes Ethernet, IPv4, IPv6, TCP, UDP,
 * ARP, Modbus TCP, raw 802.3, LLC/SNAP and 802.11 frames. In these cases problems are not thrown;
 * each packet carries an error code and message that the tests compare, and the packets after a
 * bad one still decode. The reader is fed a file stream, a byte array or a gzip stream, and can
 * also read a single pcapng block into a caller's Packet.
 */
package com.velvator.ipacket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvator.ipacket.model.Ethernet80211Packet;
import com.velvator.ipacket.model.Ethernet8023RawPacket;
import com.velvator.ipacket.model.Packet;
import com.velvator.ipacket.model.PacketEtherType;
import com.velvator.ipacket.model.PacketL4Protocol;
import com.velvator.ipacket.model.PacketL7Protocol;
import com.velvator.ipacket.model.PcapGlobalHeader;
import com.velvator.ipacket.model.PcapNGBlock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PcapReaderTest {
	@TempDir
	File dir;

	/**
	 * readPackets takes the header that readPcapGlobalHeader returns, so the two calls go in this
	 * order on one reader.
	 */
	private static List<Packet> read(byte[] capture) throws Exception {
		PcapReader reader = new PcapReader("test", capture);
		return reader.readPackets(reader.readPcapGlobalHeader());
	}

	@Test
	public void readsEachFrameWithItsLayersAsFileOpenDoes() throws Exception {
		File file = Captures.write(dir, "mixed.pcap", Captures.mixed(ByteOrder.LITTLE_ENDIAN, 65535));
		// Here the bytes come through a file stream, as opening a file does; other tests hand the
		// reader a byte array.
		PcapReader reader = new PcapReader(file.getAbsolutePath(), new FileInputStream(file));
		PcapGlobalHeader header = reader.readPcapGlobalHeader();
		List<Packet> packets = reader.readPackets(header);

		assertEquals(ByteOrder.LITTLE_ENDIAN, header.order);
		assertEquals(65535, header.snapLen);
		assertEquals(1, header.network);
		assertEquals(6, packets.size());
		for (int i = 0; i < packets.size(); i++) {
			// Packet numbers count from 1 in capture order. A 0 error code means decoding found
			// nothing wrong, and the message is shown if the assertion fails.
			assertEquals(i + 1, packets.get(i).getPacketNumber());
			assertEquals(0, packets.get(i).getErrorCode(), packets.get(i).getErrorMsg());
		}

		Packet tcp = packets.get(0);
		assertEquals(PacketEtherType.ET_IPv4, tcp.getEthernetPacket().getEtherType());
		assertArrayEquals(Captures.MAC1, tcp.getEthernetPacket().getSrcMAC());
		assertArrayEquals(Captures.MAC2, tcp.getEthernetPacket().getDestMAC());
		assertArrayEquals(Captures.IP1, tcp.getIpPacket().getSource_address());
		assertArrayEquals(Captures.IP2, tcp.getIpPacket().getDestination_address());
		assertEquals(PacketL4Protocol.TCP, tcp.getIpPacket().getProtocol());
		assertEquals(51000, tcp.getTcpPacket().getSourcePort());
		assertEquals(80, tcp.getTcpPacket().getDestinationPort());
		assertEquals(PacketL7Protocol.HTTP, tcp.getTcpPacket().getL7Protocol());
		// 1700000000050000 us splits into 1700000000 s and 50000 us.
		assertEquals(1700000000, tcp.getPcapPacket().ts_sec);
		assertEquals(50000, tcp.getPcapPacket().ts_usec);
		// 14 + 20 + 20 + 5: the Ethernet, IPv4 and TCP headers plus the five bytes of GET /.
		assertEquals(59, tcp.getPacket().length);

		Packet udp = packets.get(2);
		assertEquals(PacketL4Protocol.IUDP, udp.getIpPacket().getProtocol());
		assertEquals(5000, udp.getUdpPacket().source_port);
		assertEquals(5001, udp.getUdpPacket().destination_port);
		// 12 is the UDP length field: the 8-byte header plus the four bytes abcd.
		assertEquals(12, udp.getUdpPacket().header_length);
		assertNull(udp.getTcpPacket());

		Packet arp = packets.get(3);
		assertEquals(PacketEtherType.ET_ARP, arp.getEthernetPacket().getEtherType());
		assertArrayEquals(Captures.MAC3, arp.getEthernetPacket().getSrcMAC());
		assertNull(arp.getIpPacket());
	}

	@Test
	public void bigEndianCaptureGivesTheSamePackets() throws Exception {
		PcapReader reader = new PcapReader("big", Captures.mixed(ByteOrder.BIG_ENDIAN, 65535));
		PcapGlobalHeader header = reader.readPcapGlobalHeader();
		List<Packet> packets = reader.readPackets(header);
		assertEquals(ByteOrder.BIG_ENDIAN, header.order);
		assertEquals(0xa1b2c3d4L, header.magic);
		assertEquals(6, packets.size());
		// 1700000002300000 us gives 1700000002 s and 300000 us.
		assertEquals(1700000002, packets.get(5).getPcapPacket().ts_sec);
		assertEquals(300000, packets.get(5).getPcapPacket().ts_usec);
		assertEquals(80, packets.get(1).getTcpPacket().getSourcePort());
	}

	@Test
	public void validationRecordsTheFirstErrorWithItsMessage() throws Exception {
		byte[] frame = Captures.tcp(Captures.MAC1, Captures.MAC2, Captures.IP1, Captures.IP2, 51000, 80, new byte[4]);
		// Offset 24 is the first checksum byte: 14 Ethernet bytes, then offset 10 of the IPv4
		// header.
		frame[14 + 10] ^= 0x01; // spoil the IPv4 header checksum
		Packet packet = read(Captures.pcap(ByteOrder.LITTLE_ENDIAN, 65535, new long[] { 0 }, frame)).get(0);
		assertEquals(Packet.ERR_INVALID_IP_HEADER_CHECKSUM, packet.getErrorCode());
		// The message goes on with hex figures, so only its start is compared.
		assertEquals(true, packet.getErrorMsg().startsWith("ERROR Invalid IP header checksum (0x"), packet.getErrorMsg());

		// A frame cut by the snap length holds less than its IPv4 total length.
		packet = read(Captures.mixed(ByteOrder.LITTLE_ENDIAN, 48)).get(0);
		// The first frame is 59 bytes cut to 48, leaving 34 after the Ethernet header, while its
		// IPv4 total length says 45 = 20 + 20 + 5.
		assertEquals(Packet.ERR_IPV4_INCONSISTENT_PACKET_LENGTH, packet.getErrorCode());
		assertEquals("ERROR IPv4 inconsistency packet length (14, 45, 20)", packet.getErrorMsg());
	}

	@Test
	public void readsRaw8023FrameBetweenEthernetIIFrames() throws Exception {
		// A Novell raw 802.3 frame: the MACs, a length of 30, then an IPX packet that starts with its 0xffff checksum.
		byte[] ipx = ByteBuffer.allocate(30).putShort((short) 0xffff).putShort((short) 30).put((byte) 0).put((byte) 4)
				.putInt(0).put(new byte[] { -1, -1, -1, -1, -1, -1 }).putShort((short) 0x452).putInt(0).put(Captures.MAC3)
				.putShort((short) 0x452).array();
		// A type field of 30 lies below 0x0600, so in Ethernet it is a length, and it matches the
		// 30-byte IPX payload.
		byte[] raw = Captures.ethernet(Captures.MAC2, Captures.MAC3, 30, ipx);
		List<Packet> packets = read(Captures.pcap(ByteOrder.LITTLE_ENDIAN, 65535, new long[] { 0, 1, 2 },
				Captures.tcp(Captures.MAC1, Captures.MAC2, Captures.IP1, Captures.IP2, 51000, 80, new byte[4]), raw,
				Captures.tcp(Captures.MAC2, Captures.MAC1, Captures.IP2, Captures.IP1, 80, 51000, new byte[4])));

		assertEquals(3, packets.size());
		for (int i = 0; i < packets.size(); i++) {
			assertEquals(i + 1, packets.get(i).getPacketNumber());
		}
		Packet packet = packets.get(1);
		assertTrue(packet.getEthernetPacket() instanceof Ethernet8023RawPacket);
		assertArrayEquals(Captures.MAC2, packet.getEthernetPacket().getDestMAC());
		assertArrayEquals(Captures.MAC3, packet.getEthernetPacket().getSrcMAC());
		assertEquals(30, packet.getEthernetPacket().getLength());
		assertEquals(Packet.ERR_INVALID_ETHER_TYPE, packet.getErrorCode());
		// The frame after the raw one decodes with no error, so the reader stays in step with the
		// record lengths past the flagged frame.
		assertEquals(0, packets.get(2).getErrorCode(), packets.get(2).getErrorMsg());
		assertEquals(80, packets.get(2).getTcpPacket().getSourcePort());
		assertEquals(51000, packets.get(2).getTcpPacket().getDestinationPort());
	}

	@Test
	public void readsModbusTcpRequestsAndResponses() throws Exception {
		// MBAP header: transaction 7, protocol 0, length 6 (the unit id plus five PDU bytes) and
		// unit 1. Then function 3 reads 2 items from address 0x0010, all sent to TCP port 502.
		byte[] modbus = { 0, 7, 0, 0, 0, 6, 1, 3, 0, 0x10, 0, 2 };
		byte[] frame = Captures.tcp(Captures.MAC1, Captures.MAC2, Captures.IP1, Captures.IP2, 51000, 502, modbus);
		Packet packet = read(Captures.pcap(ByteOrder.LITTLE_ENDIAN, 65535, new long[] { 0 }, frame)).get(0);
		assertEquals(0, packet.getErrorCode(), packet.getErrorMsg());
		assertEquals(7, packet.getModbusTCPPacket().transactionId);
		assertEquals(6, packet.getModbusTCPPacket().length);
		assertEquals(3, packet.getModbusPacket().functionCode);
		assertEquals(0x10, packet.getModbusPacket().startingAddress);
		assertEquals(2, packet.getModbusPacket().numberOfItemsRequested);

		// write two registers: a one-byte count of 4, then the values
		byte[] write = { 0, 8, 0, 0, 0, 11, 1, 16, 0, 1, 0, 2, 4, 0, 10, 1, 2 };
		// the answer to a read of 10 coils: a byte count of 2, then the coil bits
		byte[] coils = { 0, 9, 0, 0, 0, 5, 1, 1, 2, (byte) 0xff, 3 };
		// A length of 11 covers unit, function, address, quantity, count and four value bytes. In
		// the reply, 5 covers unit, function, count and two data bytes, and 0xff reads back as -1.
		List<Packet> packets = read(Captures.pcap(ByteOrder.LITTLE_ENDIAN, 65535, new long[] { 0, 1 },
				Captures.tcp(Captures.MAC1, Captures.MAC2, Captures.IP1, Captures.IP2, 51000, 502, write),
				Captures.tcp(Captures.MAC2, Captures.MAC1, Captures.IP2, Captures.IP1, 502, 51000, coils)));
		assertEquals(0, packets.get(0).getErrorCode(), packets.get(0).getErrorMsg());
		assertEquals(4, packets.get(0).getModbusPacket().numberOfBytesToWrite);
		assertArrayEquals(new byte[] { 0, 10, 1, 2 }, packets.get(0).getModbusPacket().valuesToWrite);
		assertEquals(0, packets.get(1).getErrorCode(), packets.get(1).getErrorMsg());
		assertArrayEquals(new byte[] { -1, 3 }, packets.get(1).getModbusPacket().data);
	}

	@Test
	public void decodesIpV6PayloadByItsNextHeaderAndFullSizeIpV4WithoutError() throws Exception {
		// A UDP datagram whose length field of 12 covers its header and abcd.
		byte[] udp = ByteBuffer.allocate(12).putShort((short) 5353).putShort((short) 5353).putShort((short) 12).putShort((short) 0)
				.put("abcd".getBytes()).array();
		// The version 6 word, payload length 12, next header 17 (UDP) and hop limit 64. The source
		// and destination are each 15 zero bytes followed by 1 or 2.
		byte[] ipv6 = ByteBuffer.allocate(40 + 12).putInt(0x60000000).putShort((short) 12).put((byte) 17).put((byte) 64)
				.put(new byte[15]).put((byte) 1).put(new byte[15]).put((byte) 2).put(udp).array();
		// EtherType 0x86dd marks IPv6. The second frame is TCP carrying 1460 data bytes.
		List<Packet> packets = read(Captures.pcap(ByteOrder.LITTLE_ENDIAN, 65535, new long[] { 0, 1 },
				Captures.ethernet(Captures.MAC2, Captures.MAC1, 0x86dd, ipv6),
				Captures.tcp(Captures.MAC1, Captures.MAC2, Captures.IP1, Captures.IP2, 51000, 80, new byte[1460])));

		Packet packet = packets.get(0);
		assertEquals(0, packet.getErrorCode(), packet.getErrorMsg());
		assertEquals(PacketL4Protocol.IUDP, packet.getIpPacket().getProtocol());
		assertNull(packet.getTcpPacket());
		assertEquals(5353, packet.getUdpPacket().source_port);
		assertEquals(12, packet.getUdpPacket().header_length);
		// 20 + 20 + 1460 = 1500, a full-size IPv4 packet that still decodes with no length error.
		assertEquals(1500, packets.get(1).getIpPacket().getTotal_payload_length());
		assertEquals(0, packets.get(1).getErrorCode(), packets.get(1).getErrorMsg());
	}

	/**
	 * Appends the frame's CRC-32 as four little-endian bytes, XORed with spoil: 0 keeps it valid
	 * and any other value corrupts it. The byte order matters only for the putInt.
	 */
	private static byte[] withFcs(byte[] frame, int spoil) {
		CRC32 crc = new CRC32();
		crc.update(frame);
		return ByteBuffer.allocate(frame.length + 4).put(frame).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue() ^ spoil).array();
	}

	@Test
	public void checksTheFcsOfAFrameByItsCrc32() throws Exception {
		// IPv4 and a bare 20-byte TCP header with only ACK (0x5010), 40 bytes in all, carried
		// three ways below.
		byte[] ip = Captures.ipv4(Captures.IP1, Captures.IP2, 6, ByteBuffer.allocate(20).putShort((short) 51000)
				.putShort((short) 80).putInt(1).putInt(0).putShort((short) 0x5010).putShort((short) 1024).putInt(0).array());
		byte[] ethernet = Captures.ethernet(Captures.MAC2, Captures.MAC1, 0x0800, ip);
		// The 802.3 length 8 + 40 counts the LLC/SNAP header AA AA 03, a zero OUI and type 0x0800,
		// then the IP packet.
		byte[] snap = ByteBuffer.allocate(22 + ip.length).put(Captures.MAC2).put(Captures.MAC1).putShort((short) (8 + ip.length))
				.put(new byte[] { (byte) 0xaa, (byte) 0xaa, 3, 0, 0, 0, 8, 0 }).put(ip).array();
		// an 802.2 LLC frame to the IP service access point (6)
		byte[] llc = ByteBuffer.allocate(17 + ip.length).put(Captures.MAC2).put(Captures.MAC1).putShort((short) (3 + ip.length))
				.put(new byte[] { 6, 6, 3 }).put(ip).array();
		// The 54-byte frame is padded to 60 with non-zero filler and carries no FCS.
		byte[] padded = ByteBuffer.allocate(60).put(ethernet).put(new byte[] { 1, 1, 1, 1, 1, 1 }).array();
		// Five frames in order: Ethernet II with a valid FCS, the padded one with none, SNAP with
		// a valid FCS, SNAP with one bit flipped, and LLC with a bit of the second byte flipped.
		List<Packet> packets = read(Captures.pcap(ByteOrder.LITTLE_ENDIAN, 65535, new long[] { 0, 1, 2, 3, 4 },
				withFcs(ethernet, 0), padded, withFcs(snap, 0), withFcs(snap, 1), withFcs(llc, 0x100)));

		for (int i = 0; i < 3; i++) {
			assertEquals(0, packets.get(i).getErrorCode(), packets.get(i).getErrorMsg());
		}
		CRC32 crc = new CRC32();
		crc.update(ethernet);
		// The FCS is stored little-endian but read back as a big-endian word, hence the byte
		// reversal of the CRC.
		assertEquals(Integer.reverseBytes((int) crc.getValue()) & 0xffffffffL, packets.get(0).getEthernetPacket().getFCS());
		assertEquals(packets.get(0).getEthernetPacket().getFCS(), packets.get(0).getEthernetPacket().getCalculated_fcs());
		// a minimum-size capture of 60 bytes holds padding and no FCS
		assertEquals(0, packets.get(1).getEthernetPacket().getFCS());
		assertEquals(packets.get(2).getEthernetPacket().getFCS(), packets.get(2).getEthernetPacket().getCalculated_fcs());
		assertEquals(Packet.ERR_INVALID_ETHERNET_CHECKSUM, packets.get(3).getErrorCode());
		assertEquals(Packet.ERR_INVALID_ETHERNET_CHECKSUM, packets.get(4).getErrorCode());
		// The LLC frame decodes as Ethernet8023RawPacket and still has its FCS checked.
		assertTrue(packets.get(4).getEthernetPacket() instanceof Ethernet8023RawPacket);
	}

	@Test
	public void readsAn80211FrameWithoutAFourthAddress() throws Exception {
		// a data frame from the distribution system; bytes 12 and 13 (in the second address) read 1504
		byte[] frame = withFcs(ByteBuffer.allocate(32).put(new byte[] { 8, 2, 0, 0 }).put(Captures.MAC1)
				.put(new byte[] { 0, 0x11, 5, (byte) 0xe0, 0x44, 0x55 }).put(Captures.MAC3).putShort((short) 0x1000)
				.put("bodybody".getBytes()).array(), 0);
		// Frame control 8, 2 gives a data frame, subtype 0, with flags 2 (from DS only). After
		// duration 0 come three addresses, sequence control 0x1000 and an eight-byte body: 24 + 8
		// bytes plus the FCS.
		Packet packet = read(Captures.pcap(ByteOrder.LITTLE_ENDIAN, 65535, new long[] { 0 }, frame)).get(0);

		assertEquals(0, packet.getErrorCode(), packet.getErrorMsg());
		Ethernet80211Packet wifi = (Ethernet80211Packet) packet.getEthernetPacket();
		assertEquals(0, wifi.protocolVersion);
		assertEquals(2, wifi.protocolType);
		assertEquals(0, wifi.protocolSubtype);
		assertEquals(2, wifi.controlFlags);
		assertArrayEquals(Captures.MAC3, wifi.addr3);
		// A fourth address comes only when to-DS and from-DS are both set. With flags 2 the header
		// ends after sequence control, so addr4 stays null.
		assertNull(wifi.addr4);
		assertEquals(wifi.getFCS(), wifi.getCalculated_fcs());
	}

	@Test
	public void readsACaptureFromAStreamThatCountsNoBytesAhead() throws Exception {
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			out.write(Captures.mixed(ByteOrder.LITTLE_ENDIAN, 65535));
		}
		// The capture arrives gzip-compressed and is inflated as the reader pulls bytes, yet all
		// six packets and the last timestamp must come through intact.
		PcapReader reader = new PcapReader("mixed.pcap.gz", new GZIPInputStream(new ByteArrayInputStream(gzip.toByteArray())));
		List<Packet> packets = reader.readPackets(reader.readPcapGlobalHeader());
		assertEquals(6, packets.size());
		assertEquals(1700000002, packets.get(5).getPcapPacket().ts_sec);
		assertEquals(0, packets.get(5).getErrorCode(), packets.get(5).getErrorMsg());
	}

	@Test
	public void readsPcapNGBlockAndFlagsMismatchedTrailingLength() throws Exception {
		// A pcapng block of type 1: total length 24, link type 1, reserved 0, snap length 65535,
		// four option bytes, and the total length repeated at the end.
		ByteBuffer block = ByteBuffer.allocate(24).putInt(1).putInt(24).putShort((short) 1).putShort((short) 0)
				.putInt(65535).putInt(0x01020304).putInt(24);
		// The Packet only collects errors from readPcapNGBlock. It is reused, so the second read
		// records its error on the same object.
		Packet packet = new Packet();
		PcapNGBlock r = new PcapReader("ng", block.array()).readPcapNGBlock(packet);
		assertEquals(1, r.blockType);
		assertEquals(24, r.blockTotalLength);
		assertEquals(1, r.linkType);
		assertEquals(65535, r.snapLen);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, r.options);
		assertEquals(0, packet.getErrorCode());

		// Offset 20 holds the trailing length; 28 no longer matches the leading 24.
		block.putInt(20, 28);
		new PcapReader("ng", block.array()).readPcapNGBlock(packet);
		assertEquals(Packet.ERR_START_END_MISMATCH, packet.getErrorCode());
		assertEquals("ERROR start/end block totals do not match (24, 28)", packet.getErrorMsg());
	}
}
