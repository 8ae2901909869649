package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.annotations.Descriptor;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;
import java.util.zip.CRC32;

/**
 * The base for frame types. It holds the shared header fields and dispatches the payload by
 * EtherType.
 */
public class EthernetPacket implements PacketInterface {
	/**
	 * 14 bytes is the size of destination MAC, source MAC and the type/length field.
	 */
	static public final int MINIMUM_ETHERNET_HEADER_LENGTH = 14;
	/**
	 * 8 octets of the preamble is actually added in the Physical Layer (PHY) and is
	 * used to synchronize the receiver clock
	 */
	private byte[] preamble;

	@Descriptor(label = "Destination MAC", type = "macaddress")
	private byte[] destMAC;

	@Descriptor(label = "Source MAC", type = "macaddress")
	private byte[] srcMAC;

	private PacketEtherType etherType;

	private int length;

	private int headerLength;
	/**
	 * Frame check sequence
	 */
	private long FCS;

	/**
	 * Calculated FCS value
	 */
	private long calculated_fcs;

	/**
	 * @return the preamble
	 */
	public byte[] getPreamble() {
		return preamble;
	}

	public void setPreamble(byte[] preamble) {
		this.preamble = preamble;
	}

	/**
	 * @return the destMAC
	 */
	public byte[] getDestMAC() {
		return destMAC;
	}

	public void setDestMAC(byte[] destMAC) {
		this.destMAC = destMAC;
	}

	/**
	 * @return the srcMAC
	 */
	public byte[] getSrcMAC() {
		return srcMAC;
	}

	public void setSrcMAC(byte[] srcMAC) {
		this.srcMAC = srcMAC;
	}

	/**
	 * @return the etherType
	 */
	public PacketEtherType getEtherType() {
		return etherType;
	}

	public void setEtherType(PacketEtherType etherType) {
		this.etherType = etherType;
	}

	/**
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * @return the headerLength
	 */
	public int getHeaderLength() {
		return headerLength;
	}

	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	/**
	 * @return the fCS
	 */
	public long getFCS() {
		return FCS;
	}

	public void setFCS(long fCS) {
		FCS = fCS;
	}

	/**
	 * @return the calculated_fcs
	 */
	public long getCalculated_fcs() {
		return calculated_fcs;
	}

	public void setCalculated_fcs(long calculated_fs) {
		this.calculated_fcs = calculated_fs;
	}

	@Override
	public void parse(ByteInputStream in, Packet packet) throws IOException {
		// not implemented
	}

	@Override
	public boolean isValid(Packet packet) {
		return false;
	}

	/**
	 * The EtherType must already be set on the packet's Ethernet frame before this is called,
	 * because the switch reads it.
	 */
	public static void parseUsingType(ByteInputStream in, Packet packet) throws IOException {
		switch (packet.getEthernetPacket().etherType) {
		case ET_IPv4:
			IpV4Packet.parse(in, packet);
			break;
		case ET_IPv6:
			IpV6Packet.parse(in, packet);
			break;
		case ET_P_IP:
			IpPacket.parse(in, packet);
			break;
		case ET_GOOSE:
			GoosePacket.parse(in, packet);
			break;
		case ET_ARP:
			ArpPacket.parse(in, packet);
			break;
		// Any unhandled type is recorded as error 36 and the payload is left unread.
		default:
			Utils.setErrorCode(packet, Packet.ERR_INVALID_ETHER_TYPE,
					packet.getEthernetPacket().etherType);
			break;
		}
	}

	/**
	 * The CRC-32 of the frame's first length bytes, those before its FCS, in the byte order that
	 * readUnsignedInt gives the FCS.
	 */
	public static long calculateFCS(byte[] frame, int length) {
		CRC32 crc = new CRC32();
		crc.update(frame, 0, length);
		return Integer.reverseBytes((int) crc.getValue()) & 0xffffffffL;
	}

	/**
	 * Reads the FCS from the frame's last 4 bytes and checks it against the CRC-32 of the bytes
	 * before it. Fewer than 4 bytes, a mismatch, or bytes left after the FCS are recorded.
	 */
	public void readFCS(ByteInputStream in, Packet packet) throws IOException {
		if (in.available() >= 4) {
			setFCS(in.readUnsignedInt());
			setCalculated_fcs(calculateFCS(packet.getPacket(), in.position() - 4));
			if (getFCS() != getCalculated_fcs()) {
				Utils.setErrorCode(packet, Packet.ERR_INVALID_ETHERNET_CHECKSUM, getFCS(), getCalculated_fcs());
			}
		} else {
			Utils.setErrorCode(packet, Packet.ERR_NOT_ENOUGH_BYTES_FOR_FCS, in.available());
		}
		if (in.available() > 0) {
			Utils.setErrorCode(packet, Packet.ERR_PACKET_HAS_EXTRA_BYTES, in.available());
		}
	}

	/**
	 * Records an error code for an EtherType that is missing, negative, or in 1..1500. Zero is not
	 * flagged.
	 */
	public static void isValidEtherType(Packet packet, PacketEtherType etherEnum) {
		if (etherEnum == null) {
			Utils.setErrorCode(packet, Packet.ERR_INVALID_ETHER_TYPE, etherEnum);
		} else {
			int etherType = etherEnum.getNumber();
			if (etherType < 0) {
				Utils.setErrorCode(packet, Packet.ERR_INVALID_ETHER_TYPE_NUMBER, etherEnum, 0);
			} else if (etherType > 0 && etherType <= 1500) {
				Utils.setErrorCode(packet, Packet.ERR_INVALID_ETHER_TYPE_NUMBER, etherEnum, 1500);
			}
		}
	}

}
