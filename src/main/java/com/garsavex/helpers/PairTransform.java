package com.garsavex.helpers;

/**
 * Maps a value to a key and a value.
 */
public interface PairTransform<T, K, V> {

	Pair<K, V> apply(T key);
}
