package com.bradano.embeddedmanager;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Revalidates the key code when its field loses focus.
 */
final class ProxyFocusLostListener extends FocusAdapter {
    private LicenceActivationFrame frame;
    
    
    ProxyFocusLostListener( LicenceActivationFrame frame ){
        this.frame = frame;
    }
    
    
    @Override
    public final void focusLost(FocusEvent evt) {
        frame.onKeyFocusLost();
    }
    
}
