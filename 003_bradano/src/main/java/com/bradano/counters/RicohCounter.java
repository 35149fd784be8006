/*
 * Reads per-device page and scan counters over SNMP and stores them as numbered count types with a
 * source tag. Each device first gets a block-type letter: mineBlockType walks one SNMP subtree,
 * tallies which codes appear and picks a letter, which saveBlockType writes to the ricoh_xlat
 * table. collectDefaultCounts caches that letter per device and mines it again every 64th call. It
 * then walks two SNMP columns side by side, keeps only the codes allowed for the letter, and hands
 * each value above countThreshold to saveCount, using the code-to-type maps the constructor fills.
 * The constructor must run first, because it creates ricoh_xlat if needed and fills those static
 * maps.
 */
package com.bradano.counters;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.Alert;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;

import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;
import uk.co.westhawk.snmp.c.o;

public class RicohCounter extends BaseCounter {
    /**
     * Device code to stored count type, filled by the constructor from the three pairs of parallel
     * arrays below; codes missing from it are read but never saved.
     */
    private static HashMap countOids = new HashMap();
    /**
     * Device code to tag letter ('B', 'M' or 'T'); the save loop appends it to "RIC" to build the
     * source tag, falling back to 'M'.
     */
    private static HashMap blockTypeCodes = new HashMap();
    private static final long[] lifetimeOid = new long[]{1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 19, 5, 1, 2};
    private static final long[] scannerOid = new long[]{1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 19, 5, 1, 9};
    private static final long[] blockTypeOid = new long[]{1, 3, 6, 1, 2, 1, 43, 8, 2, 1, 14, 1};
    /**
     * Parallel to ricohCountBases: entry i maps to base*1000 + defaultSuffix, so 200 becomes
     * 2010*1000 + 200 = 2010200. Both arrays must keep the same length, since the loop indexes the
     * second by the first's length.
     */
    private static final int[] ricohCodes = new int[]{
        200, 201, 202, 203, 400, 401, 402, 403, 600, 601, 604, 605, 606, 607, 608, 609, 615,
        620, 621, 622, 623, 640, 642, 643, 644, 650, 651, 652, 653, 810, 811, 812, 813, 820, 821, 822, 823
    };
    private static final int[] ricohCountBases = new int[]{
        2010, 2010, 2035, 2030, 10, 10, 35, 30, 30, 15, 2030, 2010, 30, 10, 30, 10, 15,
        2010, 2015, 2035, 2030, 10, 30, 35, 15, 1010, 1015, 1035, 1030, 2030, 2010, 2015, 2035, 30, 10, 15, 35
    };
    /**
     * Parallel to directValues, stored as given, so code 10 (and 800) saves under count type 1,
     * which is the key the lifetime jump check reads back.
     */
    private static final int[] directCodes = new int[]{
        10, 800, 700, 701, 841, 702, 602, 603, 669, 670, 610, 671, 672, 872
    };
    private static final int[] directValues = new int[]{
        1, 1, 700, 72, 72, 158, 602, 603, 669, 670, 610, 671, 672, 169
    };
    /**
     * Parallel to oidSuffixes; each maps to CounterTables.toThousands(suffix) + valueOffset and is
     * tagged 'T'.
     */
    private static final int[] oidCodes = new int[]{
        854, 855, 856, 1613, 1614, 1615
    };
    private static final int[] oidSuffixes = new int[]{
        240, 260, 280, 250, 270, 290
    };
    /**
     * Static, keyed by device internalId and shared by every instance; holds the last letter that
     * was mined and saved successfully.
     */
    private static HashMap blockTypeCache = new HashMap();
    /**
     * A count is saved only when it is strictly greater than this value; it is overridden by
     * count_threshold_ricoh.
     */
    private int countThreshold = 0;
    private int valueOffset = 250;
    private int defaultSuffix = 200;

    /**
     * When true, a positive sum of codes 2208 and 2209 is always saved as the scan total, whatever
     * else is stored.
     */
    private boolean preferScanner = false;

    public RicohCounter(LicenceManager licenceManager) {
        super(licenceManager);
        // The table probe and its creation share one outer catch, so a database failure is only
        // logged and construction goes on.
        Statement stmt = licenceManager.getStatement();
        try {
            ResultSet rs;
            try {
                // A failed query (no table) or an empty result both lead to the CREATE below; an
                // empty table is dropped first so that CREATE does not hit an existing table.
                rs = stmt.executeQuery("SELECT code_list FROM ricoh_xlat FETCH FIRST ROW ONLY");
                if (!rs.next()) {
                    stmt.executeUpdate("DROP TABLE ricoh_xlat");
                    throw new Exception();
                }
            } catch (Exception e) {
                stmt.executeUpdate("CREATE TABLE ricoh_xlat"
                        + "(internal_id INT NOT NULL DEFAULT 0,"
                        + "code_list VARCHAR(255) NOT NULL DEFAULT '')");
                log.info("Created on-demand table ricoh_xlat");
            }
        } catch (Exception e) {
            log.error("RicohCounter", e);
        }
        // Both settings fall back to the field initialisers when the key is absent.
        countThreshold = licenceManager.getWebinfInt("count_threshold_ricoh", countThreshold);
        preferScanner = licenceManager.getWebinfBoolean("count_ricoh_prefer_scanner_total", preferScanner);
        // The maps are static, so every construction writes them again with the same entries;
        // later loops overwrite earlier ones for any code that appears twice.
        for (int i = 0; i < ricohCodes.length; i++) {
            countOids.put(ricohCodes[i], (ricohCountBases[i] * 1000) + defaultSuffix);
            blockTypeCodes.put(ricohCodes[i], 'B');
        }
        for (int i = 0; i < directCodes.length; i++) {
            countOids.put(directCodes[i], directValues[i]);
            blockTypeCodes.put(directCodes[i], 'M');
        }
        for (int i = 0; i < oidCodes.length; i++) {
            // Sets the type for each 'T' code, including 1613 and 1615, which collectDefaultCounts
            // fills from 615 and 608 on 'G' devices.
            countOids.put(oidCodes[i], (CounterTables.toThousands(oidSuffixes[i]) + valueOffset));
            blockTypeCodes.put(oidCodes[i], 'T');
        }
    }

    @Override
    public final boolean collectDefaultCounts(MonitorDevice device, Statement stmt, SnmpSession sess) {
        HashMap counts = new HashMap();
        char blockType = 'X';
        int lifeCount = -1, pageCount, scanCount;
        try {
            // Letter lifecycle: mine and cache on first sight; serve the cached letter while the
            // call counter is below 64, incrementing it; at 64 mine again and reset to 1. So after
            // each mining, the next 63 calls use the cache. If mining fails (returns 'X') nothing
            // is reset, and the next call tries again.
            if (!blockTypeCache.containsKey(device.internalId)) {
                if ((blockType = mineBlockType(device, stmt, sess)) != 'X') {
                    counterTable.put(device.internalId, 1);
                    blockTypeCache.put(device.internalId, blockType);
                }
            } else if ((int) (counterTable.get(device.internalId)) < 64) { // re-check every 64th call
                counterTable.put(device.internalId, ((int) (counterTable.get(device.internalId)) + 1));
                blockType = (char) blockTypeCache.get(device.internalId);
            } else if ((blockType = mineBlockType(device, stmt, sess)) != 'X') {
                counterTable.put(device.internalId, 1);
                blockTypeCache.put(device.internalId, blockType);
            }
        } catch (Exception e) {
            log.error("getCounts for " + device.internalId, e);
        }
        // 'X' means no letter could be mined or saved, so no counts are read at all.
        if (blockType == 'X') {
            if (MonitorUtils.debugLevel > 2) {
                log.info("Ricoh with ID=" + device.internalId + " has blockType X - not reading counts.");
            }
            return false;
        }
        try {
            // Loaded before any save so each saveCount call can compare against what is already
            // stored.
            HashMap existingCounts = loadCountsByType(device, stmt);
            int maxRuns = 0;
            n lifeRoot = new n(lifetimeOid);
            n scanRoot = new n(scannerOid);
            n lifeOid = new n(lifetimeOid);
            n scanOid = new n(scannerOid);
            n[] oidVector = new n[2];
            W[] warr;
            oidVector[0] = lifeOid;
            oidVector[1] = scanOid;
            // Both columns are stepped with getNextValues from their roots; the walk goes on only
            // while two varbinds come back and each passes the a(...) check against its own root.
            // It is capped at 999 steps.
            if ((warr = sess.getNextValues(oidVector)) != null && warr.length == 2
                    && warr[0].a().a(lifeRoot) && warr[1].a().a(scanRoot)) {
                do {
                    lifeOid = warr[0].a();
                    scanOid = warr[1].a();
                    // A pair is read only when the i() values of the two returned identifiers are
                    // equal; the lifetime-column value is taken as the code and the scanner-column
                    // value as its count.
                    if (warr[0].a().i() == warr[1].a().i()) {
                        int code = readVarbindInt(warr[0]);
                        int count = readVarbindInt(warr[1]);
                        switch (code) {
                            // Codes 10 and 800 are both stored under key 10, and whichever arrives
                            // first wins; that value also becomes lifeCount.
                            case 10:
                            case 800:
                                if (!counts.containsKey(10)) {
                                    counts.put(10, count);
                                    lifeCount = count;
                                }
                                break;

                            case 200:
                            case 400:
                                if (blockType == 'F') {
                                    counts.put(code, count);
                                }
                                break;

                            case 201:
                            case 202:
                            case 203:
                            case 401:
                            case 402:
                            case 403:
                                // Letter 'C' accepts all six of these codes, while 'E' accepts
                                // only the 401–403 group.
                                if (blockType == 'C' || (blockType == 'E' && code > 400)) {
                                    counts.put(code, count);
                                }
                                break;

                            case 620:
                            case 621:
                            case 622:
                            case 623:
                            case 640:
                            case 642:
                            case 643:
                            case 644:
                            case 650:
                            case 651:
                            case 652:
                            case 653:
                                if (blockType == 'A') {
                                    counts.put(code, count);
                                }
                                break;

                            case 604:
                            case 605:
                            case 606:
                            case 607:
                                if (blockType == 'D') {
                                    counts.put(code, count);
                                }
                                break;

                            case 608:
                            case 609:
                                if (blockType == 'G' || blockType == 'H') {
                                    counts.put(code, count);
                                }
                                break;

                            case 810:
                            case 811:
                            case 812:
                            case 813:
                            case 820:
                            case 821:
                            case 822:
                            case 823:
                                if (blockType == 'B') {
                                    counts.put(code, count);
                                }
                                break;

                            // 701 and 841 exclude each other: only the one seen first during the
                            // walk is kept.
                            case 701:
                                if (!counts.containsKey(841)) {
                                    counts.put(701, count);
                                }
                                break;

                            case 841:
                                if (!counts.containsKey(701)) {
                                    counts.put(841, count);
                                }
                                break;

                            // These codes are kept for every letter; some only feed the page or
                            // scan totals below and have no countOids entry, so they are never
                            // saved on their own.
                            case 300:
                            case 301:
                            case 603:
                            case 2208:
                            case 2209:
                            case 872:
                            case 874:
                            case 873:
                            case 700:
                            case 830:
                            case 602:
                            case 610:
                            case 669:
                            case 670:
                            case 671:
                            case 672:
                            case 615:
                            case 630:
                            case 854:
                            case 855:
                            case 856:
                            case 1613:
                            case 1614:
                            case 1615:
                                counts.put(code, count);
                                break;
                        }
                    }
                    oidVector[0] = lifeOid;
                    oidVector[1] = scanOid;
                    warr = sess.getNextValues(oidVector);
                } while (++maxRuns < 999
                        && warr != null && warr.length == 2
                        && warr[0].a().a(lifeRoot) && warr[1].a().a(scanRoot));
                // With no code 10 or 800 seen, the lifetime count comes from
                // CounterCollector.readSnmpCount and is stored under key 10. It is still rejected
                // below if negative.
                if (lifeCount < 0) {
                    lifeCount = CounterCollector.readSnmpCount(sess);
                    counts.put(10, lifeCount);
                }
                if (MonitorUtils.debugLevel > 2) {
                    log.info("Ricoh ID " + device.internalId + " blockType " + blockType + " read " + new TreeMap(counts));
                }
                if (lifeCount < 0) {
                    // no lifetime count available
                    if (MonitorUtils.debugLevel > 0) {
                        log.info("Ricoh with ID=" + device.internalId + " and blockType=" + blockType + " has no lifetime count.");
                    }
                    return false;
                }
                // Rejects the whole read when the new lifetime count is more than 1,000,000 above
                // the value stored under count type 1 (code 10's type). For example, prior 500,000
                // and new 1,600,000 gives a jump of 1,100,000, so nothing is saved.
                if (existingCounts.containsKey(1)) {
                    int priorCount = (Integer) existingCounts.get(1);
                    if ((lifeCount - priorCount) > 1000000) {
                        if (MonitorUtils.debugLevel > 0) {
                            log.info("Ricoh ID {} has a lifetime count jump of {}, ignoring read.",
                                    device.internalId,
                                    lifeCount - priorCount);
                        }
                        return false;
                    }
                }
                // The first present code in the order 300, 301, 630, 830 supplies the value saved
                // as type 3010200; it stays 0, and so unsaved, when none is present.
                pageCount = 0;
                if (counts.containsKey(300)) {
                    pageCount = (int) counts.get(300);
                } else if (counts.containsKey(301)) {
                    pageCount = (int) counts.get(301);
                } else if (counts.containsKey(630)) {
                    pageCount = (int) counts.get(630);
                } else if (counts.containsKey(830)) {
                    pageCount = (int) counts.get(830);
                }
                if (pageCount > countThreshold) {
                    saveCount(device.internalId, 3010200, pageCount, existingCounts, stmt, "RICF");
                }
                // On 'G' devices, 608 and 615 are copied into the 'T' codes 1615 and 1613 so the
                // save loop stores them under those types too.
                if (blockType == 'G') {
                    if (counts.containsKey(608)) {
                        counts.put(1615, (int) counts.get(608));
                    }
                    if (counts.containsKey(615)) {
                        counts.put(1613, (int) counts.get(615));
                    }
                }
                int scanNonBW, scanBW;
                boolean scanDone = false;
                // 874 and 873 are split scan counts, saved as types 90200 and 100200; 2208 plus
                // 2209 is a single total saved as 100200.
                scanNonBW = (int) counts.getOrDefault(874, 0);
                scanBW = (int) counts.getOrDefault(873, 0);
                scanCount = (int) counts.getOrDefault(2208, 0) + (int) counts.getOrDefault(2209, 0);
                // The total is used when preferScanner is set, or when there are no split counts
                // and no 90200/100200 row from another source exists yet. For example, 2208=40,
                // 2209=60, preferScanner false, no split and no such row gives 100 saved as 100200
                // under RICSS.
                if (scanCount > 0 && (preferScanner
                        || (scanNonBW + scanBW == 0
                        && !stmt.executeQuery("SELECT 1 FROM current_counts"
                                + " WHERE internal_id=" + device.internalId
                                + " AND count_type IN (90200, 100200)"
                                + " AND base_oid <> 'RICSS'"
                                + " FETCH FIRST ROW ONLY").next()))) {
                    saveCount(device.internalId, 100200, scanCount, existingCounts, stmt, "RICSS");
                    scanDone = true;
                    // Once the total owns type 100200, any stored 90200 row is removed so the
                    // split and total schemes do not mix.
                    if (existingCounts.containsKey(90200)) {
                        stmt.executeUpdate("DELETE FROM current_counts"
                                + " WHERE internal_id=" + device.internalId
                                + " AND count_type=90200");
                    }
                }
                // Split counts are used only if the total path did not run and no 100200 row
                // tagged RICSS already exists, so a device that once used the total keeps it.
                if (!scanDone && scanNonBW + scanBW > 0
                        && !stmt.executeQuery("SELECT 1 FROM current_counts"
                                + " WHERE internal_id=" + device.internalId
                                + " AND count_type=100200"
                                + " AND base_oid='RICSS'"
                                + " FETCH FIRST ROW ONLY").next()) {
                    if (scanNonBW > countThreshold) {
                        saveCount(device.internalId, 90200, scanNonBW, existingCounts, stmt, "RICST");
                    }
                    if (scanBW > countThreshold) {
                        saveCount(device.internalId, 100200, scanBW, existingCounts, stmt, "RICST");
                    }
                }
            }
            // Runs even when the walk returned nothing, in which case counts is empty. Each code
            // is saved in its own try, so one failure does not stop the others.
            for (int code : (Set<Integer>) counts.keySet()) {
                try {
                    if ((int) counts.get(code) > countThreshold && countOids.containsKey(code)) {
                        // The tag is fixed for codes 10 and 800; otherwise it is "RIC" plus the
                        // letter, e.g. code 201 saves as type 2010200 tagged RICB, and 854 is
                        // tagged RICT.
                        saveCount(device.internalId, (int) countOids.get(code), (int) counts.get(code),
                                existingCounts, stmt, ((code == 10 || code == 800) ? "Ricoh" : "RIC" + (blockTypeCodes.containsKey(code) ? (char) blockTypeCodes.get(code) : 'M')));
                    }
                } catch (Exception e) {
                    log.error("getCounts for " + device.internalId, e);
                }
            }
        } catch (Exception e) {
            log.error("getCounts for " + device.internalId, e);
        }
        return true;
    }

    /**
     * Returns the letter saved by saveBlockType, or 'X' when the walk or the save throws. A '-'
     * result is also saved and cached, and then only the always-kept codes get through in
     * collectDefaultCounts.
     */
    private char mineBlockType(MonitorDevice device, Statement stmt, SnmpSession sess) {
        int maxRuns = 0;
        int blackAFour = 0, blackDoubleCount = 0, colorDoubleCount = 0;
        int colorTriCount = 0;
        int colorQuadCount = 0;
        int binderCount = 0, staplerCount = 0;
        int largeStapleCount = 0, duplexCost = 0;
        try {
            // If the model value taken from blockTypeOid contains "GEL" in any case, the device is
            // 'G' at once, without walking. A failure here is logged and the walk still runs.
            W warr = sess.get(new n(blockTypeOid));
            String model = null;
            if (warr != null && warr.b() instanceof o) {
                model = Alert.normalizeMac(((o) warr.b()).toString());
            } else if (warr != null && warr.b().toString() != null && warr.b().toString().length() > 0) {
                model = warr.b().toString();
            }
            if (model != null && model.toUpperCase().contains("GEL")) {
                return saveBlockType(device.internalId, 'G', stmt);
            }
        } catch (Exception e) {
            log.error("mine for " + device.internalId, e);
        }
        n countRoot = new n(lifetimeOid);
        int minorCode;
        W warr;
        try {
            // Steps with sess.get on each returned identifier, from the lifetime root, while the
            // a(...) check against that root passes, for at most 999 steps; a 1150, 1154 or 1158
            // code ends it at once with 'G'.
            if ((warr = sess.get(countRoot)) != null && warr.a().a(countRoot)) {
                do {
                    minorCode = readVarbindInt(warr);
                    ++maxRuns;
                    switch (minorCode) {
                        case 1154:
                        case 1158:
                        case 1150:
                            return saveBlockType(device.internalId, 'G', stmt);

                        // The cases fall through on purpose: 623, 653 and 642 set
                        // largeStapleCount, then duplexCost, then also count towards blackAFour.
                        // 650–652 set duplexCost and count towards blackAFour as well.
                        case 623:
                        case 653:
                        case 642:
                            largeStapleCount = 1;

                        case 650:
                        case 651:
                        case 652:
                            duplexCost = 1;

                        case 620:
                        case 621:
                        case 622:
                        case 640:
                        case 643:
                        case 644:
                            blackAFour++;
                            break;

                        // 203 and 403 set largeStapleCount and fall into the triple count; codes
                        // above 400 also add to colorQuadCount.
                        case 203:
                        case 403:
                            largeStapleCount = 1;

                        case 201:
                        case 202:
                        case 401:
                        case 402:
                            colorTriCount++;
                            if (minorCode > 400) {
                                colorQuadCount++;
                            }
                            break;

                        case 200:
                        case 400:
                            colorDoubleCount++;
                            break;

                        case 604:
                        case 606:
                            largeStapleCount = 1;

                        case 605:
                        case 607:
                            blackDoubleCount++;
                            break;

                        case 608:
                            largeStapleCount = 1;

                        case 609:
                            staplerCount++;
                            break;

                        case 810:
                        case 820:
                            largeStapleCount = 1;

                        case 811:
                        case 812:
                        case 813:
                        case 821:
                        case 822:
                        case 823:
                            binderCount++;
                            break;

                        case 600:
                            largeStapleCount = 1;
                            break;
                    }
                    warr = sess.get(warr.a());
                } while (maxRuns < 999 && warr != null && warr.a().a(countRoot));
            }
            // pick a block type letter from the tallies above
            int blockType = 45; // default '-'
            // The first pass uses the higher thresholds and applies only when a large-staple code
            // was seen. For example, duplexCost set and blackAFour 9 gives 'A'; with no duplex
            // code, binderCount 5 and blackAFour 2 gives 'B'. The tests are taken in order, and
            // the first match wins.
            if (largeStapleCount != 0) {
                if (duplexCost != 0 && blackAFour > 8) {
                    blockType = 65; // 'A'
                }
                if (blockType != 65) {
                    if (binderCount >= 4 && binderCount > blackAFour) {
                        blockType = 66; // 'B'
                    } else if (blackAFour >= 4) {
                        blockType = 65; // 'A'
                    } else if (colorTriCount >= 4 && colorTriCount >= blackDoubleCount) {
                        blockType = 67; // 'C'
                    } else if (blackDoubleCount == 4) {
                        blockType = 68; // 'D'
                    } else if (colorQuadCount == 3) {
                        blockType = 69; // 'E'
                    } else if (colorDoubleCount == 2) {
                        blockType = 70; // 'F'
                    } else if (staplerCount == 2) {
                        blockType = 72; // 'H'
                    }
                }
            }
            // Fallback pass with lower thresholds, used when no large-staple code appeared or the
            // first pass found nothing. For example, binderCount 3 and blackAFour 1 gives 'B', and
            // staplerCount 1 alone gives 'H'; if nothing matches the letter stays '-'.
            if (blockType == 45) {
                if (duplexCost != 0 && blackAFour == 3) {
                    blockType = 65; // 'A'
                }
                if (blockType != 65) {
                    if (binderCount >= 2 && binderCount > blackAFour) {
                        blockType = 66; // 'B'
                    } else if (blackAFour >= 2) {
                        blockType = 65; // 'A'
                    } else if (colorTriCount >= 2 && colorTriCount >= blackDoubleCount) {
                        blockType = 67; // 'C'
                    } else if (blackDoubleCount == 2) {
                        blockType = 68; // 'D'
                    } else if (colorDoubleCount == 2) {
                        blockType = 70; // 'F'
                    } else if (staplerCount == 1) {
                        blockType = 72; // 'H'
                    }
                }
            }
            return saveBlockType(device.internalId, (char) blockType, stmt);
        } catch (Exception e) {
            log.error("mine for " + device.internalId, e);
        }
        return 'X';
    }

    /**
     * Upserts the letter for the device: UPDATE if a row exists, otherwise INSERT. Returns the
     * letter on success and 'X' on any database error, so a failed save also makes
     * collectDefaultCounts skip the read.
     */
    private static char saveBlockType(int internalId, char blockType, Statement stmt) {
        try {
            ResultSet rs;
            if ((rs = stmt.executeQuery("SELECT code_list FROM ricoh_xlat WHERE internal_id = " + internalId)).next()) {
                stmt.executeUpdate("UPDATE ricoh_xlat SET code_list ='" + blockType
                        + "' WHERE internal_id = " + internalId);
            } else {
                stmt.executeUpdate("INSERT INTO ricoh_xlat (internal_id,code_list)"
                        + "VALUES(" + internalId + ",'" + blockType + "')");
            }
            return blockType;
        } catch (Exception e) {
            log.error("saveType for " + internalId, e);
        }
        return 'X';
    }

    private static final Logger log = LoggerFactory.getLogger(RicohCounter.class);
}
