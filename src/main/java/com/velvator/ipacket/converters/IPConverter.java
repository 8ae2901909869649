/*
 * Converts between dotted-decimal text and an address byte array of any length, one decimal part
 * per byte.
 */
package com.velvator.ipacket.converters;

import javafx.util.StringConverter;

public class IPConverter extends StringConverter<byte[]> {

	@Override
	public String toString(byte[] value) {
		if (value == null) {
			return "0.0.0.0";
		}
		StringBuilder buf = new StringBuilder();
		for (byte v : value) {
			if (buf.length() > 0) {
				buf.append(".");
			}
			// Masking with 0xff prints each byte unsigned, so the byte -64 prints as 192.
			buf.append(Integer.toString(v & 0xff));
		}
		return buf.toString();
	}

	@Override
	public byte[] fromString(String value) {
		if (value == null) {
			return new byte[] { 0, 0, 0, 0 };
		}
		String[] vals = value.split("\\.");
		if (vals == null) {
			return new byte[] { 0, 0, 0, 0 };
		}
		byte[] bytes = new byte[vals.length];
		for (int i = 0; i < vals.length; i++) {
			// Each part, 0 to 255, is kept in one byte, so "192" becomes the byte -64.
			bytes[i] = (byte) Integer.parseInt(vals[i].trim());
		}
		return bytes;
	}

}
