package com.bradano;

import com.bradano.command.MibConstants;
import com.bradano.core.Discovery;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.bradano.core.SnmpCredentials;
import com.bradano.core.SnmpDeviceDiscovery;
import com.bradano.snmp.SnmpSession;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.westhawk.snmp.c.G;
import uk.co.westhawk.snmp.c.I;
import uk.co.westhawk.snmp.c.K;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;
import uk.co.westhawk.snmp.c.z;

/**
 * Handles scanning and probing of IP ranges defined in the dschedule table.
 * 
 */
public class DiscoveryScheduler extends Thread implements Runnable {
    /**
     * Instance of {@link SnmpDeviceDiscovery} used to perform the actual range
     * scan.
     */
    private SnmpDeviceDiscovery worker = null;
    /**
     * LicenceManager instance.
     */
    private LicenceManager settings = null;
    /**
     * Current IP address as an array of four octets.
     */
    private short ipOctets[] = new short[4];
    /**
     * The value of the last octet scanned. {@link #endOctet} is the maximum
     * value that scans.
     */
    private short currentOctet = 0;
    /**
     * The value of the last octet to scan. Scans will stop once this value
     * is passed.
     */
    private short endOctet = 0;
    /**
     * SNMP session
     */
    private SnmpSession session = null;
    /**
     * Set to true whilst this scheduler will remain running
     */
    private boolean running = false;
    /**
     * Cleared when the scheduler loop starts and again when it ends.
     */
    private boolean finished = false;
    /**
     * Time that the last scan step took place, in msec.
     */
    private long lastActivity = 0;
    /**
     * Name of the current discovery range.
     */
    private String rangeName = null;
    /**
     * Type of the current scheduled item as a character. Possible values are:
     * <ul>
     * <li>N - Dormant, will not be scheduled</li>
     * <li>R - Regular scan</li>
     * <li>F - Fast scanning mode</li>
     * </ul>
     */
    private char scheduleType = 'N';    
    /**
     * Name of the host currently being scanned.
     */
    private String currentHost = null;
    /**
     * Identifier of the dschedule entry that the current scan pertains to.
     */
    private int currentRowId = -1;
    /**
     * Time that the current scan was last updated.
     */
    private GregorianCalendar lastUpdated = null;
    /**
     * Current SNMP level.
     */
    private int snmpLevel = 0;  
    /**
     * Address of the current host. Specifies what the DiscoveryScheduler driver
     * is currently probing.
     */
    private InetAddress currentAddress = null;
    /**
     * OID probed by fast discovery (FD).
     */     
    private final static n fdOid =  new n(MibConstants.prtMibOid);
    /**
     * OID probed when the FD probe gives no matching response (FDZ).
     */ 
    private final static n fdzOid =  new n(MibConstants.zebraEnterpriseOid);
    private final static Logger log = LoggerFactory.getLogger(DiscoveryScheduler.class);

    /**
     * Constructor.
     */
    public DiscoveryScheduler() {
        log.info("Initialising the Discovery Scheduler");
        
        // When the WEB-INF flag "add_subnet_disco=Y" is set, add a discovery covering
        // addresses 1-254 of the local host's subnet (first three octets of its address),
        // unless one already exists, and then delete the flag.
        settings = new LicenceManager();
        String flag;
        if ((flag = settings.getWebinfParam("add_subnet_disco", null)) != null &&
            "Y".equalsIgnoreCase(flag)) {
            try {
                String localAddr = LicenceManager.getLocalHostAddress();
                settings.logMessage("SU",	"Local host address is "+localAddr);

                String[] parts = localAddr.split("[.]");
                if (parts.length == 4) {
                    int octet0 = Integer.parseInt(parts[0]), octet1 = Integer.parseInt(parts[1]), octet2 = Integer.parseInt(parts[2]);
                    String rangeName = "" + octet0 + "." + octet1 + "." + octet2 + ".1-254";
                    ResultSet rangeRs = null;
                    
                    // Only an existing range in the same first three octets covering at least
                    // 1-254 counts. A narrower range does not block the insert.
                    if (!(rangeRs = settings.getStatement().executeQuery("SELECT 1 FROM dschedule WHERE octet0="+octet0+" AND octet1="+octet1+
                    		" AND octet2="+octet2+" AND start_octet_3 <= 1 AND end_octet_3 >= 254")).next()) {
                    	Discovery disco = new Discovery();

                    	disco.setRangeName(rangeName);
                    	disco.setOctet(0, octet0);
                    	disco.setOctet(1, octet1);
                    	disco.setOctet(2, octet2);
                    	disco.setOctet(3, 1);
                    	disco.setSegmentEnd(254);
                        // A source other than 'P' makes run() relay the new range to the Portal on
                        // its next pass.
                        disco.setSource('C');

                    	if (disco.insert(settings)) {
                    		settings.logMessage("SU", "DiscoveryScheduler: Added local network discovery " + rangeName);
                    	} else
                            log.warn("Failed to add local network discovery {}", disco.toString());
                    } else
                    	settings.logMessage("SU", "DiscoveryScheduler: A local network discovery for " + rangeName + " already exists. Not re-adding.");
                } else
                    log.warn("Failed to determine host IPv4 address, not adding local network discovery.");
            } catch (Exception e) {
            	log.warn("Error while adding local network discovery", e);
            }
            // The flag is deleted even after a failed insert or an exception, so the addition is
            // attempted only once.
            settings.deleteWebinfParam("add_subnet_disco");
        }
    }
    
    /**
     * The discovery scheduler continually cycles through the scheduled discovery ranges in
     * row_id order. Once the "current_discovery" row is marked complete, the next range that
     * is not dormant is scheduled. Fast ('F') ranges are downgraded to a schedule_type of 'R'
     * once scanned. Rows not yet synchronised with the Portal are relayed on each iteration.
     */
    @Override
	public void run() {
        // With an invalid licence, run() returns at once and running stays false.
        if (!settings.isLicenceValid())
        	return;
    
        running = true;
        finished = false;
        lastActivity = System.currentTimeMillis();
        
        // Sleep time between iterations; shortened after a fast discovery batch
        long sleepTimeMs = 5000L;
        while (running) {
            try {
                // The sleep also precedes the first pass. An interrupt only ends the sleep early
                // and does not stop the loop.
                Thread.sleep(sleepTimeMs); 
            } catch (Exception etc) {}
            
            // Reset on every pass, so the short pause applies only right after a fast batch.
            sleepTimeMs = 5000L;
            
            // Probing below runs only if the queries that follow set this to a positive row id.
            currentRowId = -1;
            
            // Relay dschedule rows not yet synchronised with the Portal
            try {
                // All ids are read before any row is processed.
                ResultSet rs = settings.getStatement().executeQuery("SELECT row_id FROM dschedule WHERE source <> 'P'");
                ArrayList<Integer> discoList = new ArrayList<>();
                
                while (rs.next())
                	discoList.add(rs.getInt(1));
                if (!discoList.isEmpty()) {
                	log.debug("Found {} dschedule rows to sync with Portal", discoList.size());
                }
                
                for (int discoId : discoList) {
                    Discovery disco = new Discovery(discoId);
                    
                    if (disco.loadDetails(settings)) {
                        // The name "(*DELETED*)" marks a row for removal. It is sent with a blank
                        // name and deleted, and is never marked 'P'.
                        if ("(*DELETED*)".equals(disco.getRangeName())) {
                        	disco.disable(false);
                        	// Blank the name and notify the Portal before removing the row
                        	disco.setRangeName("");
                        	disco.send(true);
                            disco.deleteFromDatabase(settings);
                            log.trace("Deleted discovery with id {}", discoId);
                            continue;
                        }
                        disco.send(true);
                        
                        try {
                            // The row is marked synchronised only after it has been sent. If this
                            // update fails, the row is sent again on the next pass.
                            settings.getStatement().executeUpdate("UPDATE dschedule SET source='P' WHERE row_id = " + discoId);
                            log.trace("Relayed discovery id {} named {} to Portal", discoId, disco.getRangeName());
                        } catch (SQLException e) {
                            log.error("Failed to update dschedule id {} with sync status", discoId, e);
                        }
                    } else
                        log.error("Failed to load discovery details for id {}", discoId);
                }
            } catch (Exception e) {
            	// A failure ends the relay for this pass. Rows not yet marked 'P' are retried on
            	// the next pass.
            	log.error("Error performing dschedule resync", e);
            }
            
            try {
                ResultSet rs = null;
                // With no incomplete current_discovery row, the next range is started instead of
                // resuming.
                if (!(rs = settings.getStatement().executeQuery("SELECT row_id,octet_3 FROM current_discovery WHERE complete<>'Y'")).next())
                    initialiseRun();
                else {
                    currentRowId = rs.getInt(1);
                    // The stored octet is the next one to scan, because it is saved after the
                    // increment.
                    currentOctet = (short)rs.getInt(2);
                    // A non-positive row_id leaves currentRowId unusable, so nothing is probed
                    // this pass.
                    if (currentRowId > 0) {
                        // Now find out which range is current
                        rs = null;
                        if ((rs = settings.getStatement().executeQuery("SELECT row_id,range_name,last_updated,snmp_level,octet0,octet1,octet2," +
                        		"start_octet_3,end_octet_3,schedule_type from dschedule WHERE row_id = "+currentRowId)).next()) {
                            currentRowId = rs.getInt(1);
                            rangeName = rs.getString(2);
                            if (rangeName != null)
                                rangeName = rangeName.trim();
                            lastUpdated = new GregorianCalendar();
                            try {
                                // A null or unreadable last_updated is ignored, and lastUpdated
                                // keeps the current time.
                                lastUpdated.setTimeInMillis(rs.getTimestamp(3).getTime());
                            } catch (Exception etc) {}
                            
                            snmpLevel = rs.getInt(4);
                            ipOctets[0] = (short)rs.getInt(5);
                            ipOctets[1] = (short)rs.getInt(6);
                            ipOctets[2] = (short)rs.getInt(7);
                            ipOctets[3] = (short)rs.getInt(8);
                            endOctet = (short)rs.getInt(9);
                            boolean omit = false;
                            String type = rs.getString(10);
                            // Only the first character counts, upper-cased. A missing type
                            // defaults to 'R'.
                            scheduleType = type != null && type.length() > 0 ? type.toUpperCase().charAt(0) : 'R';
                            
                            if (scheduleType == 'N')
                                omit = true;
                            
                            // A resume octet outside the row's current start..end range ends the
                            // scan of that range.
                            if (currentOctet < ipOctets[3] || currentOctet > endOctet)
                                omit = true;
                            
                            // Marking the scan complete lets initialiseRun pick the next row after
                            // this one.
                            if (omit) {
                                currentRowId = -1;
                                try {
                                    settings.getStatement().executeUpdate("UPDATE current_discovery SET complete = 'Y'");
                                } catch (Exception etc) {}
                                initialiseRun();
                            } else {
                                lastUpdated = new GregorianCalendar();
                                settings.getStatement().executeUpdate("UPDATE dschedule SET running='Y',last_updated = '" +
                                		LicenceManager.formatCalendar(lastUpdated) + "' WHERE row_id = "+currentRowId);
                            }
                        } else {
                            // The dschedule row no longer exists, so the scan is closed and the
                            // next range is chosen.
                            currentRowId = -1;
                            try {
                                settings.getStatement().executeUpdate("UPDATE current_discovery SET complete = 'Y'");
                            } catch (Exception etc) {}
                            initialiseRun();
                        }
                    }
                }
            } catch (Exception e) {
            	log.error("Error reading dschedule", e);
            }
           
            /*
             * This is the main part of the scheduled discovery: probe the next address, or the next
             * batch of addresses for a fast discovery, of the current range.
             */
            if (currentRowId > 0  && rangeName != null) {
                // The worker is built with the session, so a new session also needs a new worker.
                // initialiseRun clears the session at each range change.
                if (session == null) {
                    session = new SnmpSession(settings,false);
                    worker = null;
                }

                if (worker == null)
                    worker = new SnmpDeviceDiscovery(session,settings,rangeName);
                else
                    worker.setZoneName(rangeName);

                /*
                 * Fast discovery only checks whether a response is provided to a FD (or FDZ) probe.
                 * If it is, a full discovery of the device is attempted.
                 */
                if (scheduleType == 'F' && snmpLevel < 3) {
                	// Fast mode applies only below SNMP level 3. Other levels take the one-address
                	// path below. Contexts are collected so they can all be released after the
                	// batch.
                	List<K> contexts = new ArrayList<K>();
            		// An unparseable timeout list falls back to a single timeout of 300.
            		int[] timeouts = SnmpSession.parseTimeouts(settings.getWebinfParam("fast_snmp_timeout", "300"));                    	
                	if (timeouts == null)
                		timeouts = new int[] { 300 };

                	// Up to fd_batch_size hosts, default 30, are probed per pass. A range of 1-254
                	// with no known devices takes 9 passes.
                	int batch = settings.getWebinfInt("fd_batch_size", 30);
                	while (currentOctet <= endOctet) {
                		ipOctets[3] = currentOctet;
                		// An invalid address, such as 127.x or an octet outside 0-255, ends the
                		// whole range.
                		if (!isValidAddress(ipOctets)) {
                            try {
                                settings.getStatement().executeUpdate("UPDATE current_discovery SET complete = 'Y'");
                            } catch (Exception etc) {}       
                            break;
                		}
                		
                		try {
                			currentAddress = InetAddress.getByAddress(toBytes(ipOctets));
                			currentHost = currentAddress.getHostAddress();
                			// Only a dotted textual address is probed.
                			if (currentHost != null && currentHost.indexOf(".") > 0) {           			
                                // Before running a fast discovery, skip the host if it's already monitored
                                ResultSet rs = settings.getStatement().executeQuery("SELECT internal_id FROM monitor_list WHERE monitor_level <> 'X' AND " +
                                		"ipaddress = '" + currentHost + "'");
                                // A device is known when it has a positive internal_id and a
                                // monitor_level other than 'X'.
                                if (rs.next() && rs.getInt(1) > 0) {
                                    if (MonitorUtils.debugLevel > 2)
                                        MonitorUtils.logMessage(settings, "DS", "Omitting known device " + rs.getInt(1) + " at "+currentHost);
                                } else {
                                    if (MonitorUtils.debugLevel > 2)
                                        MonitorUtils.logMessage(settings, "DS", "Running FD for "+currentHost);
                                    
                                    try {
                                        I context = new I(currentHost,worker.getPort());
                                        context.a(worker.getCommunity());
                                        // The context is listed before probing, so it is released
                                        // even if the probe throws.
                                        contexts.add(context);
                                        
                                        W varBind = sendProbe(context,fdOid,timeouts);
                                        if (varBind != null) {
                                        	// A full discovery follows only when the FD reply
                                        	// passes the check against fdOid. Otherwise FDZ is
                                        	// tried on the same context.
                                        	if (varBind.a().a(fdOid)) {
                                                log.trace("FD for {} responded with {}, trying full discovery", currentHost, varBind);
                                                worker.discoverDevice(currentAddress,new SnmpCredentials(worker.getCommunity()));
                                        	} else {
                                                W fdz_varBind = sendProbe(context,fdzOid,timeouts);
                                                if (fdz_varBind != null && fdz_varBind.a().a(fdzOid)) {
                                                	log.trace("FDZ for {} responded with {}, trying full discovery", currentHost, fdz_varBind);
                                                    worker.discoverDevice(currentAddress,new SnmpCredentials(worker.getCommunity()));
                                                }
                                        	}
                                        }
                                    } catch (Exception e) {
                                    	log.warn("Error performing FD for {}", currentHost, e);
                                    }
                                }
                            }
                        } catch (Exception etc) {
                        	log.warn("Error during FD batch at IP {}", Arrays.toString(ipOctets), etc);
                        }

                        // The octet advances even after a failure, so a failing host is not
                        // retried.
                        currentOctet++;

                        // Only probed hosts count towards the batch. Known devices and skipped
                        // addresses do not, so one pass can cover more addresses than the batch
                        // size.
                        if (contexts.size() >= batch)
                        	break;
                	}
                	
                	// Throwable is caught so that one failing release does not leave the remaining
                	// contexts unreleased.
                	for (K context : contexts) {
                    	try {
                    		context.f();
                    	} catch (Throwable etc) {
                        	log.warn("Error while destroying context {}", context, etc);
                    	}
                	}
                	// A short pause lets the next batch follow quickly.
                	sleepTimeMs = 200L;
                } else {
                    try {
                        // This path scans one address per pass. A 254-address range therefore
                        // takes at least 254 five-second sleeps, about 21 minutes.
                        if (currentOctet <= endOctet) {
                            if (MonitorUtils.debugLevel > 6)
                                MonitorUtils.logMessage(settings, "DS", "Discovery " + rangeName + " using last ip = " + currentOctet + 
                                		" and end ip = " + endOctet);
                          
                            ipOctets[3] = currentOctet;
                            // An invalid address marks the range complete. The octet still
                            // advances.
                            if (isValidAddress(ipOctets)) {
                                currentAddress = InetAddress.getByAddress(toBytes(ipOctets));
                                currentHost = currentAddress.getHostAddress();
                                
                                if (currentHost != null && currentHost.indexOf(".") > 0) {           			
                                    // Before running discovery or an audit, skip the host if it's already monitored
                                    ResultSet rs = settings.getStatement().executeQuery("SELECT internal_id FROM monitor_list WHERE monitor_level <> 'X' AND " +
                                    		"ipaddress = '" + currentHost + "'");

                                    if (rs.next() && rs.getInt(1) > 0) {
                                        if (MonitorUtils.debugLevel > 2)
                                            MonitorUtils.logMessage(settings, "DS", "Omitting known device " + rs.getInt(1) + " at "+currentHost);
                                    } else
                                        worker.probeAddress(currentAddress,snmpLevel);
                                }
                            } else
                                settings.getStatement().executeUpdate("UPDATE current_discovery SET complete = 'Y'");
                        }
                        // The octet advances after a known device, an invalid address or a
                        // successful probe.
                        currentOctet++;
                    } catch (Exception e) {
                    	// On error the octet does not advance, and the range is closed so the next
                    	// pass moves on to another range.
                    	log.error("Error updating discovery status for " + currentHost, e);
                        try {
                            settings.getStatement().executeUpdate("UPDATE current_discovery SET complete = 'Y'");
                        } catch (Exception etc) {}
                    }
                }

                try {
                    // A finished fast range is set to 'R', so its next scan is regular.
                    if (currentOctet > endOctet) {
                        settings.getStatement().executeUpdate("UPDATE current_discovery SET complete = 'Y'");
                        if (scheduleType == 'F')
                            settings.getStatement().executeUpdate("UPDATE dschedule SET schedule_type='R' WHERE row_id=" + currentRowId);
                        if (MonitorUtils.debugLevel > 0)
                            MonitorUtils.logMessage(settings, "DS", "Scan of discovery range " + rangeName + " completed");
                    } else {
                        // Progress is saved after every pass, so a restart resumes at
                        // currentOctet.
                        settings.getStatement().executeUpdate("UPDATE current_discovery SET row_id = "+currentRowId+", range_name='"+
                        		escapeSql(rangeName)+"', octet_3 = "+currentOctet);
                        settings.getStatement().executeUpdate("UPDATE dschedule SET current_octet_3 = "+currentOctet +
                        		" WHERE row_id="+currentRowId);
                    }
                } catch (Exception e) {       	
                	log.error("Error updating completed discovery status for " + rangeName, e);
                }
                
                // Updated only after a pass that probed a range. getIdleSeconds counts from this
                // time.
                lastActivity = System.currentTimeMillis();
            }
        }
        
        // The main loop has ended.
        finished = false;
    }

    /**
     * Returns the first variable binding, or null. It is also null when i() is true, or when
     * context.c() is null or differs from context.b() ignoring case.
     */
    private static W sendProbe(K context, n oid, int[] timeout) throws IOException, G {
        z pdu = new z(context);
         
        pdu.a(oid);
        pdu.a(timeout);
        pdu.a();

        pdu.j();
        String engineId;
                
        if (pdu.i() || (engineId = context.c()) == null ||
        	!engineId.equalsIgnoreCase(context.b()))
        	return null;
        W[] varBinds = pdu.e();
        if (varBinds != null && varBinds.length > 0)
    		return varBinds[0];
        return null;
    }
    
    /**
     * Called at the end of the previous discovery, by {@link #run}. Checks the dschedule table
     * for the next row that is not dormant to be scheduled, and loads the value of its
     * row_id and its four octets into member variables.
     */
    private void initialiseRun() {
        // Cleared first, so an early return leaves no range active.
        currentRowId = -1;
        
        // Dropping the session makes run() build a new session and worker for the new range.
        if (session != null) {
            session.reset();
            session = null;
        }
            
        if (!settings.isLicenceValid()) {
            log.info("Licence expired. Not starting discovery run.");
            return;
        }
        
        try {
            ResultSet rs = null;
            
            // The next non-dormant row after the completed one is chosen. If none follows, MIN
            // gives NULL, getInt returns 0, and the search wraps to the lowest row. For example,
            // with rows 3, 7 and 9 and row 9 completed, row 3 is chosen next.
            if ((rs = settings.getStatement().executeQuery("SELECT row_id FROM current_discovery WHERE complete='Y'")).next())
                currentRowId = rs.getInt(1);
            /*
             * As scheduled discoveries can be added at any time, we can't assume that the first scheduled scan is in the lowest free row_id of
             * the dschedule table...
             */
            if ((rs = settings.getStatement().executeQuery("select MIN(row_id) FROM dschedule WHERE schedule_type<>'N' AND row_id >" + 
            		currentRowId)).next())
                currentRowId = rs.getInt(1);
            // If there is none after the current one, wrap around to the first in the table
            if (currentRowId <= 0 && (rs = settings.getStatement().executeQuery("select MIN(row_id) FROM dschedule WHERE schedule_type<>'N'")).next())
                currentRowId = rs.getInt(1);

            // All rows are reset and current_discovery is emptied before one range is started, so
            // at most one row is running.
            settings.getStatement().executeUpdate("UPDATE dschedule SET running = 'N', current_octet_3=0");
            settings.getStatement().executeUpdate("DELETE FROM current_discovery");
            ResultSet rangeRs = null;
           
            // With no non-dormant row, current_discovery stays empty and the next pass calls this
            // method again.
            if (currentRowId > 0 && (rangeRs = settings.getStatement().executeQuery("SELECT row_id,range_name,snmp_level,octet0,octet1,octet2,start_octet_3,end_octet_3,schedule_type FROM dschedule WHERE row_id = "+currentRowId)).next()) {
                currentRowId = rangeRs.getInt(1);
                rangeName = rangeRs.getString(2);
                if (rangeName != null)
                    rangeName = rangeName.trim();
                snmpLevel = rangeRs.getInt(3);
                 
                ipOctets[0] = (short)rangeRs.getInt(4);
                ipOctets[1] = (short)rangeRs.getInt(5);
                ipOctets[2] = (short)rangeRs.getInt(6);
                ipOctets[3] = (short)rangeRs.getInt(7);
                endOctet = (short)rangeRs.getInt(8);
                // The scan starts at start_octet_3.
                currentOctet = ipOctets[3];

                String type = rangeRs.getString(9);
                scheduleType = type != null && type.length() > 0 ? type.toUpperCase().charAt(0) : 'R';
                try {
                    settings.getStatement().executeUpdate("INSERT INTO current_discovery(row_id,range_name,octet_3,complete)VALUES("+
                    		currentRowId+",'"+escapeSql(rangeName)+"',"+ipOctets[3]+",'N')");
                } catch (Exception e) {
                	log.error("Failed to insert into current_discovery", e);
                }
                    
                lastUpdated = new GregorianCalendar();
                settings.getStatement().executeUpdate("UPDATE dschedule SET running = 'Y',last_updated = '" +
                		LicenceManager.formatCalendar(lastUpdated) + "', current_octet_3 = " +
                		ipOctets[3] + " WHERE row_id = "+currentRowId);
                if (MonitorUtils.debugLevel > 0)
                    MonitorUtils.logMessage(settings, "DS", "Starting scan of discovery range " + rangeName + ": " + ipOctets[0] +"." + 
                    		ipOctets[1]+"."+ipOctets[2]+"."+ipOctets[3]+" -> ."+endOctet+", type "+scheduleType);
            } 
        } catch (Exception e) {
        	log.error("Error initialising discovery run", e);
        }
    }

    /**
     * Doubles single quotes so that a value can be embedded in an SQL string literal.
     */
    private static String escapeSql(String value) {
        // For example, it's becomes it''s. A null value stays null, and concatenation turns it
        // into the text null.
        return value == null ? null : value.replace("'", "''");
    }
     
    /**
     * Flags the scheduler as shut down, thus stopping the main processing loop,
     * releases the SNMP session and closes the settings connection.
     */
    public final void shutdown() {
    	int secs = 0;
    	
        // Wait 11 seconds for the loop to stop before releasing the session
        try {
        	// The loop reads this only at the top of a pass, after its sleep.
        	running = false;
        	// Thread.sleep pauses the calling thread for a fixed 11 seconds, whether or not the
        	// loop has already ended.
        	while (secs < 11) {
	            try {
	            	++secs;
	                sleep(1000L);
	            } catch (Exception etc) {}   
        	}
            // A null session throws here. The exception is caught, and the connection is still
            // closed.
            session.reset();
            session = null;
        } catch (Exception testIsm) {}  
        
        if (settings != null) 
            settings.closeConnection();
    }
 
    /**
     * Whether the scheduler loop is running.
     * @return Boolean value of member variable.
     */
    public final boolean isRunning() {
        return running;
    }
 
    /**
     * Always false.
     * @return false
     */
    public final boolean isPaused() {
        return false;
    }
  
    /**
     * Returns the amount of time that the discovery scheduler has been running idle
     * for
     * @return Number of seconds since some activity took place by the discovery
     * scheduler.
     */
    public final long getIdleSeconds() {
        // Integer division truncates, so 2999 ms gives 2.
        return (System.currentTimeMillis()-lastActivity)/1000;
    }
    
    /**
     * Returns the identifier of the current discovery range
     * @return Member variable value
     */
    public final int getCurrentRowId() {
        return currentRowId;
    }

    /**
     * Returns the alphabetical identifier of the current discovery range
     * @return Member variable value
     */
    public final String getRangeName() {
        return rangeName;
    }
  
    /**
     * Returns the current IP address in dotted form.
     * @return Member variable value, or "None"
     */
    public final String getCurrentIp() {
        if (ipOctets == null)
            return "None";
        return "" + ipOctets[0] + "." + ipOctets[1] + "."+ipOctets[2]+"."+ipOctets[3];
    }
     
    /**
     * Converts an array of IPv4 address octets into an array of bytes
     * @param ipOctets Original array of short integer values
     * @return An array of native primitive byte values.
     */
    private static byte[] toBytes(short ipOctets[]) {
        byte[] converted = new byte[ipOctets.length];
        
        for (int i = 0; i < ipOctets.length; ++i) {
            if (ipOctets[i] < 0 && ipOctets[i] >= 256)
                return null;
            // The cast keeps the low 8 bits, so 200 becomes -56, which InetAddress reads as 200.
            converted[i] = (byte)ipOctets[i];
        }
        return converted;
    }
    
    /**
     * Checks whether an array holds a usable IPv4 address: at least four octets, each in
     * the range 0-255, and not in the 127.x.x.x range.
     * 
     * @param o An IPv4 address as an array of octets.
     * @return True if the address is usable.
     */
    private static boolean isValidAddress(final short[] o) {
        if (o.length < 4)
            return false;
        // Loopback addresses are never scanned
        if (o[0] == 127)
            return false;
        if ((o[0] < 0 || o[0] > 255) || (o[1] < 0 || o[1] > 255) ||
            (o[2] < 0 || o[2] > 255) || (o[3] < 0 || o[3] > 255))
          return false;

        return true;   
    }
}
