/*
 * Forwards focus loss on the email field to the install window, which checks the input again and
 * updates the Continue button.
 */
package com.bradano.embeddedmanager;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class EmailFocusListener extends FocusAdapter {

    private InstallWindow frame;

    EmailFocusListener(InstallWindow mainFrame) {
        this.frame = mainFrame;
    }

    @Override
    public final void focusLost(FocusEvent e) {
        frame.onEmailFocusLost();
    }
}
