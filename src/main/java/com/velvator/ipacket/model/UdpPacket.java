/*
 * Parses a UDP header into public fields, registers it on the Packet and hands the stream to
 * AppL7TcpPacket. It computes a checksum over a pseudo header plus everything left in the stream.
 * Unlike TcpPacket, it does not size the datagram from the IP packet: every available byte goes
 * into the checksum buffer. isValid checks the ports, then the length field, and stops at the
 * first failure.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.IPChecksum;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;
import java.io.Serializable;

/*-
 *  0                   1                   2                   3
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |     Source      |   Destination |
 *  |      Port       |      Port     |
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |                 |               |
 *  |     Length      |   Checksum    |
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |          data octets ...
 *  +---------------- ...
 */
public class UdpPacket implements PacketInterface, Serializable {
    public static final int MAX_LENGTH = 65535;

    public int source_port;
    public int destination_port;
    /**
     * Holds the UDP Length field read at offset 4, not a header size. It covers header and data,
     * so an 8-byte header with 12 data bytes reads 20.
     */
    public int header_length;
    public long checksum;
    public long calculated_checksum;

    @Override
    public final void parse(ByteInputStream in, Packet packet) throws IOException {
        packet.setUdpPacket(this);

        final byte[] raw = new byte[Packet.PSEUDO_TCP_HEADER_SIZE + in.available()];

        buildPseudoTCPHeader(packet, raw);
        in.readAhead(raw, Packet.PSEUDO_TCP_HEADER_SIZE, in.available());

        source_port = in.readShort();
        destination_port = in.readShort();
        header_length = in.readShort();
        checksum = in.readShort();
        calculated_checksum = IPChecksum.calculate(raw, raw.length);

        // The checksum test applies only when orig_len equals incl_len, that is, when the record
        // was not truncated.
        if (packet.getPcapPacket().orig_len == packet.getPcapPacket().incl_len
                && calculated_checksum != 65535L) {
            // checksum mismatches are not reported
        }

        new AppL7TcpPacket().parse(in, packet);
    }

    @Override
    public final boolean isValid(Packet packet) {
        final UdpPacket p = packet.getUdpPacket();
        if (p == null) {
            Utils.setErrorCode(packet, Packet.ERR_TCP_PACKET_IS_NULL);
        } else if (p.source_port <= 0) {
            Utils.setErrorCode(packet, Packet.ERR_INVALID_SOURCE_PORT, p.source_port);
        } else if (p.destination_port <= 0) {
            Utils.setErrorCode(packet, Packet.ERR_INVALID_DESTINATION_PORT, p.destination_port);
        } else if (p.header_length < 8 || p.header_length > MAX_LENGTH) {
            // The UDP Length field counts the 8 header bytes and the data.
            Utils.setErrorCode(packet, Packet.ERR_INVALID_TCP_HEADER_LENGTH, p.header_length, MAX_LENGTH);
        } else if (p.calculated_checksum != 65535L) {
            // checksum mismatches are not reported
        }
        return packet.getErrorCode() == 0;
    }

    /**
     * Uses the same layout as TcpPacket.buildPseudoTCPHeader: addresses in bytes 0 to 7, a zero
     * byte, the protocol number from the IP packet (17, IUDP, for UDP), and the buffer length less
     * the pseudo header in bytes 10 and 11. Input that is not IPv4 leaves those bytes as they
     * were, which is zero for the new buffer parse passes in.
     */
    public static final void buildPseudoTCPHeader(Packet packet, byte[] header) {
        if (packet.getIpPacket() == null) {
            System.err.println("ERROR: buildPseudoTCPHeader: packet.ipPacket == null");
        } else if (packet.getIpPacket().getIp_version() == PacketL4Version.IPv4) {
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
