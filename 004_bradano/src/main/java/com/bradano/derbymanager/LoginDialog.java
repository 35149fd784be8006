/*
 * Collects a custom schema name and key and exposes them through the public user, password and
 * confirmed fields. The constructor lays out a title, two labelled text fields and two buttons on
 * a four-row grid bag, then packs and positions the dialog. Because the dialog is modal, the
 * caller's setVisible(true) returns only after a button or the close box has disposed it. Only
 * CONTINUE copies the typed values, and confirmed turns true only when both values are then set.
 * Cancelling or closing leaves confirmed false and leaves user and password as they were.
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
import javax.swing.JTextField;

public final class LoginDialog extends JDialog{
    
    private JLabel titleLabel;
    private JButton cancelButton;
    private JButton continueButton;
    private JLabel schemaKeyLabel;
    JTextField schemaNameField;
    private JLabel schemaNameLabel;
    JTextField schemaKeyField;
    /**
     * False whenever either value is missing, though user or password alone may still hold a
     * partial entry.
     */
    public boolean confirmed = false;
    public String user = null;
    public String password = null;
    
    public LoginDialog(Frame parentframe){
        // true makes the dialog modal, so control goes back to the caller only after dispose.
        super(parentframe,true);
        final LoginDialog dialog = this;
        titleLabel = new JLabel();
        cancelButton = new JButton();
        continueButton = new JButton();
        schemaKeyLabel = new JLabel();
        schemaNameField = new JTextField();
        schemaNameLabel = new JLabel();
        schemaKeyField = new JTextField();
        dialog.setDefaultCloseOperation(2);
        dialog.addWindowListener(new WindowAdapter(){
            public final void windowClosing(WindowEvent evt){
               // With DISPOSE_ON_CLOSE (value 2), the close box still disposes the dialog after
               // this handler clears confirmed.
               dialog.confirmed = false; 
            }
        });
        
        dialog.getContentPane().setLayout(new GridBagLayout());
        
        titleLabel.setText("Custom Derby Schema");
        
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = 18;
        gridBagConstraints.insets = new Insets(2,2,2,2);
        dialog.getContentPane().add(titleLabel,gridBagConstraints);
        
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
        // Row 3 puts the buttons below the name row (1) and the key row (2). 17 is WEST and 13
        // below is EAST, which splits the buttons to either side.
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(2,2,2,2);
        dialog.getContentPane().add(cancelButton,gridBagConstraints);
        
        continueButton.setText("CONTINUE");
        continueButton.setMargin(new Insets(2,2,2,2));
        continueButton.addMouseListener(new MouseAdapter(){
            public final void mouseClicked(MouseEvent e){
                // An empty field leaves user or password unchanged, which is null on a new
                // dialog. One value can therefore be set while confirmed stays false, e.g. a name
                // with no key.
                if (dialog.schemaNameField.getText().length() > 0){
                    // Text is taken exactly as typed, without trimming, so a lone space counts as
                    // a value.
                    dialog.user = dialog.schemaNameField.getText();
                }
                if (dialog.schemaKeyField.getText().length() > 0){
                    dialog.password = dialog.schemaKeyField.getText();
                }
                if ((dialog.password != null) && (dialog.user != null)){
                    dialog.confirmed = true;
                }
                // Disposed in every case, so the caller resumes whether or not both values were
                // given.
                dialog.dispose(); 
                
            }
        });
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = 13;
        gridBagConstraints.insets = new Insets(2,2,2,2);
        dialog.getContentPane().add(continueButton,gridBagConstraints);
        
        schemaKeyLabel.setText("Schema key");
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // 22 is LINE_END, which holds each label against its field; the fields use 21, LINE_START,
        // to sit against the labels.
        gridBagConstraints.anchor = 22;
        gridBagConstraints.insets = new Insets(2,5,2,5);
        dialog.getContentPane().add(schemaKeyLabel,gridBagConstraints);
        
        // A fixed 80 by 22 pixel size gives the field a usable width while it is still empty.
        schemaNameField.setMinimumSize(new Dimension(80,22));
        schemaNameField.setPreferredSize(new Dimension(80,22));
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = 21;
        gridBagConstraints.insets = new Insets(2,5,2,5);
        dialog.getContentPane().add(schemaNameField,gridBagConstraints);
        
        schemaNameLabel.setText("Schema name");
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = 22;
        gridBagConstraints.insets = new Insets(2,5,2,5);
        dialog.getContentPane().add(schemaNameLabel,gridBagConstraints);
        
        schemaKeyField.setMinimumSize(new Dimension(80,22));
        schemaKeyField.setPreferredSize(new Dimension(80,22));
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = 21;
        gridBagConstraints.insets = new Insets(2,5,2,5);
        dialog.getContentPane().add(schemaKeyField,gridBagConstraints);
        
        dialog.pack();
        
        final Point p = parentframe.getLocationOnScreen();
        
        // Opens 200 pixels right of and below the parent's top-left corner; the parent must be on
        // screen for getLocationOnScreen to work.
        setLocation(p.x + 200, p.y + 200);
        // Focus starts on CANCEL rather than in the name field.
        cancelButton.requestFocusInWindow();
        
    }
    
}
