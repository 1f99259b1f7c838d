package com.garsavex.preview;

/**
 * Thrown when the current guide's preview restriction is asked for and the guide has none.
 */
public class MissingPreviewRestrictionInformationException extends Exception {

	public MissingPreviewRestrictionInformationException(String message, Throwable cause) {
		super(message, cause);
	}
}
