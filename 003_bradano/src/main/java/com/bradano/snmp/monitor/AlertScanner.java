/*
 * Scans every monitored device for alerts once per call. processAlerts refreshes shared messaging
 * flags in MonitorUtils and opens one SnmpSession for the whole scan. processDevices then walks
 * the device ids, claiming each with MonitorUtils.setDeviceAvailable, passing it to the
 * AlertProcessor and releasing it. Devices that cannot be claimed get one retry after the first
 * pass, and the static pollDelay from LoopProcessor paces each device step.
 */
package com.bradano.snmp.monitor;

import com.bradano.LogUtil;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * runs the alert checks for each monitored device
 */
public final class AlertScanner extends LoopProcessor {
	
	private AlertProcessor deviceAlertChecker = null;
	private SnmpSession snmpSession = null;
	
	public AlertScanner(LicenceManager la, AlertProcessor deviceAlertChecker) {
		super(la);
		this.deviceAlertChecker = deviceAlertChecker;
	}
		
	public final void processAlerts() {
		// The flags written here are static and shared with other monitors; this method only ever
		// sets debugEnabled and verboseEnabled to true and never clears them.
		MonitorUtils.monitorEnabled=adminConnector.getWebinfBoolean("xmpp_alerts",true);
        //xmpp alerts are off - check the alert destinations
        if(!MonitorUtils.monitorEnabled) {
        	MonitorUtils.lastStatus=adminConnector.getWebinfParam("im_alertdest",null);
    		// indexOf > 0 requires an '@' that is not the first character, e.g. "ops@host" passes
    		// but "@host" does not.
    		if(MonitorUtils.lastStatus != null && MonitorUtils.lastStatus.indexOf('@') > 0) {
    			MonitorUtils.debugEnabled = true;
    		}
    		MonitorUtils.lastError=adminConnector.getWebinfParam("im_consdest",null);
    		if(MonitorUtils.lastError != null && MonitorUtils.lastError.indexOf('@') > 0) {
    			MonitorUtils.verboseEnabled= true;
    		}
        }
		// A new session is opened for each scan and is reset and dropped in finally, even if
		// processing throws.
		snmpSession = new SnmpSession(adminConnector,false);
		
		try {	   		
			int count=processDevices();
			if (MonitorUtils.debugLevel>0) logEvent("ALP","INFO 130: Counted "+count+" device alerts.");		
		} catch (Exception ex) {
			LogUtil.logError(ex);
		} finally {
			snmpSession.reset();
			snmpSession=null;
		}
		if (MonitorUtils.debugLevel>2) logEvent("ALP","INFO 140: ended alert processing scan at " + LicenceManager.currentLocalTimestamp());
	}
			
	private int processDevices() {
		int count=0;

		ArrayList<Integer> ids = new ArrayList<Integer>();
		ArrayList<Integer> deferreds = new ArrayList<Integer>();
		
		Statement statement = adminConnector.getStatement();
		ResultSet rs=null;
		try {
			// GROUP BY makes each id appear once even when monitor_list holds several rows for it.
			rs = statement.executeQuery("SELECT internal_id FROM monitor_list WHERE monitor_level <> 'X' GROUP BY internal_id ORDER BY internal_id");			
		    while (rs.next()) {
		    	ids.add(Integer.valueOf(rs.getInt(1)));
		    }			
		} catch (Exception ex) {
			LogUtil.logError(ex);
			// A failed query yields 0 and skips every device for this scan.
			return(0);
		}
		if (ids.isEmpty()) {
			if (MonitorUtils.debugLevel>0) logEvent("ALP","INFO 220: No devices to monitor");
		} else {
			if (MonitorUtils.debugLevel>0) logEvent("ALP","INFO 230: Monitoring "+ids.size()+" devices.");
			// Set the device poll delay to default unless this value is set differently in webinf
			pollDelay=adminConnector.getWebinfInt("device_poll_delay",1000);
			if (adminConnector.getWebinfBoolean("device_poll_delay_adaptive", true)) {
				// shorten the delay as the number of devices grows
				int adaptive=1000-(75*(ids.size()/50));
				if (adaptive<10) adaptive=10; // outer loop sleeps at least this long
				if (adaptive!=pollDelay) {
					pollDelay=adaptive;
					// Written back so the stored setting matches the adaptive value; pollDelay is
					// static, so this also changes the pace of every other LoopProcessor.
					adminConnector.setWebinfInt("device_poll_delay",(int)pollDelay);
				}
			}
			if (pollDelay<10) pollDelay=10;
			long time;
			try {
				while (!ids.isEmpty()) {
					Integer i = ids.remove(0);
					// A false return means the device could not be claimed with 'A', so it is
					// deferred rather than dropped.
					if (MonitorUtils.setDeviceAvailable(i.intValue(), statement,'A')) {
						time=System.currentTimeMillis();
						try {
							count+=deviceAlertChecker.processAlerts(i.intValue(), snmpSession);
						} finally {
							// Released in finally, so a throwing check never leaves the device
							// claimed.
							MonitorUtils.releaseDevice(i.intValue(), statement);
						}
						// Subtracting the check time makes the whole step, check plus sleep, last
						// about pollDelay.
						sleepFor(System.currentTimeMillis()-time);
					} else {
						deferreds.add(i);
					}
				}
				// devices that were busy get one more try
				while (!deferreds.isEmpty()) {
				    	// This is the second and last attempt; a device still unavailable here
				    	// waits for the next scan.
				    	Integer i = deferreds.remove(0);
				    	if (MonitorUtils.setDeviceAvailable(i.intValue(), statement,'A')) {
				    		time=System.currentTimeMillis();
				    		try {
				    			count+=deviceAlertChecker.processAlerts(i.intValue(), snmpSession);
				    		} finally {
				    			MonitorUtils.releaseDevice(i.intValue(), statement);
				    		}
				    		sleepFor(System.currentTimeMillis()-time);
				    	}
				}
			} catch (Exception ex) {
				// An exception aborts the remaining devices, but the count gathered so far is
				// still returned.
				LogUtil.logError(ex);
				logEvent("ALP", "Error 300: Alert checking FAILED due to: "+ex.toString());
			}
		}
		return(count);
	}
	
}
