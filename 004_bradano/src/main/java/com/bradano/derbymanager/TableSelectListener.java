package com.bradano.derbymanager;

import java.awt.event.ItemListener;
import java.awt.event.ItemEvent;

/**
 * Passes every item event of the table box, selection or deselection, to onTableSelected.
 */
final class TableSelectListener implements ItemListener{

    private DerbyManagerFrame mainWindow;
    
    TableSelectListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void itemStateChanged(ItemEvent e){
        mainWindow.onTableSelected(e);
    }
    
}
