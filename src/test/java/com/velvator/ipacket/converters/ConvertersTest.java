/*
 * Checks two text converters both ways. IPConverter turns dotted IPv4 text into four bytes and
 * back, treating null as 0.0.0.0. DoubleConverter formats with a fixed count of fraction digits
 * and parses its own output.
 */
package com.velvator.ipacket.converters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;

import org.junit.jupiter.api.Test;

public class ConvertersTest {

	@Test
	public void ipConverterReadsBackTheDottedTextThatItPrints() {
		IPConverter converter = new IPConverter();
		// Surrounding spaces are trimmed. 255 comes back as the signed byte -1 and prints as 255
		// again.
		byte[] address = converter.fromString(" 192.168.0.255 ");
		assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 0, (byte) 255 }, address);
		assertEquals("192.168.0.255", converter.toString(address));
		assertEquals("0.0.0.0", converter.toString(null));
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, converter.fromString(null));
	}

	@Test
	public void doubleConverterPinsTheFractionDigits() {
		Locale locale = Locale.getDefault();
		// Separators depend on the default locale, so it is pinned to US here and restored in
		// finally for later tests.
		Locale.setDefault(Locale.US);
		try {
			DoubleConverter converter = new DoubleConverter(2);
			assertEquals("3.00", converter.toString(3.0));
			assertEquals("3.14", converter.toString(3.14159));
			assertEquals(2.5, converter.fromString(" 2.5 "));
			assertNull(converter.fromString("  "));
			assertNull(converter.fromString(null));
			assertThrows(NumberFormatException.class, () -> converter.fromString("abc"));
			// it reads back what it writes, grouping separator included, and writes no value as no text
			assertEquals("1,234.50", converter.toString(1234.5));
			assertEquals(1234.5, converter.fromString("1,234.50"));
			assertEquals("", converter.toString(null));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
