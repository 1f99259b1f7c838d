package com.garsavex.helpers.filtering;

/**
 * Tells whether a candidate matches.
 */
public interface Predicate<T> {

	boolean apply(T candidate);
}
