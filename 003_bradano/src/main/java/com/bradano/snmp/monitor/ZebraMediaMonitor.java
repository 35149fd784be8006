/*
 * Walks two SNMP tables on a Zebra printer, the roll table and then the cartridge table, and turns
 * each row into a PrinterStatus2 entry that is queued as one database message for the portal.
 * checkMedia is the entry point. It does nothing and returns false until enable(true) has been
 * called, because the static enabled flag starts false. Both walks follow the same loop: a
 * getNextValues request on every column at once, a check that each column's result matches its
 * column and carries column zero's rowIndex value, and then the returned names become the next
 * request. sendEntry stamps every entry with two timestamps that are taken once per check.
 */
package com.bradano.snmp.monitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;
import uk.co.westhawk.snmp.c.o;
import com.bradano.core.Alert;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.command.DbMessageCodec;
import com.bradano.command.SqlCondition;
import com.bradano.snmp.SnmpSession;

/**
 * Everything here is static, so the enabled flag is shared by the whole process and one enable
 * call affects every caller.
 */
public class ZebraMediaMonitor {

    // Zebra enterprise OIDs
    private static final long[] zebraModelOid = 
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 2, 1, 10 };
    private static final long[] mediaIndexOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 3, 1, 1 };
    private static final long[] mediaNameOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 3, 1, 2 };
    private static final long[] mediaFormatOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 3, 1, 3 };
    private static final long[] mediaLoadedOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 3, 1, 4 };
    private static final long[] mediaCounterOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 3, 1, 5 };
    private static final long[] mediaPartOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 3, 1, 6 };
    private static final long[] mediaSerialOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 3, 1, 7 };
    private static final long[] mediaTypeOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 3, 1, 8 };
    private static final long[] mediaDpiOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 3, 1, 9 };
    private static final long[] mediaLengthOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 3, 1, 10 };
    private static final long[] mediaWidthOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 3, 1, 11 };

    /**
     * readCartridges reads results by position, so the order of this array matters: index 1 feeds
     * setRibbonLength and index 10 feeds setPresenterCount.
     */
    private static final n[] mediaCartridgeColumns =
                                       { new n(mediaIndexOid), new n(mediaNameOid),
                                         new n(mediaFormatOid), new n(mediaLoadedOid),
                                         new n(mediaCounterOid), new n(mediaPartOid),
                                         new n(mediaSerialOid), new n(mediaTypeOid),
                                         new n(mediaDpiOid), new n(mediaLengthOid),
                                         new n(mediaWidthOid) };
    /**
     * Must equal the length of mediaCartridgeColumns. The walk stops at once if a response has a
     * different length, and Arrays.copyOf would pad the request with nulls if this count were
     * larger than the array.
     */
    private static final int mediaColumnCount = 11;


    private static final long[] rollIndexOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 4, 1, 1 };
    private static final long[] rollNameOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 4, 1, 2 };
    private static final long[] rollFormatOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 4, 1, 3 };
    private static final long[] rollPartOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 4, 1, 4 };
    private static final long[] rollSerialOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 4, 1, 5 };
    private static final long[] rollTypeOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 4, 1, 6 };
    private static final long[] rollDpiOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 4, 1, 7 };
    private static final long[] rollLengthOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 4, 1, 8 };
    private static final long[] rollWidthOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 4, 1, 9 };
    private static final long[] rollCountOid =
        new long[] { 1, 3, 6, 1, 4, 1, 10642, 48, 1, 4, 1, 10 };

    /**
     * checkMedia reads results by position, so the order of this array matters: index 1 feeds
     * setMediaLength and index 9 feeds setPresenterCount. Indexes 6 and 7 are requested but never
     * copied into an entry.
     */
    private static final n rollColumns[] =
                         { new n(rollIndexOid), new n(rollNameOid),
                           new n(rollFormatOid), new n(rollPartOid),
                           new n(rollSerialOid), new n(rollTypeOid),
                           new n(rollDpiOid), new n(rollLengthOid),
                           new n(rollWidthOid), new n(rollCountOid) };
    /**
     * Must equal the length of rollColumns. Each response is checked against this count before any
     * row is read.
     */
    private static final int rollColumnCount = 10;

    private static final Logger log = LoggerFactory.getLogger(ZebraMediaMonitor.class);

    /**
     * Starts false, so checkMedia returns at once until enable(true) is called.
     */
    private static boolean enabled = false;

    public static void enable(boolean flag) {
        enabled = flag;
    }
    
    /**
     * Returns false only when disabled. Any exception from the walks or from sending is logged and
     * the method still returns true, so true means the check ran, not that it succeeded. Roll
     * entries are queued before the cartridge table is read, so a failure in the cartridge walk
     * leaves the roll entries already sent.
     */
    public static final boolean checkMedia(MonitorDevice c, SnmpSession c2) {
        if (!enabled) {
            return false;
        }
        try {
            // current timestamp
            String currentTimestamp = LicenceManager.currentTimestamp();
            String currentUtcTimestamp = LicenceManager.currentUtcTimestamp();

            SnmpSession session = c2;
            MonitorDevice device = c;

            // result list of entries
            List results = new ArrayList();
            
            // model value of the device
            int modelIndex = readDeviceIndex(session);

            // walk the entire roll table
            n[]
                sourceSet = rollColumns,
                name = Arrays.copyOf(sourceSet, rollColumnCount);
            // name is the copy made just above. Overwriting its elements after each row therefore
            // leaves the static rollColumns unchanged for the next check.
            W[]
                tempResult = session.getNextValues(name);
            long rowIndex = 0;
            boolean error = false;

            PrinterStatus2 entry = null;
            // Runs at most 100 rows, for row 1 through 100. It also stops when the response is
            // null, has the wrong length, or its column zero no longer passes the check against
            // rollColumns[0].
            for (int row = 1; row < 101 &&
                              tempResult != null &&
                              tempResult.length == rollColumnCount &&
                              tempResult[0].a().a(rollColumns[0]) &&
                              !error;
                 row++) {
                rowIndex = tempResult[0].a().i();
                error = false;
                // Column zero was already checked by the loop condition, so the inner check starts
                // at column 1. It flags an error if a column fails its own check or if its i()
                // value differs from rowIndex.
                for (int col = 1; col < rollColumnCount &&
                                  !error;
                    col++) {
                    if (!tempResult[col].a().a(rollColumns[col])) {
                        error = true;
                    } else if (tempResult[col].a().i() != rowIndex) {
                        error = true;
                    }
                }
                // A bad row ends the walk without throwing. Rows collected before it are still
                // sent.
                if (error) {
                    if (MonitorUtils.debugLevel > 0) {
                        log.warn("Error reading Zebra media roll table at row {} for device {}", rowIndex, device.internalId);
                    }
                    break;
                }
                // Every roll entry gets the device's internalId, column zero's i() value cast to
                // int, the model value from readDeviceIndex, and the fixed strings "R" and "L".
                // readCartridges sets "C" and "O" in the same places.
                entry = new PrinterStatus2();
                entry.setPageCount(device.internalId);
                entry.setCopyCount((int)tempResult[0].a().i());
                entry.setErrorCode(modelIndex);
                entry.setFirmwareVersion("R");
                entry.setStatusText("L");

                // Each optional column is copied only when it is present and matches its column.
                // Otherwise its setter is not called and the entry keeps its initial value.
                if (tempResult[1] != null && tempResult[1].a().a(rollColumns[1])) {
                    entry.setMediaLength(readIntValue(tempResult[1]));
                }
                // Columns 2 and 3 also require b() to be an instance of o, and they are converted
                // with Alert.macFromSnmpValue instead of readIntValue.
                if (tempResult[2].b() instanceof o &&
                    tempResult[2].a().a(rollColumns[2])) {
                    entry.setSerialNumber(Alert.macFromSnmpValue(tempResult[2]));
                }
                if (tempResult[3].b() instanceof o &&
                    tempResult[3].a().a(rollColumns[3])) {
                    entry.setModelName(Alert.macFromSnmpValue(tempResult[3]));
                }
                if (tempResult[4] != null && tempResult[4].a().a(rollColumns[4])) {
                    entry.setWarningCode(readIntValue(tempResult[4]));
                    entry.setErrorCode(modelIndex);
                }
                if (tempResult[5] != null && tempResult[5].a().a(rollColumns[5])) {
                    entry.setRetryCount(readIntValue(tempResult[5]));
                }
                if (tempResult[8] != null && tempResult[8].a().a(rollColumns[8])) {
                    entry.setTimeoutSeconds(readIntValue(tempResult[8]));
                }
                if (tempResult[9] != null && tempResult[9].a().a(rollColumns[9])) {
                    entry.setPresenterCount(readIntValue(tempResult[9]));
                }

                results.add(entry);
                
                // The names returned for this row become the request for the next getNextValues
                // call, so each pass moves on from the row just read.
                for (int col = 0; col < rollColumnCount; col++) {
                    name[col] = tempResult[col].a();
                }
                tempResult = session.getNextValues(name);
            }
            // Entries are sent only after the walk ends. An exception during the walk therefore
            // queues no roll entries and skips the cartridge table.
            log.trace("Sending {} Zebra roll media entries to portal", results.size());
            Iterator it = results.iterator();
            while (it.hasNext()) {
                entry = (PrinterStatus2)it.next();
                sendEntry(entry, currentTimestamp, currentUtcTimestamp);
            }

            // walk the entire cartridge media table
            results = readCartridges(c, c2);
            // readCartridges calls readDeviceIndex again, so each check makes two separate model
            // reads.
            log.trace("Sending {} Zebra cartridge entries to portal", results.size());
            it = results.iterator();
            while (it.hasNext()) {
                entry = (PrinterStatus2)it.next();
                sendEntry(entry, currentTimestamp, currentUtcTimestamp);
            }
        } catch (Exception e) {
            log.error("Zebra media check for {} failed", c.internalId, e);
        }
        return true;
    }

    // reads the cartridges from the device
    private static final List readCartridges(MonitorDevice c, SnmpSession c2) {
        // Same walk as the roll loop in checkMedia, over 11 columns. It returns the entries
        // instead of sending them, and any exception propagates to checkMedia's catch. An empty or
        // unreadable table gives an empty list.
        SnmpSession session = c2;
        MonitorDevice device = c;
        // result list of entries
        List results = new ArrayList();
        // model value of the device
        int modelIndex = readDeviceIndex(session);

        // walk the entire cartridge media table
        n[]
            sourceSet = mediaCartridgeColumns,
            name = Arrays.copyOf(sourceSet, mediaColumnCount);
        W[]
            tempResult = session.getNextValues(name);
        long rowIndex = 0;
        boolean error = false;
        PrinterStatus2 entry;
        for (int row = 1; row < 101 &&
                          tempResult != null &&
                          tempResult.length == mediaColumnCount &&
                          tempResult[0].a().a(mediaCartridgeColumns[0]) &&
                          !error;
             row++) {
            // Rows are read at most 100 times; the loop condition stops on a null or wrong-length
            // response, or when column zero stops matching mediaCartridgeColumns[0].
            rowIndex = tempResult[0].a().i();
            error = false;
            for (int col = 1; col < mediaColumnCount &&
                              !error;
                 col++) {
                if (!tempResult[col].a().a(mediaCartridgeColumns[col])) {
                    error = true;
                } else if (tempResult[col].a().i() != rowIndex) {
                    error = true;
                }
            }
            // A row whose columns fail the check or disagree on rowIndex ends the walk. Entries
            // gathered before it are still returned.
            if (error) {
                if (MonitorUtils.debugLevel > 0) {
                    log.warn("Error reading Zebra media cartridge table at row {} for device {}", rowIndex, device.internalId);
                }
                break;
            }
            // Unlike the roll walk, setErrorCode is called only when column 4 is present, so a
            // cartridge entry without that column keeps PrinterStatus2's initial error code.
            entry = new PrinterStatus2();
            entry.setPageCount(device.internalId);
            entry.setCopyCount((int)tempResult[0].a().i());
            entry.setFirmwareVersion("C");
            entry.setStatusText("O");

            if (tempResult[1] != null && tempResult[1].a().a(mediaCartridgeColumns[1])) {
                entry.setRibbonLength(readIntValue(tempResult[1]));
            }
            if (tempResult[2].b() instanceof o &&
                tempResult[2].a().a(mediaCartridgeColumns[2])) {
                entry.setSerialNumber(Alert.macFromSnmpValue(tempResult[2]));
            }
            if (tempResult[3].b() instanceof o &&
                tempResult[3].a().a(mediaCartridgeColumns[3])) {
                entry.setModelName(Alert.macFromSnmpValue(tempResult[3]));
            }
            if (tempResult[4] != null && tempResult[4].a().a(mediaCartridgeColumns[4])) {
                entry.setWarningCode(readIntValue(tempResult[4]));
                entry.setErrorCode(modelIndex);
            }
            if (tempResult[5] != null && tempResult[5].a().a(mediaCartridgeColumns[5])) {
                entry.setRetryCount(readIntValue(tempResult[5]));
            }
            if (tempResult[8] != null && tempResult[8].a().a(mediaCartridgeColumns[8])) {
                entry.setTimeoutSeconds(readIntValue(tempResult[8]));
            }
            // Column 9 goes to setPresenterState and column 10 to setPresenterCount. Columns 6 and
            // 7 are requested but never copied.
            if (tempResult[9] != null && tempResult[9].a().a(mediaCartridgeColumns[9])) {
                entry.setPresenterState(readIntValue(tempResult[9]));
            }
            if (tempResult[10] != null && tempResult[10].a().a(mediaCartridgeColumns[10])) {
                entry.setPresenterCount(readIntValue(tempResult[10]));
            }

            results.add(entry);
            
            for (int col = 0; col < mediaColumnCount; col++) {
                name[col] = tempResult[col].a();
            }
            tempResult = session.getNextValues(name);
        }
        return results;
    }

    // sends an entry to the portal
    private static boolean sendEntry(PrinterStatus2 entry, String timestamp, String utcTimestamp) {
        // Builds one wan_zebra_media row from the entry's getters plus the contract number and the
        // two read dates. The first four conditions pass true as their third argument and all the
        // others pass false. The encoded message is queued under "Media" with the value 3 and is
        // not sent here.
        PrinterStatus2 entry2 = entry;
        String currentTimestamp = timestamp;
        String currentUtcTimestamp = utcTimestamp;
        ArrayList columns = new ArrayList();
        // The contract number is read from LicenceManager at send time, not stored in the entry.
        columns.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
        columns.add(new SqlCondition("internal_id", entry2.getInternalId(), true));
        columns.add(new SqlCondition("row_id", entry2.getRowId(), true));
        columns.add(new SqlCondition("format", entry2.getFormat(), true));
        columns.add(new SqlCondition("loaded", entry2.getLoaded(), false));
        columns.add(new SqlCondition("counter", entry2.getCounter(), false));
        columns.add(new SqlCondition("part", entry2.getPart(), false));
        columns.add(new SqlCondition("serial", entry2.getSerial(), false));
        columns.add(new SqlCondition("type", entry2.getType(), false));
        columns.add(new SqlCondition("dpi", entry2.getDpi(), false));
        columns.add(new SqlCondition("length", entry2.getLength(), false));
        columns.add(new SqlCondition("width", entry2.getWidth(), false));

        // counters
        columns.add(new SqlCondition("total_label_count", entry2.getTotalLabelCount(), false));
        columns.add(new SqlCondition("labels_initial", entry2.getLabelsInitial(), false));
        columns.add(new SqlCondition("labels_remain", entry2.getLabelsRemain(), false));

        // read date
        columns.add(new SqlCondition("read_date_local", currentTimestamp, false));
        columns.add(new SqlCondition("read_date_utc", currentUtcTimestamp, false));

        // build message
        StringBuilder contents =
            DbMessageCodec.encodeMessage(true, true, "wan_zebra_media", columns, true);
        // queue message
        LicenceManager.portalClient.queueBuilderMessage(contents, "Media", 3);

        // Always returns true; checkMedia ignores the result.
        return true;
    }

    // reads the device model value
    private static final int readDeviceIndex(SnmpSession session) {
        // Accepts the response only if all three tests pass: its name matches the requested name,
        // its a() is one more than name1.a(), and its i() is 0. Anything else, including a null
        // response, gives -1, and that -1 is then stored as the error code of every roll entry.
        W tempResult;
        n
            name1 = new n(zebraModelOid);
        if ((tempResult = session.get(name1)) != null &&
            tempResult.a().a(name1) &&
            tempResult.a().a() == name1.a() + 1 &&
            tempResult.a().i() == 0) {
            return readIntValue(tempResult);
        } else {
            return -1;
        }
    }

    // reads an integer value
    private static final int readIntValue(W value) {
        // Only the single value -999999 is rewritten to -999; any other value passes through
        // unchanged. For example, 42 stays 42 and -999999 becomes -999.
        int intValue = MonitorUtils.getIntValue(value);
        if (intValue == -999999) {
            intValue = -999;
        }
        return intValue;
    }
}
