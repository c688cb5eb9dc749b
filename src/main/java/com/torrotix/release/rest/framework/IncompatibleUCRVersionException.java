package com.torrotix.release.rest.framework;

/**
 * Thrown when the Release server lacks an endpoint that a newer version has.
 */
public class IncompatibleUCRVersionException extends Exception {

	/**
	 * Checked, so callers must catch or declare it.
	 */
	public IncompatibleUCRVersionException(String message) {
		super(message);
	}
}
