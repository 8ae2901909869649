package com.velvator.ipacket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvator.ipacket.model.Ethernet8023RawPacket;
import com.velvator.ipacket.model.Packet;
import com.velvator.ipacket.model.PacketEtherType;
import com.velvator.ipacket.model.PacketL4Protocol;
import com.velvator.ipacket.model.PacketL7Protocol;
import com.velvator.ipacket.model.PcapGlobalHeader;
import com.velvator.ipacket.model.PcapNGBlock;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PcapReaderTest {
	@TempDir
	File dir;

	private static List<Packet> read(byte[] capture) throws Exception {
		PcapReader reader = new PcapReader("test", capture);
		return reader.readPackets(reader.readPcapGlobalHeader());
	}

	@Test
	public void readsEachFrameWithItsLayersAsFileOpenDoes() throws Exception {
		File file = Captures.write(dir, "mixed.pcap", Captures.mixed(ByteOrder.LITTLE_ENDIAN, 65535));
		PcapReader reader = new PcapReader(file.getAbsolutePath(), new FileInputStream(file));
		PcapGlobalHeader header = reader.readPcapGlobalHeader();
		List<Packet> packets = reader.readPackets(header);

		assertEquals(ByteOrder.LITTLE_ENDIAN, header.order);
		assertEquals(65535, header.snapLen);
		assertEquals(1, header.network);
		assertEquals(6, packets.size());
		for (int i = 0; i < packets.size(); i++) {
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
		assertEquals(1700000000, tcp.getPcapPacket().ts_sec);
		assertEquals(50000, tcp.getPcapPacket().ts_usec);
		assertEquals(59, tcp.getPacket().length);

		Packet udp = packets.get(2);
		assertEquals(PacketL4Protocol.IUDP, udp.getIpPacket().getProtocol());
		assertEquals(5000, udp.getUdpPacket().source_port);
		assertEquals(5001, udp.getUdpPacket().destination_port);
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
		assertEquals(1700000002, packets.get(5).getPcapPacket().ts_sec);
		assertEquals(300000, packets.get(5).getPcapPacket().ts_usec);
		assertEquals(80, packets.get(1).getTcpPacket().getSourcePort());
	}

	@Test
	public void validationRecordsTheFirstErrorWithItsMessage() throws Exception {
		byte[] frame = Captures.tcp(Captures.MAC1, Captures.MAC2, Captures.IP1, Captures.IP2, 51000, 80, new byte[4]);
		frame[14 + 10] ^= 0x01; // spoil the IPv4 header checksum
		Packet packet = read(Captures.pcap(ByteOrder.LITTLE_ENDIAN, 65535, new long[] { 0 }, frame)).get(0);
		assertEquals(Packet.ERR_INVALID_IP_HEADER_CHECKSUM, packet.getErrorCode());
		assertEquals(true, packet.getErrorMsg().startsWith("ERROR Invalid IP header checksum (0x"), packet.getErrorMsg());

		// A frame cut by the snap length holds less than its IPv4 total length.
		packet = read(Captures.mixed(ByteOrder.LITTLE_ENDIAN, 48)).get(0);
		assertEquals(Packet.ERR_IPV4_INCONSISTENT_PACKET_LENGTH, packet.getErrorCode());
		assertEquals("ERROR IPv4 inconsistency packet length (14, 45, 20)", packet.getErrorMsg());
	}

	@Test
	public void readsRaw8023FrameBetweenEthernetIIFrames() throws Exception {
		// A Novell raw 802.3 frame: the MACs, a length of 30, then an IPX packet that starts with its 0xffff checksum.
		byte[] ipx = ByteBuffer.allocate(30).putShort((short) 0xffff).putShort((short) 30).put((byte) 0).put((byte) 4)
				.putInt(0).put(new byte[] { -1, -1, -1, -1, -1, -1 }).putShort((short) 0x452).putInt(0).put(Captures.MAC3)
				.putShort((short) 0x452).array();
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
		assertEquals(0, packets.get(2).getErrorCode(), packets.get(2).getErrorMsg());
		assertEquals(80, packets.get(2).getTcpPacket().getSourcePort());
		assertEquals(51000, packets.get(2).getTcpPacket().getDestinationPort());
	}

	@Test
	public void readsModbusTcpRequest() throws Exception {
		byte[] modbus = { 0, 7, 0, 0, 0, 6, 1, 3, 0, 0x10, 0, 2 };
		byte[] frame = Captures.tcp(Captures.MAC1, Captures.MAC2, Captures.IP1, Captures.IP2, 51000, 502, modbus);
		Packet packet = read(Captures.pcap(ByteOrder.LITTLE_ENDIAN, 65535, new long[] { 0 }, frame)).get(0);
		assertEquals(0, packet.getErrorCode(), packet.getErrorMsg());
		assertEquals(7, packet.getModbusTCPPacket().transactionId);
		assertEquals(6, packet.getModbusTCPPacket().length);
		assertEquals(3, packet.getModbusPacket().functionCode);
		assertEquals(0x10, packet.getModbusPacket().startingAddress);
		assertEquals(2, packet.getModbusPacket().numberOfItemsRequested);
	}

	@Test
	public void readsPcapNGBlockAndFlagsMismatchedTrailingLength() throws Exception {
		ByteBuffer block = ByteBuffer.allocate(24).putInt(1).putInt(24).putShort((short) 1).putShort((short) 0)
				.putInt(65535).putInt(0x01020304).putInt(24);
		Packet packet = new Packet();
		PcapNGBlock r = new PcapReader("ng", block.array()).readPcapNGBlock(packet);
		assertEquals(1, r.blockType);
		assertEquals(24, r.blockTotalLength);
		assertEquals(1, r.linkType);
		assertEquals(65535, r.snapLen);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, r.options);
		assertEquals(0, packet.getErrorCode());

		block.putInt(20, 28);
		new PcapReader("ng", block.array()).readPcapNGBlock(packet);
		assertEquals(Packet.ERR_START_END_MISMATCH, packet.getErrorCode());
		assertEquals("ERROR start/end block totals do not match (24, 28)", packet.getErrorMsg());
	}
}
