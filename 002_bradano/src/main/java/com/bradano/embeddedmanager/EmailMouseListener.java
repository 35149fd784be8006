/*
 * Forwards mouse releases on the email field to the install window, which checks the input again
 * and updates the Continue button.
 */
package com.bradano.embeddedmanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class EmailMouseListener extends MouseAdapter {

    private InstallWindow frame;

    EmailMouseListener(InstallWindow mainFrame) {
        this.frame = mainFrame;
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        frame.onEmailMouseReleased();
    }
}
