/*
 * Stand-in for the exception ZebraPrinterLanguageUnknownException of the Zebra printer SDK (com.zebra.sdk), which no registry
 * serves. Checked and unrelated to the other SDK exceptions, as the callers' catch order needs.
 */
package com.zebra.sdk.printer;

/** The printer did not answer as a ZPL printer. */
public class ZebraPrinterLanguageUnknownException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZebraPrinterLanguageUnknownException(final String message) {
        super(message);
    }

    public ZebraPrinterLanguageUnknownException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
