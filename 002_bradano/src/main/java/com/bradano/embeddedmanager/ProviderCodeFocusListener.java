/*
 * Forwards focus loss on the provider code field to the install window, which checks the input
 * again and updates Continue.
 */
package com.bradano.embeddedmanager;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class ProviderCodeFocusListener extends FocusAdapter {

    private InstallWindow frame;

    ProviderCodeFocusListener(InstallWindow mainFrame) {
        this.frame = mainFrame;
    }

    @Override
    public final void focusLost(FocusEvent e) {
        frame.onProviderCodeFocusLost();
    }
}
