/*
 * Shows the devices in device_list that are not marked 'X' in a sortable, single-selection table,
 * and writes cell edits back to the database. The constructor opens a Statement on the given
 * Connection, builds the layout, installs a DeviceTableModel with this frame as its listener, and
 * then fills the model through loadDevices. Each cell edit reaches tableChanged as an UPDATE
 * event. That method checks the row's IP and MAC and then updates both device_list and
 * monitor_list. The Refresh button clears and reloads the rows through reset.
 */
package com.bradano.embeddedmanager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This frame lists the monitored devices; edited rows are written
 * back to device_list and monitor_list.
 */
public final class DeviceFrame extends JFrame implements TableModelListener
{

  /**
   * Backing model; its UPDATE events drive the database writes in tableChanged.
   */
  private DeviceTableModel deviceModel = null;
  /**
   * Used by the SELECT in loadDevices; it stays null if the constructor cannot create it, and
   * loadDevices then tries again.
   */
  private Statement statement = null;
  /**
   * Connection supplied by the caller; the load and both updates go through it.
   */
  private Connection connection = null;

  private javax.swing.JScrollPane scrollPane;
  private javax.swing.JTable table;
  private javax.swing.JLabel noteLabel;
  private javax.swing.JButton refreshButton;
  private javax.swing.JTextField statusField;

  /**
   * Builds the widgets and a GroupLayout: the table on top, the status field below it, and the
   * note label and Refresh button on one baseline row.
   */
  private void initComponents() {
    this.scrollPane = new JScrollPane();
    this.table = new JTable();
    this.statusField = new JTextField();
    this.refreshButton = new JButton();
    this.noteLabel = new JLabel();
    this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    this.setTitle("Devices");
    this.setPreferredSize(new Dimension(1024, 500));

    this.scrollPane.setViewportView(this.table);

    this.statusField.setEditable(false);

    // The icon is loaded from the classpath; clicks reach refresh() through RefreshClickListener.
    this.refreshButton.setIcon(new ImageIcon(getClass().getResource("/com/bradano/img/refresh.gif")));
    this.refreshButton.setText("Refresh");
    this.refreshButton.setToolTipText("Reload the devices into the table");
    this.refreshButton.addMouseListener(new RefreshClickListener(this));

    this.noteLabel.setText("NOTE: Changes to devices are currently local only.");

    GroupLayout layout = new GroupLayout(getContentPane());
    this.getContentPane().setLayout(layout);
    // In GroupLayout, -1 is DEFAULT_SIZE and -2 is PREFERRED_SIZE; the scroll pane prefers 1000
    // pixels and takes all extra width, while a flexible gap pushes the button to the right edge.
    layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, -1, 1000, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                    .addComponent(noteLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                    .addComponent(refreshButton))
            .addComponent(statusField))
            .addContainerGap()));
    // Vertically only the scroll pane stretches, with a preferred height of 331; the -2,-1,-2
    // sizes keep the status field at its preferred height.
    layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(scrollPane, -1, 331, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(statusField, -2, -1, -2)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
            .addComponent(refreshButton)
            .addComponent(noteLabel))
            .addContainerGap()));

    // pack sizes the frame from the 1024x500 preferred size set above.
    this.pack();
  }

  /** Creates the device frame. */
  public DeviceFrame(Connection conn, Point location,boolean editable) {
    super();
    
    setLocation(location);
   
    this.connection = conn;

    try {
      // A failure here is only printed; the statement stays null and loadDevices creates it on
      // first use.
      this.statement = this.connection.createStatement();
    } catch(Exception ex) { ex.printStackTrace(); }

    initComponents();

    // The note shows only on editable frames; the same flag makes the model drop edits when it is
    // false.
    noteLabel.setVisible(editable);

    // A new table replaces the one that initComponents put in the scroll pane, and the settings
    // below apply to this instance.
    this.table = new JTable();
    this.table.setName("Discoveries");
    this.scrollPane.setViewportView(table);

    this.deviceModel = new DeviceTableModel(editable);
    this.table.setModel(this.deviceModel);
    // Registered before loading: addRow fires insert events, which tableChanged ignores, so
    // loading never writes back to the database.
    this.deviceModel.addTableModelListener(this);

    this.table.setAutoCreateColumnsFromModel(true);
    // With the row sorter, view and model indexes differ; events from the model still carry model
    // indexes.
    this.table.setAutoCreateRowSorter(true);
    this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.table.setRowHeight(this.table.getRowHeight() + 4);
    this.table.setRowMargin(2);
    this.table.setGridColor(Color.LIGHT_GRAY);
    this.table.getColumnModel().setColumnMargin(2);

    // Column widths are fitted once, after the first load; later refreshes keep these widths.
    this.loadDevices();
    fitColumnWidths(this.table);
  } //end DeviceFrame
  
  /**
   * Clears any selection before the rows it points at are deleted, then empties the model and
   * reloads it. The guard avoids passing -1 as the end of the interval when the table is empty.
   */
  final void reset() { 
    if (table.getRowCount() > 0) {
    	table.removeRowSelectionInterval(0, table.getRowCount() - 1); 
    }
    this.deviceModel.clearRows();

    this.loadDevices();
  }
  
  final void refresh() {
    this.reset();
  }

  /**
   * Runs the SELECT and appends one DeviceEntry per result row, in internal_id order. An exception
   * is printed and leaves in place the rows already read.
   */
  private void loadDevices() {
    try {
      if (this.statement == null) {
        this.statement = this.connection.createStatement();
      }
      // The LEFT JOIN keeps devices that have no monitor_list row, and their response is then
      // null. Under standard SQL a NULL monitored value fails the <> test, so that device is not
      // listed.
      ResultSet RS = statement.executeQuery(
         "SELECT d.internal_id,d.zone,d.type,d.hostname,d.ip_address,d.mac_address,d.mfr_serial,d.barcode,d.manufacturer,m.contactable" +
         " FROM device_list d" +
         " LEFT JOIN monitor_list m ON d.internal_id = m.internal_id" +
         " WHERE UCASE(d.monitored) <> 'X'" +
         " ORDER BY d.internal_id");
      
      while (RS.next()) {
        DeviceEntry device = new DeviceEntry();
        // Columns map by position: type goes to model, barcode to asset and contactable to
        // response.
        device.id = RS.getInt(1);
        device.zone = RS.getString(2);
        device.model = RS.getString(3);
        device.host = RS.getString(4);
        device.ip = RS.getString(5);
        device.mac = RS.getString(6);
        device.serial = RS.getString(7);
        device.asset = RS.getString(8);
        device.manufacturer = RS.getString(9);
        device.response = RS.getString(10);

        deviceModel.addRow(device);
      }
    } catch(Exception ex) { ex.printStackTrace(); }
    // Cleared whether or not loading succeeded, so an earlier status message does not linger.
    statusField.setText("");
  } //end loadDevices

  /**
   * Writes each updated row back to the database; inserts, deletes and other event types are
   * ignored.
   */
  final public void tableChanged(TableModelEvent e) {
    if (e == null || e.getType() != TableModelEvent.UPDATE) {
      return;
    }

    DeviceFrame df = this;

    // Rows are model indexes taken from the event; for edits made through setValueAt, the first
    // and last row are the same.
    int row = e.getFirstRow();
    while (row <= e.getLastRow()) {
      DeviceEntry device =  df.deviceModel.getRow(row);
      // A row is written only if both checks pass. Otherwise the edited value stays in the model
      // but not in the database, and the validator's message stays in the status field.
      if (device != null &&
          df.isValidIp(device.ip) && df.isValidMac(device.mac)) {

        // Parameters are bound by position in the order of the SET list, with internal_id last for
        // the WHERE clause.
        String sql     = "UPDATE device_list SET zone=?,type=?,hostname=?,ip_address=?,mac_address=?,mfr_serial=?,barcode=?,manufacturer=? WHERE internal_id=?";
        // monitor_list holds copies of the address, serial and host fields, so they are updated
        // for the same internal_id; nothing changes there if the device has no monitor_list row.
        String dmevSql = "UPDATE monitor_list SET mac_address=?,ipaddress=?,mfr_serial=?,hostname=? WHERE internal_id=?";
        
        // Both statements are closed by try-with-resources, also when an update throws.
        try (PreparedStatement deviceStmt = df.connection.prepareStatement(sql);
             PreparedStatement dmevStmt   = df.connection.prepareStatement(dmevSql)
            ) {


          deviceStmt.setString(1, device.zone);
          deviceStmt.setString(2, device.model);
          deviceStmt.setString(3, device.host);
          deviceStmt.setString(4, device.ip);
          deviceStmt.setString(5, device.mac);
          deviceStmt.setString(6, device.serial);
          deviceStmt.setString(7, device.asset);
          deviceStmt.setString(8, device.manufacturer);
          deviceStmt.setInt(9, device.id);
          deviceStmt.executeUpdate();

          dmevStmt.setString(1, device.mac);
          dmevStmt.setString(2, device.ip);
          dmevStmt.setString(3, device.serial);
          dmevStmt.setString(4, device.host);
          dmevStmt.setInt(5, device.id);
          dmevStmt.executeUpdate();
          
          // Replaces any message the validators wrote, since both of them passed.
          df.statusField.setText("Device " + device.id + " updated in database");
        } catch(Exception ex) { 
          ex.printStackTrace();
          df.statusField.setText("Error updating database");
        }
      }
      row++;
    }
  }

  /**
   * Null is invalid and empty is valid. Otherwise it tries IPv6 first, then dotted IPv4, and
   * writes the reason for a rejection to the status field.
   */
  private boolean isValidIp(String IP) {
    if (IP == null) { return false; }
    if (IP.length() == 0) { return true; } // Allow empty IP addresses

    // Only strings made of hex digits and colons are tried as IPv6, so getByName parses a literal
    // address and does not look up a host name.
    if (IP.contains(":") && IP.matches("[0-9a-fA-F:]+")) {
      try {
        if (InetAddress.getByName(IP) instanceof Inet6Address) { return true; }
      } catch (UnknownHostException UHEx) {
        statusField.setText("Invalid IPv6 address");
        return false;
      }
    }

    // A colon string that getByName does not return as IPv6 also reaches this point and fails the
    // four-part test. split drops trailing empty parts, so "1.2.3." gives three parts and is
    // rejected.
    String[] parts = IP.split("[.]");
    if (parts.length != 4) {
      statusField.setText("IP address must be empty or valid");
      return false;
    }

    try {
      int n = Integer.parseInt(parts[0]);
      if (n <= 0 || n > 255) {
        statusField.setText("Invalid first IP octet");
        return false;
      }

      for (int i = 1; i < parts.length; ++i) {
        n = Integer.parseInt(parts[i]);
        if (n < 0 || n > 255) {
          statusField.setText("Invalid IP octet " + (i+1));
          return false;
        }
      }
    } catch (Exception ex) { return false; }

    return true;
  }

  /**
   * Null is invalid and empty is allowed; otherwise only the length is checked, so a 17-character
   * colon-separated form is rejected.
   */
  private boolean isValidMac(String MAC) {
    if (MAC == null) { return false; }
    if (MAC.length() == 0) { return true; }
    if (MAC.length() != 12) {
      statusField.setText("MAC address must be 12 hex characters");
      return false;
    }
    return true;
  }

  /**
   * Sets each column's preferred width to the largest of 30 pixels, the header's rendered width,
   * and each cell's rendered width plus the column margin.
   */
  private static void fitColumnWidths(JTable table) {
    final TableColumnModel columnModel = table.getColumnModel();
    final int MIN_WIDTH = 30;

    for (int col = 0; col < table.getColumnCount(); ++col) {
      TableColumn tableColumn = columnModel.getColumn(col);
      int width = MIN_WIDTH;

      // Row -1 asks the header renderer to render the header cell.
      TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
      Component comp = renderer.getTableCellRendererComponent(
         table, tableColumn.getHeaderValue(), false, false, -1, col);
      width = Math.max(width, (int)comp.getPreferredSize().getWidth());

      // Visits every row, so the cost grows with rows times columns.
      for(int row = 0; row < table.getRowCount(); ++row) {
        renderer = table.getCellRenderer(row, col);
        comp = renderer.getTableCellRendererComponent(
            table, table.getValueAt(row, col), false, false, row, col);
        width = Math.max(width,
           (int)comp.getPreferredSize().getWidth() + columnModel.getColumnMargin());
      }

      columnModel.getColumn(col).setPreferredWidth(width);
    }
  } //end fitColumnWidths
} //end DeviceFrame
