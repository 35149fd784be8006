/*
 * Runs the alert-check loop on its own thread. Each pass hands the database connector to an
 * AlertScanner, purges alerts flagged deleted, rereads the schedule settings and sleeps for the
 * time BaseMonitor.computeNextRun derives. A failure inside one pass is logged and the loop goes
 * on. An exception that escapes the loop ends the thread and marks it finished.
 */
package com.bradano.snmp.monitor;

import com.bradano.LogUtil;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;

import java.util.GregorianCalendar;

public final class AlertMonitor extends BaseMonitor implements Runnable {
	
	private AlertScanner alertScanner;
	
	public AlertMonitor(LicenceManager la) {
		super(la);
	}

	public final void run() {
		long currentTime=0;
		logWithCategory("SU","AM INFO 52: Starting alert monitoring loop");
		try {
			// The scanner and its processor are built once and reused for every pass; an exception
			// here skips the loop entirely and lands in the outer handler.
			alertScanner=new AlertScanner(connector, new AlertProcessor(connector));
			do {
				try {
					currentTime=System.currentTimeMillis();
					// With no statement the scan is skipped, but the housekeeping delete below
					// still runs, and its own failure is caught separately.
					if (connector.getStatement()==null) {
						LogUtil.getLogger().error("AM ERROR: Unable to connect to database. Skipping alert monitoring loop.");
					} else {
						MonitorUtils.applySnmpSettings(connector);

						if (MonitorUtils.debugLevel>0) {
							logMonitor("AM INFO 90: Starting alert monitoring scan");
						}
						try {
							isInWorkingHours(new GregorianCalendar());
							alertScanner.processAlerts();
							if (MonitorUtils.debugLevel>1) {
								logMonitor("AM INFO: Alert scan completed in "+
										LicenceManager.formatHoursMinutesSeconds(System.currentTimeMillis()-currentTime));
							} 
						} catch (Exception e) {
							// Only the exception text and its first two stack frames are logged,
							// so one failing scan does not stop the loop.
							logMonitor("AM WARNING 110: Exception in alert scan "+e.toString()+
									" "+(e.getStackTrace().length>=2?e.getStackTrace()[0]+" "+e.getStackTrace()[1]:""));
						}
					}
				} catch (Exception ex) {
					LogUtil.logError(ex);
					logMonitor("AM WARNING 110: "+ex.toString());
				}
				
				// routine housekeeping
				try {
					// Runs on every pass, whether or not the scan above succeeded.
					connector.getStatement().executeUpdate("DELETE FROM alerts WHERE deleted = 'Y'");
                } catch (Exception e) {
                        LogUtil.logError(e);
                }
				long endTime=System.currentTimeMillis();
				//are we in working hours?

				setSchedule(connector.getWebinfInt("alert_check_interval", 3),
							connector.getWebinfInt("alert_check_out_hours_interval",15),
							connector.getWebinfInt("alert_check_start_offset", 0));
				// The settings are reread on every pass, so a changed interval takes effect after
				// the current sleep; the defaults are 3 minutes, 15 out of hours and offset 0.
				// When a pass outlasts the interval the result is negative, and waitUpTo then
				// returns at once.
				long sleepInterval = computeNextRun(currentTime, endTime);
				waitUpTo(sleepInterval);
			} while (!finished);
		} catch (Exception ex) {
			LogUtil.logError(ex);
			logMonitor("AM FAILURE 320 (stack trace in log files): "+ex.getMessage());
			if (ex.getStackTrace().length>=2)
				logMonitor(ex.getStackTrace()[0]+" "+ex.getStackTrace()[1]);			
		} finally {
			// Set in finally, so isFinished reports true however the loop exits.
			finished=true;
			logMonitor("AM WARNING 280: The alert monitor has stopped due to an untrapped condition.");
		}
	}
}
