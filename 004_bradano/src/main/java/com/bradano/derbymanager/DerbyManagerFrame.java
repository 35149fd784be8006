/*
 * Provides a Swing window for browsing an embedded Derby database and exporting query results to
 * delimited text files. Connecting builds a DatabaseConnection from the path field and the type
 * box, fills the table box from Derby's catalog, and enables the run, read and output buttons.
 * Picking a table runs refreshTable, which writes a template SELECT with an OFFSET/FETCH row
 * window into the query area. Running text sends it to runStatements, which splits it on
 * semicolons and executes each piece on the connection's shared Statement. A SELECT is written to
 * a file either by Derby's export procedure or, for the MFIFO and SANDF tables, by a hand-built
 * delimited writer. The handlers share state through instance fields (connection, connected,
 * outputChosen, currentDir) and static fields (tableLoaded, maxRows, the custom credentials).
 */
package com.bradano.derbymanager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import com.bradano.sql.DbMessageConverter;

/**
 * All controls and per-window state are fields of this one frame, but the credential, maxRows and
 * tableLoaded fields are static, so every instance in the process shares them.
 */
public final class DerbyManagerFrame extends JFrame {
	
    // Maintaining a connection
    DatabaseConnection connection = null;
    
    // Keeping a cwd
    String currentDir = System.getProperty("user.dir");
    
    // Have we connected
    boolean connected = false;
    
    // An output file chosen
    boolean outputChosen = false;
    
    // Val of this system dependent
    String fileSeparator = System.getProperty("file.separator");
    
    // User and password
    static String customUser = "CHANGE_ME_USER";        
    /**
     * customUser and this value are static, so credentials confirmed in the Other-type login
     * dialog in onDbTypeChanged replace them for the whole process and stay in place for later
     * connects.
     */
    static String customPassword = "CHANGE_ME_PASSWORD";    
    
    // Default maximum rows to show
    private static int maxRows = 1000;
    
    // Table details loaded
    static boolean tableLoaded = false;

    // Controls
	private JButton aboutButton;
    /**
     * Starts with the alert icon; onConnectClick swaps in the database icon once the table list
     * has loaded.
     */
    JButton connectButton;
	private JButton browseButton;
    /**
     * Filled by the constructor argument or the folder chooser; its trimmed text is the path
     * passed to DatabaseConnection, and its ending picks the type entry through selectDbType.
     */
    JTextField dbPathField;
	/**
	 * Its selected index, not its label, is what DatabaseConnection receives; the indices follow
	 * the model order Enterprise 0, Portal 1, Embedded 2, Licence 3, Other 4.
	 */
	JComboBox dbTypeBox;
    /**
     * refreshTable reads this into the static maxRows on every refresh; empty or non-numeric text
     * falls back to 1000.
     */
    private JTextField defaultRowsField;
    /**
     * While checked, each refreshTable call overwrites the output path with a Desktop file named
     * after the selected table.
     */
    private JCheckBox defaultLocationBox;
    JButton outputFileButton;
    private JLabel dbPathLabel;
    private JLabel tableLabel;
    private JLabel dbTypeLabel;
    private JLabel queryLabel;
    private JLabel textFormatLabel;
    private JLabel startRowLabel;
    private JLabel rowsToShowLabel;
    private JLabel ofLabel;
    private JLabel defaultRowsLabel;
    private JPanel buttonPanel;
    private JPanel connectPanel;
    private JPanel formatPanel;
    private JPanel rowsPanel;
    private JScrollPane queryScrollPane;
    private JScrollPane outputScrollPane;
    /**
     * Holds the export target; runStatements reads it again at each use, so editing it by hand
     * after choosing a file changes where the output goes.
     */
    JTextField outputPathField;
    JTextArea queryArea;	    
    JButton runButton;
    JButton readFileButton;
    /**
     * Number of rows to fetch; zero or less leaves out the FETCH clause, so every row from the
     * start row on is shown.
     */
    private JTextField rowsField;
	/**
	 * Shows the count(*) of the selected table; it is blanked at the start of each refresh and
	 * stays blank if the count query fails.
	 */
	private JTextField totalRowsField;
	private JPanel mainPanel;
	/**
	 * One-based start row; values above 1 become an OFFSET of start minus one, and 1 or less means
	 * no OFFSET.
	 */
	private JTextField startRowField;
	JTextArea outputArea;
	/**
	 * Picks tab over comma in both export paths, and through onTabsChanged it also switches the
	 * output file extension.
	 */
	private JCheckBox tabsBox;
	JComboBox tableBox;
	/**
	 * Only the Derby export procedure reads this box, passing utf16 as the codeset; the
	 * MFIFO/SANDF writer does not consult it.
	 */
	private JCheckBox unicodeBox;

	// Executes a group of statements
    final void runStatements(String cmdString) {

        // The output area is cleared once per batch, so the messages from all statements in this
        // run build up below one another.
        outputArea.setText("");
        
        // Trying to split based on delimiters 
        String[] stmtArray = null;
        
        // Split into discrete statements
        if (cmdString.indexOf(';') > 0) {
           // A semicolon at index 0 is not treated as a separator, so such text runs as a single
           // statement. Repeated or trailing semicolons produce empty pieces, which the length
           // check below drops. Semicolons inside quoted literals also split.
           stmtArray = cmdString.split("[;]");        
        } else {
            stmtArray = new String[1];
            stmtArray[0] = cmdString;            
        }
                
        // Got to run statements
        for (int i=0; i < stmtArray.length; i++) {
        
            stmtArray[i] = stmtArray[i].trim();
            
            // Pieces of six characters or fewer after trimming are skipped. This removes empty
            // fragments, but it also removes a bare six-letter word such as SELECT.
            if (stmtArray[i] == null || stmtArray[i].length() <= 6) {
                continue;                
            }
        
            // Note the fact we are executing
            outputArea.append("Executing " + stmtArray[i] + "\n");
        
            // Prepare for a check against the command
            String ucCmdString =  stmtArray[i].toUpperCase();
             
            // Will check to see if we've got an output statement
            boolean isResultSet = false;

            // This is for non-select statements
            if (!ucCmdString.startsWith("SELE")) {
            
                // Statements not starting with SELE take this path. Each runs on the shared
                // Statement, and a failure is appended to the output so the batch moves on to the
                // next piece.
                try {
                
                    // Check a few high risk statements
                    if (ucCmdString.startsWith("DROP") || ucCmdString.startsWith("DELE")) {
                        
                        // Check the user is sane
                        CheckPointDialog cpDialog = new CheckPointDialog(this);
                        cpDialog.setVisible(true);
                        // Declining the checkpoint abandons this statement and every later one in
                        // the batch, and the cancel note replaces all output so far.
                        if (!cpDialog.confirmed) {
                            outputArea.setText("Cancelled by user\n");
                            return;                           
                        }                        
                    }
                
                    // If the execute resolves to true - this is a resultset
                    isResultSet = connection.getStatement().execute(stmtArray[i]);
                    
                    // If a resultset
                    if (isResultSet) {
                    
                        // Get the result...
                        ResultSet resultsSet = connection.getStatement().getResultSet();
                        
                        // OK bail for now
                    }
                    else {
                    
                        // The update count is the number of records updated
                        int updateCount = connection.getStatement().getUpdateCount();
                        // Every non-query statement lands here, so its count is printed as rows
                        // updated whatever the verb; for example, an INSERT of three rows prints 3
                        // rows updated.
                        outputArea.append(updateCount + " rows updated\n");
                    }                  
                }
                catch (Exception ex) {
                    // toString gives the exception class and message with no trailing newline, so
                    // the next Executing line is appended directly after it.
                    outputArea.append(ex.toString());                
                }
                
                // Done with this statement - loop
                continue;                
            }
            
            // This is a select - want to output it
            try {
           
                // Find out if we are already locked on an output file
                if (!outputChosen) {
                    
                    // Get an output file chosen - a cancelled chooser exports nothing
                    if (!chooseOutputFile()) {
                        // A cancelled chooser ends the whole batch, not just this SELECT, and the
                        // statements after it are never run.
                        outputArea.append("\nOutput cancelled\n");
                        return;
                    }
                }
             
                // Ensure the target does not exist - else get out
                File outputFile = new File(outputPathField.getText());
                // chooseOutputFile has already removed a freshly chosen file, so this check
                // catches a path typed into the field or a file left over from an earlier run.
                if (outputFile.exists()) {
                    
                    // Ask if OK
                    OverwriteDialog overwriteDialog = new OverwriteDialog(this);
                    overwriteDialog.setVisible(true);
                    
                    // Declining keeps the existing file and ends the batch.
                    if (!overwriteDialog.confirmed) {
                        
                        overwriteDialog.dispose();
                        outputArea.append("\nOutput cancelled\n");
                        return;                   
                    }
                    
                    // Stuff related to a file
                    overwriteDialog.dispose();                
                    
                    // Delete the file
                    try {
                        // The existing file is removed before writing, so the new output never
                        // mixes with the old contents.
                        boolean fileDeleted = outputFile.delete();                                        
                    }
                    catch (Exception ex2) {
                        outputArea.append("\nUnable to delete file\n");
                        return;                
                    }
                }
                     
                // Message tables are written out here, everything else is exported by Derby
                if (ucCmdString.indexOf("JOIN") >= 0 ||
                    (ucCmdString.indexOf("MFIFO") <= 0 && 
                        ucCmdString.indexOf("SANDF") <= 0)) {
                
                    // This is a simple query
                    CallableStatement callStmt = connection.getConnection().prepareCall(
                        "CALL SYSCS_UTIL.SYSCS_EXPORT_QUERY(?,?," + 
                        // Are we using tabs
                        (tabsBox.isSelected()? "'\t'" : "null") +
                        ",null," +
                        // Are we using Unicode 
                        (unicodeBox.isSelected()? "'utf16'" : "null") + 
                        ")");
                                        
                    // Control reaches this branch when the text contains JOIN, or names neither
                    // MFIFO nor SANDF. The text begins with SELE, so a match at index 0 cannot
                    // happen and <= 0 means absent. For example, SELECT * FROM ALERTS is exported
                    // here, while SELECT * FROM MFIFO goes to the writer below.
                    try {
                        // Execute the query
                        callStmt.setString(1,stmtArray[i]);
                        // The SQL text and the file path bind to the first two parameters of
                        // SYSCS_EXPORT_QUERY. The delimiter and codeset are spliced in as
                        // literals, and a null there leaves Derby's default.
                        callStmt.setString(2,outputPathField.getText());

                        // Run the export
                        boolean hasOutput = callStmt.execute();
                    }
                    finally {
                        // Get rid of this one
                        callStmt.close();
                    }
                }
                else {
                
                    // Check table layout
                    boolean isRetainedMessage = (ucCmdString.indexOf("MFIFO") > 0);                    
                
                    // Set up window criteria
                    String rowsWindowString = null;
                    // On this path the user's SQL only decides which table is read; a fixed query
                    // is run instead, windowed by the row fields. A text that names MFIFO anywhere
                    // after the start reads MFIFO, even if it also names SANDF.
                    String rowsFetchString = null;
                    int startRow = 0;
                    int rowFetchBound = 0;
                    ResultSet resultSet = null;
                    
                    // See about any window
                    try {
                        // A non-numeric start row leaves rowsWindowString null, so the read begins
                        // at the first row, just as a start of 1 or less does.
                        startRow = Integer.parseInt(startRowField.getText());
                        
                        // Control to see if given
                        if (startRow <= 1) {
                        }
                        else {
                            // The field is one-based but OFFSET counts rows to skip, so a start
                            // row of 11 gives OFFSET 10 ROWS.
                            rowsWindowString = " OFFSET " + (startRow-1) + " ROWS";
                        }
                    }
                    catch (Exception ex) {                    
                    }
                    
                    // See about any fetch
                    try {
                        
                        rowFetchBound = Integer.parseInt(rowsField.getText());
                        
                        // Control to see if given
                        if (rowFetchBound <= 0) {
                        }
                        else {
                            // Zero, negative or unparsable counts leave out FETCH and write every
                            // row from the offset on. A start of 11 with 50 rows gives the tail
                            // OFFSET 10 ROWS FETCH NEXT 50 ROWS ONLY, in the OFFSET-then-FETCH
                            // order the syntax requires.
                            rowsFetchString = " FETCH NEXT " + rowFetchBound + " ROWS ONLY";
                        }
                    }
                    catch (Exception ex) {                    
                    }
                    
                    // Run the query for the message table
                    if (isRetainedMessage){
                        // Both fixed queries sort by row_id so the window takes a repeatable
                        // slice. MFIFO returns five columns and SANDF six, matching the header and
                        // row builders below.
                        resultSet = connection.getStatement().executeQuery(
                            "SELECT row_id,mread,mfrom,msubj,mbody FROM mfifo " + 
                            "ORDER BY row_id" + 
                            (rowsWindowString != null? rowsWindowString : "") +
                            (rowsFetchString != null? rowsFetchString : ""));
                    } 
                    else {
                        resultSet = connection.getStatement().executeQuery(
                            "SELECT row_id,dated,destination,subject,message,message_type FROM sandf " + 
                            "ORDER BY row_id" + 
                            (rowsWindowString != null? rowsWindowString : "") +
                            (rowsFetchString != null? rowsFetchString : ""));
                    }
                    
                    // With no rows, no file is written on this path, yet control still reaches the
                    // Output data to message below.
                    if (resultSet.next()) {
                                            
                        // The delimiter is held as an int and cast back to char at each use; it
                        // replaces commas only in the separator positions, never inside field
                        // values.
                        int delimiterChar = (int) ',';
                        
                        // What delimiter
                        if (tabsBox.isSelected()){
                            delimiterChar = (int) '\t';
                        }
                    
                        // We got a result set - prepare a string buffer 
                        StringBuilder outputBuffer = new StringBuilder();
                        
                        // Stuff in the header
                        if (isRetainedMessage) {
                            // The header is written as comma text and every comma is then swapped
                            // for the delimiter, so with tabs it reads ROW_ID, tab, MREAD and so
                            // on.
                            outputBuffer.append("ROW_ID,MREAD,MFROM,MSUBJ,MBODY\n".replace(',', (char) delimiterChar));
                        }
                        else {
                            outputBuffer.append("ROW_ID,DATED,DESTINATION,SUBJECT,MESSAGE,MESSAGE_TYPE\n".replace(',', (char) delimiterChar));
                        }
                    
                        // Loop over result set
                        do {
                        
                            if (isRetainedMessage) {
                                // An MFIFO row quotes row_id, mfrom, msubj and the converted
                                // mbody, but writes mread bare. With commas, a row comes out as
                                // "7",Y,"a","b","c". A SQL NULL is concatenated as the word null.
                                outputBuffer.append("\"" + resultSet.getInt(1) + "\"" + (char) delimiterChar);
                                outputBuffer.append(resultSet.getString(2) + (char) delimiterChar + "\"");
                                outputBuffer.append(resultSet.getString(3) + "\""  + (char) delimiterChar + "\"");
                                outputBuffer.append(resultSet.getString(4) + "\"" + (char) delimiterChar + "\"");
                                outputBuffer.append(DbMessageConverter.convert(resultSet.getString(5)) + "\"\n");                        
                            }
                            else {
                                // Every SANDF field is quoted, and the converted message sits
                                // between subject and message_type, for example
                                // "7","d","x","s","m","t" followed by a newline.
                                outputBuffer.append("\"" + resultSet.getInt(1) + "\"" + (char) delimiterChar + "\"");
                                outputBuffer.append(resultSet.getString(2) + "\"" + (char) delimiterChar + "\"");
                                outputBuffer.append(resultSet.getString(3) + "\"" + (char) delimiterChar + "\"");
                                outputBuffer.append(resultSet.getString(4) + "\"" + (char) delimiterChar + "\"");
                                outputBuffer.append(DbMessageConverter.convert(resultSet.getString(5)) + "\"" + (char) delimiterChar + "\"");
                                outputBuffer.append(resultSet.getString(6) + "\"\n");                        
                            }                    
                        } while (resultSet.next());
                    
                        // Write the buffer out
                        try {
                        
                            // FileWriter encodes with the platform default charset and replaces
                            // any file at the path, so the Unicode box has no effect on this
                            // writer.
                            File outputTargetFile = new File(outputPathField.getText());
                            FileWriter outputFileWriter = new FileWriter(outputTargetFile);
                            outputFileWriter.append(outputBuffer);
                            outputFileWriter.flush();
                            outputFileWriter.close();
                        }                  
                        catch (Exception ex) {
                            // A write failure is reported in the output area and printed to standard error.
                            outputArea.append("\nUnable to write " + outputPathField.getText() + "\n" + ex.toString() + "\n");
                            // The stack trace goes to standard error, and returning here stops the
                            // batch without the success message.
                            ex.printStackTrace();
                            return;
                        }                
                    }
                }
             
                // Hooray - output to user
                outputArea.append("Output data to " + outputPathField.getText() + "\n");
                // Returning after the first SELECT ends the batch. Statements that follow it in
                // the same text are not executed, and the area resizing at the end of the method
                // is skipped.
                return;
            }
            catch (Exception ex) {
            
                // Report the problem
                outputArea.setText(ex.toString());
                // setText discards the earlier messages of this batch, and the loop then carries
                // on with the next statement.
                ex.printStackTrace();
            }
        }
        
        // Bump up the rows
        outputArea.setRows(outputArea.getLineCount());
        // Reached only when no SELECT returned early; each text area's row count is set to its
        // current line count.
        queryArea.setRows(queryArea.getLineCount());
    }    
    
    
    // Refreshes the table view - pass true if the first assumption - sets the counts
    private void refreshTable(boolean startUp) {
    
        // Bail if not conencted
        if (!connected) {
            // Without a connection there is no Statement to query, so selecting a table before
            // connecting does nothing.
            return;
        }
            
        outputArea.setText("");
        queryArea.setEditable(true);
        queryArea.setEnabled(true);
        // The query area is unlocked on every refresh because the MFIFO and SANDF cases below lock
        // it, so choosing another table unlocks it again.
        totalRowsField.setText("");
        
        // Strings for extras
        String rowsWindowString = null;
        String rowsFetchString = null;
        int startRow = 0;
        int rowFetchBound = 0;
        int totalRows = 0;
        
        // See what we have as a default size - defaults to 1000
        try {
            maxRows = Integer.parseInt(defaultRowsField.getText());
        }
        catch (Exception ex) {
            // maxRows is static and read again on each refresh; an empty field or text such as abc
            // falls back to 1000.
            maxRows = 1000;       
        }
        
        // Use default location
        if (defaultLocationBox.isSelected()) {

            // Construct
            outputPathField.setText(System.getProperty("user.home") + fileSeparator + "Desktop" + fileSeparator +
                tableBox.getSelectedItem().toString() + (tabsBox.isSelected()? ".tab" : ".csv"));
            
            // With the default location on, picking a table counts as choosing an output file, so
            // runStatements will not prompt. For example, table ALERTS with tabs off gives the
            // home folder, then Desktop, then ALERTS.csv.
            outputChosen = true;                   
        }
        
        // The order by from in the case of messages
        String orderBy = null;
        
        // Table name
        String tableName = tableBox.getSelectedItem().toString();
        
        // For a table the should be a result set
        try {
        
            // Fetch a single row to learn the columns
            ResultSet tableResultSet = connection.getStatement().
               executeQuery("SELECT * FROM " + tableName + " FETCH FIRST ROW ONLY");
        
            // Build a query and print rows
            StringBuilder outputBuffer = new StringBuilder();
        
            // Delimit the fields
            outputBuffer.append("SELECT ");
        
            // Got to munge the details of the results
            ResultSetMetaData rsmData = tableResultSet.getMetaData();
        
            // Count em
            int colCount = rsmData.getColumnCount();
            
            // Check it out
            if (colCount == 0) {
            
                // The one-row probe above is used only for its metadata, so column names are read
                // without fetching the whole table.
                queryArea.setText("SELECT * FROM " + tableBox.getSelectedItem().toString());            
            }
            else {
                
                // First column
                outputBuffer.append(rsmData.getColumnName(1) + "\n");

                // Remaining columns
                for (int i=2; i<=colCount; i++){
                    // Each column name ends in a newline and every later one starts with a comma,
                    // so columns A, B, C give the lines SELECT A, then ,B, then ,C, ready to trim
                    // by hand.
                    outputBuffer.append("," + rsmData.getColumnName(i) + "\n");                
                }
            }
    
            // Count the rows
            ResultSet rsCount = connection.getStatement().executeQuery("SELECT count(*) FROM " + tableName);
        
            if (rsCount.next()) {
            
                // count(*) always yields one row; totalRows then drives the clamping of the start
                // row and the row window below.
                totalRows = rsCount.getInt(1);
                totalRowsField.setText(totalRows + "");
            }
            
            // Exit if the table is empty
            if (totalRows == 0) {
            
                appendOutput("\nTable " + tableName + " is empty\n");
                // An empty table stops here without setting tableLoaded or rewriting the template,
                // so the query area keeps its earlier text and the resize at the end is skipped.
                return;
            }
            
            // Set a flag to show we are able to handle click here
            tableLoaded = true;
            
            // See what we have as a default size
            try {
                // Get the starting row
                startRow = Integer.parseInt(startRowField.getText());

                // Get the rows window
                rowFetchBound = Integer.parseInt(rowsField.getText());
            }
            catch (Exception ex) {                    
                // Not a usable window - start over
                startUp = true;               
                
                // Default
                startRow = 1;
                // If either field fails to parse, both are reset: start 1 and the full row count.
                // startUp is forced on, so the clamping below then cuts that count down to
                // maxRows.
                startRowField.setText("1");

                // And this..
                rowFetchBound = totalRows;
                rowsField.setText(totalRows + "");                
            }
            
            // Need this?
            if (startUp) {
            
                // Start row exceeds row count
                try {
                
                    if (startRow > totalRows) {
                    
                        // Default
                        startRow = totalRows;
                        // A start row past the end is pulled back to the last row with a window of
                        // one; for example, start 900 in a 500-row table becomes start 500, 1 row.
                        startRowField.setText(totalRows + "");

                        // Default
                        rowFetchBound = 1;
                        rowsField.setText("1");                
                    }        
                }
                catch (Exception ex) {
                }
                
                // Boundary check                
                try {
                
                    // Clamping runs only on startUp (a table pick, a connect, or unusable input);
                    // keystroke refreshes keep the user's numbers. Worked case: 5000 rows, maxRows
                    // 1000 and empty fields give start 1 and bound 5000. This passes the first
                    // test (1+5000-1 is not above 5000), and the second test cuts it to 1000.
                    if ((startRow + rowFetchBound - 1) > totalRows) {
                    
                        // Default - meets end of range
                        rowFetchBound =  totalRows - startRow + 1;
                        // A window that runs past the end is shortened to the rows remaining; for
                        // example, start 4500 with 1000 rows in a 5000-row table gives 501.
                        rowsField.setText(rowFetchBound + "");                
                    }        
                    
                    // Check
                    else if (maxRows <= totalRows && rowFetchBound > maxRows) {
                        
                        // Default the max rows
                        rowFetchBound = maxRows;
                        // This cap applies only when the table has at least maxRows rows; smaller
                        // tables fall through to the next branch.
                        rowsField.setText(maxRows + "");                                        
                    }
                    else {
                    
                        // No - default to the range
                        rowFetchBound =  totalRows - startRow + 1;
                        // Any other case shows the rest of the table from the start row; for
                        // example, start 1 in a 300-row table with maxRows 1000 gives 300.
                        rowsField.setText(rowFetchBound + "");                                        
                    }
                }
                catch (Exception ex) {
                }                    
            }
                    
            // Control to see if given
            if (startRow <= 1) {
            }
            else {
            
                // Meaningful range - offset to real start
                rowsWindowString = " OFFSET " + (startRow-1) + " ROWS";                
            }
                    
            // Control to see if given
            if (rowFetchBound <= 0) {
            }
            else {
                // A bound of zero can survive only on a non-startUp refresh, where the user typed
                // 0; it leaves out FETCH and lists every row.
                rowsFetchString = " FETCH NEXT " + rowFetchBound + " ROWS ONLY";
            }
            
            // Special order for current counts
            if (tableName.equals("CURRENT_COUNTS")) {
            
                // Each table named here gets a fixed sort so that OFFSET and FETCH take a
                // repeatable slice. Names match exactly as listed from sys.systables, where
                // unquoted identifiers are stored in upper case.
                orderBy = " ORDER BY INTERNAL_ID,COUNT_TYPE";                
            }
            
            // Another order for toner counts
            if (tableName.equals("TONER_MONITOR")) {
            
                orderBy = " ORDER BY INTERNAL_ID,TONER_NUMBER";                
            }
            
            // Another order for consumables
            if (tableName.equals("CONS_MONITOR")) {
            
                orderBy = " ORDER BY INTERNAL_ID,TABLE_INDEX";                
            }
            
            // Yes, we want an order by
            if (tableName.equals("ALERTS")) {
            
                orderBy = " ORDER BY INTERNAL_ID,EPOCH";                
            }
            
            // The webinf table
            if (tableName.startsWith("WEBINF")) {
            
                // Every table whose name begins with WEBINF shares this sort.
                orderBy = " ORDER BY FIELD_NAME";                
            }

            // Monitor list
            if (tableName.equals("MONITOR_LIST")) {
            
                orderBy = " ORDER BY INTERNAL_ID";                
            }

            // Device list
            if (tableName.equals("DEVICE_LIST")) {
            
                orderBy = " ORDER BY INTERNAL_ID";                
            }

            // Messages
            if (tableName.equals("MFIFO")) {
            
                orderBy = " ORDER BY ROW_ID";
                // The MFIFO and SANDF templates are locked because runStatements runs its own
                // fixed query for these tables, whatever the text says.
                queryArea.setEditable(false);
                queryArea.setEnabled(false);
            }

            // Messages
            if (tableName.equals("SANDF")) {
            
                orderBy = " ORDER BY ROW_ID";
                queryArea.setEditable(false);
                queryArea.setEnabled(false);
            }
            
            // Default
            if (orderBy == null) {
                // Tables without a rule get no ORDER BY, so OFFSET and FETCH act on an unspecified
                // row order.
                orderBy = "";            
            }
            
            // The trailing semicolon makes the template a one-statement batch for runStatements.
            // For ALERTS with start 11 and 50 rows, the tail reads FROM ALERTS ORDER BY
            // INTERNAL_ID,EPOCH OFFSET 10 ROWS FETCH NEXT 50 ROWS ONLY;.
            queryArea.setText(
                    outputBuffer.toString() + " FROM " + tableName + orderBy +
                    (rowsWindowString != null? rowsWindowString : "") +
                    (rowsFetchString != null? rowsFetchString : "") + ";");

        }
        catch (Exception ex) {            
            // Any SQL failure, such as a table dropped since connecting, replaces the output text;
            // totalRowsField stays blank from the reset above.
            outputArea.setText(ex.toString());
        }
        
        // Bump up the rows
        outputArea.setRows(outputArea.getLineCount() + 10);
        // Ten spare rows are added to each area's line count here, whereas the other resize points
        // use the plain count.
        queryArea.setRows(queryArea.getLineCount() + 10);
    }
 
    // Selects a db type
    private void selectDbType(String pathName) {
    
        // Return if a mess
        if (pathName == null) {        
            return;            
        }
        
        // Check it out
        if (pathName.endsWith("pdb")) {
            // pdb is tested before db because every path ending in pdb also ends in db. So
            // /data/sitepdb selects Portal (1) and /data/sitedb selects Embedded (2). The test is
            // on the end of the whole path text, not on a file extension.
            dbTypeBox.setSelectedIndex(1);            
            return;
        }
        
        if (pathName.endsWith("db")) {
            dbTypeBox.setSelectedIndex(2);            
            return;
        }
        
        if (pathName.endsWith("admin")) {
            // Paths ending in admin select Enterprise (0); any other ending leaves the current
            // selection as it is.
            dbTypeBox.setSelectedIndex(0);            
            return;
        }
    }

    // Asks about an output file
    final boolean chooseOutputFile() {
    
		// Ask user to choose file
        JFileChooser fileChooser = new JFileChooser(currentDir);
        fileChooser.setDialogTitle("Set up a new output file.");
        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        fileChooser.setVisible(true);

        // Throw the dialog up and wait for OK
        int option = fileChooser.showOpenDialog(this);

        // Exception possible
        try {

            // Yes - a good option
            if (option != JFileChooser.APPROVE_OPTION) {
                // Cancelling or closing the chooser clears outputChosen, so the next SELECT will
                // prompt again.
                outputChosen = false;
                return false;                
            }
            
            // Save current dir
            File f = fileChooser.getSelectedFile();
            // currentDir takes the chosen file's own path, and later choosers open from there.
            currentDir =  f.getPath();              
            
            // Bail if no file label
            String fileLabel = fileChooser.getSelectedFile().getName();
            
            // Have we got an indication
            if (fileLabel == null || fileLabel.length() <= 0) {
            
                outputArea.setText("No file selected\n");
                outputChosen = false;                
                return false;                
            }
            
            // We decide here if overwriting is ok
            f = fileChooser.getSelectedFile();
            // An existing file is confirmed and deleted here, before the path is stored, so
            // runStatements normally finds nothing at the path afterwards.
            if (f.exists()) {
                
                // Ask if OK
                OverwriteDialog overwriteDialog = new OverwriteDialog(this);
                overwriteDialog.setVisible(true);
                
                if (!overwriteDialog.confirmed) {
                    overwriteDialog.dispose();
                    // Declining returns false but leaves outputChosen and the path field unchanged
                    // from before the chooser opened.
                    return false;                   
                }
                
                // Stuff related to a file
                overwriteDialog.dispose();                
                
                // Delete the file
                try {
                    boolean fileDeleted = f.delete();                                        
                }
                catch (Exception ex2) {
                    outputArea.append("\nUnable to delete file\n");
                    return false;                
                }
            }
            
            // Get the file path and store it for display
            outputPathField.setText(fileChooser.getSelectedFile().getCanonicalPath());
            // Only this path sets outputChosen, together with the canonical path in the field, so
            // runStatements can skip the chooser for the rest of the session.
            outputChosen = true;
            
            // Stay out of trouble
            return true;            
        }
        catch (Exception ex) {
        }
      
        // Not chosen
        outputChosen = false;
        // Any exception, such as getCanonicalPath failing, lands here as not chosen.
        return false;        
    }
    
    // Asks for a db folder
    final boolean chooseDbFolder() {

		// Ask user to choose file
        JFileChooser fileChooser = new JFileChooser(currentDir);
        // Only directories can be picked, since the path names the database folder rather than a
        // file.
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle("Locate database folder.");
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setVisible(true);

        // Throw the dialog up and wait for OK
        int option = fileChooser.showOpenDialog(this);

        // Exception possible
        try {

            // Yes - a good option
            if (option != JFileChooser.APPROVE_OPTION) {
                return false;                
            }

            // Bail if no file label
            String fileLabel = fileChooser.getSelectedFile().getName();
            
            // Have we got an indication
            if (fileLabel == null || fileLabel.length() <= 0) {
            
                // A selected folder whose name is empty, as a file-system root can be, is refused
                // with a note in the output area.
                outputArea.append("\nNo folder selected\n");
                return false;                
            }
                        
            // Use it
            dbPathField.setText(fileChooser.getSelectedFile().getCanonicalPath());
            
            // Select the db type
            selectDbType(dbPathField.getText());
            
            // Stay out of trouble
            return true;            
        }
        catch (Exception ex) {
        }
      
        // Not chosen
        return false;        
    }
    
    // A message appender
    final void appendOutput(String someText) {
        // The newline is put before the text rather than after it, so each message starts on a
        // fresh line after whatever came before.
        outputArea.append("\n" + someText);    
    }
    
/**
 * Builds and lays out every control, wires each to a listener object given this frame, then fills
 * the path field and selects a type from it.
 */
public DerbyManagerFrame(String path) {

        super();
		// The frame is shown before its contents exist; pack near the end resizes it to the
		// finished layout, replacing the 250 by 120 size set below.
		this.setVisible(true);
         
        try {
            // If the system look and feel cannot be loaded, the exception is swallowed and Swing
            // keeps its default.
            UIManager.setLookAndFeel(
             UIManager.getSystemLookAndFeelClassName());
    
            }
        catch (Exception ex){
            // Pay off with default l&f
            }
               
        // Size up ok
        this.setLocation(200, 200);
        this.setSize(250, 120);

        // Every control field is assigned here, before any configuration, so the layout code below
        // never meets a null control.
        mainPanel = new JPanel();
        dbPathLabel = new JLabel();
        dbPathField = new JTextField();
        queryScrollPane = new JScrollPane();
        queryArea = new JTextArea();
        outputPathField = new JTextField();
        tableBox = new JComboBox();
        tableLabel = new JLabel();
        queryLabel = new JLabel();
        buttonPanel = new JPanel();
        readFileButton = new JButton();
        outputFileButton = new JButton();
        runButton = new JButton();
        aboutButton = new JButton();
        defaultLocationBox = new JCheckBox();
        dbTypeBox = new JComboBox();
        dbTypeLabel = new JLabel();
        connectPanel = new JPanel();
        browseButton = new JButton();
        connectButton = new JButton();
        formatPanel = new JPanel();
        textFormatLabel = new JLabel();
        unicodeBox = new JCheckBox();
        tabsBox = new JCheckBox();
        rowsPanel = new JPanel();
        startRowLabel = new JLabel();
        startRowField = new JTextField();
        rowsToShowLabel = new JLabel();
        rowsField = new JTextField();
        ofLabel = new JLabel();
        totalRowsField = new JTextField();
        defaultRowsLabel = new JLabel();
        defaultRowsField = new JTextField();
        outputScrollPane = new JScrollPane();
        outputArea = new JTextArea();

        setTitle("InsightII Derby Database Toolkit");
		setMinimumSize(new Dimension(300,200));        
        // Each listener is constructed with this frame; the handler methods further down take the
        // matching event types.
        addWindowListener(new MainWindowCloseListener(this));
        
        // The content pane stacks two cells: mainPanel at grid row 0 and the output scroll pane at
        // row 1.
        getContentPane().setLayout(new GridBagLayout());

        mainPanel.setMinimumSize(new Dimension(600, 320));
        mainPanel.setPreferredSize(new Dimension(600, 328));
        // mainPanel grid: row 0 holds the buttons; row 1 the path label and type; row 2 the path
        // field and connect buttons; rows 3 and 4 the query; row 5 the table and default rows; row
        // 6 the row window and the format panel, which spans into row 7; row 7 the output path and
        // the Default box.
        mainPanel.setLayout(new GridBagLayout());

        dbPathLabel.setText("Working database path");
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        mainPanel.add(dbPathLabel, gridBagConstraints);

        dbPathField.setMinimumSize(new Dimension(180, 20));
        dbPathField.setPreferredSize(new Dimension(180, 20));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        mainPanel.add(dbPathField, gridBagConstraints);

        queryScrollPane.setMinimumSize(new Dimension(500, 100));
        queryScrollPane.setPreferredSize(new Dimension(580, 100));

        queryArea.setColumns(20);
        queryArea.setFont(new Font("Verdana", 0, 12));
        queryArea.setLineWrap(true);
        queryArea.setRows(5);
        queryArea.setToolTipText("Enter a query here");
        queryArea.setWrapStyleWord(true);
        queryArea.setMaximumSize(new Dimension(540, 120000));
        queryArea.setMinimumSize(new Dimension(200, 40));
        queryArea.setPreferredSize(new Dimension(540, 300));
        queryArea.addMouseListener(new QueryMouseListener(this));
        queryArea.addKeyListener(new QueryKeyListener(this));
        queryScrollPane.setViewportView(queryArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        mainPanel.add(queryScrollPane, gridBagConstraints);

        outputPathField.setText("File path for output of select");
        outputPathField.setToolTipText("Enter a file path for a SELECT statement output");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        mainPanel.add(outputPathField, gridBagConstraints);

        tableBox.setMinimumSize(new Dimension(180, 25));
        tableBox.setPreferredSize(new Dimension(260, 26));
        tableBox.addItemListener(new TableSelectListener(this));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        mainPanel.add(tableBox, gridBagConstraints);

        tableLabel.setText("Table to view");
        tableLabel.setToolTipText("Selecting a table creates a template query");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(tableLabel, gridBagConstraints);

        queryLabel.setText("Query Window");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        mainPanel.add(queryLabel, gridBagConstraints);

        readFileButton.setText("Read a query file");
        readFileButton.setToolTipText("Read in a script file to view and execute");
        // The read, output and run buttons start disabled; onConnectClick enables them after
        // listing the tables, and their click handlers check isEnabled before acting.
        readFileButton.setEnabled(false);
        readFileButton.setMargin(new Insets(2, 2, 2, 2));
        readFileButton.addMouseListener(new ReadFileListener(this));
        buttonPanel.add(readFileButton);

        outputFileButton.setText("Specify output file");
        outputFileButton.setToolTipText("Loads a file contents to query panel");
        outputFileButton.setEnabled(false);
        outputFileButton.setMargin(new Insets(2, 2, 2, 2));
        outputFileButton.addMouseListener(new OutputFileListener(this));
        buttonPanel.add(outputFileButton);

        runButton.setText("Run query");
        runButton.setToolTipText("Run the query in the panel above");
        runButton.setEnabled(false);
        runButton.setMargin(new Insets(2, 2, 2, 2));
        runButton.addMouseListener(new MainWindowClickListener(this));
        buttonPanel.add(runButton);

        aboutButton.setText("About");
        aboutButton.setMargin(new Insets(2, 2, 2, 2));
        aboutButton.addMouseListener(new MainWindowSecondClickListener(this));
        buttonPanel.add(aboutButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        mainPanel.add(buttonPanel, gridBagConstraints);

        // The box starts checked, but outputChosen stays false until refreshTable fills in the
        // default path for a loaded table.
        defaultLocationBox.setSelected(true);
        defaultLocationBox.setText("Default");
        defaultLocationBox.setToolTipText("Use the default location");
        defaultLocationBox.addItemListener(new MainWindowComboListener(this));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        mainPanel.add(defaultLocationBox, gridBagConstraints);

        // The model order fixes the indices relied on by selectDbType (0, 1, 2) and by
        // onDbTypeChanged (4).
        dbTypeBox.setModel(new DefaultComboBoxModel(new String[] { "Enterprise", "Portal", "Embedded", "Licence", "Other" }));
        dbTypeBox.setMinimumSize(new Dimension(110, 22));
        dbTypeBox.setPreferredSize(new Dimension(110, 22));
        dbTypeBox.addItemListener(new MainWindowItemStateListener(this));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        mainPanel.add(dbTypeBox, gridBagConstraints);

        dbTypeLabel.setText("DB type");
        dbTypeLabel.setToolTipText("Type of Derby database");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(dbTypeLabel, gridBagConstraints);

        browseButton.setText("...");
        browseButton.setToolTipText("Change database path");
        browseButton.setMargin(new Insets(2, 2, 2, 2));
        browseButton.addMouseListener(new BrowsePathListener(this));
        connectPanel.add(browseButton);

        // Both state icons are loaded from the classpath; the alert image marks the disconnected
        // state until a connect succeeds.
        connectButton.setIcon(new ImageIcon(getClass().getResource("/com/bradano/derbymanager/img/alert.gif")));
        connectButton.setText("Connect");
        connectButton.setToolTipText("Connect to the database");
        connectButton.setMargin(new Insets(2, 2, 2, 2));
        connectButton.addMouseListener(new ConnectListener(this));
        connectPanel.add(connectButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        mainPanel.add(connectPanel, gridBagConstraints);

        formatPanel.setBorder(BorderFactory.createLineBorder(new  Color(0, 0, 0)));
        formatPanel.setLayout(new GridBagLayout());

        textFormatLabel.setText("Text format");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        formatPanel.add(textFormatLabel, gridBagConstraints);

        unicodeBox.setText("Unicode");
        unicodeBox.setToolTipText("Unicode output (UTF-16)");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        formatPanel.add(unicodeBox, gridBagConstraints);

        tabsBox.setText("Use tabs");
        tabsBox.setToolTipText("Tab separator (otherwise comma)");
        tabsBox.addItemListener(new SeparatorListener(this));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        formatPanel.add(tabsBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = GridBagConstraints.PAGE_END;
        gridBagConstraints.insets = new Insets(5, 2, 5, 2);
        mainPanel.add(formatPanel, gridBagConstraints);

        rowsPanel.setMinimumSize(new Dimension(340, 28));
        rowsPanel.setPreferredSize(new Dimension(340, 28));

        startRowLabel.setFont(new Font("Tahoma", 0, 12));
        startRowLabel.setText("Start row");
        rowsPanel.add(startRowLabel);

        startRowField.setFont(new Font("Tahoma", 0, 12));
        startRowField.setHorizontalAlignment(SwingConstants.TRAILING);
        // The start row defaults to 1 while rowsField starts empty, so the first refresh takes the
        // reset path and fills in the full row count.
        startRowField.setText("1");
        startRowField.setMinimumSize(new Dimension(50, 22));
        startRowField.setPreferredSize(new Dimension(50, 22));
        startRowField.addKeyListener(new StartRowKeyListener(this));
        rowsPanel.add(startRowField);

        rowsToShowLabel.setFont(new Font("Tahoma", 0, 12));
        rowsToShowLabel.setText("Rows to show");
        rowsPanel.add(rowsToShowLabel);

        rowsField.setFont(new Font("Tahoma", 0, 12));
        rowsField.setHorizontalAlignment(SwingConstants.TRAILING);
        rowsField.setToolTipText("To show all rows set to 0");
        rowsField.setMinimumSize(new Dimension(50, 22));
        rowsField.setPreferredSize(new Dimension(50, 22));
        // rowsField triggers refreshes on focus events, while startRowField triggers them on key
        // events.
        rowsField.addFocusListener(new RowsFocusListener(this));
        rowsField.addKeyListener(new RowsKeyListener(this));
        rowsPanel.add(rowsField);

        ofLabel.setFont(new Font("Tahoma", 0, 12));
        ofLabel.setText("Of");
        rowsPanel.add(ofLabel);
        
        totalRowsField.setFont(new Font("Tahoma", 0, 12));
        totalRowsField.setHorizontalAlignment(SwingConstants.TRAILING);
        totalRowsField.setToolTipText("");
        totalRowsField.setMinimumSize(new Dimension(50, 22));
        totalRowsField.setPreferredSize(new Dimension(50, 22));
        rowsPanel.add(totalRowsField);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.insets = new Insets(5, 2, 5, 2);
        mainPanel.add(rowsPanel, gridBagConstraints);
        
        defaultRowsLabel.setFont(new Font("Tahoma", 0, 12));
        defaultRowsLabel.setText("Default rows");
        defaultRowsLabel.setPreferredSize(new Dimension(78, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        mainPanel.add(defaultRowsLabel, gridBagConstraints);
        
        defaultRowsField.setFont(new Font("Tahoma", 0, 12));
        defaultRowsField.setHorizontalAlignment(SwingConstants.TRAILING);
        // This matches the 1000 fallback refreshTable uses when the field cannot be parsed.
        defaultRowsField.setText("1000");
        defaultRowsField.setToolTipText("To show all rows set to 0");
        defaultRowsField.setMinimumSize(new Dimension(50, 22));
        defaultRowsField.setPreferredSize(new Dimension(50, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        mainPanel.add(defaultRowsField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        getContentPane().add(mainPanel, gridBagConstraints);

        outputScrollPane.setMinimumSize(new Dimension(220, 60));
        outputScrollPane.setPreferredSize(new Dimension(600, 120));

        outputArea.setColumns(20);
        outputArea.setFont(new Font("Verdana", 0, 12));
        outputArea.setLineWrap(true);
        // 500 rows is only a starting size; it is cut back to the real line count after pack.
        outputArea.setRows(500);
        outputArea.setWrapStyleWord(true);
        outputArea.setMaximumSize(new Dimension(560, 120000));
        outputArea.addKeyListener(new OutputKeyListener(this));
        outputScrollPane.setViewportView(outputArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        getContentPane().add(outputScrollPane, gridBagConstraints);

        getAccessibleContext().setAccessibleName("Derby Database ");

        pack();

        // Setting the path text does not pick a type by itself; selectDbType is called next to do
        // that from the path's ending.
        dbPathField.setText(path);
         
        // Interpret the types        
        selectDbType(path);
        
        // Adjust the rows
        outputArea.setRows(outputArea.getLineCount());
        queryArea.setRows(queryArea.getLineCount());
    }    

    // Closing the window ends the application
    void onWindowClosing(WindowEvent event) {
        dispose();
        // exit ends the whole process, so closing this window quits the application.
        System.exit(0);
    }

    // A double click runs the selected text
    void onQueryAreaMouseClick(MouseEvent event) {
        if (event.getClickCount() > 1) {
            String selectedText = queryArea.getSelectedText();
            // A double click runs a selection of at least six characters, but runStatements still
            // skips trimmed pieces of six or fewer, so a six-character selection only clears the
            // output.
            if (selectedText == null || selectedText.length() < 6) {
                return;
            }
            runStatements(selectedText);
        }
    }

    // Grow the query area on a new line - the table view no longer applies
    void onQueryAreaKey(KeyEvent event) {
        if (event.getKeyChar() == '\n') {
            queryArea.setRows(queryArea.getLineCount());
        }
        // Any key, not just Enter, clears tableLoaded, so later start-row and rows edits stop
        // rebuilding the template over typed SQL.
        tableLoaded = false;
    }

    // A table was picked - build a template query
    void onTableSelected(ItemEvent event) {
        // The connected check stops each item added during onConnectClick from triggering a
        // refresh before the list is complete.
        if (connected && event.getStateChange() == ItemEvent.SELECTED) {
            refreshTable(true);
        }
    }

    // Reads a script file into the query area
    void onReadFileClick(MouseEvent event) {
        // Clicks are ignored until a successful connect enables the button.
        if (readFileButton.isEnabled()) {

            // Ask user to choose file
            JFileChooser fileChooser = new JFileChooser(currentDir);
            fileChooser.setDialogTitle("Choose an input file");
            fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            fileChooser.setVisible(true);

            int option = fileChooser.showOpenDialog(this);
            if (option == JFileChooser.APPROVE_OPTION) {
                try {
                    // currentDir becomes the script's own path, and later choosers start from it.
                    currentDir = fileChooser.getSelectedFile().getCanonicalPath();

                    String fileLabel = fileChooser.getSelectedFile().getName();
                    if (fileLabel != null && fileLabel.length() > 0) {

                        File inputFile = new File(fileChooser.getSelectedFile().getCanonicalPath());
                        if (!inputFile.exists()) {
                            outputArea.setText("No file selected\n");
                            return;
                        }

                        // Read it in a character at a time
                        FileReader inputReader = new FileReader(inputFile);
                        StringBuilder inputBuffer = new StringBuilder();
                        int readChar;
                        try {
                            // The file is read one char at a time in the platform default charset;
                            // close runs in finally even if a read throws.
                            while ((readChar = inputReader.read()) != -1) {
                                inputBuffer.append((char) readChar);
                            }
                        }
                        finally {
                            inputReader.close();
                        }
                        // The script replaces the query text, and nothing runs until Run is
                        // clicked or a selection is double-clicked.
                        queryArea.setText(inputBuffer.toString());
                        queryArea.setRows(queryArea.getLineCount());
                    }
                    else {
                        outputArea.setText("No file selected\n");
                    }
                }
                catch (Exception ex) {
                    outputArea.setText("Unable to read file\n" + ex.toString() + "\n");
                }
            }
        }
    }

    // Picks the output file
    void onOutputFileClick(MouseEvent event) {
        if (outputFileButton.isEnabled()) {
            // The boolean result is not needed here, because chooseOutputFile updates outputChosen
            // and the path field itself.
            chooseOutputFile();
        }
    }

    // Runs the selected text, or the whole query area
    void onRunClick(MouseEvent event) {
        if (runButton.isEnabled()) {
            String selectedText = queryArea.getSelectedText();
            if (selectedText == null || selectedText.length() == 0) {
                // A selection takes priority over the whole text; for example, with two statements
                // typed, highlighting one runs only that one.
                selectedText = queryArea.getText();
            }
            if (selectedText == null || selectedText.length() < 6) {
                outputArea.setText("No query selected\n");
                return;
            }
            runStatements(selectedText);
        }
    }

    // Shows the about box
    void onAboutClick(MouseEvent event) {
        new AboutDialog(this).setVisible(true);
    }

    // Switches the default output location on or off
    void onDefaultLocationChanged(ItemEvent event) {
        if (event.getStateChange() == ItemEvent.DESELECTED) {
            // Unchecking clears the path and outputChosen, so the next SELECT opens the chooser.
            outputChosen = false;
            outputPathField.setText("");
            return;
        }
        if (event.getStateChange() == ItemEvent.SELECTED && tableBox.getSelectedItem() != null) {
            // Rechecking builds a .txt name, while refreshTable builds .tab or .csv in the same
            // Desktop folder; the next table refresh replaces this name.
            outputPathField.setText(System.getProperty("user.home") + fileSeparator + "Desktop" + fileSeparator +
                tableBox.getSelectedItem().toString() + ".txt");
            outputChosen = true;
        }
    }

    // The "Other" type asks for its own user and password
    void onDbTypeChanged(ItemEvent event) {
        // Only index 4 (Other) asks for a login, and the static credentials change only when the
        // dialog is confirmed.
        if (event.getStateChange() == ItemEvent.SELECTED && dbTypeBox.getSelectedIndex() == 4) {
            LoginDialog loginDialog = new LoginDialog(this);
            loginDialog.setVisible(true);
            if (loginDialog.confirmed) {
                customUser = loginDialog.user;
                customPassword = loginDialog.password;
            }
        }
    }

    // Browses for the database folder
    void onBrowseClick(MouseEvent event) {
        chooseDbFolder();
    }

    // Connects and lists the user tables
    void onConnectClick(MouseEvent event) {
        // connected is dropped first, so item events raised while the table box is refilled do not
        // refresh against a half-built list.
        connected = false;
        if (connection != null) {
            try {
                if (connection.getStatement() != null) {
                    // The old statement and connection are closed before being replaced, and close
                    // errors are ignored so a broken old connection cannot block a new one.
                    connection.getStatement().close();
                }
                if (connection.getConnection() != null) {
                    connection.getConnection().close();
                }
            }
            catch (Exception ex) {
            }
        }
        // DatabaseConnection receives the trimmed path, the type index and this frame; if it
        // yields a null statement, the connect counts as failed.
        connection = new DatabaseConnection(dbPathField.getText().trim(), dbTypeBox.getSelectedIndex(), this);
        if (connection.getStatement() != null) {
            try {
                // Tables come from Derby's catalog, skipping every name whose lower-case form
                // starts with sys, which also hides user tables named that way.
                ResultSet tableSet = connection.getStatement()
                    .executeQuery("SELECT tablename FROM sys.systables WHERE LCASE(tablename) NOT LIKE 'sys%' ORDER BY tablename");
                // removeAllItems fires item events, but with connected false they cause no
                // refresh.
                tableBox.removeAllItems();
                while (tableSet.next()) {
                    tableBox.addItem(tableSet.getString(1));
                }
                // Connected only once the tables are listed; the first table, selected while
                // the box was filled, gets its template now.
                connected = true;
                if (tableBox.getItemCount() > 0) {
                    refreshTable(true);
                }
                outputArea.append("\nConnected to database\n");
                connectButton.setIcon(new ImageIcon(getClass().getResource("/com/bradano/derbymanager/img/db.gif")));
                runButton.setEnabled(true);
                readFileButton.setEnabled(true);
                outputFileButton.setEnabled(true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // On failure connected stays false and the buttons keep whatever state they had
                // before.
                outputArea.setText("Cannot connect to database\n" + ex.toString() + "\n");
            }
        }
        else {
            outputArea.setText("Cannot connect to database\n");
        }
    }

    // Swaps the output file extension to match the separator
    void onTabsChanged(ItemEvent event) {
        String outputPath = outputPathField.getText();
        if (outputPath == null || outputPath.length() == 0) {
            return;
        }
        if (event.getStateChange() == ItemEvent.SELECTED) {
            if (!outputPath.endsWith(".tab")) {
                int dotIndex = outputPath.lastIndexOf(".");
                // The text after the last dot is replaced, so ALERTS.csv becomes ALERTS.tab; a
                // path with no dot, or with only a leading dot, is left as it is.
                if (dotIndex > 0) {
                    outputPathField.setText(outputPath.substring(0, dotIndex) + ".tab");
                }
            }
        }
        else {
            int dotIndex;
            // Unticking swaps the extension to .csv by the same last-dot rule, unless the path
            // already ends in .csv.
            if (!outputPath.endsWith(".csv") && (dotIndex = outputPath.lastIndexOf(".")) > 0) {
                outputPathField.setText(outputPath.substring(0, dotIndex) + ".csv");
            }
        }
    }

    // Start row changed - refresh the view
    void onStartRowKey(KeyEvent event) {
        // Each keystroke reruns refreshTable without clamping, including the probe and count
        // queries, so a partly typed number such as 1 on the way to 150 is applied as it stands.
        if (tableLoaded) {
            refreshTable(false);
        }
    }

    // Rows to show changed - refresh the view
    void onRowsFocus(FocusEvent event) {
        // This fires on both gaining and losing focus, so just tabbing into the field also
        // refreshes the template.
        if (tableLoaded) {
            refreshTable(false);
        }
    }

    // Nothing to do here
    void onRowsKey(KeyEvent event) {
    }

    // Grow the output area on a new line
    void onOutputAreaKey(KeyEvent event) {
        // Only Enter resizes the output area; other keys leave its row count unchanged.
        if (event.getKeyChar() == '\n') {
            outputArea.setRows(outputArea.getLineCount());
        }
    }

} // End of frame
