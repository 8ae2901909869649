/*
 * Prints a capture's header line and then one row per packet, with fields separated by a slash and
 * a tab. The header gives the filename and the column titles. printAll writes the full row and
 * printShort writes a subset. Any layer missing from the packet prints "XXX" in its columns, so
 * the columns after it stay in place.
 */
package com.velvator.ipacket.utils;

import com.velvator.ipacket.annotations.Descriptor;
import com.velvator.ipacket.model.Packet;
import com.velvator.ipacket.model.PcapGlobalHeader;

import java.io.PrintStream;
import java.io.Serializable;

public class PacketPrinterRow implements Serializable {
	/**
	 * Called once before the rows; header must not be null.
	 */
	public static void print(PrintStream out, PcapGlobalHeader header) {
		out.println("Filename: " + header.filename);
		out.println("Pckt# /	Err /	Time /	Source /	Destination /	Port /	Protocol /	Length"
				+ " /	Ether /	SMAC /	DMAC /	IPVersion");
	}

	/**
	 * FORMAT_SHORT picks the short row; every other code, FORMAT_ROW included, gets the full row.
	 */
	public static void print(PrintStream out, Packet packet, int formatType) {
		switch (formatType) {
		case PacketPrinter.FORMAT_SHORT:
			printShort(out, packet);
			break;
		default:
			printAll(out, packet);
			break;
		}
	}

	/**
	 * packet must not be null, since its number and error code are read before any null check. The
	 * Time column holds the PCAP ts_usec field, Port holds the TCP source port and Length holds
	 * orig_len.
	 */
	public static void printAll(PrintStream out, Packet packet) {
		out.print(packet.getPacketNumber());
		out.print("/	");
		out.print(packet.getErrorCode());
		out.print("/	");
		out.print((packet.getPcapPacket() == null) ? "XXX" : packet.getPcapPacket().ts_usec);
		out.print("/	");
		out.print((packet.getIpPacket() == null) ? "XXX" : toIpAddress(packet.getIpPacket().getSource_address()));
		out.print("/	");
		out.print((packet.getIpPacket() == null) ? "XXX" : toIpAddress(packet.getIpPacket().getDestination_address()));
		out.print("/	");
		out.print((packet.getTcpPacket() == null) ? "XXX" : packet.getTcpPacket().getSourcePort());
		out.print("/	");
		out.print((packet.getIpPacket() == null) ? "XXX" : packet.getIpPacket().getProtocol());
		out.print("/	");
		out.print((packet.getPcapPacket() == null) ? "XXX" : packet.getPcapPacket().orig_len);
		out.print("/	");
		out.print((packet.getEthernetPacket() == null) ? "XXX" : packet.getEthernetPacket().getEtherType());
		out.print("/	");
		out.print((packet.getEthernetPacket() == null) ? "XXX" : Utils.toMacAddress(packet.getEthernetPacket().getSrcMAC()));
		out.print("/	");
		out.print((packet.getEthernetPacket() == null) ? "XXX" : Utils.toMacAddress(packet.getEthernetPacket().getDestMAC()));
		out.print("/	");
		// This column shows the runtime class name of the Ethernet layer, not a field value.
		out.print((packet.getEthernetPacket() == null) ? "XXX" :  packet.getEthernetPacket().getClass().getName());
		out.print("/	");
		out.print((packet.getIpPacket() == null) ? "XXX" : packet.getIpPacket().getIp_version());
		out.print("/	");
		// The TCP sequence number and the error message are the last two columns, after the IP
		// version.
		out.print((packet.getTcpPacket() == null) ? "XXX" : packet.getTcpPacket().getSequenceNumber());
		out.print("/	");
		out.print((packet == null) ? "XXX" : packet.getErrorMsg());
		out.println("");
	}

	/**
	 * Writes the packet number, error code, ts_usec, protocol, EtherType, source MAC and
	 * destination MAC; packet must not be null.
	 */
	public static void printShort(PrintStream out, Packet packet) {
		out.print(packet.getPacketNumber());
		out.print("/	");
		out.print(packet.getErrorCode());
		out.print("/	");
		out.print((packet.getPcapPacket() == null) ? "XXX" : packet.getPcapPacket().ts_usec);
		out.print("/	");
		out.print((packet.getIpPacket() == null) ? "XXX" : packet.getIpPacket().getProtocol());
		out.print("/	");
		out.print((packet.getEthernetPacket() == null) ? "XXX" : packet.getEthernetPacket().getEtherType());
		out.print("/	");
		out.print((packet.getEthernetPacket() == null) ? "XXX" : Utils.toMacAddress(packet.getEthernetPacket().getSrcMAC()));
		out.print("/	");
		out.print((packet.getEthernetPacket() == null) ? "XXX" : Utils.toMacAddress(packet.getEthernetPacket().getDestMAC()));
		out.println("");
	}

	private static String getDescription(Descriptor descriptor) {
		return (descriptor != null && descriptor.description() != null && descriptor.description().length() > 0)
				? descriptor.description() : "";
	}

	private static String toIpAddress(byte[] bytes) {
		StringBuilder buf = new StringBuilder();
		if (bytes != null) {
			for (int value : bytes) {
				if (buf.length() > 0) {
					buf.append(".");
				}
				buf.append(value & 0x00FF);
			}
		}
		return buf.toString();
	}
}
