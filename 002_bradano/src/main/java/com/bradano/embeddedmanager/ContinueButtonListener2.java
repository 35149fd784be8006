/*
 * Forwards each Continue button click to the install window, which stores the entered values,
 * closes itself and starts the connection test.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ContinueButtonListener2 implements ActionListener {

    private InstallWindow frame;

    ContinueButtonListener2(InstallWindow mainFrame) {
        this.frame = mainFrame;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        frame.acceptAndContinue();
    }
}
