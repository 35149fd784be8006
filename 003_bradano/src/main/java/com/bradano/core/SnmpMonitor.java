package com.bradano.core;

import com.bradano.LogUtil;
import com.bradano.snmp.monitor.AlertMonitor;
import com.bradano.snmp.monitor.AssetDataMonitor;
import com.bradano.snmp.monitor.BaseMonitor;
import com.bradano.snmp.monitor.ConsumableMonitor2;
import com.bradano.snmp.monitor.CountMonitor;
import com.bradano.snmp.monitor.IdentityMonitor;
import com.bradano.snmp.monitor.MediaMonitorLoop;

import java.util.GregorianCalendar;

/**
 * Starts the six monitor loops, each on its own thread and LicenceManager, then keeps the
 * working-hours settings current and runs the daily database backup.
 */
public final class SnmpMonitor extends Thread {

    public static Thread discoveryThread = null;
    public static Thread pointDiscoveryThread = null;

    private static final String[] NAMES = { "Count", "Alert", "Asset", "Identity", "Media", "Consumable" };

    private final BaseMonitor[] monitors = new BaseMonitor[NAMES.length];
    private final Thread[] threads = new Thread[NAMES.length];

    public SnmpMonitor() {
        super("SNMP Monitor");
    }

    @Override
    public void run() {
        final LicenceManager settings = new LicenceManager();
        loadWorkingHours(settings);
        monitors[0] = new CountMonitor(new LicenceManager());
        monitors[1] = new AlertMonitor(new LicenceManager());
        monitors[2] = new AssetDataMonitor(new LicenceManager());
        monitors[3] = new IdentityMonitor(new LicenceManager());
        monitors[4] = new MediaMonitorLoop(new LicenceManager());
        monitors[5] = new ConsumableMonitor2(new LicenceManager());
        for (int i = 0; i < monitors.length; i++) {
            threads[i] = new Thread(monitors[i], NAMES[i] + " Monitor");
            threads[i].start();
        }
        int backupDay = new GregorianCalendar().get(GregorianCalendar.DAY_OF_YEAR);
        while (!isInterrupted()) {
            BaseMonitor.waitUpTo(60000);
            try {
                loadWorkingHours(settings);
                final int today = new GregorianCalendar().get(GregorianCalendar.DAY_OF_YEAR);
                if (today != backupDay) {
                    backupDay = today;
                    settings.runDailyBackup();
                }
            } catch (Exception e) {
                LogUtil.logError(e);
            }
        }
    }

    /** device_monitor_start/stop are hhmm; critical_days is the Monday-first day mask. */
    public static void loadWorkingHours(LicenceManager settings) {
        final int start = settings.getWebinfInt("device_monitor_start", 800);
        final int stop = settings.getWebinfInt("device_monitor_stop", 1800);
        MonitorUtils.serialMaxLength = start / 100;
        MonitorUtils.serialMinChecks = start % 100;
        MonitorUtils.macMaxLength = stop / 100;
        MonitorUtils.hostnameMinChecks = stop % 100;
        MonitorUtils.unknownPrefix = settings.getWebinfParam("critical_days", "XXXXX--");
    }

    public String status() {
        final StringBuilder sb = new StringBuilder("monitor loops:");
        for (int i = 0; i < monitors.length; i++) {
            sb.append('\n').append(NAMES[i]).append(": ");
            if (monitors[i] == null) {
                sb.append("not started");
            } else {
                sb.append(monitors[i].isFinished() || !threads[i].isAlive() ? "stopped" : "running")
                  .append(", ").append(monitors[i].describeLastRun());
            }
        }
        return sb.toString();
    }
}
