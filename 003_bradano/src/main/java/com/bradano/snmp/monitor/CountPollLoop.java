package com.bradano.snmp.monitor;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;

/**
 * Handles the main polling loop for the page count portion of this code.
 * 
 */
public class CountPollLoop extends LoopProcessor {

	private PageCountTask countTask = null;
	private ExecutorService executor = null;
	private int stuckSeconds = 120;
	private int pollLoopMs = 250;
	private static final Logger log = LoggerFactory.getLogger(CountPollLoop.class);
	private Set sendTimes = null;
	
	public CountPollLoop(LicenceManager context) {
		super(context);
	}

	public final void runCycle(int loopCount) {
		try {
			Integer deviceId;
			Statement statement = adminConnector.getStatement();
			ArrayList<Integer> devicesToBeMonitored = new ArrayList<Integer>();
			ArrayList<Integer> notReadyDevices = new ArrayList<Integer>();
			stuckSeconds = adminConnector.getWebinfInt(
					"count_stuck_seconds", 120);
			pollLoopMs = adminConnector.getWebinfInt("count_poll_loop_ms", 250);
			// Values under 50 ms are raised to 50 so the wait loop does not spin.
			if(pollLoopMs < 50) pollLoopMs = 50;	// sanity check
			
			// check if additional send times for counts are set.
			MonitorUtils.setScheduleTimes(adminConnector.getWebinfParam("count_send_times",null));
			// The change is logged only when the schedule set differs from the last one seen and
			// is not empty.
			if(sendTimes == null || !sendTimes.equals(MonitorUtils.getScheduleTimes())) {
				sendTimes = MonitorUtils.getScheduleTimes();
				if(!sendTimes.isEmpty()) {
					logEvent("CLP","Additional count send times set to "+sendTimes);
				}
			}
			// every 64 loops, check for any last_sent timestamps that are significantly into the future (more than 24 hours)
			if (loopCount % 64 == 4) {
				try {
					// Reset last_sent to last_update for such records
					int buggy = statement.executeUpdate("UPDATE current_counts SET last_sent = last_update WHERE "
							+ "{fn TIMESTAMPDIFF(SQL_TSI_HOUR, last_update, last_sent)} > 24");
					if (buggy > 0) {
						logEvent("CLP", "Reset future last_sent timestamps for "
								+ buggy + " count records");
					}
				} catch (Exception sse) {
					log.error("Error checking last_sent timestamps", sse);
				}
			}

			try {
				// Get list of devices to monitor, in order of internal_id
				ResultSet result = statement
						.executeQuery("SELECT internal_id FROM monitor_list "
								+ "WHERE contactable = 'Y' AND monitor_level"
								+ " <> 'X' GROUP BY internal_id ORDER BY internal_id");
				while (result.next()) {
					devicesToBeMonitored.add(result.getInt(1));
				}
			} catch (Exception e) {
				log.error("ECLP.run", e);
				return;
			}
			if (devicesToBeMonitored.isEmpty()) {
				if (MonitorUtils.debugLevel >= 3) {
					logEvent("CLP", "INFO 100: No devices" + " to monitor");
				}
				return;
			}
			if (MonitorUtils.debugLevel > 0) {
				logEvent("CLP", "INFO 110: Monitoring "
						+ devicesToBeMonitored.size() + " devices");
			}
			// A new pool is created for each cycle and shut down and dropped at the end of it.
			executor = Executors.newCachedThreadPool();
			
			// The cached pool hands every task a thread, so a submission beyond 20 busy threads,
			// for example from abandoned stuck tasks, throws RejectedExecutionException in
			// runDeviceCount.
			if (executor instanceof ThreadPoolExecutor) {
				// limit the thread pool to a max of 20 concurrent threads 
				((ThreadPoolExecutor) executor).setMaximumPoolSize(20);
			}
			// Process devices in list order; devices that are not available
			// are retried once after the first pass
			while (devicesToBeMonitored.size() > 0) {
				deviceId = devicesToBeMonitored.remove(0);
				if (MonitorUtils.setDeviceAvailable(deviceId, statement, 'C')) {
					runDeviceCount(deviceId.intValue());
					MonitorUtils.releaseDevice(deviceId, statement);
				} else {
					notReadyDevices.add(deviceId);
				}
			}
			while (notReadyDevices.size() > 0) {
				deviceId = notReadyDevices.remove(0);
				if (MonitorUtils.setDeviceAvailable(deviceId, statement, 'C')) {
					runDeviceCount(deviceId.intValue());
					MonitorUtils.releaseDevice(deviceId, statement);
				}
			}

		} catch (Exception ex) {
			log.error("ECLP.run", ex);
			logEvent("CLP", "FAILURE 130 (stack trace in logfiles): "
					+ ex.toString());
		}

		if (MonitorUtils.debugLevel > 0) {
			logEvent("CLP", "INFO 160: loop completed at "
					+ LicenceManager.currentTimestamp());
		}
		
		// Attempt a clean orderly shutdown of the thread pool
		// ---------------------------------------------------
		// Set executor to stop accepting any new tasks.
		if (executor == null) {
			return;
		}
		executor.shutdown();
		// Wait for a maxiumum amount of time for all tasks to complete
		try {
			// Waits up to 10 seconds, then interrupts running tasks and waits 30 seconds more.
			if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
				// If the tasks are not complete within 10 seconds, tell 
				// them to finish immediately.
		    executor.shutdownNow();
		    // Wait 30 more seconds for everything to finish.
		    if (!executor.awaitTermination(30, TimeUnit.SECONDS)) 
		        log.warn("CLP thread pool did not terminate cleanly");
			}
		} catch (InterruptedException ie) {
			// If we were interrupted while waiting, ensure the thread
			// re-checks interrupted status so that it can be cancelled
			// quickly
			executor.shutdownNow();
			// Restores the interrupt flag so the calling loop can see it.
			Thread.currentThread().interrupt();
		} finally {
			executor = null;
		}
	}

	/**
	 * Runs the count task for a device on the executor and waits for it to
	 * finish, cancelling it if it exceeds the stuck timeout.
	 * 
	 * @param internalId
	 */
	private void runDeviceCount(int internalId) {
		try { 
			// If counter task is null, create a new one.
			if(countTask == null) {
				countTask = new PageCountTask();
			}
			// Set the device id to work on
			countTask.setDeviceId(internalId);
			// Submit the task to the thread pool
			Future f = executor.submit(countTask);
			
			long start = System.currentTimeMillis();

			// Completion is checked every pollLoopMs. With stuckSeconds 120 and pollLoopMs 250,
			// the wait ends at the first check after 120000 ms.
			while (!f.isDone()) {
				try {
					// wait for the configured poll interval
					Thread.sleep(pollLoopMs);
				} catch (Exception sleepEx) {
				}
				// If this task has overrun, cancel it
				if (System.currentTimeMillis() - start > stuckSeconds * 1000) {
					// Attempt to cancel the task
					countTask.cancel();
					// The stuck task keeps running on its pool thread; cancel only marks it, and
					// it closes its own context when it ends. Dropping the reference makes the
					// next device get a fresh task.
					countTask = null;
					logEvent("CLP", "WARN 160: " + "Count read" + " for device "
							+ internalId + " exceeded "
							+ stuckSeconds + " seconds");
					break;
				}
			}
		} catch(RejectedExecutionException re) {
			log.warn("Failed to create new COP thread for device {} : {}", internalId,re.toString());
		} catch(Exception ex) {
			log.error("runThread", ex);
		}
	}

}
