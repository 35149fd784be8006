/*
 * Builds a non-modal window that shows a heading above a read-only, word-wrapped block of text
 * about the tool. The constructor does all the work: it creates the two components, places them on
 * a two-row grid bag, packs the window and positions it below the parent's top edge. Nothing is
 * read back from the dialog, so a caller only has to construct it and make it visible.
 */
package com.bradano.derbymanager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public final class AboutDialog extends JDialog{
    
    private JLabel titleLabel;
    private JTextArea messageArea;
    
    public AboutDialog(Frame parentframe){
        // false makes the dialog non-modal, so the parent frame keeps taking input while it is
        // open.
        super(parentframe,false);
        final AboutDialog dialog = this;
        titleLabel = new JLabel();
        messageArea = new JTextArea();
        // 2 is WindowConstants.DISPOSE_ON_CLOSE, so the close box disposes the window; the empty
        // handler below adds nothing to that.
        dialog.setDefaultCloseOperation(2);
        dialog.addWindowListener(new WindowAdapter(){
            public final void windowClosing(WindowEvent evt){}
        });
        
        dialog.getContentPane().setLayout(new GridBagLayout());
        
        titleLabel.setText("About");
        
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // 18 is GridBagConstraints.NORTHWEST, which holds the heading at the top-left of its cell.
        gridBagConstraints.anchor = 18;
        gridBagConstraints.insets = new Insets(2,2,2,2);
        dialog.getContentPane().add(titleLabel,gridBagConstraints);
        
        messageArea.setEditable(false);
        // Eighty columns by twenty rows sets the text area's preferred size, and pack uses that
        // size for the window.
        messageArea.setColumns(80);
        
        messageArea.setFont(new java.awt.Font("Verdana", 0, 12));
        messageArea.setLineWrap(true);
        messageArea.setRows(20);
        
        messageArea.setText(
        "DerbyManager provides a direct front end to the internal database of all versions of InsightII from 18 up..\n\n" +
        "DerbyManager defaults to the currently installed InsightII database, but you can change the database path to point to an offline copy of a database. " +
        "This allows for correction of errors and diagnostics during an upgrade process. " +
        "For the currently installed database, DerbyManager can connect whether or not " +
        "InsightII is running. However, as DerbyManager connects to a non-running database in exclusive mode, " +
        "you must close it before restarting InsightII.\n\n"+
        "Selecting a table from the dropdown automatically creates a basic SELECT statement which can be used " +
        "to output the contents of that table. The SELECT statement can be manually edited to change " +
        "the field list, apply WHERE and ORDER conditions and so on. " +
        "Output is always to a file, selected either by the file chooser or by direct entry in the box. " +
        "Derby will not overwrite an existing file. Exceptions are the sandf (store and forward) and the " +
        "mfifo(message FIFO) tables. For these a special query is generated and the encrypted " +
        "fields are decoded into SQL statements so they can easily be debugged. \n\n" +
        "Files of SQL queries can be loaded. These can be used to update databases, read in a set of data as " +
        "INSERT statements, or even restore damaged tables. Multiple statements can be loaded in one file and "+
        "must be semicolon separated: DerbyManager ignores line feeds and tabs.\n\n"+
        "This is version 21.0.4\n\n"+
        "DerbyManager, if not used under the guidance of Brightfield support, is used entirely at your own risk."        
        );
        messageArea.setWrapStyleWord(true);
        messageArea.setMinimumSize(new Dimension(882, 322));
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        dialog.getContentPane().add(messageArea,gridBagConstraints);
        
        // pack has to come after all components are added, because it sizes the window from their
        // preferred sizes.
        dialog.pack();
        
        // getLocationOnScreen needs the parent to be showing on screen; otherwise AWT throws
        // IllegalComponentStateException.
        Point p = parentframe.getLocationOnScreen();
        
        // Aligns with the parent's left edge, 100 pixels lower; for example, a parent at (300,
        // 200) puts the dialog at (300, 300).
        dialog.setLocation(p.x,p.y + 100);
    }
    
}
