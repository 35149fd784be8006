/*
 * Asks the user to confirm a deletion and records the answer in the public confirmed flag. The
 * constructor lays out a warning and two buttons on a grid bag, packs the dialog and positions it.
 * Because the dialog is modal, the caller's setVisible(true) blocks until a button or the close
 * box disposes it. After that, confirmed is true only if CONTINUE was clicked.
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
import javax.swing.JLabel;
import javax.swing.JTextArea;

public final class CheckPointDialog extends JDialog{
    
    private JLabel messageLabel;
    private JTextArea messageArea;
    private JButton cancelButton;
    private JButton continueButton;
    /**
     * Starts false, so every way out other than CONTINUE reads as no.
     */
    public boolean confirmed = false;

    public CheckPointDialog(Frame parentframe){
        // true makes the dialog modal, which lets the caller read confirmed as soon as the call
        // that shows it returns.
        super(parentframe,true);
        final CheckPointDialog dialog = this;
        messageLabel = new JLabel();
        messageArea = new JTextArea();
        cancelButton = new JButton();
        continueButton = new JButton();
        dialog.setDefaultCloseOperation(2);
        dialog.addWindowListener(new WindowAdapter(){
            public final void windowClosing(WindowEvent evt){
                // DISPOSE_ON_CLOSE, value 2 above, still disposes the window after this handler
                // runs, so closing it counts as a refusal.
                dialog.confirmed = false;
            }
        });
        
        dialog.getContentPane().setLayout(new GridBagLayout());
        
        messageLabel.setText("Check point");
        
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = 18;
        gridBagConstraints.insets = new Insets(2,2,2,2);
        dialog.getContentPane().add(messageLabel,gridBagConstraints);
        
        messageArea.setColumns(20);
        messageArea.setEditable(false);
        messageArea.setFont(new java.awt.Font("Verdana", 0, 12));
        messageArea.setLineWrap(true);
        messageArea.setRows(5);
        // The explicit line breaks keep the warning to three lines inside the fixed 180 by 60
        // pixel area set below.
        messageArea.setText("You are about to delete \ndata from the database. \nAre you sure?");
        messageArea.setWrapStyleWord(true);
        messageArea.setMinimumSize(new Dimension(180, 60));
        messageArea.setPreferredSize(new Dimension(180, 60));
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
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
        // 17 is WEST and 13 below is EAST, which pushes CANCEL and CONTINUE to opposite sides of
        // row two.
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(2,2,2,2);
        dialog.getContentPane().add(cancelButton,gridBagConstraints);
        
        continueButton.setText("CONTINUE");
        continueButton.setMargin(new Insets(2,2,2,2));
        continueButton.addMouseListener(new MouseAdapter(){
            public final void mouseClicked(MouseEvent evt){
                // Set before dispose, so the value is in place when the caller's blocked call
                // returns.
                dialog.confirmed = true;
                dialog.dispose(); 
            }
        });
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = 13;
        gridBagConstraints.insets = new Insets(2,2,2,2);
        dialog.getContentPane().add(continueButton,gridBagConstraints);
        
        dialog.pack();
        
        final Point p = parentframe.getLocationOnScreen();
        
        // Opens 200 pixels right of and below the parent's top-left corner; the parent must be on
        // screen for getLocationOnScreen to work.
        dialog.setLocation(p.x + 200, p.y + 200);
        // Focus starts on CANCEL, the button that leaves confirmed false.
        cancelButton.requestFocusInWindow();
    }  
}
