/*
 * Holds two final values; instances come only from of, as the constructor is private.
 */
package com.garsavex.helpers;

/**
 * Two values.
 */
public class Pair<A, B> {

	public final A first;
	public final B second;

	private Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> of(A first, B second) {
		return new Pair<>(first, second);
	}
}
