/*
 * Serves as the shared base for per-device scanners. It holds the admin connector used for
 * queries, a separate LicenceManager used only for logging and a static poll delay that paces
 * devices. walkMib collects the variables under a parent OID through an SnmpSession, and sleepFor
 * tops up a device step so it lasts pollDelay.
 */
package com.bradano.snmp.monitor;

import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;
import com.bradano.snmp.VarBind;

public class LoopProcessor {
	
	/**
	 * Static, so every instance and subclass shares it; each constructor overwrites it from webinf
	 * with a floor of 10 ms.
	 */
	protected static long pollDelay=1000;
	
	protected LicenceManager adminConnector;
	private LicenceManager connector = null;
	
	private static final Logger logger = LoggerFactory.getLogger(LoopProcessor.class);
	
	public LoopProcessor(LicenceManager la) {
		this.connector=new LicenceManager();
		this.adminConnector=la;
		
		if(this.adminConnector == null) {
			this.logMessage("EmbeddedLoopProcessor admin connector is null");
			// Falls back to a fresh manager so later calls do not hit a null connector; a missing
			// statement is only logged.
			this.adminConnector = new LicenceManager();
		}
			
		if(this.adminConnector.getStatement() == null) {
			this.logMessage("EmbeddedLoopProcessor admin connector statement is null");
		}
		pollDelay=adminConnector.getWebinfInt("device_poll_delay",1000);
		if (pollDelay<10) pollDelay=10;
	}

	public static TreeSet walkMib(final long[] parentOid, MonitorDevice targetDevice, SnmpSession session) {
		int maxIter = 100;
		int iter = 0;
		uk.co.westhawk.snmp.c.n oid = new uk.co.westhawk.snmp.c.n(parentOid);
		uk.co.westhawk.snmp.c.n nextOid = new uk.co.westhawk.snmp.c.n(parentOid);
		TreeSet results = new TreeSet();
		try { 
			VarBind nextPdv = new VarBind(session.get(oid));
			
			// Makes at most 100 requests, stopping when the value is null, when the reply repeats
			// the previous OID (the parent OID on the first step) or when it leaves the parent
			// subtree.
			while( nextPdv.getVarBindValue() != null && iter < maxIter) {
				iter++;
				if(nextPdv.equalsOid(nextOid))
					break;
				if(!nextPdv.startsWith(oid))
					break; 
				results.add(nextPdv);
				nextOid = nextPdv.getOid();
				nextPdv = new VarBind(session.get(nextOid));
			}
		}
		catch(Exception ex) {
			logger.error("walkMIB", ex);
		}
		// The cap is logged when reached; the items gathered so far are returned in every case,
		// including after an exception.
		if(iter == maxIter) {
			logger.info("walkMIB for " + targetDevice.getDescription() + " bailed out after " + maxIter + " items at " + nextOid.toString());
		}
		return results;
	}
	
	private void logMessage(String alert) {
		MonitorUtils.logMonitorMessage(this.connector, alert);
	}

	public final void logEvent(String tabId, String alert) {
		MonitorUtils.logMessage(this.connector,tabId,alert);
	}
	
	public final void waitPollDelay() {
		sleepFor(0);
	}

	public static void sleepFor(long elapsed) {
		if(elapsed < 0)
			elapsed = 0; 
		// e.g. pollDelay 850 and elapsed 300 sleep 550 ms; an elapsed time at or above 850 skips
		// the sleep, and a negative elapsed counts as 0.
		if(((pollDelay-elapsed) > 0)) {
			try {
				Thread.sleep(pollDelay - elapsed);
			}
			catch (InterruptedException iex) {
				// Restores the interrupt flag and cuts the sleep short.
				Thread.currentThread().interrupt();
			}
		}		
	}
	
}
