/*
 * Routes printing of a capture's global header and a packet to the row or details printers by
 * format code, printing the header first when one is given. FORMAT_ROW and FORMAT_SHORT both go to
 * PacketPrinterRow, which picks the short or full row itself. FORMAT_DETAILS goes to
 * PacketPrinterDetails. FORMAT_COLUMN and unknown codes print nothing.
 */
package com.velvator.ipacket.utils;

import com.velvator.ipacket.model.Packet;
import com.velvator.ipacket.model.PcapGlobalHeader;
import com.velvator.ipacket.model.PcapNGBlock;

import java.io.PrintStream;
import java.io.Serializable;

/**
 * Print out a packet
 */
public class PacketPrinter implements Serializable {
	public static final int FORMAT_COLUMN = 1;
	public static final int FORMAT_ROW = 2;
	public static final int FORMAT_CSV = 3;
	public static final int FORMAT_SHORT = 4;
	/**
	 * FORMAT_DETAILS shares the value 3 with FORMAT_CSV, so passing FORMAT_CSV selects the details
	 * printer.
	 */
	public static final int FORMAT_DETAILS = FORMAT_CSV;

	private static final int DEFAULT_FORMAT = FORMAT_ROW;

	public static void print(PrintStream out, PcapGlobalHeader header, Packet packet) {
		print(out, header, packet, DEFAULT_FORMAT);
	}

	public static void print(PrintStream out, Packet packet) {
		print(out, null, packet, DEFAULT_FORMAT);
	}

	public static void print(PrintStream out, PcapGlobalHeader header, Packet packet, int formatType) {
		switch (formatType) {
		case FORMAT_COLUMN:
			break;
		case FORMAT_ROW:
			if (header != null) {
				PacketPrinterRow.print(out, header);
			}
			if (packet != null) {
				PacketPrinterRow.print(out, packet, formatType);
			}
			break;
		case FORMAT_DETAILS:
			if (header != null) {
				PacketPrinterDetails.print(out, header);
			}
			if (packet != null) {
				PacketPrinterDetails.print(out, packet, formatType);
			}
			break;
		case FORMAT_SHORT:
			if (header != null) {
				PacketPrinterRow.print(out, header);
			}
			if (packet != null) {
				PacketPrinterRow.print(out, packet, formatType);
			}
			break;
		}
	}

	public static void print(PrintStream out, PcapNGBlock packet, int formatType) {
		switch (formatType) {
		case FORMAT_DETAILS:
			break;
		}
	}

	/**
	 * Returns the field-by-field dump from PacketPrinterDetails for the row and details codes, and
	 * an empty string for any other code.
	 */
	public static <T> String toString(T item, int formatType) {
		switch (formatType) {
		case FORMAT_ROW:
			return PacketPrinterDetails.toString(item);
		case FORMAT_DETAILS:
			return PacketPrinterDetails.toString(item);
		default:
			return "";
		}
	}
}
