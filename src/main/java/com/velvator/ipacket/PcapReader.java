/*
 * Parses capture data: a classic pcap global header, then record headers each followed by their
 * packet bytes, plus a pcapng block reader. Each step fills the ByteInputStream buffer with
 * exactly the bytes it needs, peeks a raw copy with readAhead and then reads the fields. The
 * global header fixes the byte order used for every record header. readPacket classifies each
 * frame by its type/length field and hands the stream to the matching frame parser.
 */
package com.velvator.ipacket;

import com.velvator.ipacket.model.Ethernet80211Packet;
import com.velvator.ipacket.model.Ethernet8023RawPacket;
import com.velvator.ipacket.model.EthernetIIPacket;
import com.velvator.ipacket.model.EthernetPacket;
import com.velvator.ipacket.model.Packet;
import com.velvator.ipacket.model.PacketEtherType;
import com.velvator.ipacket.model.PcapGlobalHeader;
import com.velvator.ipacket.model.PcapNGBlock;
import com.velvator.ipacket.model.PcapPacketHeader;
import com.velvator.ipacket.utils.PacketValidation;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class PcapReader {
	private String identifier = "unknown";
	/**
	 * Null after close, which makes available() return 0 and readAhead return null.
	 */
	private ByteInputStream in = null;
	
	public PcapReader(String identifier) {
		this.identifier = identifier;
	}
	

	public PcapReader(String identifier, InputStream in) {
		this.identifier = identifier;
		this.in = new ByteInputStream(in);
	}

	public PcapReader(String identifier, byte[] bytes) {
		this.identifier = identifier;
		this.in = new ByteInputStream(bytes);
	}
	
	/**
	 * Read in the global Pcap header at the start of the file.
	 *  
	 * @return the Pcap global header
	 * @throws Exception
	 */
	public PcapGlobalHeader readPcapGlobalHeader() throws Exception {
		// The fill result is ignored, so on a short stream the reads below throw IOException.
		in.fill(Packet.PcapHeaderLength);
		PcapGlobalHeader pcapHeader = new PcapGlobalHeader();
		pcapHeader.raw = in.readAhead(Packet.PcapHeaderLength);
		// The magic is read big-endian before any order is known, and determineByteOrder then
		// chooses how every later field is decoded.
		long magic = in.readUnsignedInt(ByteOrder.BIG_ENDIAN);
		pcapHeader.filename = identifier;
		pcapHeader.order = determineByteOrder(magic);
		pcapHeader.magic = magic;
		pcapHeader.major = in.readShort(pcapHeader.order);
		pcapHeader.minor = in.readShort(pcapHeader.order);
		pcapHeader.thiszone = in.readInt(pcapHeader.order);
		pcapHeader.sigfigs = in.readInt(pcapHeader.order);
		pcapHeader.snapLen = in.readInt(pcapHeader.order);
		pcapHeader.network = in.readInt(pcapHeader.order);
		return pcapHeader;
	}
	
	/**
	 * Read in the Pcap record header of the next packet.
	 *  
	 * @param packet: Packet object to store the raw data
	 * @return true, if reading is successful; false, otherwise
	 * @throws Exception
	 */
	public final boolean readPcapHeader(Packet packet) throws Exception {
		// -1 here marks the normal end of the capture, since fewer bytes than a record header
		// remain.
		if(in.fill(Packet.PcapPacketLength) == -1) {
			return false;
		}
		PcapGlobalHeader header = packet.getHeader();
		PcapPacketHeader r = packet.getPcapPacket();
		r.raw = in.readAhead(Packet.PcapPacketLength);
		r.ts_sec = in.readInt(header.order);
		r.ts_usec = in.readInt(header.order);
		r.incl_len = in.readInt(header.order);
		r.orig_len = in.readInt(header.order);
		// An oversized original length only sets an error code; the record is still returned as
		// read.
		if(r.orig_len > Packet.MAXIMUM_PACKET_LENGTH) {
			Utils.setErrorCode(packet, Packet.ERR_PCAP_TOO_SMALL, Packet.MAXIMUM_PACKET_LENGTH, r.orig_len);
		}
		return true;
	}
	
	public Packet readPcapPacket(PcapGlobalHeader header) throws Exception {
		Packet packet = new Packet(header);
		if(!readPcapHeader(packet)) {
			return null;
		}
		return readPacket(packet);
	}
	
	
	public PcapNGBlock readPcapNGBlock(Packet packet) throws Exception {
		// The first 8 bytes hold the block type and total length, both read big-endian.
		if(in.fill(8) == -1) {
			return null;
		}
		PcapNGBlock r = new PcapNGBlock();
		r.blockType = in.readUnsignedInt();
		r.blockTotalLength = in.readUnsignedInt();
		// 20 is the smallest block: 8 for type and length, 2+2+4 for the fixed fields, 4 for the
		// trailing length. The upper limit keeps the cast to int non-negative.
		if(r.blockTotalLength < 20 || r.blockTotalLength - 8 > Integer.MAX_VALUE) {
			throw new IOException("Invalid block total length: " + r.blockTotalLength);
		}
		if(in.fill((int)(r.blockTotalLength - 8)) == -1) {
			return null;
		}
		r.linkType = in.readShort();
		r.reserved = in.readShort();
		r.snapLen = in.readUnsignedInt();
		// Options are what lies between the fixed fields and the trailer; a total of 28 gives
		// 28-20 = 8 option bytes.
		int len = (int)(r.blockTotalLength - 20); 
		r.options = in.readBytes(len);
		// The trailing copy of the length is compared with the leading one; a mismatch is recorded
		// on packet, and the block is still returned.
		long blockTotalLength = in.readUnsignedInt();
		if(blockTotalLength != r.blockTotalLength) {
			Utils.setErrorCode(packet, Packet.ERR_START_END_MISMATCH, r.blockTotalLength, blockTotalLength);
		}
		return r;
	}
	
	public List<Packet> readPackets(PcapGlobalHeader h) throws Exception {
		ArrayList<Packet> packets = new ArrayList<Packet>();
		int packetErrors = 0;
		int packetCounter = 0;
		Packet p;
		
		try {
			// Ends at the first record whose header or body cannot be filled. Numbering starts at
			// 1 and counts only packets that were parsed.
			for (;;) {
				p = new Packet(h);
				if(!readPcapHeader(p)) {
					break;
				}
				p = readPacket(p);
				if(p == null) {
					break;
				}
				packetCounter++;
				p.setPacketNumber(packetCounter);
				packets.add(p);
				// Validation reports through the packet's error code, which is checked next.
				PacketValidation.isValid(p);
				if(p.getErrorCode() != 0) {
					packetErrors++;
				}
			}
		} finally {
			// The stream is closed even when parsing throws, so this reader cannot be used again
			// afterwards.
			in.close();
		}
		
		return packets;
	}

	public Packet readPacket(Packet packet) throws IOException {
		// On a short read the shortfall goes into the error code, and null stops the caller's
		// loop.
		if(in.fill(packet.getPcapPacket().incl_len) == -1) {
			Utils.setErrorCode(packet, Packet.ERR_PACKET_TOO_SMALL, packet.getPcapPacket().incl_len, in.available());
			return null;
		}
		// The whole record is stored before any parsing; readAhead leaves the cursor at the frame
		// start.
		packet.setPacket(in.readAhead(packet.getPcapPacket().incl_len));
		byte[] preamble = null;
		// A preamble is consumed only when the peeked bytes match. The second pattern is compared
		// from offset 4, and all of its bytes, including the first 4, are consumed; it is tried
		// only when fewer bytes remain than the first pattern needs.
		if(in.available() >= Packet.ET1_PREAMBLE.length) {
			preamble = in.readAhead(Packet.ET1_PREAMBLE.length);
			if(!Utils.equals(preamble, Packet.ET1_PREAMBLE, Packet.ET1_PREAMBLE.length)) {
				preamble = null;
			} else {
				preamble = in.readBytes(Packet.ET1_PREAMBLE.length);
			}
		} else if(in.available() >= Packet.ET2_PREAMBLE.length + 4) {
			preamble = in.readAhead(Packet.ET2_PREAMBLE.length + 4);
			if(!Utils.equals(preamble, 4, Packet.ET2_PREAMBLE, 0, Packet.ET2_PREAMBLE.length)) {
				preamble = null;
			} else {
				preamble = in.readBytes(Packet.ET2_PREAMBLE.length + 4);
			}
		}
		// Peeks 16 bytes: bytes 12-13 hold the EtherType or length, 14-15 the DSAP and SSAP. Fewer
		// than 16 bytes left makes this throw.
		byte[] header = in.readAhead(16);
		int etherType = ByteInputStream.toShort(header, 12, ByteOrder.BIG_ENDIAN);
		int dsapAndSsap =  ByteInputStream.toShort(header, 14, ByteOrder.BIG_ENDIAN);
		// 1536 (0x0600) and above is a type, so 0x0800 = 2048 selects Ethernet II. Values up to
		// 1500 are a length, and 1501..1535 fall through to the 802.11 parser.
		if(etherType >= 1536) { // Ethernet II frame
			EthernetIIPacket r = new EthernetIIPacket();
			r.parse(in, packet);
		} else if (etherType <= 1500) { // should have a payload length value, or an 802.3 raw segment
			if (dsapAndSsap == 0xffff) {
				// 802.3 raw segment
				Ethernet8023RawPacket r = new Ethernet8023RawPacket();
				r.parse(in, packet);
			} else if (dsapAndSsap == 0xaaaa) {
				readEthernet8023SnapPacket(packet, preamble);
			} else { // DSAP and SSAP instead of payload length
				readEthernet8022LLCPacket(packet, preamble);
			}
		} else {
			Ethernet80211Packet r = new Ethernet80211Packet();
			r.parse(in, packet);
		}
		return packet;
	}



	
	private final ByteOrder determineByteOrder(long magic) {
		// Membership in Packet.bigEndians picks big-endian; any other magic value is read as
		// little-endian.
		if(Packet.bigEndians.contains(magic)) {
			return ByteOrder.BIG_ENDIAN;
		}
		return ByteOrder.LITTLE_ENDIAN;
	}
	
	/**
	 * Read Ethernet 802.3 SNAP packet, following the preamble
	 * 
	 * @param packet packet to fill
	 * @param preamble preamble read before the frame, or null
	 * @return the packet
	 * @throws IOException 
	 */
	private final Packet readEthernet8023SnapPacket(Packet packet, byte[] preamble) throws IOException {
		// Reads 6+6+2+1+1+1+3+2 = 22 header bytes in this order. The type found in the SNAP header
		// then picks the payload parser, before the frame check sequence is read.
		Ethernet8023RawPacket r = new Ethernet8023RawPacket();
		packet.setEthernetPacket(r);
		r.setEtherType(PacketEtherType.ET_IPv4); // default until the type field is read
		r.setDestMAC(in.readBytes(6));
		r.setSrcMAC(in.readBytes(6));
		r.setLength(in.readShort());
		r.DSAP = in.readByte();
		r.SSAP = in.readByte();
		r.control = in.readByte();
		r.oui = in.readBytes(3);
		r.setEtherType(PacketEtherType.findByNumber(in.readShort()));
		
		EthernetPacket.parseUsingType(in, packet);
		r.readFCS(in, packet);
		return packet;		
	}

	/**
	 * Reads 17 header bytes; there is no type field, so the payload is parsed as IPv4.
	 */
	private final Packet readEthernet8022LLCPacket(Packet packet, byte[] preamble) throws IOException {
		Ethernet8023RawPacket r = new Ethernet8023RawPacket();
		packet.setEthernetPacket(r);
		r.setEtherType(PacketEtherType.ET_IPv4); // assumed type
		r.setDestMAC(in.readBytes(6));
		r.setSrcMAC(in.readBytes(6));
		r.setLength(in.readShort());
		r.DSAP = in.readByte();
		r.SSAP = in.readByte();
		r.control = in.readByte();
		EthernetPacket.parseUsingType(in, packet);
		r.readFCS(in, packet);
		return packet;		
		
	}

	public void close() throws Exception {
		if(in != null) {
			in.close();
			in = null;
		}
	}

	public int available() throws Exception {
		return in == null ? 0 : in.available();
	}

	public final byte[] readAhead(int len) throws IOException {
		return in == null ? null : in.readAhead(len);
	}

	
	

}
