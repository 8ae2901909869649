package com.velvator.ipacket.converters;

import java.text.NumberFormat;
import java.text.ParseException;

import javafx.util.StringConverter;

/**
 * Formats doubles with a fixed number of fraction digits in the default locale.
 */
public class DoubleConverter extends StringConverter<Double> {
	private final NumberFormat nf;

	public DoubleConverter(int fractionDigits) {
		nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(fractionDigits);
		// Setting both minimum and maximum pins the digit count, so with 2 digits, 3.0 shows as
		// "3.00" and 3.14159 as "3.14".
		nf.setMinimumFractionDigits(fractionDigits);
	}

	@Override
	public String toString(Double value) {
		return (value == null) ? "" : nf.format(value);
	}

	@Override
	public Double fromString(String value) {
		if (value == null) {
			return null;
		}
		String v = value.trim();
		// A blank or whitespace-only string gives null rather than an exception; any other
		// non-numeric text still throws NumberFormatException. Text is read in the same locale
		// that toString writes, grouping separators included.
		try {
			return (v.length() < 1) ? null : nf.parse(v).doubleValue();
		} catch (ParseException ex) {
			throw new NumberFormatException(ex.getMessage());
		}

	}

}
