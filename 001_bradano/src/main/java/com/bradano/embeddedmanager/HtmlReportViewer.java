/*
 * Shows an HTML string in a read-only text pane, with a status line above it and File and Edit
 * menus for saving and clearing. The constructor clamps the requested width against
 * ManagerFrame.screenWidth, and initialize then builds and lays out the components. Callers push
 * content through setReportText and may widen the window later with resizeWidth. The Save and
 * Clear menu items are driven by mouse-release listeners that call back into saveOutput and
 * clearOutput, and the status field is where save results are shown.
 */
package com.bradano.embeddedmanager;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;

// Window showing an HTML report, sized to fit on screen
public final class HtmlReportViewer
    extends JFrame {
  private int width = 500;
  private Point location = null;
  private JMenuItem clearItem;
  private JMenu fileMenu;
  private JMenu editMenu;
  private JMenuBar menuBar;

  /**
   * The point must be non-null, since its x is read at once. Example: on a 1280-pixel screen, a
   * window at x 900 asked to be 500 wide is cut to 380, so its right edge meets the screen edge.
   */
  public HtmlReportViewer(final Point p, final int layoutWidth) {
    location = p;
    width = layoutWidth;
    if (width + location.x > ManagerFrame.screenWidth) {
// width the window to fit onscreen
      width = ManagerFrame.screenWidth - location.x;
    }
    // Runs after width is settled, because initialize sizes the frame from that field.
    initialize();
  }

  private void initialize() {
//--------------------------------------------------------
// Window elements
//--------------------------------------------------------
    statusField = new JTextField();
    scrollPane = new JScrollPane();
    reportPane = new JTextPane();
    menuBar = new JMenuBar();
    fileMenu = new JMenu();
    saveItem = new JMenuItem();
    editMenu = new JMenu();
    clearItem = new JMenuItem();

//------------------------------------------------------
// Title and layout
//------------------------------------------------------
    this.setTitle("Report Viewer");
    this.setMinimumSize(new Dimension(480, 400));
    statusField.setEditable(false);
    statusField.setMinimumSize(new Dimension(460, 20));
    statusField.setPreferredSize(new Dimension(460, 20));
    this.getContentPane().add(statusField, BorderLayout.PAGE_START);
    scrollPane.setViewportView(reportPane);
    this.getContentPane().add(scrollPane, BorderLayout.CENTER);

//--------------------------------------------------------
// Menu
//--------------------------------------------------------
    fileMenu.setText("File");
    saveItem.setText("Save");
    saveItem.setToolTipText("Save contents as a file");
    saveItem.addMouseListener(new SaveClickListener(this));
    fileMenu.add(saveItem);
    menuBar.add(fileMenu);
    editMenu.setText("Edit");
    clearItem.setText("Clear output");
    clearItem.addMouseListener(new ClearClickListener(this));
    editMenu.add(clearItem);
    menuBar.add(editMenu);
    this.setJMenuBar(menuBar);
//----------------------------------------------------
// Size and position
//----------------------------------------------------
    this.pack();
    this.setBounds(location.x, location.y, width, 600);
    this.setPreferredSize(new Dimension(width, 600));

    // With the HTML kit, setText parses markup into styled content and getText returns HTML, which
    // is what saveOutput writes out.
    HTMLEditorKit editorKit = new HTMLEditorKit();
// page formatter

    reportPane.setEditorKit(editorKit);
    reportPane.setEditable(false);
  }

  // clear panel contents
  final void clearOutput() {
    reportPane.setText("");
  }

  // save panel contents to a file
  final void saveOutput() {
    // Because of the HTML kit, this is the document as markup, not the visible plain text.
    String content = reportPane.getText();
    // With nothing to write, the status line says so and no file dialog opens.
    if (content == null || content.length() == 0) {
      statusField.setText("No output to save");
      return;
    }
    // The chooser opens in the process's working directory.
    String userDir = System.getProperty("user.dir");
    JFileChooser fileChooser = new JFileChooser(userDir);
    fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
    fileChooser.setApproveButtonToolTipText("Saves the data as a .html file");
    fileChooser.setVisible(true);
    // showSaveDialog blocks until the user answers; cancel, close or error all return without
    // writing.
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
      // The check is case-sensitive, so 'report' becomes 'report.html' and 'page.HTML' becomes
      // 'page.HTML.html'.
      if (thisfile.endsWith(".html") == false) {
        thisfile += ".html";
      }
      // try-with-resources closes the writer even if write throws, and an existing file of that
      // name is overwritten.
      try (FileWriter out = new FileWriter(thisfile)) {
        out.write(content);
      }
      statusField.setText("Wrote " + thisfile);
    }
    catch (FileNotFoundException fnfe) {
      // In these failure paths the message goes only to the console, and the status line keeps its
      // previous text.
      System.out.println("fnfe" + thisfile);
    }
    catch (NullPointerException npe) {
      System.out.println("npe" + thisfile);
    }
    catch (IOException ioe) {
      System.out.println("ioe" + thisfile);
    }
  }

  // Resize in steps for wider content but limit at screen edge
  public final void resizeWidth(final int newWidth) {
    System.out.println("Last width = " + width + " and this width = " + newWidth);
// Only expand the report window
    if (newWidth > width) {
      System.out.println("width > last width. Screen width is " + ManagerFrame.screenWidth);
      // The position is read again here, because the window may have been moved since
      // construction.
      location = this.getLocation();
      width = newWidth;
      // Example: width 500, newWidth 700 at x 700 on a 1280 screen gives 1400, so width becomes
      // 580; a later call with 650 still exceeds 580 and is clamped to 580 again.
      if (width + location.x > ManagerFrame.screenWidth) {
        System.out.println("Last width + offset = " + (width + location.x));
// width + pos exceeds screen
        width = ManagerFrame.screenWidth - location.x;
// so shorten it to fit onscreen
        System.out.println("Changed width to " + width);
      }
      System.out.println(location.x + "," + location.y + "," + (location.x + width) + "," + (location.y + 400));
      // After a resize the height is set to 400, not the 600 used at construction.
      this.setBounds(location.x, location.y, width, 400);
      this.setPreferredSize(new Dimension(width, 400));
    }
  }

  // Set the window contents, which is a HTML-tagged string
  public final void setReportText(final StringBuilder reportString) {
    // The argument must be non-null; setCaretPosition(0) scrolls the pane back to the top after
    // new content loads.
    reportPane.setText(reportString.toString());
    reportPane.setCaretPosition(0);
  }

  /**
   * These are created in initialize, so they are null until the constructor has run it.
   */
  private JScrollPane scrollPane;
  private JTextPane reportPane;
  private JTextField statusField;
  private JMenuItem saveItem;

}
