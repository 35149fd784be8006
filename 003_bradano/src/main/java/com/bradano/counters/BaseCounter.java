/*
 * Stores page-counter readings for per-vendor reader subclasses and converts SNMP varbind values
 * to ints, writing to the current_counts and all_count_codes tables through a JDBC Statement
 * supplied by the caller. Subclasses override collectDefaultCounts. saveCount chooses between
 * insert and update using a map built by loadCountsByType or loadRecentCounts, so one of those
 * loaders must run before counts are saved. The two staleness checks compare the newest stored
 * timestamp with today's date. Bad-read notices use a static per-device flag map, and sendEmails
 * is a static switch that CounterCollector sets.
 */
package com.bradano.counters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.SneakyThrows;

import uk.co.westhawk.snmp.c.W;

import com.bradano.command.DbMessageCodec;
import com.bradano.command.SqlCondition;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;

public class BaseCounter {

    LicenceManager config = null;
    public static TreeMap counterTable = new TreeMap();
    /**
     * Maps a device internalId to an Integer bit mask. Only logBadRead reads or writes it, and no
     * code in this class removes entries, so a flag stays set until the process exits.
     */
    private static HashMap badReadFlags = new HashMap();
    /**
     * Read only in logBadRead. The CounterCollector constructor sets it from the
     * "count_send_emails" configuration value.
     */
    public static boolean sendEmails = false;

    private static final Logger logger = LoggerFactory.getLogger(BaseCounter.class);

    public BaseCounter(LicenceManager configManager) {
		config = configManager;
	}

    /**
     * This fallback logs a warning and returns false, so a caller that treats the result as
     * success sees that nothing was collected.
     */
    public boolean collectDefaultCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp) {
        // subclasses are expected to override this
        logger.warn("Using default counter (which should not happen)");
        return false;
	}


	/**
	 * Tests the varbind's value against four value classes in order and returns the first match as
	 * an int, casting the second and third results. Any other class yields 0. Any exception,
	 * including a failed parse, is caught and also yields 0, so a returned 0 cannot be told apart
	 * from a failed read.
	 */
	static int readVarbindInt(W vb) {
		try {
            uk.co.westhawk.snmp.c.m v = vb.b();
            if (v instanceof uk.co.westhawk.snmp.c.k ) {
                return ((uk.co.westhawk.snmp.c.k)v).a();
            }
            else if (v instanceof uk.co.westhawk.snmp.c.u) {
                return (int)((uk.co.westhawk.snmp.c.u)v).a();
            }
            else if (v instanceof uk.co.westhawk.snmp.c.v) {
                return (int)((uk.co.westhawk.snmp.c.v) v).a();
            }
            else if (v instanceof uk.co.westhawk.snmp.c.o) {
                // octet string holding a number
                uk.co.westhawk.snmp.c.o ros = (uk.co.westhawk.snmp.c.o)v;
                // The value's string form must be a plain decimal integer such as "1234". Text
                // such as "1,234" throws NumberFormatException, which the catch turns into 0.
                return Integer.parseInt(ros.toString());
            }
            return 0;
		} catch (Exception ex) {
            // The warning is logged only when the debug level is above 5, which keeps routine
            // conversion failures out of the log.
            if (MonitorUtils.debugLevel > 5) {
                if (vb != null && vb.b() != null)
                    logger.warn("Failed to read integer value from varbind " + vb.toString() + " of type " + vb.b().h());
            }
		}
		return 0;
	}

	/**
	 * Adds a new row stamped with the current time. Any SQL error is logged and not rethrown, so
	 * the caller cannot tell whether the row was written.
	 */
	static void insertCount(final int internalId, final int readType,
			final int countVal, final Statement countStmt, String baseStr) {
		try {
		    String nowStr = LicenceManager.currentTimestamp();
        	countStmt.executeUpdate("INSERT INTO current_counts(internal_id,count_type,count_value,"
        		+ "last_update,base_oid)VALUES("+internalId+","+readType+","+countVal+",'"
        		+ nowStr+"','"+baseStr+"')");
		} catch (Exception ex) {
			logger.warn("Failed to INSERT count_type=" + readType + ", count_value="
					+ countVal + " into current_counts for internal_id=" + internalId, ex);
		}
	}

	/**
	 * Overwrites the value, base_oid and timestamp of the matching row and resets updated to 'N'.
	 * If no row matches, the UPDATE changes nothing and raises no error, so the count is silently
	 * dropped.
	 */
	static void updateCount(final int internalId, final int readType,
			final int countVal, final Statement countStmt, String baseStr) {
		// do an update
		if (baseStr == null || baseStr.length() == 0)
		    baseStr = "NCM";
		try {
            String nowStr = LicenceManager.currentTimestamp();
            String updString = "UPDATE current_counts SET updated = 'N',count_value = " + countVal +",base_oid = '" + baseStr + "'," +
                    "last_update = '" + nowStr + "' " +
                    "WHERE internal_id = " + internalId + " and count_type = " + readType;

            countStmt.executeUpdate(updString);

        } catch (Exception ex) {
			logger.warn("Failed to UPDATE count_type=" + readType + ", count_value="
					+ countVal + " in current_counts for internal_id=" + internalId, ex);
		}
	}

	// insert if the count type is not yet known, otherwise update
    final void saveCount(final int internalId, final int readType,
						 final int countVal, final HashMap initialCounts, final Statement countStmt, final String baseStr) {
		// The map's keys are the Integers put by loadCountsByType or loadRecentCounts, so readType
		// autoboxes to a matching key. A type absent from the map is inserted even when a row
		// already exists, for example a row older than the cutoff used by loadRecentCounts.
		if (!initialCounts.containsKey(readType)){
				insertCount(internalId, readType, countVal, countStmt, baseStr);
		} else {
				updateCount(internalId, readType, countVal, countStmt, baseStr);
		}
    }

	/**
	 * SneakyThrows rethrows SQLException without declaring it. The result maps count_type to
	 * count_value for every row of the device. An empty map makes every later saveCount insert.
	 */
	@SneakyThrows
	static HashMap loadCountsByType(final MonitorDevice myDev, final Statement myStmt) {
		HashMap counters = new HashMap();
		ResultSet counterRs = myStmt.executeQuery("SELECT count_type, count_value FROM current_counts WHERE internal_id="+myDev.internalId);
		while (counterRs.next())
		    counters.put(counterRs.getInt(1),counterRs.getInt(2));
		return counters;
	}

	// selects "recent" counts only: those updated within the last maxCountDays days
	static HashMap loadRecentCounts(final MonitorDevice myDev, final int maxCountDays, final Statement myStmt) throws SQLException {
		HashMap counters = new HashMap();
		// The cutoff is midnight at the start of the day maxCountDays days back. With five days, if
		// today is day 10, rows from day 5 at 00:00 onward are kept.
		LocalDateTime rollBack = LocalDate.now().minusDays(maxCountDays).atStartOfDay();
		// Builds the same kind of map as loadCountsByType, but keeps only rows whose last_update
		// is at or after the cutoff, compared in SQL against the formatted date-time string.
		ResultSet counterRs = myStmt.executeQuery("SELECT count_type, count_value FROM current_counts WHERE internal_id="
				+myDev.internalId + " AND last_update >= '"
                + LicenceManager.formatDateTime(rollBack) + "'");
		while (counterRs.next())
		    counters.put(counterRs.getInt(1),counterRs.getInt(2));
		return counters;
	}

    // Method returns true if the last count for the device was sent before today
    public static boolean dateIsAfterLastCountSend(int internalId, Statement stmt) {
        ResultSet prs = null;
        boolean retval = true;
        try {
            // MAX over no rows, or over rows where last_sent is always null, returns a null
            // timestamp. retval then stays true, so a device that has never sent counts as due.
            prs = stmt.executeQuery("SELECT MAX(last_sent) FROM current_counts" +
                    " WHERE internal_id=" + internalId);
            if (prs.next()) {
                Timestamp sentDate = prs.getTimestamp(1);
                if (sentDate != null) {
                    LocalDate lastSentDate = LocalDate.from(sentDate.toLocalDateTime());
                    //  count is stale if newest count date is before today
                    retval = lastSentDate.isBefore(LocalDate.now());
                }
            }
        } catch (Exception ex) {
            logger.error("Error querying last count send for device {}", internalId, ex);
            // A failed query reports the device as not due, so an error does not trigger a send.
            retval = false;
        }
        logger.trace("dateIsAfterLastCountSend - returning {} for {}", retval, internalId);
        return retval;
    }

	// saves the count by code, resolves its description and sends it if enabled
    // returns true on success
 	final boolean saveAllCount(final int internalId, final String timeStamp, final int countInt, final long cKey, final Statement countStmt) {
        try {
            if (countInt < 0 || cKey <= 0) {
                return false;
            }
            int countVal = countInt;

            String nowStr = timeStamp;
            String updString = "UPDATE all_count_codes SET count_value=" + countVal +
                    ",last_update='" + nowStr + "' " +
                    "WHERE internal_id=" + internalId + " AND count_type=" + cKey;

            int updCnt = countStmt.executeUpdate(updString);
            // try to create if not updated
            if (updCnt == 0) {
                countStmt.executeUpdate("INSERT INTO all_count_codes(internal_id,count_type,count_value,"
                        + "last_update)VALUES(" + internalId + "," + cKey + "," + countInt + ",'"
                        + nowStr + "')");

            }
            ResultSet crs = countStmt.executeQuery("SELECT description FROM all_count_ids" +
                    " WHERE internal_id=" + internalId + " AND count_type=" + cKey);
            // Falls back to the numeric key as text when all_count_ids has no description for it,
            // so key 42 becomes "42".
            String keyDetails = "" + cKey;
            if (crs.next()) {
                keyDetails = crs.getString(1);
            }
            String lastUpdate = timeStamp;
            String codeDescription = keyDetails;
            int counterCode = (int) cKey;
            int ipIndex = internalId;

            // now send to WAN
            if (CounterCollector.getDebugMode()) {
                boolean encrypt = true;
                String sqlTable = "wan_all_daily_count";

                ArrayList message_items = new ArrayList();
                message_items.add(new SqlCondition("contract", LicenceManager.contractNumber, false));
                message_items.add(new SqlCondition("internal_id", ipIndex, false));
                message_items.add(new SqlCondition("count_code", counterCode, false));
                message_items.add(new SqlCondition("description", codeDescription, false));
                message_items.add(new SqlCondition("count_value", countVal, false));
                message_items.add(new SqlCondition("dated", lastUpdate, false));

                StringBuilder recordMessage = DbMessageCodec.buildMessage(true, false, sqlTable, message_items, encrypt);

                LicenceManager.getPortalClient().queueBuilderMessage(recordMessage, "RawCount", 3);
            }
            return true;
        } catch (Exception e) {
            logger.warn("Failed to UPDATE all counts count_type=" + cKey +
                    ", count_value=" + countInt + " for internal_id=" + internalId, e);
            return false;
        }
	}

	// returns true if all counts are collected and none were updated today
	public static boolean isAllCountCodesStale(int dbId, Statement countStmt) {
		// skip if disabled
		if (!CounterCollector.getCountCollectAll()) {
			return false;
		}
        boolean retval = false;
		try {
            ResultSet attemptableRs = countStmt.executeQuery("SELECT MAX (last_update) FROM all_count_codes WHERE internal_id="
				+ dbId);
			if (attemptableRs.next()) {
                Timestamp sentDate = attemptableRs.getTimestamp(1);
                if (sentDate == null) {
                    retval = true;
                } else {
                    LocalDate lastSentDate = LocalDate.from(sentDate.toLocalDateTime());
                    //  count is stale if newest count date is before today
                    retval = lastSentDate.isBefore(LocalDate.now());
                }
            }
		} catch (Exception ex) {
			logger.error("Error querying last all_count_codes update for device {}", dbId, ex);
		}

		return retval;
	}

	/**
	 * Logs every call at info level. The notification path runs only once per device, because bit
	 * 8 is set before the mail is attempted: a failed send is not retried, and when sendEmails is
	 * false the flag is still set.
	 */
	static void logBadRead(MonitorDevice myDev, String details, 
			String subject, int severity, LicenceManager configManager) {
	    logger.info("BadRead for {} : {} - {}", myDev.internalId, subject, details);

		int bitMask = 0;
		if (badReadFlags.containsKey(myDev.internalId))
			bitMask = (Integer)(badReadFlags.get(myDev.internalId));

		// bit 8 marks a bad read that was already reported: only notify once
		boolean mailAlert = ((bitMask & 8) == 0);

		if (mailAlert) {
			badReadFlags.put(myDev.internalId,bitMask | 8);
			if (sendEmails && !MonitorUtils.sendMail(details,configManager,subject,"text/plain"))
				logger.warn("Unable to send email notification: " + details);
		}
	}

}
