/*
 * Runs page count scans repeatedly on a schedule until the inherited finished flag is set. Each
 * pass checks the shared database statement, applies SNMP settings, runs one CountPollLoop cycle
 * with a loop counter, then reloads the interval settings and waits for the computed next run. An
 * exception inside a scan is logged and the loop carries on. An exception anywhere else ends the
 * loop, and the finally block marks the monitor finished in both cases.
 */
package com.bradano.snmp.monitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;

/**
 * Runs the printer page count monitoring loop on the configured schedule.
 */
public class CountMonitor extends BaseMonitor implements Runnable {

	/**
	 * Created once per call to run() and reused for every cycle, so anything it keeps, such as its
	 * send times and reusable count task, carries over between cycles.
	 */
	private CountPollLoop pollLoop;
	private static final Logger log = LoggerFactory
			.getLogger(CountMonitor.class);

	public CountMonitor(LicenceManager context) {
		super(context);
	}

	/**
	 * Loops at the configured intervals until "finished" is set to "true".
	 */
	@Override
	public void run() {
		logWithCategory("SU", "CM INFO 83: Starting count monitor loop");
		// Stays 0 until the first pass with a database statement; on a pass without one it still
		// holds the previous scan's start time when computeNextRun is called.
		long start = 0;
		int loopCount = 0;

		try {
			// Create the poll loop using the shared context
			pollLoop = new CountPollLoop(connector);

			do {
				// With no statement the scan is skipped, but control still falls through to the
				// schedule refresh and wait below.
				if (connector.getStatement() == null) {
					log.error("CM ERROR: Unable to connect to database. "
							+ "Skipping count monitoring loop.");
				} else {
					MonitorUtils.applySnmpSettings(connector);
					start = System.currentTimeMillis();
					if (MonitorUtils.debugLevel > 0) {
						logMonitor("CM INFO 250: Starting count monitoring scan");
					}
					try {
						// Post-incremented only on passes that scan, so CountPollLoop's every-64
						// check counts scans rather than passes.
						pollLoop.runCycle(loopCount++);
						if (MonitorUtils.debugLevel > 1) {
							logMonitor("CM INFO: Count scan completed in " + LicenceManager.formatHoursMinutesSeconds(System.currentTimeMillis() - start));
						}
					} catch (Exception ex) {
						logMonitor("CM WARNING 270: "
								+ "Exception in page count scan (see logs)"
								+ " : " + ex.toString());
						log.error("ECM.run", ex);
					}

				}
				// Wait until the next scheduled run, if it is not already overdue.
				long now = System.currentTimeMillis();
				// Refresh the schedule from configuration
				setSchedule(connector.getWebinfInt("count_check_interval", 20),
				connector.getWebinfInt("count_check_out_hours_interval",240),
				connector.getWebinfInt("count_check_start_offset", 5));
				// A negative value means the scan overran the interval; the wait is then skipped
				// and the next pass starts at once.
				long oneStay = computeNextRun(start, now);
				if (oneStay >= 0) {
					if (MonitorUtils.debugLevel > 0) {
						logMonitor("CM INFO 510: Next count monitoring loop scheduled to run in "
								+ LicenceManager.formatHoursMinutesSeconds(oneStay));
					}
					waitUpTo(oneStay);
				} else {
					if (MonitorUtils.debugLevel > 0) {
						logMonitor("CM INFO 510: the count loop interval is set to "
								+ checkInterval
								+ " but it is actually taking "
								+ ((now - start) / (1000 * 60)) + " minutes");
					}
				}
			} while (!finished);

		} catch (Exception ex) {
			log.error("ECM.run", ex);
			logMonitor("CM FAILURE 550 (stack trace in logfiles): "
					+ ex.getMessage());
		} finally {
			// Any exit, including an unexpected exception, leaves finished true, so nothing in
			// this method restarts the loop.
			finished = true;
			logMonitor("CM WARNING 560: "
					+ "Count monitor has stopped, may be normal shutdown.");
		}
	}
}
