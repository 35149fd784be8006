/*
 * Checked exception for installation failures, with or without a message.
 */
package com.bradano.embeddedmanager;

public final class InstallException extends Exception {

    public InstallException() {
    }

    public InstallException(String message) {
        super(message);
    }
}
