package com.bradano.derbymanager;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards every key released in the rows field to onRowsKey.
 */
final class RowsKeyListener extends KeyAdapter{

    private DerbyManagerFrame mainWindow;
    
    RowsKeyListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void keyReleased(KeyEvent e){
        mainWindow.onRowsKey(e);
    }
    
}
