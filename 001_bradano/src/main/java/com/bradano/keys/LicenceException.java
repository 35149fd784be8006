package com.bradano.keys;

/**
 * Thrown when details of license cannot be processed by the processing class.
 * 
 *
 */

public final class LicenceException extends java.lang.Exception {

    /**
     * Creates a new instance of <code>LicenceException</code> without detail message.
     */
    public LicenceException() {
    }


    /**
     * Constructs an instance of <code>LicenceException</code> with the specified detail message.
     * 
     * @param msg
     *            the detail message.
     */
    public LicenceException(String msg) {
        super(msg);
    }


    /**
     * Constructs an instance of <code>LicenceException</code> with the specified detail message and defined <code>Throwable</code> cause.
     * 
     * @param msg
     *            the detail message.
     * @param t
     *            the defined <code>Throwable</code> cause.
     */

    public LicenceException(String msg, Throwable t) {
        super(msg, t);
    }
}
