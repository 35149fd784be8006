/*
 * Forwards key releases and typed keys in the email field to the install window. Each event checks
 * the input again and updates the Continue button.
 */
package com.bradano.embeddedmanager;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class EmailKeyListener extends KeyAdapter {

    private InstallWindow frame;

    EmailKeyListener(InstallWindow mainFrame) {
        this.frame = mainFrame;
    }

    @Override
    public final void keyReleased(KeyEvent evt) {
        frame.onEmailReleased();
    }

    @Override
    public final void keyTyped(KeyEvent evt) {
        frame.onEmailTyped();
    }
}
