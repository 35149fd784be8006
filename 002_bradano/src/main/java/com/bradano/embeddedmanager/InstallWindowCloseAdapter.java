package com.bradano.embeddedmanager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Installer calls only its confirmCancel method on a desktop window close.
 */
final class InstallWindowCloseAdapter extends WindowAdapter {

    private InstallWindow frame;

    InstallWindowCloseAdapter(InstallWindow mainFrame) {
        this.frame = mainFrame;
    }

    /**
     * Only windowClosing is handled. DO_NOTHING_ON_CLOSE leaves the decision to confirmCancel.
     */
    @Override
    public final void windowClosing(WindowEvent e) {
        frame.onWindowClosing();
    }
}
