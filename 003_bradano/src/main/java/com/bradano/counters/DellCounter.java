/*
 * Records a Dell printer's page counters for one device. It saves the lifetime page count first,
 * then tries two layouts of per-colour counter tables. collectXeroxCounts is tried first and its
 * results are tagged "DEX". collectLexmarkCounts runs only when the first walk yields nothing, and
 * its results are tagged "DEL". All saves share one map of old counts, which is loaded once from
 * the statement before anything is written.
 */
package com.bradano.counters;

import java.sql.Statement;
import java.util.HashMap;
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

public class DellCounter extends BaseCounter {
    /**
     * Root of the table walked by collectXeroxCounts. countOid.a() fixes baseLen, which is both
     * the index of the code read from each returned name and, plus one, the a() value that a
     * returned name must have to stay in the loop.
     */
    private static final n countOid = new n("1.3.6.1.4.1.253.8.53.13.2.1.6.1.20");
    private static final Logger log = LoggerFactory.getLogger(DellCounter.class);

    public DellCounter(LicenceManager inLicenceManager) {
        super(inLicenceManager);
    }

    @Override
    public final boolean collectDefaultCounts(MonitorDevice device, Statement stmt, SnmpSession snmpSession) {
        int lifetime = MonitorUtils.getLifetimePageCount(device, snmpSession);
        // A negative lifetime count returns false before any row is saved or either table is
        // walked, so the caller can tell this device yielded nothing.
        if (lifetime < 0) {
            return false;
        }

        // Loaded once and reused by every saveCount call below, including the lifetime save under
        // count type 1.
        HashMap<Integer, Integer> oldCounts = loadCountsByType(device, stmt);
        saveCount(device.internalId, 1, lifetime, oldCounts, stmt, "Dell");

        String prefix = "DEX";
        HashMap<Integer, Integer> counts = collectXeroxCounts(device, snmpSession);
        if (counts.isEmpty()) {
            prefix = "DEL";
            counts = collectLexmarkCounts(device, snmpSession);
        }

        if (!counts.isEmpty()) {
            if (MonitorUtils.debugLevel > 2) {
                // A TreeMap copy is made so that the debug line lists the count types in sorted
                // order.
                log.info("Dell ID {} base_oid = {} counts = {}", device.internalId, prefix, new TreeMap(counts));
            }

            for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
                int countType = entry.getKey();
                int pages = entry.getValue();
                saveCount(device.internalId, countType, pages, oldCounts, stmt, prefix);
            }
        }

        return true;
    }

    private static HashMap<Integer, Integer> collectXeroxCounts(MonitorDevice device, SnmpSession snmpSession) {
        HashMap<Integer, Integer> counts = new HashMap<>();

        try {
            int code = 0;
            int iterations = 0;
            W varbind = snmpSession.get(countOid);
            int baseLen = countOid.a();

            // walk only the direct children of the counter table, stopping after code 34
            for(int limit = baseLen + 1; code < 34 && ++iterations < 50 && varbind != null && varbind.a().a(countOid) && varbind.a().a() == limit; varbind = snmpSession.get(varbind.a())) {
                // The loop tests code < 34 only after a row is handled. The row whose code is 34
                // is therefore stored before the walk stops. At most 49 rows are read, because of
                // ++iterations < 50.
                code = (int)varbind.a().b(baseLen);
                int pages = readVarbindInt(varbind);
                // Rows with zero or negative values are skipped, as is any code other than 33 or
                // 34. A repeated code overwrites the earlier value in counts.
                if (pages > 0) {
                    switch(code) {
                    case 34:
                        counts.put(10200, pages);
                        break;
                    case 33:
                        counts.put(30200, pages);
                    }
                }
            }
        } catch (Exception e) {
            // A failure partway through returns whatever was gathered. If that is not empty,
            // collectDefaultCounts will not try the Lexmark layout.
            log.error("Error checking for Xerox-style counts for Dell device {}", device.internalId, e);
        }

        return counts;
    }

    private static HashMap<Integer, Integer> collectLexmarkCounts(MonitorDevice device, SnmpSession snmpSession) {
        HashMap<Integer, Integer> counts = new HashMap<>();

        // The prefixes are tried in order. The second is walked only when the first left counts
        // empty, because of the break below.
        for (String prefix : new String[]{"1.3.6.1.4.1.674.10898.100.", "1.3.6.1.4.1.641."}) {
            n colOid = new n(prefix + "6.4.2.1.1.2");
            n idOid = new n(prefix + "6.4.2.1.1.3");
            n totalOid = new n(prefix + "6.4.2.1.1.4");
            int iterations = 0;
            int lastDescriptor = 0;

            try {
                W[] values;
                // The three columns are read in lockstep, each request continuing from the names
                // returned for the previous row. The walk stops after a row whose descriptor
                // exceeds 4, after 99 rows, or when any column fails its a(...) check against its
                // root.
                for (values = snmpSession.getNextValues(new n[]{colOid, idOid, totalOid}); lastDescriptor <= 4 && ++iterations < 100 && values != null && values.length == 3 && values[0].a().a(colOid) && values[1].a().a(idOid) && values[2].a().a(totalOid); values = snmpSession.getNextValues(new n[]{values[0].a(), values[1].a(), values[2].a()})) {
                    lastDescriptor = readVarbindInt(values[0]);
                    int colorType = readVarbindInt(values[1]);
                    int pages = readVarbindInt(values[2]);
                    // For example, a row with descriptor 3, colour type 4 and 5000 pages gives
                    // counts {10200=5000}. Rows with other colour types are read but not kept.
                    if (colorType == 4) {
                        if (lastDescriptor == 3) {
                            counts.put(10200, pages);
                        } else if (lastDescriptor == 4) {
                            counts.put(30200, pages);
                        }
                    }
                }
            } catch (Exception e) {
                // An error on the first prefix leaves counts empty, so the second prefix is still
                // tried.
                log.error("Error checking for Lexmark-style counts at {} for Dell device {}", prefix, device.internalId, e);
            }

            if (!counts.isEmpty()) {
                break;
            }
        }

        return counts;
    }
}
