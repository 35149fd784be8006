/*
 * When isAllCountCodesStale reports the device's codes stale, replaces its all_count_ids rows from
 * one SNMP column and saves counts from another. collectDefaultCounts returns true in every case.
 * insertDescribed runs first because it deletes the device's id rows before inserting descriptions
 * from fiveColumnOid. insertCounts then saves each value from sevenColumnOid under the oidNum
 * taken the same way. Both walks write through DbConnections.getStatement() and stop after 999
 * entries. Their boolean results are ignored.
 */
package com.bradano.counters;

import java.sql.Statement;

import com.bradano.LogUtil;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public final class ExtendedCounter extends BaseCounter {

    /**
     * sevenColumnOid is walked for values and fiveColumnOid for descriptions; entries are matched
     * through the same oidNum computation.
     */
    private final long[] sevenColumnOid = new long[] { 1, 3, 6, 1, 4, 1, 258, 402, 1, 4, 2, 1, 7 };
    private final long[] fiveColumnOid = new long[] { 1, 3, 6, 1, 4, 1, 258, 402, 1, 4, 2, 1, 5 };

    public ExtendedCounter(final LicenceManager licenceManager) {
        super(licenceManager);
    }

    @Override
    public final boolean collectDefaultCounts(final MonitorDevice device, final Statement statement,
            final SnmpSession snmpSession) {
        if (!isAllCountCodesStale(device.internalId, statement)) {
            return true;
        }
        // The order matters: the delete inside insertDescribed must come before the id rows are
        // inserted, and counts are saved only after that.
        insertDescribed(device, snmpSession);
        insertCounts(device, snmpSession);
        return true;
    }

    /**
     * Saves every entry of sevenColumnOid with one shared timestamp, using oidNum as the count
     * type. Unlike insertDescribed, it checks neither for a positive oidNum nor for a non-negative
     * value. Returns false when an entry fails the columnName.a() + 1 check or an exception is
     * logged. Counts saved before that remain.
     */
    private boolean insertCounts(final MonitorDevice device, final SnmpSession snmpSession) {
        String countDate;
        int countVal;
        long oidNum;
        W value;
        n oid;
        n columnName;
        int i = 0;
        try {
            columnName =
                    new n(sevenColumnOid);
            if (((value = snmpSession.get(columnName)) != null) && value.a().a(columnName)) {
                countDate = LicenceManager.currentTimestamp();
                do {
                    i++;
                    oid = value.a();
                    if (oid.a() != columnName.a() + 1) {
                        return false;
                    }
                    oidNum = oid.b(oid.a() - 1);
                    countVal = MonitorUtils.getIntValue(value);
                    saveAllCount(device.internalId, countDate, countVal, oidNum,
                            DbConnections.getStatement());
                    value = snmpSession.get(value.a());
                    // The 999-entry cap ends the walk even if the device keeps returning entries
                    // inside the column.
                    if (i >= 999) {
                        break;
                    }
                } while ((value != null) && value.a().a(columnName));
            }
        } catch (final Exception e) {
            LogUtil.logError(e);
            return false;
        }
        return true;
    }

    /**
     * Deletes the device's id rows, then inserts one row for each entry with a non-null
     * description and positive oidNum. The delete runs even when the column is absent, which
     * leaves the device with no id rows.
     */
    private boolean insertDescribed(final MonitorDevice device,
            final SnmpSession snmpSession) {
        long oidNum;
        String desc;
        W value;
        n oid;
        n columnName;
        int i = 0;
        try {
            DbConnections.getStatement().executeUpdate("DELETE FROM all_count_ids WHERE internal_id="
                    + device.internalId);
            columnName =
                    new n(fiveColumnOid);
            if (((value = snmpSession.get(columnName)) != null) && value.a().a(columnName)) {
                do {
                    i++;
                    oid = value.a();
                    if (oid.a() != columnName.a() + 1) {
                        return false;
                    }
                    oidNum = oid.b(oid.a() - 1);
                    if (((desc = MonitorUtils.snmpOctetToString(value)) != null) && (oidNum > 0)) {
                        // oidNum is narrowed to int in the SQL, while insertCounts passes the long
                        // value to saveAllCount.
                        try (var insert = DbConnections.getStatement().getConnection().prepareStatement(
                                "INSERT INTO all_count_ids(internal_id,count_type,description)VALUES("
                                        + device.internalId + "," + (int) oidNum + ",?)")) {
                            insert.setString(1, desc);
                            insert.executeUpdate();
                        }
                    }
                    value = snmpSession.get(value.a());
                    if (i >= 999) {
                        break;
                    }
                } while ((value != null) && value.a().a(columnName));
            }
        } catch (final Exception e) {
            LogUtil.logError(e);
            return false;
        }
        return true;
    }
}
