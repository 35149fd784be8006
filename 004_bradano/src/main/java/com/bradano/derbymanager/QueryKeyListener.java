package com.bradano.derbymanager;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards every key released in the query area to onQueryAreaKey, after the text has changed.
 */
final class QueryKeyListener extends KeyAdapter{

    private DerbyManagerFrame mainWindow;
    
    QueryKeyListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void keyReleased(KeyEvent e){
        mainWindow.onQueryAreaKey(e);
    }
    
}
