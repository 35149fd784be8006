/*
 * Forwards key releases and typed keys in the provider code field to the install window. Each
 * event trims, truncates and checks the code again and updates Continue.
 */
package com.bradano.embeddedmanager;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class ProviderCodeKeyListener extends KeyAdapter {

    private InstallWindow frame;

    ProviderCodeKeyListener(InstallWindow mainFrame) {
        this.frame = mainFrame;
    }

    @Override
    public final void keyReleased(KeyEvent e) {
        frame.onProviderCodeReleased();
    }

    @Override
    public final void keyTyped(KeyEvent e) {
        frame.onProviderCodeTyped();
    }
}
