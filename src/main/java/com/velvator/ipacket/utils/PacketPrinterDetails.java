/*
 * Prints a capture's global header and each packet as a field-by-field dump spread over several
 * lines. The generic toString walks each declared field of an object and its superclasses through
 * reflection. It formats each field from its Descriptor annotation or Java type and adds the
 * annotation's description. print applies this to the PCAP, Ethernet, IP and TCP layers in order.
 * Raw bytes are dumped only for packets whose error code is non-zero; other packets show just
 * their byte counts.
 */
package com.velvator.ipacket.utils;

import com.velvator.ipacket.annotations.Descriptor;
import com.velvator.ipacket.model.Packet;
import com.velvator.ipacket.model.PcapGlobalHeader;
import com.velvator.ipacket.model.PcapNGBlock;

import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;

public class PacketPrinterDetails implements Serializable {
	public static void print(PrintStream out, PcapGlobalHeader header) {
		out.println("===================================");
		out.println("Global: " + toString(header));
	}

	/**
	 * packet must not be null. A non-zero error code marks the packet as failed, and it also
	 * decides whether the byte dumps below are printed.
	 */
	public static void print(PrintStream out, Packet packet, int formatType) {
		if (packet.getErrorCode() != 0) {
			out.print("\tPacket (" + packet.getPacketNumber() + ") HAS ERROR");
		} else {
			out.print("\tPacket (" + packet.getPacketNumber() + ") SUCCESS");
		}
		out.print("\tErrorCode:\t" + packet.getErrorCode());
		out.println("\tErrorMsg:\t" + packet.getErrorMsg());

		out.println("PCAP:");
		out.println(toString(packet.getPcapPacket()));

		out.println("Ethernet:");
		out.println(toString(packet.getEthernetPacket()));

		out.println("IP:");
		out.println(toString(packet.getIpPacket()));

		out.println("TCP:");
		out.println(toString(packet.getTcpPacket()));

		// The count reads 0 when there is no TCP layer, even if the packet has bytes.
		out.println("TCP PACKET DATA ("
				+ ((packet.getTcpPacket() == null || packet.getPacket() == null) ? 0 : packet.getPacket().length)
				+ " bytes)");
		if (packet.getErrorCode() != 0 && packet.getTcpPacket() != null && packet.getPacket() != null) {
			// A max of 0 dumps every byte with no cap.
			out.println(Utils.toHex(packet.getPacket(), 0));
		}

		out.println("PACKET DATA (" + ((packet.getPacket() == null) ? 0 : packet.getPacket().length) + " bytes)");
		if (packet.getErrorCode() != 0 && packet.getPacket() != null) {
			out.println(Utils.toHex(packet.getPacket(), 0));
		}
	}

	/**
	 * Prints the numeric header fields of a PcapNGBlock, one per line; packet must not be null.
	 */
	public static void print(PrintStream out, PcapNGBlock packet) {
		out.println("BlockType: " + Long.toString(packet.blockType));
		out.println("blockTotalLength: " + Long.toString(packet.blockTotalLength));
		out.println("linkType: " + Long.toString(packet.linkType));
		out.println("reserved: " + Long.toString(packet.reserved));
		out.println("snapLen: " + Long.toString(packet.snapLen));
	}

	/**
	 * Walks the fields declared on the item's class and on each superclass; names starting with
	 * "$" are skipped so synthetic fields such as coverage hooks stay out of the dump.
	 */
	public static <T> String toString(T item) {
		if (item == null) {
			return "<null>";
		}
		String str = item.getClass().getName() + ":\n";
		// The loop stops at Object, so fields of the item's own class print first, then those of
		// each superclass in turn.
		for (Class<?> clazz = item.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				if (!field.getName().startsWith("$")) {
					str += "\t" + toString(item, field) + "\n";
				}
			}
		}
		return str;
	}

	private static <T> String toString(T item, Field field) {
		Descriptor descriptor = field.getAnnotation(Descriptor.class);

		// Field names are padded to 30 characters so the values line up.
		String label = pad(field.getName(), 30, ' ');

		Object value = null;
		try {
			// Non-public fields are made accessible; a failure is logged and the value prints as null.
			field.setAccessible(true);
			value = field.get(item);
		} catch (Exception ex) {
			System.err.println("ERROR: " + item.toString() + ", " + field.getName() + "," + ex);
		}

		Class type = field.getType();
		// Descriptor types are checked before the field's Java type and matched ignoring case;
		// such a field is expected to hold a byte[].
		if (descriptor != null && descriptor.type().equalsIgnoreCase("ipaddress")) {
			return label + ": " + toIpAddress((byte[]) value) + "," + getDescription(descriptor);
		} else if (descriptor != null && descriptor.type().equalsIgnoreCase("macaddress")) {
			return label + ": " + toMacAddress((byte[]) value) + "," + getDescription(descriptor);
		} else if (type == byte[].class) {
			byte[] bytes = (byte[]) value;
			int length = (bytes == null) ? 0 : bytes.length;
			return label + ": (" + length + ") bytes." + getDescription(descriptor) + "\n" + Utils.toHex(bytes, 256);
		} else if (type == String.class) {
			return label + ": " + value + "," + getDescription(descriptor);
		} else if (type.isPrimitive()) {
			// Primitives print as the value read through reflection, followed by Utils.toHex of it
			// in parentheses.
			return label + ": " + value + " (" + Utils.toHex(value) + ")," + getDescription(descriptor);
		} else if (type.isArray()) {
			// Other array types are cast to byte[] and cut at 32 bytes.
			return label + ": " + Utils.toHex((byte[]) value, 32) + "," + getDescription(descriptor);
		} else {
			// Any other type, including enums and nested objects, prints through its own toString,
			// or as "null".
			return label + ": " + value + "," + getDescription(descriptor);
		}
	}

	/**
	 * Returns the annotation's description, or an empty string when there is no annotation or its
	 * description is empty.
	 */
	private static String getDescription(Descriptor descriptor) {
		return (descriptor != null && descriptor.description() != null && descriptor.description().length() > 0)
				? descriptor.description() : "";
	}

	/**
	 * Masks each widened byte with 0xFF so it prints unsigned, joining the values with dots; a
	 * null array gives an empty string.
	 */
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

	/**
	 * Joins Utils.toHex of each byte with colons; a null array gives an empty string.
	 */
	private static String toMacAddress(byte[] bytes) {
		StringBuilder buf = new StringBuilder();
		if (bytes != null) {
			for (byte value : bytes) {
				if (buf.length() > 0) {
					buf.append(":");
				}
				buf.append(Utils.toHex(value));
			}
		}
		return buf.toString();
	}

	private static String pad(String value, int length, char pad) {
		StringBuilder buf = new StringBuilder(value);
		for (int i = value.length(); i < length; i++) {
			buf.append(pad);
		}
		return buf.toString();
	}
}
