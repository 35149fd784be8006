/*
 * Reads page and billing counters from Xerox devices over SNMP and records them per device through
 * the BaseCounter save and insert helpers. The constructor sets the shared threshold, fills the
 * static offsetMap once, and converts legacy billing settings into two override flags that
 * getCounts reads later. getCounts loads the device's stored counts and may probe the supply
 * description for QUBE. It then walks a billing range; when that yields billing counts and the
 * settings allow, it stops there. Otherwise it walks a counter range and twelve per-table ranges,
 * then derives split counts from the results. storeBillingCounts, storeMappedCounts and
 * storeDefaultCount turn raw billing readings into stored counter types.
 */
package com.bradano.counters;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import com.bradano.command.MibConstants;
import com.bradano.core.Alert;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.snmp.SnmpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;
import uk.co.westhawk.snmp.c.o;

public class XeroxCounter extends BaseCounter {

    /**
     * counterTypes and baseValues are parallel arrays: entry i of one pairs with entry i of the
     * other when offsetMap is built, so both must keep nine entries in the same order.
     */
    private static final int[] counterTypes = new int[]{80, 81, 82, 83, 84, 85, 90, 91, 92};
    private static final int[] baseValues = new int[]{220, 270, 290, 250, 270, 290, 240, 260, 280};
    /**
     * Maps a billing index (80 to 85, 90 to 92) to the counter type it is stored under,
     * CounterTables.toThousands(base) plus 250. It is static, so every instance shares it, and
     * only the first constructor to find it empty fills it.
     */
    private static final HashMap offsetMap = new HashMap();
    /**
     * Root for both the billing walk and the counter walk in getCounts; each of those loops stops
     * once the check of the returned name against this value fails.
     */
    private static final n pageCountOid = new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 253L, 8L, 53L, 13L, 2L, 1L, 6L, 1L, 20L});
    /**
     * Twelve table roots, walked in this order by getCounts. For most sub-indexes only the first
     * positive value found is kept, so earlier entries win; sub-indexes 5 and 27 instead add up
     * across every table.
     */
    private static final n[] pageOids = new n[]{new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 253L, 8L, 53L, 13L, 2L, 1L, 6L, 8L, 20L}), new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 253L, 8L, 53L, 13L, 2L, 1L, 6L, 9L, 20L}), new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 253L, 8L, 53L, 13L, 2L, 1L, 6L, 10L, 20L}), new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 253L, 8L, 53L, 13L, 2L, 1L, 6L, 11L, 20L}), new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 253L, 8L, 53L, 13L, 2L, 1L, 6L, 12L, 20L}), new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 253L, 8L, 53L, 13L, 2L, 1L, 6L, 13L, 20L}), new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 253L, 8L, 53L, 13L, 2L, 1L, 6L, 14L, 20L}), new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 253L, 8L, 53L, 13L, 2L, 1L, 6L, 15L, 20L}), new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 253L, 8L, 53L, 13L, 2L, 1L, 6L, 103L, 20L}), new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 253L, 8L, 53L, 13L, 2L, 1L, 6L, 7L, 20L}), new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 253L, 8L, 53L, 13L, 2L, 1L, 6L, 102L, 20L}), new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 253L, 8L, 53L, 13L, 2L, 1L, 6L, 104L, 20L})};
    /**
     * Static and shared by all instances; getCounts appends the device id on the early-return path
     * and again before the table-derived stores. Being an ArrayList, it keeps duplicates, and
     * nothing in this class removes entries.
     */
    private static ArrayList billingCountedIds = new ArrayList();
    /**
     * Static, so the value set by the most recently created instance applies to all instances.
     * Billing values must be strictly above it to be stored by storeBillingCounts and
     * storeDefaultCount.
     */
    private static int threshold = 0;
    private static final Logger log = LoggerFactory.getLogger(XeroxCounter.class);

    public XeroxCounter(LicenceManager config) {
        super(config);
        // The default is the current static value, so a missing setting keeps whatever an earlier
        // instance set (0 before any).
        threshold = config.getWebinfInt("count_threshold_xerox", threshold);

        // Guard so that later instances skip the fill; the map is static and already holds all
        // nine keys.
        if (offsetMap.isEmpty()) {
            for (int i = 0; i < 9; ++i) {
                // For example, counter type 80 maps to CounterTables.toThousands(220) + 250, and
                // type 90 to CounterTables.toThousands(240) + 250.
                offsetMap.put(Integer.valueOf(counterTypes[i]), Integer.valueOf(CounterTables.toThousands(baseValues[i]) + 250));
            }
        }

        try {
            // The legacy settings are converted only while count_xerox_billing still exists; the
            // DELETE below removes those rows, so later constructions skip this block.
            String billingParam = config.getWebinfParam("count_xerox_billing", (String) null);
            if (billingParam != null) {
                boolean countBilling = config.getWebinfBoolean("count_xerox_billing", false);
                boolean billOnly = config.getWebinfBoolean("count_xerox_bill_only", false);
                boolean qubeDefault = config.getWebinfBoolean("colourqube_bill_default", true);
                // xerox_bill_override becomes N only when both legacy flags are false; if either
                // is true it becomes Y.
                if (!billOnly && !countBilling) {
                    config.setWebinfParam("xerox_bill_override", "N");
                } else {
                    config.setWebinfParam("xerox_bill_override", "Y");
                }

                // xerox_qube_bill_override becomes N only when all three legacy flags are true.
                // For example, billOnly true, countBilling true and qubeDefault false gives Y.
                // getCounts reads this flag to decide whether to probe for QUBE.
                if (billOnly && countBilling && qubeDefault) {
                    config.setWebinfParam("xerox_qube_bill_override", "N");
                } else {
                    config.setWebinfParam("xerox_qube_bill_override", "Y");
                }

                // Runs after both override flags are written. If it throws, the flags stay set,
                // the error is logged, and the conversion runs again on the next construction.
                config.getStatement().executeUpdate("DELETE FROM webinf2 WHERE field_name LIKE \'count_xerox_bill%\' OR field_name LIKE \'colourqube_bill_default\'");
            }
        } catch (Exception e) {
            // Failures in the conversion are only logged, so construction still completes with the
            // threshold and offsetMap already set.
            log.error("XeroxCounter", e);
        }

    }

    /**
     * Returns isMFP, which is true when CounterCollector.readSnmpCount gave a positive value or
     * pageCountOid answered at index 1. Each stage has its own try block, so a failure leaves that
     * stage's defaults and later stages still run. The counters map is emptied on every exit.
     */
    public final boolean getCounts(MonitorDevice dev, SnmpSession snmp, Statement stmt) {
        // Starts at -1 and becomes the sum of stored counts whose types fall in the 1,000,000 or
        // 4,000,000 bands; fresh billing totals are checked against it.
        int reloadBinder = -1;
        int totalMonoOverride = -1;
        boolean isMFP = false;
        boolean isQube = false;
        boolean assetInfo = false;
        boolean collKcc = false;
        boolean collDlc = false;
        boolean quBillOverride = config.getWebinfBoolean("xerox_qube_bill_override", false);
        boolean useAll = config.getWebinfBoolean("xerox_use_all", true);
        int printCopy = -1;
        int faxReceive = -1;
        int printCopyFallback = -1;
        int totalPrints = -1;
        int totalCopies = -1;
        // monoRemaining and chargeDebit start from counter-walk indexes 34 and 33 and then have
        // split counts subtracted; only a positive remainder is stored.
        int monoRemaining = 0;
        int chargeDebit = 0;
        int dist8 = -1;
        int faxReceive2 = -1;
        int total3 = -1;
        int dist8x2 = -1;
        int tempIndex = -1;
        int dlsCopy = -1;
        int combinedCount = -1;
        int dlsPrint = -1;
        // These stay null until a positive reading is found, so null means nothing usable was
        // read.
        Integer pr91s2 = null;
        Integer pr72 = null;
        Integer pr73 = null;
        Integer pr74 = null;
        // Each coll flag records whether an index was read at all; the value alone can't tell,
        // because a read value may be zero or collide with the -1 default.
        boolean collPrintCopy = false;
        boolean collFaxReceive = false;
        boolean collPrintCopyFallback = false;
        boolean collTtl3 = false;
        boolean collIdx = false;
        boolean collKpc = false;
        boolean collDlp = false;
        boolean collFax6 = false;
        boolean collDist8 = false;
        boolean collDlsPrint = false;
        HashMap counters = new HashMap();

        boolean firstPass;
        W res;
        try {
            // The probe runs only when the qube override flag is on. isQube then selects the XQube
            // label in storeBillingCounts and can allow the early return.
            if (quBillOverride) {
                try {
                    n qubeOid = new n(MibConstants.prtMarkerSuppliesDescriptionOid);
                    res = snmp.get(qubeOid);
                    // If the first get gives nothing or fails the check, the code waits 2 seconds
                    // and tries once more.
                    if (res == null || !res.a().a(qubeOid)) {
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception ignored) {
                            ;
                        }

                        res = snmp.get(qubeOid);
                    }

                    if (res != null && res.a().a(qubeOid)) {
                        String description = null;
                        // An o value is passed through Alert.normalizeMac; any other value is used
                        // as its toString when that is non-empty.
                        if (res.b() instanceof o) {
                            o octets = (o) res.b();
                            description = Alert.normalizeMac(octets.toString());
                        } else if (res.b().toString() != null && res.b().toString().length() > 0) {
                            description = res.b().toString();
                        }

                        // The match is a case-insensitive substring test, so any description
                        // containing QUBE marks the device.
                        if (description != null && description.toUpperCase().indexOf("QUBE") >= 0) {
                            isQube = true;
                        }
                    }
                } catch (Exception e) {
                    log.error("getCounts for " + dev.internalId, e);
                }
            }

            try {
                // Loads every stored count for this device, keyed by count_type. The map serves as
                // prior state for saveCount and supplies fallback values on later passes.
                ResultSet rs = stmt.executeQuery("SELECT count_type,count_value FROM current_counts WHERE internal_id=" + dev.internalId);

                while (rs.next()) {
                    counters.put(rs.getInt(1), rs.getInt(2));
                    // Integer division picks the millions band. For example, type 4015200 /
                    // 1000000 = 4, which is summed; type 10300 / 1000000 = 0, which is not.
                    switch (rs.getInt(1) / 1000000) {
                        case 1:
                        case 4:
                            reloadBinder += rs.getInt(2);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                log.error("getCounts for " + dev.internalId, e);
            }

            // For example, stored band values 500 and 300 give -1 + 800 = 799, which is bumped to
            // 800. Sums of 10 or less stay one below the stored total, and the value stays -1 when
            // there are no rows.
            if (reloadBinder > 10) {
                ++reloadBinder;
            }

            // True when the device has no stored rows. The split counts are then inserted with
            // insertCount rather than saved with saveCount.
            firstPass = counters.isEmpty();

            try {
                // A positive result marks the device as MFP. A pageCountOid answer at index 1 also
                // marks it and replaces the total when larger; for example, 0 from readSnmpCount
                // and 15000 at index 1 gives 15000.
                totalMonoOverride = CounterCollector.readSnmpCount(snmp);
                if (totalMonoOverride > 0) {
                    isMFP = true;
                }

                res = snmp.get(pageCountOid);
                if (res != null && res.a().a(pageCountOid) && (int) res.a().i() == 1) {
                    isMFP = true;
                    if (readVarbindInt(res) > totalMonoOverride) {
                        totalMonoOverride = readVarbindInt(res);
                    }
                }
            } catch (Exception e) {
                log.error("getCounts for " + dev.internalId, e);
            }

            // Caps the billing walk at ten reads.
            int readCount = 0;
            n billingOid = new n(pageCountOid.j());
            billingOid.a(79L);

            try {
                res = snmp.get(billingOid);
                // If there is no answer or the answer fails the check, the code waits 2 seconds
                // and retries with a get on pageCountOid.
                if (res == null || !res.a().a(pageCountOid)) {
                    try {
                        Thread.sleep(2000L);
                    } catch (Exception ignored) {
                        ;
                    }

                    res = snmp.get(pageCountOid);
                }

                if (res != null && res.a().a(pageCountOid)) {
                    // Indexes 82 to 85 and 92 default to -1. storeMappedCounts stores only values
                    // of 0 or more, so it skips these when they were not read.
                    int billing80 = 0;
                    int billing81 = 0;
                    int billing82 = -1;
                    int billing83 = -1;
                    int billing84 = -1;
                    int billing85 = -1;
                    int billing90 = 0;
                    int billing91 = 0;
                    int billing92 = -1;
                    // binder2 is set by index 80, binder3 by index 83, and hasBilling90 by index
                    // 90; together they choose which triple is treated as the billing counts.
                    boolean binder2 = false;
                    boolean binder3 = false;
                    boolean hasBilling90 = false;
                    // Base added to the offsets in storeBillingCounts; xerox_use_all defaults to
                    // true, which gives the 4,000,000 band.
                    int baseType = 1000000;
                    if (useAll) {
                        baseType = 4000000;
                    }

                    long index;
                    do {
                        // The index comes from res.a().i(). Values at indexes outside the switch
                        // cases are read but ignored.
                        index = res.a().i();
                        int value = readVarbindInt(res);
                        switch ((int) index) {
                            case 80:
                                billing80 = value;
                                binder2 = true;
                                break;
                            case 81:
                                billing81 = value;
                                break;
                            case 82:
                                billing82 = value;
                                break;
                            case 83:
                                billing83 = value;
                                binder3 = true;
                                break;
                            case 84:
                                billing84 = value;
                                break;
                            case 85:
                                billing85 = value;
                                break;
                            case 90:
                                billing90 = value;
                                hasBilling90 = true;
                                break;
                            case 91:
                                billing91 = value;
                                break;
                            case 92:
                                billing92 = value;
                                break;
                            default:
                                break;
                        }

                        n lastOid = res.a();
                        // Each step asks from the name just returned. A failed step is retried
                        // once immediately, without the pause used at the start.
                        res = snmp.get(lastOid);
                        if (res == null || !res.a().a(pageCountOid)) {
                            res = snmp.get(lastOid);
                        }
                    } while (++readCount < 10 && index < 92L && res != null && res.a().a(pageCountOid));

                    // The triples are tried in priority order: 90 to 92, then 83 to 85, then 80 to
                    // 82. Each branch logs a bad read with code 8 when its sum is below
                    // reloadBinder, and it stores the counts anyway.
                    if (hasBilling90) {
                        // For example, with reloadBinder at 800, readings of 300 + 200 + 250 = 750
                        // fall below it and trigger the log.
                        if (billing90 + billing91 + billing92 < reloadBinder) {
                            this.logBadRead(dev, "Billing counts were lower than on earlier reads.", "Xerox billing count problem for device " + dev.internalId, 8, config);
                        }

                        this.storeBillingCounts(dev.internalId, baseType, counters, stmt, isQube, billing90, billing91, billing92);
                        this.storeMappedCounts(dev.internalId, counters, stmt, 90, 91, 92, billing90, billing91, billing92);
                        assetInfo = true;
                        // Index 80 gets its own stored counter only when it was read and differs
                        // from index 90.
                        if (binder2 && billing80 != billing90) {
                            this.storeDefaultCount(dev.internalId, counters, stmt, 80, billing80);
                        }

                        if (binder3) {
                            this.storeMappedCounts(dev.internalId, counters, stmt, 83, 84, 85, billing83, billing84, billing85);
                        }
                    } else if (binder3) {
                        // When both 80 and 83 were read, index 80 takes the place of 83 as the
                        // first billing value.
                        if (binder2) {
                            if (billing80 + billing84 + billing85 < reloadBinder) {
                                this.logBadRead(dev, "Billing counts were lower than on earlier reads.", "Xerox billing count problem for device " + dev.internalId, 8, config);
                            }

                            this.storeBillingCounts(dev.internalId, baseType, counters, stmt, isQube, billing80, billing84, billing85);
                            this.storeDefaultCount(dev.internalId, counters, stmt, 80, billing80);
                            assetInfo = true;
                        } else {
                            if (billing83 + billing84 + billing85 < reloadBinder) {
                                this.logBadRead(dev, "Billing counts were lower than on earlier reads.", "Xerox billing count problem for device " + dev.internalId, 8, config);
                            }

                            this.storeBillingCounts(dev.internalId, baseType, counters, stmt, isQube, billing83, billing84, billing85);
                            assetInfo = true;
                        }

                        // The 83 to 85 readings are mapped in both sub-branches, whichever first
                        // value was used for billing.
                        this.storeMappedCounts(dev.internalId, counters, stmt, 83, 84, 85, billing83, billing84, billing85);
                    } else if (binder2) {
                        // Index 82 is added only when positive, because it stays -1 when it was
                        // not read.
                        if (billing80 + billing81 + (billing82 > 0 ? billing82 : 0) < reloadBinder) {
                            this.logBadRead(dev, "Billing counts were lower than on earlier reads.", "Xerox billing count problem for device " + dev.internalId, 8, config);
                        }

                        this.storeBillingCounts(dev.internalId, baseType, counters, stmt, isQube, billing80, billing81, billing82);
                        this.storeMappedCounts(dev.internalId, counters, stmt, 80, 81, 82, billing80, billing81, billing82);
                        assetInfo = true;
                    }
                }
            } catch (Exception e) {
                log.error("getCounts for " + dev.internalId, e);
            }

            // Early exit: billing counts were stored and either xerox_use_all is off or the device
            // is a confirmed QUBE with the override on. The total is saved as type 1 only for an
            // MFP.
            if (assetInfo && (!useAll || quBillOverride && isQube)) {
                billingCountedIds.add(Integer.valueOf(dev.internalId));
                if (isMFP) {
                    this.saveCount(dev.internalId, 1, totalMonoOverride, counters, stmt, "XEROX");
                }

                counters.clear();
                return isMFP;
            } else {
                // Counter walk. The switch picks indexes between 7 and 71, and the loop stops
                // after 72 reads or once an index of 72 or more is reached.
                n counterOid = new n(pageCountOid.j());
                counterOid.a(6L);
                int walkCount = 0;

                try {
                    res = snmp.get(counterOid);
                    if (res == null || !res.a().a(pageCountOid)) {
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception ignored) {
                            ;
                        }

                        res = snmp.get(counterOid);
                    }

                    if (res != null && res.a().a(pageCountOid)) {
                        long index;
                        do {
                            index = res.a().i();
                            int value = readVarbindInt(res);
                            switch ((int) index) {
                                case 7:
                                    dist8 = value;
                                    collKpc = true;
                                    break;
                                case 9:
                                    tempIndex = value;
                                    collKcc = true;
                                    break;
                                case 29:
                                    faxReceive2 = value;
                                    collDlp = true;
                                    break;
                                case 31:
                                    dlsCopy = value;
                                    collDlc = true;
                                    break;
                                case 33:
                                    chargeDebit = value;
                                    // Index 33 feeds both chargeDebit, which the split reduces,
                                    // and totalCopies, which is saved unchanged as type 33.
                                    totalCopies = value;
                                    collIdx = true;
                                    break;
                                case 34:
                                    monoRemaining = value;
                                    totalPrints = value;
                                    collTtl3 = true;
                                    break;
                                case 39:
                                    // The walk reads indexes in ascending order, so 9 and 31 are
                                    // seen before 39. If either was read, 39 is ignored and type
                                    // 72 is computed as their sum instead.
                                    if (!collKcc && !collDlc) {
                                        combinedCount = value;
                                    }
                                    break;
                                case 43:
                                    faxReceive = value;
                                    collFaxReceive = true;
                                    break;
                                case 44:
                                    printCopy = value;
                                    collPrintCopy = true;
                                    break;
                                case 47:
                                    printCopyFallback = value;
                                    collPrintCopyFallback = true;
                                    break;
                                case 71:
                                    dlsPrint = value;
                                    collDlsPrint = true;
                                    break;
                                default:
                                    break;
                            }

                            n lastOid = res.a();
                            res = snmp.get(lastOid);
                            if (res == null || !res.a().a(pageCountOid)) {
                                res = snmp.get(lastOid);
                            }
                        } while (++walkCount < 72 && index < 72L && res != null && res.a().a(pageCountOid));
                    }

                    // On this path the total is saved with label XLVAL whenever it is 0 or more;
                    // the early path uses XEROX.
                    if (isMFP && totalMonoOverride >= 0) {
                        this.saveCount(dev.internalId, 1, totalMonoOverride, counters, stmt, "XLVAL");
                    }

                    if (totalPrints > 0) {
                        this.saveCount(dev.internalId, 34, totalPrints, counters, stmt, "XERM");
                    }

                    if (totalCopies > 0) {
                        this.saveCount(dev.internalId, 33, totalCopies, counters, stmt, "XERM");
                    }

                    // The twelve tables are walked one by one, each for up to 27 reads or until
                    // index 27. A failure in one table is logged and the next table is still
                    // walked.
                    for (int oidIndex = 0; oidIndex < 12; ++oidIndex) {
                        n tableOid = pageOids[oidIndex];

                        try {
                            int subCount = 0;
                            res = snmp.get(tableOid);
                            if (res == null || !res.a().a(tableOid)) {
                                res = snmp.get(tableOid);
                            }

                            if (res != null && res.a().a(tableOid)) {
                                long subIndex;
                                do {
                                    subIndex = res.a().i();
                                    int subValue = readVarbindInt(res);
                                    switch ((int) subIndex) {
                                        case 3:
                                            // Only the first positive value across all tables is
                                            // kept for this sub-index.
                                            if (!collFax6 && subValue > 0) {
                                                total3 = subValue;
                                                collFax6 = true;
                                            }
                                            break;
                                        case 5:
                                            // Adds to the index-9 reading only when index 9 was
                                            // read. For example, 100 at index 9 plus table values
                                            // of 20 and 30 gives 150.
                                            if (collKcc) {
                                                tempIndex += subValue;
                                            }
                                            break;
                                        case 11:
                                            if (pr73 == null && subValue > 0) {
                                                pr73 = Integer.valueOf(subValue);
                                            }
                                            break;
                                        case 12:
                                            if (pr72 == null && subValue > 0) {
                                                pr72 = Integer.valueOf(subValue);
                                            }
                                            break;
                                        case 13:
                                            if (pr74 == null && subValue > 0) {
                                                pr74 = Integer.valueOf(subValue);
                                            }
                                            break;
                                        case 14:
                                            if (!collDlsPrint && subValue > 0) {
                                                dlsPrint = subValue;
                                                collDlsPrint = true;
                                            }
                                            break;
                                        case 23:
                                            if (pr91s2 == null && subValue > 0) {
                                                pr91s2 = Integer.valueOf(subValue);
                                            }
                                            break;
                                        case 25:
                                            if (!collDist8 && subValue > 0) {
                                                dist8x2 = subValue;
                                                collDist8 = true;
                                            }
                                            break;
                                        case 27:
                                            if (collDlc) {
                                                dlsCopy += subValue;
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    n lastSubOid = res.a();
                                    res = snmp.get(lastSubOid);
                                    if (res == null || !res.a().a(tableOid)) {
                                        res = snmp.get(lastSubOid);
                                    }
                                } while (++subCount < 27 && subIndex < 27L && res != null && res.a().a(tableOid));
                            }
                        } catch (Exception e) {
                            log.error("getCounts for " + dev.internalId, e);
                        }
                    }

                    // Index 44 takes precedence; index 47 fills in only when 44 was absent.
                    if (!collPrintCopy && collPrintCopyFallback) {
                        printCopy = printCopyFallback;
                        collPrintCopy = true;
                    }

                    billingCountedIds.add(Integer.valueOf(dev.internalId));
                    // Index 71 is used when read; otherwise the first positive sub-index 14 is
                    // used. The value is subtracted from monoRemaining, so it is excluded from the
                    // mono remainder.
                    if (dlsPrint > 0) {
                        this.saveCount(dev.internalId, 3010200, dlsPrint, counters, stmt, "XERF");
                        monoRemaining -= dlsPrint;
                    }

                    // When neither index 9 nor index 31 was read, the sum is -1 + -1 = -2 and
                    // nothing is stored.
                    if (combinedCount >= 0) {
                        this.saveCount(dev.internalId, 72, combinedCount, counters, stmt, "XERM");
                    } else if (tempIndex + dlsCopy >= 0) {
                        this.saveCount(dev.internalId, 72, tempIndex + dlsCopy, counters, stmt, "XERM");
                    }

                    if (pr72 != null) {
                        this.saveCount(dev.internalId, 143, pr72.intValue(), counters, stmt, "XERM");
                    }

                    if (pr73 != null) {
                        this.saveCount(dev.internalId, 141, pr73.intValue(), counters, stmt, "XERM");
                    }

                    if (pr74 != null) {
                        this.saveCount(dev.internalId, 140, pr74.intValue(), counters, stmt, "XERM");
                    }

                    int pageTotal;
                    // Sub-index 23 takes precedence. Otherwise the three readings are summed; for
                    // example, pr72 1000, pr73 200 and pr74 null give 1200.
                    if (pr91s2 != null) {
                        pageTotal = pr91s2.intValue();
                        this.saveCount(dev.internalId, 100200, pageTotal, counters, stmt, "XEROX");
                    } else {
                        pageTotal = 0;
                        if (pr72 != null) {
                            pageTotal = pr72.intValue();
                        }

                        if (pr73 != null) {
                            pageTotal += pr73.intValue();
                        }

                        if (pr74 != null) {
                            pageTotal += pr74.intValue();
                        }

                        if (pageTotal > 0) {
                            this.saveCount(dev.internalId, 100200, pageTotal, counters, stmt, "XEROX");
                        }
                    }

                    if (dist8x2 > 0) {
                        this.saveCount(dev.internalId, 55, dist8x2, counters, stmt, "XERM");
                    }

                    if (total3 > 0) {
                        this.saveCount(dev.internalId, 53, total3, counters, stmt, "XERM");
                    }

                    if (faxReceive > 0) {
                        this.saveCount(dev.internalId, 43, faxReceive, counters, stmt, "XERM");
                    }

                    if (printCopy > 0) {
                        this.saveCount(dev.internalId, 44, printCopy, counters, stmt, "XERM");
                    }

                    // On the first pass, insertCount writes the values without the stored map.
                    // Later passes go through saveCount with the stored map.
                    if (firstPass) {
                        // printCopy is taken out of monoRemaining and then out of dist8, else
                        // total3, else their sum. For example, with printCopy 2000: dist8 5000
                        // becomes 3000; dist8 1500 and total3 2500 leave total3 at 500; dist8 1500
                        // and total3 1000 leave dist8 at 500 and total3 at 0. When none of these
                        // applies, nothing changes.
                        if (collPrintCopy) {
                            this.insertCount(dev.internalId, 10300, printCopy, stmt, "Xerox");
                            monoRemaining -= printCopy;
                            if (collKpc || collFax6) {
                                if (dist8 > printCopy) {
                                    dist8 -= printCopy;
                                } else if (total3 > printCopy) {
                                    total3 -= printCopy;
                                } else if (dist8 + total3 > printCopy) {
                                    dist8 += total3 - printCopy;
                                    total3 = 0;
                                }
                            }
                        }

                        // The same scheme applies to faxReceive, taken out of chargeDebit and then
                        // out of faxReceive2, dist8x2, or their sum.
                        if (collFaxReceive) {
                            this.insertCount(dev.internalId, 30300, faxReceive, stmt, "Xerox");
                            chargeDebit -= faxReceive;
                            if (collDlp || collDist8) {
                                if (faxReceive2 > faxReceive) {
                                    faxReceive2 -= faxReceive;
                                } else if (dist8x2 > faxReceive) {
                                    dist8x2 -= faxReceive;
                                } else if (faxReceive2 + dist8x2 > faxReceive) {
                                    faxReceive2 += dist8x2 - faxReceive;
                                    dist8x2 = 0;
                                }
                            }
                        }

                        if (collKpc) {
                            this.insertCount(dev.internalId, 10200, dist8, stmt, "Xerox");
                            monoRemaining -= dist8;
                        }

                        if (collDlp) {
                            this.insertCount(dev.internalId, 30200, faxReceive2, stmt, "Xerox");
                            chargeDebit -= faxReceive2;
                        }

                        if (collFax6) {
                            this.insertCount(dev.internalId, 2010200, total3, stmt, "Xerox");
                            monoRemaining -= total3;
                        }

                        if (collDist8) {
                            this.insertCount(dev.internalId, 2030200, dist8x2, stmt, "Xerox");
                            chargeDebit -= dist8x2;
                        }

                        // For example, index 34 at 10000 minus dlsPrint 1000, printCopy 2000,
                        // dist8 3000 and total3 500 leaves 3500, which is stored as type 10101.
                        if (collTtl3 && monoRemaining > 0) {
                            this.insertCount(dev.internalId, 10101, monoRemaining, stmt, "Xerox");
                        }

                        if (collIdx && chargeDebit > 0) {
                            this.insertCount(dev.internalId, 30101, chargeDebit, stmt, "Xerox");
                        }
                    } else {
                        // On later passes, a reading missing this time is replaced by its stored
                        // value, so the subtraction and split below still apply.
                        if (!collPrintCopy && counters.containsKey(Integer.valueOf(10300))) {
                            printCopy = ((Integer) counters.get(Integer.valueOf(10300))).intValue();
                            collPrintCopy = true;
                        }

                        if (!collFaxReceive && counters.containsKey(Integer.valueOf(30300))) {
                            faxReceive = ((Integer) counters.get(Integer.valueOf(30300))).intValue();
                            collFaxReceive = true;
                        }

                        if (!collFax6 && counters.containsKey(Integer.valueOf(2010200))) {
                            total3 = ((Integer) counters.get(Integer.valueOf(2010200))).intValue();
                            collFax6 = true;
                        }

                        if (!collDist8 && counters.containsKey(Integer.valueOf(2030200))) {
                            dist8x2 = ((Integer) counters.get(Integer.valueOf(2030200))).intValue();
                            collDist8 = true;
                        }

                        // The same split as on the first pass, recorded through saveCount against
                        // the stored map.
                        if (collPrintCopy) {
                            this.saveCount(dev.internalId, 10300, printCopy, counters, stmt, "XEROX");
                            monoRemaining -= printCopy;
                            if (collKpc || collFax6) {
                                if (dist8 > printCopy) {
                                    dist8 -= printCopy;
                                } else if (total3 > printCopy) {
                                    total3 -= printCopy;
                                } else if (dist8 + total3 > printCopy) {
                                    dist8 += total3 - printCopy;
                                    total3 = 0;
                                }
                            }
                        }

                        if (collFaxReceive) {
                            this.saveCount(dev.internalId, 30300, faxReceive, counters, stmt, "XEROX");
                            chargeDebit -= faxReceive;
                            if (collDlp || collDist8) {
                                if (faxReceive2 > faxReceive) {
                                    faxReceive2 -= faxReceive;
                                } else if (dist8x2 > faxReceive) {
                                    dist8x2 -= faxReceive;
                                } else if (faxReceive2 + dist8x2 > faxReceive) {
                                    faxReceive2 += dist8x2 - faxReceive;
                                    dist8x2 = 0;
                                }
                            }
                        }

                        if (collKpc) {
                            this.saveCount(dev.internalId, 10200, dist8, counters, stmt, "XEROX");
                            monoRemaining -= dist8;
                        }

                        if (collDlp) {
                            this.saveCount(dev.internalId, 30200, faxReceive2, counters, stmt, "XEROX");
                            chargeDebit -= faxReceive2;
                        }

                        if (collFax6) {
                            this.saveCount(dev.internalId, 2010200, total3, counters, stmt, "XEROX");
                            monoRemaining -= total3;
                        }

                        if (collDist8) {
                            this.saveCount(dev.internalId, 2030200, dist8x2, counters, stmt, "XEROX");
                            chargeDebit -= dist8x2;
                        }

                        if (collTtl3 && monoRemaining > 0) {
                            this.saveCount(dev.internalId, 10101, monoRemaining, counters, stmt, "XEROX");
                        }

                        if (collIdx && chargeDebit > 0) {
                            this.saveCount(dev.internalId, 30101, chargeDebit, counters, stmt, "XEROX");
                        }
                    }
                } catch (Exception e) {
                    log.error("getCounts for " + dev.internalId, e);
                }

                // Whatever the table stage did, the result depends only on whether the total
                // readings marked the device as MFP.
                return isMFP;
            }
        } catch (Exception e) {
            log.error("getCounts for " + dev.internalId, e);
        } finally {
            // Runs on every exit, including both returns, so no stored counts remain in the map
            // after the call.
            counters.clear();
        }

        return isMFP;
    }

    /**
     * Adds fixed offsets to counterBase. With 4000000 the three types are 4015200, 4035200 and
     * 4030200; with 1000000 they are 1015200, 1035200 and 1030200. Each value is stored only when
     * strictly above threshold, labelled XQube for a QUBE device and XBill otherwise.
     */
    private void storeBillingCounts(int device, int counterBase, HashMap cntA, Statement stmt, boolean isQube, int preDivE, int preCopyE, int preScanE) {
        if (preDivE > threshold) {
            this.saveCount(device, counterBase + 3200 + 12000, preDivE, cntA, stmt, isQube ? "XQube" : "XBill");
        }

        if (preCopyE > threshold) {
            this.saveCount(device, counterBase + 5200 + 30000, preCopyE, cntA, stmt, isQube ? "XQube" : "XBill");
        }

        if (preScanE > threshold) {
            this.saveCount(device, counterBase + 200 + 30000, preScanE, cntA, stmt, isQube ? "XQube" : "XBill");
        }

    }

    /**
     * Each code is looked up in offsetMap to get its counter type; callers pass only keys 80 to 85
     * and 90 to 92. Values of 0 or more are stored with label XERT, so unread -1 entries are
     * skipped.
     */
    private void storeMappedCounts(int device, HashMap cntA, Statement stmt, int code1, int code2, int code3, int val1, int val2, int val3) {
        if (val1 >= 0) {
            this.saveCount(device, (Integer) offsetMap.get(Integer.valueOf(code1)), val1, cntA, stmt, "XERT");
        }

        if (val2 >= 0) {
            this.saveCount(device, (Integer) offsetMap.get(Integer.valueOf(code2)), val2, cntA, stmt, "XERT");
        }

        if (val3 >= 0) {
            this.saveCount(device, (Integer) offsetMap.get(Integer.valueOf(code3)), val3, cntA, stmt, "XERT");
        }

    }

    // Always stores under the offset for counter type 80, whatever code is passed.
    private void storeDefaultCount(int device, HashMap cntA, Statement stmt, int code, int val) {
        // Stricter than storeMappedCounts: the value must be above threshold, not merely 0 or
        // more.
        if (val > threshold) {
            this.saveCount(device, (Integer) offsetMap.get(Integer.valueOf(80)), val, cntA, stmt, "XERT");
        }

    }
}
