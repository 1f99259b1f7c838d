/*
 * Joins collections into delimited text, splits text at one character, and writes byte counts in
 * binary units; all methods are static and keep no state.
 */
package com.garsavex.helpers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers on strings.
 */
public final class StringUtils {

	private static final String[] FILE_SIZE_UNITS = {"B", "KB", "MB", "GB"};

	private StringUtils() {
	}

	public static String join(Collection<?> items, char delimiter) {
		return join(items, String.valueOf(delimiter));
	}

	public static String join(Collection<?> items, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			// The delimiter test is the builder's length, so leading items that print as empty add
			// nothing: joining "" and "a" with ',' gives "a".
			if (sb.length() > 0) {
				sb.append(delimiter);
			}
			sb.append(item);
		}
		return sb.toString();
	}

	/**
	 * Splits at each delimiter, keeping empty parts.
	 */
	public static String[] split(String text, char delimiter) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == delimiter) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		// The part after the last delimiter is always added, so "/a/" gives "", "a", "" and ""
		// gives one empty part.
		parts.add(text.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * The size in the largest unit that keeps it at 1 or more, e.g. "12 MB" for the pattern "#".
	 */
	public static String getReadableFileSize(long bytes, String decimalPattern) {
		double size = bytes;
		int unit = 0;
		// Each step divides by 1024 and stops at GB, so 5 * 1024^4 bytes gives 5120 GB.
		while (size >= 1024 && unit < FILE_SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat(decimalPattern).format(size) + " " + FILE_SIZE_UNITS[unit];
	}
}
