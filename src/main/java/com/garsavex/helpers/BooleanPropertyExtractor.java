package com.garsavex.helpers;

/**
 * Reads a boolean property of an object, e.g. for ComparatorFactory.newBooleanComparator.
 */
public interface BooleanPropertyExtractor<T> {

	boolean extract(T object);
}
