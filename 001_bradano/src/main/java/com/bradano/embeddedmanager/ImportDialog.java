/*
 * Modal dialog that takes lines of zone and host pairs typed into a text area and adds each new
 * pair as a row of the disc_items table, using a Statement supplied by the caller. Pressing Import
 * calls importAddresses. That method picks the separator from the first line, checks each pair's
 * zone and host, queries for an existing row and inserts one only if none is found. It then
 * replaces the text area contents with one status line for each line it handled. Close disposes
 * the dialog.
 */
package com.bradano.embeddedmanager;

public final class ImportDialog extends javax.swing.JDialog {
   /**
    * Both screen sizes are read once from the default screen device when the class loads. All
    * instances share them, and they are used only to place the dialog.
    */
   private static int 	screenWidth = (int) java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds().getWidth();
   private static int 	screenHeight = (int) java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds().getHeight();
   /**
    * Supplied by the caller and used for every lookup and insert in importAddresses, so it must
    * stay open while the dialog can be used.
    */
   private java.sql.Statement statement = null;

   //
   // GUI Components Declaration
   //

   private javax.swing.JTextArea		inputArea;
   private javax.swing.JButton		   importButton;
   private javax.swing.JButton		   closeButton;
   private javax.swing.JLabel		   instructionLabel;
   private javax.swing.JLabel		   separatorLabel;
   private javax.swing.JScrollPane   scrollPane;
   private javax.swing.JLabel		   messageLabel;

   /**
    * Creates the modal dialog and lays out its components.
    */

   public ImportDialog( java.awt.Frame parent, java.sql.Statement stmnt ) {
      // Passing true makes the dialog modal, so its parent frame gets no input until the dialog is
      // closed.
      super(parent, true);
      
      statement = stmnt;
      
      // Puts the dialog's top-left corner a third of the way across and down the screen, for
      // example at (640, 360) on a 1920x1080 display.
      this.setLocation( ImportDialog.screenWidth / 3, ImportDialog.screenHeight / 3 );
      
      instructionLabel = new javax.swing.JLabel();
      importButton = new javax.swing.JButton();
      separatorLabel = new javax.swing.JLabel();
      scrollPane = new javax.swing.JScrollPane();
      inputArea = new javax.swing.JTextArea();
      messageLabel = new javax.swing.JLabel();
      closeButton = new javax.swing.JButton();

      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      setTitle("Import point discovery addresses");

      instructionLabel.setText("Enter a list of [zone-name],[hostname-or-IP] pairs, each on a new line.");

      importButton.setText("Import");
      importButton.addActionListener( new ImportListener(this));

      separatorLabel.setText("Allowed separators are comma and tab.");

      scrollPane.setMinimumSize(new java.awt.Dimension(240, 240));
      scrollPane.setPreferredSize(new java.awt.Dimension(240, 240));
      inputArea.setColumns(20);
      inputArea.setRows(5);
      scrollPane.setViewportView(inputArea);

      closeButton.setText("Close");
      closeButton.addActionListener( new CloseListener(this));

      	//
      	//Set layout and group contents 
      	//with horizontal and vertical layout groups
      	//

      	javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());

      	getContentPane().setLayout(layout);
      	// The labels and scroll pane stretch to the full width. In the bottom row the message
      	// label takes up the spare width, which pushes the two buttons to the right edge.
      	layout.setHorizontalGroup(
  	        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()	
      		.addContainerGap()
      		.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      			     .addComponent(instructionLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      			     .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      			     .addGroup(layout.createSequentialGroup()
      				    .addComponent(separatorLabel)
      				    .addGap(0, 0, Short.MAX_VALUE))
      			     .addGroup(layout.createSequentialGroup()
      				    .addComponent(messageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      				    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
      				    .addComponent(importButton)
      				    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
      				    .addComponent(closeButton)))
      		.addContainerGap())
      );
      	// The scroll pane comes first and is the only part that grows with the height, starting
      	// from 235. The labels and the button row keep their natural heights below it.
      	layout.setVerticalGroup(
      		  layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      		  .addGroup(layout.createSequentialGroup()
      			     .addContainerGap()
      			     .addComponent(scrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 235, Short.MAX_VALUE)
      			     .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
      			     .addComponent(instructionLabel)
      			     .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
      			     .addComponent(separatorLabel)
      			     .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
      			     .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      				               .addComponent(messageLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
      				               .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
      				                         .addComponent(importButton)
      				                         .addComponent(closeButton)))
      			     .addContainerGap())
      		);

      	pack();
   }//end constructor

   /**
    * Returns an empty string instead of null, so the text can be split without a null check.
    */
   private String getInputText()
   {
      if (inputArea.getText() != null)
         return inputArea.getText();
      else
         return "";
   }
   
   /**
    * Accepts a non-empty host made only of letters or digits, as Character.isLetterOrDigit defines
    * them, which includes non-ASCII ones, plus % & + - . : ; = ? _. For example,
    * "printer-01.local" passes, while "my host" or "a/b" fails on the space or slash.
    */
   private static boolean isValidAddress( String hostname )
   {
      char   c;
      
      if ( hostname == null || hostname.length() == 0 )
         return false;
      for ( int i = 0 ; i < hostname.length() ; i ++ )
      {
         if( Character.isLetterOrDigit( c = hostname.charAt(i)))
         {
            // OK 
         }
         else
         {
            switch( c )
            {
            case '%':
            case '&':
            case '+':
            case '-':
            case '.':
            case ':':
            case ';':
            case '=':
            case '?':
            case '_':
               // these are all legal
               break;
            default:
               return false;
            }
         }
      }
      return true;
   }
   
   /**
    * A zone must be non-null, 1 to 100 characters long and not "null" in any letter case. It may
    * hold only letters, digits, spaces and - _ . , : ; %. The caller passes the field untrimmed,
    * so surrounding spaces count toward the 100 limit.
    */
   private static boolean isValidZone( String zone )
   {
      char  c;
      
      if ( zone == null )
         return false;
      if ( zone.length() > 100 )
         return false;
      if ( zone.equalsIgnoreCase("null"))
         return false;
      if ( zone.length() == 0 )
         return false;
      
      for ( int i = 0 ; i < zone.length() ; i ++ )
      {
         if( Character.isLetterOrDigit( c = zone.charAt(i)))
         {
            // OK 
         }
         else
         {
            switch( zone.charAt(i) )
            {
            case ' ':
            case '-':
            case '_':
            case '.':
            case ',':
            case ':':
            case ';':
            case '%':
               // these are all valid zone separators
               break;
            default:
               return false;
            }
         }
      }
      return true;
   }
   
   
   /**
    * Turns each input line into a status entry: "in use" when the pair exists, "inserted" on
    * success, "failed" with the exception message, or "rejected" or "zone rejected" on validation.
    * Lines that do not split into exactly two fields produce no entry.
    */
   @SuppressWarnings("static-access")
   final void importAddresses( )
   {
      StringBuilder 	status = new StringBuilder();
      
      if ( this.getInputText() != null )
      {
         String[] lines;
         String   inputText = this.getInputText();
         // 44 is a comma and 9 is a tab. The choice is made from the first line only and then
         // applied to every line.
         int      sep = 44;
         
         // Splits on newlines only, so a trailing carriage return stays in the line until trim
         // removes it. Empty input gives one empty line with no separator, which leads to the
         // divider message below.
         if (((lines = inputText.split("[\n]")).length) > 0 )
         {
            //We try a comma (ASCII 44)...
            if (lines[0].indexOf(sep ) < 0 )
            {
               // Then a tab (ASCII 9)...
               sep = 9;
               if (lines[0].indexOf(sep) < 0)
               {
                  // Returns before the text area is rewritten, so the user's input stays in place
                  // for correction.
                  messageLabel.setText("Divider must be comma or tab.");
                  return;
               }
            }
            for ( int i = 0 ; i < lines.length ; i++ )
            {
               String[] pair;
               
               // The separator is wrapped in a character class, for example "[,]". When the comma
               // is the separator, no zone can contain a comma, although isValidZone allows one
               // when tabs separate the fields.
               if (( pair = lines[i].trim().split("[" + ((char) sep ) + "]")) != null )
               {
                  if ( pair.length == 2 )
                  {
                     if ( this.isValidZone(pair[0]))
                     {
                        // Trimmed only after validation; the trimmed value is what the query, the
                        // insert and the status line use.
                        String   zone = pair[0].trim();

                        String   hostname;
                        
                        if ( this.isValidAddress( hostname = pair[1].trim() ))
                        {
                           java.sql.ResultSet   rs = null;
                           try
                           {
                              // Looks for an exact zone and hostname match. Any row found means
                              // the line is reported as in use and nothing is inserted.
                              String   query = "SELECT row_id FROM disc_items WHERE zone = '" + zone + "' AND hostname = '" + hostname + "'";
                              rs = statement.executeQuery( query );
                              
                              if ( rs.next() )
                              {
                                 // The record exists already.
                                 status.append( lines[i] + " in use.\n");                              }
                              else
                              {
                                 int   rowsInserted;
                                 
                                 // If the update reports zero rows, the line gets no status entry.
                                 if (((rowsInserted = statement.executeUpdate("INSERT INTO disc_items(zone,hostname)VALUES('" + zone + "','" + hostname + "')")) > 0 ))
                                 {
                                    status.append(zone + ((char) sep) + hostname + " inserted\n");
                                 }
                              }
                           }
                           catch( java.lang.Exception ex )
                           {
                              // A database failure prints to stderr and is reported for that
                              // line, and the loop moves on to the next line.
                              ex.printStackTrace();
                              status.append( lines[i] + " failed: " + ex.getMessage() + "\n");
                           }
                        }
                        else 
                        {
                           status.append( lines[i] + " rejected\n");
                        }
                     }
                     else
                     {
                        status.append( lines[i] + " zone rejected\n");
                     }
                  }
               }
            }
         }
      }
      // Overwrites the user's input with the report, so pressing Import again would parse the
      // report lines as input.
      inputArea.setText(status.toString());
   }
   
}//end class
