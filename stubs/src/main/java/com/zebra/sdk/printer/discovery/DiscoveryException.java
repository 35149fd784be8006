/*
 * Stand-in for the exception DiscoveryException of the Zebra printer SDK (com.zebra.sdk), which no registry
 * serves. Checked and unrelated to the other SDK exceptions, as the callers' catch order needs.
 */
package com.zebra.sdk.printer.discovery;

/** The printer could not be found again after a firmware update. */
public class DiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public DiscoveryException(final String message) {
        super(message);
    }

    public DiscoveryException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
