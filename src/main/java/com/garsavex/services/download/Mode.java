package com.garsavex.services.download;

/**
 * Why a guide is installed: a first download (as opposed to an update of an installed guide).
 */
public enum Mode {
	download
}
