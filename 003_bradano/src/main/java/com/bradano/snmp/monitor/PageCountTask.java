/*
 * Reads a device's page counters over SNMP, stores them through a model-specific collector, and
 * queues unsent counts for delivery to the portal. One instance is reused across devices.
 * setDeviceId picks the device, and run claims it in the database, calls countPages and releases
 * it, then resets the id to -1. countPages validates the device, dispatches by modelId in
 * getPageCounts, then selects current_counts rows updated since their last send and queues each
 * through sendCountRow, stamping last_sent. cancel sets a flag that makes run free its context and
 * collector when it finishes, after which the instance refuses to run again.
 */
package com.bradano.snmp.monitor;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.counters.CounterCollector;
import com.bradano.snmp.SnmpSession;
import com.bradano.command.DbMessageCodec;
import com.bradano.command.SqlCondition;

/**
 * This task wraps printer count/counters calls. Instances of it are designed
 * to be held in and re-used by a querying or counting thread in order to avoid
 * the overhead of re-creating the same resources for each query or count.
 * Whenever the query or count has to be run against a different device the
 * setDeviceId method should be called, with the internal_id of the device to
 * query or count.
 * 
 */

public class PageCountTask implements Runnable {
	/**
	 * Built once in the constructor over this task's own context and reused for every device.
	 */
	private CounterCollector deviceHandlers = null;
	private int deviceId = 0;
	/**
	 * A LicenceManager created for this instance alone; it is closed only at the end of a
	 * cancelled run or in finalize.
	 */
	private LicenceManager context = null;

	/**
	 * volatile because cancel is called by the polling thread while run executes on an executor
	 * thread.
	 */
	private volatile boolean cancelled = false;
	private static final Logger log = LoggerFactory
			.getLogger(PageCountTask.class);

	public PageCountTask() {
		super();
		context = new LicenceManager();
		deviceHandlers = new CounterCollector(context);

	}

	/**
	 * Must be called before each submission, because run leaves deviceId at -1 and a resubmission
	 * without a new id would work on -1.
	 */
	public final void setDeviceId(int internalId) {
		deviceId = internalId;
	}

	@Override
	public void run() {
		Statement statement = null;
		// A cancelled instance cannot be reused; its resources were released at the end of the run
		// during which it was cancelled.
		if (cancelled)
			throw new IllegalStateException("Instance has been cancelled.");
		// Identifies the device in thread dumps; countPages later extends the name with the IP
		// address.
		Thread.currentThread().setName("COP for " + deviceId);
		log.trace("COP for " + deviceId + " using " + deviceHandlers + ", "
				+ context);

		try {
			// A null statement is treated as the database being unavailable; the early return
			// still passes through finally, which resets deviceId.
			if (context.getStatement() == null) {
				log.warn(
						"COP - Database connection unavailable. Skipping checkPages for {}",
						deviceId);
				return;
			}
			// A new statement from getConnection2 serves the claim, the queries and the updates
			// for this run, and is closed in finally.
			statement = context.getConnection2().createStatement();

			// Counts are read only when setDeviceAvailable returns true; a false result skips the
			// device without logging.
			if (MonitorUtils.setDeviceAvailable(deviceId, statement, 'C')) {
				try {
					countPages(deviceId, statement);
				} catch (Exception ex) {
					log.error("Error in checkPages for " + deviceId, ex);
				}
				// Still reached when countPages throws, because that exception is caught just
				// above; an exception from setDeviceAvailable skips the release.
				MonitorUtils.releaseDevice(deviceId, statement);
			}
		} catch (Exception ex) {
			log.error("COP: run error", ex);
		} finally {
			if (statement != null)
				try {
					statement.close();
				} catch (Exception e2) {
				}
			// Resources are dropped only on cancellation; a normal run keeps the collector and
			// context for the next device.
			if (cancelled) {
				log.trace("COP for " + deviceId + " cancelled. Clearing resources " + deviceHandlers + ", " + context);
				if (deviceHandlers != null)
					deviceHandlers = null;
				if (context != null) {
					try {
						context.closeConnection();
					} catch (Exception e) {
					}
					context = null;
				}
			}
			// Cleared on every exit so a stale id is not carried into the next submission.
			deviceId = -1;
		}

	}

	/**
	 * This method finds an active monitor with the given internalId, then
	 * queries that device for its current page count.
	 * 
	 * @param internalId
	 * @return
	 */
	private boolean countPages(int internalId, Statement statement) {
		MonitorDevice current = null;
		SnmpSession snmp = null;

		// Returns false when the device is not found, has no SNMP context, has an unreadable
		// lifetime count, fails identity checks, or throws; otherwise returns true.
		try {
			current = MonitorUtils.getMonitorById(statement, internalId);
			if (current == null)
				return false;
			Thread.currentThread().setName(
					"COP for " + internalId + " at " + (current.ipAddress));
			snmp = new SnmpSession(context, false);
			if (!snmp.loadDeviceContext(internalId, current.ipAddress, statement)) {
				log.info("COP:ERROR 180: " + "no context for " + current.ipAddress);
				return false;
			}
			// only run checks if legitimate context found
			long startTime = System.currentTimeMillis();
			// get the response and lifetime page counts
			if (MonitorUtils.getLifetimePageCount(current, snmp) < 0) {
				if (MonitorUtils.debugLevel > 1) {
					MonitorUtils.logMessage(context, "COP",
							"Unable to read lifetime page count for device "
									+ internalId + " at " + current.ipAddress
									+ ". Skipping detailed count read.");
				}
				// A negative lifetime count stops the read before identity checks or counter
				// collection.
				return false;
			}
			// check device identity
			if (MonitorUtils.checkIdentity(current, snmp, context).changed) {
				// When identity checks report a change, no counts are collected or sent for this
				// id.
				MonitorUtils.logMessage(context, "COP", "Device " + internalId
						+ " at IP " + current.ipAddress
						+ " failed identity checks. " + "Skipping count read.");
				return false;
			}
			// capture the full eoid if necessary.
			MonitorUtils.ensureEoid(current, statement, snmp);
			// A collector failure is only logged, and only at debug level 5 or higher; rows
			// already pending in current_counts are still sent below.
			if (!this.getPageCounts(current, snmp, statement)) {
				if (MonitorUtils.debugLevel >= 5) {
					MonitorUtils.logMessage(context, "COP",
							"WARNING 180: GetPageCounts failed for device "
									+ internalId);
				}
			}
			// Send the current counts to Portal
			try {
			ArrayList<CountRecord> rows = new ArrayList<CountRecord>();
			// Picks rows never sent or updated after their last send, ordered by count_type.
			ResultSet result = statement
					.executeQuery("SELECT count_type,count_value,last_update,base_oid,last_sent FROM current_counts "
							+ " WHERE internal_id = " + current.internalId + " AND (last_update > last_sent OR last_sent IS NULL) "
							+ "ORDER BY count_type");
			while (result.next()) {
				CountRecord stuff = new CountRecord(this);
				stuff.countType = result.getInt(1);
				stuff.countValue = result.getInt(2);
				stuff.lastUpdate = result.getTimestamp(3).toLocalDateTime();
				stuff.baseOid = result.getString(4);
				// An empty string replaces a null OID so the message always carries a base_oid
				// value.
				if (stuff.baseOid == null)
					stuff.baseOid = "";
				if (result.getObject(5) != null)
					stuff.lastSent = result.getTimestamp(5).toLocalDateTime();
				else
					stuff.lastSent = null;
				rows.add(stuff);
			}

			if (!rows.isEmpty()) {
				for(CountRecord row : rows) {
					// A row that was never sent always goes out. For example, with last_update at
					// 10:00 today and last_sent at 08:00 today the dates match, so the row is sent
					// only if isSendDue agrees; with last_sent yesterday it is sent.
					if (row.lastSent != null) {
						// If the date part of the last update is not after the date
						// of the last send and the configured send time is not due,
						// leave it alone
						if (!row.lastUpdate.toLocalDate().isAfter(
								row.lastSent.toLocalDate())
								&& !MonitorUtils.isSendDue(row.lastUpdate, row.lastSent)) {
							continue;
						}
					}
					// If we reach this point, there has been a change to the count
					// which needs to be sent to Portal
					String formattedLastUpdate = LicenceManager.formatDateTime(row.lastUpdate);
					// Each row is queued separately, so one failure is logged and the remaining
					// rows are still tried.
					try {
						PageCountTask.sendCountRow(current.internalId, row, formattedLastUpdate);
						if(MonitorUtils.debugLevel > 4) {
							log.info("Sent wan_daily_count row for id "+current.internalId+" with "+row.countType+","+row.countValue+" dated "+formattedLastUpdate);
						}
						try {
							// Stamped only after queueing succeeds. If this update fails,
							// last_update stays newer than last_sent, so the row is selected and
							// sent again on the next pass.
							statement.executeUpdate("UPDATE current_counts SET "
									+ "last_sent='"+LicenceManager.currentTimestamp()+"' WHERE internal_id = "+current.internalId
									+ " AND count_type = "+row.countType);
						} catch (Exception ee) {
							log.error("Failed to update last_sent for internal_id "
									+ current.internalId + " count_type "+row.countType, ee);
						}
					} catch (Exception eee) {
						log.error("Error sending wan_daily_count row for " + current.internalId + "," + row.countType +  " to Portal", eee);
					}
				}
			}
	} catch (Exception ee) {
		log.error("Error while sending device " + current.internalId + " counts to Portal",ee);
	}

	if (MonitorUtils.debugLevel >= 2) {
		MonitorUtils.logMessage(context, "COP",
				"INFO 180: Reading counts for " + deviceId + " at "
						+ current.ipAddress + " took "
						+ (System.currentTimeMillis() - startTime) + " ms");
	}
	} catch (Exception ex) {
		log.error("checkPages for device " + internalId, ex);
		return false;
	} finally {
		try {
			if (snmp != null)
				snmp.reset();
		} catch (Exception e2) {
		}
	}
	// true means the device passed validation, not that collection or sending succeeded.
	return true;
	}

	private boolean getPageCounts(MonitorDevice mon, SnmpSession snmp,
			Statement statement) {
		boolean result = false;
		// A modelId of zero or less takes the DEFAULT save without any model-specific collector.
		if (mon.modelId <= 0) {
			if (MonitorUtils.debugLevel >= 2) {
				MonitorUtils.logMessage(context, "COP",
						"WARN 210: No enterprise OID found for device "
								+ mon.internalId);
			}
			result = CounterCollector.saveCurrentPageCount(mon,
					statement, snmp, "DEFAULT");
			return result;
		}
		try {
			// Each listed modelId has its own collector method; any other value falls to the same
			// DEFAULT save used above.
			switch (mon.modelId) {
			case 11:
				result = deviceHandlers.collectHPCounts(mon, statement, snmp, context);
				break;
			case 236:
				result = deviceHandlers.collectSamsungCounts(mon, statement, snmp, context);
				break;
			case 253:
				result = deviceHandlers.collectXeroxCounts(mon, statement, snmp, context);
				break;
			case 258:
				result = deviceHandlers.collectPanaCounts(mon, statement, snmp, context);
				break;
			case 297:
				result = deviceHandlers.collectFujifilmCounts(mon, statement, snmp, context);
				break;
			case 367:
				result = deviceHandlers.collectRicohCounts(mon, statement, snmp, context);
				break;
			case 641:
				result = deviceHandlers.collectLexmarkCounts(mon, statement,
						snmp, context);
				break;
			case 674:
				result = deviceHandlers.collectDellCounts(mon, statement, snmp, context);
				break;
			case 1129:
				result = deviceHandlers.collectToshibaCounts(mon, statement,
						snmp, context);
				break;
			case 1248:
				result = deviceHandlers.collectEpsonCounts(mon, statement, snmp, context);
				break;
			case 1347:
				result = deviceHandlers.collectKyoCounts(mon, statement, snmp, context);
				break;
			case 1552:
				result = deviceHandlers.collectOceCounts(mon, statement, snmp, context);
				break;
			case 1602:
				result = deviceHandlers.collectCanonCounts(mon, statement,
						snmp, context);
				break;
			case 2001:
				result = deviceHandlers.collectOkiCounts(mon, statement, snmp, context);
				break;
			case 2136:
				result = deviceHandlers.collectEfiCounts(mon, statement, snmp, context);
				break;
			case 2385:
				result = deviceHandlers.collectSharpCounts(mon, statement,
						snmp, context);
				break;
			case 2435:
				result = deviceHandlers.collectBrotherCounts(mon, statement,
						snmp, context);
				break;
			case 10642:
				result = deviceHandlers.collectZebraCounts(mon, statement,
						snmp, context);
				break;
			case 18334:
				result = deviceHandlers.collectKonicaCounts(mon, statement,
						snmp, context);
				break;
			case 21687:
				result = deviceHandlers.collectKipCounts(mon, statement, snmp, context);
				break;
			case 38191:
				result = deviceHandlers.collectMemjetCounts(mon, statement, snmp, context);
				break;
			default:
				result = CounterCollector.saveCurrentPageCount(mon,
						statement, snmp, "DEFAULT");
				break;
			}
		} catch (Exception ex) {
			// An exception leaves result false, so the caller sees a failed collection.
			if (MonitorUtils.debugLevel >= 2)
				log.warn("Exception in getPageCounts", ex);
			MonitorUtils.logMessage(context, "COP", "WARNING 330: "
					+ ex.toString());
		}
		return result;
	}
	private static void sendCountRow(int internalId, CountRecord row, String dated) {
		// Builds the contract, device id, count type, value, OID and date conditions, encodes them
		// as a wan_daily_count message and queues it for the portal client. Exceptions propagate
		// to countPages, which then leaves last_sent unchanged.
		ArrayList<SqlCondition> body = new ArrayList<SqlCondition>();
		try {
			body.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
			body.add(new SqlCondition("internal_id", internalId, true));
			body.add(new SqlCondition("count_type",row.countType,true));
			body.add(new SqlCondition("count_value",row.countValue,false));
			body.add(new SqlCondition("base_oid",row.baseOid,false));
			body.add(new SqlCondition("dated",dated,false));
			StringBuilder command = DbMessageCodec.encodeMessage(true, false, "wan_daily_count", body, true);
			LicenceManager.portalClient.queueBuilderMessage(command, "Bill", 3);
		} finally {
			body.clear();
		}
	}

	public final void cancel() {
		// Only sets the flag; a run already in progress is not interrupted and releases its
		// resources when it finishes.
		cancelled = true;
	}


	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Releases the connection when the instance is collected without ever having been
		// cancelled.
		if (deviceHandlers != null) deviceHandlers = null;
		if (context != null) {
			try { context.closeConnection(); } catch(Exception ee) {}
			context = null;
		}
	}
}
