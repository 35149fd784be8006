package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Continue button of the activation window; goes on to the check and install window.
 */
final class ContinueButtonListener implements ActionListener {
    private LicenceActivationFrame frame;
    
    
    ContinueButtonListener( LicenceActivationFrame frame ){
        this.frame = frame;
    }
    
    
    @Override
    public final void actionPerformed(ActionEvent evt) {
        frame.proceedToInstall();
    }
    
}
