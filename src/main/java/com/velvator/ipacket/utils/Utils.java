/*
 * Static helpers that turn byte arrays and numbers into IP, MAC or hex text, compare and copy byte
 * ranges, and record a packet's first error. setErrorCode calls getErrorField to find the ERR_
 * constant on Packet whose value equals the code. It then formats that field's Descriptor
 * description with the caller's parameters and reports the result through log.
 */
package com.velvator.ipacket.utils;

import com.velvator.ipacket.annotations.Descriptor;
import com.velvator.ipacket.model.Packet;

import java.lang.reflect.Field;

public class Utils {

	/**
	 * Each byte is masked to its unsigned value, so (byte)-64 prints as 192; the array length is
	 * not checked.
	 */
	public static final String toIPAddress(byte[] value) {
		if (value == null) {
			return "0.0.0.0";
		}
		StringBuilder buf = new StringBuilder();
		for (byte v : value) {
			if (buf.length() > 0) {
				buf.append(".");
			}
			buf.append(Integer.toString(v & 0x0ff));
		}
		return buf.toString();
	}

	public static final String toMacAddress(byte[] value) {

		if (value == null) {
			return "<null>";
		}
		StringBuilder buf = new StringBuilder();
		for (byte v : value) {
			if (buf.length() > 0) {
				buf.append(":");
			}
			// toHexString does not pad, so 0x0A prints as "a" rather than "0a".
			buf.append(Integer.toHexString(v & 0x0ff));
		}
		return buf.toString();
	}

	public static String toHex(byte[] bytes, int max) {
		StringBuilder buf = new StringBuilder();
		if (bytes != null) {
			// A max of 0 means no limit; with max 4 on 10 bytes, only 4 bytes print, followed by "
			// ...".
			int len = max != 0 && max < bytes.length ? max : bytes.length;
			buf.append("\t");
			for (int i = 0; i < len; i++) {
				// The leading tab already makes the length 1, so no space goes before the first
				// byte.
				if (buf.length() > 1) {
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

	public static String toHex(Object value) {
		if (value == null) {
			return "0x<null>";
		}
		if (value instanceof Byte) {
			// Pads to two digits, so 5 becomes "0x05".
			String str = Integer.toHexString(((Byte) value).byteValue() & 0x0ff);
			return str.length() == 1 ? "0x0" + str : "0x" + str;
		} else if (value instanceof Short) {
			return "0x" + Integer.toHexString(((Short) value).shortValue() & 0x0ffff);
		} else if (value instanceof Integer) {
			// Negative ints print in two's complement, so -1 gives "0xffffffff".
			return "0x" + Integer.toHexString((Integer) value);
		} else if (value instanceof Long) {
			return "0x" + Long.toHexString((Long) value);
		}
		return value.toString();
	}

	public static final String toHex(long value, int npad) {
		// npad sets the zero-padded width, so toHex(255L, 4) gives "0x00FF".
		return String.format("0x%0" + npad + "X", value);
	}

	public static final String toHex(int value, int npad) {
		return String.format("0x%0" + npad + "X", value);
	}

	public static final void setErrorCode(Packet packet, int errCode, Object... parameters) {
		if (packet.getErrorCode() != 0) {
			// only set first error
			return;
		}

		try {
			Field field = getErrorField(packet, errCode);
			if (field == null) {
				System.err.println("Unknown error field name = " + errCode);
				return;
			}

			// The code is set before the description check, so a field without a description
			// leaves the code set with no message.
			packet.setErrorCode(errCode);
			Descriptor descriptor = field.getAnnotation(Descriptor.class);
			if (descriptor == null || descriptor.description() == null) {
				System.err.println("Unknown field description: " + errCode);
				return;
			}

			// If parameters don't fit the format, String.format throws, and the catch below prints
			// the stack trace.
			packet.setErrorMsg(String.format(descriptor.description(), parameters));

			log("(" + packet.getErrorCode() + ") " + packet.getErrorMsg());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Finds the ERR_ constant on Packet whose value matches the given error code.
	public static final Field getErrorField(Packet packet, int err) throws Exception {
		Field[] fields = Packet.class.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().startsWith("ERR_") && err == field.getInt(packet)) {
				return field;
			}
		}

		return null;
	}

	public static final boolean equals(byte[] b1, byte[] b2, int length) {

		// Apart from the same-reference case, both arrays need at least length elements.
		if (b1 == b2) {
			return true;
		}

		for (int i = 0; i < length; i++) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}

		return true;
	}

	public static final boolean equals(byte[] b1, int offset1, byte[] b2, int offset2, int length) {

		if (b1 == b2 && offset1 == offset2) {
			return true;
		}

		for (int i = 0; i < length; i++) {
			if (b1[i + offset1] != b2[i + offset2]) {
				return false;
			}
		}

		return true;
	}

	public static final void copy(byte[] dest, int destOffset, byte[] src, int srcOffset, int copyLen) {

		for (int i = 0; i < copyLen; i++) {
			dest[i + destOffset] = src[i + srcOffset];
		}
	}

	/**
	 * Successful errors log to standard output, while lookup failures go to standard error.
	 */
	public static final void log(String message) {
		System.out.println(message);
	}
}
