package com.bradano.command2;

import com.bradano.core.LicenceManager;
import com.bradano.core.SnmpCredentials;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds text replies to list commands from the monitor database. SQL is built by concatenation:
 * table and column names are fixed strings, ids are ints, and free text goes into single-quoted
 * literals with quotes doubled.
 */
public class CommandHandler {

    static final Logger log = LoggerFactory.getLogger(CommandHandler.class);

    /**
     * See how to list the data in one field in the tables.
     * <p>
     * @param command string of arguments
     * @param licences the LicenceManager containing a DB Statement
     * <p>
     * @return string of results
     */
    private String parseListCommand(String command, LicenceManager licences) {
        int monitorFlag = 0;
        int deviceFlag = 0;
        int start = 1;
        int end = 10;
        String orig, s;
        String table = null;
        String[] arguments;
        // An empty command still yields one empty argument, which matches no field and gets
        // "Command option not recognised."
        if ((arguments = command.split("[,]")) == null || arguments.length == 0) {
            return "I need at least a field name, with optional start and finish cursor.\n";
        }
        s = orig = arguments[0].trim();
        // Each test rewrites s to a column name, and later tests see only that name, so the first
        // keyword found wins. For example "serial_id" becomes internal_id, not mfr_serial. No
        // column name holds a later keyword, so once a name is set it stays set.
        if (s.indexOf("id") >= 0) {
            s = "internal_id";
        }
        if (s.equals("internal_id")) {
            monitorFlag = 1;
            table = "monitor_list";
        }
        if (s.indexOf("host") >= 0) {
            s = "hostname";
        }
        if (s.equals("hostname")) {
            monitorFlag = 1;
            table = "monitor_list";
        }
        if (s.indexOf("ip") >= 0) {
            s = "ipaddress";
        }
        if (s.equals("ipaddress")) {
            monitorFlag = 1;
            table = "monitor_list";
        }
        if (s.indexOf("mac") >= 0) {
            s = "mac_address";
        }
        if (s.equals("mac_address")) {
            monitorFlag = 1;
            table = "monitor_list";
        }
        if (s.indexOf("serial") >= 0) {
            s = "mfr_serial";
        }
        if (s.equals("mfr_serial")) {
            monitorFlag = 1;
            table = "monitor_list";
        }
        if (s.indexOf("asset") >= 0) {
            s = "barcode";
        }
        // barcode sets monitorFlag even though it reads device_list. It is therefore listed row by
        // row with its id, and it can be used in a field=value lookup, unlike zone, type and
        // manufacturer.
        if (s.startsWith("barcode")) {
            s = "barcode";
            monitorFlag = 1;
            table = "device_list";
        }
        if (s.startsWith("zone")) {
            s = "zone";
            deviceFlag = 1;
            table = "device_list";
        }
        if (s.startsWith("model") || s.startsWith("type")) {
            s = "type";
        }
        if (s.equals("type")) {
            deviceFlag = 1;
            table = "device_list";
        }
        if (s.startsWith("man")) {
            s = "manufacturer";
        }
        if (s.equals("manufacturer")) {
            deviceFlag = 1;
            table = "device_list";
        }
        if (monitorFlag == 0 && deviceFlag == 0) {
            return "Command option not recognised.\n";
        }
        // A range is read only when a second argument is present. The field=value lookup runs only
        // with a single argument, a monitor field other than internal_id, and '=' after its first
        // character. If the start is not a number, the defaults 1 and 10 stay and the end is not
        // read. An unreadable end stays 10.
        if (arguments.length > 1) {
            try {
                start = Integer.parseInt(arguments[1].trim());
                if (arguments.length > 2) {
                    try {
                        end = Integer.parseInt(arguments[2].trim());
                    } catch (Exception x) {
                    }
                }
                // An end before the start is replaced by start + 10, e.g. "host,50" gives rows 50
                // to 60.
                if (end < start) {
                    end = start + 10;
                }
            } catch (Exception x) {
            }
        } else if (monitorFlag != 0 && !s.equals("internal_id") && orig.indexOf("=") > 0) {
            // field=value given: look up serial numbers and ids matching the value
            return lookupSerials(s, orig, table, licences);
        }
        // internal_id is listed as plain integers, and the other monitor fields and barcode are
        // listed with each row's id. Device fields get a distinct-value listing.
        if (monitorFlag != 0) {
            return listFieldRange(s, table, start, end, licences, s.equals("internal_id"));
        } else {
            // has to be a device_list field then
            return listDistinctRange(s, table, start, end, licences);
        }
    }

    /**
     * List a range of device serial numbers that qualify by an attribute in
     * the given table
     * <p>
     * @param field field name
     * @param s field=value text, value may hold wildcards
     * @param table device_list or monitor_list table name
     * @param licences the licence manager
     * <p>
     * @return string for reply
     */
    private static String lookupSerials(String field, String s, String table, LicenceManager licences) {
        ResultSet rs;
        StringBuilder sb = new StringBuilder();
        int loop = 0;
        // Everything after the first '=' is the pattern. Quotes are doubled so the value stays one
        // SQL string literal, and LIKE wildcards such as % and _ pass through. LCASE on both sides
        // makes the match case-insensitive.
        String value = s.substring(s.indexOf('=') + 1);
        try {
            // field and table are joined in unquoted; they come from the fixed column and table
            // names set in parseListCommand.
            rs = licences.getStatement().executeQuery("SELECT internal_id,mfr_serial FROM " + table
                + " WHERE LCASE(" + field + ") LIKE LCASE('" + value.replace("'", "''")
                + "') ORDER BY internal_id");
            if (!rs.next()) {
                return "There is no device data in the Monitor.\n";
            }
            sb.append("Looking up serial number(s) and id(s) for " + value + " in " + field + ":\n");
            // At most 20 rows are written. rs.next() runs before the limit test, so one row past
            // the twentieth may be fetched but is not written.
            do {
                loop++;
                sb.append("Id: " + rs.getInt(1) + " serial " + rs.getString(2) + "\n");
            } while (rs.next() && loop < 20);
        } catch (Exception ex) {
            sb.append("No data because " + ex.toString());
        }
        return sb.toString();
    }

    /**
     * List a range of records by their index in a resultset
     * <p>
     * @param field field name
     * @param table device_list or monitor_list table name
     * @param start start index
     * @param end end index
     * @param licences the licence manager
     * @param raw if true, list only the field as an integer
     * <p>
     * @return string for reply
     */
    private static String listFieldRange(String field, String table, int start, int end, LicenceManager licences, boolean raw) {
        ResultSet rs;
        StringBuilder sb = new StringBuilder();
        int total, loop;
        try {
            // count(*) always returns one row. An empty table gives total 0 and ends at "Too few
            // records" with the default start of 1.
            rs = licences.getStatement().executeQuery("SELECT count(*) FROM " + table);
            if (!rs.next()) {
                return "There is no data in this table.\n";
            }
            total = rs.getInt(1);
            // The end is capped at the row count, so asking beyond the table shortens the range
            // instead of failing.
            if (total < end) {
                end = total;
            }
            if (end < start) {
                return "Too few records to start at the index selected.\n";
            }
            sb.append("There are " + total + " entries in this table.\n");
            sb.append("Getting " + field + " starting at row " + start + " and ending at row " + end + ":\n");
            if (raw) {
                // OFFSET skips start rows and FETCH takes end - start rows, with labels counting
                // from start. So start 1 and end 10 skips one row and lists nine rows, numbered 1
                // to 9.
                rs = licences.getStatement().executeQuery("SELECT " + field + " FROM " + table
                    + " ORDER BY "
                    + field + " OFFSET " + start + " ROWS FETCH NEXT " + (end - start) + " ROWS ONLY");
            } else {
                rs = licences.getStatement().executeQuery("SELECT " + field + ",internal_id FROM " + table
                    + " ORDER BY " + field + " OFFSET " + start + " ROWS FETCH NEXT "
                    + (end - start) + " ROWS ONLY");
            }
            loop = start;
            while (rs.next()) {
                if (raw) {
                    sb.append(loop + ": " + rs.getInt(1) + "\n");
                } else {
                    sb.append(loop + ": " + rs.getString(1) + " with id " + rs.getInt(2) + "\n");
                }
                loop++;
            }
        } catch (Exception ex) {
            sb.append("No data because " + ex.toString());
        }
        return sb.toString();
    }

    /**
     * List a range of distinct values of a field by their index
     * <p>
     * @param field field name
     * @param table device_list or monitor_list table name
     * @param start start index
     * @param end end index
     * @param licences the licence manager
     * <p>
     * @return string for reply
     */
    private static String listDistinctRange(String field, String table, int start, int end, LicenceManager licences) {
        ResultSet rs;
        StringBuilder sb = new StringBuilder();
        int total, loop;
        try {
            // Same range rules as listFieldRange, but counting and listing distinct values. GROUP
            // BY gives one row per value in sorted order.
            rs = licences.getStatement().executeQuery("SELECT count (DISTINCT " + field + ") FROM " + table);
            if (!rs.next()) {
                return "There is no data in this table.\n";
            }
            total = rs.getInt(1);
            if (total < end) {
                end = total;
            }
            if (end < start) {
                return "Too few records to start at the index selected.\n";
            }
            sb.append("There are " + total + " entries in this table.\n");
            sb.append("Starting at row " + start + " and ending at row " + end + ":\n");
            rs = licences.getStatement().executeQuery("SELECT " + field + " FROM " + table
                + " GROUP BY " + field + " ORDER BY " + field + " OFFSET " + start + " ROWS FETCH NEXT "
                + (end - start) + " ROWS ONLY");
            loop = start;
            while (rs.next()) {
                sb.append(loop++ + ": " + rs.getString(1) + "\n");
            }
        } catch (Exception ex) {
            sb.append("No data because " + ex.toString());
        }
        return sb.toString();
    }

    /////////////////////////////////////////////////////////////////////////////////
///// count stats
    /**
     * List counts recorded for a device.
     * These are either the current counts or the raw counts for a
     * specified device
     * <p>
     * @param licences Licence manager requiring reply for
     * @param command command text
     * @param pm the paged message store on which to append a reply
     * @param raw if true, list raw counts.
     * @return true if can halt
     * @throws SQLException
     */
    private static boolean listCounts(LicenceManager licences, String command, PagedMessage pm, boolean raw) throws SQLException {
        ResultSet rs;
        String serial = null;
        int deviceId = -1;
        int index = 0;
        // Every reply starts with the contract number, so the messages below begin with a space to
        // read on from it.
        pm.append(LicenceManager.contractNumber);
        // look for the 'using' id/serial clause
        index = command.indexOf("using");
        // "using" must follow other text; at position 0 it is not taken. The five characters of
        // "using" are skipped to reach the id or serial.
        if (index > 0) {
            serial = command.substring(index + 5).trim();
            if ((serial.length() > 0)) {
                pm.append(" is looking for ").append(raw ? "raw " : "").append("count data for " + serial + "\n");
            } else {
                pm.append(" did not understand the message. Require a 'using' clause.");
                return true;
            }
        }
        // A purely numeric argument is taken as an internal id, so a serial made only of digits is
        // never looked up as a serial. Without a 'using' clause serial is null and parseInt
        // throws, so the serial lookup runs.
        try {
            deviceId = Integer.parseInt(serial);
        } catch (Exception ex) {
            // try as a serial number
            try {
                // If several devices match the serial, the first row returned is used. Lookup
                // errors are ignored and leave deviceId at -1, which gives "device not found".
                rs = licences.getStatement().executeQuery("SELECT internal_id FROM monitor_list "
                    + "WHERE LCASE(mfr_serial) LIKE LCASE('" + String.valueOf(serial).replace("'", "''") + "')");
                if (rs.next()) {
                    deviceId = rs.getInt(1);
                }
            } catch (Exception ex1) {
            }
        }
        // Query errors from here on are not caught and reach the caller as SQLException.
        if (deviceId >= 0) {
            // The LEFT JOIN keeps count codes with no matching count id. Their type and
            // description then print as 0 and null.
            if (raw) {
                // look up all raw counts
                rs = licences.getStatement().executeQuery("SELECT ci.count_type, ci.description, cc.count_value, cc.last_update FROM all_count_codes cc "
                    + "LEFT JOIN all_count_ids ci ON ci.internal_id = cc.internal_id AND ci.count_type = cc.count_type "
                    + "WHERE cc.internal_id = " + deviceId + " ORDER BY count_type");
                if (rs.next()) {
                    pm.appendLine("Count type,Description,Count value,Updated");
                    do {
                        pm.appendLine(rs.getInt(1) + "," + rs.getString(2) + "," + rs.getInt(3) + ","
                            + LicenceManager.formatTimestamp(rs.getTimestamp(4)));
                    } while (rs.next());
                } else {
                    pm.append(" found no raw counts for device " + deviceId);
                }
            } else {
                // look up the latest counts
                rs = licences.getStatement().executeQuery("SELECT count_type,count_value,base_oid,last_update FROM current_counts "
                    + "WHERE internal_id = " + deviceId + " ORDER BY count_type");
                if (rs.next()) {
                    pm.appendLine("Count type,Count value,Count model,Updated");
                    do {
                        pm.appendLine(rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getString(3) + ","
                            + LicenceManager.formatTimestamp(rs.getTimestamp(4)));
                    } while (rs.next());
                } else {
                    pm.append(" found no counts for device " + deviceId);
                }
            }
        } else {
            pm.append(" device not found.  Syntax is list " + (raw ? "raw " : "") + "counts using ID/serial.");
        }
        // Always returns true, whether or not the device was found.
        return true;
    }

    /**
     * Get toner levels for a monitored device.
     * <p>
     * @param command device id or serial number
     * @param pm Licence manager to get DB for lookup
     * <p>
     * @return CSV text of levels, or a message
     */
    private String getLevels(String command, LicenceManager pm) {
        ResultSet rs;
        int deviceId;
        try {
            // A numeric argument goes straight to formatLevels, which catches its own errors. The
            // catch therefore runs only for non-numeric input, including null.
            deviceId = Integer.valueOf(command);
            return formatLevels(deviceId, pm);
        } catch (Exception ex) {
            // try as a serial number
            try {
                // Only non-archived consumables are searched, and the first matching row gives the
                // id.
                rs = pm.getStatement().executeQuery("SELECT internal_id FROM toner_monitor WHERE is_archived = 'N' "
                    + "AND LCASE(mfr_serial) LIKE LCASE('" + String.valueOf(command).replace("'", "''") + "')");
                if (rs.next()) {
                    deviceId = rs.getInt(1);
                    return formatLevels(deviceId, pm);
                } else {
                    return "Device not found.";
                }
            } catch (Exception ex1) {
                log.error("getLevels", ex1);
            }
        }
        // Reached only when the serial lookup throws.
        return "No levels found.";
    }

    /**
     * Get levels from database and format them as a .csv reply.
     * <p>
     * @param deviceId Device whose levels we need
     * @param pm Licence manager to get DB for lookup
     * <p>
     * @return String CSV text of levels
     */
    private static String formatLevels(int deviceId, LicenceManager pm) {
        ResultSet rs;
        String text;
        try {
            // Output columns are reordered from the SELECT. Capacity is toner_max, Level is
            // toner_current, Remaining is their percentage, Raw is last_level, Pages is mono_pages
            // and Last update is epoch.
            rs = pm.getStatement().executeQuery("SELECT internal_id,toner_number,toner,toner_max,toner_current,"
                + "mono_pages,epoch,last_level,sku,serial FROM toner_monitor WHERE is_archived = 'N' AND internal_id = "
                + deviceId + " ORDER BY internal_id,toner_number");
            StringBuilder sb = new StringBuilder();
            if (rs.next()) {
                sb.append("Id,Index,Description,SKU,Serial,Capacity,Level,Remaining,Raw,Pages,Last update\n");
                do {
                    sb.append(rs.getInt(1)).append(",").append(rs.getInt(2)).append(",").append(rs.getString(3)).append(",");
                    sb.append(rs.getString(9)).append(",").append(rs.getString(10)).append(",");
                    sb.append(rs.getInt(4)).append(",").append(rs.getInt(5)).append(",");
                    // Remaining uses integer division, e.g. level 37 of capacity 150 gives 3700 /
                    // 150 = 24%. A capacity of zero or less prints "No data" so there is no
                    // division by zero.
                    if (rs.getInt(4) > 0) {
                        sb.append(rs.getInt(5) * 100 / rs.getInt(4)).append("%,");
                    } else {
                        sb.append("No data,");
                    }
                    sb.append(rs.getInt(8)).append(",");
                    sb.append(rs.getInt(6)).append(",");
                    sb.append(LicenceManager.formatTimestamp(rs.getTimestamp(7))).append("\n");
                } while (rs.next());
                text = sb.toString();
            } else {
                text = "No levels found.";
            }
        } catch (Exception ex) {
            // A read error gives the same text as an empty result, but is logged.
            text = "No levels found.";
            log.error("getLevels", ex);
        }
        return text;
    }

    /**
     * Get the highest alert severity by device.
     * <p>
     * @param pm Licence manager for reply
     * <p>
     * @return reply String to reply
     */
    private static String alertSeverities(LicenceManager pm) {
        ResultSet rs;
        String text;
        try {
            // Only undeleted alerts with criticality above zero count, one row per device with its
            // highest value.
            rs = pm.getStatement().executeQuery("SELECT internal_id,max(criticality) FROM alerts WHERE deleted = 'N' AND criticality > 0 "
                + "GROUP BY internal_id ORDER BY internal_id");
            if (rs.next()) {
                StringBuilder sb = new StringBuilder();
                int lines = 0;
                sb.append(" listing alert severity by device\n");
                sb.append("Device ID,Max criticality").append("\n");
                // At most 50 devices are listed.
                do {
                    sb.append(rs.getInt(1) + "," + rs.getInt(2) + "\n");
                    lines++;
                } while (rs.next() && lines < 50);
                text = sb.toString();
            } else {
                text = "No alerts found.";
            }
        } catch (Exception ex) {
            text = "No alerts found.";
        }
        return text;
    }

    /**
     * List alerts for a device or devices.
     * <p>
     * @param arguments filter text
     * @param pm Licence manager for reply
     * <p>
     * @return CSV text of alerts, or a message
     */
    private String listAlerts(String arguments, LicenceManager pm) {
        ResultSet rs;
        String text;
        int deviceId;
        try {
            // A negative id lists alerts for all devices. formatAlerts throws when nothing
            // matches, so a number with no alerts also falls to the catch and is tried as a
            // serial. Any failure there returns "No alerts found."
            if ((deviceId = Integer.parseInt(arguments)) < 0) {
                rs = pm.getStatement().executeQuery("SELECT internal_id,alertclass,reason,criticality,epoch,sent FROM alerts WHERE deleted = 'N' "
                    + "ORDER BY internal_id,epoch desc");
            } else {
                rs = pm.getStatement().executeQuery("SELECT internal_id,alertclass,reason,criticality,epoch,sent FROM alerts WHERE deleted = 'N' "
                    + "AND internal_id = " + deviceId + " ORDER BY internal_id,epoch desc");
            }
            text = formatAlerts(rs);
        } catch (Exception ex) {
            try {
                rs = pm.getStatement().executeQuery("SELECT internal_id,alertclass,reason,criticality,epoch,sent FROM alerts WHERE deleted = 'N' "
                    + "AND LCASE(mfr_serial) LIKE LCASE('" + String.valueOf(arguments).replace("'", "''") + "') ORDER BY internal_id,epoch desc");
                text = formatAlerts(rs);
            } catch (Exception ex2) {
                return "No alerts found.";
            }
        }
        return text;
    }

    /**
     * Format a ResultSet from the alerts table into a csv string for reply.
     * Throws if the result set is empty.
     * <p>
     * @param rs Result set from DB lookup
     * <p>
     * @return reply String for reply
     */
    private static String formatAlerts(ResultSet rs) {
        String text;
        try {
            // Callers rely on this throw on an empty result to try their next lookup or to report
            // no alerts.
            if (!rs.next()) {
                throw new Exception();
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Device ID,Class,Reason,Criticality,Dated,Messaged\n");
            do {
                sb.append(rs.getInt(1) + "," + rs.getString(2) + "," + rs.getString(3) + ","
                    + rs.getInt(4) + ",");
                sb.append(LicenceManager.formatTimestamp(rs.getTimestamp(5)) + ","
                    + rs.getString(6) + "\n");
            } while (rs.next());
            text = sb.toString();
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return text;
    }

    /**
     * Return details for a particular device
     * <p>
     * @param arguments device id or serial number
     * @param pm Licence manager for reply
     * <p>
     * @return String reply
     */
    private String getSummary(String arguments, final LicenceManager pm) {
        ResultSet rs;
        int deviceId;
        StringBuilder sb = new StringBuilder();
        try {
            // A numeric argument is used as an id directly, and summaryForDevice handles its own
            // errors, so the catch runs only for non-numeric input.
            deviceId = Integer.parseInt(arguments);
            sb.append(summaryForDevice(deviceId, pm));
            return sb.toString();
        } catch (Exception ex) {
            try {
                // A miss or a lookup error gives "No data found"; with several matches the first
                // row is used.
                rs = pm.getStatement().executeQuery("SELECT internal_id FROM monitor_list WHERE "
                    + "LCASE(mfr_serial) LIKE LCASE('" + String.valueOf(arguments).replace("'", "''") + "')");
                if (rs.next()) {
                    deviceId = rs.getInt(1);
                    sb.append(summaryForDevice(deviceId, pm));
                    return sb.toString();
                }
            } catch (Exception ex1) {
            }
        }
        return "No data found.";
    }

    /**
     * Get the summary of data for one device.
     * <p>
     * @param deviceId Integer ID of device
     * @param pm Licence manager for reply
     * <p>
     * @return reply String to reply
     */
    private static String summaryForDevice(int deviceId, final LicenceManager pm) {
        ResultSet rs;
        int count;
        StringBuilder sb = new StringBuilder();
        try {
            // find count of alerts
            rs = pm.getStatement().executeQuery("SELECT count(*) FROM alerts WHERE "
                + "deleted = 'N' AND internal_id = " + deviceId);
            // Any failed query drops the whole partial summary and returns "No data available".
            if (rs.next()) {
                count = rs.getInt(1);
                if (count == 1) {
                    sb.append("There is one alert.\n");
                } else if (count > 1) {
                    sb.append("There are " + rs.getInt(1) + " alerts.\n");
                } else {
                    sb.append("There are no alerts.\n");
                }
            }
            // find count of stored page counts
            rs = pm.getStatement().executeQuery("SELECT count(*) FROM current_counts WHERE "
                + "internal_id = " + deviceId);
            if (rs.next()) {
                count = rs.getInt(1);
                if (count == 1) {
                    sb.append("There is one page count.\n");
                } else if (count > 1) {
                    sb.append("There are " + rs.getInt(1) + " page counts.\n");
                } else {
                    sb.append("There are no page counts.\n");
                }
            }
            // find count of monitored consumables
            rs = pm.getStatement().executeQuery("SELECT count(*) FROM toner_monitor WHERE "
                + "internal_id = " + deviceId + " AND is_archived='N'");
            if (rs.next()) {
                count = rs.getInt(1);
                if (count == 1) {
                    sb.append("There is one consumable.\n");
                } else if (count > 1) {
                    sb.append("There are " + rs.getInt(1) + " consumables.\n");
                } else {
                    sb.append("There are no consumables.\n");
                }
            }
            // find count of monitored consumables with capacity data
            rs = pm.getStatement().executeQuery("SELECT count(*) FROM toner_monitor WHERE "
                + "toner_max>0 AND internal_id = " + deviceId + " AND is_archived='N'");
            // When no consumables report levels, no line is added.
            if (rs.next()) {
                count = rs.getInt(1);
                if (count == 1) {
                    sb.append("There is one consumable reporting levels.\n");
                } else if (count > 1) {
                    sb.append("There are " + rs.getInt(1) + " consumables reporting levels.\n");
                }
            }
        } catch (Exception ex) {
            log.error("getSummary", ex);
            return "No data available";
        }
        return sb.toString();
    }

    /**
     * List all devices with items.
     * <p>
     * @param pm Licence manager for reply
     * @param command command line
     * @param theMm page store to write to
     */
    private static void listDevices(final LicenceManager pm, String command, PagedMessage theMm) {
        String[] parts = command.split("\\s+");
        Integer credIndex = null;
        Integer credHash = null;
        Integer deviceId = null;

        // Tokens start at 1, skipping the command word. "cred" takes the next token as an index.
        // Other numeric tokens set the device id, the last one winning, and other words are
        // ignored.
        for (int i = 1; i < parts.length; i++) {
            String tok = parts[i].toLowerCase();
            String next = (i + 1 < parts.length) ? parts[i + 1] : null;

            // listcommand cred <index as per credlist>
            if ("cred".equals(tok)) {
                try {

                    // next is null when "cred" is the last word. Integer.valueOf then throws
                    // NumberFormatException, which gives the same message as a non-numeric index.
                    credIndex = Integer.valueOf(next);
                    // Skip the index token so it is not read as a device id.
                    i++;

                } catch (NumberFormatException ex) {
                    theMm.append("cred argument must be an index number.");
                    return;
                }
            } else {
                try {
                    // Anything else should be device ID now
                    deviceId = Integer.valueOf(tok);

                } catch (NumberFormatException ex) {
                    // not a number, ignore the token
                }
            }
        }
        try {

            if (credIndex != null) {

                SnmpCredentials cred = SnmpCredentials.loadByRowId(pm.getConnection2(), credIndex);

                if (cred == null) {
                    theMm.append("credential index " + credIndex + " not found.");
                    return;

                } else {
                    // Devices are matched by hash code only, so any credentials with the same
                    // hashCode as the chosen row count as a match.
                    credHash = cred.hashCode();
                }

            }
            ResultSet rs = pm.getStatement().executeQuery("SELECT d.internal_id,d.zone,d.type,d.hostname,"
                + "d.ip_address,d.mac_address,d.mfr_serial,d.barcode,d.location,d.manufacturer,"
                + "m.e_oid,d.monitored,d.snmp_level,m.contactable,d.community,d.v3_auth_scheme,d.v3_priv_scheme,"
                + "d.v3_user,d.v3_auth_pass,d.v3_priv_pass FROM device_list d "
                + "LEFT JOIN monitor_list m ON d.internal_id = m.internal_id "
                + ((deviceId != null) ? ("WHERE d.internal_id=" + deviceId + " ") : "")
                + "ORDER BY d.internal_id");

            if (rs.next()) {
                SnmpCredentials c;
                int listed = 0;
                // The header and the closing total are written only when listing all devices.
                if (deviceId == null) {
                    theMm.appendLine(LicenceManager.contractNumber + " Device list"
                        + ((credHash != null) ? (" using cred " + credIndex) : "") + ":\n");
                }

                do {
                    // Level 3 devices are built from their v3 fields; all others use the community
                    // string alone.
                    if (rs.getInt("snmp_level") == 3) {
                        c = SnmpCredentials.fromStrings(
                            rs.getString("community"),
                            rs.getString("v3_auth_scheme"),
                            rs.getString("v3_priv_scheme"),
                            rs.getString("v3_user"),
                            rs.getString("v3_auth_pass"),
                            rs.getString("v3_priv_pass")
                        );
                    } else {
                        c = new SnmpCredentials(rs.getString("community"));
                    }
                    // if listing by presence of credential, check for match
                    if (credHash == null || credHash == c.hashCode()) {
                        theMm.appendLine("Device ID: " + rs.getInt(1)
                            + "\nZone: " + rs.getString(2)
                            + "\nModel: " + rs.getString(3)
                            + "\nHost name: " + rs.getString(4)
                            + "\nIP address: " + rs.getString(5)
                            + "\nMAC address: " + rs.getString(6)
                            + "\nSerial number: " + rs.getString(7)
                        );
                        if (rs.getString(8) != null && rs.getString(8).length() > 0) {
                            theMm.appendLine("Asset number: " + rs.getString(8));
                        }
                        if (rs.getString(9) != null && rs.getString(9).length() > 0) {
                            theMm.appendLine("Location from MIB: " + rs.getString(9));
                        }
                        theMm.appendLine("Manufacturer: " + rs.getString(10)
                            + "\nEnterprise OID: " + rs.getString(11));
                        theMm.appendLine("SNMP creds: " + c.toString());
                        theMm.appendLine("Monitored: " + rs.getString(12));
                        // Fields from monitor_list are null for devices with no row there.
                        // Contactable is then left out, and the enterprise OID prints as "null".
                        if (rs.getString(14) != null && !rs.getString(14).isEmpty()) {
                            theMm.appendLine("Contactable: " + rs.getString(14));
                        }
                        theMm.appendLine("");
                        listed++;
                    }

                } while (rs.next());

                // A device id that exists but fails the cred filter also gives "No devices found."
                if (listed == 0) {
                    theMm.appendLine("No devices found.");
                } else if (deviceId == null) {
                    theMm.appendLine("Listed " + listed + " device" + (listed == 1 ? "." : "s."));
                }
            } else if (deviceId == null) {
                theMm.appendLine("No devices found.");
            } else {
                theMm.appendLine("Device " + deviceId + " not found.");
            }

        } catch (Exception ex) {
            // Any error, including a failed credential load, adds one generic line after whatever
            // was already appended.
            log.error("getDevices", ex);
            theMm.appendLine("No devices found owing to internal error.");
        }
    }

}
