/*
 * Stand-in for the exception ZebraIllegalArgumentException of the Zebra printer SDK (com.zebra.sdk), which no registry
 * serves. Checked and unrelated to the other SDK exceptions, as the callers' catch order needs.
 */
package com.zebra.sdk.device;

/** An argument given to the SDK is not valid. */
public class ZebraIllegalArgumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZebraIllegalArgumentException(final String message) {
        super(message);
    }

    public ZebraIllegalArgumentException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
