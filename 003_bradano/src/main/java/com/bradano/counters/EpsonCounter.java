/*
 * Collects Epson page and sheet counts for one device. Per-paper-size pages from a three-column
 * table are split into mono and colour and saved as "EPSB". If that table yields nothing and the
 * device has never had an EPSB row, two single legacy values are tried instead and saved as
 * "EPSI". Sheet and duplex totals are then read separately and saved as "EPSS". Old counts and the
 * EPSB flag come from one query that must run before any save. The return value reports only
 * whether page counts were saved.
 */
package com.bradano.counters;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public class EpsonCounter extends BaseCounter {
    /**
     * The paper name, total pages and colour pages are read as three columns walked together. Mono
     * pages are derived from the last two.
     */
    private final n paperNameOid = new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 1248L, 1L, 2L, 2L, 6L, 1L, 1L, 2L, 1L});
    private final n monoPagesOid = new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 1248L, 1L, 2L, 2L, 6L, 1L, 1L, 4L, 1L});
    private final n colourPagesOid = new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 1248L, 1L, 2L, 2L, 6L, 1L, 1L, 5L, 1L});
    /**
     * Filled in the static block with uppercase keys. Lookups uppercase the device's paper name to
     * match.
     */
    private static final Map<String, Integer> paperSizeCodes = new HashMap();
    private final n legacyMonoOid = new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 1248L, 1L, 2L, 2L, 27L, 1L, 1L, 3L, 1L});
    private final n legacyColourOid = new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 1248L, 1L, 2L, 2L, 27L, 1L, 1L, 4L, 1L});
    /**
     * The sheet totals and duplex sheet totals are each read by a short walk that takes at most
     * two values.
     */
    private final n sheetsOid = new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 1248L, 1L, 4L, 2L, 6L, 1L, 1L, 4L, 3L});
    private final n duplexSheetsOid = new n(new long[]{1L, 3L, 6L, 1L, 4L, 1L, 1248L, 1L, 4L, 2L, 6L, 1L, 1L, 7L, 3L});
    private static final Logger log;

    public EpsonCounter(LicenceManager inLicenceManager) {
        super(inLicenceManager);
    }

    @Override
    public final boolean collectDefaultCounts(MonitorDevice device, Statement stmt, SnmpSession snmpSession) {
        boolean found = false;
        boolean hasEPSB = false;
        // These are loaded by a direct query rather than loadCountsByType, because the same pass
        // also notes whether any stored row carries the EPSB tag.
        HashMap oldCounts = new HashMap();

        try {
            ResultSet rs = stmt.executeQuery("SELECT count_type,count_value,base_oid FROM current_counts WHERE internal_id=" + device.internalId);

            while(rs.next()) {
                oldCounts.put(rs.getInt(1), rs.getInt(2));
                if ("EPSB".equals(rs.getString(3))) {
                    hasEPSB = true;
                }
            }
        } catch (Exception e) {
            // If the query fails, the method continues with empty oldCounts and with hasEPSB
            // false.
            log.error("getCounts for " + device.internalId, e);
        }

        HashMap<Integer, Integer> counts = new HashMap<>();

        try {
            W[] values;
            int iterations = 0;
            // per paper size: total pages and colour pages, mono is the difference
            for(values = snmpSession.getNextValues(new n[]{this.paperNameOid, this.monoPagesOid, this.colourPagesOid}); ++iterations < 100 && values != null && values.length == 3 && values[0].a().a(this.paperNameOid) && values[1].a().a(this.monoPagesOid) && values[2].a().a(this.colourPagesOid); values = snmpSession.getNextValues(new n[]{values[0].a(), values[1].a(), values[2].a()})) {
                String papername = values[0].b().toString().toUpperCase();
                // 102 is the size used for any paper name missing from paperSizeCodes.
                int size = 102;
                if (paperSizeCodes.containsKey(papername)) {
                    size = paperSizeCodes.get(papername);
                }

                int totalPages = readVarbindInt(values[1]);
                int colour = readVarbindInt(values[2]);
                // For example, "A4/LETTER" with total 500 and colour 120 gives mono 380 under
                // 10026 and colour 120 under 30026. An unknown name would use 10102 and 30102
                // instead.
                int mono = totalPages - colour;
                log.trace("Epson ID " + device.internalId + ": " + papername + " => " + size + ", mono = " + mono + ", colour = " + colour);
                if (mono > 0) {
                    // merge adds values together when several names share a size code. "A4" and
                    // "A4/LETTER" both map to 26, so their pages are summed into one entry.
                    counts.merge(10000 + size, mono, Integer::sum);
                }

                if (colour > 0) {
                    counts.merge(30000 + size, colour, Integer::sum);
                }
            }

            if (!counts.isEmpty()) {
                found = true;

                for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
                    int key = entry.getKey();
                    int value = entry.getValue();
                    if (value > 0) {
                        saveCount(device.internalId, key, value, oldCounts, stmt, "EPSB");
                    }
                }
            }

            // The legacy values are skipped once EPSB rows exist, so a device that has reported
            // per-size counts is not switched back to the EPSI tag. A failed per-size walk alone
            // does not trigger that switch.
            if (!found && !hasEPSB) {
                W varbind = snmpSession.get(this.legacyMonoOid);
                if (varbind != null && varbind.a().a(this.legacyMonoOid)) {
                    int mono = readVarbindInt(varbind);
                    if (mono > 0) {
                        saveCount(device.internalId, 10200, mono, oldCounts, stmt, "EPSI");
                        found = true;
                    }
                }

                varbind = snmpSession.get(this.legacyColourOid);
                if (varbind != null && varbind.a().a(this.legacyColourOid)) {
                    int colour = readVarbindInt(varbind);
                    if (colour > 0) {
                        saveCount(device.internalId, 30200, colour, oldCounts, stmt, "EPSI");
                        found = true;
                    }
                }
            }

            int sheets = 0;
            W varbind = snmpSession.get(this.sheetsOid);
            iterations = 0;

            do {
                ++iterations;
                // The break happens on the third pass, so at most two values are summed.
                if (iterations >= 3) {
                    break;
                }

                if (varbind == null || !varbind.a().a(this.sheetsOid)) {
                    break;
                }

                int count = readVarbindInt(varbind);
                if (count > 0) {
                    sheets += count;
                }

                varbind = snmpSession.get(varbind.a());
            } while (true);

            int duplexSheets = 0;
            varbind = snmpSession.get(this.duplexSheetsOid);
            iterations = 0;

            while(true) {
                ++iterations;
                if (iterations >= 3) {
                    break;
                }

                if (varbind == null || !varbind.a().a(this.duplexSheetsOid)) {
                    break;
                }

                int count = readVarbindInt(varbind);
                if (count > 0) {
                    duplexSheets += count;
                }

                varbind = snmpSession.get(varbind.a());
            }

            if (sheets > 0) {
                // For example, 1000 sheets with 300 duplex sheets saves 700 under 90200. The
                // duplex count is saved separately.
                saveCount(device.internalId, 90200, sheets - duplexSheets, oldCounts, stmt, "EPSS");
            }

            if (duplexSheets > 0) {
                saveCount(device.internalId, 100200, duplexSheets, oldCounts, stmt, "EPSS");
            }
        } catch (Exception e) {
            log.error("getCounts for " + device.internalId, e);
        }

        counts.clear();
        oldCounts.clear();
        // Sheet counts alone never make this true.
        return found;
    }

    static {
        // Several names share a code, for example "A3/LEGAL", "A3/LEDGER" and "A3" all map to 27.
        paperSizeCodes.put("ALL SIZE", 200);
        paperSizeCodes.put("A3/LEGAL", 27);
        paperSizeCodes.put("A3/LEDGER", 27);
        paperSizeCodes.put("A4/LETTER", 26);
        paperSizeCodes.put("A5", 25);
        paperSizeCodes.put("A6/HAGAKI", 24);
        paperSizeCodes.put("B4/LEGAL", 127);
        paperSizeCodes.put("B4", 46);
        paperSizeCodes.put("B5", 45);
        paperSizeCodes.put("INTERNATIONAL B5", 32);
        paperSizeCodes.put("ENVELOPE", 312);
        paperSizeCodes.put("A4", 26);
        paperSizeCodes.put("A6", 24);
        paperSizeCodes.put("A3", 27);
        paperSizeCodes.put("A3 WIDE", 31);
        paperSizeCodes.put("HAGAKI", 71);
        paperSizeCodes.put("US B", 6);
        paperSizeCodes.put("#10", 81);
        paperSizeCodes.put("DL", 90);
        paperSizeCodes.put("C6", 14);
        paperSizeCodes.put("C4", 346);
        paperSizeCodes.put("LETTER", 2);
        paperSizeCodes.put("8.5X13IN", 10);
        paperSizeCodes.put("LEGAL", 3);
        paperSizeCodes.put("EXECUTIVE", 1);
        paperSizeCodes.put("8K 270 X 390 MM", 19);
        paperSizeCodes.put("B6", 352);
        paperSizeCodes.put("CUSTOM", 101);
        // This is assigned in the static block after the map is filled, since the field is
        // declared without an initialiser.
        log = LoggerFactory.getLogger(EpsonCounter.class);
    }
}
