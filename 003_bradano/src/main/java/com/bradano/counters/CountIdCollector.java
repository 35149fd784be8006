/*
 * Rebuilds a device's all_count_ids rows and saves counts read over SNMP, but only when
 * isAllCountCodesStale reports the stored codes as stale. collect first deletes the device's id
 * rows. walkCountIds then gathers count ids and values from two table columns into a TreeMap keyed
 * by count id. When that map has entries, insertCountCodes adds an id row for each column entry
 * and every map entry is saved through saveAllCount. When both walks found nothing,
 * insertDescribedCounts and collectDescribedCounts read a described table instead. insertMissing
 * runs last and adds the countsSaved entries that no walk produced.
 */
package com.bradano.counters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import com.bradano.LogUtil;
import com.bradano.XmlUtil;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public final class CountIdCollector extends BaseCounter {

    private static final long[] oidCountIds = new long[] { 1, 3, 6, 1, 4, 1, 1602, 1, 11, 1, 3, 1, 4 };
    private static final long[] oidCountCodes = new long[] { 1, 3, 6, 1, 4, 1, 1602, 1, 11, 1, 4, 1, 4 };
    /**
     * In the fallback path, idColumnOid is walked for descriptions and nameColumnOid for values.
     */
    private static final n idColumnOid =
            new n(new long[] { 1, 3, 6, 1, 4, 1, 1602, 1, 11, 2, 1, 1, 2 });
    private static final n nameColumnOid =
            new n(new long[] { 1, 3, 6, 1, 4, 1, 1602, 1, 11, 2, 1, 1, 3 });

    public CountIdCollector(final LicenceManager licenceManager) {
        super(licenceManager);
    }

    public final boolean collect(final MonitorDevice device, final Statement statement, final SnmpSession snmpSession,
            final Map countsSaved) {
        // When the codes are not stale the device is left untouched, and true is returned, the
        // same result as a successful rebuild.
        if (!isAllCountCodesStale(device.internalId, statement)) {
            return true;
        }
        try {
            // The delete runs before any walk. If a later step throws out of this block, the
            // device is left without id rows and collect returns false.
            statement.executeUpdate("DELETE FROM all_count_ids WHERE internal_id=" + device.internalId);
            final Map found = new TreeMap();
            // Both walks share found, and an id already present is not overwritten. A count id
            // reported by both columns therefore keeps the value read from oidCountIds.
            walkCountIds(snmpSession, oidCountIds, found);
            walkCountIds(snmpSession, oidCountCodes, found);
            if (!found.isEmpty()) {
                // oidCountIds is inserted first and insertCountCodes skips ids already stored. An
                // id seen in both columns gets one row, carrying the trailing " *" marker from
                // oidCountIds.
                insertCountCodes(device, statement, snmpSession, oidCountIds);
                insertCountCodes(device, statement, snmpSession, oidCountCodes);
                // One timestamp is taken and used for every count saved in this pass.
                final var countDate = LicenceManager.currentTimestamp();
                final var itea = found.entrySet().iterator();
                while (itea.hasNext()) {
                    final Map.Entry e = (Map.Entry) itea.next();
                    saveAllCount(device.internalId, countDate, (int) ((Integer) e.getValue()).intValue(),
                            (int) ((Integer) e.getKey()).intValue(),
                            statement);
                }
            } else if (insertDescribedCounts(device, statement, snmpSession)) {
                // The described values are read only when both walks found no entries and
                // insertDescribedCounts inserted at least one description. That call also fills
                // found, which insertMissing relies on.
                collectDescribedCounts(device, statement, snmpSession, found);
            }
            // This runs on both branches, so counts passed in through countsSaved are stored even
            // when SNMP returned nothing.
            insertMissing(device, statement, countsSaved, found);
            return true;
        } catch (final Exception e) {
            LogUtil.logError(e);
            return false;
        }
    }

    /**
     * Adds an id row and a saved count for each countsSaved entry whose key is absent from found,
     * using the key as its own description. The casts require Integer keys and values. Any
     * ClassCastException or SQLException propagates to collect, which then returns false.
     */
    private void insertMissing(final MonitorDevice device, final Statement statement, final Map countsSaved,
            final Map found) throws SQLException {
        if (!countsSaved.isEmpty()) {
            final var countDate = LicenceManager.currentTimestamp();
            final var itea = countsSaved.entrySet().iterator();
            while (itea.hasNext()) {
                final Map.Entry e = (Map.Entry) itea.next();
                if (!found.containsKey(e.getKey())) {
                    statement.executeUpdate("INSERT INTO all_count_ids(internal_id,count_type,description) VALUES ("
                            + device.internalId + "," + e.getKey()
                            + ",'" + XmlUtil.toSqlSafe(e.getKey()) + "')");
                    saveAllCount(device.internalId, countDate, (int) ((Integer) e.getValue()).intValue(),
                            (int) ((Integer) e.getKey()).intValue(),
                            statement);
                }
            }
        }
    }

    /**
     * Walks one column with repeated get calls, starting from the column itself, and stores each
     * entry's count id and integer value in found. Returns true when the walk ends normally or
     * reaches the read cap. Returns false when an entry fails the columnNameOid.a() + 1 check or
     * an exception is logged; entries stored before that stay in found.
     */
    private static boolean walkCountIds(final SnmpSession snmpSession, final long[] columnOid,
            final Map found) {
        final var columnNameOid = new n(columnOid);
        int i = 0;
        try {
            W value;
            if ((value = snmpSession.get(columnNameOid)) != null) {
                if (value.a().a(columnNameOid)) {
                    n oid;
                    int countId;
                    do {
                        i++;
                        oid = value.a();
                        if (oid.a() != columnNameOid.a() + 1) {
                            return false;
                        }
                        countId = (int) oid.b(oid.a() - 1);
                        // The first value seen for an id wins, so a later column or a repeated
                        // entry cannot replace it.
                        if (!found.containsKey(countId)) {
                            final var countVal = MonitorUtils.getIntValue(value);
                            found.put(countId, countVal);
                        }
                        // Each get continues from the previous entry. The loop ends once the
                        // result is null or no longer matches the column.
                        value = snmpSession.get(oid);
                        // Caps the walk at 999 entries, so a device that keeps returning matching
                        // entries cannot loop forever.
                        if (i >= 999) {
                            break;
                        }
                    } while ((value != null) && value.a().a(columnNameOid));
                }
            }
            return true;
        } catch (final Exception e) {
            LogUtil.logError(e);
            return false;
        }
    }

    /**
     * Walks the same column as walkCountIds and inserts an all_count_ids row for each positive
     * countType not yet stored for the device, using the number itself as the description. The
     * boolean result is not used by collect.
     */
    private static boolean insertCountCodes(final MonitorDevice device, final Statement statement,
            final SnmpSession snmpSession, final long[] columnOid) {
        final var columnNameOid = new n(columnOid);
        int i = 0;
        try {
            W value;
            if ((value = snmpSession.get(columnNameOid)) != null) {
                if (value.a().a(columnNameOid)) {
                    n oid;
                    long countType;
                    do {
                        i++;
                        oid = value.a();
                        if (oid.a() != columnNameOid.a() + 1) {
                            return false;
                        }
                        countType = oid.b(oid.a() - 1);
                        if (countType > 0) {
                            try {
                                ResultSet rs;
                                // The existence check comes first, so the second call from collect
                                // never duplicates an id already inserted from the first column.
                                if (!(rs = statement
                                        .executeQuery("SELECT 1 FROM all_count_ids WHERE internal_id = "
                                                + device.internalId
                                                + " AND count_type = "
                                                + countType))
                                        .next()) {
                                    // The marker is chosen by reference comparison with the
                                    // oidCountIds array. For example, countType 7 from that array
                                    // is described as "7 *", and from oidCountCodes as "7".
                                    statement.executeUpdate(
                                            "INSERT INTO all_count_ids(internal_id,count_type,description)VALUES("
                                                    + device.internalId + "," + countType + ",'" + countType
                                                    + (columnOid == oidCountIds ? " *" : "") + "')");
                                }
                            } catch (final SQLException e) {
                                // A failing query or insert is logged, and the walk moves on to
                                // the next entry instead of stopping.
                                LogUtil.logError(e);
                            }
                        }
                        value = snmpSession.get(oid);
                        if (i >= 999) {
                            break;
                        }
                    } while ((value != null) && value.a().a(columnNameOid));
                }
            }
            return true;
        } catch (final Exception e) {
            LogUtil.logError(e);
            return false;
        }
    }

    /**
     * Walks idColumnOid and inserts a row for each non-null description whose countType is
     * positive. Returns true if at least one row was inserted, even when an exception later cuts
     * the walk short.
     */
    private static boolean insertDescribedCounts(final MonitorDevice device, final Statement statement,
            final SnmpSession snmpSession) {
        String desc;
        long countType;
        boolean bDidSomething = false;
        try {
            int row;
            var value = snmpSession.get(
                    idColumnOid);
            final var nCol = idColumnOid.a();
            // row is pre-incremented in the test, so at most 499 entries are read. The loop also
            // stops on null, on leaving the column, or when value.a().a() differs from nCol + 1.
            for (row = 0; (++row < 500) && (value != null) && value.a().a(idColumnOid)
                    && (value.a().a() == (nCol + 1)); value = snmpSession.get(value
                            .a())) {
                countType = value.a().b(nCol);
                if (((desc = MonitorUtils.snmpOctetToString(value)) != null) && (countType > 0)) {
                    // The description text from the device is bound through setString, while the
                    // numeric values are concatenated into the SQL.
                    try (var insert = statement.getConnection().prepareStatement(
                            "INSERT INTO all_count_ids(internal_id,count_type,description)VALUES("
                                    + device.internalId + "," + countType + ",?)")) {
                        insert.setString(1, desc);
                        insert.executeUpdate();
                    }
                    bDidSomething = true;
                }
            }
        } catch (final Exception e) {
            LogUtil.logError(e);
        }
        return bDidSomething;
    }

    /**
     * Walks nameColumnOid with the same 499-entry cap and stop conditions as
     * insertDescribedCounts. Each positive countType with a non-negative value is saved and
     * recorded in found, so insertMissing skips it. The return value reports whether anything was
     * saved, but collect does not use it.
     */
    private boolean collectDescribedCounts(final MonitorDevice device, final Statement statement,
            final SnmpSession snmpSession, final Map found) {
        long countType;
        boolean bDidSomething = false;
        try {
            int row;
            var value = snmpSession.get(
                    nameColumnOid);
            final var nCol = nameColumnOid.a();
            final var countDate = LicenceManager.currentTimestamp();
            for (row = 0; (++row < 500) && (value != null) && value.a().a(nameColumnOid)
                    && (value.a().a() == (nCol + 1)); value = snmpSession.get(value.a())) {
                countType = value.a().b(nCol);
                final var countVal = MonitorUtils.getIntValue(value);
                if ((countType > 0) && (countVal >= 0)) {
                    // countType is narrowed to int so the key matches the Integer keys that
                    // insertMissing looks up.
                    found.put((int) countType, countVal);
                    saveAllCount(device.internalId, countDate, countVal, countType, statement);
                    bDidSomething = true;
                }
            }
        } catch (final Exception e) {
            LogUtil.logError(e);
        }
        return bDidSomething;
    }
}
