package com.bradano.embeddedmanager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listens for events where the user has triggered a window close event. (e.g. by clicking X)
 */
final class WindowCloseListener2 extends WindowAdapter {
    private LicenceActivationFrame frame;
    
    
    WindowCloseListener2( LicenceActivationFrame frame ){
        this.frame = frame;
    }
    
    
    @Override
    public final void windowClosing(WindowEvent evt) {
        // With DO_NOTHING_ON_CLOSE on the frame, clicking X closes it only if the user confirms
        // the cancel.
        frame.handleWindowClose();
    }
        
}
