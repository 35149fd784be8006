/*
 * Checked exception thrown for licence files that cannot be read, parsed or verified.
 */
package com.bradano.licence;

public final class LicenceException extends Exception {

	public LicenceException() {
		super();
	}

	public LicenceException(String message) {
		super(message);
	}

	public LicenceException(String message, Throwable cause) {
		super(message, cause);
	}

}
