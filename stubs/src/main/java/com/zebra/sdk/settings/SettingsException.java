/*
 * Stand-in for the exception SettingsException of the Zebra printer SDK (com.zebra.sdk), which no registry
 * serves. Checked and unrelated to the other SDK exceptions, as the callers' catch order needs.
 */
package com.zebra.sdk.settings;

/** Settings could not be read from the printer. */
public class SettingsException extends Exception {

    private static final long serialVersionUID = 1L;

    public SettingsException(final String message) {
        super(message);
    }

    public SettingsException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
