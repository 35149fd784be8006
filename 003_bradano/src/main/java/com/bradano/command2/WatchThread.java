/*
 * Runs a background thread that keeps an XMPP connection alive and relays queued messages from the
 * sandf table to roster contacts that are online. The constructor opens its own database session
 * and prunes bad queue rows and stale roster_status rows. run() then loops forever: it checks the
 * database, reconnects XMPP through connectXmpp and authenticateConnection, records each roster
 * entry's presence in roster_status, sends each available contact a batch of its oldest queued
 * messages, and purges the queue every four hours when it grows too large. Other threads use
 * sendOrQueue, queueMessage, requestResync and the status getters, which read the shared
 * connection field and write to sandf.
 */
package com.bradano.command2;

import com.bradano.command.DbMessageCodec;
import com.bradano.command.SqlCondition;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.bradano.CustomBase64InputStream;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This thread maintains the connection to the XMPP server, detects disconnects and reconnects when necessary.
 *
 * It also attempts to forward any queued messages to the available devices.
 */
public class WatchThread extends Thread implements Runnable {

    /**
     * Current XMPP session and its roster. It is null while disconnected, and run() only
     * reconnects when it is null.
     */
    private XmppConfig connection = null;
    /**
     * Database session owned by this thread, created in the constructor and used for every SQL
     * call in this class.
     */
    private LicenceManager database = null;
    /**
     * Refreshed at the top of every loop pass and after a batch-send SQLException, and then used
     * to delete rows that were just sent.
     */
    private Statement statement = null;
    /**
     * Verbosity threshold, re-read from the settings on every loop pass. Higher values turn on
     * more logging: above 2 logs each connection check, above 3 logs presence and sleep time,
     * above 5 logs message bodies.
     */
    private int debugLevel = 1;
    /**
     * Listener attached to the current connection; it is removed before each disconnect so it does
     * not stay on a closed session.
     */
    private XmppReceiver packetListener = null;
    /**
     * Largest number of messages sent to one contact per loop pass, read from
     * monitor_xmpp_batch_size with a floor of 10.
     */
    private int batchSize = 100;
    /**
     * Set through requestResync and cleared in the run loop as the Sync message is sent.
     */
    private static volatile boolean resyncRequested = false;

    /**
     * Counters for reportStatus, which logs them and sets them back to zero.
     */
    private long sentCount = 0;
    private int disconnectCount = 0;    // for status reporting
    private long lastConnectTime = 0;   // for status reporting
    /**
     * Volatile so that another thread calling getLastCheckTime sees the time of the latest
     * connection check.
     */
    private volatile long lastCheckTime = 0;
    /**
     * Number of consecutive connected passes with an empty roster. It drives the reload at 60
     * passes and the reconnect at 360 passes in run().
     */
    private int emptyRosterCycles = 0;

    private static final Logger LOG = LoggerFactory.getLogger(WatchThread.class);

    /**
     * Builds the thread and does one-off cleanup before start() is called; no XMPP connection is
     * made until run() begins.
     */
    public WatchThread() {

        super("Watch"); // Thread name

        LOG.info("Starting Watch");
        database = new LicenceManager();        // new db connection for this thread
        debugLevel = database.getWebinfInt("xmpp_debug_level", 1);
        // Marks XMPP and the Portal as down until run() proves otherwise.
        updateXcheck("N", "N");

        // Disable Smack's local Socks5 proxy.
        SmackConfiguration.setLocalSocks5ProxyEnabled(false);
        
        try {
            int deleteCount;
            // The LIKE pattern '_%@_%' keeps only destinations with at least one character on each
            // side of an @. For example "a@b" is kept, while "@b", "a@" and the literal 'null' are
            // deleted.
            if ((deleteCount = database.getStatement().executeUpdate("DELETE FROM sandf"
                    + " WHERE (destination IS NULL OR destination = 'null' OR destination NOT LIKE '_%@_%')")) > 0) {
                LOG.info("WATCH INFO 110: "
                        + deleteCount + " bad record(s) (no destination) deleted from the message queue.");
            }

            // clean out roster_status table if last_present is over one week ago
            GregorianCalendar maxPresentDate = new GregorianCalendar();
            // Rows whose LAST_PRESENT is more than seven days before now are deleted next. The
            // cutoff is compared as a formatted timestamp string.
            maxPresentDate.add(Calendar.DAY_OF_YEAR, -7);
            if ((deleteCount = database.getStatement().executeUpdate("DELETE FROM roster_status"
                    + " WHERE LAST_PRESENT <'" + LicenceManager.formatCalendar(maxPresentDate) + "'")) > 0) {
                LOG.info("WATCH INFO 120: "
                        + deleteCount + " roster status cleaned of servers which have not communicated in over 1 week.");
            }
        } catch (Throwable e) {
            LOG.error("Failed db cleanup", e);
        }

        // countQueuedMessages returns -1 if the count fails, so the log can show -1.
        MonitorUtils.logSystemMessage(database, "WATCH: Queued message count = " + countQueuedMessages(database));
    }

    /**
     * Main loop for WatchThread
     */
    @Override
    public void run() {

        // Timestamp of the last roster_status presence row read. It is kept across entries and
        // loop passes and is compared with the current time to decide the 'X' status.
        long lastPresent = 0;
        boolean xmppConnected = false;
        // Seconds to sleep after each pass: monitor_xmpp_interval while connected, or a random 30
        // to 300 while disconnected.
        int sleepTime = 30;
        long lastStatusCheckTime = 0;
        long lastSandfPurgeTime = 0;
        // Starts at thread start, so the first heartbeat to the Portal goes out no earlier than 12
        // hours later.
        long lastDataSendTime = System.currentTimeMillis();
        Random rnd = new Random();
        // Tri-state flags: null means not yet known. They are compared with the previous value so
        // that Portal roster and availability messages are logged only when the state changes.
        Boolean portalRosterState = null;
        Boolean portalAvailability = null;
        // Time the Portal was first seen offline, or 0 while it is online. It is set on connection
        // loss or when the destination goes unavailable, and cleared once the outage length has
        // been measured.
        long portalOfflineAt = 0;
        // When an outage ends, sending to the Portal is held until holdMessagesUntil, and batches
        // stay halved until holdBatchSizeUntil.
        long holdMessagesUntil = 0;
        long holdBatchSizeUntil = 0;

        // Each pass is wrapped in catch Throwable, so one failure is logged and the thread keeps
        // looping; the sleep and the purge check always run after it.
        while (true) {
            try {
                // check (or reconnect) database session
                while ((statement = database.getStatement()) == null) {
                    // Blocks here, retrying every minute, until a database statement is available;
                    // nothing else in the pass runs without it.
                    LOG.error("WATCH: Cannot connect to database");
                    Thread.sleep(60000L);
                }

                // Re-reading the setting each pass lets the debug level change without restarting
                // the thread.
                debugLevel = database.getWebinfInt("xmpp_debug_level", 1);
                
                // check connection, if dead, replace
                if (connection == null) {
                    // Stamped before connecting as well as after, so getLastCheckTime shows that
                    // the loop is alive even when connection attempts keep failing.
                    lastCheckTime = System.currentTimeMillis();
                    connection = connectXmpp(); // connection or connection object is null
                }

                if (connection != null) {
                    lastCheckTime = System.currentTimeMillis();
                    try {
                        // Throwing sends a dead connection into the same cleanup path as an
                        // exception from isConnected().
                        if ((xmppConnected = connection.connection.isConnected()) == false) {
                            throw new Exception();
                        } else {
                            if (debugLevel > 2) {
                                LOG.info("XMPP connection checked OK.");
                            }
                        }
                    } catch (Exception e) {
                        if (debugLevel > 0) {
                            LOG.info("XMPP connection lost.");
                        }
                        try {
                            // Cleanup is best effort: a failure in either call is ignored, and the
                            // connection reference is dropped regardless.
                            connection.connection.removePacketListener(packetListener.listener);
                            connection.connection.disconnect();
                        } catch (Exception ignore) {
                            // ignored
                        }

                        // Clearing connection makes the next pass call connectXmpp again, after
                        // the randomised disconnected sleep.
                        connection = null;
                        xmppConnected = false;
                        disconnectCount++;
                        database.setWebinfParam("xmpp_login", "5.Connection lost");
                        // Only the first failure sets the outage start, so the offline duration is
                        // measured from when the Portal was first lost.
                        if (portalOfflineAt == 0) {
                            portalOfflineAt = System.currentTimeMillis();
                        }
                    }
                }

                if (xmppConnected && connection != null) {

                    // An interval below 5 seconds is raised to 5 and written back, so the stored
                    // setting is corrected too.
                    sleepTime = database.getWebinfInt("monitor_xmpp_interval", 10);
                    if (sleepTime < 5) {
                        sleepTime = 5;
                        database.setWebinfInt("monitor_xmpp_interval", sleepTime);
                    }

                    // A batch size below 10 is raised to 10 and persisted, just like the interval.
                    batchSize = database.getWebinfInt("monitor_xmpp_batch_size", 100);
                    if (batchSize < 10) {
                        batchSize = 10;
                        database.setWebinfInt("monitor_xmpp_batch_size", batchSize);
                    }

                    // Clears sandf_remove left over from an earlier pass that recorded sent rows
                    // but failed before deleting them, so those messages are not sent twice.
                    try {
                        // Remove messages which have already been sent
                        database.getStatement().executeUpdate("DELETE FROM sandf"
                                + " WHERE row_id IN (SELECT row_id from sandf_remove)");
                        database.getStatement().executeUpdate("TRUNCATE TABLE sandf_remove");
                    } catch (Exception e) {
                        LOG.error("Error clearing sent messages from from sandf", e);
                    }
                    
                    // Stays "portal not available" until the destination entry is actually seen as
                    // available later in this pass.
                    updateXcheck("Y", "N"); // xmpp_connected=Y, portal_available=N

                    // Checks only that the Portal is in the roster, not whether it is online. The
                    // warning is logged only on the first check or when the Portal drops out of
                    // the roster.
                    if (connection.hasDestination) {
                        if (connection.roster.contains(connection.destination)) {
                            portalRosterState = Boolean.TRUE;
                        } else {
                            if (portalRosterState == null || portalRosterState == Boolean.TRUE) {
                                MonitorUtils.logSystemMessage(database, "WATCH: The Portal " + connection.destination + " is not currently found in the roster. Cannot relay information to Portal.");
                            }
                            portalRosterState = Boolean.FALSE;
                        }
                    }
                    
                    // loop through the roster entries, check for messages and forward them
                    int rosterCount;
                    // An empty roster means there are no contacts to deliver to; it is counted in
                    // the else branch instead of being processed.
                    if ((rosterCount = connection.roster.getEntryCount()) > 0) {
                        // Any non-empty roster resets the empty-roster escalation.
                        emptyRosterCycles = 0;
                        Collection<RosterEntry> entries = connection.roster.getEntries();

                        RosterEntry entry;
                        Presence presence;

                        // optimisation of repeated insert
                        PreparedStatement removeStatement;
                        // Prepared once per pass and reused for every sent row across all roster
                        // entries; the finally block below closes it.
                        removeStatement = database.getConnection2().prepareStatement("INSERT INTO sandf_remove (row_id) VALUES (?)");

                        try {
                        for (RosterEntry entry1 : entries) {
                            entry = entry1;
                            // Presence is read from the roster cache, and branching on its type
                            // decides both the roster_status update and whether to send.
                            presence = connection.roster.getPresence(entry.getUser()); 
                            
                            if (debugLevel > 3) {
                                LOG.info("Entry " + entry.getUser() + " presence status " + presence.getStatus() + " mode " + presence.getMode() + " type " + presence.getType().toString());
                            }
                            // Time of this check, later compared with lastPresent to decide
                            // whether an unavailable contact has been offline for 24 hours.
                            Date backthen = new Date();
                            String stamp = LicenceManager.currentTimestamp();
                            boolean recordExists = false;
                            // A blank previous presence means no roster_status row was found or
                            // the lookup failed; either way the code takes the insert path.
                            char previousPresence = ' ';

                            boolean isDestination = entry.getUser().equals(connection.destination);

                            // Matches with LIKE, so a user string containing % or _ could match
                            // other rows.
                            try (PreparedStatement selectPresent = database.getConnection2().prepareStatement("SELECT status,last_present FROM roster_status WHERE contract_number LIKE ?");
                                    ResultSet rsPresent = bindString(selectPresent, entry.getUser()).executeQuery()) {

                                if (rsPresent.next()) {
                                    recordExists = true;
                                    // The first character of status holds the stored state: 'Y'
                                    // available, 'N' unavailable, or 'X' unavailable for a day or
                                    // more.
                                    previousPresence = rsPresent.getString(1).charAt(0);
                                    lastPresent = rsPresent.getTimestamp(2).getTime();
                                } else {
                                    recordExists = false;
                                    previousPresence = ' ';
                                }
                            } catch (Exception e) {
                                recordExists = false;
                                previousPresence = ' ';
                            }

                            // Available contacts are updated on every pass, so available_count
                            // rises once per loop cycle, not once per transition.
                            if (presence.getType() == Presence.Type.available) {
                                try {
                                    // On an update, last_present moves to previous_present before
                                    // the new stamp is written, so the table always holds the two
                                    // most recent sightings.
                                    if (!recordExists) {
                                        executeUpdate("INSERT INTO roster_status"
                                                + "(contract_number,last_present,previous_present,message_count,status,unavailable_count,available_count) "
                                                + "VALUES(?,?,?,0,'Y',0,1)", entry.getUser(), stamp, stamp);
                                    } else {
                                        executeUpdate("UPDATE roster_status"
                                                + " SET status='Y',previous_present=last_present,last_present = ?"
                                                + ",available_count = available_count+1 WHERE contract_number LIKE ?", stamp, entry.getUser());
                                    }
                                } catch (Exception e2) {
                                    LOG.error("Failed to update roster_status", e2);
                                }

                                // sendData can be turned off only by the post-outage hold on the
                                // Portal; every other available contact is always served.
                                boolean sendData = true;
                                boolean reduceBatchSize = false;
                                long now = System.currentTimeMillis();

                                // Only the configured Portal destination gets the handshake,
                                // resync and heartbeat logic, and the outage hold applies to it
                                // alone.
                                if (isDestination) {
                                    updateXcheck("Y", "Y"); // xmpp_connected=Y, portal_available=Y
                                    if (portalAvailability == null || portalAvailability == Boolean.FALSE) {
                                        portalAvailability = Boolean.TRUE;
                                        MonitorUtils.logSystemMessage(database, "WATCH: The Portal " + connection.destination + " is now reported as available.");
                                        if (portalOfflineAt > 0) {
                                            long offlineSeconds = (now - portalOfflineAt) / 1000;
                                            LOG.info("Portal had been unavailable for {}s", offlineSeconds);
                                            // Outages longer than 9 minutes start a random hold of
                                            // 60 to 600 seconds, then 5 more minutes with
                                            // half-size batches. For example, 20 minutes offline
                                            // with delaySeconds = 200 holds sending for 200 s, and
                                            // batches stay halved until 500 s after reconnect.
                                            if (offlineSeconds > 540) {
                                                int delaySeconds = 60 + rnd.nextInt(541); // 1-10 mins
                                                holdMessagesUntil = now + delaySeconds * 1000;
                                                holdBatchSizeUntil = holdMessagesUntil + 300000L;
                                                MonitorUtils.logMessage(database, "WATCH", "Portal was unavailable for " + LicenceManager.formatDaysHoursMinutes(offlineSeconds * 1000)
                                                        + ". Delaying message sending for " + Math.round(delaySeconds / 60.0) + " minutes.");
                                            }
                                            portalOfflineAt = 0;
                                        }
                                    }
                                    // While held, roster_status is still updated, but nothing is
                                    // sent to the Portal on this pass.
                                    if (now < holdMessagesUntil) {
                                        sendData = false;
                                    }
                                    if (now < holdBatchSizeUntil) {
                                        reduceBatchSize = true;
                                    }
                                }

                                if (sendData) {
                                    if (isDestination) {
                                        // The attempt counter grows by one with each handshake; a
                                        // negative stored value stops handshakes because of the >=
                                        // 0 check below.
                                        int portalRespAttempts = database.getWebinfInt("portal_response_attempts", 0);

                                        // Sends a "Check" handshake at most once an hour, and only
                                        // while the Portal is available and not on hold.
                                        if (connection.hasDestination && portalRespAttempts >= 0 && now - lastStatusCheckTime > 3600000L) {
                                            sendMessage(connection.destination, "Check", "=//h//al//", "N");
                                            database.setWebinfInt("portal_response_attempts", ++portalRespAttempts);
                                            lastStatusCheckTime = now;
                                            LOG.info("Sent Portal status check handshake.");
                                        }

                                        // Ask for resync if required
                                        if (resyncRequested) {
                                            // The flag is cleared as the request is sent and set
                                            // again if the resync cannot be started or sent.
                                            // It stays set while the destination is unavailable or
                                            // sending is held.
                                            resyncRequested = false;
                                            // The finally block restores the flag when startResync
                                            // throws; sendMessage catches its own exceptions, and
                                            // its boolean result is not checked here.
                                            boolean resyncSent = false;
                                            try {
                                                String messageId = MonitorUtils.startResync(database);
                                                sendMessage(connection.destination, "Sync", messageId, "N");
                                                resyncSent = true;
                                                LOG.info("Sent resync request to the Portal: {}", messageId);
                                            } finally {
                                                if (!resyncSent) {
                                                    resyncRequested = true;
                                                }
                                            }
                                        }
                                    }

                                    try {
                                        // Halving has a floor of 10: a batch size of 100 gives 50,
                                        // and a batch size of 15 gives 7, which is raised to 10.
                                        int size = batchSize;
                                        if (reduceBatchSize) {
                                            size = size / 2;
                                            if (size < 10) {
                                                size = 10;
                                            }
                                        }
                                        int batchCount = 0;

                                        // Selects the contact's oldest rows first by row_id,
                                        // limited to the batch size, so messages go out in the
                                        // order they were queued.
                                        try (PreparedStatement selectSend = database.getConnection2().prepareStatement("SELECT row_id, subject, message, message_type "
                                                + "FROM sandf WHERE destination = ? "
                                                + "ORDER BY row_id FETCH FIRST " + size + " ROWS ONLY");
                                                ResultSet rsSend = bindString(selectSend, entry.getUser()).executeQuery()) {

                                            while (rsSend.next()) {
                                                try {
                                                    // Presence is checked again before each message
                                                    // because the contact can go offline during the
                                                    // batch.
                                                    if ((presence = connection.roster.getPresence(entry.getUser())).getType() == Presence.Type.available) {

                                                        // Only a successful send records the row_id in
                                                        // sandf_remove; a failed row stays in sandf and is
                                                        // retried on a later pass.
                                                        if (sendMessage(entry.getUser(), rsSend.getString(2), rsSend.getString(3), rsSend.getString(4))) {
                                                            removeStatement.setInt(1, rsSend.getInt(1));
                                                            removeStatement.executeUpdate();
                                                            batchCount++;
                                                        } else {
                                                            if (debugLevel > 0) {
                                                                LOG.warn("Failed to send XMPP message to " + entry.getUser());
                                                            }
                                                        }
                                                    } else {
                                                        // Stops this contact's batch once it goes offline;
                                                        // the remaining rows wait for a later pass.
                                                        break;  // recipient unavailable
                                                    }
                                                } catch (Exception e) {
                                                    LOG.error("Error sending message", e);
                                                } // try block
                                            } // while

                                        } // try block
                                        catch (SQLException e) {
                                            // Getting a fresh statement here matters because the
                                            // delete of sent rows below uses the statement field.
                                            LOG.trace("Database error during sandf batch send, reconecting", e);
                                            statement = database.getStatement(); // recover if possible
                                        } catch (Exception e) {
                                            LOG.warn("Error during sandf batch send", e);
                                        }

                                        // Remove messages which have already been sent
                                        if (batchCount > 0) {
                                            if (debugLevel > 1) {
                                                MonitorUtils.logMessage(database, "WATCH", "Forwarded " + batchCount + " stored messages to " + entry.getUser());
                                            }
                                            if (isDestination) {
                                                lastDataSendTime = System.currentTimeMillis();
                                            }
                                            // Sent rows are deleted in bulk through sandf_remove
                                            // rather than one by one inside the result set loop.
                                            try {
                                                statement.executeUpdate("DELETE FROM sandf"
                                                        + " WHERE row_id IN (SELECT row_id from sandf_remove)");
                                                statement.executeUpdate("TRUNCATE TABLE sandf_remove");
                                            } catch (Exception e1) {
                                                LOG.error("Failed to delete from sandf", e1);
                                            }
                                        }

                                        // Nothing was sent for a long time, so send a heartbeat message.
                                        long nowMillis;
                                        // Sends a heartbeat when nothing has reached the Portal
                                        // for 12 hours (43200000 ms) and the Portal is still
                                        // available.
                                        if (isDestination && (nowMillis = System.currentTimeMillis()) - lastDataSendTime > 43200000L
                                                && connection.roster.getPresence(entry.getUser()).isAvailable()) {

                                            if (debugLevel > 1) {
                                                MonitorUtils.logMessage(database, "WATCH", "Sending heartbeat message to " + entry.getUser());
                                            }
                                            // The heartbeat is an encoded contract_config record
                                            // with x_info_alive set to "Y" and the current
                                            // timestamp, built from four SqlCondition entries.
                                            ArrayList<SqlCondition> conditions = new ArrayList<>(4);
                                            conditions.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
                                            conditions.add(new SqlCondition("field_name", "x_info_alive", true));
                                            conditions.add(new SqlCondition("actual_value", "Y", false));
                                            conditions.add(new SqlCondition("last_updated", LicenceManager.currentTimestamp(), false));
                                            // Resetting lastDataSendTime after the heartbeat means
                                            // the next one is due 12 hours later unless real data
                                            // is sent first.
                                            sendMessage(connection.destination, "Contracts", DbMessageCodec.encodeMessage(true, true, "contract_config", conditions, true).toString(), "N");
                                            lastDataSendTime = nowMillis;
                                        }
                                    } catch (Exception e1) {
                                        LOG.error("Error reading sandf", e1);
                                    }
                                } // if (sendData)
                            } else if (presence.getType() == Presence.Type.unavailable) {
                                // Unavailable contacts are written only on a change: a new row as
                                // 'N', a switch to 'X' after 24 hours, or a switch to 'N' from
                                // 'Y'. This keeps unavailable_count counting transitions.
                                try {
                                    if (!recordExists) {
                                        executeUpdate("INSERT INTO roster_status"
                                                + " (contract_number,last_present,previous_present,message_count,status,unavailable_count,available_count) "
                                                + "VALUES(?,?,?,0,'N',1,0)", entry.getUser(), stamp, stamp);
                                    } else if (previousPresence != 'X' && backthen.getTime() - lastPresent >= 86400000L) {
                                        // device has been offline for a long time so is considered dead.
                                        executeUpdate("UPDATE roster_status"
                                                + " SET status='X',previous_present=last_present,last_present = ?"
                                                + ",unavailable_count = unavailable_count+1 WHERE contract_number LIKE ?", stamp, entry.getUser());
                                    } else if (previousPresence != 'N' && previousPresence != 'X') {
                                        // Reached when the contact is not yet 'N' or 'X' and has
                                        // been offline for less than a day, so it moves from 'Y'
                                        // to 'N'.
                                        executeUpdate("UPDATE roster_status"
                                                + " SET status='N',previous_present=last_present,last_present = ?"
                                                + ",unavailable_count = unavailable_count+1 WHERE contract_number LIKE ?", stamp, entry.getUser());
                                    }
                                } catch (Exception e1) {
                                    LOG.error("Error updating roster_status for {}", entry.getUser(), e1);
                                }

                                // Logs only the first sighting or a change from available; a
                                // repeat unavailable does not log again.
                                if (isDestination) {
                                    if (portalAvailability == null) {
                                        MonitorUtils.logSystemMessage(database, "WATCH: The Portal " + connection.destination + " is not currently reported as available.");
                                    } else if (portalAvailability == Boolean.TRUE) {
                                        MonitorUtils.logMessage(database, "WATCH", "The Portal " + connection.destination + " has become unavailable.");
                                    }
                                    portalAvailability = Boolean.FALSE;
                                    if (portalOfflineAt == 0) {
                                        portalOfflineAt = System.currentTimeMillis();
                                    }
                                }
                            } else if (presence.getType() == Presence.Type.error) {
                                // Error presences are logged only; roster_status is left
                                // unchanged.
                                LOG.warn("Roster presence error for user {}", entry.getUser());
                            } else {
                                // Other presence types create a row marked 'N' when none exists,
                                // and change nothing otherwise.
                                try {
                                    if (!recordExists) {
                                        executeUpdate("INSERT INTO roster_status"
                                                + " (contract_number,last_present,previous_present,message_count,status,unavailable_count,available_count) "
                                                + "VALUES(?,?,?,0,'N',1,0)", entry.getUser(), stamp, stamp);
                                    }
                                } catch (Exception e) {
                                    LOG.error("Failed to update roster_status", e);
                                }
                            }

                        } // for each roster entry
                        } finally {
                        try {
                            // Closing here runs even when an exception escapes the roster loop, so
                            // the prepared insert is not leaked.
                            removeStatement.close();
                        } catch (Exception ignore) {
                        }
                        }

                    // if the roster stays empty, request a roster reload or a server reconnect
                    } else {
                        // Counts passes only, not time; at the default 10-second interval, 60
                        // passes is about 10 minutes and 360 is about an hour.
                        emptyRosterCycles++;
                        // Each equality test fires once per streak: a roster reload at 60, then a
                        // disconnect at 360, which resets the count.
                        if (emptyRosterCycles == 60) {
                            LOG.warn("XMPP roster has been empty for {} cycles, re-requesting...", emptyRosterCycles);
                            try {
                                connection.roster.reload();
                            } catch (Exception e) {
                                LOG.warn("Failed to request roster reload: {}", e.getMessage());
                            }
                        } else if (emptyRosterCycles == 360) {
                            // Only disconnects; the next pass sees isConnected() as false and
                            // rebuilds the connection through the usual lost-connection path.
                            LOG.warn("XMPP roster has been empty for {} cycles, re-connecting...", emptyRosterCycles);
                            try {
                                connection.connection.removePacketListener(packetListener.listener);
                                connection.connection.disconnect();
                                emptyRosterCycles = 0;
                            } catch (Exception e) {
                                LOG.error("Failed to disconnect XMPP: {}", e.getMessage());
                            }
                        }
                    }
                } // if(xmppConnected)
                else {
                    // Resetting portalAvailability to null makes the first Portal presence after
                    // reconnecting log its state.
                    updateXcheck("N", "N"); // xmpp_connected=N, portal_available=N
                    portalAvailability = null;
                    // A random 30 to 300 seconds between attempts, so that many clients do not all
                    // reconnect at the same moment.
                    sleepTime = 30 + rnd.nextInt(271); // 0.5-5 minutes
                    LOG.trace("Not connected, waiting {}s until next connection attempt", sleepTime);
                }

            } catch (Throwable e) {
                LOG.warn("Exception in Watch loop", e);
            }

            if (debugLevel > 3) {
                LOG.info("Watch sleeping for {}s", sleepTime);
            }

            try {
                // Sleeping outside the main try means that even a pass that threw still waits
                // before the next one.
                Thread.sleep(sleepTime * 1000);
            } catch (Exception ignore) {
            }
            
                long now;
            // The purge check runs at most every four hours (14400000 ms); it also runs after the
            // first pass, because lastSandfPurgeTime starts at 0.
            if ((now = System.currentTimeMillis()) - lastSandfPurgeTime > 14400000L) {
                try {
                    purgeQueueIfFull();
                } catch (Throwable e) {
                    LOG.error("Error during SANDF queue purge check", e);
                }
                lastSandfPurgeTime = now;
            }
        } // while(true)

    }

    /**
     * Sends a message
     *
     * @param type message type code, see {@link #parseMessageType(String)}
     * @return true if the message was handed to the connection
     */
    private boolean sendMessage(String recipient, String subject, String body, String type) {
        // Bodies are logged only above debug level 5, after removing the 7-character prefix;
        // "=mdbxc=" bodies are decoded with CustomBase64InputStream first.
        if (debugLevel > 5) {
            if (body != null) {
                Object loggedBody;
                if (body.startsWith("=mdbxc=")) {
                    loggedBody = CustomBase64InputStream.decode(body.substring(7));
                } else if (body.startsWith("=mdbxn=")) {
                    loggedBody = body.substring(7);
                } else {
                    loggedBody = body;
                }
                LOG.info("sendMessage to: {}, subject: {}, body: {}", recipient, subject, loggedBody);
            }
        }

        try {
            // Sends directly without checking presence; the callers in run() check presence
            // themselves.
            Message msg = new Message();
            msg.setTo(recipient);
            msg.setSubject(subject);
            msg.setBody(body);
            // A null, empty or unknown type code gives a normal message.
            msg.setType(parseMessageType(type));
            connection.connection.sendPacket(msg);
            // sentCount counts packets handed to Smack, not confirmed deliveries; reportStatus
            // logs and resets it.
            sentCount++;
            return true;
        } catch (Exception e) {
            return false;
        }
    } // sendMessage()

    /**
     * Check the current status of the XMPP connection. Reconnect if necessary.
     *
     * @return the Connection object, or null if not connected.
     */
    private XmppConfig connectXmpp() {

        try {
            // If already connected, do nothing
            if (connection != null) {
                // An existing live connection is returned unchanged; a dead one is taken apart
                // before a new one is built.
                if (connection.connection.isConnected()) {
                    return connection;
                } else {
                    try {
                        connection.connection.removePacketListener(packetListener.listener);
                        connection.connection.disconnect();
                    } catch (Exception ignore) {
                    }
                    connection = null;
                    packetListener = null;
                }
            }

            // Create a connection from configuration settings
            connection = new XmppConfig(database);
            // Authentication runs on the new XmppConfig; on failure the field keeps that
            // unauthenticated object, but null is returned, and run() stores that null.
            boolean ok = authenticateConnection(connection, database);

            // Returning null makes run() leave connection null and retry after the disconnected
            // sleep.
            if (!ok) {
                return null;
            }

            // complete the connection setup
            connection = XmppRelay.configure(connection, database);

            MonitorUtils.logSystemMessage(database, "WATCH: Successfully connected to the XMPP server " + connection.server);
            // Recorded for getStatusText, which shows when the current connection was made.
            lastConnectTime = System.currentTimeMillis();

            // add the data packet listener to the new connection
            packetListener = new XmppReceiver(connection);

            // if there is data destination, update the SANDF table.
            if (connection.hasDestination) {
                try {
                    // Messages queued by queueMessage before the destination was known use the
                    // placeholder 'dest@pending'; they are pointed at the real destination here so
                    // the batch send can find them.
                    executeUpdate("UPDATE sandf SET destination = ? WHERE destination LIKE 'dest@pending'", connection.destination);
                } catch (Exception ignore) {
                }
            }

        } catch (Exception e) {
            LOG.error("XMPP connection failure", e);
            return null;
        }

        return connection;

    } // connectXmpp()

    /**
     * Connects and authenticates the connection to the XMPP server
     *
     * @param connection XmppConfig connection parameters.
     * @return boolean true if authenticated successfully
     */
    private static boolean authenticateConnection(XmppConfig connection, LicenceManager database) {

        try {
            XmppConfig conn;
            // XmppRelay.connect returns null on failure, so that case and a thrown exception both
            // give false.
            if ((conn = XmppRelay.connect(connection, database)) == null) {
                return false;
            }
            // Being connected is not enough; only an authenticated session counts as success.
            if (conn.connection.isAuthenticated()) {
                MonitorUtils.logSystemMessage(database, "WATCH: XMPP connection has been authenticated");
                return true;
            } else {
                MonitorUtils.logSystemMessage(database, "WATCH: The XMPP connection could not be authenticated");
            }
        } catch (Exception e) {
            LOG.error("Failed to setup XMPP connection", e);
        }

        return false;
    } // authenticateConnection()

    /**
     * Sends a message the the specified JID or adds to the stored messages queue (SANDF) for later relay.
     *
     * @param messageType Valid values are N,C,G,H and E (Normal, Chat, Group, Headline or Error)
     * @param toDataDest boolean, if true, the message is not queued when it cannot be sent
     * @return boolean true if message was sent, false if it was queued in the database (or had to be discarded)
     */
    public final boolean sendOrQueue(String recipient, String subject, String body, String messageType, boolean toDataDest) {

        // Sends right away when connected and the recipient's presence is available; otherwise the
        // message goes to SANDF, unless toDataDest is true, in which case it is dropped.
        boolean sent = false;

        try {
            if (connection != null && connection.connection != null && connection.connection.isConnected()) {

                // An unavailable recipient gets no send attempt at all, so a later relay goes
                // through the queue and run().
                if (connection.roster.getPresence(recipient).isAvailable()) {

                    Message msg = new Message();
                    msg.setTo(recipient);
                    msg.setSubject(subject);
                    msg.setBody(body);
                    msg.setType(parseMessageType(messageType));

                    connection.connection.sendPacket(msg);
                    sent = true;
                }
            }
        } catch (Exception e) {
            LOG.warn("Unexpected error attempting to send IM subject {} to {}.", subject, recipient, e);
        }

        // If it could not be sent, store it for later relay
        if (!sent && !toDataDest) {
            // The row gets CURRENT_TIMESTAMP and the caller's type code unchanged; run() later
            // passes that code to parseMessageType when sending.
            try (PreparedStatement statement = database.getConnection2().prepareStatement(
                    "INSERT INTO SANDF(dated,destination,subject,message,message_type) VALUES(CURRENT_TIMESTAMP, ?, ?, ?, ?)")) {

                statement.setString(1, recipient);
                statement.setString(2, subject);
                statement.setString(3, body);
                statement.setString(4, messageType);
                statement.executeUpdate();
            } catch (SQLException e) {
                LOG.error("Failed to add message subject {}, destination {}, length {} to sandf",
                        subject, recipient, body.length(), e);
            }
        }

        return sent;
    } // sendOrQueue()

    /**
     * Send device alert to the given recipient (or add it to the outbound queue)
     *
     * @return boolean success
     */
    public final boolean sendDeviceAlert(StringBuilder dev_name, String alert_type_code) {
        return sendDeviceAlertTo(dev_name.toString(), alert_type_code);
    }

    /**
     * The actual routine to send or queue the device alert. The result will be true if the message was relayed
     * immediately
     *
     * @return boolean success
     */
    private boolean sendDeviceAlertTo(String dev_name, String alert_type_code) {
        return sendOrQueue(alert_type_code, "Alert: device problem", dev_name, "N", false);
    }

    public final boolean queueBuilderMessage(StringBuilder message, String subject, int destination) {
        return queueMessage(message.toString(), subject, 3);
    }

    public final boolean queueMessage(String message, String subject, int destination) {

        // Null messages and messages under 6 characters are rejected before anything is queued.
        if (message == null || message.length() < 6) {
            return false;
        }

        String recipient = null;
        // Destination 0 and 1 need a live connection and a started flag, else false; 3 falls back
        // to 'dest@pending' when no valid destination is known. Any other value leaves recipient
        // null, and the check below returns false.
        switch (destination) {
            case 0:
                // Recipients for codes 0 and 1 come from MonitorUtils.lastStatus and lastError,
                // and must still pass the address check below.
                if (connection != null && MonitorUtils.discoveryStarted) {
                    recipient = MonitorUtils.lastStatus;
                } else {
                    return false;
                }
                break;

            case 1:
                if (connection != null && MonitorUtils.watchStarted) {
                    recipient = MonitorUtils.lastError;
                } else {
                    return false;
                }
                break;

            case 3:
                // Uses the configured destination only when it is set; any value without an @
                // after the first character is replaced by the placeholder.
                if (connection != null && connection.hasDestination) {
                    recipient = connection.destination;
                } else {
                    recipient = "dest@pending";
                }
                if (recipient == null || recipient.length() < 3 || recipient.indexOf("@") <= 0) {
                    recipient = "dest@pending";
                }
                break;
        }

        if (debugLevel > 6) {
            LOG.info("Inserting message of type " + recipient + " " + subject + " into queue.");
        }

        // Requires at least 3 characters and an @ that is not first: "a@b" passes, while "@ab" and
        // "abc" are rejected.
        if (recipient == null || recipient.length() < 3 || recipient.indexOf("@") <= 0) {
            return false;
        }

        // Queued with type 'N' and the database's current timestamp; run() sends it in row_id
        // order.
        try (PreparedStatement insert = database.getConnection2().prepareStatement("INSERT INTO sandf  (dated,destination,subject,message,message_type) "
                + "VALUES(CURRENT_TIMESTAMP,?,?,?,'N')")) {
            insert.setString(1, recipient);
            insert.setString(2, subject);
            insert.setString(3, message);
            insert.executeUpdate();
            return true;
        } catch (Exception e) {
            LOG.error("Failed to insert into sandf", e);
        }

        return false;
    }

    /**
     * Lets another thread see how recently the watch loop checked the connection.
     */
    public final long getLastCheckTime() {
        return lastCheckTime;
    }

    /**
     * Returns the number of messages in the SANDF queue, or -1 if it could not be read.
     */
    private static int countQueuedMessages(LicenceManager database) {

        // -1 means the count could not be read.
        int count = -1;
        try {
            ResultSet rs;
            if ((rs = database.getStatement().executeQuery("SELECT COUNT(*) FROM sandf")).next()) {
                count = rs.getInt(1);
            }
        } catch (Exception e) {
            LOG.error("Failed to query size of SANDF", e);
        }

        return count;
    }

    /**
     * Check size of SANDF and delete lower priority messages if necessary.
     */
    private void purgeQueueIfFull() {
        // Queue thresholds scale with the JVM heap limit in MB. For 512 MB: hiWater =
        // 1000*(int)204.8 = 204000, alertWater = 153000 and loWater = 51000.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024)); // in MB
        int hiWater = 1000 * (int) (0.4 * maxMemory);
        int alertWater = 1000 * (int) (0.3 * maxMemory);
        int loWater = 1000 * (int) (0.1 * maxMemory);

        int count = countQueuedMessages(database);
        if (debugLevel > 1) {
            database.logMessage("WATCH", "Checking SANDF: size=" + count + ", hiwat=" + hiWater + ", lowat=" + loWater);
        }

        // Nothing is purged until the count reaches hiWater; after that, purging goes on down to
        // loWater.
        if (count < hiWater) {
            // queue size is currently ok
            return;
        }

        database.logMessage("WATCH", "Purging message queue - current size of " + count + " exceeds upper threshold of " + hiWater + " messages");

        // Purge messages by subject, in this order
        int purgeCount;
        // Subjects are purged in this order; "IMIL%" is a LIKE pattern and the rest are exact
        // matches.
        String[] subjectsToDelete = new String[]{"IMIL%", "Alert: device problem", "Manager",
            "Media", "RawCount", "Consumable", "Bill", "Contracts", "Asset Data"};
        int deleteCount;
        int totalCount = 0;
        try {
            for (String subject : subjectsToDelete) {
                deleteCount = 0;
                // Deletes up to 1000 rows at a time for this subject until none are left or the
                // running count falls below loWater.
                do {
                    purgeCount = purgeSubject(subject);
                    deleteCount += purgeCount;
                    totalCount += purgeCount;
                    count -= purgeCount;
                } while (purgeCount > 0 && count >= loWater);
                LOG.info("{} {} messages purged", deleteCount, subject);
                // Once under loWater, later subjects in the list are left alone.
                if (count < loWater) {
                    break;
                }
            }

        } catch (SQLException e) {
            database.logMessage("WATCH", "ERROR: Error while attempting to purge message queue: " + e.getMessage());
            LOG.error("Database error while attempting to purge message queue", e);
        }

        // Plain "Alert" subjects are purged only as a last resort, and only down to alertWater,
        // which is above loWater.
        if (count > hiWater) {
            // Still too many
            deleteCount = 0;
            try {
                do {
                    // Matches only the exact subject "Alert", since there is no %; "Alert: device
                    // problem" was already handled in the list above.
                    purgeCount = purgeSubject("Alert");
                    deleteCount += purgeCount;
                    totalCount += purgeCount;
                    count -= purgeCount;
                } while (purgeCount > 0 && count >= alertWater);
                LOG.info("{} Alert messages purged", deleteCount);
            } catch (SQLException e) {
                database.logMessage("WATCH", "ERROR: Error while attempting to purge alerts from message queue: " + e.getMessage());
                LOG.error("Database error while attempting to purge alerts from message queue", e);
            }
        }

        if (totalCount > 0) {
            database.logMessage("WATCH", "Message queue purged. " + totalCount + " messages removed, size now " + count);
        }

        // count is kept up to date by subtracting deleted rows rather than read again, so this
        // warning uses that running figure.
        if (count > hiWater) {
            // still too many
            database.logMessage("WATCH", "WARNING: Message queue size of " + count + " still exceeds upper threshold of " + hiWater + " after purge");

        }
    }

    /**
     * Delete up to 1000 of the oldest queued messages matching the given subject / filter.
     *
     * @param subject the subject, or a LIKE pattern if it contains %
     * @return number of messages deleted
     */
    private int purgeSubject(String subject) throws SQLException {

        // Marks up to 1000 of the oldest matching row_ids in sandf_remove, deletes those rows from
        // sandf, then empties sandf_remove. This is the same staging table the send loop uses, and
        // both run on this thread one after the other.
        try {
            // insert the row ids into the remove table, then delete the matching rows
            database.getStatement().executeUpdate("INSERT INTO sandf_remove (row_id) "
                    + "SELECT row_id FROM sandf "
                    + "WHERE subject " + (subject.contains("%") ? "LIKE '" : "= '") + subject + "' "
                    + "ORDER BY row_id FETCH FIRST 1000 ROWS ONLY");

            int purgeCount = database.getStatement().executeUpdate(
                    "DELETE FROM sandf WHERE row_id IN (SELECT row_id from sandf_remove)");

            database.getStatement().executeUpdate("TRUNCATE TABLE sandf_remove");

            LOG.trace("Purged {} queued messages with subject {}", purgeCount, subject);
            return purgeCount;
        } catch (Throwable e) {
            // sneakyThrow rethrows any Throwable unchanged without wrapping it; an SQLException
            // reaches the caller's catch, and any other kind escapes to the caller of
            // purgeQueueIfFull.
            throw sneakyThrow(e);
        }
    }

    /**
     * Logs the queue size, sent message count and disconnect count, then resets the counters.
     */
    public final void reportStatus(LicenceManager database) {
        // The queue count is read through the database passed in, while the counters belong to
        // this thread.
        database.logMessage("WATCH", "Queued message count = " + countQueuedMessages(database)
                + ", messages sent = " + sentCount
                + ", disconnects = " + disconnectCount);
        // Resetting after logging makes each report cover only the time since the previous one.
        sentCount = 0;
        disconnectCount = 0;
    }

    public final String getStatusText() {
        StringBuilder sb = new StringBuilder();
        // The contract line is always included; connection details follow only when a connection
        // object exists.
        sb.append("Contract: ").append(LicenceManager.contractNumber).append("\n");
        if (connection != null) {
            sb.append("Data dest: ").append(connection.destination).append("\n");
            if (connection.connection != null && connection.connectionConfig != null && connection.connection.isConnected()) {
                sb.append("Connected to ").append(connection.connectionConfig.getHost()).append(":").append(connection.connectionConfig.getPort());
                // The proxy suffix is shown only for the codes 'H', '4' and '5'.
                if (connection.proxyType == 'H' || connection.proxyType == '4' || connection.proxyType == '5') {
                    sb.append(" via proxy type ").append(connection.proxyType);
                }
                sb.append(", secure=").append(connection.connection.isSecureConnection());
                sb.append(", tls=").append(connection.connection.isUsingTLS());
                if (connection.connection.isUsingCompression()) {
                    sb.append(", compression=true");
                }
                sb.append("\nConnected at ").append(LicenceManager.formatMillis(lastConnectTime));
                sb.append(", ").append(LicenceManager.formatDaysHoursMinutes(System.currentTimeMillis() - lastConnectTime)).append(" ago.\n");
            } else {
                sb.append("Not connected to XMPP server.\n");
                if (lastConnectTime > 0) {
                    sb.append("Last successful connection: ").append(LicenceManager.formatMillis(lastConnectTime)).append("\n");
                }
            }
        }
        return sb.toString();
    }

    public final String getDataDestination() {
        if (connection != null) {
            return connection.destination;
        }
        return null;
    }

    /**
     * Maps a message type code (first letter C, E, G or H) to the Smack message type; anything else is normal.
     */
    private static Message.Type parseMessageType(String type) {
        // Only the first character counts, compared without case: "chat" and "c" both give chat,
        // and "g" gives groupchat.
        Message.Type messageType = Message.Type.normal;
        if (type != null && !type.isEmpty()) {
            switch (type.toUpperCase().charAt(0)) {
                case 'C':
                    messageType = Message.Type.chat;
                    break;
                case 'E':
                    messageType = Message.Type.error;
                    break;
                case 'G':
                    messageType = Message.Type.groupchat;
                    break;
                case 'H':
                    messageType = Message.Type.headline;
                    break;
                default:
                    break;
            }
        }
        return messageType;
    }

    /**
     * Static and volatile, so any thread can request a resync; run() acts on it the next time the
     * Portal is available and sending is not held.
     */
    public static void requestResync() {
        resyncRequested = true;
    }

    private void updateXcheck(String xmppConnected, String portalAvailable) {
        try {
            // Updates every row in xcheck without a WHERE clause, and inserts the first row when
            // the table is empty.
            if (database.getStatement().executeUpdate("UPDATE xcheck SET x_status = '" + xmppConnected + "', s_status = '" + portalAvailable + "'") == 0) {
                // insert if not found
                database.getStatement().executeUpdate("INSERT INTO xcheck(x_status, s_status) VALUES('" + xmppConnected + "','" + portalAvailable + "')");
            }
        } catch (Exception e) {
            LOG.warn("Failed to update xcheck to {},{}", xmppConnected, portalAvailable, e);
        }
    }

    private int executeUpdate(String sql, String... values) throws SQLException {
        try (PreparedStatement ps = database.getConnection2().prepareStatement(sql)) {
            // Binds each value as a string to placeholders 1..n in order, so timestamp arguments
            // are passed as formatted strings.
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            return ps.executeUpdate();
        }
    }

    /**
     * Binds the single parameter and returns the same statement, so it can open the ResultSet
     * inside one try-with-resources header.
     */
    private static PreparedStatement bindString(PreparedStatement ps, String value) throws SQLException {
        ps.setString(1, value);
        return ps;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast to T is erased at runtime, so any Throwable, checked or not, is
        // thrown unchanged and callers need not declare it.
        throw (T) t;
    }

}
