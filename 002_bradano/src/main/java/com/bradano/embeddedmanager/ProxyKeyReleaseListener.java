package com.bradano.embeddedmanager;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Revalidates the key code on each key release, when the field holds the new text.
 */
final class ProxyKeyReleaseListener extends KeyAdapter {
    private LicenceActivationFrame frame;
    
    
    ProxyKeyReleaseListener( LicenceActivationFrame frame ){
        this.frame = frame;
    }
    
    
    @Override
    public final void keyReleased(KeyEvent evt) {
        frame.onKeyTyped();
    }
    
}
