package com.briravex.utilities;

import java.util.List;

public class StringUtilities {
	public static boolean isNullOrEmpty(String value) { return((value == null) || value.isEmpty()); }

	/**
	 * The last two values are joined with lastSeparator, so ["a", "b", "c"] gives "a, b and c". A
	 * null list gives an empty string.
	 */
	public static String join(List<String> values, String separator, String lastSeparator) {
		StringBuilder builder = new StringBuilder();
		int size = (values == null) ? 0 : values.size();
		for (int i = 0; i < size; i++) {
			if (i > 0) builder.append((i == size - 1) ? lastSeparator : separator);
			builder.append(values.get(i));
		}
		return(builder.toString());
	}

	public static String join(List<String> values, String separator) { return(join(values, separator, separator)); }

	/**
	 * Returns defaultValue when index lies outside the array.
	 */
	public static String getStringByIndex(String[] values, int index, String defaultValue) {
		return(((index >= 0) && (index < values.length)) ? values[index] : defaultValue);
	}

	/**
	 * Texts longer than maxLength are cut and end with "…", so the result has maxLength characters.
	 */
	public static String reduce(String value, int maxLength) {
		return(((value == null) || (value.length() <= maxLength)) ? value : value.substring(0, maxLength - 1) + "…");
	}
}
