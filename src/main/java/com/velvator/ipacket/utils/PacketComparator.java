/*
 * Prints a side-by-side diff of two packets to a PrintStream, one layer at a time. The PCAP,
 * Ethernet, IP and TCP layers each go through the generic compare. That method reads each bean
 * property of the first item's class through Introspector and prints one row per property, marked
 * "***" where the two values differ. Each cell is formatted by toString, which finds the backing
 * field and picks dotted-decimal, colon-hex, plain or hex output from its Descriptor annotation or
 * type. pad keeps the columns 30 characters wide, and the raw bytes of both packets follow as hex.
 */
package com.velvator.ipacket.utils;

import com.velvator.ipacket.annotations.Descriptor;
import com.velvator.ipacket.model.Packet;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

public class PacketComparator implements Serializable {
	/**
	 * Format selectors for the four-argument compare; only FORMAT_COLUMN produces output, and the
	 * other values fall to the default branch and print nothing.
	 */
	public static final int FORMAT_COLUMN = 1;
	public static final int FORMAT_ROW = 2;
	public static final int FORMAT_CSV = 3;

	/**
	 * Uses the column layout.
	 */
	public static void compare(PrintStream out, Packet packet1, Packet packet2) {
		compare(out, packet1, packet2, FORMAT_COLUMN);
	}

	public static void compare(PrintStream out, Packet packet1, Packet packet2, int formatType) {
		switch (formatType) {
		case FORMAT_COLUMN:
			// Both packets must be present; otherwise a single placeholder line is printed and no
			// layer is compared.
			if (packet1 == null || packet2 == null) {
				out.println("Packet: <null>");
				return;
			}
			out.println("-----------------------------------------------------------");
			out.println("PCAP:");
			// Layer rows are printed in fixed PCAP, Ethernet, IP, TCP order, each under its own
			// heading.
			compare(out, "PCAP", packet1.getPcapPacket(), packet2.getPcapPacket());

			out.println("Ethernet:");
			compare(out, "Ethernet", packet1.getEthernetPacket(), packet2.getEthernetPacket());

			out.println("IP:");
			compare(out, "IP", packet1.getIpPacket(), packet2.getIpPacket());

			out.println("TCP:");
			compare(out, "TCP", packet1.getTcpPacket(), packet2.getTcpPacket());

			out.println("TCP-DATA:");
			// The two byte dumps are printed one after the other rather than side by side; each
			// wraps after every 16th byte and stops after 132 bytes with a trailing " ...".
			out.println(toHex(packet1.getPacket(), 132));

			out.println(toHex(packet2.getPacket(), 132));

			out.println("-----------------------------------------------------------");
			out.println("");
			break;
		default:
			break;
		}
	}

	/**
	 * A null on either side prints one row labelled with msg rather than per-property rows, naming
	 * the class of a layer that is there; it is marked "***" when only one packet has the layer.
	 */
	public static <T> void compare(PrintStream out, String msg, T item1, T item2) {
		if (item1 == null || item2 == null) {
			out.print(item1 == item2 ? "    :" : "*** :");
			out.print(pad(msg, 30, ' ') + ":");
			out.print(pad(item1 == null ? "<null>" : item1.getClass().getSimpleName(), 30, ' ') + ":");
			out.print(pad(item2 == null ? "<null>" : item2.getClass().getSimpleName(), 30, ' '));
			out.println("");
			return;
		}

		try {
			// Passing Object.class as the stop class keeps getClass out of the property list.
			// Properties come from item1's class alone. A property with no read method, or an
			// item2 that is not an instance of the getter's class, throws; the catch sits outside
			// the loop, so the rest of that layer's rows are dropped after the stack trace.
			BeanInfo beanInfo = Introspector.getBeanInfo(item1.getClass(), Object.class);
			for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
				Method readMethod = propertyDescriptor.getReadMethod();
				Object value1 = readMethod.invoke(item1);
				Object value2 = readMethod.invoke(item2);
				boolean success = false;
				// Two nulls count as equal; a null value1 against a non-null value2 falls through
				// and is flagged. Arrays compare by content.
				if ((value1 == null) && (value2 == null)) {
					success = true;
				} else if (value1 != null && Objects.deepEquals(value1, value2)) {
					success = true;
				}
				// The marker column is three spaces for equal values and "***" for different ones,
				// so the rows stay aligned.
				out.print(success ? "   " : "***");
				out.print(" :");
				out.print(pad(propertyDescriptor.getName(), 30, ' ') + ":");
				// Both values are formatted against item1's class, so both columns follow the same
				// field annotation.
				out.print(pad(toString(item1.getClass(), propertyDescriptor, value1), 30, ' ') + ":");
				out.print(pad(toString(item2.getClass(), propertyDescriptor, value2), 30, ' '));
				out.println("");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Formatting looks up a field with the property's exact name declared on clazz or a
	 * superclass; a property backed by a differently named field throws, is logged, and shows as
	 * an empty cell.
	 */
	public static <T> String toString(Class<T> clazz, PropertyDescriptor propertyDescriptor, Object value) {
		if (value == null) {
			return "<null>";
		}
		try {
			Field field = getField(clazz, propertyDescriptor.getName());
			Descriptor descriptor = field.getAnnotation(Descriptor.class);
			Class type = field.getType();
			// The Descriptor type is checked before the field's Java type and matched ignoring
			// case. An ipaddress or macaddress field must hold a byte[]; any other value makes the
			// cast throw, and the catch turns it into an empty cell.
			if (descriptor != null && descriptor.type().equalsIgnoreCase("ipaddress")) {
				return toIpAddress((byte[]) value);
			} else if (descriptor != null && descriptor.type().equalsIgnoreCase("macaddress")) {
				return toMacAddress((byte[]) value);
			} else if (type == String.class || type.isEnum()) {
				return value.toString();
			} else if (type.isPrimitive()) {
				// Primitive getters return boxed values, so toHex sees the wrapper; an int 80
				// prints as "80 (0x50)".
				return value + " (" + toHex(value) + ")";
			} else if (type.isArray()) {
				// Any array is treated as a byte[] and cut after 32 bytes.
				return toHex((byte[]) value, 32);
			} else {
				// Other object types, such as nested objects, print as an empty cell.
				return "";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * Searches clazz and then each superclass in turn; once no superclass is left, the
	 * NoSuchFieldException from the topmost class is rethrown.
	 */
	private static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
		try {
			return clazz.getDeclaredField(name);
		} catch (NoSuchFieldException ex) {
			if (clazz.getSuperclass() == null) {
				throw ex;
			}
			return getField(clazz.getSuperclass(), name);
		}
	}

	public static String toIpAddress(byte[] bytes) {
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
	 * Joins toHex of each byte with colons; a null array gives an empty string.
	 */
	public static String toMacAddress(byte[] bytes) {
		StringBuilder buf = new StringBuilder();
		if (bytes != null) {
			for (byte value : bytes) {
				if (buf.length() > 0) {
					buf.append(":");
				}
				buf.append(toHex(value));
			}
		}
		return buf.toString();
	}

	public static String toHex(Object object) {
		if (object instanceof Byte) {
			String str = Integer.toHexString(((Byte) object).byteValue() & 0x00FF);
			return (str.length() == 1) ? ("0" + str) : ("0x" + str);
		} else if (object instanceof Short) {
			return "0x" + Integer.toHexString(((Short) object).shortValue() & 0x00FF);
		} else if (object instanceof Integer) {
			// Integer and Long print unpadded hex after "0x", and negative values come out in
			// two's complement; -1 gives 0xffffffff. Other objects fall back to their own
			// toString, so object must not be null.
			return "0x" + Integer.toHexString((Integer) object);
		} else if (object instanceof Long) {
			return "0x" + Long.toHexString((Long) object);
		} else {
			return object.toString();
		}
	}

	/**
	 * A max of 0 means no cap; otherwise at most max bytes are shown. For 40 bytes and max 32,
	 * bytes 0 to 31 print with "\n\t" after indexes 15 and 31, then " ..." marks the cut.
	 */
	public static String toHex(byte[] bytes, int max) {
		StringBuilder buf = new StringBuilder();
		if (bytes != null) {
			int len = max == 0 || max >= bytes.length ? bytes.length : max;
			for (int i = 0; i < len; i++) {
				if (buf.length() > 0) {
					buf.append(" ");
				}
				buf.append(toHex(bytes[i]));
				if (i % 16 == 15) {
					buf.append("\n\t");
				}
			}
			if (len < bytes.length) {
				buf.append(" ...");
			}
		}
		return buf.toString();
	}

	/**
	 * Right-pads with the pad character up to length. A longer value is returned unchanged and
	 * widens its column. value must not be null.
	 */
	public static String pad(String value, int length, char pad) {
		StringBuilder buf = new StringBuilder(value);
		for (int i = value.length(); i < length; i++) {
			buf.append(pad);
		}
		return buf.toString();
	}
}
