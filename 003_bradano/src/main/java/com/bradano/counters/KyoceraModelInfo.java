package com.bradano.counters;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.Alert;
import com.bradano.core.MonitorDevice;
import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

/**
 * Kyocera MFP copier tier tracking data
 *
 */
class KyoceraModelInfo implements Comparable {
    // counts at or below this level are not stored
    static int minCount = 0;
    static int maxRetries = 250;
    // page size code used when no mapping is known
    static int defaultCount = 200;
    // Model type
    private int modelType = -1;
    private int printTotal = 0;
    private int copyTotal = 0;
    private int faxTotal = 0;

    boolean isDirty = false;
    private int total = 0;

    // a map of <int:snmp index, int:page size code>
    private HashMap pageSizeCounts = null;

    // a map of <int:snmp index, int:colour mode code>
    private HashMap colourModeCounts = null;

    // counts from current_counts at the last readout
    private HashMap previousCounts = null;
    // a map of <int:index , int:count > holding the legacy count
    private TreeMap legacyCounts = null;
    // a map of <int:index , int:count > for the print/copy tier
    private TreeMap printCopyCounts = null;
    // a map of <int:index , int:count > for the detail tier
    private TreeMap detailTierCounts = null;
    // a map of <int:index , int:count > for the summary tier
    private TreeMap summaryCounts = null;
    // a map of <int:index , int:count > for counts by page size
    private TreeMap detailCounts = null;

    // the legacy count, negative if not available
    private int legacyCount = 0;

    private MonitorDevice device = null;
    private boolean hasDetailTier = false;
    private boolean hasPrintCopyTier = false;

    // descriptive string for these model types, saved to DB in Kyo_xlat
    private static String[] modelTypeNames = {
            "0 Lifetime only",
            "1 Totals by colour mode",
            "2 Totals by function and colour mode",
            "3 Detail by page size",
            "4 Detail by page size and colour mode",
    };
    // page size names as reported over SNMP
    private static final String[] pageSizeNames = {"A3", "B4", "A4", "B5", "A5", "FOLIO", "LEDGER", "LEGAL", "LETTER", "STATEMENT",
            "OTHER1", "OTHER2", "BANNER1", "BANNER2"};
    // these are the size codes for the above
    private static final int[] pageSizeCodes = { 27, 127, 26, 100, 25, 15, 11, 3, 2, 17, 101, 102, 103, 104};
    // maps page size names to size codes
    private static final HashMap pageSizeCodeMap = new HashMap();

    private static final Logger logger = LoggerFactory.getLogger(KyoceraModelInfo.class);
    static {
        // mapping as above maps names to KM size code index
        for  (int xlatsize=0; xlatsize<pageSizeCounts(); xlatsize++) {
            // Names and codes are matched by position, so both arrays must keep the same length
            // and order. A shorter name array fails class initialisation.
            pageSizeCodeMap.put(pageSizeNames[xlatsize], pageSizeCodes[xlatsize]);
        }
    }

    KyoceraModelInfo(MonitorDevice device) {
        this.device = device;
        legacyCounts = new TreeMap();
        printCopyCounts = new TreeMap();
        detailTierCounts = new TreeMap();
        summaryCounts = new TreeMap();
        detailCounts = new TreeMap();
    }

    /**
     * Returns the number of known page sizes, 14, not the size of the per-device map.
     */
    static int pageSizeCounts() {
        return pageSizeCodes.length;
    }


    /**
     * Loads page/colour mode mappings (if it has been run before on this device/ group)
     * from the db
     * @param stmt2 SQL connection to DB
     * @return true if model info loaded, false if not available
     */
    final boolean loadModelInfo(Statement stmt2) {
        // -1 means not done yet
        modelType = -1;
        // The maps are cleared rather than replaced, so mappings from an earlier load never mix
        // with this one.
        if (pageSizeCounts != null) pageSizeCounts.clear();
        if (colourModeCounts != null) colourModeCounts.clear();
        try {
            ResultSet rs = stmt2.executeQuery("SELECT model_type,tier_code,size_xlat,cm_xlat FROM kyo_xlat WHERE internal_id ="+
                       device.internalId);
            if (rs.next()) {
                modelType = rs.getInt(1);
                String tiers = rs.getString(2);
                // The first character is the detail tier and the second the print/copy tier, in
                // the order saveModelInfo and recheckTiers write them. Any other length leaves
                // both flags as they were.
                if (tiers != null && tiers.length() == 2) {
                    hasDetailTier = tiers.charAt(0) == 'Y';
                    hasPrintCopyTier = tiers.charAt(1) == 'Y';
                }
                String sizeref = rs.getString(3);
                String[]   sizeval = sizeref.split("[|]");
                // a single entry means no page size mapping was stored
                if (sizeval.length > 1) for (final String size : sizeval) {
                    // X means page size count enum failed
                    if (!size.equalsIgnoreCase("X")) {
                        final String[] rel = size.split("[=]");
                        if (rel.length == 2) try {
                            // rel = snmp index=page size code
                            final Integer index = Integer.parseInt(rel[0]);
                            final Integer count = Integer.parseInt(rel[1]);
                            addPageSizeMapping(index, count);
                        } catch (Exception ex1) { logger.error("Error parsing kyo_xlat page size mapping "+size,ex1); }
                    }
                }
                sizeref = rs.getString(4);
                String pairs[] = sizeref.split("[|]");
                // a single entry means no colour mode mapping was stored
                if (pairs.length > 1) for (final String pair : pairs) {
                    // X means colour mode enum failed
                    if (!pair.equalsIgnoreCase("X")) {
                        final String[] rel = pair.split("[=]");
                        if (rel.length == 2) try {
                            // rel = snmp index=colour mode code
                            final Integer index = Integer.parseInt(rel[0]);
                            final Integer count = Integer.parseInt(rel[1]);
                            addColourModeMapping(index, count);
                        } catch (Exception ex1) { logger.error("Error parsing kyo_xlat colour mode mapping "+pair,ex1); }
                    }
                }
                // True once a row exists, even when no mapping parsed.
                return true;
            }
        } catch (Exception ex) { logger.error("loadModelInfo for "+device.internalId,ex); }
        return false;
    }


    /**
     * Loads the current counts recorded for this device from the db
     * @param stmt2 SQL connection to DB
     * @return true if the counts were loaded, false on error
     */
    final boolean loadPreviousCounts(Statement stmt2) {
        // Created on first use and reused on later loads.
        if (previousCounts == null) previousCounts = new HashMap();
        previousCounts.clear();
        try {
            final ResultSet crs = stmt2.executeQuery("SELECT count_type,count_value FROM current_counts WHERE internal_id="+device.internalId);
            while (crs.next()) previousCounts.put(crs.getInt(1),crs.getInt(2));
            return true;
        } catch (Exception ex) { logger.error("loadPreviousCounts",ex); return false; }
    }


    final HashMap getPreviousCounts() {
        return previousCounts;
    }
    /**
     * Add a value of the total of the above counts
     */
    final void addToTotal(int add ) {
        total += add;
    }
    final int getTotal() {
        return total;
    }

    /**
     * Return the indexes stored for a tier
     */
    final Iterator getCountKeys(int tier) {
        switch (tier) {
            // The tier numbers match the tecode values in putCount: 0 legacy, 1 print/copy, 2
            // detail tier, 3 summary, 4 by page size.
            case 0: return legacyCounts.keySet().iterator();
            case 1: return printCopyCounts.keySet().iterator();
            case 2: return detailTierCounts.keySet().iterator();
            case 3: return summaryCounts.keySet().iterator();
            case 4: return detailCounts.keySet().iterator();
        }
        // unknown tier: thrown unchecked, as no exception is declared
        throw sneakyThrow(new Exception());
    }

    /**
     * Return a count matching a natural SNMP index
     */
    final int getCount(int tier, int snmpIndex) {
        switch (tier) {
            // The cast unboxes, so an absent index throws NullPointerException; callers check
            // hasCount first.
            case 0: return (Integer)legacyCounts.get(snmpIndex);
            case 1: return (Integer)printCopyCounts.get(snmpIndex);
            case 2: return (Integer)detailTierCounts.get(snmpIndex);
            case 3: return (Integer)summaryCounts.get(snmpIndex);
            case 4: return (Integer)detailCounts.get(snmpIndex);
        }
        // unknown tier: thrown unchecked, as no exception is declared
        throw sneakyThrow(new Exception());
    }


    /**
     * Return if a particular page size/colour mode pair has been seen before and stored
     */
    final boolean hasCount(int tier, int index) {
        switch (tier) {
            // The maps are created in the constructor, so false here means an absent index or an
            // unknown tier.
            case 0: return legacyCounts != null && legacyCounts.containsKey(index);
            case 1: return printCopyCounts != null && printCopyCounts.containsKey(index);
            case 2: return detailTierCounts != null && detailTierCounts.containsKey(index);
            case 3: return summaryCounts != null && summaryCounts.containsKey(index);
            case 4: return detailCounts != null && detailCounts.containsKey(index);
        }
        return false;
    }


    final boolean hasPrintCopyTier() {
        return hasPrintCopyTier;
    }

    final boolean hasDetailTier() {
        return hasDetailTier;
    }

    final int getModelType() {
        return modelType;
    }


    /**
     * Records the legacy count that we won't get from the detailed counts
     * @param session
     */
    final void recordLegacyCount(SnmpSession session) {
        legacyCount= CounterCollector.readSnmpCount(session);
        // A negative reading leaves legacyCounts unchanged, and hasLegacyCount then reports false.
        if (legacyCount >= 0) {
            legacyCounts.put(1, legacyCount);
        }
    }

    /**
     * sets one of the three function totals
     */
    final void setFunctionTotal(int function, int total) {
        switch (function) {
            case 0: printTotal = total; break;
            case 1: copyTotal = total; break;
            case 2: faxTotal = total; break;
            default: return;
        }
        // Only a known function marks the totals changed.
        isDirty = true;
    }

    /**
     * returns the sum of the function totals
     */
    final int getFunctionTotalSum() {
        return printTotal + copyTotal + faxTotal;
    }
    /**
     * returns one of the three function totals, -1 for an unknown function
     */
    final int getFunctionTotal(int function) {
        switch (function) {
            case 0: return printTotal;
            case 1: return copyTotal;
            case 2: return faxTotal;
            default: return -1;
        }
    }

    /**
     * legacyCount starts at 0, so this is true until recordLegacyCount reads a negative value.
     */
    final boolean hasLegacyCount() { if (legacyCount >= 0) return true; return false; }

    private void addPageSizeMapping(int index, int count) {
        if (pageSizeCounts==null) pageSizeCounts = new HashMap();
        pageSizeCounts.put(index,count);
    }
    private void addColourModeMapping(int index, int count) {
        if (colourModeCounts==null) colourModeCounts = new HashMap();
        colourModeCounts.put(index,count);
    }

    final boolean hasColourModes() {
        if (colourModeCounts != null && !colourModeCounts.isEmpty()) return true;
        return false;
    }
    final int getColourMode(int snmpIndex) {
        // colourModeCounts may still be null here; callers check hasColourModes first.
        if (colourModeCounts.containsKey(snmpIndex)) return (Integer) colourModeCounts.get(snmpIndex);
        return -1;
    }
    final void setSummaryCount(int tier, int count) {
        // Unlike putCount, this stores every count, including zero.
        summaryCounts.put(CounterTables.toThousands(tier),count);
    }

    /**
     * Stores a count in the detail tier under the tier's base index plus the mapped page size code
     * and returns the running total with the count added
     *
     */
    final int recordMappedCount(int count, long pageSize, int tier, int total, int retries) {
        // The index is the tier base from toThousands plus the page size code. An A4 mapping adds
        // 26 and an unmapped size adds 200.
        final int index = CounterTables.toThousands(tier)+mapPageSize(pageSize);
        return putCount(count, index, total,2);
    }

    /**
     * Stores a count by page size under the given index plus the mapped page size code
     * @param pagesize
     * @param count
     */
    final int recordPageSizeCount(int count, int index, long pagesize, int tier, int retries) {
        // The total passed in is 0, so the result is always the count itself.
        return putCount(count, index+mapPageSize(pagesize), 0,4);
    }

    final int putCount( int count, int index, int total, int tecode) {
        // Counts at or below minCount are not stored but are still added to the returned total. An
        // unknown tecode stores nothing and still sums.
        if (count > minCount)
            switch(tecode) {
                case 0: legacyCounts.put(index, count); break;
                case 1: printCopyCounts.put(index, count); break;
                case 2: detailTierCounts.put(index, count); break;
                case 3: summaryCounts.put(index, count); break;
                case 4: detailCounts.put(index, count); break;
            }
        return total+count;
    }

    private int mapPageSize(long lvalue) {
        // The narrowing cast keeps only the low 32 bits of the index.
        final int value = (int)lvalue;
        // pageSizeCounts is created only by addPageSizeMapping, so it stays null when no mapping
        // was loaded or saved, and then defaultCount is used.
        if (pageSizeCounts != null && pageSizeCounts.containsKey(value)) {
            return (Integer)pageSizeCounts.get(value);
        } else return defaultCount;
    }

    /**
     * the legacy count - i.e. where an MFP has no detailed counters available
     */
    final int getLegacyCount(int index) {
        // The legacy count is always held under key 1, as recordLegacyCount stores it.
        return  (Integer)legacyCounts.get(1);
    }

    final boolean hasLegacyCounts() {
        if (legacyCounts != null && !legacyCounts.isEmpty()) return true;
        return false;
    }

    final boolean hasPrintCopyCounts() {
        if (printCopyCounts != null && !printCopyCounts.isEmpty()) return true;
        return false;
    }
    final boolean hasDetailCounts() {
        if (detailTierCounts != null && !detailTierCounts.isEmpty()) return  true;
        return false;
    }



    private static StringBuilder appendMap(Map map, String name, StringBuilder info) {
        if (map != null && !map.isEmpty()) {
            for (final int i1 : (Set<Integer>)map.keySet()) {
                info.append(name+" Item:"+i1+" value "+map.get(i1)+"\n");
            }
            return info;
        }
        info.append("Map "+name+" is null or empty\n");
        return info;
    }

    /**
     * Inspects SNMP to check page size decodes and colour mode decodes, saves to the database
     * @param stmt2
     * @param session
     */
    final int saveModelInfo(final Statement stmt2, final SnmpSession session) {
        // Any other model loses its stored mappings and reports -1.
        if (device.modelId != 1347) {
            // clean up DB info for this device
            try { stmt2.executeUpdate("DELETE FROM kyo_xlat WHERE internal_id ="+device.internalId); } catch (Exception ignore) { }
            // mark the model type as unknown
            modelType = -1;
            return modelType;
        }
        try {
            // look up the printer model type to save for later
            boolean fnd = false;
            // The probes run in a fixed order and the first table found sets the type, so a device
            // that answers several is typed 4 before 2, 1 or 3; with none found it is type 0.
            if (checkForTable(session, new uk.co.westhawk.snmp.c.n(KyoceraCounterReader.modelFourSizeOid))) {
                modelType = 4;
                fnd = true;
            }
            if (!fnd && checkForTable(session, new uk.co.westhawk.snmp.c.n(KyoceraCounterReader.scanStatusOid))) {
                modelType = 2;
                fnd = true;
            }
            if (!fnd && checkForTable(session, new uk.co.westhawk.snmp.c.n(KyoceraCounterReader.tierCmOid))) {
                modelType = 1;
                fnd = true;
            }
            if (!fnd && checkForTable(session, new uk.co.westhawk.snmp.c.n(KyoceraCounterReader.modelThreeSizeOid))) {
                modelType = 3;
                fnd = true;
            }
            if (!fnd) modelType = 0;

            // colour mode mappings as snmp index=colour mode code
            StringBuilder cmWr = new StringBuilder();
            boolean colsdone = false;
                // get the available colour mode pairs
            uk.co.westhawk.snmp.c.n oid = new uk.co.westhawk.snmp.c.n(KyoceraCounterReader.tierSizeOid);
            // number of SNMP requests made, at most 5
            int requests = 0;
            try {
                W r1;
                long index = 0;
                r1 = session.get(oid);
                requests++;
                // The walk stops after 5 requests, once the last index read is not positive, or
                // when a response no longer passes the same test against oid as the first one.
                if (r1 != null && r1.a().a(oid)) do {
                    if (r1.a().a() > oid.a()) {
                        index = r1.a().b(oid.a());
                        // Upper-casing makes the name tests below independent of case.
                        final String value=Alert.macFromSnmpValue(r1).toUpperCase();
                        if (value.contains("COLO")) {
                            // a colour mode naming mono or single colour
                            if (value.contains("MONO") || value.contains("SINGLE")) {
                                colsdone = true;
                                // Mono or single colour modes get code 15000, other colour modes
                                // 30000, and any entry not naming a colour gets 10000.
                                cmWr.append((int)index).append("=15000").append("|");
                                addColourModeMapping((int) index, 15000);
                            } else {
                                 colsdone = true;
                                cmWr.append((int)index).append("=30000").append("|");
                                addColourModeMapping((int) index, 30000);
                            }
                        }
                        else {
                            colsdone = true;
                            cmWr.append((int)index).append("=10000").append("|");
                            addColourModeMapping((int) index, 10000);
                        }
                    }
                    // Each request after the first starts from r1.a() of the previous response.
                    r1=session.get(r1.a());
                    requests++;
                } while (index > 0 && requests < 5 && r1 != null && r1.a().a(oid));
            } catch (Exception wx) {
                logger.error("getCountModel for "+device.internalId,wx);
            }

            // page size mappings as snmp index=page size code
            boolean fnd1 = false;
            StringBuilder newrefs = new StringBuilder();
            int count = 0;
            long index = 0;
            oid = new uk.co.westhawk.snmp.c.n(KyoceraCounterReader.tierCountOid);
            try {
                W r;
                // Entries at index 0 are skipped; names not in pageSizeCodeMap get no mapping, so
                // counts at those indexes fall back to defaultCount (200) in mapPageSize.
                if ((r=session.get(oid))!=null && r.a().a(oid)) do {
                    if (r.a().a() > oid.a()) {
                        index = r.a().b(oid.a());
                        if (index > 0) {
                            String value = Alert.macFromSnmpValue(r).toUpperCase();
                            // The name must match an entry of pageSizeNames exactly after
                            // upper-casing.
                            if (pageSizeCodeMap.containsKey(value)) {
                                fnd1 = true;
                                newrefs.append((int)index).append("=").append(pageSizeCodeMap.get(value)).append("|");
                                addPageSizeMapping((int)index,(Integer)pageSizeCodeMap.get(value));
                            }
                        }
                    }
                    r=session.get(r.a());
                    count++;
                } while (index <= 13  && count < 20 && r != null && r.a().a(oid));
            } catch (Exception wx) {
                logger.error("getCountModel for "+device.internalId,wx);
            }

            // look for Y or N for tier support
            hasPrintCopyTier = checkPrintCopyTiersPresent(session);
            hasDetailTier = areDetailedTiersPresent(session);

            // always write this (delete previous first)
            try {
                // The delete keeps one row per internal_id, and loadModelInfo reads only the first
                // row.
                stmt2.executeUpdate("DELETE FROM kyo_xlat WHERE internal_id ="+device.internalId);
                stmt2.executeUpdate("INSERT INTO kyo_xlat(internal_id,model_type,tier_code,size_xlat,cm_xlat,type_desc)VALUES("+device.internalId+
                        ","+modelType+",'"+ (hasDetailTier ? 'Y' : 'N')+(hasPrintCopyTier ? 'Y' : 'N') +"','"+
                        (fnd1 ? newrefs.toString() : 'X')+"','"+ (colsdone ? cmWr.toString() : 'X')+"','"+modelTypeNames[modelType]+"')");
            } catch (Exception ex2) {
                logger.error("getCountModel for "+device.internalId,ex2);
            }
        } catch (Exception ex) {
            logger.error("getCountModel for "+device.internalId,ex);
        }
        return modelType;
    }

    private boolean checkPrintCopyTiersPresent(SnmpSession session) {
        final n oid = new n(KyoceraCounterReader.meterBlockOid);
        try {
            W result;
            if ((result = session.get(oid)) != null && result.a().a(oid)) {
                final long values[] = result.a().j();
                // we have a valid block
                if (values.length > 14) {
                    // present copy tiers must have these set to 1,1,1/2
                    if (values[12] == 1 && values[13] == 1 && (values[14] == 1 || values[14] == 2))
                        return true;
                }
            }
        } catch (Exception ex) { logger.error("checkPrintCopyTiersPresent for "+device.internalId,ex); }
        return false;
    }

    private boolean areDetailedTiersPresent(SnmpSession session) {
        final n oid = new n(KyoceraCounterReader.mappedTier250Oid);
        try {
            W result;
            if ((result = session.get(oid)) != null && result.a().a(oid)) {
                final long values[] = result.a().j();
                // we have a valid block
                if (values.length > 14) {
                    // present detailed tiers must have these set to 10,1,1/2
                    if (values[12] == 10 && values[13] == 1 && (values[14] == 1 || values[14] == 2))
                        return true;
                }
            }
        } catch (Exception ex) { logger.error("areDetailedTiersPresent for "+device.internalId,ex); }
        return false;
    }

    /**
     * Called during a count read to detect tiers that have become available,
     * if not already marked having tiers available
     *
     */
    public final void recheckTiers(SnmpSession session, Statement stmt2) {
        boolean upd = false;
        // look for Y or N for tier support
        if (!hasPrintCopyTier) {
            // Tier flags only go from false to true here; none is ever cleared.
            if (checkPrintCopyTiersPresent(session)) { hasPrintCopyTier = true; upd = true;
                logger.info("Kyocera ID {} now has print/copy tiered counters",device.internalId);
            }
        }
        if (!hasDetailTier) {
            if (areDetailedTiersPresent(session)) { hasDetailTier = true; upd = true;
                logger.info("Kyocera ID {} now has detailed media size tiered counters",device.internalId);
            }
        }
        if (upd) try {
            // This changes only an existing row; with no row for the device nothing is stored.
            stmt2.executeUpdate("UPDATE kyo_xlat SET tier_code='"+(hasDetailTier ? 'Y' : 'N')+(hasPrintCopyTier ? 'Y' : 'N')+"' WHERE internal_id="+
                                 device.internalId);
        } catch (Exception ex2) {
            logger.error("recheckTiers for {}",device.internalId,ex2);
        }
    }



    private int compareDevice(KyoceraModelInfo o) {
        if (this == o) return 0;
        try {
            // Devices are ordered by internalId ascending; the same instance compares equal.
            return device.internalId-o.device.internalId;
        } catch (Exception ex) {return -1; }

    }




    @Override
    public String toString() {
        final StringBuilder info = new StringBuilder();
        info.append("ModelType ").append(modelType).append("\n");
        info.append("hasPCTier=").append(hasPrintCopyTier).append(", hasDetailTier=").append(hasDetailTier).append("\n");
        appendMap(pageSizeCounts, "Page Sizes", info);
        appendMap(colourModeCounts, "Colour Modes", info);
        appendMap(legacyCounts,"Legacy", info);
        appendMap(detailCounts,"Detail", info);
        appendMap(detailTierCounts,"Detail tier", info);
        appendMap(summaryCounts,"Summary tier", info);
        appendMap(printCopyCounts,"Print copy tier", info);

        info.append("Func totals: print ").append(printTotal).append(", copy ").append(copyTotal).append(", fax ").append(faxTotal).append("\n");

        return info.toString();
    }

    private static boolean checkForTable(SnmpSession session, n oid) {
        boolean fnd=false;
        final int index = oid.a();
        try {
            W res;
            long test;
            if (((res = session.get(oid)) != null) && (res.a().a(oid)))  {
                if (res.a().a() > index) {
                    // Only a positive first index below the OID counts as a table; zero or an
                    // exception means absent.
                    test = res.a().b(index);
                    // the table exists if the first index below the OID is positive
                    if (test > 0) fnd = true;
                }
            }
        } catch (Exception ex2) {
            logger.error("checkForTable at "+oid,ex2);
        }
        return fnd;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a KyoceraModelInfo throws ClassCastException.
        return compareDevice((KyoceraModelInfo)o);
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the throwable leave as it is; the return type lets callers write
        // throw sneakyThrow(...).
        throw (T) thrown;
    }
}
