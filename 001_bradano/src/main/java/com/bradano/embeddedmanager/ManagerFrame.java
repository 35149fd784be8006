package com.bradano.embeddedmanager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;

import org.apache.derby.jdbc.ClientDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.connection.ConnectionSettings;
import com.bradano.connection.ProxySettings;
import com.bradano.db.WebinfStore;
import com.bradano.keys.Licence;
import com.bradano.keys.LicenceServerChecker;

/**
 * Main admin window over the service database: users, discovery ranges, alert rules and zones, with
 * menu entries for the device list, reports, licence and help windows.
 */
public final class ManagerFrame extends JFrame implements ListSelectionListener {
  static final Logger log = LoggerFactory.getLogger(ManagerFrame.class);
  static int screenWidth = (int) GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds().getWidth();

  Connection connection = null;
  Statement statement = null;

  // users
  JTable userTable = new SelectAllTable();
  UserTableModel userTableModel = new UserTableModel();
  JTextField accountField = new JTextField(20);
  JTextField emailField = new JTextField(20);
  JCheckBox adminCheckBox = new JCheckBox("Admin");
  JCheckBox consDestCheckBox = new JCheckBox("Consumables destination");
  JCheckBox alertDestCheckBox = new JCheckBox("Alert destination");
  UserEntry editing = null; // while set, the form belongs to this user and row clicks leave it
  private Map userIds = new IdentityHashMap(); // tc_id each loaded entry was read under

  // discovery ranges
  JTable rangeTable = new SelectAllTable();
  RangeTableModel rangeModel = new RangeTableModel();
  JComboBox modeComboBox = new JComboBox(new String[] {"Fast", "Repeating"});
  JCheckBox enabledCheckBox = new JCheckBox("Enabled", true);
  JButton startButton = new JButton("Start");
  JButton stopButton = new JButton("Stop");
  JLabel statusLabel = new JLabel(" ");
  private RowSelectionMouseAdapter rangeSelection = new RowSelectionMouseAdapter(this);
  private boolean syncing = false;

  RuleTableModel ruleModel = new RuleTableModel();
  ZoneTableModel zoneModel = new ZoneTableModel();

  public ManagerFrame() {
    super("Embedded Manager - " + DatabaseConfig.dbName);
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new CloseWindowListener(this));
    try {
      connection = openDatabase();
      statement = connection.createStatement();
    } catch (SQLException ex) {
      log.error("Cannot open database {}", DatabaseConfig.dbName, ex);
      JOptionPane.showMessageDialog(null, "Cannot open database " + DatabaseConfig.dbName + "\n" + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      dispose();
      return;
    }

    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab("Users", usersPanel());
    tabs.addTab("Discovery", rangesPanel());
    tabs.addTab("Alert rules", new JScrollPane(new JTable(ruleModel)));
    tabs.addTab("Zones", new JScrollPane(new JTable(zoneModel)));
    ruleModel.addTableModelListener(this::ruleChanged);
    zoneModel.addTableModelListener(this::zoneChanged);
    getContentPane().add(tabs, BorderLayout.CENTER);
    getContentPane().add(statusLabel, BorderLayout.PAGE_END);
    setJMenuBar(menus());

    loadUsers();
    loadRanges();
    loadRules();
    loadZones();
    pack();
    setVisible(true);
  }

  /**
   * The service's network server first; without one, the database folder is opened embedded.
   */
  private static Connection openDatabase() throws SQLException {
    try {
      ClientDataSource ds = new ClientDataSource();
      ds.setServerName(DatabaseConfig.dbHost);
      ds.setPortNumber(DatabaseConfig.dbPort);
      ds.setDatabaseName(DatabaseConfig.dbName);
      ds.setUser(DatabaseConfig.dbUser);
      ds.setPassword(DatabaseConfig.getDefaultPassword());
      return ds.getConnection();
    } catch (SQLException ex) {
      log.info("No database server at {}:{} ({}), opening {} embedded", DatabaseConfig.dbHost, DatabaseConfig.dbPort, ex.getMessage(), DatabaseConfig.dbName);
    }
    Properties props = new Properties();
    props.put("user", DatabaseConfig.dbUser);
    props.put("password", DatabaseConfig.getDefaultPassword());
    return DriverManager.getConnection("jdbc:derby:" + DatabaseConfig.dbName + ";create=false", props);
  }

  private JPanel usersPanel() {
    userTable.setModel(userTableModel);
    userTable.addMouseListener(new UserSelectListener(this));
    adminCheckBox.addItemListener(new AdminToggleListener(this));
    consDestCheckBox.addFocusListener(new ConsDestFocusListener(this));
    alertDestCheckBox.addItemListener(new AlertToggleListener(this));
    alertDestCheckBox.addFocusListener(new AlertDestFocusListener(this));

    JPanel form = new JPanel(new GridLayout(3, 1));
    JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
    fields.add(new JLabel("User A/C"));
    fields.add(accountField);
    fields.add(new JLabel("Email"));
    fields.add(emailField);
    form.add(fields);
    JPanel boxes = new JPanel(new FlowLayout(FlowLayout.LEFT));
    boxes.add(adminCheckBox);
    boxes.add(consDestCheckBox);
    boxes.add(alertDestCheckBox);
    form.add(boxes);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(button("Add", new AddUserListener(this)));
    buttons.add(button("Edit", new EditUserListener(this)));
    buttons.add(button("Delete", new DeleteUserListener(this)));
    buttons.add(button("Reload", new ReloadUsersListener(this)));
    buttons.add(button("Cancel", new CancelEditListener(this)));
    buttons.add(button("Clear", new ClearFormListener(this)));
    buttons.add(button("Save", new SaveSettingsListener(this)));
    form.add(buttons);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(userTable), BorderLayout.CENTER);
    panel.add(form, BorderLayout.PAGE_END);
    return panel;
  }

  private JPanel rangesPanel() {
    rangeTable.setModel(rangeModel);
    rangeTable.addMouseListener(rangeSelection);
    rangeTable.getSelectionModel().addListSelectionListener(this);
    modeComboBox.addItemListener(new ModeItemListener(this));
    enabledCheckBox.addItemListener(new EnabledItemListener(this));
    startButton.setEnabled(false);
    stopButton.setEnabled(false);
    startButton.addActionListener(e -> enabledCheckBox.setSelected(true));
    stopButton.addActionListener(e -> enabledCheckBox.setSelected(false));

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(modeComboBox);
    buttons.add(enabledCheckBox);
    buttons.add(startButton);
    buttons.add(stopButton);
    buttons.add(button("Apply", new ApplyActionListener(this)));
    buttons.add(button("Delete", new DeleteActionListener(this)));
    buttons.add(button("Reset", new ResetActionListener(this)));
    buttons.add(button("Import...", new ImportActionListener(this)));

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(rangeTable), BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.PAGE_END);
    return panel;
  }

  private JMenuBar menus() {
    JMenuBar bar = new JMenuBar();
    JMenu file = new JMenu("File");
    file.add(item("Import point discovery addresses...", new ImportActionListener(this)));
    file.add(item("Load licence file...", new ZActionListener(this)));
    file.add(item("Test licence server connection", new CActionListener(this)));
    JMenuItem exit = new JMenuItem("Exit");
    exit.addActionListener(e -> onWindowClosing());
    file.add(exit);
    bar.add(file);
    JMenu view = new JMenu("View");
    view.add(item("Devices", new VActionListener2(this)));
    view.add(item("Edit devices", new DActionListener(this)));
    view.add(item("Device report", new WActionListener(this)));
    view.add(item("Monitor log", new YActionListener(this)));
    view.add(item("Xerox billing code...", new XActionListener(this)));
    bar.add(view);
    JMenu help = new JMenu("Help");
    help.add(item("IMIL syntax", new StaticAaActionListener(this)));
    bar.add(help);
    return bar;
  }

  private static JButton button(String text, java.awt.event.ActionListener listener) {
    JButton b = new JButton(text);
    b.addActionListener(listener);
    return b;
  }

  private static JMenuItem item(String text, java.awt.event.ActionListener listener) {
    JMenuItem i = new JMenuItem(text);
    i.addActionListener(listener);
    return i;
  }

  private Point offset() {
    return new Point(getX() + 40, getY() + 40);
  }

  private void report(String what, Exception ex) {
    log.warn(what, ex);
    statusLabel.setText(what + ": " + ex.getMessage());
  }

  // ---------------------------------------------------------------- users (tc_data, webinf)

  /**
   * An account such as bob@im.example is stored as tc_id bob and tc_xmpp bob@im.example.
   */
  private static String userId(String account) {
    return account.indexOf('@') > 0 ? account.substring(0, account.indexOf('@')) : account;
  }

  private void loadUsers() {
    userTableModel.clearUsers();
    userIds.clear();
    try (ResultSet rs = statement.executeQuery("SELECT tc_id,tc_xmpp,tc_email,tc_access FROM tc_data ORDER BY tc_id")) {
      while (rs.next()) {
        UserEntry entry = new UserEntry();
        entry.account = rs.getString(2).length() > 0 ? rs.getString(2) : rs.getString(1);
        entry.email = rs.getString(3);
        entry.admin = rs.getString(4).toLowerCase().startsWith("ad") ? "Yes" : "No";
        userIds.put(entry, rs.getString(1));
        userTableModel.addUser(entry);
      }
    } catch (SQLException ex) {
      report("Error reading users", ex);
    }
  }

  private UserEntry selectedUser() {
    UserEntry entry = editing != null ? editing : userTableModel.getUser(userTable.getSelectedRow());
    if (entry == null) {
      statusLabel.setText("Select a user first");
    }
    return entry;
  }

  final void addUser() {
    String account = accountField.getText().trim();
    if (account.length() == 0) {
      statusLabel.setText("Enter the user account");
      return;
    }
    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO tc_data(tc_id,tc_xmpp,tc_email,tc_access)VALUES(?,?,?,?)")) {
      insert.setString(1, userId(account));
      insert.setString(2, account.indexOf('@') > 0 ? account : "");
      insert.setString(3, emailField.getText().trim());
      insert.setString(4, adminCheckBox.isSelected() ? "admin" : "runonly");
      insert.executeUpdate();
      statusLabel.setText("User " + account + " added");
      clearForm();
      loadUsers();
    } catch (SQLException ex) {
      report("Error adding user " + account, ex);
    }
  }

  final void editUser() {
    UserEntry entry = userTableModel.getUser(userTable.getSelectedRow());
    if (entry == null) {
      statusLabel.setText("Select a user first");
      return;
    }
    editing = entry;
    accountField.setText(entry.account);
    emailField.setText(entry.email);
    statusLabel.setText("Editing " + entry.account + ": change the details and Save");
  }

  final void deleteUser() {
    int row = userTable.getSelectedRow();
    UserEntry entry = userTableModel.getUser(row);
    if (entry == null) {
      statusLabel.setText("Select a user first");
      return;
    }
    try (PreparedStatement delete = connection.prepareStatement("DELETE FROM tc_data WHERE tc_id=?")) {
      delete.setString(1, (String) userIds.get(entry));
      delete.executeUpdate();
      userTableModel.removeUser(row);
      editing = null;
      statusLabel.setText("User " + entry.account + " deleted");
    } catch (SQLException ex) {
      report("Error deleting user " + entry.account, ex);
    }
  }

  final void reloadUsers() {
    editing = null;
    loadUsers();
    statusLabel.setText("Users reloaded");
  }

  final void cancelEdit() {
    clearForm();
    loadUsers();
    statusLabel.setText("Changes cancelled");
  }

  final void clearForm() {
    editing = null;
    userTable.clearSelection(); // so unticking Admin below changes no row
    accountField.setText("");
    emailField.setText("");
    adminCheckBox.setSelected(false);
    consDestCheckBox.setSelected(false);
    alertDestCheckBox.setSelected(false);
  }

  /**
   * Writes the selected (or edited) user with the admin box to tc_data, and the destination boxes to
   * webinf.
   */
  final void saveSettings() {
    UserEntry entry = selectedUser();
    if (entry == null) {
      return;
    }
    if (entry == editing) {
      entry.account = accountField.getText().trim();
      entry.email = emailField.getText().trim();
    }
    try (PreparedStatement update = connection.prepareStatement("UPDATE tc_data SET tc_id=?,tc_xmpp=?,tc_email=?,tc_access=? WHERE tc_id=?")) {
      update.setString(1, userId(entry.account));
      update.setString(2, entry.account.indexOf('@') > 0 ? entry.account : "");
      update.setString(3, entry.email == null ? "" : entry.email);
      update.setString(4, "Yes".equals(entry.admin) ? "admin" : "runonly");
      update.setString(5, (String) userIds.get(entry));
      update.executeUpdate();
      saveDestination("im_consdest", consDestCheckBox.isSelected(), entry.account);
      saveDestination("im_alertdest", alertDestCheckBox.isSelected(), entry.account);
      editing = null;
      loadUsers();
      statusLabel.setText("Settings saved for " + entry.account);
    } catch (SQLException ex) {
      report("Error saving user " + entry.account, ex);
    }
  }

  private void saveDestination(String name, boolean selected, String account) {
    if (selected) {
      WebinfStore.setParameter(statement, name, account);
    } else if (account.equalsIgnoreCase(WebinfStore.getParameter(statement, name, null))) {
      WebinfStore.setParameter(statement, name, "");
    }
  }

  /**
   * The edited (else the selected) user's Admin column follows the box; Save stores what the column
   * shows.
   */
  final void adminToggled() {
    UserEntry entry = editing != null ? editing : userTableModel.getUser(userTable.getSelectedRow());
    if (entry != null) {
      entry.admin = adminCheckBox.isSelected() ? "Yes" : "No";
      userTable.repaint();
    }
  }

  final void alertToggled() {
    UserEntry entry = editing != null ? editing : userTableModel.getUser(userTable.getSelectedRow());
    if (entry != null) {
      statusLabel.setText("Alerts " + (alertDestCheckBox.isSelected() ? "will" : "will not") + " go to " + entry.account + " once saved");
    }
  }

  final void consDestFocused() {
    statusLabel.setText("Consumables destination now: " + WebinfStore.getParameter(statement, "im_consdest", null));
  }

  final void alertDestFocused() {
    statusLabel.setText("Alert destination now: " + WebinfStore.getParameter(statement, "im_alertdest", null));
  }

  // ---------------------------------------------------------------- discovery ranges (dschedule)

  /**
   * Lists the ranges, followed by one blank row that Apply adds once its first octet is set.
   */
  private void loadRanges() {
    rangeModel.clearRanges();
    try (ResultSet rs = statement.executeQuery("SELECT row_id,range_name,octet0,octet1,octet2,start_octet_3,end_octet_3,schedule_type FROM dschedule ORDER BY row_id")) {
      while (rs.next()) {
        RangeEntry entry = new RangeEntry();
        entry.slot = rs.getInt(1);
        entry.name = rs.getString(2);
        for (int i = 0; i < 4; i++) {
          entry.ipOctets[i] = rs.getInt(3 + i);
        }
        entry.endIp = rs.getInt(7);
        entry.enabledFlag = rs.getString(8).charAt(0);
        rangeModel.addRange(entry);
      }
    } catch (SQLException ex) {
      report("Error reading discovery ranges", ex);
    }
    rangeModel.addRange(new RangeEntry());
    startButton.setEnabled(false);
    stopButton.setEnabled(false);
  }

  final void onApply() {
    if (rangeTable.isEditing()) {
      rangeTable.getCellEditor().stopCellEditing();
    }
    String insertSql = "INSERT INTO dschedule(range_name,octet0,octet1,octet2,start_octet_3,end_octet_3,schedule_type)VALUES(?,?,?,?,?,?,?)";
    String updateSql = "UPDATE dschedule SET range_name=?,octet0=?,octet1=?,octet2=?,start_octet_3=?,end_octet_3=?,schedule_type=? WHERE row_id=?";
    try (PreparedStatement insert = connection.prepareStatement(insertSql); PreparedStatement update = connection.prepareStatement(updateSql)) {
      for (int row = 0; row < rangeModel.getRowCount(); row++) {
        RangeEntry entry = rangeModel.getRange(row);
        if (entry.slot < 0 && entry.ipOctets[0] <= 0) {
          continue; // blank new row
        }
        PreparedStatement ps = entry.slot < 0 ? insert : update;
        ps.setString(1, entry.name);
        for (int i = 0; i < 4; i++) {
          ps.setInt(2 + i, entry.ipOctets[i]);
        }
        ps.setInt(6, entry.endIp);
        ps.setString(7, String.valueOf(entry.enabledFlag));
        if (entry.slot >= 0) {
          ps.setInt(8, entry.slot);
        }
        ps.executeUpdate();
      }
      loadRanges();
      statusLabel.setText("Discovery ranges saved");
    } catch (SQLException ex) {
      report("Error saving discovery ranges", ex);
    }
  }

  final void onDelete() {
    RangeEntry entry = rangeModel.getRange(rangeTable.getSelectedRow());
    if (entry == null || entry.slot < 0) {
      statusLabel.setText("Select a saved discovery range first");
      return;
    }
    try (PreparedStatement delete = connection.prepareStatement("DELETE FROM dschedule WHERE row_id=?")) {
      delete.setInt(1, entry.slot);
      delete.executeUpdate();
      loadRanges();
      statusLabel.setText("Discovery range " + entry.slot + " deleted");
    } catch (SQLException ex) {
      report("Error deleting discovery range", ex);
    }
  }

  final void onReset() {
    loadRanges();
    statusLabel.setText("Discovery ranges reloaded");
  }

  final void onModeChanged() {
    setRangeFlag();
  }

  final void onEnabledChanged() {
    setRangeFlag();
  }

  /**
   * The selected range's flag follows the boxes: N when not enabled, otherwise F (fast) or R
   * (repeating). Apply stores it.
   */
  private void setRangeFlag() {
    int row = rangeTable.getSelectedRow();
    if (syncing || rangeModel.getRange(row) == null) {
      return;
    }
    String flag = !enabledCheckBox.isSelected() ? "N" : "Fast".equals(modeComboBox.getSelectedItem()) ? "F" : "R";
    rangeModel.setValueAt(flag, row, 6);
    rangeSelection.mouseClicked(new MouseEvent(rangeTable, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false));
  }

  /**
   * Shows the selected range's flag in the mode and enabled boxes.
   */
  public final void valueChanged(ListSelectionEvent e) {
    RangeEntry entry = rangeModel.getRange(rangeTable.getSelectedRow());
    if (entry != null) {
      syncing = true;
      enabledCheckBox.setSelected(entry.isEnabled());
      if (entry.isEnabled()) {
        modeComboBox.setSelectedItem(entry.enabledFlag == 'F' ? "Fast" : "Repeating");
      }
      syncing = false;
    }
  }

  final void onImport() {
    new ImportDialog(this, statement).setVisible(true);
    loadZones();
  }

  // ---------------------------------------------------------------- rules and zones

  private void loadRules() {
    ruleModel.clearRows();
    try (ResultSet rs = statement.executeQuery("SELECT severity,training,route,override FROM alert_severity ORDER BY severity,training")) {
      while (rs.next()) {
        RuleEntry entry = new RuleEntry();
        entry.severity = RuleEntry.severityLabel(rs.getInt(1));
        entry.training = RuleEntry.trainingLabel(rs.getInt(2));
        entry.handling = RuleEntry.handlingLabel(rs.getInt(3));
        entry.override = rs.getString(4);
        ruleModel.addRow(entry);
      }
    } catch (SQLException ex) {
      report("Error reading alert rules", ex);
    }
  }

  private void loadZones() {
    zoneModel.clearRows();
    try (ResultSet rs = statement.executeQuery("SELECT row_id,zone,hostname,enabled,dated FROM disc_items ORDER BY row_id")) {
      while (rs.next()) {
        PdRecord record = new PdRecord();
        record.index = rs.getInt(1);
        record.source = rs.getString(2);
        record.target = rs.getString(3);
        record.status = rs.getString(4).charAt(0);
        record.timestamp = rs.getTimestamp(5);
        zoneModel.addRow(record);
      }
    } catch (SQLException ex) {
      report("Error reading zones", ex);
    }
  }

  /**
   * An Override edit is written to the alert_severity row of its severity and training.
   */
  private void ruleChanged(TableModelEvent e) {
    RuleEntry entry = ruleModel.getRow(e.getFirstRow());
    if (e.getType() != TableModelEvent.UPDATE || entry == null) {
      return;
    }
    try (PreparedStatement update = connection.prepareStatement("UPDATE alert_severity SET override=? WHERE severity=? AND training=?")) {
      update.setString(1, entry.override);
      update.setInt(2, RuleEntry.parseSeverity(entry.severity));
      update.setInt(3, RuleEntry.parseTraining(entry.training));
      update.executeUpdate();
      statusLabel.setText("Alert rule " + entry.severity + " / " + entry.training + " saved");
    } catch (SQLException ex) {
      report("Error saving alert rule", ex);
    }
  }

  /**
   * A zone, host or enabled edit is written to its disc_items row.
   */
  private void zoneChanged(TableModelEvent e) {
    PdRecord record = zoneModel.getRow(e.getFirstRow());
    if (e.getType() != TableModelEvent.UPDATE || record == null) {
      return;
    }
    try (PreparedStatement update = connection.prepareStatement("UPDATE disc_items SET zone=?,hostname=?,enabled=? WHERE row_id=?")) {
      update.setString(1, record.source);
      update.setString(2, record.target);
      update.setString(3, String.valueOf(record.status));
      update.setInt(4, record.index);
      update.executeUpdate();
      statusLabel.setText("Zone " + record.index + " saved");
    } catch (SQLException ex) {
      report("Error saving zone " + record.index, ex);
    }
  }

  // ---------------------------------------------------------------- menu actions

  /**
   * Tests the connection to the licence server named in web_access, through the system proxy.
   */
  final void onCAction() {
    StringBuilder messages = new StringBuilder();
    try (ResultSet rs = statement.executeQuery("SELECT url FROM web_access")) {
      ConnectionSettings settings = new ConnectionSettings();
      settings.setHost(rs.next() ? rs.getString(1) : null);
      Proxy proxy = ProxySelector.getDefault().select(new URI("http://" + settings.getHost() + "/")).get(0);
      settings.setProxy(new ProxySettings(proxy));
      LicenceServerChecker.testConnection(settings, m -> messages.append(m).append('\n'));
    } catch (Exception ex) {
      messages.append(ex.getMessage());
    }
    JOptionPane.showMessageDialog(this, messages.toString(), "Licence server connection", JOptionPane.INFORMATION_MESSAGE);
  }

  final void onDAction() {
    openDevices(true);
  }

  final void onVAction() {
    openDevices(false);
  }

  private void openDevices(boolean editable) {
    new DeviceFrame(connection, offset(), editable).setVisible(true);
  }

  /**
   * HTML report of the devices.
   */
  final void onWAction() {
    StringBuilder html = new StringBuilder("<html><body><h2>Devices</h2><table border=\"1\">"
        + "<tr><th>ID</th><th>Zone</th><th>Manufacturer</th><th>Model</th><th>Serial</th><th>IP address</th></tr>");
    try (ResultSet rs = statement.executeQuery("SELECT internal_id,zone,manufacturer,type,mfr_serial,ip_address FROM device_list WHERE UCASE(monitored) <> 'X' ORDER BY internal_id")) {
      while (rs.next()) {
        html.append("<tr>");
        for (int i = 1; i <= 6; i++) {
          html.append("<td>").append(rs.getString(i)).append("</td>");
        }
        html.append("</tr>");
      }
    } catch (SQLException ex) {
      report("Error reading devices", ex);
    }
    html.append("</table></body></html>");
    HtmlReportViewer viewer = new HtmlReportViewer(offset(), 700);
    viewer.setReportText(html);
    viewer.setVisible(true);
  }

  /**
   * Describes a Xerox billing code typed by the user.
   */
  final void onXAction() {
    String code = JOptionPane.showInputDialog(this, "Xerox billing code");
    if (code != null) {
      try {
        JOptionPane.showMessageDialog(this, code.trim() + ": " + BillingCodes.describe(Integer.parseInt(code.trim())));
      } catch (NumberFormatException ex) {
        JOptionPane.showMessageDialog(this, code + " is not a billing code number", "Billing code", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Text view of the monitor's module log (mon_log).
   */
  final void onYAction() {
    StringBuilder text = new StringBuilder();
    try (ResultSet rs = statement.executeQuery("SELECT updated,mod_name,comment FROM mon_log ORDER BY row_id")) {
      while (rs.next()) {
        text.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3)).append('\n');
      }
    } catch (SQLException ex) {
      report("Error reading monitor log", ex);
    }
    TextResultViewer viewer = new TextResultViewer(offset());
    viewer.setOutput(text);
    viewer.setVisible(true);
  }

  /**
   * Loads a licence file; only one that passes its checks is saved to the database.
   */
  final void onZAction() {
    JFileChooser chooser = new JFileChooser(Main.basePath);
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    try {
      Licence licence = Licence.load(chooser.getSelectedFile());
      licence.save(statement);
      statusLabel.setText("Licence saved");
    } catch (Exception ex) {
      log.warn("Licence file refused", ex);
      JOptionPane.showMessageDialog(this, "Licence refused: " + ex.getMessage(), "Licence", JOptionPane.ERROR_MESSAGE);
    }
  }

  static void onAaAction() {
    new HelpFrame().setVisible(true);
  }

  /**
   * Shows the status an external application left in the given column; 2 means it failed.
   */
  final void updateAppStatus(String app, String column, int status) {
    statusLabel.setText(app + " " + column + ": " + (status == 2 ? "failed" : "status " + status));
  }

  final void onWindowClosing() {
    try {
      statement.close();
      connection.close();
    } catch (Exception ex) {
      log.debug("Closing database", ex);
    }
    dispose();
  }
}
