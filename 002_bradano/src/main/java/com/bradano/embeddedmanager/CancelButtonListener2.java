package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Installer should always open a confirmation dialog on an intentional push of the cancel button.
 */
final class CancelButtonListener2 implements ActionListener {

    private InstallWindow frame;

    CancelButtonListener2(InstallWindow mainFrame) {
        this.frame = mainFrame;
    }

    /**
     * Never exits directly; confirmCancel asks first and exits only on Yes.
     */
    @Override
    public final void actionPerformed(ActionEvent evt) {
        frame.confirmCancel();
    }
}
