/*
 * Runs the media scan forever on its own thread. Each pass checks the database connection, applies
 * SNMP settings and runs MediaLoopProcessor.scanDevices. It then rereads the interval settings and
 * waits for the time computeNextRun returns. One processor is created per run call and reused for
 * every pass; any exception that escapes the loop ends the thread.
 */
package com.bradano.snmp.monitor;

import com.bradano.LogUtil;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;

/**
 * Loop that periodically runs the media monitoring scan.
 */
public final class MediaMonitorLoop extends BaseMonitor implements Runnable
{
    private MediaLoopProcessor mediaProcessor = null;
    /**
     * Incremented before each scanDevices call, so scans that throw are counted too.
     */
    private int scanCount = 0;

    public MediaMonitorLoop(LicenceManager ekmConnector)
    {
        super(ekmConnector);
    }

    @Override
    public final void run()
    {
        long loopStart, loopStop;
        long sleepTime;
        String message;

        logWithCategory("SU", "MM INFO 70: Starting media monitoring loop");
        try
        {
            mediaProcessor = new MediaLoopProcessor(connector);

            while (true)
            {
                loopStart = System.currentTimeMillis();
                /* Make sure we have a database connection before loading devices. */
                if (connector.getStatement() == null)
                {
                    // With no connection the scan is skipped, but the scheduling below still runs,
                    // so the loop waits before trying again.
                    LogUtil.getLogger().error("MM ERROR: Unable to connect to database. Skipping media monitoring loop.");
                }
                else
                {
                    // Settings are applied before every scan, so changes take effect on the next
                    // pass without a restart.
                    MonitorUtils.applySnmpSettings(connector);
                    if (MonitorUtils.debugLevel > 0)
                    {
                        logMonitor("MM INFO 93: Starting media monitor scan.");
                    }

                    try
                    {
                        scanCount++;
                        // Exceptions from the scan are caught just below and logged with the first
                        // two stack frames, so the loop carries on.
                        mediaProcessor.scanDevices();

                        if (MonitorUtils.debugLevel > 1)
                        {
                            message = "MM INFO: Media scan completed in ";
                            message += LicenceManager.formatHoursMinutesSeconds(
                                    System.currentTimeMillis() - loopStart);
                            logMonitor(message);
                        }

                    }
                    catch (Exception e)
                    {
                        message = "MM WARNING 200: Exception in media scan " + e.toString() + " ";

                        if (e.getStackTrace().length >= 2)
                        {
                            message += e.getStackTrace()[0] + " " + e.getStackTrace()[1];
                        }
                        logMonitor(message);
                    }
                }
                loopStop = System.currentTimeMillis();

                // Time until next run
                setSchedule(connector.getWebinfInt("media_check_interval", 480),
                        connector.getWebinfInt("media_check_out_hours_interval", 480),
                        connector.getWebinfInt("media_check_start_offset", 8));
                // A negative result means the scan overran its interval; the loop then starts the
                // next pass at once without waiting.
                sleepTime = computeNextRun(loopStart, loopStop);

                if (sleepTime >= 0)
                {
                    if (MonitorUtils.debugLevel > 0)
                    {
                        logMonitor("MM INFO 97: Next media monitoring scan scheduled to run in " +
                                LicenceManager.formatHoursMinutesSeconds(sleepTime));
                    }
                    waitUpTo(sleepTime);
                }
                else
                {
                    if (MonitorUtils.debugLevel > 0)
                    {
                        message = "MM INFO 150: the media loop interval is set to " + checkInterval +
                                " but it is actually taking ";

                        // Provide some simple information about how long it is really taking
                        sleepTime = (loopStop - loopStart) / 60000;
                        message += sleepTime + " minutes";
                        logMonitor(message);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Reached only when something outside the inner catch throws; the while loop is then
            // left and media monitoring stops.
            LogUtil.logError(e);
            logMonitor("MM ERROR 141 (stack trace in logfiles): " + e.getMessage());
        }
    }
}
