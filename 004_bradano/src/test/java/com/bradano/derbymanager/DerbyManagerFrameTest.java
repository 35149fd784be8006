package com.bradano.derbymanager;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Drives the toolkit window from DBULauncher against an embedded Derby database made here. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DerbyManagerFrameTest {

    @TempDir static Path tmp;
    static String dbPath;
    static Connection db;

    @BeforeAll
    static void createDatabase() throws Exception {
        // MouseEvent's class set-up takes the AWT lock; done before any window shows, it cannot
        // deadlock with the X event thread.
        Class.forName(MouseEvent.class.getName());
        System.setProperty("derby.system.home", tmp.toString());
        System.setProperty("user.home", tmp.toString());
        Files.createDirectories(tmp.resolve("Desktop"));
        dbPath = tmp.resolve("my data").resolve("db").toString();
        db = DriverManager.getConnection("jdbc:derby:" + dbPath + ";create=true", "EMBEDDED", "x");
        try (Statement s = db.createStatement()) {
            s.execute("CREATE TABLE webinf (field_name VARCHAR(40), field_value VARCHAR(80))");
            s.execute("CREATE TABLE sandf (row_id INT, dated TIMESTAMP, destination VARCHAR(80), subject VARCHAR(80), "
                + "message VARCHAR(2000), message_type VARCHAR(10))");
            s.execute("CREATE TABLE mfifo (row_id INT, mread INT, mfrom VARCHAR(80), msubj VARCHAR(80), mbody VARCHAR(2000))");
            s.execute("INSERT INTO mfifo VALUES (1, 0, 'admin', 'hello', 'plain text')");
        }
        try (PreparedStatement p = db.prepareStatement("INSERT INTO webinf VALUES (?, ?)")) {
            for (String name : new String[] {"a", "b", "c", "d", "e"}) {
                p.setString(1, name);
                p.setString(2, "v" + name);
                p.executeUpdate();
            }
        }
        try (PreparedStatement p = db.prepareStatement("INSERT INTO sandf VALUES (1, CURRENT_TIMESTAMP, ?, ?, ?, ?)")) {
            p.setString(1, "admin");
            p.setString(2, "update");
            p.setString(3, "=mdbxn=<db><t1>W2000</t1><t2>I</t2><row><f>field_name</f><v>model</v><e>D</e></row></db>");
            p.setString(4, "DB");
            p.executeUpdate();
        }
    }

    @AfterAll
    static void shutDown() {
        try {
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
        } catch (Exception expected) {
        }
    }

    @AfterEach
    void closeWindows() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    // Job 1: -d: sets the path (bare words after it rejoin a split path) and the type follows its ending
    @Test
    void windowOpensWithPathFromArguments() {
        String[] parts = dbPath.split(" ");
        DerbyManagerFrame frame = launch("ignored", "-d:" + parts[0], parts[1]);
        assertEquals("InsightII Derby Database Toolkit", frame.getTitle());
        assertEquals(dbPath, frame.dbPathField.getText());
        assertEquals("Embedded", frame.dbTypeBox.getSelectedItem());
    }

    @Test
    void pathRulesWithoutDatabaseArgument() {
        assertEquals("", launch("ignored").dbPathField.getText());
        String dir = System.getProperty("user.dir");
        try {
            System.setProperty("user.dir", "/opt/bin/app/bin");
            DerbyManagerFrame frame = launch();
            assertEquals("/opt/bin/app/keys\\admin", frame.dbPathField.getText());
            assertEquals("Enterprise", frame.dbTypeBox.getSelectedItem());
            System.setProperty("user.dir", "/opt/i2emfw/logs");
            assertEquals("/opt/i2emfw\\db", launch().dbPathField.getText());
        } finally {
            System.setProperty("user.dir", dir);
        }
    }

    // Job 2: connecting (embedded fallback) lists the tables and builds the first table's template
    @Test
    void connectListsTablesAndTemplatesTheFirstOne() {
        DerbyManagerFrame frame = connect();
        assertTrue(frame.connected);
        assertEquals(3, frame.tableBox.getItemCount());
        assertEquals("MFIFO", frame.tableBox.getItemAt(0));
        assertTrue(frame.runButton.isEnabled() && frame.readFileButton.isEnabled() && frame.outputFileButton.isEnabled());
        assertTrue(frame.queryArea.getText().contains(" FROM MFIFO ORDER BY ROW_ID"), frame.queryArea.getText());
        assertFalse(frame.queryArea.isEditable());
    }

    @Test
    void failedConnectLeavesTheWindowDisconnected() {
        DerbyManagerFrame frame = launch("-d:" + tmp.resolve("missing").resolve("db"));
        click(frame.connectButton, 1);
        assertFalse(frame.connected);
        assertFalse(frame.runButton.isEnabled());
        assertTrue(frame.outputArea.getText().contains("Cannot connect to database"));
    }

    @Test
    void otherTypeAsksForUserAndPassword() {
        DerbyManagerFrame frame = launch("-d:" + dbPath);
        answer(d -> {
            ((LoginDialog) d).schemaNameField.setText("EMBEDDED");
            ((LoginDialog) d).schemaKeyField.setText("secret");
            press(d, "CONTINUE");
        });
        onEventThread(() -> frame.dbTypeBox.setSelectedItem("Other"));
        assertEquals("EMBEDDED", DerbyManagerFrame.customUser);
        assertEquals("secret", DerbyManagerFrame.customPassword);
        click(frame.connectButton, 1);
        frame.tableBox.setSelectedItem("WEBINF");
        assertEquals("5", field(frame, "Of").getText());
    }

    // Job 3: a table's template carries the start row and rows window; typing into the query stops the rebuilds
    @Test
    void choosingTableFillsTemplateWithRowWindow() {
        DerbyManagerFrame frame = connect();
        frame.tableBox.setSelectedItem("WEBINF");
        assertEquals("SELECT FIELD_NAME\n,FIELD_VALUE\n FROM WEBINF ORDER BY FIELD_NAME FETCH NEXT 5 ROWS ONLY;",
            frame.queryArea.getText());
        assertEquals("5", field(frame, "Of").getText());
        field(frame, "Start row").setText("3");
        keyReleased(field(frame, "Start row"));
        field(frame, "Rows to show").setText("2");
        for (FocusListener l : field(frame, "Rows to show").getFocusListeners()) {
            l.focusLost(new FocusEvent(field(frame, "Rows to show"), FocusEvent.FOCUS_LOST));
        }
        assertTrue(frame.queryArea.getText().endsWith(" ORDER BY FIELD_NAME OFFSET 2 ROWS FETCH NEXT 2 ROWS ONLY;"));
        keyReleased(frame.queryArea);
        field(frame, "Start row").setText("1");
        keyReleased(field(frame, "Start row"));
        assertTrue(frame.queryArea.getText().contains("OFFSET 2 ROWS"));
    }

    // Job 4: updates report counts, DELETE asks first (cancel stops the batch), the first SELECT is exported
    @Test
    void runningStatementsConfirmsDeletesAndExportsFirstSelect() throws Exception {
        DerbyManagerFrame frame = connect();
        frame.tableBox.setSelectedItem("WEBINF");
        File out = tmp.resolve("Desktop").resolve("WEBINF.csv").toFile();
        assertEquals(out.getPath(), frame.outputPathField.getText());

        frame.queryArea.setText("DELETE FROM webinf; SELECT field_name FROM webinf");
        frame.queryArea.selectAll();
        answer(d -> press(d, "CANCEL"));
        click(frame.queryArea, 2);  // a double click runs the selection
        assertEquals("Cancelled by user\n", frame.outputArea.getText());
        assertEquals(5, count("webinf"));

        frame.queryArea.setText("INSERT INTO webinf VALUES ('z', 'x'); UPDATE webinf SET field_value = 'y' WHERE field_name = 'z';\n"
            + "DELETE FROM webinf WHERE field_name = 'z'; SELECT field_name FROM webinf ORDER BY field_name; SELECT 1 FROM webinf");
        answer(d -> press(d, "CONTINUE"));
        click(frame.runButton, 1);
        assertEquals(3, frame.outputArea.getText().split("1 rows updated", -1).length - 1, frame.outputArea.getText());
        assertEquals(5, count("webinf"));
        assertEquals("\"a\"\n\"b\"\n\"c\"\n\"d\"\n\"e\"\n", Files.readString(out.toPath()).replace("\r", ""));
        assertFalse(frame.outputArea.getText().contains("SELECT 1"));
    }

    @Test
    void messageTableIsWrittenWithDecodedMessages() throws Exception {
        // an update-else-insert ('A') message as the service stores it: DbMessageCodec.encodeMessage(true, true,
        // "wan_toner_monitor", [key internal_id=501, row toner_current=1500], true)
        try (PreparedStatement p = db.prepareStatement("INSERT INTO sandf VALUES (2, CURRENT_TIMESTAMP, 'portal', 'Consumable', ?, 'DB')")) {
            p.setString(1, "=mdbxc=jFIQWbnd4iGn3HejWLB8hXVlfKOpWi0jRzeiRWB8Ma2wL988jWV3RzEd40elR9BeubSgWKbHj0AmjjcC\n"
                + "W6IxWHWp36I6WHWg4zInjEIxh9V34FEHl9nj4FEHjzjpH9V3RLWgWj2p3iWCWyIgRFnjRLV34LVMhFw3\n"
                + "LIXHjz/HuLnjR9V3LHjpH9V33iI+jLuqjj2jWiGn+H0M3jFpWjA3LHXHj0XHh9/lhFnj4LV3R9WzjEIp\njLnj3iI+jLnjRzEH");
            p.executeUpdate();
        }
        DerbyManagerFrame frame = connect();
        frame.tableBox.setSelectedItem("SANDF");
        assertFalse(frame.queryArea.isEnabled());
        click(frame.runButton, 1);
        String text = Files.readString(tmp.resolve("Desktop").resolve("SANDF.csv"));
        assertTrue(text.startsWith("ROW_ID,DATED,DESTINATION,SUBJECT,MESSAGE,MESSAGE_TYPE\n\"1\",\""), text);
        assertTrue(text.contains(",\"admin\",\"update\",\"INSERT INTO webinf2 (field_name)VALUES('model')\n\",\"DB\"\n"), text);
        assertTrue(text.contains(",\"portal\",\"Consumable\",\"UPDATE wan_toner_monitor SET toner_current = 1500 WHERE  internal_id = 501\n"
            + "INSERT INTO wan_toner_monitor (toner_current,internal_id)VALUES(1500,501)\n\",\"DB\"\n"), text);
    }

    // Job 5: the chooser asks before overwriting; Default points at the Desktop; a cancelled chooser exports nothing
    @Test
    void choosingOutputFileAsksBeforeOverwriting() throws Exception {
        DerbyManagerFrame frame = connect();
        File existing = Files.writeString(tmp.resolve("old.csv"), "old").toFile();
        answer(d -> choose(d, existing), d -> press(d, "OVERWRITE"));
        click(frame.outputFileButton, 1);
        assertFalse(existing.exists());
        assertEquals(existing.getCanonicalPath(), frame.outputPathField.getText());

        AbstractButton defaultBox = button(frame, "Default");
        defaultBox.setSelected(false);
        assertEquals("", frame.outputPathField.getText());
        defaultBox.setSelected(true);
        assertEquals(tmp.resolve("Desktop").resolve("MFIFO.txt").toString(), frame.outputPathField.getText());

        defaultBox.setSelected(false);
        frame.queryArea.setText("SELECT field_name FROM webinf");
        answer(d -> ((JFileChooser) find(d, JFileChooser.class, null)).cancelSelection());
        click(frame.runButton, 1);
        assertTrue(frame.outputArea.getText().endsWith("Output cancelled\n"), frame.outputArea.getText());
        assertFalse(frame.outputChosen);
    }

    // Job 6: a query file is read into the query area
    @Test
    void readingQueryFileFillsQueryArea() throws Exception {
        DerbyManagerFrame frame = connect();
        File script = Files.writeString(tmp.resolve("script.sql"), "SELECT * FROM webinf;\nSELECT * FROM mfifo;\n").toFile();
        answer(d -> choose(d, script));
        click(frame.readFileButton, 1);
        assertEquals("SELECT * FROM webinf;\nSELECT * FROM mfifo;\n", frame.queryArea.getText());
    }

    // Job 7: About opens the non-modal help text
    @Test
    void aboutShowsHelp() {
        DerbyManagerFrame frame = launch("-d:" + dbPath);
        click(button(frame, "About"), 1);
        AboutDialog about = null;
        for (Window w : frame.getOwnedWindows()) {
            if (w instanceof AboutDialog && w.isShowing()) {
                about = (AboutDialog) w;
            }
        }
        assertNotNull(about);
        assertFalse(about.isModal());
        assertTrue(((javax.swing.JTextArea) find(about, javax.swing.JTextArea.class, null)).getText().contains("version 21.0.4"));
    }

    // ---- helpers ----

    static DerbyManagerFrame launch(String... args) {
        Set<Frame> before = new HashSet<>(java.util.Arrays.asList(Frame.getFrames()));
        DBULauncher.main(args);
        for (Frame f : Frame.getFrames()) {
            if (f instanceof DerbyManagerFrame && !before.contains(f)) {
                return (DerbyManagerFrame) f;
            }
        }
        throw new AssertionError("no window");
    }

    static DerbyManagerFrame connect() {
        DerbyManagerFrame frame = launch("-d:" + dbPath);
        click(frame.connectButton, 1);
        assertTrue(frame.connected, frame.outputArea.getText());
        return frame;
    }

    static int count(String table) throws Exception {
        try (Statement s = db.createStatement(); ResultSet r = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
            r.next();
            return r.getInt(1);
        }
    }

    static void click(Component c, int clicks) {
        onEventThread(() -> c.dispatchEvent(
            new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, clicks, false)));
    }

    /** Runs the step on the event thread and waits; a modal dialog it opens is answered from there. */
    static void onEventThread(Runnable step) {
        try {
            SwingUtilities.invokeAndWait(step);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void keyReleased(Component c) {
        KeyEvent e = new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_1, '1');
        for (KeyListener l : c.getKeyListeners()) {
            l.keyReleased(e);
        }
    }

    static void press(JDialog d, String text) {
        Component c = find(d, AbstractButton.class, text);
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
    }

    static void choose(JDialog d, File f) {
        JFileChooser chooser = (JFileChooser) find(d, JFileChooser.class, null);
        chooser.setSelectedFile(f);
        chooser.approveSelection();
    }

    static AbstractButton button(Container root, String text) {
        return (AbstractButton) find(root, AbstractButton.class, text);
    }

    /** The text field placed right after the label with the given text. */
    static JTextField field(Container root, String label) {
        JLabel l = (JLabel) find(root, JLabel.class, label);
        Container parent = l.getParent();
        for (int i = 0; i < parent.getComponentCount() - 1; i++) {
            if (parent.getComponent(i) == l) {
                return (JTextField) parent.getComponent(i + 1);
            }
        }
        throw new AssertionError(label);
    }

    static Component find(Container root, Class<?> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null
                || text.equals(c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText()))) {
                return c;
            }
            if (c instanceof Container) {
                Component found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Handles the next modal dialogs in turn, each one on the event thread once it shows. */
    @SafeVarargs
    static void answer(Consumer<JDialog>... actions) {
        Thread t = new Thread(() -> {
            Set<Window> done = new HashSet<>();
            for (Consumer<JDialog> action : actions) {
                JDialog dialog = null;
                while (dialog == null) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing() && done.add(w)) {
                            dialog = (JDialog) w;
                        }
                    }
                    if (dialog == null) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                JDialog d = dialog;
                SwingUtilities.invokeLater(() -> action.accept(d));
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
