package com.bradano.derbymanager;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards every key released in the start row field to onStartRowKey, so the field already holds the typed text.
 */
final class StartRowKeyListener extends KeyAdapter{

    private DerbyManagerFrame mainWindow;
    
    StartRowKeyListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void keyReleased(KeyEvent e){
        mainWindow.onStartRowKey(e);
    }
    
}
