/*
 * Records Fujifilm page counters for one device. It saves the lifetime count first, then walks a
 * two-column table in which each row pairs a count with its counter kind, and saves the mapped
 * kinds as "FUJI2". An older single-column table tagged "FUJIB" is read only when the first table
 * yields nothing and the device has never stored a FUJI2 row. A negative lifetime stops the method
 * with false; otherwise it returns true.
 */
package com.bradano.counters;

import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;
import lombok.SneakyThrows;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public class FujifilmCounter extends BaseCounter {
    private static final Logger log = LoggerFactory.getLogger(FujifilmCounter.class);

    public FujifilmCounter(LicenceManager inLicenceManager) {
        super(inLicenceManager);
    }

    @Override
    @SneakyThrows
    public final boolean collectDefaultCounts(MonitorDevice device, Statement stmt, SnmpSession snmpSession) {
        // Old counts are loaded before the lifetime check, so they are read even when the method
        // then returns false.
        HashMap oldCounts = loadCountsByType(device, stmt);
        int lifetime = MonitorUtils.getLifetimePageCount(device, snmpSession);
        if (lifetime < 0) {
            return false;
        }

        saveCount(device.internalId, 1, lifetime, oldCounts, stmt, "FUJIFILM");
        HashMap<Integer, Integer> xeroxCounts = new HashMap(10);

        n xeroxOid = new n("1.3.6.1.4.1.297.1.111.1.42.1.1");
        int xeroxLen = xeroxOid.a();
        int xeroxLimit = xeroxLen + 1;
        int iterations = 0;
        int code = 0;
        // Maps each row number to its column-2 count, waiting for the matching column-3 kind.
        HashMap xeroxKeys = new HashMap(10);

        // column 2 holds the count of a row, column 3 the counter kind it belongs to
        for(W varbind = snmpSession.get(xeroxOid); varbind != null && ++iterations < 100 && code <= 3 && varbind.a().a(xeroxOid) && varbind.a().a() > xeroxLimit; varbind = snmpSession.get(varbind.a())) {
            // The column comes from index xeroxLen of the name and the row from index xeroxLimit.
            // The walk stops after the first entry whose column exceeds 3, or after 99 entries.
            code = (int)varbind.a().b(xeroxLen);
            int rec = (int)varbind.a().b(xeroxLimit);
            if (code == 2) {
                xeroxKeys.put(rec, readVarbindInt(varbind));
            } else if (code == 3 && (Integer)xeroxKeys.getOrDefault(rec, 0) > 0) {
                xeroxCounts.put(readVarbindInt(varbind), (Integer)xeroxKeys.getOrDefault(rec, 0));
            }
        }

        if (MonitorUtils.debugLevel > 2) {
            log.info("Fujifilm ID {} v2Counts={}", device.internalId, xeroxCounts);
        }

        if (!xeroxCounts.isEmpty()) {
            // Kinds 9, 10 and 11 take priority. When any of them is present, kinds 1, 2 and 4 are
            // ignored entirely.
            if (!xeroxCounts.containsKey(9) && !xeroxCounts.containsKey(10) && !xeroxCounts.containsKey(11)) {
                if (xeroxCounts.containsKey(1)) {
                    saveCount(device.internalId, 30200, xeroxCounts.get(1), oldCounts, stmt, "FUJI2");
                }

                if (xeroxCounts.containsKey(2)) {
                    saveCount(device.internalId, 10200, xeroxCounts.get(2), oldCounts, stmt, "FUJI2");
                }

                if (xeroxCounts.containsKey(4)) {
                    saveCount(device.internalId, 5530252, xeroxCounts.get(4), oldCounts, stmt, "FUJI2");
                }
            } else {
                if (xeroxCounts.containsKey(9)) {
                    saveCount(device.internalId, 2010200, xeroxCounts.get(9), oldCounts, stmt, "FUJI2");
                }

                if (xeroxCounts.containsKey(10)) {
                    saveCount(device.internalId, 10200, xeroxCounts.get(10), oldCounts, stmt, "FUJI2");
                }

                if (xeroxCounts.containsKey(11)) {
                    saveCount(device.internalId, 3010200, xeroxCounts.get(11), oldCounts, stmt, "FUJI2");
                }
            }
        } else if (!stmt.executeQuery("SELECT 1 FROM current_counts WHERE internal_id=" + device.internalId + " AND base_oid='FUJI2' FETCH FIRST 1 ROWS ONLY").next()) {
            // This query runs on the statement without a catch. Any SQLException leaves the method
            // unchecked through @SneakyThrows.
            int iterationsB = 0;
            int type = 0;
            n oidB = new n("1.3.6.1.4.1.297.1.111.1.41.1.1.2");
            W varbind = snmpSession.get(oidB);

            // At most 9 entries are read. The walk ends after an entry whose type is 6 or more,
            // and only types 1 and 2 with positive pages are saved.
            while(varbind != null && ++iterationsB < 10 && type < 6 && varbind.a().a(oidB) && varbind.a().a() == oidB.a() + 1) {
                type = (int)varbind.a().i();
                int pages = readVarbindInt(varbind);
                if (pages > 0) {
                    switch(type) {
                    case 1:
                        saveCount(device.internalId, 30200, pages, oldCounts, stmt, "FUJIB");
                        break;
                    case 2:
                        saveCount(device.internalId, 10200, pages, oldCounts, stmt, "FUJIB");
                    }
                }

                varbind = snmpSession.get(varbind.a());
            }
        }

        // True is returned even when neither table produced a count, as long as the lifetime count
        // was saved.
        return true;
    }
}
