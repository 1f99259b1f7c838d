package com.garsavex.network.api;

/**
 * The sizes the media server scales an image to; null where an image is asked for as uploaded.
 */
public enum ImageFormat {
	/** 600 pixels wide. */
	F600
}
