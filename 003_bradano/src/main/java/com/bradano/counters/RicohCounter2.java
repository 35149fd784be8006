/*
 * Reads a three-column table row by row with getNextValues. When isAllCountCodesStale reports the
 * codes stale and at least one row was read, it replaces the device's all_count_ids and
 * all_count_codes rows with one id row and one saved count per row. Each request carries the last
 * returned entries of all three columns. A row is accepted only if every column is still inside
 * its table and reports the same i() as the first column. Rows are collected into a TreeMap keyed
 * by id before any database work, so a walk that reads nothing leaves existing rows untouched.
 */
package com.bradano.counters;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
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

public class RicohCounter2 extends BaseCounter {

    private static final long[] idColumnOid = new long[] { 1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 19, 5, 1, 2 };
    private static final long[] valueColumnOid = new long[] { 1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 19, 5, 1, 5 };
    private static final long[] labelColumnOid = new long[] { 1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 19, 5, 1, 9 };

    /**
     * The loop tests varbinds[0] against columnOids[0] and each later column against its own entry
     * here. The positions read below therefore depend on this array's order.
     */
    private static final n[] columnOids = new n[] {
            new n(idColumnOid),
            new n(valueColumnOid),
            new n(labelColumnOid)
    };
    private static final int columnCount = columnOids.length;

    private static final Logger log = LoggerFactory.getLogger(RicohCounter2.class);

    public RicohCounter2(final LicenceManager licenceManager) {
        super(licenceManager);
    }

    @Override
    public final boolean collectDefaultCounts(final MonitorDevice device, final Statement statement,
            final SnmpSession snmpSession) {
        if (!isAllCountCodesStale(device.internalId, statement)) {
            return true;
        }
        collectRicohCounts(device, statement, snmpSession);
        return true;
    }

    private boolean collectRicohCounts(final MonitorDevice device, final Statement statement,
            final SnmpSession snmpSession) {
        final Map counts = new TreeMap();

        // A copy is used because requestOids is overwritten after every row, while columnOids
        // stays fixed for the membership checks.
        final var requestOids = Arrays.copyOf(columnOids, columnCount);

        // Start at the first row
        W[] varbinds = snmpSession.getNextValues(requestOids);

        // iterations starts at 1 and the test is < 999, so at most 998 rows are read. The walk
        // also ends on a null or short result, or when the first column leaves its table.
        int iterations = 1;
        while ((iterations < 999) && (varbinds != null) && (varbinds.length == columnCount) && varbinds[0].a().a(columnOids[0])) {
            final var row = varbinds[0].a().i();
            var areMoreRows = true;

            // Check that all values are for the same row
            for (int column = 1; (column < columnCount) && areMoreRows; column++) {
                // A mismatch in any column ends the whole walk instead of skipping that row.
                if (!varbinds[column].a().a(columnOids[column])) {
                    areMoreRows = false;
                } else if (varbinds[column].a().i() != row) {
                    areMoreRows = false;
                }
            }

            if (areMoreRows) {
                final var countId = readVarbindInt(varbinds[0]); // column 1 = row id
                final var label = MonitorUtils.snmpOctetToString(varbinds[1]); // column 2 = label
                final var count = readVarbindInt(varbinds[2]); // column 3 = value
                // A repeated countId replaces the earlier entry, so the last row read for an id
                // wins.
                counts.put(countId, new CountEntry2(label, count));

                // Copy the oids for the next walk
                for (int j = 0; j < columnCount; j++) {
                    // Each column continues from its own last entry, which keeps the three
                    // requests on the same row.
                    requestOids[j] = varbinds[j].a();
                }
                varbinds = snmpSession.getNextValues(requestOids);
                iterations++;
            } else {
                // The warning is logged only when debugLevel is above zero. Rows gathered before
                // the break are still stored.
                if (MonitorUtils.debugLevel > 0) {
                    log.warn("Error reading Ricoh count table at row {} for device {}", row, device.internalId);
                }
                break;
            }
        }

        if (!counts.isEmpty()) {
            try {
                // Both deletes run only after at least one row was read. A delete failure is
                // logged and the inserts still go ahead.
                statement.executeUpdate("DELETE FROM all_count_ids WHERE internal_id = " + device.internalId);
                statement.executeUpdate("DELETE FROM all_count_codes WHERE internal_id = " + device.internalId);
            } catch (final SQLException se) {
                log.warn("Error deleting from all_count tables for device {}", device.internalId, se);
            }

            final var countDate = LicenceManager.currentTimestamp();
            final var itea = counts.entrySet().iterator();
            while (itea.hasNext()) {
                final Map.Entry e = (Map.Entry) itea.next();
                try {
                    // Each row has its own try, so a failing id insert or count save is logged and
                    // the remaining rows are still written.
                    try (var insert = statement.getConnection().prepareStatement(
                            "INSERT INTO all_count_ids(internal_id,count_type,description) VALUES ("
                                    + device.internalId + "," + e.getKey() + ",?)")) {
                        insert.setString(1, ((CountEntry2) e.getValue()).label);
                        insert.executeUpdate();
                    }
                    saveAllCount(device.internalId, countDate, (int) ((CountEntry2) e.getValue()).value,
                            (int) ((Integer) e.getKey()).intValue(), statement);
                } catch (final SQLException se) {
                    log.warn("DB Error storing raw count {} for device {}", e.getValue(), device.internalId, se);
                }
            }
        }
        // Returns true exactly when rows were read, whether or not the writes succeeded;
        // collectDefaultCounts ignores this result and returns true.
        if (!counts.isEmpty()) {
            return true;
        }
        return false;
    }
}
