/*
 * Reads a seven-column SNMP counter table, moving all columns forward together with getNextValues.
 * Each aligned row becomes a SamsungCountModel, and rows whose adjusted count exceeds a configured
 * threshold are then stored through saveCount. Rows with counter code 140 or 142 are summed over
 * the whole table and saved once after the loop. Other positive codes are saved row by row, with a
 * tag picked from countUnit. The map from loadCountsByType is read once and passed to every
 * saveCount call, and the method returns true only when a row-by-row save happened.
 */
package com.bradano.counters;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.jamc.JamcManager;
import com.bradano.jamc.JamcSetup;
import com.bradano.snmp.SnmpSession;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public class SamsungCountReader extends BaseCounter {

    public SamsungCountReader(LicenceManager config) {
        super(config);
        // Instance field initializers run after super and before this body, so the value read here
        // (default 0) replaces the field's own 0 and is what collectDefaultCounts compares
        // against.
        threshold = config.getWebinfInt("samsung_count_threshold", 0);
    }
    
    private static final long[] rowIdOid = {1, 3, 6, 1, 4, 1, 236, 11, 5, 11, 53, 11, 2, 1, 1};
    private static final long[] rowTypeOid = {1, 3, 6, 1, 4, 1, 236, 11, 5, 11, 53, 11, 2, 1, 2};
    private static final long[] rowCountOid = {1, 3, 6, 1, 4, 1, 236, 11, 5, 11, 53, 11, 2, 1, 3};
    private static final long[] rowFlagOid = {1, 3, 6, 1, 4, 1, 236, 11, 5, 11, 53, 11, 2, 1, 4};
    private static final long[] rowLabelOid = {1, 3, 6, 1, 4, 1, 236, 11, 5, 11, 53, 11, 2, 1, 5};
    private static final long[] rowTimeOid = {1, 3, 6, 1, 4, 1, 236, 11, 5, 11, 53, 11, 2, 1, 6};
    private static final long[] rowStatusOid = {1, 3, 6, 1, 4, 1, 236, 11, 5, 11, 53, 11, 2, 1, 7};

    private static final n[] countColumnOids = {
        new n(rowIdOid),
        new n(rowTypeOid),
        new n(rowCountOid),
        new n(rowFlagOid),
        new n(rowLabelOid),
        new n(rowTimeOid),
        new n(rowStatusOid)
    };
    
    private static final int columnCount = countColumnOids.length;
    private int threshold = 0;
    
    @Override
    public final boolean collectDefaultCounts(MonitorDevice device, Statement cf_conn,
            SnmpSession snmp) {
        boolean bRet = false;
        if (JamcSetup.isJamcEnabled()) {
            JamcManager.notifyDiscovery(config, device);
        }
        HashMap countMap = loadCountsByType(device, cf_conn);
        List countList = new ArrayList();
        // This is a working copy because the loop overwrites its entries with each returned
        // position, while the static countColumnOids must stay unchanged for the column checks and
        // for later devices.
        n[] localCountColumnOid = Arrays.copyOf(countColumnOids, columnCount);
        // walk all table columns together; every column of a row must share the same row index
        W[] rowSet = snmp.getNextValues(localCountColumnOid);
        // maxRows starts at 1 and must stay below 200, so at most 199 rows are read; a null or
        // short rowSet, or a failed check of entry 0 against countColumnOids[0], also ends the
        // walk.
        int maxRows = 1;
        while (maxRows < 200 && rowSet != null && rowSet.length == columnCount && rowSet[0].a().a(countColumnOids[0])) {
            long rowId = rowSet[0].a().i();
            boolean isRow = true;
            // The scan stops at the first column that fails its check against countColumnOids[i]
            // or reports a different i() than column 0.
            for (int i = 1; (i < columnCount) && isRow; i++) {
                if (!rowSet[i].a().a(countColumnOids[i])) {
                    isRow = false;
                } else {
                    if (rowSet[i].a().i() != rowId) {
                        isRow = false;
                    }
                }
            }
            if (!isRow) {
                if (MonitorUtils.debugLevel > 0) {
                    log.warn("Error reading Samsung count table at row {} for device {}", rowId, device.internalId);
                }
                break;
            }
            SamsungCountModel counts = new SamsungCountModel();
            counts.index = readVarbindInt(rowSet[0]);
            counts.jobType = readVarbindInt(rowSet[1]);
            counts.mediaSize = readVarbindInt(rowSet[2]);
            counts.countUnit = readVarbindInt(rowSet[3]);
            counts.plexity = readVarbindInt(rowSet[4]);
            counts.colority = readVarbindInt(rowSet[5]);
            counts.count = readVarbindInt(rowSet[6]);
            countList.add(counts);
            // Each column resumes from the position it just returned, so the next getNextValues
            // call yields the following row.
            for (int i = 0; i < columnCount; i++) {
                localCountColumnOid[i] = rowSet[i].a();
            }
            rowSet = snmp.getNextValues(localCountColumnOid);
            maxRows++;
        }
        int color_sum = 0;
        int mono_sum = 0;
        if (MonitorUtils.debugLevel > 3) {
            log.info("Samsung ID {}: read {} count table rows", device.internalId, countList.size());
        }
        Iterator it = countList.iterator();
        while (it.hasNext()) {
            SamsungCountModel counts = (SamsungCountModel) it.next();
            if (MonitorUtils.debugLevel > 3) {
                log.info("Samsung ID {} count row: {}", device.internalId, counts.toString());
            }
            // With the default threshold of 0, rows with zero or negative adjusted counts are
            // skipped; rows whose getCounterCode is 0 or less are never saved.
            if (counts.getAdjustedCount() > threshold) {
                int countCode = 0;
                // 140 and 142 are accumulated rather than saved per row: two 140 rows of 100 and
                // 50 become one save of 150 under SAM3I after the loop.
                if ((countCode = counts.getCounterCode()) == 140) {
                    color_sum += counts.getAdjustedCount();
                } else if (countCode == 142) {
                    mono_sum += counts.getAdjustedCount();
                } else if (countCode > 0) {
                    String s = "SAM3I";
                    if (counts.countUnit == 8) {
                        s = "SAM3S";
                    }
                    saveCount(device.internalId, countCode, counts.getAdjustedCount(), countMap, cf_conn, s);
                    bRet = true;
                } else if (MonitorUtils.debugLevel > 2) {
                    log.info("Samsung ID {}: No EKM count type for {}", device.internalId, counts.toString());
                }
            }
        }
        // These two saves do not touch bRet, so a device reporting only 140 or 142 rows still
        // returns false.
        if (color_sum > 0) {
            saveCount(device.internalId, 140, color_sum, countMap, cf_conn, "SAM3I");
        }
        if (mono_sum > 0) {
            saveCount(device.internalId, 142, mono_sum, countMap, cf_conn, "SAM3I");
        }        
        return bRet;
    }
    
    private static final Logger log = LoggerFactory.getLogger(SamsungCountReader.class);

}
