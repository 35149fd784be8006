/*
 * The constructor reads the com.sun OperatingSystemMXBean load values once, discards them and
 * ignores any failure. scheduleSampling then starts periodic MemoryMonitor sampling through the
 * inherited start call, passing 0L and 60000L.
 */
package com.bradano.core;

import com.sun.management.OperatingSystemMXBean;
import com.bradano.e.scheduler.AbstractScheduler;

import java.lang.management.ManagementFactory;

public class CpuLoadMonitor extends AbstractScheduler {

    public CpuLoadMonitor() {
        // Call the load methods once so that their classes are loaded here
        try {
            // The instanceof check keeps the cast valid on JVMs whose platform bean is not the
            // com.sun subtype; any exception is swallowed, so construction never fails.
            if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
                OperatingSystemMXBean mb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
                @SuppressWarnings("unused")
                double dummy = mb.getProcessCpuLoad();
                @SuppressWarnings("unused")
                double d2 = mb.getSystemCpuLoad();
                double d3 = mb.getSystemLoadAverage();
                d3 = d3 + 0;
            }
        } catch (Exception e) {
        }
    }

    public final void scheduleSampling()  {
        // Each call passes a new MemoryMonitor task rather than this object.
        super.start(new MemoryMonitor(), 0L, 60000L);
    }
}
