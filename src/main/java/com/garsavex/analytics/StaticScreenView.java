package com.garsavex.analytics;

/**
 * Screens logged by name rather than by their content.
 */
public enum StaticScreenView {
	MAP
}
