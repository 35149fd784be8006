/*
 * Reads page counters from a networked device over SNMP and stores them as numbered count keys,
 * each save going through the inherited saveCount together with the previous counts held in a
 * KyoceraModelInfo. The constructor makes sure the kyo_xlat table has the tier columns and loads
 * thresholds and wake-up settings from configuration. collectDefaultCounts first probes the device
 * with checkAwake, then loads or stores the model type, loads previous counts, walks a series of
 * OID tables into the model info, and finally writes the gathered values under fixed key ranges
 * with method tags such as KYOT, KYOM and KYOB. wakeupRetries, wakeupIntervalMs and
 * KyoceraModelInfo.minCount are static, so every construction overwrites them for all instances.
 */
package com.bradano.counters;

import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

/**
 * Every write, whatever the helper used, ends in saveCount with the device id, a numeric key, the
 * count, the previous counts and a method tag.
 */
public class KyoceraCounterReader extends BaseCounter {
    /**
     * Table prefixes used by the walks below; each walk starts with a get on the prefix and
     * continues only while responses pass the check against that same prefix.
     */
    static final long[] tierCountOid = {1, 3, 6, 1, 4, 1, 1347, 42, 2, 1, 1, 1, 2, 1};
    static final long[] tierSizeOid = {1, 3, 6, 1, 4, 1, 1347, 42, 2, 2, 1, 1, 2, 1};
    static final long[] tierCmOid = {1, 3, 6, 1, 4, 1, 1347, 42, 2, 2, 1, 1, 3, 1};
    static final long[] modelThreeSizeOid = {1, 3, 6, 1, 4, 1, 1347, 42, 2, 1, 1, 1, 6, 1};
    static final long[] modelFourSizeOid = {1, 3, 6, 1, 4, 1, 1347, 42, 2, 1, 1, 1, 7, 1};
    /**
     * The 30000 and 15000 size tables are read only for model type 4, and only when the 10000
     * table answered first.
     */
    private static long[] modelFourSize30000Oid = {1, 3, 6, 1, 4, 1, 1347, 42, 2, 1, 1, 1, 8, 1};
    private static long[] modelFourSize15000Oid = {1, 3, 6, 1, 4, 1, 1347, 42, 2, 1, 1, 1, 9, 1};
    /**
     * The three mapped tables are read only when hasDetailTier is true and are recorded under tier
     * keys 250, 270 and 290 in that order.
     */
    static final long[] mappedTier250Oid = {1, 3, 6, 1, 4, 1, 1347, 42, 2, 1, 1, 1, 10, 1};
    private static long[] mappedTier270Oid = {1, 3, 6, 1, 4, 1, 1347, 42, 2, 1, 1, 1, 11, 1};
    private static long[] mappedTier290Oid = {1, 3, 6, 1, 4, 1, 1347, 42, 2, 1, 1, 1, 12, 1};
    /**
     * Rows here carry a meter type of 1 to 3 and a mode pn of 1 or 2, read only when
     * hasPrintCopyTier is true.
     */
    static final long[] meterBlockOid = {1, 3, 6, 1, 4, 1, 1347, 42, 2, 4, 1, 1};
    /**
     * Function totals: scan types 1 and 2 fill slots 0 and 1, and the first positive row of type 3
     * or 4 fills slot 2 and fixes scanKey.
     */
    private static long[] scanCountOid = {1, 3, 6, 1, 4, 1, 1347, 42, 3, 1, 1, 1, 1};
    /**
     * Colour/mode counts, read only when hasColourModes is true; if no row passes the length test,
     * tierCmOid is walked instead.
     */
    static final long[] scanStatusOid = {1, 3, 6, 1, 4, 1, 1347, 42, 3, 1, 2, 1, 1};
    /**
     * Scan-type counts that feed mfbCounters keys 139 to 141 and the maxTotal sum.
     */
    private static long[] scanTypeOid = {1, 3, 6, 1, 4, 1, 1347, 42, 3, 1, 3, 1, 1};
    /**
     * Read with a single get, not a walk; its value goes to key 142.
     */
    private static long[] scanExtraOid = {1, 3, 6, 1, 4, 1, 1347, 42, 3, 1, 4, 1, 1};
    /**
     * With the defaults checkAwake makes up to four gets and sleeps 5000 ms before each of the
     * three retries, so an unresponsive device costs at least 15 s.
     */
    private static int wakeupRetries = 3;
    /**
     * Used as the Thread.sleep argument in checkAwake, so it is in milliseconds.
     */
    private static int wakeupIntervalMs = 5000;
    private static final Logger LOG = LoggerFactory.getLogger(KyoceraCounterReader.class);

    public KyoceraCounterReader(LicenceManager licenceManager) {
        super(licenceManager);
        // Check if detail count tables exist
        boolean detailsSupported = false;
        // The statement from licenceManager is used both to probe and to rebuild the table, so its
        // failures are handled here and never reach the caller.
        Statement counterStatement = licenceManager.getStatement();
        try {
            // Selecting the three tier columns fails both when the table is missing and when an
            // older table lacks these columns, and either case is treated as unsupported.
            counterStatement.execute("SELECT tier_code,size_xlat,cm_xlat FROM kyo_xlat FETCH FIRST ROW ONLY");
            detailsSupported = true;
        } catch (Exception ex) {
        }
        // Dropping before creating replaces a table that exists without the tier columns; any rows
        // it held are lost.
        if (!detailsSupported) {
            try {
                // The drop fails harmlessly when no table exists, so its exception is ignored.
                counterStatement.executeUpdate("DROP TABLE kyo_xlat"); // in case it exists
            } catch (Exception ex) {
            }
            try {
                // Every column has a default, so rows inserted with only some columns still
                // satisfy the NOT NULL constraints.
                counterStatement.executeUpdate("CREATE TABLE kyo_xlat(internal_id INT NOT NULL DEFAULT 0,model_type INT NOT NULL DEFAULT 0,tier_code CHAR(2) NOT NULL DEFAULT 'NN',size_xlat VARCHAR(255) NOT NULL DEFAULT 'X',cm_xlat VARCHAR(255) NOT NULL DEFAULT 'X',type_desc VARCHAR(100) DEFAULT '-')");
                LOG.info("Created on-demand table kyo_xlat with tier extensions");
            } catch (Exception ex) {
                // A failed create is only logged; construction still finishes and later reads of
                // kyo_xlat may fail.
                LOG.error("Failed to create kyo_xlat table", ex);
            }
        }
        // The current value is passed as the fallback to each getWebinfInt call, and because these
        // fields are static the values read here apply to every instance.
        KyoceraModelInfo.minCount = licenceManager.getWebinfInt("count_threshold_kyocera", KyoceraModelInfo.minCount);
        wakeupRetries = licenceManager.getWebinfInt("count_kyocera_wakeup_retries", wakeupRetries);
        wakeupIntervalMs = licenceManager.getWebinfInt("count_kyocera_wakeup_interval_ms", wakeupIntervalMs);
    }

    @Override
    public final boolean collectDefaultCounts(MonitorDevice device, Statement countStatement, SnmpSession snmpSession) {
        W prevPdu;
        n baseOid;
        int itemCount;
        int ix;
        long pn;
        int thousandsKey, count;
        KyoceraModelInfo modelInfo;
        int pageSizeTiers, maxTotal, mapTotal;

        // pageSizeTiers bounds every page-size and mapped-tier walk, both by row count and by the
        // largest table index pn that is still read.
        pageSizeTiers = KyoceraModelInfo.pageSizeCounts();
        // isAwake is used only to decide whether an unknown stored model is saved again; the reads
        // below run even when the device did not answer.
        boolean isAwake = checkAwake(device, snmpSession);
        modelInfo = new KyoceraModelInfo(device);
        // When no stored model exists the model is detected over SNMP and saved; otherwise the
        // stored tiers are rechecked against the device.
        boolean readModel = modelInfo.loadModelInfo(countStatement); // read model from DB if possible
        if (!readModel) {
            modelInfo.saveModelInfo(countStatement, snmpSession); // save model type to DB
        } else {
            modelInfo.recheckTiers(snmpSession, countStatement);
        }
        // A model type of zero or less read from the database while the device answers gets a
        // second detection, so a model stored while the device was asleep can be corrected.
        if (readModel && isAwake && modelInfo.getModelType() <= 0) // stored model is unknown, write model type again
            modelInfo.saveModelInfo(countStatement, snmpSession);
        if (MonitorUtils.debugLevel > 2)
            LOG.info("Kyocera device " + device.internalId + " count model = " + modelInfo.getModelType());
        // Loaded before any write, because every save below passes getPreviousCounts.
        modelInfo.loadPreviousCounts(countStatement); // previous counts are needed for deltas
        // Read for every model type, so the legacy count is available both to the basic path and
        // to the later checks.
        modelInfo.recordLegacyCount(snmpSession);
        // Model types of zero or less write only the legacy count under key 1 and skip all the
        // table walks.
        if (modelInfo.getModelType() <= 0) { // basic only
            if (modelInfo.hasLegacyCount()) {
                writeCount(device, countStatement, modelInfo, 1, modelInfo.getLegacyCount(1), "Kyocera");
                return (true);
            }
            return (false);
        } else if (modelInfo.getModelType() == 4) {
            // Set only when the first get on the 10000 table succeeds; without it the 30000 and
            // 15000 tables are not tried.
            boolean foundPageSize = false;
            itemCount = 0;
            baseOid = new n(modelFourSizeOid);
            try { // read tiered page size counters
                // Rows with pn of zero are skipped and not counted; the walk stops when pn passes
                // pageSizeTiers, itemCount reaches pageSizeTiers, a response is null or it fails
                // the prefix check, so with pageSizeTiers 4 at most four rows are recorded.
                if ((prevPdu = snmpSession.get(baseOid)) != null && prevPdu.a().a(baseOid)) {
                    foundPageSize = true;
                    do { // while we have a walk response
                        if ((pn = prevPdu.a().b(14)) != 0) { // pn is the table index
                            count = readVarbindInt(prevPdu);
                            // Only this 10000 table feeds addToTotal, so getTotal later reflects
                            // model type 4 base sizes alone.
                            modelInfo.addToTotal(count);
                            modelInfo.recordPageSizeCount(count, 10000, pn, 0, 4);
                            itemCount++;
                        }
                        prevPdu = snmpSession.get(prevPdu.a()); // read next sequential value
                    } while (pn <= pageSizeTiers && itemCount < pageSizeTiers && prevPdu != null && prevPdu.a().a(baseOid));
                }
            } catch (Exception ex) {
                // An exception ends only this table's walk; the later tables are still read.
                LOG.error("getCounts for " + device.internalId, ex);
            }
            if (foundPageSize) // if we found a page size counter then read the further size tables
            {
                // itemCount is reset before each table so each one may record up to pageSizeTiers
                // rows.
                baseOid = new n(modelFourSize30000Oid);
                itemCount = 0;
                try {
                    if ((prevPdu = snmpSession.get(baseOid)) != null && prevPdu.a().a(baseOid)) {
                        do { // while we have a walk response
                            if ((pn = prevPdu.a().b(14)) != 0) {
                                // Same arguments as the 10000 table except the size base, which
                                // tells recordPageSizeCount which size table the row came from.
                                modelInfo.recordPageSizeCount(readVarbindInt(prevPdu), 30000, pn, 0, 4);
                                itemCount++;
                            }
                            prevPdu = snmpSession.get(prevPdu.a()); // read next sequential value
                        } while (pn <= pageSizeTiers && itemCount < pageSizeTiers && prevPdu != null && prevPdu.a().a(baseOid));
                    }
                } catch (Exception ex) {
                    LOG.error("getCounts for " + device.internalId, ex);
                }
                baseOid = new n(modelFourSize15000Oid);
                itemCount = 0;
                try {
                    if ((prevPdu = snmpSession.get(baseOid)) != null && prevPdu.a().a(baseOid)) {
                        do { // while we have a walk response
                            if ((pn = prevPdu.a().b(14)) != 0) {
                                modelInfo.recordPageSizeCount(readVarbindInt(prevPdu), 15000, pn, 0, 4);
                                itemCount++;
                            }
                            prevPdu = snmpSession.get(prevPdu.a()); // read next sequential value
                        } while (pn <= pageSizeTiers && itemCount < pageSizeTiers && prevPdu != null && prevPdu.a().a(baseOid));
                    }
                } catch (Exception ex) {
                    LOG.error("getCounts for " + device.internalId, ex);
                }
            }
        } else if (modelInfo.getModelType() == 3) {
            // Model type 3 has one size table with base 10000 and calls no addToTotal, so getTotal
            // is not raised by these rows.
            baseOid = new n(modelThreeSizeOid);
            itemCount = 0;
            try { // read tiered page size counters
                if ((prevPdu = snmpSession.get(baseOid)) != null && prevPdu.a().a(baseOid)) {
                    do { // while we have a walk response
                        if ((pn = prevPdu.a().b(14)) != 0) {
                            modelInfo.recordPageSizeCount(readVarbindInt(prevPdu), 10000, pn, 0, 4);
                            itemCount++;
                        }
                        prevPdu = snmpSession.get(prevPdu.a()); // read next sequential value
                    } while (pn <= pageSizeTiers && itemCount < pageSizeTiers && prevPdu != null && prevPdu.a().a(baseOid));
                }
            } catch (Exception ex) {
                LOG.error("getCounts for " + device.internalId, ex);
            }
        }
        if (modelInfo.hasDetailTier()) {
            // mapTotal is reset for each table so the 250, 270 and 290 summaries do not add into
            // one another.
            mapTotal = itemCount = 0;
            baseOid = new n(mappedTier250Oid);
            try {
                if ((prevPdu = snmpSession.get(baseOid)) != null && prevPdu.a().a(baseOid)) {
                    do {
                        if ((pn = prevPdu.a().b(14)) != 0) {
                            // recordMappedCount returns the updated running total, which is passed
                            // back in for the next row of the same table.
                            mapTotal = modelInfo.recordMappedCount(readVarbindInt(prevPdu), pn, 250, mapTotal, 2);
                            itemCount++;
                        }
                        prevPdu = snmpSession.get(prevPdu.a());
                    } while (pn <= pageSizeTiers && itemCount < pageSizeTiers && prevPdu != null && prevPdu.a().a(baseOid));
                    // A table whose rows summed to zero or less leaves its summary count unset.
                    if (mapTotal > 0)
                        modelInfo.setSummaryCount(250, mapTotal);
                }
            } catch (Exception ex) {
                LOG.error("getCounts for " + device.internalId, ex);
            }
            mapTotal = itemCount = 0;
            baseOid = new n(mappedTier270Oid);
            try {
                if ((prevPdu = snmpSession.get(baseOid)) != null && prevPdu.a().a(baseOid)) {
                    do {
                        if ((pn = prevPdu.a().b(14)) != 0) {
                            mapTotal = modelInfo.recordMappedCount(readVarbindInt(prevPdu), pn, 270, mapTotal, 2);
                            itemCount++;
                        }
                        prevPdu = snmpSession.get(prevPdu.a());
                    } while (pn <= pageSizeTiers && itemCount < pageSizeTiers && prevPdu != null && prevPdu.a().a(baseOid));
                    if (mapTotal > 0)
                        modelInfo.setSummaryCount(270, mapTotal);
                }
            } catch (Exception ex) {
                LOG.error("getCounts for " + device.internalId, ex);
            }
            mapTotal = itemCount = 0;
            baseOid = new n(mappedTier290Oid);
            try {
                if ((prevPdu = snmpSession.get(baseOid)) != null && prevPdu.a().a(baseOid)) {
                    do {
                        if ((pn = prevPdu.a().b(14)) != 0) {
                            mapTotal = modelInfo.recordMappedCount(readVarbindInt(prevPdu), pn, 290, mapTotal, 2);
                            itemCount++;
                        }
                        prevPdu = snmpSession.get(prevPdu.a());
                    } while (pn <= pageSizeTiers && itemCount < pageSizeTiers && prevPdu != null && prevPdu.a().a(baseOid));
                    if (mapTotal > 0)
                        modelInfo.setSummaryCount(290, mapTotal);
                }
            } catch (Exception ex) {
                LOG.error("getCounts for " + device.internalId, ex);
            }
        }
        boolean printCopy = false;
        // printCopy starts false and turns true only when all three meters return at least one
        // row, and it gates the print/copy writes further down.
        if (modelInfo.hasPrintCopyTier()) { // we can read the sub totals per meter
            baseOid = new n(meterBlockOid);
            itemCount = 0;
            // Sized 5 so meterType 1 to 3 can index directly; entries 0 and 4 stay unused.
            int[] meterValues = new int[5];
            int meterType = 0;
            boolean[] meterHaveDuplex = new boolean[5];
            try {
                if ((prevPdu = snmpSession.get(baseOid)) != null && prevPdu.a().a(baseOid)) {
                    do // while we have a walk response
                    {
                        meterType = (int) prevPdu.a().b(12);
                        // Only meter types 1 to 3 are kept; rows of any other type are read past
                        // without being counted.
                        if (meterType != 0 && meterType < 4) {
                            pn = prevPdu.a().b(14);
                            // Example: meterType 2 with pn 2 is stored under key 2000 + 270 =
                            // 2270, and with pn 1 under 1270.
                            if (pn != 0 && pn <= 2) { // we've found a value and its mode
                                count = readVarbindInt(prevPdu);
                                int tierKey;
                                switch (meterType) {
                                    case 1:
                                        tierKey = 250;
                                        break;
                                    case 2:
                                        tierKey = 270;
                                        break;
                                    case 3:
                                        tierKey = 290;
                                        break;
                                    default:
                                        tierKey = 0;
                                        break;
                                }
                                // meterValues adds both modes of one meter, giving the per-tier
                                // totals stored after the walk; meterHaveDuplex is set by any row
                                // of that meter.
                                meterValues[meterType] += count;
                                meterHaveDuplex[meterType] = true;
                                modelInfo.putCount(count, (pn == 2 ? 2000 : 1000) + tierKey, 0, 1);
                                itemCount++;
                            }
                        }
                        prevPdu = snmpSession.get(prevPdu.a());
                    } while (itemCount < 3 * 2 && prevPdu != null && prevPdu.a().a(baseOid));
                    // The summed totals go in under the plain tier keys 250, 270 and 290, next to
                    // the per-mode keys written in the loop.
                    modelInfo.putCount(meterValues[1], 250, 0, 1);
                    modelInfo.putCount(meterValues[2], 270, 0, 1);
                    modelInfo.putCount(meterValues[3], 290, 0, 1);
                    // Evaluated only when the first get succeeded; an exception in the walk leaves
                    // printCopy false.
                    printCopy = meterHaveDuplex[1] && meterHaveDuplex[2] && meterHaveDuplex[3];
                }
            } catch (Exception ex) {
                LOG.error("getCounts for " + device.internalId, ex);
            }
        }
        // -1 means neither scan type 3 nor 4 has supplied a positive count yet; the colour walk
        // and the scan-type walk both use this value.
        int scanKey = -1;
        baseOid = new n(scanCountOid);
        itemCount = 0;
        try { // now read function totals
            if ((prevPdu = snmpSession.get(baseOid)) != null && prevPdu.a().a(baseOid)) {
                do { // while we have a walk response
                    int scanType = (int) prevPdu.a().b(13);
                    count = readVarbindInt(prevPdu);
                    switch (scanType) {
                        case 1:
                            modelInfo.setFunctionTotal(0, count);
                            break;
                        case 2:
                            modelInfo.setFunctionTotal(1, count);
                            break;
                        case 3:
                        case 4:
                            // The first positive row of type 3 or 4 wins: with type 3 at 0 and
                            // type 4 at 50, slot 2 gets 50 and scanKey becomes 4.
                            if (count > 0 && scanKey < 0) {
                                modelInfo.setFunctionTotal(2, count);
                                scanKey = scanType;
                            }
                            break;
                        default:
                            break;
                    }
                    prevPdu = snmpSession.get(prevPdu.a());
                } while (++itemCount < 4 && prevPdu != null && prevPdu.a().a(baseOid));
            }
        } catch (Exception ex) {
            LOG.error("getCounts for " + device.internalId, ex);
        }
        if (modelInfo.hasColourModes()) {
            boolean gotTier13 = false;
            baseOid = new n(scanStatusOid);
            itemCount = 0;
            try {
                if ((prevPdu = snmpSession.get(baseOid)) != null && prevPdu.a().a(baseOid)) {
                    // loopCount keeps the last value read, so a response that fails the length
                    // test leaves the previous value in the loop condition.
                    int loopCount = 0;
                    do { // while we have a walk response
                        // Only responses that pass this length test set gotTier13 and are read;
                        // shorter ones are stepped over.
                        if (prevPdu.a().a() >= 15) {
                            gotTier13 = true;
                            loopCount = (int) prevPdu.a().b(13);
                            int tierNumber = (int) prevPdu.a().b(14);
                            count = readVarbindInt(prevPdu);
                            // getColourMode returns zero or less for tiers with no mapping, and
                            // those rows are dropped.
                            if ((ix = modelInfo.getColourMode(tierNumber)) > 0) // if we mapped the colour/mode index
                            {
                                // Group 1 uses the base key, group 2 adds 2000000 and the group
                                // equal to scanKey adds 3000000; with scanKey 4, rows of group 3
                                // are not stored.
                                if (loopCount == 1)
                                    modelInfo.putCount(count, ix + KyoceraModelInfo.defaultCount, 0, 0);
                                else if (loopCount == 2)
                                    modelInfo.putCount(count, ix + 2000000 + KyoceraModelInfo.defaultCount, 0, 0);
                                else if (loopCount == scanKey)
                                    modelInfo.putCount(count, ix + 3000000 + KyoceraModelInfo.defaultCount, 0, 0);
                            }
                        }
                        prevPdu = snmpSession.get(prevPdu.a());
                        itemCount++;
                    } while (loopCount <= 5 && itemCount < 25 && prevPdu != null && prevPdu.a().a(baseOid));
                }
            } catch (Exception ex) {
                LOG.error("getCounts for " + device.internalId, ex);
            }

            // Fallback for devices whose status table gave no row of the expected length: the tier
            // table is walked and only base-key counts are stored.
            if (!gotTier13) {
                baseOid = new n(tierCmOid);
                itemCount = 0;
                // Reset so the loop condition starts from zero when the first response is too
                // short to yield a pn.
                pn = 0;
                try {
                    if ((prevPdu = snmpSession.get(baseOid)) != null && prevPdu.a().a(baseOid)) {
                        do {
                            // The index is read from the position just after the prefix, so it
                            // works whatever the prefix length is.
                            if (prevPdu.a().a() > baseOid.a()) {
                                pn = prevPdu.a().b(baseOid.a());
                                count = readVarbindInt(prevPdu);
                                if ((ix = modelInfo.getColourMode((int) pn)) > 0)
                                    modelInfo.putCount(count, ix + KyoceraModelInfo.defaultCount, 0, 0);
                            }

                            prevPdu = snmpSession.get(prevPdu.a());
                            itemCount++;
                        } while (pn <= 5 && itemCount < 5 && prevPdu != null && prevPdu.a().a(baseOid));
                    }
                } catch (Exception ex) {
                    LOG.error("getCounts for " + device.internalId, ex);
                }
            }
        }
        // A TreeMap makes the final loop write keys 139 to 142 in ascending order.
        TreeMap<Integer, Integer> mfbCounters = new TreeMap<Integer, Integer>();
        // maxTotal sums every scan count stored in mfbCounters and is written under key 100200 at
        // the end.
        maxTotal = 0;
        try {
            baseOid = new n(scanTypeOid);
            itemCount = 0;
            if ((prevPdu = snmpSession.get(baseOid)) != null && prevPdu.a().a(baseOid)) {
                do { // while we have a walk response
                    if (prevPdu.a().a() > 13) {
                        int scanType = (int) prevPdu.a().b(13);
                        count = readVarbindInt(prevPdu);
                        switch (scanType) {
                            case 2:
                                maxTotal += count;
                                mfbCounters.put(139, count);
                                break;
                            case 3:
                                // The type chosen as scanKey goes to key 140 and the other type to
                                // 141; if none was chosen, type 3 takes 140, and with scanKey 4
                                // type 3 goes to 141.
                                if (scanKey == 3 || scanKey < 0) {
                                    maxTotal += count;
                                    mfbCounters.put(140, count);
                                } else {
                                    maxTotal += count;
                                    mfbCounters.put(141, count);
                                }
                                break;
                            case 4:
                                if (scanKey == 4) {
                                    maxTotal += count;
                                    mfbCounters.put(140, count);
                                } else {
                                    maxTotal += count;
                                    mfbCounters.put(141, count);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    prevPdu = snmpSession.get(prevPdu.a());
                } while (++itemCount < 4 && prevPdu != null && prevPdu.a().a(baseOid));
            }
            baseOid = new n(scanExtraOid);
            // A single get: the value counts only when the response passes the prefix check and
            // has the expected shape, then it adds to maxTotal under key 142.
            if ((prevPdu = snmpSession.get(baseOid)) != null) {
                if (prevPdu.a().a(baseOid)) {
                    if (prevPdu.a().a() == 14 && prevPdu.a().b(13) == 1) {
                        count = readVarbindInt(prevPdu);
                        maxTotal += count;
                        mfbCounters.put(142, count);
                    }
                }
            }
        } catch (Exception ex) {
            // One try covers both the scan-type walk and the extra read, so an exception in the
            // walk also skips key 142 while keeping what was gathered.
            LOG.error("getCounts for " + device.internalId, ex);
        }
        if (MonitorUtils.debugLevel > 3)
            LOG.info(modelInfo.toString() + "Scan counters: " + mfbCounters.toString());
        // check for legacy counts
        if (modelInfo.hasLegacyCount())
            writeCount(device, countStatement, modelInfo, 1, modelInfo.getCount(0, 1), "Kyocera");
        // check printer/copier totals
        else if (modelInfo.isDirty)
            writeCount(device, countStatement, modelInfo, 1, modelInfo.getFunctionTotalSum(), "KYO");
        // check print/copy counts
        if (modelInfo.hasPrintCopyCounts() && printCopy) {
            // Keys above 1000 are the per-mode keys (1xxx and 2xxx) written as KYOM; the rest are
            // tier totals written as KYOT and summed into itemCount.
            itemCount = 0;
            for (Iterator<Integer> iterator = modelInfo.getCountKeys(1); iterator.hasNext();) {
                thousandsKey = iterator.next();
                count = modelInfo.getCount(1, thousandsKey);
                if (thousandsKey > 1000) // keys above 1000 are not added to the subtotal
                    recordXlatCount(device, thousandsKey, count, modelInfo, countStatement, "KYOM");
                else {
                    recordXlatCount(device, thousandsKey, count, modelInfo, countStatement, "KYOT");
                    itemCount += count;
                }
            }
            // Example: function totals of 1000 against tier totals of 900 give 100 recorded under
            // key 210; when they are equal or smaller nothing goes to 210.
            if (modelInfo.isDirty) {
                if (modelInfo.getFunctionTotalSum() > itemCount) // function total exceeds print size total, we have unlabelled copies
                    recordXlatCount(device, 210, modelInfo.getFunctionTotalSum() - itemCount, modelInfo,
                            countStatement, "KYOT");
            } else if (modelInfo.hasLegacyCounts() && modelInfo.hasCount(0, 10200))
                recordXlatCount(device, 210, modelInfo.getCount(0, 10200), modelInfo,
                        countStatement, "KYOT");
            else
                recordXlatCount(device, 210, modelInfo.getTotal(), modelInfo, countStatement,
                        "KYOT");
        } else if (modelInfo.hasDetailTier())
        {
            // recordTierCount writes only the tiers that getCountKeys(3) data holds, so a missing
            // tier is silently skipped.
            recordTierCount(device, 250, 3, modelInfo, countStatement, "KYOT");
            recordTierCount(device, 270, 3, modelInfo, countStatement, "KYOT");
            recordTierCount(device, 290, 3, modelInfo, countStatement, "KYOT");
            // Prefers the addToTotal sum and falls back to the count under key 10200 when that sum
            // is zero.
            if (modelInfo.getTotal() > 0)
                recordXlatCount(device, 210, modelInfo.getTotal(), modelInfo, countStatement,
                        "KYOT");
            else if (modelInfo.hasCount(0, 10200))
                recordXlatCount(device, 210, modelInfo.getCount(0, 10200), modelInfo,
                        countStatement, "KYOT");
        }
        // Detail counts are written as stored, with no minimum-count check.
        if (modelInfo.hasDetailCounts()) {
            for (Iterator<Integer> iterator = modelInfo.getCountKeys(2); iterator.hasNext();) {
                thousandsKey = iterator.next();
                writeCount(device, countStatement, modelInfo, thousandsKey, modelInfo.getCount(2, thousandsKey),
                        "KYOM");
            }
        }
        boolean keyCount = false;
        // Model types 3 and 4 write the size-table values; colour-mode devices write their colour
        // keys, skipping key 1, which was already written above.
        if (modelInfo.getModelType() >= 3) {
            for (Iterator<Integer> iterator = modelInfo.getCountKeys(4); iterator.hasNext();) {
                thousandsKey = iterator.next();
                writeCount(device, countStatement, modelInfo, thousandsKey, modelInfo.getCount(4, thousandsKey),
                        "KYOB");
            }
        } else if (modelInfo.hasColourModes()) {
            for (Iterator<Integer> iterator = modelInfo.getCountKeys(0); iterator.hasNext();) {
                if ((thousandsKey = iterator.next()) > 1)
                    writeCount(device, countStatement, modelInfo, thousandsKey, modelInfo.getCount(0, thousandsKey),
                            "KYOB");
            }
        } else if (modelInfo.getModelType() == 2) {
            // Model type 2 writes its three function totals under base, +2000000 and +3000000 keys
            // and sets keyCount so the generic 120, 121 and 135 writes below are skipped.
            if (modelInfo.isDirty) {
                writeCountIfPositive(device, countStatement, modelInfo,
                        10000 + KyoceraModelInfo.defaultCount,
                        modelInfo.getFunctionTotal(0), "KYOB");
                writeCountIfPositive(device, countStatement, modelInfo,
                        2010000 + KyoceraModelInfo.defaultCount,
                        modelInfo.getFunctionTotal(1), "KYOB");
                writeCountIfPositive(device, countStatement, modelInfo,
                        3010000 + KyoceraModelInfo.defaultCount,
                        modelInfo.getFunctionTotal(2), "KYOB");
                keyCount = true;
            }
        }
        // The generic function-total keys are written only when no key-based write happened and
        // the model info is marked dirty.
        if (!keyCount && modelInfo.isDirty) {
            writeCountIfPositive(device, countStatement, modelInfo, 120,
                    modelInfo.getFunctionTotal(0), "KYOM");
            writeCountIfPositive(device, countStatement, modelInfo, 121,
                    modelInfo.getFunctionTotal(1), "KYOM");
            writeCountIfPositive(device, countStatement, modelInfo, 135,
                    modelInfo.getFunctionTotal(2), "KYOM");
        }
        // mib 3.x counts
        for (Map.Entry<Integer, Integer> entry : mfbCounters.entrySet()) {
            thousandsKey = entry.getKey();
            count = entry.getValue();
            writeCountIfPositive(device, countStatement, modelInfo, thousandsKey, count, "KYOM");
        }
        // Written last; with minCount 0 a sum of zero, meaning no scan counts were read, is not
        // saved.
        writeCountIfPositive(device, countStatement, modelInfo, 100200, maxTotal, "KYOB");
        return (true);
    }

    /**
     * count2 is not used; the count comes from getCount(3) data, and nothing is saved when that
     * key is absent.
     */
    private void recordTierCount(MonitorDevice device, int tierKey, int count2, KyoceraModelInfo modelInfo, Statement countStatement,
            String method) {
        int thousandsKey;
        int count;
        if (modelInfo.hasCount(3, CounterTables.toThousands(tierKey))) {
            thousandsKey = CounterTables.toThousands(tierKey);
            count = modelInfo.getCount(3, thousandsKey);
            // KyoceraModelInfo.maxRetries is added to the thousands key here, the same as in
            // recordXlatCount, so both helpers save under matching keys.
            saveCount(device.internalId, thousandsKey + KyoceraModelInfo.maxRetries, count, modelInfo.getPreviousCounts(),
                    countStatement, method);
        }
    }

    /**
     * Unlike recordTierCount this writes count2 unconditionally, including zero or negative
     * values.
     */
    private void recordXlatCount(MonitorDevice device, int tierKey, int count2, KyoceraModelInfo modelInfo,
            Statement countStatement, String method) {
        int thousandsKey;
        int count;
        thousandsKey = CounterTables.toThousands(tierKey);
        count = count2;
        saveCount(device.internalId, thousandsKey + KyoceraModelInfo.maxRetries, count, modelInfo.getPreviousCounts(),
                countStatement, method);
    }

    private void writeCount(MonitorDevice device, Statement countStatement, KyoceraModelInfo modelInfo, int modellxlat,
            int basicCount, String method) {
        saveCount(device.internalId, modellxlat, basicCount, modelInfo.getPreviousCounts(), countStatement, method);
    }

    /**
     * The test is strictly greater than minCount, so a count equal to the threshold is skipped.
     */
    private void writeCountIfPositive(MonitorDevice device, Statement countStatement, KyoceraModelInfo modelInfo,
            int modellxlat, int basicCount, String method) {
        if (basicCount > KyoceraModelInfo.minCount)
            writeCount(device, countStatement, modelInfo, modellxlat, basicCount, method);
    }

    /**
     * Returns true as soon as a get answers with a value under the private counter block; null
     * responses and exceptions lead to another try.
     */
    private static boolean checkAwake(MonitorDevice device, SnmpSession snmpSession) {
        int nx;
        long[] testbase = {1, 3, 6, 1, 4, 1, 1347, 42, 2, 1, 1}; // private counter block
        W prevPdu = null, testVal;
        n base;
        base = new n(testbase);

        nx = 0;
        // nx runs from 0 to wakeupRetries inclusive, giving wakeupRetries + 1 attempts.
        while (nx <= wakeupRetries) {
            try {
                // No pause before the first attempt; each retry sleeps wakeupIntervalMs first.
                if (nx > 0) {
                    if (MonitorUtils.debugLevel > 3)
                        LOG.info("Kyocera ID " + device.internalId + " wakeup retry " + nx);
                    try {
                        Thread.sleep(wakeupIntervalMs); // pause to give device a chance to wake
                    } catch (InterruptedException ex) {
                        // The interrupt flag is set again before returning, so callers can still
                        // see the interruption.
                        Thread.currentThread().interrupt();
                        return (false);
                    }
                }
                // Incremented before the get, so an attempt that throws still counts toward the
                // limit.
                nx++;
                prevPdu = snmpSession.get(base);
                // A null response skips the check and goes straight to the next attempt.
                if (prevPdu != null) {
                    testVal = prevPdu;
                    if (testVal.a().a(base))
                        return (true);
                } else
                    continue;
            } catch (Exception e) {
                // Exceptions are logged per attempt and the loop carries on.
                LOG.error("checkAwake for " + device.internalId, e);
            }
        }
        // Reached only after every attempt failed the check.
        if (MonitorUtils.debugLevel > 2)
            LOG.info("Kyocera ID " + device.internalId + " read no private count block");
        return (false);
    }
}
