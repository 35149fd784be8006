package com.bradano.snmp.monitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;

/**
 * The thread scans until it is interrupted. Otherwise only an exception that escapes the inner handling ends it, through the
 * outer catch.
 */
public class AssetDataMonitor extends BaseMonitor implements Runnable {
	private final static Logger logger = LoggerFactory.getLogger(AssetDataMonitor.class);
	private int loopCount = 0;

	public AssetDataMonitor(LicenceManager connector) {
		super(connector);
	}

	@Override
	public void run() {
		logWithCategory("SU", "AD INFO 37: Starting asset data monitoring loop");

		try {
			AssetDataLoopProcessor loopProc = new AssetDataLoopProcessor(connector);

			while (!Thread.currentThread().isInterrupted()) {
				final long startTime = System.currentTimeMillis();
				// Without a statement the scan is skipped, but the schedule still runs and the
				// next attempt waits as usual.
				if (connector.getStatement() == null) {
					logger.error("AD ERROR 43: Unable to connect to database. Skipping asset data monitoring loop.");
				} else {

					// Read settings before each scan starts.
					MonitorUtils.applySnmpSettings(connector);

					if (MonitorUtils.debugLevel > 0) {
						logMonitor("AD INFO 47: Starting asset data monitor scan.");
					}

					try {
						// perform one asset data loop
						loopProc.processLoop(loopCount++);

						if (MonitorUtils.debugLevel > 1) {
							logMonitor("AD INFO 52: Asset data scan completed in " + LicenceManager.formatHoursMinutesSeconds(System.currentTimeMillis() - startTime));
						}

					} catch (Exception e) {
						// Ensure no exceptions in processing a loop propagate up to the thread level and cause this thread
						// to terminate. Log as much information as possible.
						logMonitor("AD WARNING 55: Exception in asset data scan " + e.toString() + " " + (e.getStackTrace().length >= 2 ? e.getStackTrace()[0] + " " + e.getStackTrace()[1] : ""));
					}
				}

				final long finishTime = System.currentTimeMillis();

				// Wait until it is time to start the next scan.
				// Apply schedule parameters that may have been read in loop:
				setSchedule(connector.getWebinfInt("asset_data_check_interval", 1440 /*mins*/), connector.getWebinfInt("asset_data_check_out_hours_interval", 1440), connector.getWebinfInt("asset_data_check_start_offset", 12));

				// A negative value means the scheduled start has already passed, so the loop
				// starts again with no wait.
				long nextRun = computeNextRun(startTime, finishTime);

				if (nextRun >= 0) {
					if (MonitorUtils.debugLevel > 0)
						logMonitor("AD INFO 70: Next asset data monitoring scan scheduled to run in " + LicenceManager.formatHoursMinutesSeconds(nextRun));
					waitUpTo(nextRun);

				} else {
					// Missed the scheduled time, so start the next scan straight away
					if (MonitorUtils.debugLevel > 0)
						logMonitor("AD INFO 75: the asset data loop interval is set to " + checkInterval + " but it is actually taking " + ((finishTime - startTime) / 60000) + " minutes");

				}
			}
		} catch (Exception e) {
			// Log and exit
			logger.error("Asset data monitor run threw exception", e);
			logMonitor("AD ERROR 82 (stack trace in logfiles): " + e.getMessage());
		}
	}
}
