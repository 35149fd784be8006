package com.bradano.derbymanager;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Forwards the loss of focus of the rows field to onRowsFocus.
 */
final class RowsFocusListener extends FocusAdapter{

    private DerbyManagerFrame mainWindow;
    
    RowsFocusListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void focusLost(FocusEvent e){
        mainWindow.onRowsFocus(e);
    }
    
}
