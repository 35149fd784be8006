/*
 * Runs a background loop that walks the enabled discovery rows one at a time, keeping a cursor in
 * disc_status so it resumes where it stopped. Each pass reads that cursor and fetches the next
 * enabled disc_items row after it. When none remain, it waits 60 seconds and wraps to the first
 * row, then records the new id. The row's hostname is resolved, and if no monitor_list entry other
 * than level 'X' has that IP, an SNMP session and discoverer, reused across passes, probe it;
 * success disables the row. After handling a row the pass stamps its dated column, then sleeps
 * five seconds.
 */
package com.bradano;

import com.bradano.core.LicenceManager;
import com.bradano.core.SnmpDeviceDiscovery;
import com.bradano.snmp.SnmpSession;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cycles through the enabled discovery items and runs SNMP discovery for hosts that are not yet monitored.
 */
public class PointDiscoveryThread extends Thread implements Runnable{

    /**
     * Created when the first probe is needed and kept across passes; reset and dropped when the
     * row list wraps, so the next cycle starts a new session.
     */
    private SnmpSession session = null;
    private ResultSet resultSet = null;
    private boolean running = false;
    /**
     * Reused while the session lives; set to null whenever a new session is made so it is rebuilt
     * on that session.
     */
    private SnmpDeviceDiscovery discoverer = null;
    private String currentIp = null;
    /**
     * Cursor into disc_items; -1 means start before any row.
     */
    private int lastRowId = 0;

    //
    //one database helper for the lifetime of the thread
    //
    private LicenceManager database = null;

    private static final Logger log = LoggerFactory.getLogger(PointDiscoveryThread.class);

    public PointDiscoveryThread() {
        log.info("Initialising the Point Discovery Scheduler");
        // All queries and updates in run go through this object's getStatement().
        database = new LicenceManager();
    }

    @Override
    public void run(){
        running = true;

        InetAddress address = null;
        String hostname = null;
        String zone = null;

        while (running) {

            try {
                
                //
                //get last disc row id
                //
                try {
                    // A missing table, a query error or an empty disc_status all give -1, so the
                    // next query starts from the first enabled row.
                    resultSet = database.getStatement().executeQuery("SELECT row_id FROM disc_status");

                    if (resultSet.next())
                        lastRowId = resultSet.getInt(1);
                    else
                        lastRowId = -1;

                } catch (Exception ex) {


                    lastRowId = -1;
                }

                //
                //get first disc row after last disc row id
                //
                resultSet = database.getStatement().executeQuery("SELECT row_id,hostname,zone FROM disc_items WHERE enabled = 'Y' AND row_id >" + lastRowId + " ORDER BY row_id FETCH FIRST ROW ONLY");

                // At most the one enabled row with the smallest row_id above the cursor comes
                // back; with cursor 5 and enabled rows 3, 7 and 9 it picks 7.
                if (resultSet.next()) {
                    lastRowId = resultSet.getInt(1);
                    hostname = resultSet.getString(2);
                    zone = resultSet.getString(3);
                } else {

                    //
                    //start from beginning and wait to allow some processing
                    //
                    if (session != null) {
                        // End of the list is reached, so the SNMP session is reset and dropped and
                        // the next cycle builds a fresh one.
                        session.reset();
                        session = null;
                    }

                    try {
                        // Waits a minute before wrapping so a full cycle does not restart at once;
                        // an interrupt just ends the wait early.
                        Thread.sleep(60000);
                    } catch (InterruptedException ex) {
                    }
                    // Wraps to the lowest enabled row; after row 9 in the example above it returns
                    // 3.
                    resultSet = database.getStatement().executeQuery("SELECT row_id,hostname,zone FROM disc_items WHERE enabled = 'Y' ORDER BY row_id FETCH FIRST ROW ONLY");

                    if (resultSet.next()) {
                        lastRowId = resultSet.getInt(1);
                        hostname = resultSet.getString(2);
                        zone = resultSet.getString(3);
                    } else {
                        // With no enabled rows at all the cursor stays -1, and continue skips the
                        // status write, the stamp and the five-second sleep, leaving only the
                        // minute wait above.
                        lastRowId = -1;
                        continue;
                    }
                }

                //
                //write last disc row id
                //
                try {
                    // Deleting and then inserting keeps disc_status at the single cursor row, so a
                    // restart resumes after this row.
                    database.getStatement().addBatch("DELETE FROM disc_status");
                    database.getStatement().addBatch("INSERT INTO disc_status(row_id)VALUES(" + lastRowId +")");
                    database.getStatement().executeBatch();
                    database.getStatement().clearBatch();
                } catch (Exception ex) {
                    log.error("Error updating disc_status for rowId "+lastRowId, ex);
                    // The batch is cleared on failure so queued statements are not carried into
                    // the next batch; the pass still goes on to probe the host.
                    try {database.getStatement().clearBatch();} catch (Exception ex2) {}
                }

                // Reset so a null or unresolvable hostname cannot reuse the previous pass's
                // address.
                address = null;

                if (hostname != null)
                {
                    hostname = hostname.trim();

                    try {
                        //
                        //see if hostname is a static ip address
                        //
                        if (hostname.startsWith("(IP)"))
                            address = InetAddress.getByName(hostname.substring(4));
                        else
                            address = InetAddress.getByName(hostname);
                    } catch (UnknownHostException ex) {
                    }
                }

                // A null zone becomes empty before it is handed to the discoverer.
                if (zone == null)
                    zone = "";
                else zone = zone.trim();

                if (address != null)
                {
                    currentIp = address.getHostAddress();

                    try {
                        // Looks for an existing monitor entry with this IP, ignoring entries at
                        // level 'X'.
                        resultSet = database.getStatement().executeQuery("SELECT internal_id FROM monitor_list WHERE monitor_level <> 'X' AND ipaddress = '" + currentIp + "'");
                        int id = -1;

                        if (resultSet.next()) {
                            id = resultSet.getInt(1);
                        }

                        // id stays -1 when nothing matches, so only hosts without a positive
                        // internal_id are probed.
                        if (id <= 0)
                        {
                            if (session == null)
                            {
                                // A new session makes any discoverer built on the old one stale,
                                // so it is cleared here.
                                session = new SnmpSession(database, false);
                                discoverer = null;
                            }

                            if (discoverer == null)
                                discoverer = new SnmpDeviceDiscovery(session, database, zone);
                            else
                                discoverer.setZoneName(zone);

                            // A successful probe sets enabled='N', so later cycles skip the host;
                            // a failed probe leaves the row for the next cycle.
                            if (discoverer.probeAddress(address, 0))
                                database.getStatement().executeUpdate("UPDATE disc_items SET enabled='N' WHERE row_id =" + lastRowId);
                        }

                    } catch (Exception ex) {
                        // An error for one host is logged and the pass still stamps the row.
                        log.error("Error running point discovery for "+hostname, ex);
                    }
                }

                // Runs for every row reached here, whether probed or not; an exception in the
                // outer block skips it.
                database.getStatement().executeUpdate("UPDATE disc_items SET dated=CURRENT_TIMESTAMP WHERE row_id =" + lastRowId);
            } catch (Exception ex) {
                log.error("Error in point discovery loop", ex);
            }

            try {
                // Pause between rows; an interrupt only ends the pause and the loop carries on.
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * True once run has started.
     */
    public final boolean isRunning(){
        return running;
    }
}
