/*
 * Brings the application's database schema and seed data up to the version this build expects,
 * then stamps that version into the logins table. checkAndUpgrade reads the stored version from
 * logins.licence, refuses anything below major 20, builds the full table set for a 20.0.0
 * database, and otherwise hands the stored version to upgradeV20Tables. That method walks minor
 * and patch thresholds in rising order and applies each step newer than the stored version. All
 * work runs on the single caller-supplied Statement; helpers test for tables and columns through
 * its Connection's metadata, so many steps are skipped when their change is already present, and
 * most failures are logged per step so later steps still run.
 */
package com.bradano.command;

import com.bradano.core.SnmpCredentials;
import com.bradano.command2.XmppRelay;
import com.bradano.core.LicenceManager;
import com.bradano.e.scheduler.OperatingSystem;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; every helper is static and receives the Statement to run on. Because
 * one Statement is reused throughout, executing a new query or update on it closes the ResultSet
 * its previous query returned, which is why values are read from a result before the next
 * statement is issued.
 */
public class DatabaseUpgrader {
    /**
     * Evaluated once at class initialisation: "7" when OperatingSystem reports Windows, otherwise
     * "6". It becomes the first component of versionString.
     */
    private static final String majorVersion = OperatingSystem.isWindows() ? "7" : "6";

    static final Logger log = LoggerFactory.getLogger(DatabaseUpgrader.class);

    private static final String versionString = majorVersion + ".20.2.31";

    /**
     * Parses versionString afresh on each call.
     */
    public static Version getCurrentVersion() { return Version.parse(versionString); }

    /**
     * Returns true once the version stamp has been written, and false when the stored major is
     * below 20 or an exception reaches this level, in which case the stamp stays as it was. Only
     * the first licence row matching the pattern is read. When no row matches, no schema step runs
     * but the stamping UPDATE still executes. Most upgrade steps catch their own errors, so a true
     * result does not mean every step succeeded.
     */
    public final boolean checkAndUpgrade(Statement statement) {
        try {
            ResultSet aQuery;
            aQuery = statement.executeQuery("SELECT licence FROM logins WHERE (licence LIKE '_.%')");
            if (aQuery.next()) {
                final String dbVersionString = aQuery.getString(1);
                final Version dbVersion = Version.parse(dbVersionString);
                log.info("Current database version = " + dbVersion.major + "." + dbVersion.minor + "." + dbVersion.patch);
                // Exactly 20.0.0 is treated as a fresh schema, so the whole table set is created
                // instead of walking upgrade thresholds; that path writes no mon_log entry.
                final boolean create = dbVersion.major == 20 && dbVersion.minor == 0 && dbVersion.patch == 0;

                // Rejected before anything is written, so the stamping UPDATE below is never
                // reached and the stored version stays unchanged.
                if (dbVersion.major < 20) {
                    log.error("Version " + dbVersion.major + " cannot be upgraded! You must upgrade to version 20 first.");
                    return false;
                }
                if (create) {
                    createTables(statement);
                }
                else {
                    // Only major 20 has upgrade steps; a higher major goes straight to the mon_log
                    // note and the stamp.
                    if (dbVersion.major == 20) {
                        DatabaseUpgrader.upgradeV20Tables(statement, dbVersion);
                    }
                    // A mon_log row is added only when stored and current versions differ by
                    // toNumber; the insert's own failure is swallowed so it cannot stop the stamp
                    // that follows.
                    if (dbVersion.toNumber() != Version.parse(versionString).toNumber()) {
                        try {
                            final String aComment = "Version changed from " + dbVersion.toString() + " to " + (Version.parse(versionString)).toString();
                            // The note is built from the two Version.toString values and stored
                            // under module name 'AU' with the database's current timestamp.
                            statement.executeUpdate("INSERT INTO mon_log(mod_name,comment,updated)VALUES('AU','" + aComment + "',CURRENT_TIMESTAMP)");
                        }
                        catch (final Exception aE) { }
                    }
                }
            }
            // '%_.%' matches any value with at least one character before a dot, so every such
            // licence row is overwritten with versionString, not only the row read above.
            statement.executeUpdate("UPDATE logins SET licence = '" + versionString + "' WHERE licence LIKE '%_.%'");
            final String aMsg = "Updated to database version " + versionString;

            return true;
        }
        catch (final Exception aE) {
            // Any exception from the version query, a helper that throws, or the stamp ends here,
            // and the method reports false.
            log.error("Error checking login version", aE);
            return false;
        }
    }

    /**
     * Applies version-20 upgrade steps for the stored minor and patch. Steps are grouped by minor
     * (0, 1, 2), and within each group are gated by patch thresholds in rising order. After a
     * group finishes, the local minor and patch move to the next minor with patch 0, so the later
     * groups' threshold checks all pass, apart from the one requiring patch exactly 22. Example:
     * stored 20.1.70 skips the minor-0 group, runs the minor-1 steps gated at 75 and above, then
     * the whole minor-2 group. Each step catches its own errors.
     */
    private static int upgradeV20Tables(Statement statement, Version aVersion) {
        log.info("Checking v20 tables for upgrade at version {}", aVersion);

        int v20 = aVersion.minor;
        int v20p = aVersion.patch;

        // Minor 0 reaches here only with a non-zero patch, since 20.0.0 takes the create path;
        // e.g. 20.0.10 skips the severity rework but still gets the sandf index.
        if (v20 <= 0) {
            if (v20p < 4) {
                try {
                    // The ALTER acts as the test for this rework: if it throws, the DELETE and
                    // reseed in the same try are skipped and only the info message is logged.
                    statement.executeUpdate("ALTER TABLE alert_severity ADD COLUMN override char(1) DEFAULT 'U'");
                    // Clearing first keeps the reseeded default rows from being added alongside
                    // the existing ones.
                    statement.executeUpdate("DELETE FROM alert_severity");
                    populateAlertSeverity(statement);
                }
                catch (Exception aE) {
                    log.info("Severity table already updated");
                }
                // all_count_codes serves as the marker here: when it is absent, createTables
                // creates it together with any other missing table.
                if (!tableExists(statement, "all_count_codes")) {
                    createTables(statement);
                }
            }
            // Newly created sandf tables get this index in createTables; older ones get it here,
            // and a failure, for example because the index name exists, is only logged.
            if (v20p < 18) {
                try {
                    statement.executeUpdate("CREATE INDEX sandf_dest_index ON sandf (destination)");
                    log.info("Added destination index on sandf");
                }
                catch (Exception e) {
                    log.error("Failed to create destination index on sandf");
                }
            }
            // Continues as if at 20.1.0, so every patch threshold in the minor-1 group below is
            // met.
            v20 = 1;
            v20p = 0;
        }
        
        if (v20 < 2) {
            // The count tables are rebuilt only when all_count_codes lacks row_id; their existing
            // rows are discarded, not migrated.
            if (v20p < 50 && !columnExists(statement, "all_count_codes", "row_id")) { // old version
                try {
                    // Both drops share one try, so if the first throws the second is not
                    // attempted; createTables still runs afterwards and recreates whichever of
                    // them is absent, now with the row_id identity column.
                    statement.executeUpdate("DROP TABLE all_count_codes");
                    statement.executeUpdate("DROP TABLE all_count_ids");
                }
                catch (Exception aE) { }
                createTables(statement);
            }
            if (v20p < 65) {
                // The column test keeps a rerun from issuing the ALTER at all; an ALTER failure is
                // still caught and logged.
                if (!columnExists(statement, "monitor_list", "new_ip")) {
                    try {
                        statement.executeUpdate("ALTER TABLE monitor_list ADD COLUMN new_ip VARCHAR(100)");
                        log.info("Added monitor_list.new_ip column");
                    }
                    catch (Exception e) {
                        log.error("Error adding monitor_list.new_ip column", e);
                    }
                }
                try {
                    // Each interval update has its own empty catch, and an UPDATE that finds no
                    // row changes nothing, so a missing parameter stays missing rather than being
                    // inserted.
                    statement.executeUpdate("UPDATE webinf SET field_value='20' WHERE field_name = 'count_check_interval'");
                }
                catch (Exception aE) { }
                try {
                    statement.executeUpdate("UPDATE webinf SET field_value='60' WHERE field_name = 'toner_check_interval'");
                }
                catch (Exception aE) { }
                try {
                    statement.executeUpdate("UPDATE webinf SET field_value='10' WHERE field_name = 'device_check_interval'");
                }
                catch (Exception aE) { }
            }
            if (v20p < 66) {
                try {
                    // Two prefixes of different case are listed here, whereas later steps fold
                    // case with UCASE instead.
                    statement.executeUpdate("DELETE from current_counts WHERE base_oid LIKE 'Ric%' OR base_oid LIKE 'RIC%'");
                }
                catch (Exception aE) { }
            }
            if (v20p < 75) {
                if (!tableExists(statement, "cons_confirm")) {
                    createTables(statement);
                }
                // The four toner_monitor columns are checked and added one at a time, each in its
                // own try, so one failure does not block the others; createTables already includes
                // all four when it creates the table.
                if (!columnExists(statement, "toner_monitor", "request_status")) {
                    try {
                        statement.executeUpdate("ALTER TABLE toner_monitor ADD COLUMN request_status CHAR(1) DEFAULT 'N'");
                    }
                    catch (Exception e) {
                        log.info("Error adding toner_monitor.request_status", e);
                    }
                }
                if (!columnExists(statement, "toner_monitor", "moving_average")) {
                    try {
                        statement.executeUpdate("ALTER TABLE toner_monitor ADD COLUMN moving_average INTEGER DEFAULT 0");
                    }
                    catch (Exception e) {
                        log.info("Error adding toner_monitor.moving_average", e);
                    }
                }
                if (!columnExists(statement, "toner_monitor", "last_level")) {
                    try {
                        statement.executeUpdate("ALTER TABLE toner_monitor ADD COLUMN last_level INTEGER DEFAULT 0");
                    }
                    catch (Exception e) {
                        log.info("Error adding toner_monitor.last_level", e);
                    }
                }
                if (!columnExists(statement, "toner_monitor", "last_pages")) {
                    try {
                        statement.executeUpdate("ALTER TABLE toner_monitor ADD COLUMN last_pages INTEGER DEFAULT 0");
                    }
                    catch (Exception e) {
                        log.info("Error adding toner_monitor.last_pages", e);
                    }
                }
            }
            if (v20p < 77) {
                try {
                    // UCASE upper-cases base_oid before matching, so the prefix is found whatever
                    // case the stored value uses.
                    statement.executeUpdate("DELETE FROM current_counts WHERE UCASE(base_oid) LIKE 'LEX%'");
                }
                catch (Exception aE) { }
            }
            if (v20p < 78) {
                try {
                    statement.executeUpdate("DELETE FROM current_counts WHERE UCASE(base_oid) LIKE 'SHARP%'");
                }
                catch (Exception aE) { }
                try {
                    // This delete and the drop below each have their own empty catch, so a missing
                    // table or no matching rows does not affect the neighbouring steps.
                    statement.executeUpdate("DELETE FROM current_counts WHERE base_oid LIKE 'Kyo%'");
                }
                catch (Exception aE) { }
                
                try {
                    statement.executeUpdate("DROP TABLE kyo_xlat");
                }
                catch (Exception aE) { }
            }
            if (v20p < 82) {
                try {
                    // populateEoidXref empties eoid_manid_xref and refills it, so calling it again
                    // replaces the table with the current list instead of adding rows.
                    populateEoidXref(statement);
                }
                catch (Exception aE) { }
            }
            if (v20p < 87) {
                try {
                    // Both deletes share a try, so if the first throws the second is skipped.
                    statement.executeUpdate("DELETE FROM current_counts WHERE UCASE(base_oid) LIKE 'C3%'");
                    statement.executeUpdate("DELETE FROM current_counts WHERE UCASE(base_oid) LIKE 'C4%'");
                }
                catch (Exception aE) { }
            }
            // last_sent is also part of the current_counts definition in createTables, so tables
            // created there already pass the column check.
            if (v20p < 88 && !columnExists(statement, "current_counts", "last_sent")) {
                try {
                    statement.executeUpdate("ALTER TABLE current_counts ADD COLUMN last_sent TIMESTAMP DEFAULT NULL");
                    log.info("Added current_counts.last_sent");
                } catch (Exception e) {
                    log.error("Error adding current_counts.last_sent", e);
                }
            }
            if (v20p < 89) {
                try {
                    statement.executeUpdate("DELETE FROM current_counts WHERE base_oid LIKE 'HP%'");
                }
                catch (Exception aE) { }
                try {
                    // hp_xlat is emptied rather than dropped; its rows go but the table stays.
                    statement.executeUpdate("DELETE FROM hp_xlat");
                }
                catch (Exception aE) { }
            }

            // Continues as if at 20.2.0, so later threshold tests in the minor-2 group pass except
            // the one requiring patch exactly 22.
            v20 = 2;
            v20p = 0;
        }
        if (v20 < 3) {
            if (v20p < 2) {
                try {
                    // Blanks mfr_serial for man_id 6 in both tables; the monitor_list subquery
                    // selects by man_id alone, so running the device_list update first does not
                    // change which rows match. The counts serve only the log line.
                    final int lexModelsWiped = statement.executeUpdate("UPDATE device_list SET mfr_serial = '' WHERE man_id = 6");
                    final int lexSerialsWiped = statement.executeUpdate("UPDATE monitor_list SET mfr_serial = '' WHERE internal_id IN (SELECT internal_id FROM device_list WHERE man_id = 6)");
                    if (lexModelsWiped + lexSerialsWiped > 0) {
                        log.info("Blanked Lexmark serial numbers for {} device_list and {} monitor_list entries.", lexModelsWiped, lexSerialsWiped);
                    }
                }
                catch (Exception e) {
                    log.warn("Error blanking Lexmark serials", e);
                }
            }
            if (v20p < 4) {
                try {
                    final String device = "DEVICE_LIST";
                    final String toner = "TONER_MONITOR";
                    final String dscheduleTable = "DSCHEDULE";
                    // The three tables are renamed aside and recreated by createTables with
                    // GENERATED BY DEFAULT identity columns, which accept explicit key values, so
                    // old rows can be copied across with their keys.
                    statement.executeUpdate("RENAME TABLE " + device + " TO OLD_" + device);
                    statement.executeUpdate("RENAME TABLE " + toner + " TO OLD_" + toner);
                    statement.executeUpdate("RENAME TABLE " + dscheduleTable + " TO OLD_" + dscheduleTable);
                    // After the renames createTables sees the three names as missing and recreates
                    // them, leaving other existing tables untouched.
                    createTables(statement);
                    try {
                        ResultSet fromSpecimen;
                        // One sample row supplies the column list through its metadata; an empty
                        // old table returns no row, so the copy is skipped with nothing to lose.
                        // The names are read before the next executeUpdate because running another
                        // statement on the same Statement closes this ResultSet.
                        if ((fromSpecimen = statement.executeQuery("SELECT * FROM OLD_" + device + " FETCH FIRST ROW ONLY")).next()) {
                            final String fields = String.join(",", getColumnNames(fromSpecimen.getMetaData()));
                            // The same column list is used on both sides, so each old column,
                            // including internal_id, is copied by name; an old column absent from
                            // the new definition makes the INSERT fail into the catch below.
                            statement.executeUpdate("INSERT INTO " + device + " (" + fields + ") SELECT " + fields + " FROM OLD_" + device);
                        }
                        // The restart value is read while building the ALTER string, before
                        // executeUpdate runs; e.g. MAX 57 restarts the identity at 58, and an
                        // empty table yields SQL NULL, which getInt reads as 0, giving a restart
                        // of 1.
                        try (ResultSet aQuery = statement.executeQuery("SELECT MAX(internal_id) FROM " + device.toLowerCase())) {
                            aQuery.next();
                            statement.executeUpdate("ALTER TABLE " + device.toLowerCase()
                                + " ALTER COLUMN internal_id RESTART WITH " + (1 + aQuery.getInt(1)));
                        }
                        log.info("Made {} resyncable.", device.toLowerCase());
                    }
                    catch (SQLException ee) {
                        log.error("Error recreating " + device + " with GENERATED BY DEFAULT identity", ee);
                    }
                    try {
                        ResultSet tonerSpecimen;
                        // Same copy-and-restart sequence for toner_monitor, keyed on record_id,
                        // with its own catch so a failure here leaves the device_list copy in
                        // place.
                        if ((tonerSpecimen = statement.executeQuery("SELECT * FROM OLD_" + toner + " FETCH FIRST ROW ONLY")).next()) {
                            final String tonerFields = String.join(",", getColumnNames(tonerSpecimen.getMetaData()));
                            statement.executeUpdate("INSERT INTO " + toner + " (" + tonerFields + ") SELECT " + tonerFields + " FROM OLD_" + toner);
                        }
                        try (ResultSet aQuery = statement.executeQuery("SELECT MAX(record_id) FROM " + toner.toLowerCase())) {
                            aQuery.next();
                            statement.executeUpdate("ALTER TABLE " + toner.toLowerCase()
                                + " ALTER COLUMN record_id RESTART WITH " + (1 + aQuery.getInt(1)));
                        }
                        log.info("Made {} resyncable.", toner.toLowerCase());
                    }
                    catch (SQLException ee) {
                        log.error("Error recreating " + toner + " with GENERATED BY DEFAULT identity", ee);
                    }
                    try {
                        ResultSet dscheduleSpecimen;
                        // Same sequence for dschedule, keyed on row_id.
                        if ((dscheduleSpecimen = statement.executeQuery("SELECT * FROM OLD_" + dscheduleTable
                            + " FETCH FIRST ROW ONLY")).next()) {
                            final String dscheduleFields = String.join(",", getColumnNames(dscheduleSpecimen.getMetaData()));
                            statement.executeUpdate("INSERT INTO " + dscheduleTable + " (" + dscheduleFields
                                + ") SELECT " + dscheduleFields + " FROM OLD_" + dscheduleTable);
                        }
                        try (ResultSet aQuery = statement.executeQuery("SELECT MAX(row_id) FROM " + dscheduleTable.toLowerCase())) {
                            aQuery.next();
                            statement.executeUpdate("ALTER TABLE " + dscheduleTable.toLowerCase() + " ALTER COLUMN row_id RESTART WITH "
                                + (1 + aQuery.getInt(1)));
                        }
                        log.info("Made {} resyncable.", dscheduleTable.toLowerCase());
                    }
                    catch (SQLException ee) {
                        log.error("Error recreating " + dscheduleTable + " with GENERATED BY DEFAULT identity", ee);
                    }

                }
                catch (SQLException ee) {
                    log.error("Error ", ee);
                }
            }
            if (v20p < 5) {
                try {
                    // Only zero-valued counters with the SAM prefix are removed; counters holding
                    // a value stay.
                    statement.executeUpdate("DELETE FROM current_counts WHERE UCASE(base_oid) LIKE 'SAM%' AND count_value = 0");
                }
                catch (Exception aE) { }
            }
            if (v20p < 8) {
                // dropTables skips names that do not exist, so the list may include tables a given
                // install never created.
                dropTables(statement, "deny_list", "edgeline", "edgeline_counts", "evt_output", "event_log",
                    "count_daily_archive", "count_archive", "printer_oids", "cons_xref", "purc_wu",
                    "cons_monitor", "cons_archive", "toner_action", "alert_cons", "read_today", "disc_segment", "alert_ignore",
                    "alert_handling", "evt_handler", "ricoh_cons_xlat", "email_history", "user_roles", "notifications",
                    "last_count_send", "bad_socket", "samsung_xlat", "last_contact");
                // Each parameter is deleted on its own; names with no row are a no-op.
                removeWebinfParameters(statement, "monitor_xmpp_start", "monitor_xmpp_stop", "alert_poll_delay",
                    "count_use_old_hp", "count_use_old_sharp", "count_use_old_xerox",
                    "samsung_all_pages", "hp_all_pages", "brother_all_pages",
                    "x_im_billdest", "count_record_problems", "count_message_retention", "count_edgeline_codes",
                    "snmp-log", "logcount", "snmpdebug", "snmpmonitor",
                    "alert_language", "purge_months", "insight_host_name", "out_hours_interval",
                    "critical_alert_delay", "internal_link_emails",
                    "alert_crit_0", "alert_crit_1", "alert_crit_2", "alert_crit_3", "alert_crit_4", "alert_crit_5");
            }
            if (v20p < 9) {
                removeWebinfParameters(statement, "backup_db_location");
                try {
                    // Sets the dschedule identity to one past the highest row_id, as the rebuild
                    // step does; the MAX is read before the ALTER is issued on the same Statement.
                    try (ResultSet aQuery = statement.executeQuery("SELECT MAX(ROW_ID) FROM DSCHEDULE")) {
                        aQuery.next();
                        statement.executeUpdate("ALTER TABLE dschedule ALTER COLUMN row_id RESTART WITH "
                            + (1 + aQuery.getInt(1)));
                    }
                }
                catch (Exception aE) {
                    log.error("Error setting dschedule identity restart value", aE);
                }
                // Goes through setWebinfValue, which updates an existing row or inserts one.
                setWebinfValue(statement, "bz534_samsung_cleanup", "Y");
            }
            if (v20p < 11) {
                // createTables runs first so any table still missing is in place; the ALTER then
                // widens toner on an existing toner_monitor whose column is narrower than 1024.
                createTables(statement);
                try {
                    statement.executeUpdate("ALTER TABLE toner_monitor ALTER COLUMN toner SET DATA TYPE VARCHAR(1024)");
                    log.info("Increased toner_monitor.toner length to 1024");
                }
                catch (Exception e) {
                    log.error("Failed to increase toner_monitor.toner length", e);
                }
            }
            // Declared for the web_access check that follows.
            ResultSet aQuery;
            if (v20p < 12) {
                try {
                    // point old licence server addresses at the current one
                    if ((aQuery = statement.executeQuery("SELECT 1 FROM web_access WHERE LCASE(url) LIKE 'legacyhost121%'"
                        + " OR LCASE(url) LIKE '%.product.example' OR url = '203.0.113.49'")).next()) {
                        // This UPDATE has no WHERE clause, so once any row matches the query
                        // above, every web_access row receives the new url.
                        statement.executeUpdate("UPDATE web_access SET url='licensing.vendor.example'");
                    }
                }
                catch (Exception aE) { }
            }
            if (v20p < 13) {
                try {
                    // Three changes in order: allow NULL, make NULL the default, then turn stored
                    // 1 values into NULL; they share one try, so a failure stops the ones after
                    // it.
                    statement.executeUpdate("ALTER TABLE dschedule ALTER COLUMN snmp_level NULL");
                    statement.executeUpdate("ALTER TABLE dschedule ALTER COLUMN snmp_level DEFAULT NULL");
                    statement.executeUpdate("UPDATE dschedule SET snmp_level = NULL WHERE snmp_level = 1");
                    log.info("Updated default dschedule snmp_level to NULL");
                }
                catch (Exception e) {
                    log.error("Failed to update default dschedule snmp_level", e);
                }
                try {
                    // Added without a column check; the first ALTER that throws ends the group and
                    // the error is logged.
                    statement.executeUpdate("ALTER TABLE device_list ADD COLUMN v3_user VARCHAR(50)");
                    statement.executeUpdate("ALTER TABLE device_list ADD COLUMN v3_auth_pass VARCHAR(100)");
                    statement.executeUpdate("ALTER TABLE device_list ADD COLUMN v3_priv_pass VARCHAR(100)");
                    log.info("Added SNMPv3 auth columns to device_list");
                }
                catch (Exception e) {
                    log.error("Failed to add SNMPv3 auth columns to device_list", e);
                }
            }
            // e_oid is NOT NULL with default 0, so existing rows receive 0 when the column is
            // added.
            if (v20p < 14 && !columnExists(statement, "monitor_list", "e_oid")) {
                try {
                    statement.executeUpdate("ALTER TABLE monitor_list ADD COLUMN e_oid INT NOT NULL DEFAULT 0");
                    log.info("Added monitor_list.e_oid column");
                }
                catch (Exception e) {
                    log.error("Error adding monitor_list.e_oid column", e);
                }
            }
            if (v20p < 16) {
                try {
                    // Both scheme columns share one try, so a failure on the first skips the
                    // second.
                    statement.executeUpdate("ALTER TABLE device_list ADD COLUMN v3_auth_scheme VARCHAR(5)");
                    statement.executeUpdate("ALTER TABLE device_list ADD COLUMN v3_priv_scheme VARCHAR(5)");
                    log.info("Added SNMPv3 auth/priv scheme columns to device_list");
                }
                catch (Exception e) {
                    log.error("Failed to add SNMPv3 auth/priv scheme columns to device_list", e);
                }
                dropTables(statement, "alert_history");
                removeWebinfParameters(statement, "alert_admin_history");
                
                try {
                    // Moves alertclass 0 rules from handling 1 to 0; the alert_map seed already
                    // uses handling 0 for that class, so freshly seeded tables have no row to
                    // change.
                    final int erg = statement.executeUpdate("UPDATE alert_map SET handling = 0 WHERE alertclass = 0 AND handling = 1");
                    if (erg > 0) {
                        log.info("Changed default IGNORE class alert handling from RECORD to IGNORE.");
                    }
                }
                catch (Exception e) {
                    log.error("Failed to update alert handling rules", e);
                }
                
                try {
                    // Same values as the second row populateAlertSeverity inserts; a failure is
                    // logged and the step carries on.
                    statement.executeUpdate("INSERT INTO alert_severity(severity,training,route,override)VALUES(0,5,2,'U')");
                    log.info("Added Other,Engineer,SEND alert handling rule.");
                }
                catch (Exception e) {
                    log.error("Failed to insert Other,Engineer,SEND alert_severity entry", e);
                }
                
                try {
                    // Only an existing row whose value differs is changed; when the parameter is
                    // absent erg is 0 and nothing is inserted.
                    final int erg = statement.executeUpdate("UPDATE webinf SET field_value='INTERNAL' WHERE field_name='x!ahandle' AND field_value!='INTERNAL'");
                    if (erg > 0) {
                        log.info("Enabled severity/training alert triage scheme.");
                    }
                }
                catch (Exception e) {
                    log.error("Failed to update x!ahandle webinf entry", e);
                }
            }
            if (v20p < 22) {
                // aStmt is the same Statement object as statement, used under a second name for
                // the rest of this step.
                final Statement aStmt = statement;
                // Ensures snmp_creds exists before any credential is inserted into it.
                createTables(statement);
                // getWebinfValue returns null both for a missing row and for a failed lookup;
                // either way the community falls back to "public".
                String community = getWebinfValue(statement, "snmp-community");
                if (community == null)
                    community = "public";
                try {
                    // The default community becomes a v1/2 entry in the credentials table;
                    // insert's boolean only decides whether the migration is logged.
                    SnmpCredentials v12 = new SnmpCredentials(community);
                    if (v12.insert(statement.getConnection())) {
                        log.info("Migrated default SNMPv1/2 community '{}' to creds list", community);
                    }
                }
                catch (Exception e) {
                    log.error("Failed to migrate default SNMP community to snmp_creds table", e);
                }
                
                // The six snmp_v3_default_* values are fetched one after another, each read before
                // the next query; a missing one arrives as null and is passed to fromStrings as
                // such.
                final SnmpCredentials sc = SnmpCredentials.fromStrings(
                    getWebinfValue(aStmt, "snmp_v3_default_context"),
                    getWebinfValue(aStmt, "snmp_v3_default_auth_scheme"),
                    getWebinfValue(aStmt, "snmp_v3_default_priv_scheme"),
                    getWebinfValue(aStmt, "snmp_v3_default_username"),
                    getWebinfValue(aStmt, "snmp_v3_default_auth_pass"),
                    getWebinfValue(aStmt, "snmp_v3_default_priv_pass")
                );

                // The v3 defaults are migrated only when a username is present, and the six webinf
                // rows are removed only after insert reports true, so after a failure they remain
                // for a later run.
                if (sc.hasUsername()) {
                    try {
                        if (sc.insert(aStmt.getConnection())) {
                            log.info("Migrated default SNMPv3 credentials to creds list");
                            removeWebinfParameters(aStmt, "snmp_v3_default_context", "snmp_v3_default_auth_scheme",
                                "snmp_v3_default_priv_scheme", "snmp_v3_default_username", "snmp_v3_default_auth_pass",
                                "snmp_v3_default_priv_pass");
                        }
                    }
                    catch (Exception e) {
                        log.error("Failed to migrate default SNMPv3 credentials to snmp_creds table", e);
                    }
                }
                // After the defaults, credentials already set on individual devices are collected
                // into the same table.
                harvestSnmpCredentials(aStmt);

                // switch all discovery ranges to automatic SNMP level
                try {
                    // Every discovery range with a stored snmp_level becomes NULL; rows already
                    // NULL are neither changed nor counted.
                    final int erg = aStmt.executeUpdate("UPDATE dschedule SET snmp_level = NULL WHERE snmp_level IS NOT NULL");
                    if (erg > 0) {
                        log.info("Updated {} existing discovery ranges to use auto SNMP level", erg);
                    }
                }
                catch (Exception e) {
                    log.error("Failed to update dschedule snmp_level to NULL", e);
                }
                
                String value = getWebinfValue(aStmt, "snmp_timeout");
                // Only the two exact default lists are deleted, leaving customised values alone;
                // calling equals on the literal also covers a null value.
                if ("500,1000,2000,4000".equals(value) || "250,500,1000,2000,4000".equals(value)) {
                    try {
                        statement.executeUpdate("DELETE FROM webinf WHERE field_name='snmp_timeout'");
                        log.info("Resetting default snmp_timeout");
                    }
                    catch (Exception aE) {
                        log.error("Failed to remove snmp_timeout parameter", aE);
                    }
                }
                
                // These parameters are deleted only in this below-22 step.
                removeWebinfParameters(statement, "lex_all_pages", "efi_all_pages", "toshiba_all_pages",
                    "count_sharp_once", "count_pana_once", "count_ricoh_once", "count_xerox_once", "count_canon_once");
            }
            // Runs only when the stored patch is exactly 22; lower patches pass through the step
            // above, whose createTables call builds snmp_creds with label when it creates the
            // table there.
            if (v20p == 22) {
                if (!columnExists(statement, "snmp_creds", "label")) {
                    try {
                        statement.executeUpdate("ALTER TABLE snmp_creds ADD COLUMN label VARCHAR(100)");
                        log.info("Added label column to snmp_creds");
                    }
                    catch (Exception e) {
                        log.error("Failed to add SNMPv3 auth/priv scheme columns to device_list", e);
                    }
                }
            }
            if (v20p <= 23) {
                // widen monitor_list columns if hostname is still 100 characters wide
                try {
                    // Metadata is queried with upper-case names; only a hostname exactly 100 wide
                    // triggers the three widenings, so once widened a rerun does nothing.
                    final DatabaseMetaData meta = statement.getConnection().getMetaData();
                    final ResultSet rs1 = meta.getColumns(null, null, "MONITOR_LIST", "HOSTNAME");
                    if (rs1.next() && rs1.getInt("COLUMN_SIZE") == 100) {
                        statement.executeUpdate("ALTER TABLE monitor_list ALTER COLUMN hostname SET DATA TYPE varchar(255)");
                        statement.executeUpdate("ALTER TABLE monitor_list ALTER COLUMN mac_address SET DATA TYPE varchar(20)");
                        statement.executeUpdate("ALTER TABLE monitor_list ALTER COLUMN mfr_serial SET DATA TYPE varchar(255)");
                        log.info("Updated monitor_list column sizes");
                    }
                }
                catch (Exception e) {
                    log.warn("Error correcting monitor_list column sizes", e);
                }
                // serial is part of the toner_monitor definition in createTables, so tables
                // created there already pass this check.
                if (!columnExists(statement, "toner_monitor", "serial")) {
                    try {
                        statement.executeUpdate("ALTER TABLE toner_monitor ADD COLUMN serial VARCHAR(100) DEFAULT ''");
                        log.info("Added toner_monitor.serial");
                    } catch (Exception e) {
                        log.error("Failed to add serial column to toner_monitor", e);
                    }
                }
            }
            try {
                // The && means the lookup runs only for patch 24 or lower; a missing e_oid 10642
                // row triggers a full refresh of eoid_manid_xref, whose seed contains that row.
                if (v20p <= 24 && !statement.executeQuery("SELECT 1 FROM eoid_manid_xref WHERE e_oid=10642").next()) {
                    populateEoidXref(statement);
                    log.info("Added Zebra e_oid");
                }
            }
            catch (Exception e) {
                log.error("Failed to check/add Zebra e_oid", e);
            }
            if (v20p <= 25) {
                // firmware is in the device_list definition of createTables, so a device_list
                // rebuilt by the earlier step already has it.
                if (!columnExists(statement, "device_list", "firmware")) {
                    try {
                        statement.executeUpdate("ALTER TABLE device_list ADD COLUMN firmware VARCHAR(255) DEFAULT ''");
                        log.info("Added device_list.firmware");
                    } catch (Exception e) {
                        log.error("Failed to add firmware column to device_list");
                    }
                }

                dropTables(statement, "dupe_posns");
            }
            if (v20p < 26) {
                try {
                    // Blanks serials for man_id 89 in both tables; the monitor_list subquery
                    // filters only on man_id, so the update order does not change the result.
                    final int dellModelsWiped = statement.executeUpdate("UPDATE device_list SET mfr_serial = '' WHERE man_id = 89");
                    final int dellSerialsWiped = statement.executeUpdate("UPDATE monitor_list SET mfr_serial = '' WHERE internal_id IN (SELECT internal_id FROM device_list WHERE man_id = 89)");
                    if (dellModelsWiped + dellSerialsWiped > 0) {
                        log.info("Blanked Dell serial numbers for {} device_list and {} monitor_list entries.", dellModelsWiped, dellSerialsWiped);
                    }
                }
                catch (Exception e) {
                    log.warn("Error blanking Dell serials", e);
                }
                removeWebinfParameters(statement, "count_kyocera_persist_instance");
            }
            if (v20p <= 27) {
                try {
                    // The seed now maps e_oid 297 to man_id 110, so finding the pair 297/11 marks
                    // an older table and triggers the refresh.
                    if (statement.executeQuery("SELECT 1 FROM eoid_manid_xref WHERE e_oid=297 AND man_id=11").next()) {
                        populateEoidXref(statement);
                        log.info("Added FUJIFILM, KIP and Pantum e_oids.");
                    }
                }
                catch (Exception e) {
                    log.error("Failed to check/add FUJIFILM e_oid", e);
                }
                dropTables(statement, "sharp_codes");
            }
            if (v20p < 28) {
                try {
                    // Both widenings share one try and match the VARCHAR(8) width createTables
                    // gives v3_auth_scheme.
                    statement.executeUpdate("ALTER TABLE device_list ALTER COLUMN v3_auth_scheme SET DATA TYPE VARCHAR(8)");
                    statement.executeUpdate("ALTER TABLE snmp_creds ALTER COLUMN v3_auth_scheme SET DATA TYPE VARCHAR(8)");
                    log.info("Increased v3_auth_scheme length to 8");
                }
                catch (Exception e) {
                    log.error("Failed to increase v3_auth_scheme length", e);
                }
                
                try {
                    // Example: x_im_port "80,443" becomes "443". A list holding only 80 is left as
                    // is so at least one port remains, and a null from parsePorts skips the step.
                    final List<Integer> ports = XmppRelay.parsePorts(getWebinfValue(statement, "x_im_port"));
                    if (ports != null && ports.contains(80) && ports.size() > 1) {
                        final String updatedPorts = ports.stream().filter(p -> p != 80).map(String::valueOf).collect(Collectors.joining(","));
                        log.info("Resetting x_im_port to {}", updatedPorts);
                        statement.executeUpdate("UPDATE webinf SET field_value='" + updatedPorts + "' WHERE field_name='x_im_port'");
                    }
                }
                catch (Exception e) {
                    log.error("Error removing port 80 from x_im_port", e);
                }
                
                try {
                    // Only an existing row whose value is not Y changes; nothing is inserted when
                    // the parameter is absent.
                    final int erg = statement.executeUpdate("UPDATE webinf SET field_value='Y' WHERE field_name='x_im_compression' AND field_value <> 'Y'");
                    if (erg > 0) {
                        log.info("Enabled XMPP compression");
                    }
                }
                catch (Exception e) {
                    log.error("Error setting x_im_compression to Y");
                }
                
                try {
                    // monitor_list must be updated first: its subquery finds devices by the
                    // device_list serial prefix, and blanking device_list first would leave the
                    // subquery matching nothing.
                    final int xeroxModelsWiped = statement.executeUpdate("UPDATE monitor_list SET mfr_serial = ''"
                        + "  WHERE internal_id IN (SELECT internal_id FROM device_list WHERE man_id = 11 AND mfr_serial LIKE '352222%')");
                    final int xeroxSerialsWiped = statement.executeUpdate("UPDATE device_list SET mfr_serial = ''"
                        + " WHERE man_id = 11 AND mfr_serial LIKE '352222%'");
                    if (xeroxSerialsWiped + xeroxModelsWiped > 0) {
                        log.info("Blanked bad Xerox serial numbers for {} device_list and {} monitor_list entries.", xeroxSerialsWiped, xeroxModelsWiped);
                    }
                }
                catch (Exception e) {
                    log.warn("Error blanking bad Xerox serials", e);
                }
            }
            if (v20p < 29) {
                try {
                    // Each UPDATE rewrites only exact host matches, compared after LCASE; when
                    // rows change, LicenceManager.licenceServerHost is also set so the running
                    // process uses the new host. If both updates change rows, the second
                    // assignment is the one that stays.
                    final int licensing2 = statement.executeUpdate("UPDATE web_access SET url='licensing2.vendor.example' WHERE LCASE(url) = 'licensing2.cloud.example'" +
                        " OR LCASE(url) = 'licensing.partner.example'");
                    if (licensing2 > 0) {
                        LicenceManager.licenceServerHost = "licensing2.vendor.example";
                    }
                    final int licensing4 = statement.executeUpdate("UPDATE web_access SET url='licensing4.vendor.example' WHERE LCASE(url) = 'licensing4.cloud.example'");
                    if (licensing4 > 0) {
                        LicenceManager.licenceServerHost = "licensing4.vendor.example";
                    }
                }
                catch (Exception aE) { }
                
                removeWebinfParameters(statement, "snmp_verify_resp_addr");

                try { // clear Brother counts
                    statement.executeUpdate("DELETE FROM current_counts WHERE UCASE(base_oid) LIKE 'BRO%'");
                }
                catch (Exception aE) { }
            }
            if (v20p < 30) {
                // createTables runs only when cons_model is absent, and then also creates any
                // other missing table.
                if (!tableExists(statement, "cons_model")) {
                    createTables(statement);
                }
                try {
                    // Subquery shared by both deletes: man_id 5 devices whose upper-cased type
                    // contains any of four listed family markers.
                    final String select = "SELECT internal_id"
                        + " FROM device_list WHERE man_id=5 AND"
                        + " (UCASE(type) LIKE '%DESIGNJET%'"
                        + " OR UCASE(type) LIKE '%PAGEWIDE XL%'"
                        + " OR UCASE(type) LIKE '%HP LATEX%'"
                        + " OR UCASE(type) LIKE '%HP STITCH%')";
                    // hp_xlat is not among the tables createTables builds, so its presence is
                    // checked before deleting from it.
                    if (tableExists(statement, "hp_xlat")) {
                        final int xlats = statement.executeUpdate("DELETE FROM hp_xlat WHERE internal_id IN (" + select + ")");
                        if (xlats > 0) {
                            log.info("Cleared count model for {} HP DesignJet family devices", xlats);
                        }
                    }
                    // current_counts is cleared for the same devices whether or not hp_xlat
                    // exists.
                    final int counts = statement.executeUpdate("DELETE FROM current_counts WHERE internal_id IN (" + select + ")");
                    if (counts > 0) {
                        log.info("Cleared {} current count records for HP DesignJet family devices", counts);
                    }
                }
                catch (Exception e) {
                    log.warn("Error clearing DesignJet count records", e);
                }
            }
            if (v20p < 31) {
                try {
                    // SUBSTR counts from 1, so starting at LENGTH-5 keeps the last six characters:
                    // a 10-character serial starts at position 5 and keeps positions 5 to 10.
                    // Serials of six characters or fewer are untouched.
                    int fixedDevices = statement.executeUpdate("UPDATE device_list SET mfr_serial=SUBSTR(mfr_serial,LENGTH(mfr_serial)-5) WHERE man_id=110 and LENGTH(mfr_serial) > 6");
                    // monitor_list rows are also marked contactable 'N'; the subquery selects by
                    // man_id only, so trimming device_list first does not change which rows match.
                    int fixedMon = statement.executeUpdate("UPDATE monitor_list SET mfr_serial=SUBSTR(mfr_serial,LENGTH(mfr_serial)-5), contactable='N' WHERE LENGTH(mfr_serial) > 6 AND internal_id IN (SELECT internal_id FROM device_list WHERE man_id = 110)");
                    if (fixedDevices + fixedMon > 0) {
                        log.info("Updated Fujifilm serial numbers for {} device_list and {} monitor_list entries.", fixedDevices, fixedMon);
                    }
                }
                catch (Exception e) {
                    log.warn("Error updating Fujifilm serials", e);
                }
                try {
                    // Selects man_id 35 devices whose serial starts with none of three accepted
                    // prefixes and whose MAC starts with one of four listed prefixes.
                    final String select = "SELECT internal_id FROM device_list WHERE man_id=35 AND NOT (mfr_serial LIKE 'A%' OR mfr_serial LIKE 'D%' OR mfr_serial LIKE '0G%') AND (mac_address LIKE '0021B7%' OR mac_address LIKE 'A0423F%' OR mac_address LIKE '788C77%' OR mac_address LIKE '002000%')";
                    // Matching monitor_list rows lose their serial and are also marked contactable
                    // 'N'.
                    final int fixedMon = statement.executeUpdate("UPDATE monitor_list SET mfr_serial='', contactable='N' WHERE internal_id IN (" + select + ")");
                    final int fixedDevices = statement.executeUpdate("UPDATE device_list SET mfr_serial='' WHERE internal_id IN (" + select + ")");
                    if (fixedDevices + fixedMon > 0) {
                        log.info("Cleared invalid Konica serial numbers for {} device_list and {} monitor_list entries.", fixedDevices, fixedMon);
                    }
                }
                catch (Exception e) {
                    log.warn("Error clearing invalid Konica serials", e);
                }
                try { // device_list.ip_address
                    // Brings older tables to the VARCHAR(100) width that createTables gives
                    // ip_address.
                    statement.executeUpdate("ALTER TABLE device_list ALTER COLUMN ip_address SET DATA TYPE VARCHAR(100)");
                    log.info("Increased device_list.ip_address length");
                } catch (Exception e) {
                    log.error("Failed to increase device_list.ip_address length", e);
                }

                try { // Obsolete Canon counters
                    // Removes three count_type codes, and only for rows whose base_oid starts with
                    // CAN.
                    final int canonCounters = statement.executeUpdate("DELETE FROM current_counts WHERE count_type IN (20300, 2030200, 2030300) AND base_oid LIKE 'CAN%'");
                    if (canonCounters > 0) {
                        log.info("Deleted {} obsolete Canon counter records", canonCounters);
                    }
                }
                catch (Exception e) {
                    log.error("Error deleting obsolete Canon counter records", e);
                }
                try { // oki_xlat
                    // oki_xlat is not created by createTables, so the delete runs only when the
                    // table exists.
                    if (tableExists(statement, "oki_xlat")) {
                        final int oki = statement.executeUpdate("DELETE FROM oki_xlat");
                        if (oki > 0) {
                            log.info("Deleted {} oki_xlat entries", oki);
                        }
                    }
                }
                catch (Exception e) {
                    log.error("Error deleting oki_xlat entries", e);
                }
                
                // setWebinfValue updates the flag row if present, otherwise inserts it with 'Y'.
                setWebinfValue(statement, "ins1466_hpiton_cleanup", "Y");
            }
            // Only admin_user is tested; both columns are added in one try.
            if (v20p <= 31 && !columnExists(statement, "device_list", "admin_user")) {
                try {
                    statement.executeUpdate("ALTER TABLE device_list ADD COLUMN admin_user VARCHAR(50)");
                    statement.executeUpdate("ALTER TABLE device_list ADD COLUMN admin_pass VARCHAR(100)");
                    log.info("Added admin creds columns to device_list");
                } catch (Exception e) {
                    log.error("Failed to add admin creds columns to device_list", e);
                }
            }
        }
        // Every path reaches this return with 0.
        return 0;
    }

    /* *************************************************************************************************************/
    /* *********** helper methods **********************************************************************************/
    /* ***********************************************************************************************************/

    public static void harvestSnmpCredentials(Statement aStmt) {
        // Copies SNMP credentials configured on devices into the credentials table in three
        // independent steps, each with its own catch so one failure does not stop the next:
        // distinct v1/2 communities, then per-device v3 credentials, then setting webinf
        // snmp_harvest_device_creds to 'N'. Only devices whose monitored value is not 'X' are
        // read. Inserts and loads go through the Connection rather than aStmt, so the ResultSet
        // being iterated on aStmt stays open.
        try {
            int added = 0;
            final Connection conn = aStmt.getConnection();
            // DISTINCT submits each community once instead of once per device; values failing
            // hasCommunity are skipped before insert.
            final ResultSet rs0 = aStmt.executeQuery("SELECT DISTINCT community FROM device_list"
                + " WHERE monitored <> 'X' AND snmp_level IN (1,2)");
            while (rs0.next()) {
                SnmpCredentials creds = new SnmpCredentials(rs0.getString(1));
                if (creds.hasCommunity()) {
                    if (creds.insert(conn)) {
                        // added counts only inserts that report true, so entries insert declines
                        // are not counted.
                        added++;
                    }
                }
            }
            log.info("{} additional device SNMPv1/2 community names added to creds list", added);
        }
        catch (Exception e) {
            log.error("Failed to harvest existing device SNMP communities to snmp_creds table", e);
        }
        
        try {
            int added = 0;
            final Connection conn = aStmt.getConnection();
            final ResultSet rs1 = aStmt.executeQuery("SELECT internal_id FROM device_list"
                + " WHERE monitored <> 'X' AND snmp_level = 3");
            while (rs1.next()) {
                final int deviceId = rs1.getInt(1);
                // Credentials are loaded per device id through the Connection; entries without a
                // username are skipped.
                SnmpCredentials creds = SnmpCredentials.loadForDevice(deviceId, conn);
                if (creds.hasUsername()) {
                    if (creds.insert(conn)) {
                        added++;
                    }
                }
            }
            log.info("{} additional device SNMPv3 credentials added to creds list", added);
        }
        catch (Exception e) {
            log.error("Failed to harvest existing device SNMPv3 credentials to snmp_creds table", e);
        }
        
        try {
            // Update-then-insert: when no row exists the UPDATE returns 0 and the INSERT creates
            // the parameter with 'N'.
            final int updated = aStmt.executeUpdate("UPDATE webinf SET field_value='N' WHERE field_name='snmp_harvest_device_creds'");
            if (updated == 0) {
                aStmt.executeUpdate("INSERT INTO webinf(field_name,field_value) VALUES('snmp_harvest_device_creds','N')");
            }
        }
        catch (Exception aE) { }
    }

    /**
     * Creates each listed table that does not yet exist, so it can be called at any point of an
     * upgrade and leaves present tables alone whatever their columns. Seeding of eoid_manid_xref,
     * alert_map and alert_severity, and the sandf index, happen only when createTableIfMissing
     * reports that it created the table in this call, so existing tables are not reseeded. Tables
     * with GENERATED BY DEFAULT identities accept explicit key values, which the rebuild step in
     * upgradeV20Tables relies on; GENERATED ALWAYS identities do not.
     */
    private static void createTables(Statement aStmt) {
        createTableIfMissing(aStmt, "dschedule", "row_id int  NOT NULL GENERATED BY DEFAULT AS IDENTITY"
            + " CONSTRAINT dschedule_pk PRIMARY KEY,"
            + "range_name varchar(100) NOT NULL  DEFAULT 'New Device Zone',last_updated timestamp,snmp_level int,"
            + "octet0 int NOT NULL DEFAULT 10,octet1 int NOT NULL DEFAULT 0,octet2 int NOT NULL DEFAULT 0,"
            + "start_octet_3 int NOT NULL DEFAULT 1,end_octet_3 int NOT NULL DEFAULT 254,current_octet_3 int NOT NULL DEFAULT 1,"
            + "schedule_type char(1) NOT NULL  DEFAULT 'N',running char(1) NOT NULL  DEFAULT 'N',source char(1) DEFAULT 'C'");
        
        createTableIfMissing(aStmt, "media_level", "internal_id int NOT NULL,row_id int NOT NULL,"
            + "max_value int NOT NULL,current_value INT NOT NULL,dated TIMESTAMP");

        createTableIfMissing(aStmt, "media_handling", "record_id int NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT meha_pk PRIMARY KEY,"
            + "internal_id int NOT NULL,"
            + "row_id int NOT NULL,capacity_unit int NOT NULL DEFAULT 8,max_value int NOT NULL,status int NOT NULL DEFAULT 0,"
            + "media varchar(255),model varchar(255),description varchar(255),media_weight int NOT NULL DEFAULT -1,media_type varchar(255),"
            + "dated TIMESTAMP DEFAULT CURRENT_TIMESTAMP");

        // Seeded immediately after creation; a seeding error is logged and the table is kept,
        // holding whatever rows were inserted before the failure.
        if (createTableIfMissing(aStmt, "eoid_manid_xref", "e_oid int NOT NULL DEFAULT 0,man_id int NOT NULL DEFAULT 0,"
            + "manufacturer VARCHAR(100) NOT NULL DEFAULT '?',CONSTRAINT eoimx_pk PRIMARY KEY(e_oid, man_id)")) {
            try {
                populateEoidXref(aStmt);
            }
            catch (Exception aE) {
                log.error("Error populating eoid_manid_xref", aE);
            }
        }

        createTableIfMissing(aStmt, "current_discovery", "row_id int NOT NULL CONSTRAINT cds_pk PRIMARY KEY,"
            + "range_name varchar(100) NOT NULL,octet_3 int NOT NULL DEFAULT 1,complete char(1) DEFAULT 'N'");

        createTableIfMissing(aStmt, "disc_items",
            "row_id int NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT discit_pk PRIMARY KEY,"
            + "hostname varchar(255) NOT NULL,zone VARCHAR(255) NOT NULL DEFAULT 'New Device Zone',enabled CHAR(1) NOT NULL DEFAULT 'Y',"
            + "dated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP");
        
        createTableIfMissing(aStmt, "disc_status", "row_id INT");
        
        // event management
        createTableIfMissing(aStmt, "alerts", "record_id int  NOT NULL GENERATED ALWAYS AS IDENTITY"
            + " CONSTRAINT alrt01_pk PRIMARY KEY,"
            + "internal_id int  NOT NULL,transferred char(1) NOT NULL default 'N',mib_code int NOT NULL default 0,"
            + "mib_class int NOT NULL default 0,deleted char(1) NOT NULL default 'N',mfr_serial varchar(100),"
            + "epoch TIMESTAMP,criticality int NOT NULL DEFAULT 0,reason VARCHAR(1024),mib_hash VARCHAR(80),"
            + "ekm4_code int NOT NULL default 0,table_index int NOT NULL default 1,route int NOT NULL default 0,"
            + "lpc int NOT NULL default 0,sent char(1) NOT NULL default 'N',alertclass VARCHAR(32)");

        // alert_map is seeded only on creation, with the same error handling as the
        // cross-reference table.
        if (createTableIfMissing(aStmt, "alert_map", "eoid int NOT NULL DEFAULT 0,alertclass int NOT NULL DEFAULT 0,"
                + "handling int NOT NULL DEFAULT 0,criticality int NOT NULL DEFAULT 0,description varchar(64) NOT NULL DEFAULT 'ALERT',"
                + "message_number int NOT NULL DEFAULT 1")) {
            try {
                populateAlertMap(aStmt);
            }
            catch (Exception aE) {
                log.error("Error populating alert_map", aE);
            }
        }
        
        // alert_severity has no key here, so seeding only on creation is what keeps its rules from
        // being inserted twice.
        if (createTableIfMissing(aStmt, "alert_severity", "severity int NOT NULL DEFAULT 0,"
            + "training int NOT NULL DEFAULT 3,route int NOT NULL DEFAULT 1,override CHAR(1) DEFAULT 'U'")) {
            try {
                populateAlertSeverity(aStmt);
            }
            catch (Exception aE) {
                log.error("Error populating alert_severity", aE);
            }
        }
        
        // The destination index is built only alongside a new sandf table; existing tables get it
        // from the minor-0 upgrade step.
        if (createTableIfMissing(aStmt, "sandf", "row_id  INTEGER  NOT NULL GENERATED ALWAYS AS IDENTITY"
            + " CONSTRAINT sandf_pk PRIMARY KEY,dated TIMESTAMP,destination VARCHAR(100) NOT NULL DEFAULT '-',"
            + "subject VARCHAR(100) NOT NULL DEFAULT '-',message VARCHAR(4096) NOT NULL  DEFAULT '-',message_type"
            + " CHAR(1) NOT NULL  DEFAULT 'N'")) {
            try {
                aStmt.executeUpdate("CREATE INDEX sandf_dest_index ON sandf (destination)");
            }
            catch (Exception e) {
                log.error("Error creating index on sandf", e);
            }
        }
        
        createTableIfMissing(aStmt, "sandf_remove", "row_id INT NOT NULL");
        
        // registrations
        createTableIfMissing(aStmt, "xcheck", "x_status char(1) DEFAULT 'N',s_status char(1) DEFAULT 'N'");
        
        createTableIfMissing(aStmt, "roster_status", "contract_number VARCHAR(100) NOT NULL CONSTRAINT rs_pk PRIMARY KEY,"
            + "last_present TIMESTAMP,previous_present TIMESTAMP,message_count INTEGER NOT NULL DEFAULT 0,"
            + "status CHAR(1) NOT NULL DEFAULT 'Y',unavailable_count INTEGER NOT NULL DEFAULT 0,"
            + "available_count INTEGER NOT NULL DEFAULT 0");
        
        // monitoring and metering
        createTableIfMissing(aStmt, "device_list", "internal_id int NOT NULL GENERATED BY DEFAULT AS IDENTITY"
            + " CONSTRAINT device_list_pk PRIMARY KEY,"
            + "community varchar(40)  NOT NULL DEFAULT 'public',snmp_level int NOT NULL DEFAULT 1,"
            + "zone varchar(255)  NOT NULL DEFAULT 'New Device Zone',type varchar(255),hostname varchar(255),ip_address varchar(100)  NOT NULL DEFAULT '127.0.0.1',"
            + "mac_address varchar(20),mfr_serial varchar(255),barcode varchar(255),contact_name varchar(255),"
            + "location varchar(255),firmware varchar(255),tc_id varchar(255),manufacturer varchar(255)  NOT NULL DEFAULT 'generic',"
            + "man_id int NOT NULL DEFAULT 92,e_oid int NOT NULL DEFAULT 0,dhcp char(1)  NOT NULL DEFAULT 'N',"
            + "deleted char(1)  NOT NULL DEFAULT 'N',monitored char(2)  NOT NULL DEFAULT 'Y',"
            + "disc_date timestamp,col char(1) NOT NULL DEFAULT 'N',comment VARCHAR (255) DEFAULT '',"
            + "v3_user VARCHAR(50),v3_auth_pass VARCHAR(100),v3_priv_pass VARCHAR(100),"
            + "v3_auth_scheme VARCHAR(8),v3_priv_scheme VARCHAR(5)");

        createTableIfMissing(aStmt, "monitor_list", "internal_id INT NOT NULL,hostname varchar(255) NOT NULL,"
            + "ipaddress varchar(100) NOT NULL,mac_address varchar(20) NOT NULL,"
            + "mfr_serial varchar(255),e_oid INT NOT NULL DEFAULT 0,"
            + "available char(1) NOT NULL DEFAULT 'Y',monitor_used char(1) NOT NULL DEFAULT 'Y',"
            + "monitor_level char(2) NOT NULL DEFAULT 'Y',contactable char(1) NOT NULL DEFAULT 'X',"
            + "last_updated TIMESTAMP,new_ip VARCHAR(100)");

        // The composite key allows one row per device and count type.
        createTableIfMissing(aStmt, "current_counts", "internal_id INTEGER NOT NULL DEFAULT 0,"
            + "count_type INTEGER NOT NULL DEFAULT 0,count_value INTEGER NOT NULL DEFAULT 0,"
            + "last_update TIMESTAMP,base_oid VARCHAR(100),updated CHAR(1) DEFAULT 'N',"
            + "last_sent TIMESTAMP DEFAULT NULL,"
            + "CONSTRAINT cc1_pk PRIMARY KEY(internal_id, count_type)");
        
        createTableIfMissing(aStmt, "all_count_ids", "internal_id INTEGER NOT NULL DEFAULT 0,"
            + "count_type INTEGER NOT NULL DEFAULT 0,description VARCHAR(100),"
            + "CONSTRAINT acids_pk PRIMARY KEY(internal_id, count_type)");

        // Has both a row_id identity and a composite key; row_id is the column the minor-1 upgrade
        // tests to decide whether to rebuild this table.
        createTableIfMissing(aStmt, "all_count_codes", "row_id int  NOT NULL GENERATED ALWAYS AS IDENTITY,"
            + "internal_id INTEGER NOT NULL DEFAULT 0,count_type INTEGER NOT NULL DEFAULT 0,count_value INTEGER NOT NULL DEFAULT 0,"
            + "last_update  TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
            + "CONSTRAINT accods_pk PRIMARY KEY(internal_id, count_type)");
        
        // record_id is GENERATED BY DEFAULT so rows copied during a rebuild keep their ids.
        createTableIfMissing(aStmt, "toner_monitor", "record_id INTEGER  NOT NULL GENERATED BY DEFAULT AS IDENTITY"
            + " CONSTRAINT toner_monitor_pk PRIMARY KEY,internal_id INTEGER NOT NULL DEFAULT -1,"
            + "mfr_serial VARCHAR(100),toner VARCHAR(1024),toner_number INTEGER NOT NULL DEFAULT 1,"
            + "uom CHAR(1) NOT NULL DEFAULT 'D',toner_max INTEGER NOT NULL DEFAULT 0,"
            + "toner_current INTEGER NOT NULL DEFAULT 0,mono_pages INTEGER NOT NULL DEFAULT 0,color_pages INTEGER NOT NULL DEFAULT 0,"
            + "epoch TIMESTAMP,is_archived char(1) NOT NULL DEFAULT 'N',updated CHAR(1) DEFAULT 'N',"
            + "request_status CHAR(1) DEFAULT 'N',moving_average INTEGER DEFAULT 0,last_level INTEGER DEFAULT 0,"
            + "last_pages INTEGER DEFAULT 0,sku VARCHAR(100) DEFAULT '',serial VARCHAR(100) DEFAULT ''");

        createTableIfMissing(aStmt, "cons_confirm_2", "internal_id INT NOT NULL,toner_number INT NOT NULL," +
            "event_type VARCHAR(100) NOT NULL,event_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "level INT,engine_cycles INT,mono_std INT,color_std INT,repeats INT NOT NULL DEFAULT 0"
        );

        createTableIfMissing(aStmt, "db_message", "row_id int  NOT NULL GENERATED ALWAYS AS IDENTITY"
            + " CONSTRAINT dbmsg_pk PRIMARY KEY,msg_answered char(1) DEFAULT 'N',msg_request CLOB,msg_response CLOB");

        // label is already included here, and row_id is GENERATED BY DEFAULT like the other
        // rebuildable tables.
        createTableIfMissing(aStmt, "snmp_creds", "row_id INT NOT NULL GENERATED BY DEFAULT AS IDENTITY" +
            " CONSTRAINT snmpcreds_pk PRIMARY KEY,label VARCHAR(100),snmp_ver INT NOT NULL,v1_community VARCHAR(50)," +
            "v1_rw_community VARCHAR(50),v3_context VARCHAR(50),v3_user VARCHAR(50)," +
            "v3_auth_pass VARCHAR(100),v3_priv_pass VARCHAR(100),v3_auth_scheme VARCHAR(8),v3_priv_scheme VARCHAR(5),"+
            "hash_code INT NOT NULL");

        createTableIfMissing(aStmt,"cons_model", "internal_id INT NOT NULL CONSTRAINT como_pk PRIMARY KEY," + 
            "model VARCHAR(100) NOT NULL,dated TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
    }

    /**
     * Drops each named table that exists; missing tables are skipped silently and a failing drop
     * is logged without stopping the rest of the list.
     */
    private static void dropTables(Statement aStmt, String... aTables) {
        for (String aTable : aTables) {
            if (tableExists(aStmt, aTable)) {
                try {
                    aStmt.executeUpdate("DROP TABLE " + aTable);
                    log.info("Dropped obsolete table " + aTable);
                }
                catch (Exception aE) {
                    log.error("Error dropping table " + aTable, aE);
                }
            }
        }
    }

    /**
     * Deletes webinf rows by exact field_name, one statement per name; a log line is written only
     * when a row was removed, and an error is logged per name so the loop continues.
     */
    private static void removeWebinfParameters(Statement aStmt, String... aParameters) {
        for (String aParameter : aParameters) {
            try {
                if (aStmt.executeUpdate("DELETE FROM webinf WHERE field_name = '" + aParameter + "'") > 0) {
                    log.info("Removed obsolete webinf parameter " + aParameter);
                }
            }
            catch (Exception aE) {
                log.error("Error deleting obsolete webinf parameter " + aParameter, aE);
            }
        }
    }

    /**
     * Inserts twelve default (severity, training, route, override) rules. The first failing insert
     * throws, leaving the rows inserted so far; callers catch the exception.
     */
    private static void populateAlertSeverity(Statement aStmt) throws SQLException {
        aStmt.executeUpdate("INSERT INTO alert_severity(severity,training,route,override)VALUES(0,0,0,'U')");
        aStmt.executeUpdate("INSERT INTO alert_severity(severity,training,route,override)VALUES(0,5,2,'U')");
        aStmt.executeUpdate("INSERT INTO alert_severity(severity,training,route,override)VALUES(3,0,1,'U')");
        aStmt.executeUpdate("INSERT INTO alert_severity(severity,training,route,override)VALUES(3,3,1,'U')");
        aStmt.executeUpdate("INSERT INTO alert_severity(severity,training,route,override)VALUES(4,3,1,'U')");
        aStmt.executeUpdate("INSERT INTO alert_severity(severity,training,route,override)VALUES(5,3,1,'U')");
        aStmt.executeUpdate("INSERT INTO alert_severity(severity,training,route,override)VALUES(3,4,1,'U')");
        aStmt.executeUpdate("INSERT INTO alert_severity(severity,training,route,override)VALUES(4,4,1,'U')");
        aStmt.executeUpdate("INSERT INTO alert_severity(severity,training,route,override)VALUES(5,4,1,'U')");
        aStmt.executeUpdate("INSERT INTO alert_severity(severity,training,route,override)VALUES(3,5,2,'U')");
        aStmt.executeUpdate("INSERT INTO alert_severity(severity,training,route,override)VALUES(4,5,2,'U')");
        aStmt.executeUpdate("INSERT INTO alert_severity(severity,training,route,override)VALUES(5,5,2,'U')");
    }
    
    /**
     * Seeds twenty rows with eoid 0, one for each alertclass from 0 to 19, plus one row for eoid
     * 367 and class 19. It stops at the first failing insert and lets the SQLException reach the
     * caller.
     */
    private static void populateAlertMap(Statement aStmt) throws SQLException {
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,0,0,0,'IGNORE',0)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,1,1,3,'CONS_OUT',16)"); // out of consumables
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,2,1,3,'CONS_LOW',15)"); // low consumables
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,17,1,0,'SUBUNIT_OUT',17)"); // out of subunits
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,16,1,0,'SUBUNIT_LOW',17)"); // low subunits
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,3,2,5,'SYSTEM_FAIL',3)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,4,4,3,'SYSTEM_WARNING',1)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,5,4,2,'USER_ACTION',1)"); // user action required
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,6,2,3,'SYSTEM_CHANGE',1)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,7,1,2,'JAM',1)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,8,1,0,'MEDIA_OUT',1)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,9,1,0,'MEDIA_LOW',1)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,10,1,0,'USER_PROBLEM',1)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,11,1,0,'PRINT_INFO',1)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,12,0,0,'INFORMATION',1)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,13,0,0,'READY',1)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,14,1,0,'SYSTEM_ID_CHANGE',1)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,15,1,0,'AVAIL',3)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,18,0,0,'OPEN',1)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(0,19,0,0,'OTHER',1)");
        aStmt.executeUpdate("INSERT INTO alert_map(eoid,alertclass,handling,criticality,description,message_number)" +
            "VALUES(367,19,2,4,'OTHER',1)"); // Ricoh
    }

    /**
     * Replaces the whole cross-reference: the DELETE empties the table, then each e_oid/man_id
     * pair is inserted, so a rerun replaces rows rather than duplicating them. Several e_oid
     * values share a man_id, which the composite primary key allows. An insert failure stops the
     * method and leaves the table partly filled.
     */
    private static void populateEoidXref(Statement aStmt) throws SQLException {
        aStmt.executeUpdate("DELETE FROM eoid_manid_xref");
        
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(2,13,'IBM')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(11,5,'Hewlett-Packard')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(36,39,'DEC')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(53,42,'Apollo Computers')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(63,16,'Apple Computer, Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(74,45,'AT&T')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(107,46,'Bull Company')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(119,20,'NEC Corporation')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(122,15,'Sony')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(174,22,'C. Itoh Electronics')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(211,23,'Fujitsu Limited')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(223,76,'Unisys_Corp')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(231,23,'Fujitsu Siemens Computers')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(232,48,'Compaq')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(236,9,'Samsung Electronics Co., LTD.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(253,11,'Xerox')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(263,70,'Seiko Instruments, Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(279,18,'Olivetti')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(297,110,'FUJIFILM')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(308,19,'Star Technologies')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(314,54,'Eastman Kodak Company')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(345,4,'Epson Research Center')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(367,12,'RICOH Co. Ltd.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(409,36,'Mitsubishi Electric Corporation')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(594,31,'BT')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(599,44,'AST Research Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(641,6,'Lexmark International')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(646,70,'SEIKO Communication Systems, Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(666,8,'Oki Electric Industry Co., Ltd.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(674,89,'Dell Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(866,24,'Philips Communication')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(902,69,'Scitex Corp.Ltd.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(949,78,'Wang Laboratories Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(955,70,'SEIKO SYSTEMS Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1038,33,'SAGEM')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1065,3,'Canon Information Systems')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1129,34,'Toshiba')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1205,49,'Dataproducts Corporation')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1248,4,'SEIKO EPSON CORPORATION')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1291,36,'MITSUBISHI ELECTRIC INFORMATION NETWORK CORPORATION (MIND)')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1347,1,'KYOCERA Corporation')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1417,24,'Philips Communication Systems')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1472,28,'Sharp Laboratories of America')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1489,68,'Schlumberger Limited')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1552,60,'Oce Technologies BV')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1602,3,'CANON Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1776,24,'Philips Electronics NV')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1805,33,'SAGEM SA')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(1839,23,'Fujitsu Telecommuncations Europe Limited')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(2001,8,'Oki Data Corporation')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(2216,8,'OKITEC')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(2364,35,'Konica Corporation')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(2385,28,'SHARP Corporation')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(2435,2,'Brother Industries, Ltd.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(2590,35,'Minolta Co., Ltd.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(2728,20,'Packard Bell NEC, Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(3369,38,'Genicom Corporation')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(3835,41,'ALPS Electric')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(3898,36,'Mitsubishi Telecommunications Network Division')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(4030,36,'Mitsubishi Electric Automation, Inc.- UPS division')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(4287,24,'Philips Consumer Electronics')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(4322,32,'Murata Machinery, Ltd.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(4419,15,'Sony Online Entertainment')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(4561,14,'Panasonic Electric Works Laboratory of Americ, Inc./SLC Lab')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(4769,13,'IBM Corporation')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(4903,51,'GCC Technologies Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(5570,15,'Sony Pictures Entertainment')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(5614,15,'SonyBPE')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(5861,36,'Mitsubishi Heavy Industries, Ltd')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(6258,53,'Iwatsu Electric Co., Ltd.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(6422,31,'BT')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(7387,3,'Canon Information Systems Research Australia')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(10368,23,'Fujitsu Siemens Computers')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(10506,65,'RadioShack Corporation')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(10642,106,'Zebra Technologies Corporation')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(11318,11,'Xerox Research')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(11523,23,'Fujitsu Laboratories of America, Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(12911,60,'Oce NV')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(14760,26,'Wincor Nixdorf International GmbH')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(14813,23,'Fujitsu Transaction Solutions Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(15757,36,'MITSUBISHI ELECTRIC INFORMATION TECHNOLOGY CORPORATION(MDIT)')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(16410,20,'NEC COMPUTERS INTERNATIONAL B.V.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(17202,20,'NEC informatec systems,ltd.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(17784,36,'Mitsubishi Electric Business Systems Co.,Ltd.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(17990,20,'NEC Electronics Corporation')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(18197,15,'Sony Communication Network Corporation')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(18334,35,'KONICA MINOLTA HOLDINGS, INC.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(18352,15,'Sony Pictures Imageworks')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(19545,15,'Sony CISC')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(19771,13,'IBM, Tivoli Provisioning and Orchestration')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(20248,15,'Sony Computer Entertainment America, Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(20438,17,'CITIZEN WATCH CO.,LTD')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(21687,111,'KIP America, Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(22163,12,'Ricoh Printing Systems, Ltd.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(22291,23,'FUJITSU ADVANCED SOLUTIONS LIMITED')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(24635,41,'ALPS Electric Europa GmbH')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(24807,66,'RISO KAGAKU CORPORATION')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(25278,3,'Canon Electronics Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(25557,11,'Xerox -ORG')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(26192,15,'Sony Global Solutions Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(26270,18,'Olivetti S.p.a')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(26531,54,'Kodak Imaging Network, Inc')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(27639,80,'Nashua Mobile (Pty) Ltd')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(28683,11,'Xerox - Document Supplies Europe')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(28878,25,'Seikosha Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(38191,107,'Memjet, Inc.')");
aStmt.executeUpdate("INSERT INTO eoid_manid_xref(e_oid,man_id,manufacturer)VALUES(40093,112,'Pantum')");
    }

    /**
     * Returns true only when this call created the table; false when it already existed or the
     * CREATE failed, the failure being logged. Callers use true to decide whether to seed the new
     * table.
     */
    private static boolean createTableIfMissing(Statement aStmt, String aTableName, String aFieldList) {
        boolean created = false;
        if (!tableExists(aStmt, aTableName)) {
            try {
                aStmt.executeUpdate("CREATE TABLE " + aTableName + " (" + aFieldList + ")");
                log.info("Created table " + aTableName);
                created = true;
            }
            catch (Exception aE) {
                log.error("Error creating table " + aTableName, aE);
            }
        }
        return created;
    }

    /**
     * Looks the table up through the Connection's metadata, upper-casing the name as standard SQL
     * stores unquoted identifiers, and restricting to type TABLE so views are not counted. Any
     * error is logged and reported as false.
     */
    private static boolean tableExists(Statement aStmt, String aTableName) {
        boolean exists = false;
        try {
            final DatabaseMetaData meta = aStmt.getConnection().getMetaData();
            // try-with-resources closes the metadata result even when next() throws.
            try (final ResultSet rs = meta.getTables(null, null, aTableName.toUpperCase(), new String [] { "TABLE" })) {
                exists = rs.next();
            }
        }
        catch (Exception e) {
            log.warn("Error checking table {} exists", aTableName, e);
        }
        return exists;
    }

    /**
     * Same metadata lookup for a column, with both names upper-cased. An error is reported as
     * false, so callers go on to attempt the ALTER and catch its failure themselves.
     */
    private static boolean columnExists(Statement statement, String table, String column) {
        boolean exists = false;
        
        try {
            final DatabaseMetaData meta = statement.getConnection().getMetaData();
            try (final ResultSet rs = meta.getColumns(null, null, table.toUpperCase(), column.toUpperCase())) {
                exists = rs.next();
            }
        }
        catch (Exception e) {
            log.warn("Error checking column {}.{} exists", table, column, e);
        }
        
        return exists;
    }

    /**
     * Returns the result's column names in column order, numbered from 1 as JDBC does; on a
     * metadata error the names gathered so far are returned. The upgrade joins the list to form
     * the same column list on both sides of INSERT ... SELECT.
     */
    private static List getColumnNames(ResultSetMetaData aMetaData) {
        final ArrayList<String> toReturn = new ArrayList();
        try {
            for (int col = 1; col <= aMetaData.getColumnCount(); col++) {
                toReturn.add(aMetaData.getColumnName(col));
            }
        }
        catch (SQLException aE) {
            log.error("Error obtaining column names",aE);
        }
        return toReturn;
    }

    /**
     * Returns field_value from the first webinf row with this field_name, or null when no row
     * exists or the query fails, so callers cannot tell the two apart. The name is placed inside a
     * quoted literal; every caller here passes a constant name containing no quote.
     */
    private static String getWebinfValue(Statement statement, String field) {
        try {
            ResultSet aQuery;
            if ((aQuery = statement.executeQuery("SELECT field_value FROM webinf WHERE field_name='" + field + "'"))
                .next()) {
                
                // Only the first row is read; any further rows with the same name are ignored.
                return aQuery.getString(1);
            }
        }
        catch (Exception e) {
            log.error("Error querying webinf for field {}", field, e);
        }
        return null;
    }

    /**
     * Updates the field if a row exists, otherwise inserts one; returns true when either statement
     * touched a row and false on error, which is logged. Example: a missing field makes the UPDATE
     * return 0, the INSERT return 1, and the result true.
     */
    private static boolean setWebinfValue(Statement statement, String field, String value) {
        try {
            int updated = statement.executeUpdate("UPDATE webinf SET field_value='" + value + "' WHERE field_name='" + field + "'");
            if (updated == 0) {
                updated = statement.executeUpdate("INSERT INTO webinf(field_name, field_value) VALUES ('" + field + "', '" + value + "')");
            }
            if (updated > 0) {
                return true;
            }
        }
        catch (Exception e) {
            log.error("Error updating webinf for field {} with value {}", field, value, e);
        }
        return false;
    }
}
