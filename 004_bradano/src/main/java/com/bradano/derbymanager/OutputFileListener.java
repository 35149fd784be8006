package com.bradano.derbymanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards every mouse click on the output file button to onOutputFileClick.
 */
final class OutputFileListener extends MouseAdapter{

    private DerbyManagerFrame mainWindow;
    
    OutputFileListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void mouseClicked(MouseEvent e){
        mainWindow.onOutputFileClick(e);
    }
    
}
