package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Load licence file button of the activation window.
 */
final class ProxyToggleButtonListener implements ActionListener {
    private LicenceActivationFrame frame;
    
    
    ProxyToggleButtonListener( LicenceActivationFrame frame ){
        this.frame = frame;
    }
    
    
    @Override
    public final void actionPerformed(ActionEvent evt) {
        frame.onLoadLicenceClicked();
    }
    
}
