package com.bradano.command2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradano.Base64Encoder;
import com.bradano.CustomBase64InputStream;
import com.bradano.command.DbMessageCodec;
import com.bradano.command.SqlCondition;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.bradano.counters.CounterCollector;
import com.bradano.snmp.monitor.AlertProcessor;
import com.bradano.snmp.monitor.AssetDataLoopProcessor;
import com.bradano.snmp.monitor.ConsumableMonitor;
import com.bradano.snmp.monitor.TestDb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The service's Portal client as the service starts it after the licence check (MonitorUtils.startWatch),
 * logged in once on the test XMPP server of xmpp/start-prosody.sh; the Portal and a person are XmppTestPeers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class XmppJobsTest {

    private static final String SERVICE = XmppTestPeer.CONTRACT + "@" + XmppTestPeer.DOMAIN;
    private static LicenceManager lm;
    private static XmppTestPeer portal, tester;
    private static String contract;
    private static WatchThread queue;

    @BeforeAll
    static void startWatch() throws Exception {
        lm = TestDb.start();
        CommandHandlerTest.users(lm);
        String[] settings = {"x_im_server", "localhost", "x_alt_im_server", "127.0.0.1", "x_im_port", "5222",
            "x_im_password", XmppTestPeer.CONTRACT_PASSWORD, "x_im_datadest", "portal", "x_contract_number", XmppTestPeer.CONTRACT,
            "monitor_xmpp_interval", "5", "portal_response_attempts", "0"};
        for (int i = 0; i < settings.length; i += 2)
            lm.setWebinfParam(settings[i], settings[i + 1]);
        // the account name a passed licence check leaves
        contract = LicenceManager.contractNumber;
        LicenceManager.contractNumber = XmppTestPeer.CONTRACT;
        portal = new XmppTestPeer("portal", XmppTestPeer.PORTAL_PASSWORD);
        tester = new XmppTestPeer("tester", XmppTestPeer.TESTER_PASSWORD);
        // a new watch, as at service start: other classes may leave one that is not started, and rows in its
        // queue that would reach the Portal among the replies
        lm.getStatement().executeUpdate("DELETE FROM sandf");
        queue = LicenceManager.portalClient;
        LicenceManager.portalClient = null;
        MonitorUtils.startWatch();
        assertTrue(portal.awaitAvailable(SERVICE, 30000) && tester.awaitAvailable(SERVICE, 5000));
    }

    @AfterAll
    static void stopWatch() throws Exception {
        // the watch may not log in again after this class
        LicenceManager.contractNumber = contract;
        kickService();
        LicenceManager.portalClient = queue;
        portal.close();
        tester.close();
    }

    /** Logs in with the service's own account and resource, so the server closes the service's session. */
    private static void kickService() throws Exception {
        ConnectionConfiguration cc = new ConnectionConfiguration(XmppTestPeer.HOST, XmppTestPeer.PORT, XmppTestPeer.DOMAIN);
        cc.setSelfSignedCertificateEnabled(true);
        XMPPConnection c = new XMPPConnection(cc);
        c.connect();
        c.login(XmppTestPeer.CONTRACT, XmppTestPeer.CONTRACT_PASSWORD, "InsightII");
        c.disconnect();
    }

    private static String webinf(String name) throws Exception {
        return TestDb.query("SELECT field_value FROM webinf WHERE field_name='" + name + "'");
    }

    private static void await(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /** Sends a chat command and returns the body of the paged reply. */
    private static String ask(XmppTestPeer peer, String command) throws Exception {
        peer.send(SERVICE, null, command);
        for (Message m; (m = peer.next(15000)) != null;) {
            if ("IMIL".equals(m.getSubject()))
                return m.getBody();
        }
        return null;
    }

    @Test
    @Order(1)
    void portalHandshakeSwitchesOnItsFeaturesAndResyncIsRequested() throws Exception {
        Message check = portal.next("=//h//", 20000);
        assertEquals("Check", check.getSubject());
        assertEquals("=//h//al//", check.getBody());
        await(() -> "1".equals(webinf("portal_response_attempts")), 5000);

        WatchThread.requestResync();
        Message sync = portal.next("=//rs//", 15000);
        assertEquals("Sync", sync.getSubject());
        String token = sync.getBody().split("//")[2];
        assertNotNull(webinf("portal_resync_complete_" + token));

        boolean[] before = {CounterCollector.getDebugMode(), AlertProcessor.extendedFormat, ConsumableMonitor.sendRawLevels,
            ConsumableMonitor.portalFlag, AssetDataLoopProcessor.getFullRecordMode()};
        try {
            portal.send(SERVICE, "Check", "=//h//al//ea//ex2//ex3//ad//sync//");
            await(() -> XmppReceiver.getSyncSupported() != null, 10000);
            assertEquals(Boolean.TRUE, XmppReceiver.getSyncSupported());
            assertEquals("-1", webinf("portal_response_attempts"));
            assertTrue(CounterCollector.getDebugMode() && AlertProcessor.extendedFormat && ConsumableMonitor.sendRawLevels
                    && ConsumableMonitor.portalFlag && AssetDataLoopProcessor.getFullRecordMode());
        } finally {
            CounterCollector.setDebugMode(before[0]);
            AlertProcessor.extendedFormat = before[1];
            ConsumableMonitor.sendRawLevels = before[2];
            ConsumableMonitor.portalFlag = before[3];
            AssetDataLoopProcessor.setFullRecordMode(before[4]);
        }
    }

    @Test
    @Order(2)
    void portalControlMessagesAreAnsweredThroughTheQueue() throws Exception {
        // each command with a part of its reply (plain XML while encryption is off); =DD * and the subject form have none
        String[] commands = {"=ENCRYPT OFF", "=ENCRYPT OFF", "=DM 42,LAB2,127.0.3.1,30", "<v>LAB2</v>",
            "=DS Y 42", "<f>schedule_type</f><v>Y</v>", "=DG 42", "<v>127.0.3.1</v>", "=DD 42", "<f>disc_name</f><v></v>",
            "=CM xmpp_probe,abc", "<v>abc</v>", "=CG xmpp_probe", "<v>abc</v>", "=CD xmpp_probe", "<v>DELETED</v>",
            "=AME 3,77,2,4,Probe", "<v>Probe</v>", "=AMG 3", "<v>77</v>", "=ASE 4,1,2,Y", "<f>route</f><v>2</v>",
            "=ASG 4,1", "<f>training</f><v>1</v>", "=ENCRYPT", "=ENCRYPT"};
        portal.send(SERVICE, null, "=DD *");
        portal.send(SERVICE, "SetDiscovery", "=XXX 42,LAB,127.0.3.0,20,R");
        for (int i = 0; i < commands.length; i += 2)
            portal.send(SERVICE, null, commands[i]);
        portal.send(SERVICE, null, "=CG x_im_server");
        for (int i = 0; i < commands.length; i += 2) {
            Message reply = portal.next("=", 20000);
            assertEquals("Manager", reply.getSubject());
            assertTrue(reply.getBody().contains(commands[i + 1]), reply.getBody());
        }
        String encoded = portal.next("=", 20000).getBody();
        assertTrue(encoded.startsWith("=mdbxc=") && CustomBase64InputStream.decode(encoded.substring(7)).toString().contains("<v>localhost</v>"), encoded);
        assertEquals(null, TestDb.query("SELECT range_name FROM dschedule WHERE row_id=42"));
        assertEquals(null, webinf("xmpp_probe"));
        assertEquals("Probe", TestDb.query("SELECT description FROM alert_map WHERE alertclass=3 AND eoid=77"));
        assertEquals("2", TestDb.query("SELECT route FROM alert_severity WHERE severity=4 AND training=1"));
    }

    @Test
    @Order(3)
    void portalDatabaseUpdatesAreApplied() throws Exception {
        List<SqlCondition> row = new ArrayList<>(Arrays.asList(new SqlCondition("tc_id", "carol", true), new SqlCondition("tc_access", "viewer", false)));
        portal.send(SERVICE, null, "=adbxn=" + DbMessageCodec.buildDbXml(true, false, "tc_data", row));
        row.set(1, new SqlCondition("tc_access", "admin", false));
        portal.send(SERVICE, null, "=adbxc=" + Base64Encoder.encode("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + DbMessageCodec.buildDbXml(false, true, "tc_data", row)));
        await(() -> "admin".equals(TestDb.query("SELECT tc_access FROM tc_data WHERE tc_id='carol'")), 10000);
        lm.getStatement().executeUpdate("DELETE FROM tc_data WHERE tc_id='carol'");
    }

    @Test
    @Order(4)
    void chatCommandsAreAnsweredToTheSender() throws Exception {
        // the summaries count the rows other classes left in the shared database
        String consumables = TestDb.query("SELECT COUNT(*) FROM toner_monitor WHERE is_archived='N'"),
            level34 = TestDb.query("SELECT COUNT(*) FROM alerts WHERE criticality = 3 OR criticality = 4"),
            level5 = TestDb.query("SELECT COUNT(*) FROM alerts WHERE criticality = 5"),
            listed = TestDb.query("SELECT COUNT(*) FROM alerts WHERE deleted = 'N' AND criticality > 0");
        String[] commands = {"status", "Portal portal@localhost is available.", "count", "lifetime page counts",
            "level", "0".equals(consumables) ? "NO consumables" : " found " + consumables + " consumable(s) being",
            "alert", !"0".equals(level34) ? " found " + level34 + " alert(s) of level 3 or 4"
                : "0".equals(level5) ? "NO alerts of level 3" : " found " + level5 + " alerts of level 5",
            "list alerts", "0".equals(listed) ? "No alerts found." : "Device ID,Max criticality", "get value of monitor_xmpp_interval", "It is 5.",
            "test snmp using " + TestDb.GENERIC, "Model: Stand-in CL500", "set s=2", "Authentication failure"};
        for (int i = 0; i < commands.length; i += 2) {
            String reply = ask(tester, commands[i]);
            assertTrue(reply.contains(commands[i + 1]), reply);
        }
        // the Portal's account is an admin
        int before = lm.getWebinfInt("snmp_debug_level", 1);
        try {
            assertTrue(ask(portal, "set s=2").contains("changed the snmp debug level"));
            assertEquals("2", webinf("snmp_debug_level"));
        } finally {
            lm.setWebinfInt("snmp_debug_level", before);
        }
    }

    @Test
    @Order(5)
    void queuedRowsWaitUntilThePortalIsOnline() throws Exception {
        portal.close();
        await(() -> "N".equals(TestDb.query("SELECT status FROM roster_status WHERE contract_number='portal@localhost'")), 15000);
        assertTrue(LicenceManager.portalClient.queueMessage("queued while away", "Manager", 3));
        long seen = LicenceManager.portalClient.getLastCheckTime();
        await(() -> LicenceManager.portalClient.getLastCheckTime() > seen, 10000);
        long pass = LicenceManager.portalClient.getLastCheckTime();
        await(() -> LicenceManager.portalClient.getLastCheckTime() > pass, 10000);
        assertEquals("1", TestDb.query("SELECT COUNT(*) FROM sandf WHERE message='queued while away'"));
        portal = new XmppTestPeer("portal", XmppTestPeer.PORTAL_PASSWORD);
        Message m = portal.next("queued while away", 20000);
        assertEquals("Manager", m.getSubject());
        await(() -> "0".equals(TestDb.query("SELECT COUNT(*) FROM sandf WHERE message='queued while away'")), 5000);
    }

    @Test
    @Order(6)
    void loginStatusRosterAndReconnectAfterTheServerDropsTheSession() throws Exception {
        assertTrue(webinf("xmpp_login").startsWith("3.Connected, secure="), webinf("xmpp_login"));
        assertEquals("Y", TestDb.query("SELECT status FROM roster_status WHERE contract_number='tester@localhost'"));
        await(() -> "YY".equals(TestDb.query("SELECT x_status||s_status FROM xcheck")), 6000);
        kickService();
        await(() -> "5.Connection lost".equals(webinf("xmpp_login")), 15000);
        await(() -> "NN".equals(TestDb.query("SELECT x_status||s_status FROM xcheck")), 5000);
        // cuts short the 30-300 s wait before the next attempt
        LicenceManager.portalClient.interrupt();
        await(() -> webinf("xmpp_login").startsWith("3.Connected"), 20000);
        assertTrue(portal.awaitAvailable(SERVICE, 10000));
    }
}
