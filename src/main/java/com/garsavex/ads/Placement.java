package com.garsavex.ads;

/**
 * Where in the app an ad shows.
 */
public enum Placement {
	GUIDE
}
