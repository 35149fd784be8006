package com.bradano.embeddedmanager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listens for selection changes of the option to activate by file.
 */
final class FileOptionListener implements ItemListener {
    private LicenceActivationFrame frame;
    
    
    FileOptionListener( LicenceActivationFrame frame ){
        this.frame = frame;
    }
    
    
    @Override
    public final void itemStateChanged(ItemEvent evt) {
        // Runs on both select and deselect, so the licence controls follow the radio's state
        // either way.
        frame.updateLicencePanelState();
    }
    
}
