/*
 * Runs the consumable-level loop. The constructor first performs up to two one-off cleanups of
 * toner_monitor, each gated by a webinf flag that is deleted afterwards. run then repeatedly calls
 * ConsumableMonitor.gatherItemLevels, periodically purges superseded archived rows and sleeps
 * according to BaseMonitor's schedule. A scan failure is logged and the loop continues, while an
 * escaping exception stops the thread; a negative computed interval is logged as an overrun
 * instead of being slept.
 */
package com.bradano.snmp.monitor;

import com.bradano.LogUtil;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumableMonitor2 extends BaseMonitor implements Runnable {

	private ConsumableMonitor consumableScanner = null;
	private int loopCount=0;
	private static final Logger logger = LoggerFactory.getLogger(ConsumableMonitor2.class);

	public ConsumableMonitor2(LicenceManager la) {
		super(la);
		
		//archive the consumable records of Samsung devices with duplicate supply descs
		String cleanupFlag = la.getWebinfParam("bz534_samsung_cleanup", null);
		// The flag is compared case-insensitively, so "y" also triggers the cleanup.
		if((cleanupFlag != null) && "Y".equalsIgnoreCase(cleanupFlag)) {
			logger.info("BZ 534: Validating Samsung consumable records...");
			Set<Integer> affectedDevices = new HashSet<Integer>();
			
			//query the active supply descriptions of each Samsung device
			final String sql = "SELECT DISTINCT tm.internal_id, tm.toner_number, tm.toner FROM toner_monitor tm LEFT JOIN device_list d ON tm.internal_id = d.internal_id WHERE d.man_id = 9 AND tm.is_archived = 'N' ORDER BY tm.internal_id, tm.toner_number";
			// Only rows of devices with man_id 9 are read, ordered by internal_id, so one
			// description set can serve one device at a time and be cleared when the id changes.
			try(ResultSet rs = la.getStatement().executeQuery(sql)) {
				int currentInternalId = -1;
				Set<String> descriptions = new HashSet<String>();
				while(rs.next()) {					
					int internalId = rs.getInt(1);
					// -1 means no row has been seen yet.
					if(currentInternalId < 0) {
						currentInternalId = internalId; //initial set
					}
					if(internalId != currentInternalId) {
						//tidy up from previous device
						descriptions.clear();
						currentInternalId = internalId;
					}
					
					// Duplicates are judged on the string that ConsumableMonitor.normalizeSerial
					// returns for the toner column, not on the raw value.
					String desc = ConsumableMonitor.normalizeSerial(rs.getString(3));
					// Because DISTINCT covers toner_number too, two slots of one device whose
					// normalized toner strings match count as a duplicate.
					if(descriptions.contains(desc)) {
						logger.info("BZ 534: Found a duplicate supply description " + desc + " for Samsung device " + internalId + ". Archiving current consumable records for this device.");
						// affectedDevices is a Set, so a device with several duplicates is
						// archived only once.
						affectedDevices.add(internalId);
					}
					else
						descriptions.add(desc);					
				}
			}
			catch(Exception e) {
				logger.error("Error querying for duplicate Samsung supply descs", e);
			}
			
			if(affectedDevices.isEmpty()) {
				logger.info("BZ 534: No affected devices found.");
			}
			else {
				for(Integer id : affectedDevices) {
					try {
						// Archives every active row of the device, not just the duplicated slots;
						// a failure for one device is logged and the rest continue.
						int updated = la.getStatement().executeUpdate("UPDATE toner_monitor SET is_archived='Y' WHERE internal_id = " + id + " AND is_archived = 'N'");
						logger.info("BZ 534: " + updated + " toner_monitor records archived for Samsung device {}", id);
					}
					catch (Exception e) {
						logger.warn("BZ 534: Failed to archive toner_monitor rows for Samsung device {}", id, e);
					}					
				}
			}
			
			//run this cleanup only once
			la.deleteWebinfParam("bz534_samsung_cleanup");
		}
		
		// Archive the active HPITON* toner_monitor records, once.
		if("Y".equalsIgnoreCase(la.getWebinfParam("ins1466_hpiton_cleanup", null))) {
			// For each active row matching the LIKE pattern, archiveTonerRecord receives record_id
			// first and internal_id second.
			try(ResultSet rs = la.getStatement().executeQuery("SELECT DISTINCT internal_id, record_id FROM toner_monitor WHERE is_archived = 'N' AND toner LIKE 'HPITON%'")) {
				while(rs.next()) {
					ConsumableMonitor.archiveTonerRecord(rs.getInt(2), rs.getInt(1));
				}
				// Runs after the loop, so every matched row is passed to archiveTonerRecord while
				// it is still active.
				int archived = la.getStatement().executeUpdate("UPDATE toner_monitor SET is_archived='Y' WHERE is_archived='N' AND toner LIKE 'HPITON%'");
				if(archived > 0) {
					logger.info("INS-1466: Archived {} HPITON toner_monitor records", archived);
				}
			}
			catch(Exception e) {
				logger.warn("INS-1466: Failed to archive toner_monitor rows for HPITON items", e);
			}
			// Deleted outside the try, so the cleanup is not retried even when it failed.
			la.deleteWebinfParam("ins1466_hpiton_cleanup");
		}
	}

	public void run() {
		logWithCategory("SU","IM INFO 57: Starting consumable monitoring loop");
		long currentTime=0;
		try {
			// Built once and reused across passes.
			consumableScanner = new ConsumableMonitor(connector);
			do {
				loopCount++;
				try {
					currentTime=System.currentTimeMillis();
					if (connector.getStatement()==null) {
						logger.error("IM ERROR: Unable to connect to database. Skipping consumable monitoring loop.");
					} else {
						MonitorUtils.applySnmpSettings(connector);

						if (MonitorUtils.debugLevel>0) {
							logMonitor("IM INFO 170: Starting consumable monitoring scan");
						}
						try {
							consumableScanner.gatherItemLevels();
							if (MonitorUtils.debugLevel>1) {
								logMonitor("IM INFO: Consumable scan completed in "+
										LicenceManager.formatHoursMinutesSeconds(System.currentTimeMillis()-currentTime));
							} 
						} catch (Exception e) {
							logMonitor("IM WARNING 170: Exception in consumable scan "+e.toString()+
									" "+(e.getStackTrace().length>=2?e.getStackTrace()[0]+" "+e.getStackTrace()[1]:""));
						}
					}
				} catch (Exception ex) {
					LogUtil.logError(ex);
					logMonitor("IM FAILURE 170 (stack trace in logfiles): "+ex.toString());
				}
				// loopCount starts at 0 and is incremented first, so the purge runs on passes 1,
				// 65, 129 and so on. For each internal_id and toner_number it keeps only the
				// archived row with the highest record_id and leaves active rows untouched.
				if (loopCount%64==1)   try {
					// every few loops, delete records marked archived Y where there are other records for the same
					// item with a greater record_id, also marked archived Y
					int n=connector.getStatement().executeUpdate(
							"DELETE FROM toner_monitor tm1 "+
									"WHERE tm1.is_archived='Y' "+
									"AND EXISTS ( "+
									" SELECT 1 FROM toner_monitor tm2 "+
									"WHERE tm2.internal_id=tm1.internal_id "+
									"AND tm2.toner_number=tm1.toner_number "+
									" AND tm2.is_archived='Y' "+
									"AND tm2.record_id>tm1.record_id"+
									")"
							);
					if (n>0 && MonitorUtils.debugLevel>0) logMonitor("IM INFO: Purged "+n+" archived toner_monitor records");
				} catch (Exception e) {
					logger.error("Error deleting archived toner_monitor records", e);
				}

				// inter-loop delay
				long endTime=System.currentTimeMillis();
				//are we in working hours?
				setSchedule(connector.getWebinfInt("toner_check_interval",60),
							connector.getWebinfInt("toner_check_out_hours_interval",240),
							connector.getWebinfInt("toner_check_start_offset", 6));

				// The defaults are 60 minutes in hours, 240 out of hours and a 6-minute start
				// offset.
				long sleepInterval=computeNextRun(currentTime, endTime);
				// A negative value means the pass outlasted the interval, so there is no sleep and
				// the next pass starts at once.
				if (sleepInterval>=0) {
					if (MonitorUtils.debugLevel>0) {
						logMonitor("IM INFO 111: Next consumable monitoring loop scheduled to run in "+
								LicenceManager.formatHoursMinutesSeconds(sleepInterval));
					}
					waitUpTo(sleepInterval);
				} else {
					if (MonitorUtils.debugLevel>0) {
						// The overrun is reported in whole minutes by integer division.
						logMonitor("IM INFO 320: the consumable loop interval is set to "+checkInterval+
								" but it is actually taking "+((endTime-currentTime)/60000)+" minutes");
					}
				}
			} while (!finished);
		} catch (Exception ex) {
			LogUtil.logError(ex);
			logMonitor("IM ERROR 330: (stack trace in logfiles) Toner monitor stopped, needs restart: "+ex.getMessage());
		} finally {
			// Set in finally, so isFinished reports true however the loop exits.
			finished=true;
			logMonitor("IM INFO 135: Item monitor process stopped, may be under control.");
		}
	}
}
