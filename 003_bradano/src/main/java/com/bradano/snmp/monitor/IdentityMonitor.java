package com.bradano.snmp.monitor;

import com.bradano.LogUtil;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;

/**
 * Handles checking whether devices have changed.
 * Runs the device check loop and informs the support centre when it changes.
 */
public final class IdentityMonitor extends BaseMonitor implements Runnable {

    /**
     * Created once at the start of run and reused for every pass.
     */
    private DeviceIdentityChecker identityChecker;

    /**
     * Class to check whether monitored devices are still contactable and have not changed.
     * Interval defined by the settings device_check_interval, device_check_out_hours_interval and device_check_start_offset
     */
    public IdentityMonitor(LicenceManager l) {
        super(l);
    }

    @Override
    public final void run() {
        logWithCategory("SU", "IDM INFO 42: Starting identity monitor loop");
        long lastRuntime = 0l;
        try {
            identityChecker = new DeviceIdentityChecker(connector);
            do {
                try {
                    // Taken at the start of each pass, so the interval is measured from start to
                    // start and includes scan time.
                    lastRuntime = System.currentTimeMillis();
                    // Without a statement the scan is skipped but the next run is still scheduled.
                    if (connector.getStatement() == null) {
                        LogUtil.getLogger().error("IDM ERROR: Unable to connect to database. Skipping identity monitor loop.");
                    } else {
                        //Set SNMP parameters that affect all SNMP communication
                        MonitorUtils.applySnmpSettings(connector);

                        //run the contact and identity check loop
                        if (MonitorUtils.debugLevel > 0) {
                            logMonitor("IDM INFO 130: Starting identity monitoring scan");
                        }
                        // scan all monitored devices
                        try {
                            identityChecker.syncMonitorList();
                            if (MonitorUtils.debugLevel > 1) {
                                logMonitor("IDM INFO: Identity scan completed in " + LicenceManager.formatHoursMinutesSeconds(System.currentTimeMillis() - lastRuntime));
                            }
                        } catch (Exception de) {
                            //continue on even if the ID scan fails
                            logMonitor("IDM WARNING 130: Exception in device identification scan " + de.toString() + " " + (de.getStackTrace().length >= 2 ? (de.getStackTrace()[0] + " " + de.getStackTrace()[1]) : ""));
                        }
                    }
                } catch (Exception e) {
                    LogUtil.logError(e);
                    logMonitor("IDM WARNING 140: " + e.toString());
                }
                // Schedule settings are reread every pass, so edits apply from the next wait;
                // defaults are 10, 60 and 0.
                long now = System.currentTimeMillis();
                //reload parameters each time round for manual change
                setSchedule(connector.getWebinfInt("device_check_interval", 10),
                        connector.getWebinfInt("device_check_out_hours_interval", 60), connector.getWebinfInt("device_check_start_offset", 0));
                long waitFor = computeNextRun(lastRuntime, now);
                // A negative wait means the pass overran its interval; the next pass starts at
                // once and only a log line is written.
                if (waitFor >= 0) {
                    if (MonitorUtils.debugLevel > 0) {
                        logMonitor("IDM INFO 97: Next identity monitoring scan scheduled to run in " + LicenceManager.formatHoursMinutesSeconds(waitFor));
                    }
                    waitUpTo(waitFor);
                } else if (MonitorUtils.debugLevel > 0) {
                    logMonitor("IDM INFO 150: the identity loop interval is set to " + checkInterval + " but it is actually taking " + ((now - lastRuntime) / 60000) + " minutes");
                }
            } while (!finished);
        } catch (Exception e) {
            LogUtil.logError(e);
            logMonitor("IDM ERROR 150 (stack trace in logfiles): " + e.getMessage());
        } finally {
            // Set in finally so the flag shows the stop even after an unexpected exception.
            finished = true;
            logMonitor("IDM INFO 160: Identity monitor has stopped, may be normal shutdown.");
        }
    }
}
