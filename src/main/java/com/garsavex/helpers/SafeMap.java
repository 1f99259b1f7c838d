package com.garsavex.helpers;

import java.util.HashMap;

/**
 * A map that answers a default value, instead of null, for a key it does not hold.
 */
public class SafeMap<K, V> extends HashMap<K, V> {

	private final V mDefaultValue;

	public SafeMap(V defaultValue) {
		mDefaultValue = defaultValue;
	}

	@Override
	public V get(Object key) {
		V value = super.get(key);
		return value != null ? value : mDefaultValue;
	}
}
