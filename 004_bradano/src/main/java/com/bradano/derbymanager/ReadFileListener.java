package com.bradano.derbymanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards every mouse click on the read file button to onReadFileClick.
 */
final class ReadFileListener extends MouseAdapter{

    private DerbyManagerFrame mainWindow;
    
    ReadFileListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void mouseClicked(MouseEvent e){
        mainWindow.onReadFileClick(e);
    }
    
}
