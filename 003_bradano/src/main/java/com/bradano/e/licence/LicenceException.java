package com.bradano.e.licence;

import lombok.NoArgsConstructor;

/**
 * Represents general exception related to {@link Licence} handling 
 *
 */
@NoArgsConstructor
public final class LicenceException extends Exception {

    /**
     * @param message
     *            user provided <code>default</code> message
     */
    public LicenceException(final String message) {
        // Keeps the caller's message as the exception's detail message, and it may be null.
        super(message);
    }

    /**
     * @param message
     *            user provided <code>default</code> message
     * @param cause
     *            the {@link Throwable} that was caught and results in the
     *            <code>throw</code> of this object.
     */
    public LicenceException(final String message, final Throwable cause) {
        // Keeps the cause so the original failure stays in the stack trace.
        super(message, cause);
    }

}
