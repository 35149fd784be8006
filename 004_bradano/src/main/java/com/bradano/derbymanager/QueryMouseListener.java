package com.bradano.derbymanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards every mouse click on the query area, with its frame, to onQueryAreaMouseClick.
 */
final class QueryMouseListener extends MouseAdapter{

    private DerbyManagerFrame mainWindow;
    
    QueryMouseListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void mouseClicked(MouseEvent e){
        mainWindow.onQueryAreaMouseClick(e);
    }
    
}
