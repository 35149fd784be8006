/*
 * Rebuilds a device's all_count_ids rows and saves counts from three SNMP tables when
 * isAllCountCodesStale reports them stale. It returns false when they are not stale and true
 * otherwise. The area table is read first: its entries get id rows and counts under countType +
 * 5000, described from the descriptions map. The ink table then supplies id rows only, labelled
 * with the number plus any returned text. The total table supplies values saved under the plain
 * countType. The database writes go through DbConnections.getStatement(); the statement argument
 * is used only for the staleness check.
 */
package com.bradano.counters;

import java.sql.Statement;
import java.util.HashMap;

import lombok.SneakyThrows;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public final class DescribedCounter extends BaseCounter {

    private static final n inkTableOid =
            new n("1.3.6.1.4.1.1552.21.4.1.4.1.3");
    private static final n totalTableOid =
            new n("1.3.6.1.4.1.1552.21.4.1.4.1.4");
    private static final n areaTableOid =
            new n("1.3.6.1.4.1.1552.21.3.1.1.5");
    /**
     * Fixed texts for area count types 1 to 23. Any other type falls back to its number as the
     * description.
     */
    private static final HashMap descriptions = new HashMap(23);

    static {
        descriptions.put(1, "Total area counter for b/w prints");
        descriptions.put(2, "Total area counter for color prints");
        descriptions.put(3, "Toner usage cyan (g)");
        descriptions.put(4, "Toner usage magenta (g)");
        descriptions.put(5, "Toner usage yellow (g)");
        descriptions.put(6, "Toner usage black (g)");
        descriptions.put(7, "Total printed square meters");
        descriptions.put(8, "Total printed length meters");
        descriptions.put(9, "Toner usage CAD B/W (g)");
        descriptions.put(10, "Toner usage CAD Color (g)");
        descriptions.put(11, "Toner usage Mixed (g)");
        descriptions.put(12, "Toner usage Graphics (g)");
        descriptions.put(13, "Total printed square meters CAD B/W");
        descriptions.put(14, "Total printed square meters CAD Color");
        descriptions.put(15, "Total printed square meters Mixed");
        descriptions.put(16, "Total printed square meters Graphics");
        descriptions.put(17, "Total printed square meters low coverage Graphics");
        descriptions.put(18, "Total printed square meters high coverage Graphics");
        descriptions.put(19, "Total printed square meters full coverage Graphics");
        descriptions.put(20, "Ink usage cyan (ml)");
        descriptions.put(21, "Ink usage magenta (ml)");
        descriptions.put(22, "Ink usage yellow (ml)");
        descriptions.put(23, "Ink usage black (ml)");
    }

    public DescribedCounter(final LicenceManager licenceManager) {
        super(licenceManager);
    }

    @Override
    @SneakyThrows
    public final boolean collectDefaultCounts(final MonitorDevice device, final Statement statement,
            final SnmpSession snmpSession) {
        if (!isAllCountCodesStale(device.internalId, statement)) {
            // The other collectors in this package return true here; this one returns false.
            return false;
        }
        int base;
        int countType;
        String desc;
        W value;
        String countDate;
        int countVal;

        DbConnections.getStatement().executeUpdate("DELETE FROM all_count_ids WHERE internal_id="
                + device.internalId);
        countDate = LicenceManager.currentTimestamp();
        int reads = 0;
        // Because reads is pre-incremented in the loop test (++reads < 99), the area walk reads at
        // most 98 entries. It continues only while value.a().a() equals base + 2 and
        // value.a().b(base + 1) is 0.
        base = areaTableOid.a();
        // Area counters are stored with an offset of 5000 on their count type
        for (value = snmpSession.get(areaTableOid); (value != null) && (++reads
                < 99) && value.a().a(areaTableOid) && (value.a().a() == (base + 2))
                && (value.a().b(base + 1) == 0); value = snmpSession.get(value.a())) {
            countType = (int) value.a().b(base);
            // If the first entry's countType is not 1, the whole area table is skipped.
            if ((reads == 1) && (countType != 1)) {
                break;
            }
            countVal = readVarbindInt(value);
            // Non-positive types and negative readings are neither described nor saved.
            if ((countType > 0) && (countVal >= 0)) {
                if ((desc = (String) descriptions.get(
                        (int) countType)) == null) {
                    desc = String.valueOf(countType);
                }
                // Example: area countType 2 with value 40 gives an id row 5002, described as
                // "Total area counter for color prints", and a saved count of 40 under 5002.
                DbConnections.getStatement().executeUpdate("INSERT INTO all_count_ids(internal_id,count_type,description) VALUES("
                        + device.internalId + "," + (countType + 5000) + ",'" + desc
                        + "')");
                saveAllCount(device.internalId, countDate, countVal, countType + 5000,
                        DbConnections.getStatement());
            }
        }

        // reads restarts at zero, so the ink walk gets its own cap of 998 entries.
        reads = 0;
        base = inkTableOid.a();
        for (value = snmpSession.get(inkTableOid); (value != null) && (++reads
                < 999) && value.a().a(inkTableOid) && (value.a().a() == (base + 1)); value = snmpSession.get(value.a())) {
            countType = (int) value.a().b(base);
            // The description always begins with the number. Type 3 with label "Cyan" becomes "3
            // Cyan"; a null or blank label leaves just "3".
            desc = String.valueOf(countType);
            final var label = MonitorUtils.snmpOctetToString(value);
            if ((label != null) && !label.isBlank()) {
                desc = desc + " " + label;
            }
            if (countType > 0) {
                try (var insert = DbConnections.getStatement().getConnection().prepareStatement(
                        "INSERT INTO all_count_ids(internal_id,count_type,description) VALUES("
                                + device.internalId + "," + countType + ",?)")) {
                    insert.setString(1, desc);
                    insert.executeUpdate();
                }
            }
        }

        // Values here are saved under the plain countType, matching the ink id rows rather than
        // the offset area rows. Unlike the area walk, no sign check is made on countVal.
        reads = 0;
        base = totalTableOid.a();
        for (value = snmpSession.get(totalTableOid); (value != null) && (++reads
                < 999) && value.a().a(totalTableOid) && (value.a().a() == (base + 1)); value = snmpSession.get(value.a())) {
            countType = (int) value.a().b(base);
            countVal = readVarbindInt(value);
            if (countType > 0) {
                saveAllCount(device.internalId, countDate, countVal, countType,
                        DbConnections.getStatement());
            }
        }

        return true;
    }
}
