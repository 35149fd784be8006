/*
 * Stand-in for the exception ConnectionException of the Zebra printer SDK (com.zebra.sdk), which no registry
 * serves. Checked and unrelated to the other SDK exceptions, as the callers' catch order needs.
 */
package com.zebra.sdk.comm;

/** The connection to the printer could not be opened, read or written. */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(final String message) {
        super(message);
    }

    public ConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
