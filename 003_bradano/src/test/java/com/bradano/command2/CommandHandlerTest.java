package com.bradano.command2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradano.core.LicenceManager;
import com.bradano.snmp.monitor.TestDb;

import java.lang.reflect.Field;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.OnlineRoster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chat commands through CommandHandler on the service database; replies are caught at the XMPP connection. */
public class CommandHandlerTest {

    private static LicenceManager lm;
    private static final List<String> replies = new ArrayList<>();
    private static WatchThread previous;

    @BeforeAll
    static void connect() throws Exception {
        lm = TestDb.start();
        users(lm);
        lm.setWebinfParam("x_im_server", "localhost");
        lm.setWebinfParam("x_im_password", "secret");
        XmppConfig cfg = new XmppConfig(lm);
        cfg.connection = new XMPPConnection(new ConnectionConfiguration("localhost", 5222, "localhost")) {
            @Override public boolean isConnected() { return true; }
            @Override public void sendPacket(Packet p) { replies.add(((Message) p).getBody()); }
        };
        cfg.roster = new OnlineRoster(cfg.connection);
        previous = LicenceManager.portalClient;
        LicenceManager.portalClient = new WatchThread();
        Field f = WatchThread.class.getDeclaredField("connection");
        f.setAccessible(true);
        f.set(LicenceManager.portalClient, cfg);
    }

    @AfterAll
    static void disconnect() {
        LicenceManager.portalClient = previous;
    }

    /** The installer's user table, with an admin and a viewer. */
    public static void users(LicenceManager lm) throws Exception {
        Statement s = lm.getStatement();
        if (!s.getConnection().getMetaData().getTables(null, null, "TC_DATA", null).next()) {
            s.executeUpdate("CREATE TABLE tc_data (tc_xmpp varchar(100) NOT NULL DEFAULT '',tc_email varchar(100) NOT NULL DEFAULT '',"
                    + "tc_access varchar(50) NOT NULL DEFAULT 'viewer',tc_ip varchar(100) NOT NULL DEFAULT 'localhost',"
                    + "tc_password varchar(31) DEFAULT '?',tc_id varchar(100) NOT NULL CONSTRAINT tc_pk PRIMARY KEY)");
            s.executeUpdate("INSERT INTO tc_data(tc_id,tc_access) VALUES ('boss','admin'),('guest','viewer')");
        }
    }

    static String send(String from, String body) {
        replies.clear();
        Message m = new Message();
        m.setFrom(from + "@localhost/desk");
        m.setBody(body);
        new CommandHandler(1).handleMessage(m, lm);
        return String.join("\n", replies);
    }

    @Test
    void onlyAnAdminEditsAlertHandling() throws Exception {
        String before = TestDb.query("SELECT handling FROM alert_map WHERE alertclass=3 AND eoid=11");
        assertTrue(send("guest", "update ah with 3,11,2").startsWith("Authentication failure"));
        assertEquals(before, TestDb.query("SELECT handling FROM alert_map WHERE alertclass=3 AND eoid=11"));
        assertTrue(send("boss", "update ah with 3,11,2").contains("Handler"));
        assertEquals("2", TestDb.query("SELECT handling FROM alert_map WHERE alertclass=3 AND eoid=11"));
    }

    /** A consumable at 10% is counted among those at or below the 15% action level. */
    @Test
    void consumablesAtTheActionLevelAreCounted() throws Exception {
        int before = lowLevels(send("guest", "consumables"));
        lm.getStatement().executeUpdate("INSERT INTO toner_monitor(internal_id,mfr_serial,toner,toner_max,toner_current,epoch)"
                + " VALUES(9601,'S9601','Black',2000,200,CURRENT_TIMESTAMP)");
        try {
            assertEquals(before + 1, lowLevels(send("guest", "consumables")));
        } finally {
            lm.getStatement().executeUpdate("DELETE FROM toner_monitor WHERE internal_id=9601");
        }
    }

    private static int lowLevels(String reply) {
        Matcher m = Pattern.compile("found (\\d+) consumable\\(s\\) with levels").matcher(reply);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    @Test
    void alertHandlersAreListedWithTheirNames() throws Exception {
        lm.getStatement().executeUpdate("DELETE FROM alert_map WHERE eoid=1129");
        lm.getStatement().executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling) VALUES(1129,7,4)");
        String reply = send("guest", "list ah");
        assertTrue(reply.contains("1129=TOSHIBA\n") && reply.contains("4=DELAYED MSG\n"), reply);
        assertTrue(reply.contains("7,1129,4 = Jam,TOSHIBA,DELAYED MSG\n"), reply);
    }

    @Test
    void fieldListingStartsAtTheFirstRow() throws Exception {
        lm.getStatement().executeUpdate("INSERT INTO monitor_list(internal_id,hostname,ipaddress,mac_address,monitor_level)"
                + " VALUES(9001,'h9001','','','X'),(9002,'h9002','','','X')");
        String first = TestDb.query("SELECT min(internal_id) FROM monitor_list");
        String reply = send("guest", "get values using id,1,2");
        assertTrue(reply.contains("\n1: " + first + "\n"), reply);
        assertTrue(reply.contains("\n2: ") && !reply.contains("\n3: "), reply);
    }
}
