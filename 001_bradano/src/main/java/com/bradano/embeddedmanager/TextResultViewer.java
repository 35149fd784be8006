/*
 * Shows plain text in a read-only, word-wrapping monospaced area, with a status line above and
 * File and Edit menus. The constructor sets the location, and initialize then builds the
 * components and packs the frame to their preferred sizes. Callers fill the area through setOutput
 * or appendOutput. The menu items, driven by mouse-release listeners, call saveOutput to write the
 * text to a .txt file and clearOutput to empty it, and save results are reported in the status
 * line.
 */
package com.bradano.embeddedmanager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

// Window showing plain-text results that can be saved or cleared
public final class TextResultViewer
    extends JFrame {

  public TextResultViewer(final Point p) {
    // The location is set first, and the pack at the end of initialize then gives the frame its
    // size.
    this.setLocation(p);
    initialize();
  }

  private void initialize() {
//--------------------------------------------------------
// Window elements
//--------------------------------------------------------

    scrollPane = new JScrollPane();
    outputArea = new JTextArea();
    statusField = new JTextField();
    menuBar = new JMenuBar();
    fileMenu = new JMenu();
    saveItem = new JMenuItem();
    editMenu = new JMenu();
    clearItem = new JMenuItem();

//------------------------------------------------------
// Title and layout
//------------------------------------------------------
    this.setTitle("Result Viewer");
    this.setMinimumSize(new Dimension(480, 400));
    scrollPane.setMinimumSize(new Dimension(460, 350));
    scrollPane.setPreferredSize(new Dimension(460, 350));

    outputArea.setColumns(40);
    outputArea.setEditable(false);
    outputArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
    // Wrapping at word boundaries keeps long lines inside the visible width; tabs expand to three
    // columns.
    outputArea.setLineWrap(true);
    outputArea.setRows(10);
    outputArea.setTabSize(3);
    outputArea.setWrapStyleWord(true);

    scrollPane.setViewportView(outputArea);
    this.getContentPane().add(scrollPane, BorderLayout.CENTER);
    statusField.setEditable(false);
    statusField.setMinimumSize(new Dimension(460, 20));
    statusField.setPreferredSize(new Dimension(460, 20));
    this.getContentPane().add(statusField, BorderLayout.PAGE_START);

//--------------------------------------------------------
// Menu
//--------------------------------------------------------
    fileMenu.setText("File");
    saveItem.setText("Save");
    saveItem.setToolTipText("Save contents as a file");
    saveItem.addMouseListener(new TextSaveClickListener(this));

    fileMenu.add(saveItem);
    menuBar.add(fileMenu);
    editMenu.setText("Edit");
    clearItem.setText("Clear output");
    clearItem.addMouseListener(new TextClearClickListener(this));

    editMenu.add(clearItem);
    menuBar.add(editMenu);
    this.setJMenuBar(menuBar);
//----------------------------------------------------
// Size and position
//----------------------------------------------------
    this.pack();
  }

// clear panel contents
  final void clearOutput() {
    outputArea.setText("");
  }

// save panel contents to a file
  final void saveOutput() {
    String content = outputArea.getText();
    // An empty area only updates the status line, and no dialog is shown.
    if (content == null || content.length() == 0) {
      statusField.setText("No output to save");
      return;
    }
    String userDir = System.getProperty("user.dir");
    JFileChooser fileChooser = new JFileChooser(userDir);
    fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
    fileChooser.setApproveButtonToolTipText("Saves the data as a .txt file");
    fileChooser.setVisible(true);
    int result = fileChooser.showSaveDialog(this);
    if (result != JFileChooser.APPROVE_OPTION) {
      return;
    }
    File f = fileChooser.getSelectedFile();
    if (f == null) {
      return;
    }
    String thisfile = f.getAbsolutePath();
    try {
      // The check is case-sensitive, so 'out' becomes 'out.txt' and 'out.TXT' becomes
      // 'out.TXT.txt'.
      if (thisfile.endsWith(".txt") == false) {
        thisfile += ".txt";
      }
      // The writer is closed by try-with-resources even if write fails, and an existing file is
      // overwritten.
      try (FileWriter out = new FileWriter(thisfile)) {
        out.write(content);
      }
      statusField.setText("Wrote " + thisfile);
    }
    catch (FileNotFoundException fnfe) {
      // Write failures go to the console and are also reported in the status bar.
      System.out.println("fnfe" + thisfile);
      statusField.setText("Could not write " + thisfile);
    }
    catch (NullPointerException npe) {
      // Unlike the two I/O failures, this case is reported only on the console.
      System.out.println("npe" + thisfile);
    }
    catch (IOException ioe) {
      System.out.println("ioe" + thisfile);
      statusField.setText("Could not write " + thisfile);
    }
  }

  public final void appendOutput(final StringBuilder newContent) {
    // The text is appended without a separator, so callers supply their own line breaks; moving
    // the caret to the end keeps the newest text in view.
    outputArea.append(newContent.toString());
    outputArea.setCaretPosition(outputArea.getText().length());
  }

  public final void setOutput(final StringBuilder newContent) {
    // Unlike appendOutput, this replaces all text and does not move the caret explicitly.
    outputArea.setText(newContent.toString());
  }

  /**
   * All components are created in initialize and are null before it runs.
   */
  private JScrollPane scrollPane;
  private JTextArea outputArea;
  private JTextField statusField;
  private JMenuBar menuBar;
  private JMenu fileMenu;
  private JMenuItem saveItem;
  private JMenu editMenu;
  private JMenuItem clearItem;

}
