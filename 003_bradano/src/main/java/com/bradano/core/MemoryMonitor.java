/*
 * Periodically writes JVM heap, memory pool, thread and class counts, plus host memory and CPU
 * load, to the log with type "MEM" through a LicenceManager. Each run() call reports only if a
 * database statement is available, the webinf parameter mem_mon is "Y" and more than mem_mon_int
 * minutes have passed since the last report. The JMX beans are fetched on the first reporting run
 * and kept in fields for later ones, and lastCheckTime carries the timing between calls. Any
 * Throwable is caught and logged, so run() does not throw to its caller.
 */
package com.bradano.core;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background monitor of memory, thread and class counts and CPU load.
 * Records the current utilisation to the log with the "MEM" type.
 */
final class MemoryMonitor implements Runnable 
{
  private static final Logger logger = LoggerFactory.getLogger(MemoryMonitor.class);
  private ThreadMXBean threadBean             = null;
  private ClassLoadingMXBean classLoadingBean = null;
  private List memoryPoolBeans                = null;
  private com.sun.management.OperatingSystemMXBean osBean = null;
  private LicenceManager database             = null;
  /**
   * Starts at 0, so the first enabled run always reports: the elapsed time is then the whole epoch
   * time.
   */
  private long lastCheckTime                = 0;


  public MemoryMonitor() 
  {
    // This private LicenceManager supplies the statement check, the webinf lookups and the
    // logging.
    database = new LicenceManager();
  }


  /**
   * Checks whether monitoring is requested and due, and if so logs the current usage
   */
  @Override
  public final void run() 
  {
    try 
    {
      // make sure everything required is present and correct
      if (database.getStatement() == null)
      {
        logger.warn("MemoryMonitor unable to connect to database");
        return;
      }

      // check if monitoring requested
      boolean mem_mon        = database.getWebinfParam("mem_mon", "N").equalsIgnoreCase("Y");
      if (!mem_mon)
        return;

      // and how often to check
      long    now            = System.currentTimeMillis();
      // Converts minutes to milliseconds: the default of 10 gives 600000, and because the check
      // uses <=, a run at exactly the interval is not yet due.
      long    mem_mon_int    = database.getWebinfInt("mem_mon_int", 10) * 60000; 

      // drop out if not time to check it 
      if ((now - lastCheckTime) <= mem_mon_int)
        return; 

      // set the new check time before doing anything else 
      lastCheckTime = System.currentTimeMillis(); 

      // initialise JMX beans the first time round
      if (threadBean == null)
        threadBean       = ManagementFactory.getThreadMXBean();
  
      if (classLoadingBean == null)
        classLoadingBean = ManagementFactory.getClassLoadingMXBean();
  
      if (memoryPoolBeans == null)
        memoryPoolBeans  = ManagementFactory.getMemoryPoolMXBeans();
  
      if (osBean == null)
      {
        // Free physical memory and CPU load are only available through the com.sun extension. When
        // the bean is not of that type, osBean stays null, the test is repeated on each reporting
        // run, and the System lines below are skipped.
        java.lang.management.OperatingSystemMXBean _bean = ManagementFactory.getOperatingSystemMXBean(); 
        if (_bean instanceof com.sun.management.OperatingSystemMXBean)
          osBean = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
      }
  
      // and get heap stats
      database.logMessage("MEM", "MemoryMonitor - Usage  - Heap: " +
                                  String.format("%.1f", (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576d) + " of " +
                                  String.format("%.1f", Runtime.getRuntime().maxMemory() / 1048576d) + " MB");
  
      // loop around each memory pool
      for (Iterator iterator = memoryPoolBeans.iterator(); iterator.hasNext();) 
      {
        MemoryPoolMXBean poolBean = (MemoryPoolMXBean) iterator.next();
        MemoryUsage usage         = poolBean.getUsage();
        MemoryUsage peak          = poolBean.getPeakUsage();
        String percent            = "";
        // A max of zero or less means no defined limit, so the percentage is left blank. For
        // example, used 50 of max 200 gives "( 25%)".
        if (usage.getMax() > 0)
          percent = String.format("(%1$3.0f%%)", usage.getUsed() * 100d / usage.getMax());
        else
          percent = "(   %)";

        // Only the third argument, the max, is used, right-aligned in 12 columns. The pool name
        // and the used value are printed by the line below, left-aligned in 22 and right-aligned
        // in 12.
        String usedPc             = String.format(" of %3$12s ", poolBean.getName(), usage.getUsed(), usage.getMax()); 
        String peakPc             = String.format(" %1$12s peak", peak.getUsed()); 
        database.logMessage("MEM", String.format("MemoryMonitor - Usage  - %1$-22s %2$12s", poolBean.getName(), usage.getUsed()) + usedPc + percent + peakPc);
      }
  
      database.logMessage("MEM", "MemoryMonitor - Counts - Threads: current " + threadBean.getThreadCount() + ", peak " + threadBean.getPeakThreadCount() + ". " +
                                  "Classes: current " + classLoadingBean.getLoadedClassCount() + ", total " + classLoadingBean.getTotalLoadedClassCount());
      
      if (osBean != null) 
      {
        database.logMessage("MEM", "MemoryMonitor - System - Free mem: " +
                                    String.format("%.1f", osBean.getFreePhysicalMemorySize() / 1048576d) +
                                    String.format(" of %.1f MB", osBean.getTotalPhysicalMemorySize() / 1048576d));

        double systemLoad = osBean.getSystemLoadAverage();
        // A negative load average means it is unavailable, so the suffix is omitted. Otherwise it
        // is scaled by 100, so 0.5 prints as "50%".
        String avgLoad = systemLoad >= 0d ? String.format(", system avg %.0f%%", systemLoad * 100d) : "";
        // Both CPU loads are fractions scaled by 100 for display.
        database.logMessage("MEM", "MemoryMonitor - System - CPU: " +
                                    String.format("process %.0f%%, host %.0f%%", osBean.getProcessCpuLoad() * 100d, osBean.getSystemCpuLoad() * 100d) + 
                                    avgLoad);
      }
    }
    catch(Throwable e) 
    {
      logger.error("MemoryMonitor error ", e);
    }
  }
}
