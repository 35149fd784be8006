package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Cancel button of the activation window; asks before ending the installer.
 */
final class CancelButtonListener implements ActionListener {
    private LicenceActivationFrame frame;
    
    
    CancelButtonListener( LicenceActivationFrame frame ){
        this.frame = frame;
    }
    
    
    @Override
    public final void actionPerformed(ActionEvent evt) {
        frame.confirmCancel();
    }
    
}
