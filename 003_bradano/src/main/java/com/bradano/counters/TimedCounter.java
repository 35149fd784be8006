/*
 * When isAllCountCodesStale reports the codes stale, rebuilds the device's all_count_ids rows from
 * lastTimeOid and saves values from totalTimeOid. collectDefaultCounts returns true in every case.
 * Entries in both columns must pass the columnName.a() + 3 check, and three b() parts of each
 * entry are packed into one count type. Id rows and saved counts therefore line up whenever both
 * walks see the same entries. insertTimedCodes runs first because it deletes the device's id rows.
 * Both walks stop after 999 entries and write through DbConnections.getStatement().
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

public final class TimedCounter extends BaseCounter {

    private final long[] totalTimeOid = new long[] { 1, 3, 6, 1, 4, 1, 2385, 1, 1, 19, 2, 1, 3 };
    private final long[] lastTimeOid = new long[] { 1, 3, 6, 1, 4, 1, 2385, 1, 1, 19, 2, 1, 4 };

    public TimedCounter(final LicenceManager licenceManager) {
        super(licenceManager);
    }

    @Override
    public final boolean collectDefaultCounts(final MonitorDevice device, final Statement statement,
            final SnmpSession snmpSession) {
        if (!isAllCountCodesStale(device.internalId, statement)) {
            return true;
        }
        insertTimedCodes(device, snmpSession);
        insertTimedCounts(device, snmpSession);
        return true;
    }

    private boolean insertTimedCounts(final MonitorDevice device, final SnmpSession snmpSession) {
        String countDate;
        int countVal;
        long oidNum;
        W value;
        n oid;
        n columnName;
        int i = 0;
        try {
            columnName =
                    new n(totalTimeOid);
            if (((value = snmpSession.get(columnName)) != null) && value.a().a(columnName)) {
                countDate = LicenceManager.currentTimestamp();
                do {
                    i++;
                    oid = value.a();
                    // Entries at any other depth end the walk with false; counts saved before that
                    // remain.
                    if (oid.a() != columnName.a() + 3) {
                        return false;
                    }
                    // The three index parts form one count type
                    oidNum = ((oid.b(oid.a() - 3) * 1000000)
                            + (oid.b(oid.a() - 2) * 1000)) + oid.b(oid.a() - 1);
                    // Example: parts 2, 5 and 17 give 2 * 1000000 + 5 * 1000 + 17 = 2005017. The
                    // packing keeps parts apart only while the second and third are below 1000.
                    countVal = MonitorUtils.getIntValue(value);
                    saveAllCount(device.internalId, countDate, countVal, oidNum,
                            DbConnections.getStatement());
                    value = snmpSession.get(value.a());
                    if (i >= 999) {
                        // The 999-entry cap ends the walk even if the device keeps returning
                        // entries inside the column.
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

    private boolean insertTimedCodes(final MonitorDevice device, final SnmpSession snmpSession) {
        long oidNum;
        String desc;
        W value;
        n oid;
        n columnName;
        int i = 0;
        try {
            // The delete runs even when lastTimeOid returns nothing, which leaves the device with
            // no id rows.
            DbConnections.getStatement().executeUpdate("DELETE FROM all_count_ids WHERE internal_id="
                    + device.internalId);
            columnName =
                    new n(lastTimeOid);
            if (((value = snmpSession.get(columnName)) != null) && value.a().a(columnName)) {
                do {
                    i++;
                    oid = value.a();
                    if (oid.a() != columnName.a() + 3) {
                        return false;
                    }
                    // This must stay the same formula as in insertTimedCounts so that descriptions
                    // and saved counts share count types.
                    oidNum = ((oid.b(oid.a() - 3) * 1000000)
                            + (oid.b(oid.a() - 2) * 1000)) + oid.b(oid.a() - 1);
                    desc = MonitorUtils.snmpOctetToString(value);
                    // Only non-null texts with a positive packed type get an id row. For example,
                    // all three parts zero gives 0 and is skipped.
                    if ((desc != null) && (oidNum > 0)) {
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
