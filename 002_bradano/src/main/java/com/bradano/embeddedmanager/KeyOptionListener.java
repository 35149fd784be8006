package com.bradano.embeddedmanager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listens for selection changes of the option to activate over the Internet.
 */
final class KeyOptionListener implements ItemListener {
    private LicenceActivationFrame frame;
    
    
    KeyOptionListener( LicenceActivationFrame frame ){
        this.frame = frame;
    }
    
    
    @Override
    public final void itemStateChanged(ItemEvent evt) {
        // Runs on both select and deselect, so the key controls follow the radio's state either
        // way.
        frame.updateKeyPanelState();
    }
    
}
