package com.bradano.snmp.monitor;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data class for toner information.
 */
class MibToner implements Comparable {

    /**
     * Toner number (assigned locally from 1).
     */
    int tonerNumber = 0;
    /**
     * Number of supply items read from the device (set by ConsumableMonitor before processing).
     */
    int readCount = 1;
    /**
     * Time and date of the gauge reading.
     */
    Date readDate = null;
    /**
     * Maximum toner level, or -2 for unspecified.
     */
    int maxLevel = -2;
    /**
     * Maximum level as recorded in the database.
     */
    int dbMaxLevel = 0;
    /**
     * Toner level as last recorded in the database.
     */
    int dbLevel = 0;
    /**
     * Current toner level.
     */
    int currentLevel = -2;
    /**
     * Raw reading.
     */
    int rawLevel = -2;
    /**
     * Number of consecutive readings without a change in level.
     */
    private int changeCount = 0;
    /**
     * Number of consecutive 90%+ readings.
     */
    private int highRepeatCount = 0;
    /**
     * Unit of measure, used as an index into the unit symbols.
     */
    private int unitOfMeasure = 0;
    /**
     * SNMP enterprise object identifier for the toner.
     */
    int snmpOid = 0;
    /**
     * Page count as recorded in the database.
     */
    int dbLastPages = 0;
    /**
     * Engine pages corresponding to the level reading (engine lifetime non-resetting count).
     */
    int engineCycles = 0;
    /**
     * Unit symbol for the level reading (X if unknown).
     */
    char tonerSymbol = 'X';
    /**
     * Toner description read from SNMP or composed.
     */
    String sysDescr = null;
    /**
     * Toner description as recorded in the database.
     */
    private String dbDescr = null;
    /**
     * Serial number of the toner cartridge.
     */
    String serialNumber = null;
    /**
     * SKU of the toner cartridge.
     */
    String sku = null;
    /**
     * Toner subColor index (for identical sysDescr).
     */
    int subColorIndex = 0;
    /**
     * Consumable type (numeric code).
     */
    int supplyType = 0;
    /**
     * Supply function.
     */
    ConsumableCategory category = null;
    /**
     * Color type.
     */
    ConsumableColour colour = null;
    /**
     * The color name.
     */
    String colorName = null;
    /**
     * Is there an outstanding low alert?
     */
    private boolean lowAlertPresent = false;
    /**
     * Is there an outstanding out alert?
     */
    private boolean emptyAlertPresent = false;
    /**
     * HP-specific device status flags.
     */
    int hpFlags = 0;
    /**
     * The table record ID for this toner, if any.
     */
    int recordId = -1;
    /**
     * Remember the internalId here so that this can be printed in a log message.
     */
    int internalId = 0;
    /**
     * Lookup symbol for the unit of measure.
     */
    private char[] unitSymbols = {'X', 'O', 'X', 'd', 'u', 'X', 'X', 'I', 'S', 'X', 'X', 'H', 'm', 'g', 'h', 'l', 'F', 'M', 'U', '%', 'X'};
    /**
     * Is replacement acceptable on percentage reading zero?
     */
    boolean validZero = false;
    /**
     * Is replacement acceptable on percentage reading one hundred?
     */
    boolean validMax = false;
    /**
     * Is this an old model device?
     */
    boolean oldModel = false;
    /**
     * The date of the latest low or out alert event, or null if none.
     */
    private Date alertDate;
    /**
     *  The engineCycles corresponding to alertDate. Only relevant if alertDate is not null.
     */
    private int alertCycles;
    /**
     * Used to note that a change of level is waiting to be accepted.
     */
    boolean pendingAcceptance = false;
    /**
     * Debugging level (messages are logged when above zero).
     */
    static int debugLevel = -1;
    /**
     * logger for this class.
     */
    private static final Logger log = LoggerFactory.getLogger(MibToner.class);

    /**
     * The ordinal is part of the key for the history rows and sets the sort order.
     */
    MibToner(int ordinal) {
        tonerNumber = ordinal;
    }

    /**
     * Note outstanding low/empty alerts from the alert lists. Can make some corrections based on toner info.
     */
    public final void checkAlerts(List lowToners, List emptyToners) {
        // Alerts from the lists are taken first. The device-specific rules below may then add to
        // them or clear them.
        lowAlertPresent = hasMatchingAlert(lowToners);
        emptyAlertPresent = hasMatchingAlert(emptyToners);
        /*
         * Sharp waste bins: -3 reads as low, 100 (old models)
         * or 0 (newer models) as empty.
        */
        if (snmpOid == 2385
                && category == ConsumableCategory.WASTE) {
            // Only raw values of -3, 100 on old models and 0 on newer ones change the alert flags.
            // Other readings leave the list results as they are.
            if (rawLevel == -3) {
                lowAlertPresent = true;
                logMessage("set lowAlertPresent for Sharp waste reading " + rawLevel);
            } else if (rawLevel == 100 && oldModel) {
                emptyAlertPresent = true;
                logMessage("set emptyAlertPresent for old model Sharp waste reading " + rawLevel);
            } else if (rawLevel == 0 && !oldModel) {
                emptyAlertPresent = true;
                logMessage("set emptyAlertPresent for Sharp waste reading " + rawLevel);
            }
        } /*
         * HP waste bins and unspecified maximums: take the alerts from the status flags.
         */ else if (snmpOid == 11
                && (category == ConsumableCategory.WASTE
                || (maxLevel == -2 && rawLevel < 0))) {
            // Low is tested before out, so flags with both bits set report low.
            if (isHpLow()) {
                lowAlertPresent = true;
                logMessage("set lowAlertPresent for HP supply with status low");
            } else if (isHpOut()) {
                emptyAlertPresent = true;
                logMessage("set emptyAlertPresent for HP supply with status out");
            } else {
                // OK bit set and none of the 0x9800 bits
                boolean statusOk = (hpFlags & 0x80000000) == 0x80000000
                        && (hpFlags & 0x9800) == 0;
                // 0x9800 includes the low bit 0x800 and the out bit 0x1000. A clean OK status
                // clears alerts even when they came from the lists.
                if (statusOk) {
                    if (lowAlertPresent) {
                        lowAlertPresent = false;
                        logMessage("cleared lowAlertPresent for HP supply with status OK");
                    }
                    if (emptyAlertPresent) {
                        emptyAlertPresent = false;
                        logMessage("cleared emptyAlertPresent for HP supply with status OK");
                    }
                }
            }
        }
    }

    /**
     * Look for a low or empty alert match for this toner.
     */
    private boolean hasMatchingAlert(List alerts) {
        boolean result = false;
        for (ConsumableType cc : (List<ConsumableType>) alerts) {
            if (cc.function == category) {
                // BLACK and ASSUMED_BLACK are treated as the same color in both directions. Every
                // list element must be a ConsumableType.
                if (cc.color == colour
                        || (cc.color == ConsumableColour.BLACK && colour == ConsumableColour.ASSUMED_BLACK)
                        || (cc.color == ConsumableColour.ASSUMED_BLACK && colour == ConsumableColour.BLACK)) {
                    result = true;
                }
            }
            if (result) {
                break;
            }
        }
        /*
         * For Sharp markers, an alert for an assumed-black marker
         * is taken to apply to this marker.
         */
        if (!result
                && snmpOid == 2385
                && category == ConsumableCategory.MARKER) {
            // This is a fallback used only when no exact match was found. Any assumed-black marker
            // alert then applies to this Sharp marker, whatever its color.
            for (Iterator i = alerts.iterator(); i.hasNext();) {
                ConsumableType cc = (ConsumableType) i.next();
                if (cc.function == ConsumableCategory.MARKER
                        && cc.color == ConsumableColour.ASSUMED_BLACK) {
                    logMessage("Sharp potential low/empty toner alert for " + sysDescr);
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Check for readings known to be wrong on particular devices.
     * @return true if this reading should be ignored.
     */
    public final boolean shouldIgnoreLevel(MonitorDevice device) {
        boolean ignore = false;
        // sysDescr must be non-null when this branch or the HP branches below are reached. Only
        // the first matching branch applies.
        if (snmpOid == 2385 && rawLevel == 0) {
            String label = sysDescr.toUpperCase();
            if (label.contains("DRUM") || label.contains("DEVE")
                    || label.contains("FUSE") || label.contains("FUSI")) {
                logMessage("ignoring Sharp zero level for device " + device.internalId + " " + sysDescr);
                ignore = true;
            }
        } else if (snmpOid == 11
                && tonerNumber == 1
                && rawLevel == 100
                && maxLevel == 100
                && device.type != null && device.type.matches(".*LaserJet P301[05].*")) {
            // The pattern matches both P3010 and P3015 model names.
            logMessage("ignoring 100% toner level for HP LaserJet P3010 Series device " + device.internalId + " " + sysDescr);
            ignore = true;
        } else if (snmpOid == 11
                && maxLevel == 0xffff) {
            // A maximum of 0xffff is ignored whatever the reading is.
            logMessage("ignoring 65535 toner max for HP device " + device.internalId + " " + sysDescr);
            ignore = true;
        } else if (snmpOid == 11
                && sysDescr.startsWith("HPITON")) {
            // Descriptions starting with HPITON are ignored without logging.
            ignore = true;
        } else if (snmpOid == 1602
                && tonerNumber <= 4
                && rawLevel == 100
                && maxLevel == 100
                && device.type != null && device.type.matches(".*iR-ADV C[23]5[01](?:\\s.*|$)")) {
            // The pattern matches C250, C251, C350 and C351 only when followed by whitespace or
            // the end of the name.
            logMessage("ignoring 100% toner level for Canon iR-ADV C250/C350 series device " + device.internalId + " " + sysDescr);
            ignore = true;
        } else if (snmpOid == 253
                && supplyType == 9
                && rawLevel == 100
                && maxLevel == 100
                && device.type != null && device.type.toLowerCase().contains("workcentre 722")) {
            // The model match ignores case and looks for the text anywhere in the type name.
            logMessage("ignoring 100% drum level for Xerox WorkCentre 722x device " + device.internalId + " " + sysDescr);
            ignore = true;
        }
        return ignore;
    }

    /**
     * Set the current level for a new entry.
     * @return true if the new level was set.
     */
    public final boolean updateLevel() {
        // Waste entries always report success, whatever handleWaste decides.
        if (category == ConsumableCategory.WASTE) {
            handleWaste();
            return true;
        } else {
            /*
             * If there is a defined maximum and the reading is within it,
             * then accept it immediately without question.
             */
            if ((maxLevel > 0)
                    && rawLevel >= 0
                    && (maxLevel >= rawLevel)) {
                // A reading within 0..maxLevel is stored directly, with no repeat checks on a new
                // entry.
                currentLevel = rawLevel;
                return true;
            } else {
                // A missing maximum with a reading of 100 or less is taken as a percentage, which
                // includes the negative codes. A missing maximum with a reading above 100 keeps -2
                // and returns false below.
                if (maxLevel == -2 && rawLevel <= 100) {
                    // assume a percentage
                    setUnit(19);
                    maxLevel = 100;
                }
                if (maxLevel > 0) {
                    switch (rawLevel) {
                        case -100:
                            // assume low
                            int newMax = (int) ((ConsumableMonitor.lowTonerLevel / 100.0) * maxLevel);
                            // Example: lowTonerLevel 10 and maxLevel 500 give 50.
                            currentLevel = newMax;
                            logMessage("checkNewEntry -100 -> " + currentLevel + " (ricoh very low)");
                            break;
                        case -3: // low
                            if (lowAlertPresent) {
                                int level = (int) ((ConsumableMonitor.lowTonerLevel / 100.0) * maxLevel);
                                currentLevel = level;
                                logMessage("checkNewEntry -3 -> " + currentLevel + " (low alert present)");
                            } else if (emptyAlertPresent) {
                                currentLevel = 0;
                                logMessage("checkNewEntry -3 -> " + currentLevel + " (empty alert present)");
                            } else {
                                // assume there's new toner
                                currentLevel = maxLevel;
                            }
                            break;
                        case -2: // unknown, ok
                            // assume there's new toner
                            currentLevel = maxLevel;
                            // HP: the -2 raw value could be the result of a status flag.
                            if (snmpOid == 11) {
                                if (isHpLow()) {
                                    currentLevel = (int) ((ConsumableMonitor.lowTonerLevel / 100.0) * maxLevel);
                                    logMessage("checkNewEntry -2 -> " + currentLevel + " (HP low condition)");
                                } else if (isHpOut()) {
                                    currentLevel = 0;
                                    logMessage("checkNewEntry -2 -> " + currentLevel + " (HP out condition)");
                                }
                            }
                            break;
                        // This branch is also reached with a raw value above maxLevel or an
                        // unlisted negative code. Either is stored unchanged.
                        default:
                            // assume new or repaired
                            currentLevel = rawLevel;
                    }
                } else {
                    // Reached when the maximum is 0, or is still -2 because the reading was above
                    // 100.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Load the requested item's data from the database, if it exists.
     */
    public final void loadState(Statement stat) throws SQLException {
        // The default recordId of -1 means there is no toner_monitor row. In that case dbMaxLevel,
        // dbLevel and dbLastPages keep their previous values, which are 0 on a new object.
        if (recordId > 0) {
            String sql = "SELECT epoch,toner_max,toner_current,mono_pages,toner"
                    + " FROM toner_monitor"
                    + " WHERE record_id = " + recordId;
            ResultSet rs = stat.executeQuery(sql);
            if (rs.next()) {
                Date dbEpoch = new Date(rs.getTimestamp(1).getTime());
                dbMaxLevel = rs.getInt(2);
                dbLevel = rs.getInt(3);
                dbLastPages = rs.getInt(4);
                dbDescr = rs.getString(5);
            }
        }
        // History is loaded even when there is no record ID. The repeat counters and alert dates
        // do not depend on toner_monitor.
        populateHistory(stat);
    }

    /**
     * Load the event history for this toner and update the repeat counters.
     */
    public final void populateHistory(Statement stat) {
        try {
            boolean levelChange = false;
            int lastLevel = 0;
            boolean ninetyPlus = false;
            String sql = "SELECT event_type, event_date, level, engine_cycles, repeats"
                    + " FROM cons_confirm_2"
                    + " WHERE internal_id=" + internalId
                    + " AND toner_number=" + tonerNumber;
            ResultSet rs = stat.executeQuery(sql);
            while (rs.next()) {
                String et = rs.getString(1);
                // Event types other than these three are ignored. If several lev_chg rows are
                // returned, the last one read wins.
                switch (et) {
                    case "a_low":
                    case "a_out":
                        Date newAlertDate = new Date(rs.getTimestamp(2).getTime());
                        /* keep the most recent alert. */
                        if (alertDate == null || newAlertDate.after(alertDate)) {
                            // The most recent alert of either type is kept, and its engine cycles
                            // are taken from the same row.
                            alertDate = newAlertDate;
                            alertCycles = rs.getInt(4);
                        }
                        break;
                    case "lev_chg":
                        changeCount = rs.getInt(5);
                        lastLevel = rs.getInt(3);
                        levelChange = true;
                        break;
                    case "90_plus":
                        highRepeatCount = rs.getInt(5);
                        ninetyPlus = true;
                        break;
                }
            }
            /*
             * Reset the alert events and count repeats of the same level.
             */
            if (lowAlertPresent) {
                // The stored alert dates were read above, before these resets overwrite them with
                // readDate. That ordering lets resolveLevel measure time and cycles against the
                // previous alert record. checkAlerts must run first, because its flags decide
                // which events are reset here.
                resetEvent(stat, "a_low");
            }
            if (emptyAlertPresent) {
                resetEvent(stat, "a_out");
            }
            // changeCount counts consecutive reads equal to the level stored with the lev_chg
            // event. Any different reading resets the count and stores the current raw level as
            // the new baseline.
            if (levelChange && rawLevel == lastLevel) {
                changeCount += 1;
                // The counter stops at 999. Once it reaches that value, further repeats no longer
                // write to the database.
                if (changeCount > 999) {
                    changeCount = 999;
                } else {
                    updateRepeats(stat, "lev_chg", changeCount);
                }
            } else {
                changeCount = 0;
                resetEvent(stat, "lev_chg");
            }
            /*
             * Track repeated readings above 90% of the maximum.
             */
            if (maxLevel <= 0) {
                // cannot calculate the % level
                return;
            }
            // With maxLevel 100, readings up to 90 are not 90-plus and 91 is. With maxLevel 8 the
            // limit is 7.2, so only 8 counts. A maxLevel of zero or less skips 90-plus tracking
            // entirely.
            if (rawLevel <= maxLevel * 0.9) {
                // not a 90%+ level
                if (ninetyPlus) {
                    // delete the old level record
                    highRepeatCount = 0;
                    // Falling back below 90% removes the 90_plus event, so the next 90-plus run
                    // starts again from zero.
                    stat.executeUpdate("DELETE FROM cons_confirm_2 "
                            + " WHERE internal_id=" + internalId
                            + " AND toner_number = " + tonerNumber
                            + " AND event_type = '90_plus'");
                    logMessage("event: 90_plus deleted");
                }
                return;
            }
            // The first 90-plus reading creates the event with repeats 0. Each later consecutive
            // 90-plus reading adds one.
            if (ninetyPlus) {
                highRepeatCount += 1;
                if (highRepeatCount > 999) {
                    highRepeatCount = 999;
                } else {
                    updateRepeats(stat, "90_plus", highRepeatCount);
                }
            } else {
                resetEvent(stat, "90_plus");
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed. Counters and events updated before the failure
            // keep their new values.
            log.error("populateHistory for {}", toString(), e);
        }
    }

    /**
     * Update the repeat count for a given event_type.
     */
    private void updateRepeats(Statement stat, String eventType, int value) throws SQLException {
        String sql = "UPDATE cons_confirm_2 SET repeats=" + value
                + " WHERE internal_id=" + internalId
                + " AND toner_number = " + tonerNumber
                + " AND event_type = '" + eventType + '\'';
        stat.executeUpdate(sql);
        logMessage("event: " + eventType + " repeats => " + value + " at " + LicenceManager.formatDate(readDate) + " with level=" + rawLevel + " lt=" + engineCycles);
    }

    /**
     * Reset an event's repeat count, level and date, inserting the event if it does not exist.
     */
    private void resetEvent(Statement stat, String eventType) throws SQLException {
        String sql = "UPDATE cons_confirm_2 SET repeats=0,level=" + rawLevel
                + ",engine_cycles=" + engineCycles
                + ",event_date='" + LicenceManager.formatDate(readDate) + '\''
                + " WHERE internal_id=" + internalId
                + " AND toner_number = " + tonerNumber
                + " AND event_type = '" + eventType + '\'';
        int res = stat.executeUpdate(sql);
        // If the update matched no row, the event is inserted with repeats 0. A row is therefore
        // created the first time each event type is reset.
        if (res == 0) {
            sql = "INSERT INTO cons_confirm_2 (internal_id,toner_number,"
                    + "event_type,event_date,level,engine_cycles,repeats)"
                    + " VALUES(" + internalId + ',' + tonerNumber
                    + ",'" + eventType + "','" + LicenceManager.formatDate(readDate) + "',"
                    + rawLevel + ',' + engineCycles + ",0)";
            stat.executeUpdate(sql);
        }
        logMessage("event: " + eventType + " reset at " + LicenceManager.formatDate(readDate) + " with level=" + rawLevel + " lt=" + engineCycles);
    }

    /**
     * Resolve the current level and valid indicators.
     */
    public final void resolveLevel() {
        // pendingAcceptance is cleared on every call and set again only by branches that hold back
        // a change.
        pendingAcceptance = false;
        if (category == ConsumableCategory.WASTE) {
            handleWaste();
        } else if (maxLevel == -2) {
            // Here maxLevel is forced to 100, so every raw value below, including the default
            // path, is treated as a percentage.
            maxLevel = 100; // convert to %
            switch (rawLevel) {
                case -100:
                    // Taking the minimum with dbLevel means a very-low code can lower the stored
                    // level but never raise it.
                    currentLevel = Math.min(ConsumableMonitor.lowTonerLevel, dbLevel);
                    logMessage("handleMaxOfMinus2 -100 -> " + currentLevel + " (ricoh very low)");
                    break;
                case -3:
                    if (lowAlertPresent) {
                        currentLevel = Math.min(ConsumableMonitor.lowTonerLevel, dbLevel);
                        logMessage("handleMaxOfMinus2 -3 -> " + currentLevel + " (low alert present)");
                    } else if (emptyAlertPresent) {
                        currentLevel = 0;
                        validZero = true;
                        logMessage("handleMaxOfMinus2 -3 -> " + currentLevel + " (empty alert present)");
                    } else if (dbLevel <= ConsumableMonitor.lowTonerLevel) {
                        // previously low
                        if (alertDate != null) {
                            // The window is converted to milliseconds, so 24 alertClearHours gives
                            // 86,400,000. The alert counts as cleared once either the time or the
                            // engine cycles since the latest alert exceed their limit. While both
                            // are still within their limits, dbLevel is kept.
                            long checkTime = ConsumableMonitor.alertClearHours * 3600000L;
                            long timeSinceAlert = readDate.getTime() - alertDate.getTime();
                            int cyclesSinceAlert = engineCycles - alertCycles;
                            if ((timeSinceAlert <= checkTime) && (cyclesSinceAlert <= ConsumableMonitor.alertClearPages)) {
                                currentLevel = dbLevel;
                                pendingAcceptance = true;
                                logMessage("handleMaxOfMinus2: need "
                                        + String.format("%.1f hours or %d cycles before accepting alert cleared",
                                                (checkTime - timeSinceAlert) / (3600.0 * 1000), ConsumableMonitor.alertClearPages - cyclesSinceAlert));
                                // This break leaves the whole switch, so the repeat-read test
                                // below runs only when no alert was ever recorded.
                                break;
                            } else {
                                currentLevel = maxLevel;
                                validMax = true;
                                logMessage("handleMaxOfMinus2: -3 -> " + maxLevel
                                        + " (no alert present for "
                                        + String.format("%.1f hours, %d cycles)",
                                                timeSinceAlert / (3600.0 * 1000), cyclesSinceAlert));
                                break;
                            }
                        }
                        // never had an alert, look for repeated reads
                        if (changeCount >= ConsumableMonitor.repeatReadCount) {
                            // Without any alert history, a -3 is accepted as full only after
                            // repeatReadCount identical reads.
                            logMessage("handleMaxOfMinus2: accepting -3 as increase to 100% after " + changeCount + " repeat reads");
                            currentLevel = maxLevel;
                            validMax = true;
                        } else {
                            currentLevel = dbLevel;
                            pendingAcceptance = true;
                            logMessage("handleMaxOfMinus2: need "
                                    + (ConsumableMonitor.repeatReadCount - changeCount) + " more -3 reads before accepting increase");
                        }
                    } else {
                        currentLevel = dbLevel;
                    }
                    break;
                case -2:
                    currentLevel = dbLevel;
                    break;
                default:
                    handleRawValue();
            }
        } else if (maxLevel > 0) {
            // This rewrites rawLevel itself, so the switch below and later logging see a full
            // reading. It applies only to devices with fewer than three supply items.
            if (rawLevel == -3 && snmpOid == 367 && tonerNumber == 1
                    && (colour == ConsumableColour.BLACK || colour == ConsumableColour.ASSUMED_BLACK)
                    && readCount < 3) {
                // Ricoh mono devices: take a -3 reading as full.
                logMessage("handleNormalMax -3 -> 100 (ricoh mono device)");
                rawLevel = maxLevel;
            }
            switch (rawLevel) {
                case -100:
                    int newLevel = (int) ((ConsumableMonitor.lowTonerLevel / 100.0) * maxLevel);
                    // For example, with lowTonerLevel 10 and maxLevel 200 the low level is 20,
                    // capped at dbLevel.
                    currentLevel = Math.min(newLevel, dbLevel);
                    logMessage("handleNormalMax -100 -> " + currentLevel + " (ricoh very low)");
                    break;
                case -3:
                    if (lowAlertPresent) {
                        newLevel = (int) ((ConsumableMonitor.lowTonerLevel / 100.0) * maxLevel);
                        currentLevel = Math.min(newLevel, dbLevel);
                        logMessage("handleNormalMax -3 -> " + currentLevel + " (low alert present)");
                    } else if (emptyAlertPresent) {
                        currentLevel = 0;
                        validZero = true;
                        logMessage("handleNormalMax -3 -> " + currentLevel + " (empty alert present)");
                    } else {
                        currentLevel = dbLevel;
                    }
                    break;
                case -2:
                    if (snmpOid == 11) {
                        if (isHpLow()) {
                            // calculate a percent equivalent using ConsumableMonitor.lowTonerLevel
                            currentLevel = Math.min((int) ((ConsumableMonitor.lowTonerLevel / 100.0) * maxLevel), dbLevel);
                            logMessage("handleNormalMax -2 -> " + currentLevel + " (HP low condition)");
                        } else if (isHpOut()) {
                            currentLevel = 0;
                            validZero = true;
                            logMessage("handleNormalMax -2 -> " + currentLevel + " (HP out condition)");
                        } else if (hpFlags == 0) {
                            // A flags value of 0 means no HP status is known, so the alert lists
                            // decide the level. Any other flag combination keeps dbLevel.
                            if (lowAlertPresent) {
                                currentLevel = Math.min((int) ((ConsumableMonitor.lowTonerLevel / 100.0) * maxLevel), dbLevel);
                                logMessage("handleNormalMax -2 -> " + currentLevel + " (HP low alert present)");
                            } else if (emptyAlertPresent) {
                                currentLevel = 0;
                                validZero = true;
                                logMessage("handleNormalMax -2 -> " + currentLevel + " (HP empty alert present)");
                            } else {
                                currentLevel = dbLevel;
                            }
                        } else {
                            // leave level as dbLevel
                            currentLevel = dbLevel;
                        }
                    } else {
                        currentLevel = dbLevel;
                    }
                    break;
                default:
                    handleRawValue();
            }
        }
    }

    /**
     * Deal with the waste entry.
     */
    private void handleWaste() {
        // In the first three waste branches, validZero and validMax are only set, never cleared. A
        // value left over from an earlier call persists.
        if (snmpOid == 2435 && rawLevel >= 0) {
            currentLevel = rawLevel;
            if (currentLevel == 0) {
                validZero = true;
            } else if (currentLevel == 100) {
                validMax = true;
            }
        } else if (snmpOid == 11 && rawLevel >= 0 && maxLevel == 100) {
            currentLevel = rawLevel;
            if (currentLevel == 0) {
                validZero = true;
            } else if (currentLevel == 100) {
                validMax = true;
            }
        } else if ((snmpOid == 1602
                || snmpOid == 1248
                || snmpOid == 2001)
                && (rawLevel >= 0 && maxLevel > 0 && rawLevel <= maxLevel)) {
            currentLevel = rawLevel;
            if (currentLevel == 0) {
                validZero = true;
            } else if (currentLevel == maxLevel) {
                validMax = true;
            }
        } else if ((snmpOid == 2385)
                && "Waste Toner Bottle".equals(sysDescr)
                && ((rawLevel <= 100 && rawLevel >= 0) || rawLevel == -3)) {
            maxLevel = 100;
            setUnit(19); // %
            currentLevel = rawLevel;
            if (currentLevel == 100) {
                validMax = true;
            } else if (currentLevel == 0) {
                validZero = true;
            } else if (currentLevel == -3) {
                // -3 is first stored as the level and then replaced by lowTonerLevel.
                currentLevel = ConsumableMonitor.lowTonerLevel; // assume a bit more of life
                logMessage("handleWaste: " + rawLevel + " -> " + currentLevel + " (Sharp near full)");
            }
        } else {
            // Every other waste entry becomes a percentage starting at full. Alerts or earlier low
            // readings then lower it or hold it back.
            maxLevel = 100; // convert to %
            // default to maximum
            currentLevel = maxLevel;
            setUnit(19); // convert to %
            if (lowAlertPresent) {
                currentLevel = ConsumableMonitor.lowTonerLevel;
                logMessage("handleWaste: " + rawLevel + " -> " + currentLevel + " (low alert present)");
            } else if (emptyAlertPresent) {
                currentLevel = 0;
                validZero = true;
                logMessage("handleWaste: " + rawLevel + " -> " + currentLevel + " (empty alert present)");
            } else if (dbLevel <= ConsumableMonitor.lowTonerLevel) {
                // previously low
                if (alertDate == null) {
                    // never had an alert set
                    validMax = true;
                    // A previously low bin with no recorded alert is accepted as full at once.
                    logMessage("handleWaste: accepting increase to 100% (no prior alert present)");
                } else {
                    long checkTime = ConsumableMonitor.alertClearHours * 3600000L;
                    long timeSinceAlert = readDate.getTime() - alertDate.getTime();
                    int cyclesSinceAlert = engineCycles - alertCycles;
                    if ((timeSinceAlert <= checkTime) && (cyclesSinceAlert <= ConsumableMonitor.alertClearPages)) {
                        validMax = false;
                        currentLevel = dbLevel;
                        pendingAcceptance = true;
                        logMessage("handleWaste: need "
                                + String.format("%.1f hours or %d cycles before accepting alert cleared",
                                        (checkTime - timeSinceAlert) / (3600.0 * 1000), ConsumableMonitor.alertClearPages - cyclesSinceAlert));
                    } else {
                        validMax = true;
                        logMessage("handleWaste: accepting increase to 100% (no alert present for "
                                + String.format("%.1f hours, %d cycles)",
                                        timeSinceAlert / (3600.0 * 1000), cyclesSinceAlert));
                    }
                }
            } else {
                // waste bin was not previously low
                validMax = true;
                logMessage("handleWaste: " + rawLevel + " -> " + currentLevel + " (no alert present)");
            }
        }
    }

    /**
     * Sort out the current level for entries of non-minus-two raw readings.
     */
    private void handleRawValue() {
        // Zero is tested first, so a drop to zero goes through confirmation rather than being
        // taken directly by the last branch.
        if (rawLevel == 0) {
            handleZeroRaw();
        } else if (rawLevel > dbLevel) {
            handleHighRange();
        } else {
            currentLevel = rawLevel;
        }
    }

    /**
     * Handle a raw reading above the database level.
     */
    private void handleHighRange() {
        // With maxLevel 100, any rise to 90 or below is accepted straight away.
        if (rawLevel <= (maxLevel * 0.9)) {
            currentLevel = rawLevel;
            return;
        }
        // Rises above 90% but below the maximum need repeatReadCount consecutive 90-plus reads
        // before they are accepted.
        if (rawLevel < maxLevel) {
            // 90 -> 100
            if (highRepeatCount >= ConsumableMonitor.repeatReadCount) {
                logMessage("++++ accepting increase to 90%+ after " + highRepeatCount + " repeat reads");
                currentLevel = rawLevel;
                if (rawLevel == maxLevel) {
                    validMax = true;
                } else {
                    validMax = false;
                }
            } else {
                currentLevel = dbLevel;
                pendingAcceptance = true;
                validMax = false;
                logMessage("need " + (ConsumableMonitor.repeatReadCount - highRepeatCount) + " more 90%+ reads before accepting");
            }
        } else if (rawLevel == maxLevel) {
            // validMax is a field and persists from earlier decisions, so a full reading already
            // accepted skips the repeat count.
            if (validMax) {
                logMessage("+++ accepting increase to 100% because validMax is set");
                currentLevel = rawLevel;
            } else {
                if (changeCount >= ConsumableMonitor.repeatReadCount) {
                    logMessage("+++ accepting increase to 100% after " + changeCount + " repeat reads");
                    currentLevel = rawLevel;
                    validMax = true;
                } else {
                    currentLevel = dbLevel;
                    pendingAcceptance = true;
                    logMessage("need " + (ConsumableMonitor.repeatReadCount - changeCount) + " more 100% reads before accepting");
                }
            }
        } else {
            // A reading above maxLevel is not accepted, and dbLevel is kept.
            currentLevel = dbLevel;
            validMax = false;
        }
    }

    /**
     * Handle the only case left .. a zero raw reading.
     */
    private void handleZeroRaw() {
        // accept drop to 0 as normal if previously at zero
        if (dbLevel == 0) {
            currentLevel = 0;
            validZero = true;
        } else if (previousPercent() <= ConsumableMonitor.lowTonerLevel) {
            // previousPercent returns -1 when dbMaxLevel is not positive. That passes this test
            // whenever lowTonerLevel is zero or more.
            logMessage("drop to zero ok as previously low (" + previousPercent() + "%)");
            currentLevel = 0;
            validZero = true;
        } else {
            // A validZero set by an earlier decision lets zero through without repeat reads.
            if (validZero) {
                // validZero was previously set
                logMessage("drop to zero ok as validZero is set");
                currentLevel = 0;
            } else {
                // leave level unchanged until enough repeated zero reads are seen
                if (changeCount >= ConsumableMonitor.repeatReadCount) {
                    // Zero is accepted only after repeatReadCount consecutive identical reads.
                    // Until then the stored level is kept.
                    logMessage("zero ok after " + changeCount + " repeated reads");
                    currentLevel = 0;
                    validZero = true;
                } else {
                    currentLevel = dbLevel;
                    pendingAcceptance = true;
                    validZero = false;
                    logMessage("need " + (ConsumableMonitor.repeatReadCount - changeCount) + " more zero reads before accepting");
                }
            }
        }
    }

    /**
     * The percentage remaining (rounded).
     */
    public final int currentPercent() {
        if (maxLevel > 0) {
            // Example: currentLevel 7 of maxLevel 9 gives 77.8, which rounds to 78. A maximum of
            // zero or less returns -1.
            return (int) Math.round((100.0 * currentLevel) / maxLevel);
        }
        return -1;
    }

    /**
     * The percentage remaining (rounded) of the database level.
     */
    public final int previousPercent() {
        if (dbMaxLevel > 0) {
            // Example: dbLevel 3 of dbMaxLevel 8 gives 37.5, which rounds to 38. A maximum of zero
            // or less returns -1.
            return (int) Math.round((100.0 * (double) dbLevel) / dbMaxLevel);
        }
        return -1;
    }

    /**
     * Set the unit symbol.
     */
    public final boolean setUnit(int unit) {
        // Valid units are 0 to 20. Any other value falls back to index 0 and 'X', and the method
        // returns false.
        if (unit >= 0 && unit < unitSymbols.length) {
            unitOfMeasure = unit;
            tonerSymbol = unitSymbols[unit];
            return true;
        }
        unitOfMeasure = 0;
        tonerSymbol = 'X';
        return false;
    }

    /**
     * Map the supply function and color to their index codes.
     *
     * @return the function and color codes
     */
    public final int[] getPrintCodes() {
        // Waste always maps to the same pair, whatever its color or supply type.
        if (category == ConsumableCategory.WASTE) {
            return new int[]{3, 1};
        }
        int fnIndex = 0;
        int colorIndex = 0;
        // colour must be non-null here, because a switch on a null enum throws.
        switch (colour) {
            case NONE:
                colorIndex = 1;
                break;
            case BLACK:
            case ASSUMED_BLACK:
                colorIndex = 2;
                break;
            case CYAN:
                colorIndex = 3;
                break;
            case MAGENTA:
                colorIndex = 4;
                break;
            case YELLOW:
                colorIndex = 5;
                break;
            case OTHER:
                // compare colorName to simple named colors
                if (colorName != null && colorName.trim().length() > 0) {
                    // Names are tested in this order, so a name containing both RED and BLUE maps
                    // to red. OTHER with no usable name leaves colorIndex 0.
                    String cd = colorName.toUpperCase().trim();
                    if (cd.contains("RED")) {
                        colorIndex = 6;
                    } else if (cd.contains("GREEN")) {
                        colorIndex = 7;
                    } else if (cd.contains("BLUE")) {
                        colorIndex = 8;
                    } else if (cd.contains("WHITE")) {
                        colorIndex = 9;
                    } else if (cd.contains("GRAY")) {
                        colorIndex = 10;
                    } else {
                        // UNKNOWN
                        colorIndex = 100;
                    }
                }
                break;
        }
        switch (supplyType) {
            case 3:
            case 21:
                fnIndex = 1;
                break;
            case 12:
            case 13:
                fnIndex = 20;
                break;
            case 5:
            case 6:
            case 7:
                fnIndex = 2;
                break;
            case 9:
                fnIndex = 4;
                break;
            case 10:
                fnIndex = 5;
                break;
            case 32:
                fnIndex = 30;
                break;
            case 15:
                // Supply type 15 always reports no color, replacing any color chosen above.
                if (category == ConsumableCategory.MAINTENANCE) {
                    fnIndex = 7;
                    colorIndex = 1; // no color
                } else {
                    fnIndex = 6;
                    colorIndex = 1; // no color
                }
                break;
        }
        // An unlisted supply type gives {0, 0}, whatever the color.
        if (fnIndex == 0) {
            // function not found
            colorIndex = 0;
        }
        return new int[]{fnIndex, colorIndex};
    }

    /**
     * Is the level changed enough to indicate a replacement (low to 50%+ or +40% for maximums
     * above 10, otherwise +2 units for maximums of 6-7 or +3 units for maximums of 8-10).
     * @return true if indicative of toner changes.
     */
    public final boolean isItemChanged() {
        // Only readings within 0..maxLevel are compared. Anything else is never treated as a
        // replacement.
        if (maxLevel > 0 && currentLevel >= 0 && maxLevel >= currentLevel) {
            float currentPercent = (float) currentLevel / maxLevel;
            float dbPercent = (float) dbLevel / dbMaxLevel;
            if (maxLevel > 10) {
                if ((currentPercent >= 0.5) && (dbPercent <= 0.2)) {
                    // changed from low to big
                    logMessage("itemChanged = true (low to high) with " + dbPercent * 100 + " to " + currentPercent * 100);
                    return true;
                }
                // Example: a stored 30% rising to 75% passes, because 0.75 is at least 0.7.
                if (currentPercent >= dbPercent + 0.4) {
                    // change of +40%
                    logMessage("itemChanged = true (+40%) with " + dbPercent * 100 + " to " + currentPercent * 100);
                    return true;
                }
                return false;
            } /*
             * Small ranges: compare units added.
             */ else {
                // Maximums of 4 or 5 never count as changed, and neither do maximums of 3 or less,
                // which match no case.
                switch (maxLevel) {
                    case 4:
                    case 5:
                        break;
                    case 6:
                    case 7:
                        // Example: on a range of 6, going from 3 to 5 units counts as a
                        // replacement.
                        if (currentLevel >= (dbLevel + 2)) {
                            // change of +2 units on range of 6
                            logMessage("itemChanged = true (2+ units added)");
                            return true;
                        }
                        break;
                    case 8:
                    case 9:
                    case 10:
                        if (currentLevel >= (dbLevel + 3)) {
                            // change of +3 units on range of 8+
                            logMessage("itemChanged = true (3+ units added)");
                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }

    private boolean isHpLow() {
        boolean low = false;
        int original = hpFlags;
        // look for the OK bit and the low bit set together
        int flags = 0x80000800;
        // Both the OK bit and the low bit must be set. Either bit alone does not count as low.
        if ((original & flags) == flags) {
            // both set at once
            low = true;
        }
        return low;
    }

    private boolean isHpOut() {
        boolean out = false;
        int original = hpFlags;
        // look for the OK bit and the out bit set together
        int flags = 0x80001000;
        // Both the OK bit and the out bit must be set. Either bit alone does not count as out.
        if ((original & flags) == flags) {
            // both set at once
            out = true;
        }
        return out;
    }

    @Override
    public String toString() {
        // A null dbDescr becomes the text "null", so dbD is shown unless it matches sysDescr
        // ignoring case.
        return "MibToner{"
                + "id=" + internalId
                + " i=" + tonerNumber
                + " rId=" + recordId
                + " LT=" + engineCycles
                + " max=" + maxLevel
                + " raw=" + rawLevel
                + " l=" + currentLevel
                + " dbMax=" + dbMaxLevel
                + " dbL=" + dbLevel
                + " cc=" + changeCount
                + " hcc=" + highRepeatCount
                + " uom=" + unitOfMeasure
                + " eoid=" + snmpOid
                + " dbLP=" + dbLastPages
                + " sD=" + sysDescr
                + ((("" + dbDescr).equalsIgnoreCase(sysDescr)) ? ""
                : " dbD=" + dbDescr)
                + " sT=" + supplyType
                + ((colorName != null) ? " sC=" + colorName : "")
                + ((subColorIndex == 0) ? "" : " sCl=" + subColorIndex)
                + " fn=" + category
                + " co=" + colour
                + " vZ=" + validZero
                + " vM=" + validMax
                + " lap=" + lowAlertPresent
                + " eap=" + emptyAlertPresent
                + ((hpFlags == 0) ? "" : " hpf=0x" + Integer.toHexString(hpFlags))
                + ((sku != null) ? " sku=" + sku : "")
                + ((serialNumber != null) ? " sn=" + serialNumber : "")
                + '}';
    }

    /**
     * For internal class use.
     */
    private static void logMessage(String msg) {
        // debugLevel starts at -1, so these messages are suppressed until it is set above zero.
        if (MibToner.debugLevel > 0) {
            MibToner.log.info(msg);
        }
    }

    /**
     * Compare item numbers for toners.
     */
    @Override
    public int compareTo(Object other) {
        MibToner ot = (MibToner) other;
        // Toners sort ascending by tonerNumber. The other object must be a MibToner.
        return tonerNumber - ot.tonerNumber;
    }
}
