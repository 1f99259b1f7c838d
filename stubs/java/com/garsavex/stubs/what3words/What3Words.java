package com.garsavex.stubs.what3words;

import java.math.BigInteger;

/**
 * Stands in for the what3words service (its online API cannot be had here): finds the square of a
 * world grid that three words name, by a system of its own. The grid has squares of 0.00005
 * degrees (about 5 m); a square's number is scrambled by an invertible multiplication modulo 2^45,
 * so neighbours get unrelated names, and the 45 bits are written as three words of 15 bits, each of
 * three syllables of 5 bits.
 */
public final class What3Words {

	private static final String[] SYLLABLES = {"ba", "be", "bi", "bo", "bu", "da", "de", "di", "do", "du", "ka", "ke", "ki",
		"ko", "ku", "la", "le", "li", "lo", "lu", "ma", "me", "mi", "mo", "mu", "na", "ne", "ni", "no", "nu", "ra", "re"};
	private static final double SQUARE_DEGREES = 0.00005;
	private static final long LATITUDE_SQUARES = Math.round(180 / SQUARE_DEGREES);
	private static final long LONGITUDE_SQUARES = Math.round(360 / SQUARE_DEGREES);
	private static final BigInteger NAME_COUNT = BigInteger.ONE.shiftLeft(45);
	/** The inverse of the scrambling factor 188837 modulo 2^45. */
	private static final BigInteger UNSCRAMBLE = BigInteger.valueOf(188837).modInverse(NAME_COUNT);

	private What3Words() {
	}

	/** The centre of the square the three words name, {latitude, longitude}; null when they name none. */
	public static double[] convertToCoordinates(String words) {
		String[] parts = words.split("\\.");
		if (parts.length != 3) {
			return null;
		}
		long name = 0;
		for (String part : parts) {
			if (part.length() != 6) {
				return null;
			}
			for (int i = 0; i < 6; i += 2) {
				int syllable = java.util.Arrays.asList(SYLLABLES).indexOf(part.substring(i, i + 2));
				if (syllable < 0) {
					return null;
				}
				name = name << 5 | syllable;
			}
		}
		long square = BigInteger.valueOf(name).multiply(UNSCRAMBLE).mod(NAME_COUNT).longValue();
		if (square >= LATITUDE_SQUARES * LONGITUDE_SQUARES) {
			return null;
		}
		return new double[] {(square / LONGITUDE_SQUARES + 0.5) * SQUARE_DEGREES - 90,
			(square % LONGITUDE_SQUARES + 0.5) * SQUARE_DEGREES - 180};
	}
}
