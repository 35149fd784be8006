package com.bradano.command2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The Portal or a person on the test XMPP server of xmpp/start-prosody.sh (127.0.0.1:5222, domain "localhost").
 * Its accounts are listed in that script; groups.txt gives them mutual rosters with the contract account.
 * Subscription requests are granted (Smack's default accept_all).
 */
public class XmppTestPeer implements PacketListener, AutoCloseable {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 5222;
    public static final String DOMAIN = "localhost";
    /** The contract account the service logs in with (webinf x_contract_number), and the passwords. */
    public static final String CONTRACT = "100200";
    public static final String CONTRACT_PASSWORD = "secret";
    public static final String PORTAL_PASSWORD = "portal1";
    public static final String TESTER_PASSWORD = "tester1";

    private final XMPPConnection connection;
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

    /** Connects and logs in as user@localhost, with the service's own TLS settings. */
    public XmppTestPeer(String user, String password) throws XMPPException {
        ConnectionConfiguration cc = new ConnectionConfiguration(HOST, PORT, DOMAIN);
        cc.setSelfSignedCertificateEnabled(true);
        cc.setReconnectionAllowed(false);
        connection = new XMPPConnection(cc);
        connection.connect();
        connection.addPacketListener(this, new PacketTypeFilter(Message.class));
        connection.login(user, password, "test");
    }

    /** Own bare JID, e.g. portal@localhost. */
    public String jid() {
        return StringUtils.parseBareAddress(connection.getUser());
    }

    /** Sends a chat message. */
    public void send(String to, String subject, String body) {
        Message m = new Message(to, Message.Type.chat);
        m.setSubject(subject);
        m.setBody(body);
        connection.sendPacket(m);
    }

    /** Next received message, or null after the timeout. */
    public Message next(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Next received message whose body starts with the prefix (others are dropped), or null after the timeout. */
    public Message next(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (Message m; (m = next(end - System.currentTimeMillis())) != null;) {
            if (m.getBody() != null && m.getBody().startsWith(prefix))
                return m;
        }
        return null;
    }

    /** Waits until the bare JID in the roster is available; false after the timeout. */
    public boolean awaitAvailable(String bareJid, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        Roster roster = connection.getRoster();
        while (!roster.getPresence(bareJid).isAvailable()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(100);
        }
        return true;
    }

    /** Asks for a subscription to a JID outside groups.txt; the other side grants it if it accepts all. */
    public void subscribe(String bareJid) throws XMPPException {
        connection.getRoster().createEntry(bareJid, bareJid, null);
    }

    @Override
    public void processPacket(Packet packet) {
        received.add((Message) packet);
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
