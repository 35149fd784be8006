/*
 * Shows a fixed, read-only summary of IMIL command syntax in a scrollable, word-wrapping text
 * area, in a window placed near the top-right corner of the default screen.
 */
package com.bradano.embeddedmanager;

public final class HelpFrame extends javax.swing.JFrame
{
   /**
    * The constructor's last step copies this text into the text area unchanged, and each \n starts
    * a new displayed line.
    */
   private final String  helpText = "Help with IMIL syntax\n\n" +
   
"Run check commands:\n" +
"alert or get alert\n" +
"monitor or get monitor\n" +
"cons or get cons\n" +
"status or get status\n" +
"count or get count\n" +
"get logs [using rowcount]\n" +
"Discovery commands:\n" +
"get last discovery\n" +
"restart discovery\n" +
"initialise discovery\n" +
"get discovery range\n" +
"list disc[overies]\n" +
"add discovery discovery_name,oct0,oct1,oct2,start_oct3,end_oct3\n" +
"delete disc[overy] rownumber\n" +
"Read status:\n" +
"get value of config_field_name\n" +
"set value of config_field_name to new_value\n" +
"set special_config to new_value";

   
   private javax.swing.JScrollPane scrollPane;
   private javax.swing.JTextArea textArea;

   /**
    * Used to create help frame
    *
    */

   public HelpFrame()
   {
      scrollPane = new javax.swing.JScrollPane();
      textArea = new javax.swing.JTextArea();

      setMinimumSize(new java.awt.Dimension(480, 400));
      scrollPane.setMinimumSize(new java.awt.Dimension(460, 350));
      scrollPane.setPreferredSize(new java.awt.Dimension(460, 350));
      textArea.setColumns(40);
      textArea.setEditable(false);
      // Style 0 is Font.PLAIN, and the monospaced face keeps command arguments aligned in columns.
      textArea.setFont(new java.awt.Font("Monospaced", 0, 12));
      textArea.setLineWrap(true);
      textArea.setRows(10);
      textArea.setTabSize(3);
      textArea.setWrapStyleWord(true);
      scrollPane.setViewportView(textArea);

      getContentPane().add(scrollPane, java.awt.BorderLayout.CENTER);

      // pack sizes the frame from the scroll pane's fixed 460x350 preferred size, so the help
      // text, set later, never changes the window size.
      pack();
      
      int screenWidth = (int) java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds().getWidth();
      int screenHeight = (int) java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds().getHeight();
      
      // Subtracting 500 from the screen width keeps the frame, at least 480 wide, about 20 pixels
      // from the right edge; on a 1920-wide screen x is 1420, and y is always 50.
      setLocation( new java.awt.Point( screenWidth - 500, 50 ));
      
      textArea.setText(this.helpText);
   }

}//end class
