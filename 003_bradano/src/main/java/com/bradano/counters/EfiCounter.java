/*
 * Walks an EFI counter table for one device and saves the counter types it recognises under the
 * "EFI" tag. Each entry's type comes from its name, and each positive count is mapped to a fixed
 * count type. Old counts are loaded once before the walk and passed to every save. The method
 * returns true even when nothing was found or an error occurred.
 */
package com.bradano.counters;

import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public class EfiCounter extends BaseCounter {
    /**
     * The array form of the table root. Both efiRoot and the first request are built from it.
     */
    private final long[] efiOid = new long[]{1L, 3L, 6L, 1L, 4L, 1L, 2136L, 1L, 100L, 2L, 2L, 1L, 19L};
    private static final Logger log = LoggerFactory.getLogger(EfiCounter.class);

    public EfiCounter(LicenceManager inLicenceManager) {
        super(inLicenceManager);
    }

    @Override
    public final boolean collectDefaultCounts(MonitorDevice device, Statement stmt, SnmpSession snmpSession) {
        HashMap<Integer, Integer> oldCounts = loadCountsByType(device, stmt);
        n efiRoot = new n(efiOid);

        try {
            W varbind = snmpSession.get(new n(efiOid));
            // The first reply must pass the a(efiRoot) check; otherwise the walk is skipped and
            // nothing is saved.
            if (varbind != null && varbind.a().a(efiRoot)) {
                long typeId;
                do {
                    typeId = varbind.a().i();
                    if (typeId == 0L) {
                        // fall back to the counter type held inside the OID
                        long[] partIds = varbind.a().j();
                        // The length check guards the read at index 13. When the array is shorter,
                        // typeId stays 0 and the entry is ignored.
                        if (partIds.length >= 15) {
                            typeId = partIds[13];
                        }
                    }

                    int count = readVarbindInt(varbind);
                    // Entries with zero counts or unknown types are skipped. Only types 3, 5, 11
                    // and 12 lead to a save.
                    if (typeId > 0L && count > 0) {
                        switch((int)typeId) {
                        case 3:
                            saveCount(device.internalId, 2030200, count, oldCounts, stmt, "EFI");
                            break;
                        case 5:
                            saveCount(device.internalId, 2010200, count, oldCounts, stmt, "EFI");
                            break;
                        case 11:
                            saveCount(device.internalId, 30200, count, oldCounts, stmt, "EFI");
                            break;
                        case 12:
                            saveCount(device.internalId, 10200, count, oldCounts, stmt, "EFI");
                        }
                    }

                    // The next request continues from this entry's name. The loop ends once a type
                    // above 11 has been handled, so a type-12 entry is saved and is the last one
                    // read.
                    varbind = snmpSession.get(varbind.a());
                } while (typeId <= 11L && varbind != null && varbind.a().a(efiRoot));
            }
        } catch (Exception e) {
            // Counts saved before the error remain stored, and true is still returned.
            log.error("getCounts for " + device.internalId, e);
        }

        oldCounts.clear();
        return true;
    }
}
