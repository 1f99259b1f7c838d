package com.garsavex.helpers;

/**
 * Maps one value to another.
 */
public interface Mapper<F, T> {

	T apply(F from);
}
