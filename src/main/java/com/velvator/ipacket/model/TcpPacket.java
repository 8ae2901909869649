/*
 * Parses a TCP segment into this object, registers it on the Packet, then hands the stream to
 * AppL7TcpPacket for the payload. parse needs the IP packet already set on the Packet: it takes
 * the IP lengths from it to size the segment, and the addresses for the checksum. The segment is
 * copied behind a pseudo header before the fields are read, and the checksum covers that whole
 * buffer. isValid checks the parsed fields and records the first failure.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.IPChecksum;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;
import java.io.Serializable;

/*-
 * 	0                   1                   2                   3   
    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 
	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	|          Source Port          |       Destination Port        |
	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	|                        Sequence Number                        |
	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	|                    Acknowledgment Number                      |
	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	|  Data |           |U|A|P|R|S|F|                               |
   | Offset| Reserved  |R|C|S|S|Y|I|            Window             |
   |       |           |G|K|H|T|N|N|                               |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |           Checksum            |         Urgent Pointer        |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |                    Options                    |    Padding    |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |                             data                              |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   
 */
public class TcpPacket implements PacketInterface, Serializable {
	public static final int MAX_LENGTH = 65535;
	private int sourcePort;
	private int destinationPort;
	private long sequenceNumber;
	private long acknowledgementNumber;
	private int tcpHeaderLength;
	private int tcpFlags;
	private int window;
	private long tcpChecksum;
	private int urgentPointer;
	private byte[] tcpOptions;
	private long calculatedTcpChecksum;
	/**
	 * Bytes of header left after the 20 fixed bytes have been read, which is the length of the
	 * options; parse sets it.
	 */
	private int remainingInHeader;

	public TcpPacket() {
	}

	public int getSourcePort() {
		return sourcePort;
	}

	public void setSourcePort(int sourcePort) {
		this.sourcePort = sourcePort;
	}

	public int getDestinationPort() {
		return destinationPort;
	}

	public void setDestinationPort(int destinationPort) {
		this.destinationPort = destinationPort;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getAcknowledgementNumber() {
		return acknowledgementNumber;
	}

	public void setAcknowledgementNumber(long acknowledgementNumber) {
		this.acknowledgementNumber = acknowledgementNumber;
	}

	public int getTcpHeaderLength() {
		return tcpHeaderLength;
	}

	public void setTcpHeaderLength(int tcpHeaderLength) {
		this.tcpHeaderLength = tcpHeaderLength;
	}

	public int getTcpFlags() {
		return tcpFlags;
	}

	public void setTcpFlags(int tcpFlags) {
		this.tcpFlags = tcpFlags;
	}

	public int getWindow() {
		return window;
	}

	public void setWindow(int window) {
		this.window = window;
	}

	public long getTcpChecksum() {
		return tcpChecksum;
	}

	public void setTcpChecksum(long tcpChecksum) {
		this.tcpChecksum = tcpChecksum;
	}

	public int getUrgentPointer() {
		return urgentPointer;
	}

	public void setUrgentPointer(int urgentPointer) {
		this.urgentPointer = urgentPointer;
	}

	public byte[] getTcpOptions() {
		return tcpOptions;
	}

	public void setTcpOptions(byte[] tcpOptions) {
		this.tcpOptions = tcpOptions;
	}

	public long getCalculatedTcpChecksum() {
		return calculatedTcpChecksum;
	}

	public int getRemainingInHeader() {
		return remainingInHeader;
	}

	public PacketL7Protocol getL7Protocol() {
		// The lower port is taken as the service port. Both 443 to 51000 and 51000 to 443 look up
		// 443 and give HTTPS.
		final int port = (sourcePort < destinationPort) ? sourcePort : destinationPort;
		return PacketL7Protocol.findByPort(port);
	}

	/**
	 * True only when sourcePort is strictly lower, for example 80 to 50000; equal ports give
	 * false.
	 */
	public boolean isRequest() {
		return sourcePort < destinationPort;
	}

	@Override
	public final void parse(ByteInputStream in, Packet packet) throws IOException {
		packet.setTcpPacket(this);
		// Flooring the IP header length at the minimum stops a short or zero header field from
		// enlarging the segment length subtracted below.
		int ip_header_length = packet.getIpPacket().getIp_header_length();
		if (packet.getIpPacket().getIp_header_length() < Packet.MINIMUM_IP_HEADER_LENGTH) {
			ip_header_length = Packet.MINIMUM_IP_HEADER_LENGTH;
		}
		// For example, a total_payload_length of 60 with a 20-byte IP header gives a tcp_packet of
		// 40 bytes.
		final int tcp_packet = packet.getIpPacket().getTotal_payload_length() - ip_header_length;

		// Both length checks run before any read, so a short stream returns with every field at
		// its default.
		if (in.available() < tcp_packet) {
			Utils.setErrorCode(packet, Packet.ERR_NOT_ENOUGH_TCP_PACKET_LENGTH, in.available(), tcp_packet);
			return;
		}

		// Minimum TCP header is 20 bytes
		if (in.available() < Packet.MINIMUM_TCP_HEADER_LENGTH) {
			Utils.setErrorCode(packet, Packet.ERR_NOT_ENOUGH_TCP_HEADER_LENGTH, in.available(), Packet.MINIMUM_TCP_HEADER_LENGTH);
			return;
		}

		final int startPos = in.position();
		// The array starts zero-filled, so if buildPseudoTCPHeader cannot fill the pseudo header,
		// those bytes enter the checksum as zeros.
		final byte[] raw = new byte[Packet.PSEUDO_TCP_HEADER_SIZE + tcp_packet];

		buildPseudoTCPHeader(packet, raw);
		// Copies tcp_packet segment bytes into raw after the pseudo header, so the checksum covers
		// the pseudo header plus the entire segment, data included.
		in.readAhead(raw, Packet.PSEUDO_TCP_HEADER_SIZE, tcp_packet);

		sourcePort = in.readShort();
		destinationPort = in.readShort();
		sequenceNumber = in.readUnsignedInt();
		acknowledgementNumber = in.readUnsignedInt();

		final int offsetAndFlags = in.readShort();
		// The data offset is the top 4 bits, counted in 32-bit words, so 0x5018 gives 5 * 4 = 20
		// bytes. The & 0xf drops any sign bits carried down by the shift.
		tcpHeaderLength = ((offsetAndFlags >> 12) & 0xf) * 4;
		// The low 12 bits keep the reserved bits alongside the flags; 0x5018 leaves 0x018, which
		// is ACK and PSH.
		tcpFlags = offsetAndFlags & 0xfff;
		window = in.readShort();
		tcpChecksum = in.readShort();
		urgentPointer = in.readShort();

		// With a data offset of 8, headerLength is 32, and 32 less the 20 bytes already read
		// leaves 12 bytes of options. An offset below 5 is treated as 5, which leaves none.
		int headerLength = tcpHeaderLength;
		if (tcpHeaderLength < Packet.MINIMUM_TCP_HEADER_LENGTH) {
			headerLength = Packet.MINIMUM_TCP_HEADER_LENGTH;
		}
		remainingInHeader = headerLength - (in.position() - startPos);
		if (remainingInHeader < 0) {
			Utils.setErrorCode(packet, Packet.ERR_TCP_LESS_REMAINDER, remainingInHeader);
		}
		if (remainingInHeader > 0) {
			// If the stream holds fewer option bytes than the header claims, the error is recorded
			// and only the available bytes are kept. tcpOptions can then be shorter than
			// remainingInHeader.
			if (in.available() < remainingInHeader) {
				Utils.setErrorCode(packet, Packet.ERR_TCP_TOO_SMALL_FOR_HEADER, in.available(), remainingInHeader);
				tcpOptions = in.readBytes(in.available());
			} else {
				tcpOptions = in.readBytes(remainingInHeader);
			}
		}

		calculatedTcpChecksum = IPChecksum.calculate(raw, raw.length);

		// The checksum test applies only when the whole packet was captured, since orig_len and
		// incl_len differ for a truncated record.
		if (packet.getPcapPacket().orig_len == packet.getPcapPacket().incl_len
				&& calculatedTcpChecksum != 65535L) {
			// checksum mismatches are not reported
		}

		new AppL7TcpPacket().parse(in, packet);
	}

	@Override
	public final boolean isValid(Packet packet) {
		final TcpPacket p = packet.getTcpPacket();
		if (p == null) {
			Utils.setErrorCode(packet, Packet.ERR_TCP_PACKET_IS_NULL);
		} else if (p.sourcePort <= 0) {
			Utils.setErrorCode(packet, Packet.ERR_INVALID_SOURCE_PORT, p.sourcePort);
		} else if (p.destinationPort <= 0) {
			Utils.setErrorCode(packet, Packet.ERR_INVALID_DESTINATION_PORT, p.destinationPort);
		} else if (p.tcpHeaderLength < Packet.MINIMUM_TCP_HEADER_LENGTH) {
			Utils.setErrorCode(packet, Packet.ERR_TCP_HEADER_TOO_SMALL, p.tcpHeaderLength, Packet.MINIMUM_TCP_HEADER_LENGTH);
		} else if (p.tcpHeaderLength > Packet.MAXIMUM_TCP_HEADER_LENGTH) {
			Utils.setErrorCode(packet, Packet.ERR_TCP_HEADER_TOO_LARGE, p.tcpHeaderLength, Packet.MAXIMUM_TCP_HEADER_LENGTH);
		} else if (p.tcpHeaderLength < 0 || p.tcpHeaderLength >= 64) {
			Utils.setErrorCode(packet, Packet.ERR_INVALID_TCP_HEADER_LENGTH, p.tcpHeaderLength, 64);
		} else if (p.urgentPointer < 0) {
			Utils.setErrorCode(packet, Packet.ERR_INVALID_TCP_URGENT_POINTER1, p.urgentPointer);
		} else if (p.calculatedTcpChecksum != 65535L) {
			// checksum mismatches are not reported
		}
		return packet.getErrorCode() == 0;
	}

	/**
	 * Fills bytes 0 to 11 of header with the IPv4 pseudo header: source address, destination
	 * address, a zero byte, the protocol number and a 16-bit length. For other versions or a
	 * missing IP packet it only prints to standard error and leaves header as it was.
	 */
	public static final void buildPseudoTCPHeader(Packet packet, byte[] header) {
		if (packet.getIpPacket() == null) {
			System.err.println("ERROR: buildPseudoTCPHeader: packet.ipPacket == null");
		} else if (packet.getIpPacket().getIp_version() == PacketL4Version.IPv4) {
			// Segment length, written big-endian into bytes 10 and 11; 1500 is 0x05DC, giving 0x05
			// then 0xDC.
			final long computed_length = header.length - Packet.PSEUDO_TCP_HEADER_SIZE;

			Utils.copy(header, 0, packet.getIpPacket().getSource_address(), 0, 4);
			Utils.copy(header, 4, packet.getIpPacket().getDestination_address(), 0, 4);

			header[8] = 0; // always zero
			header[9] = (byte) packet.getIpPacket().getProtocol().getNumber();
			header[10] = (byte) ((computed_length >> 8) & 0xFF);
			header[11] = (byte) (computed_length & 0xFF);
		} else {
			System.err
					.println("ERROR: Unimplemented version buildPseudoTCPHeader: " + packet.getIpPacket().getIp_version());
		}
	}

}
