package com.garsavex.helpers;

/**
 * Selects the key a value is grouped under.
 */
public interface KeySelector<T, K> {

	K apply(T value);
}
