package com.garsavex.helpers;

import java.util.Comparator;

/**
 * Makes comparators.
 */
public final class ComparatorFactory {

	private ComparatorFactory() {
	}

	/**
	 * Orders by the boolean property, false before true when ascending, true first otherwise.
	 */
	public static <T> Comparator<T> newBooleanComparator(final BooleanPropertyExtractor<T> extractor,
			final boolean ascending) {
		return new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				int result = Boolean.compare(extractor.extract(a), extractor.extract(b));
				return ascending ? result : -result;
			}
		};
	}
}
