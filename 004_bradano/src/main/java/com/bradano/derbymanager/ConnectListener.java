package com.bradano.derbymanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards every mouse click on the connect button to onConnectClick.
 */
final class ConnectListener extends MouseAdapter{

    private DerbyManagerFrame mainWindow;
    
    ConnectListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void mouseClicked(MouseEvent e){
        mainWindow.onConnectClick(e);
    }
    
}
