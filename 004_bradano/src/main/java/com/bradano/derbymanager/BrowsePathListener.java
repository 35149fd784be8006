package com.bradano.derbymanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards every mouse click on the browse button to onBrowseClick.
 */
final class BrowsePathListener extends MouseAdapter{

    private DerbyManagerFrame mainWindow;
    
    BrowsePathListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void mouseClicked(MouseEvent e){
        mainWindow.onBrowseClick(e);
    }
    
}
