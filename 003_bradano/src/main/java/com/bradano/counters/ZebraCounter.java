/*
 * Saves a device's lifetime page count and three scalar SNMP counters through the inherited
 * saveCount, passing the map loaded by loadCountsByType. A negative page count ends collection
 * with false before anything is saved. Otherwise the count is saved under id 1, and also under
 * 10101 when it is above zero. collectCount then reads three fixed OIDs and saves positive values
 * under ids 270, 272 and 273. An exception there is logged and true is still returned.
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
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public class ZebraCounter extends BaseCounter {

    private static final Logger log = LoggerFactory.getLogger(ZebraCounter.class);

    public ZebraCounter(final LicenceManager licenceManager) {
        super(licenceManager);
    }

    @Override
    public final boolean collectDefaultCounts(final MonitorDevice device, final Statement statement,
            final SnmpSession snmpSession) {
        // There is no staleness check here, so these counts are saved on every call.
        var countsSaved = loadCountsByType(device, statement);
        final var count = MonitorUtils.getLifetimePageCount(device, snmpSession);
        if (count < 0) {
            return false;
        }
        saveCount(device.internalId, 1, count, countsSaved, statement, "Zebra");
        // A page count of 0 is saved under id 1 only.
        if (count > 0) {
            saveCount(device.internalId, 10101, count, countsSaved, statement, "ZEBB");
        }
        try {
            collectCount(device, snmpSession, countsSaved, statement, 270, "1.3.6.1.4.1.10642.3.1.8");
            collectCount(device, snmpSession, countsSaved, statement, 272, "1.3.6.1.4.1.10642.3.1.18");
            collectCount(device, snmpSession, countsSaved, statement, 273, "1.3.6.1.4.1.10642.3.1.19");
        } catch (final Exception e) {
            log.error("ZebraCounter.getCounts for {}", device.internalId, e);
        }
        return true;
    }

    /**
     * A missing value, or a reading of zero or below, makes no saveCount call for that countId.
     */
    private void collectCount(final MonitorDevice device, final SnmpSession snmpSession, final HashMap countsSaved,
            final Statement statement, final int countId, final String sOid) {
        final var oid = new n(sOid);
        W value;
        int iValue;
        // Only a scalar value directly below the requested oid (index .0) is accepted
        if (((value = snmpSession.get(oid)) != null) && value.a().a(oid)
                && (value.a().a() == (oid.a() + 1))
                && (value.a().i() == 0)) {
            iValue = readVarbindInt(value);
            if (iValue > 0) {
                saveCount(device.internalId, countId,
                        iValue, countsSaved, statement, "ZEBM");
            }
        }
    }
}
