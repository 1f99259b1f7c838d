package com.garsavex.ads;

/**
 * The kinds of ads the app shows.
 */
public enum AdType {
	BANNER,
	NATIVE_BANNER
}
