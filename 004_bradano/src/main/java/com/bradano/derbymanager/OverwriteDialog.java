/*
 * Asks whether an existing file may be overwritten and carries the answer in the public confirmed
 * flag. The constructor lays out a read-only message over CANCEL and OVERWRITE buttons, then packs
 * and positions the dialog. Because it is modal, the caller's setVisible(true) returns once a
 * button or the close box disposes it, and confirmed is true only after OVERWRITE.
 */
package com.bradano.derbymanager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;

public final class OverwriteDialog extends JDialog{
    
    
    private JTextArea messageArea;
    private JButton cancelButton;
    private JButton overwriteButton;
    /**
     * Starts false, so any dismissal other than OVERWRITE refuses the overwrite.
     */
    public boolean confirmed = false;

    public OverwriteDialog(Frame parentframe){
        super(parentframe,true);
        final OverwriteDialog dialog = this;
        messageArea = new JTextArea();
        cancelButton = new JButton();
        overwriteButton = new JButton();
        // 2 is DISPOSE_ON_CLOSE, so the close box disposes the dialog after windowClosing clears
        // confirmed.
        dialog.setDefaultCloseOperation(2);
        dialog.addWindowListener(new WindowAdapter(){
            public final void windowClosing(WindowEvent evt){
                dialog.confirmed = false;
            }
        });
        
        dialog.getContentPane().setLayout(new GridBagLayout());
        
        messageArea.setEditable(false);
        messageArea.setColumns(20);
        messageArea.setFont(new java.awt.Font("Verdana", 0, 12));
        messageArea.setLineWrap(true);
        messageArea.setRows(5);
        messageArea.setText("File already exists. Overwrite or cancel?");
        messageArea.setWrapStyleWord(true);
        messageArea.setMinimumSize(new Dimension(180, 40));
        messageArea.setPreferredSize(new Dimension(180, 40));
        
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The message takes row 1 and the buttons take row 2; row 0 holds nothing, so
        // GridBagLayout gives it no height.
        gridBagConstraints.gridy = 1;
        // Spanning both button columns centres the message over the pair.
        gridBagConstraints.gridwidth = 2;
        dialog.getContentPane().add(messageArea,gridBagConstraints);
        
        cancelButton.setText("CANCEL");
        cancelButton.setMargin(new Insets(2,2,2,2));
        cancelButton.addMouseListener(new MouseAdapter(){
            public final void mouseClicked(MouseEvent evt){
                dialog.confirmed = false;
                dialog.dispose(); 
           }
        });
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(2,2,2,2);
        dialog.getContentPane().add(cancelButton,gridBagConstraints);
        
        overwriteButton.setText("OVERWRITE");
        overwriteButton.setMargin(new Insets(2,2,2,2));
        overwriteButton.addMouseListener(new MouseAdapter(){
            public final void mouseClicked(MouseEvent evt){
                // Set before dispose, so the value is ready when the caller's blocked setVisible
                // call returns.
                dialog.confirmed = true;
                dialog.dispose(); 
            }
        });
        
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = 13;
        gridBagConstraints.insets = new Insets(2,2,2,2);
        dialog.getContentPane().add(overwriteButton,gridBagConstraints);
        
        dialog.pack();
        
        final Point p = parentframe.getLocationOnScreen();
        
        // Places the dialog 200 pixels right of and below the parent's corner; for example, a
        // parent at (100, 50) puts the dialog at (300, 250).
        dialog.setLocation(p.x + 200, p.y + 200);
        // Focus starts on CANCEL, the button that leaves confirmed false.
        cancelButton.requestFocusInWindow();
    }
}
