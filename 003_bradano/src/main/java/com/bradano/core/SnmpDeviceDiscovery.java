/*
 * Probes an address for working SNMP credentials, reads identity data from the device that
 * answers, and decides whether it is new by matching its MAC address and serial number against
 * device_list. The constructor loads the port, the community and an EOID-to-manufacturer table
 * once; probeAddress finds credentials and hands them to discoverDevice. If the licence allows it,
 * a new device is inserted locally, its credentials are saved, and two records are queued for the
 * Portal; for a matched device, the new IP may instead be recorded in monitor_list. Progress text
 * goes to an optional StringBuilder that exists only after resetLog, and noResponse reports
 * whether the last attempt got an SNMP answer.
 */
package com.bradano.core;

import com.bradano.command.DbMessageCodec;
import com.bradano.command.MibConstants;
import com.bradano.command.SqlCondition;
import com.bradano.jamc.JamcSetup;
import com.bradano.jamc.task.DeviceNotifyTask;
import com.bradano.jamc.task.TaskQueue;
import com.bradano.snmp.SnmpSession;
import com.bradano.snmp.monitor.AssetDataLoopProcessor;
import com.bradano.XmlUtil;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnmpDeviceDiscovery {

    private LicenceManager database;
    private SnmpSession snmpSession;
    private String zoneName = "New Device Zone";
    /**
     * Maps the manufacturer EOID read from a device to a man_id; it is filled once in the
     * constructor from eoid_manid_xref and only read afterwards.
     */
    private TreeMap eoidToManId = new TreeMap();
    /**
     * Maps man_id to a manufacturer name from the same rows; if several rows share a man_id, the
     * last row read wins.
     */
    private TreeMap manIdToName = new TreeMap();
    private int snmpPort = 161;
    /**
     * Id given to the last device inserted by discoverDevice, or -1 when no device was inserted or
     * its id could not be read back.
     */
    private int deviceId = -1;
    private String community;
    /**
     * Stays null until resetLog is called, and every append is guarded, so discovery runs without
     * a log unless a caller asks for one.
     */
    private StringBuilder log;
    /**
     * Set true when no credentials answer or the device cannot be reached, and reset to false when
     * probeAddress finds credentials.
     */
    private boolean noResponse = false;
    private static final Logger logger = LoggerFactory.getLogger(SnmpDeviceDiscovery.class);

    public SnmpDeviceDiscovery(SnmpSession snmpSession, LicenceManager database, String zoneName) {
        this.database = database;
        this.snmpSession = snmpSession;
        this.zoneName = CommandResult.cleanString(zoneName);
        try {
            // A missing parameter gives null, which parseInt rejects, so an absent or non-numeric
            // snmpport falls back to port 161.
            this.snmpPort = Integer.parseInt(database.getWebinfParam("snmpport", null));
        } catch (Exception e) {
            this.snmpPort = 161;
        }
        this.community = database.getWebinfParam("snmp-community", "public");
        try {
            // Any failure here is only logged; the maps stay partly or fully empty, and every
            // device then gets the default manufacturer in discoverDevice.
            ResultSet rs = database.getStatement().executeQuery("SELECT e_oid,man_id,manufacturer FROM eoid_manid_xref");
            while (rs.next()) {
                this.eoidToManId.put(rs.getInt(1), rs.getInt(2));
                this.manIdToName.put(rs.getInt(2), rs.getString(3));
            }
        } catch (Exception e) {
            logger.error("Error building eoid,manid xref", e);
        }
    }

    /**
     * Creating a fresh builder turns progress text on; each later probe or discovery appends to
     * the same builder until the next reset.
     */
    public final void resetLog() {
        this.log = new StringBuilder();
    }

    public final StringBuilder getLog() {
        return this.log;
    }

    public final boolean isNoResponse() {
        return this.noResponse;
    }

    /**
     * Returns whatever discoverDevice returns when some credentials answer, and returns false with
     * noResponse set when none do; width is passed unchanged to the credential search.
     */
    public final boolean probeAddress(InetAddress address, int width) {
        if (MonitorUtils.debugLevel > 2) {
            MonitorUtils.logMonitorMessage(database, "SDP: Running DP for " + address.getHostAddress());
        }
        SnmpCredentials snmpCredentials = MonitorUtils.findCredentials(this.snmpSession, address.getHostAddress(), this.database, width);
        if (snmpCredentials != null) {
            noResponse = false;
            if (MonitorUtils.debugLevel > 2) {
                logger.info("Got a response from {} using {}, trying full discovery", address.getHostAddress(), snmpCredentials);
            }
            if (log != null) {
                log.append("Received SNMP response from ").append(address.getHostAddress()).append(" using ").append(snmpCredentials).append("\n");
            }
            return this.discoverDevice(address, snmpCredentials);
        }
        noResponse = true;
        if (log != null) {
            log.append("No SNMP response from ").append(address.getHostAddress()).append(" using any known credentials.\n");
        }
        return false;
    }

    /**
     * Main auto-discover routine. Retrieves key device information over SNMP:
     * hostname, serial number, MAC address, model, contact, location,
     * firmware and the manufacturer EOID, which is used to look up the
     * manufacturer.
     *
     * It then does a database lookup to check for a pre-existing device
     * using the serial number and/or MAC address.
     * A pre-existing device is not added again;
     * otherwise the device is added to the database and sent to the Portal.
     *
     * @param iPAddress address of the device
     * @param snmpCredentials credentials that got an SNMP response
     * @return true if the device did not match an existing device
     */
    public final boolean discoverDevice(InetAddress iPAddress, SnmpCredentials snmpCredentials) {
        String ipAddressString = iPAddress.getHostAddress();
        if (MonitorUtils.debugLevel > 2) {
            MonitorUtils.logMonitorMessage(database, "SDP: Running DP using " + snmpCredentials + " for " + iPAddress.getHostAddress());
        }
        this.snmpSession.setCredentials(snmpCredentials, ipAddressString);
        // The session must carry the chosen credentials before this reachability check and every
        // read below, because all of them go through the session.
        if (!MonitorUtils.isSnmpReachable(this.snmpSession)) {
            this.noResponse = true;
            return false;
        }
        boolean dhcpSuspected = false;
        try {
            int man_number;
            GregorianCalendar cal;
            String zone;
            int serialCheck;
            DeviceInfo info = new DeviceInfo();
            info.setIpAddress(iPAddress);
            // The EOID is read first because it is passed to the hostname, serial, MAC, model,
            // location and firmware reads that follow.
            info.setEoid((int) MonitorUtils.findManOid(snmpSession));
            info.setHostName(MonitorUtils.getHostname(snmpSession, info.getEoid(), database));
            CommandResult serial = MonitorUtils.getSerial(snmpSession, info.getEoid());
            // A failed or missing serial read is stored as an empty string rather than null.
            if (serial != null && serial.success) {
                info.setSerialNumber(serial.message);
            } else {
                info.setSerialNumber("");
            }
            info.setMacAddress(MonitorUtils.getMacAddress(snmpSession, (long) info.getEoid()));
            MonitorUtils.prepareSession(snmpSession);
            info.setModel(MonitorUtils.getModelName(snmpSession, info.getEoid()));
            info.setContactName(snmpSession.getValueString(MibConstants.sysContactOid));
            info.setLocation(MonitorUtils.getSerialFallback(snmpSession, info.getEoid()));
            info.setFirmware(MonitorUtils.getFirmwareVersion(snmpSession, info.getEoid()));

            man_number = info.getEoid();
            // These are the defaults for an EOID that is not in the table: man_id 92 and
            // "Generic". If the table maps the EOID to a man_id of zero or less, that man_id is
            // kept but the name stays "Generic"; if it maps to a positive man_id with no name
            // entry, the name becomes null.
            int man_id = 92;
            String manufacturer = "Generic";
            zone = zoneName;
            if (MonitorUtils.debugLevel > 2) {
                MonitorUtils.logMonitorMessage(database, "SDP 170: Man number = " + man_number);
            }
            if (this.eoidToManId.containsKey(man_number)) {
                man_id = (Integer) this.eoidToManId.get(man_number);
                if (man_id > 0) {
                    manufacturer = (String) this.manIdToName.get(man_id);
                }
            } else {
                logger.warn("Unrecognised manufacturer EOID " + man_number + " for device at " + ipAddressString);
            }
            info.setManufacturer(manufacturer);
            if (log != null) {
                log.append("Device ").append(info.toString()).append("\n");
            }
            // In primary mode only EOIDs 11 and 236 go on; any other device returns false here,
            // before any database lookup or insert.
            if (JamcSetup.isPrimaryMode() && info.getEoid() != 11 && info.getEoid() != 236) {
                if (log != null) {
                    log.append("Discovery is enabled for HP and Samsung devices only. Ignoring this device.\n");
                }
                return false;
            }
            cal = new GregorianCalendar();
            // A zone name of "location", in any case, means the device's own SNMP location is used
            // as the zone; an empty result from either source becomes the default zone.
            if (zone.equalsIgnoreCase("location")) {
                zone = CommandResult.cleanString(info.getLocation());
            }
            if (zone.equals("")) {
                zone = "New Device Zone";
            }
            boolean knownDevice = false;
            int idMatch = 0;
            serialCheck = 0;
            // serialCheck is a two-bit mask: 1 for a usable MAC, 2 for a usable serial. For
            // example, a valid MAC with an empty serial gives 1 and matches on MAC only, while
            // both valid gives 3 and matches on either.
            if (MonitorUtils.isMacAddress(info.getMacAddress())) {
                serialCheck++;
            }
            if (MonitorUtils.isUsableName(info.getSerialNumber())) {
                serialCheck += 2;
            }
            PreparedStatement matchStmt = null;
            try {
                /* Evaluate serial and MAC */
                ResultSet rs = null;
                String match = null;
                switch (serialCheck) {

                    // With nothing to match on, rs stays null and the device counts as unknown;
                    // because serialCheck is 0, the insert below is skipped as well, so the device
                    // is only logged.
                    case 0:
                        MonitorUtils.logMessage(database, "DP", "Device at " + ipAddressString + " has neither valid serial nor MAC address. Ignoring.");
                        if (log != null) {
                            log.append("Device at ").append(ipAddressString).append(" has neither a valid serial number nor MAC address, so cannot be monitored.\n");
                        }
                        break;

                    case 1:
                        // Values are upper-cased and compared against UCASE of the column, and
                        // escapeLikePattern removes wildcards, so LIKE here acts as a
                        // case-insensitive exact match.
                        matchStmt = database.getConnection2().prepareStatement("SELECT internal_id FROM device_list WHERE "
                                + "UCASE(mac_address) LIKE ? ESCAPE '\\'");
                        matchStmt.setString(1, escapeLikePattern(info.getMacAddress().toUpperCase()));
                        rs = matchStmt.executeQuery();
                        match = "MAC";
                        break;

                    case 2:
                        matchStmt = database.getConnection2().prepareStatement("SELECT internal_id FROM device_list WHERE "
                                + "UCASE(mfr_serial) LIKE ? ESCAPE '\\'");
                        matchStmt.setString(1, escapeLikePattern(info.getSerialNumber().toUpperCase()));
                        rs = matchStmt.executeQuery();
                        match = "Serial";
                        break;

                    case 3:
                        matchStmt = database.getConnection2().prepareStatement("SELECT internal_id,mfr_serial FROM device_list WHERE "
                                + "UCASE(mac_address) LIKE ? ESCAPE '\\' OR "
                                + "UCASE(mfr_serial) LIKE ? ESCAPE '\\'");
                        matchStmt.setString(1, escapeLikePattern(info.getMacAddress().toUpperCase()));
                        matchStmt.setString(2, escapeLikePattern(info.getSerialNumber().toUpperCase()));
                        rs = matchStmt.executeQuery();
                        match = "MAC or Serial";
                        break;
                }
                // Only the first row is read, and an id of zero or less counts as no match. In
                // case 3, if the MAC matches one device and the serial another, whichever row the
                // database returns first wins.
                if (rs != null && rs.next() && rs.getInt(1) > 0) {
                    idMatch = rs.getInt(1);
                    knownDevice = true;
                    if (MonitorUtils.debugLevel > 2) {
                        logger.info("Device at " + ipAddressString + " appears to be a match for device " + idMatch + " based on " + match);
                    }
                } else if (MonitorUtils.debugLevel > 2) {
                    logger.info("Device at " + ipAddressString + " does not appear to match any existing devices based on " + match);
                }
            } catch (Exception e) {
                // A failed lookup returns false, so no insert is attempted for a device whose
                // existence could not be checked.
                logger.error("Error querying device_list", e);
                return false;
            } finally {
                // The statement is closed on every path, including the early return above; under
                // JDBC, closing it also closes its result set.
                if (matchStmt != null) {
                    try {
                        matchStmt.close();
                    } catch (Exception ignored) {
                        // nothing more to do
                    }
                }
            }
            // dhcpSuspected, the method's result, becomes true for any unmatched device with a MAC
            // or serial before the licence and quota checks run, so true is returned even when the
            // device is then not inserted.
            if (!knownDevice && serialCheck > 0) {
                dhcpSuspected = true;
                if (!LicenceManager.hasFeature('D')) {
                    if (log != null) {
                        log.append("Discovery is disabled under the current licence options. Ignoring this device.\n");
                    }
                } else if (database.isDeviceLimitReached()) {
                    MonitorUtils.logMessage(database, "DP", "WARNING: Licensed device quota reached. "
                            + "Ignoring new device discovered at " + ipAddressString);
                    if (log != null) {
                        log.append("The licensed maximum number of devices has been reached. Ignoring this device.\n");
                    }
                } else {
                    // A null hostname or serial becomes an empty string, so the insert and the
                    // Portal fields receive text rather than null.
                    if (info.getHostName() == null) {
                        info.setHostName("");
                    }
                    if (info.getSerialNumber() == null) {
                        info.setSerialNumber("");
                    }
                    // Cleared first, so a failed insert or id read-back leaves -1 and skips the
                    // credential save and the Portal messages.
                    this.deviceId = -1;
                    String monitorFlag = "Y";
                    // In secondary mode, devices other than EOIDs 11 and 236 are still inserted,
                    // but with the monitored flag "X" instead of "Y".
                    if (JamcSetup.isSecondaryMode()) {
                        if (info.getEoid() != 11 && info.getEoid() != 236) {
                            monitorFlag = "X";
                        }
                    }

                    /*
                     * Save the device info to the local database
                     */
                    int snmp_level = snmpCredentials.isV3() ? 3 : 1;
                    // This local variable shadows the field of the same name: it holds the v1/v2
                    // community or, for v3, the context name, and feeds the Portal community value
                    // below.
                    String community = snmpCredentials.isV1V2() ? snmpCredentials.getCommunity() : snmpCredentials.getContext();
                    try (PreparedStatement pstmt = database.getConnection2().prepareStatement("INSERT INTO device_list(snmp_level,zone,"
                            + "type,hostname,ip_address,mac_address,mfr_serial,barcode,contact_name,location,"
                            + "firmware,tc_id,manufacturer,man_id,e_oid,dhcp,monitored,disc_date) "
                            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                        pstmt.setInt(1, snmp_level);
                        pstmt.setString(2, XmlUtil.truncate(zone, 255, false));
                        pstmt.setString(3, XmlUtil.truncate(info.getModel(), 255));
                        pstmt.setString(4, XmlUtil.truncate(info.getHostName(), 255));
                        pstmt.setString(5, ipAddressString);
                        pstmt.setString(6, info.getMacAddress());
                        pstmt.setString(7, XmlUtil.truncate(info.getSerialNumber(), 255));
                        pstmt.setString(8, "");
                        pstmt.setString(9, XmlUtil.truncate(info.getContactName(), 255)); // contact_name
                        pstmt.setString(10, XmlUtil.truncate(info.getLocation(), 255)); // location
                        pstmt.setString(11, XmlUtil.truncate(info.getFirmware(), 255)); // firmware
                        pstmt.setString(12, "");
                        pstmt.setString(13, manufacturer);
                        pstmt.setInt(14, man_id);
                        pstmt.setInt(15, info.getEoid());
                        pstmt.setString(16, "N");
                        pstmt.setString(17, monitorFlag);
                        pstmt.setString(18, LicenceManager.formatCalendar(cal));
                        pstmt.executeUpdate();
                    }

                    /* get the internal_id - it is autoincremented */
                    try {
                        ResultSet int_id;
                        // The generated internal_id is read back with IDENTITY_VAL_LOCAL; if that
                        // query throws, the catch below looks the device up by its IP address
                        // instead.
                        if ((int_id = database.getStatement().executeQuery("SELECT IDENTITY_VAL_LOCAL() FROM device_list")) != null && int_id.next()) {
                            this.deviceId = int_id.getBigDecimal(1).intValue();
                            MonitorUtils.logMonitorMessage(database, "SDP 260: Found new device at " + ipAddressString + " with ID: " + this.deviceId);
                        } else {
                            this.deviceId = -1;
                        }
                    } catch (Exception e) {
                        try {
                            ResultSet int_id;
                            // The fallback takes the first device_list row with this IP; when
                            // there is none, deviceId stays at -1.
                            if ((int_id = database.getStatement().executeQuery("SELECT internal_id FROM device_list WHERE ip_address='" + ipAddressString + "'")).next()) {
                                this.deviceId = int_id.getInt(1);
                                MonitorUtils.logMonitorMessage(database, "SDP 270: Found new device at " + ipAddressString + " with ID: " + this.deviceId);
                            }
                        } catch (Exception ex) {
                            this.deviceId = -1;
                            logger.error("Unable to read last ID for new device at ip " + ipAddressString);
                        }
                    }

                    // All follow-on work needs a positive id: the credentials are stored against
                    // it, and it is sent to the Portal as both row_id and internal_id.
                    if (this.deviceId > 0) {
                        if (log != null) {
                            log.append("New device discovered successfully, added to database with ID ").append(this.deviceId).append(".\n");
                        }

                        /* Also record the credentials for the new device */
                        snmpCredentials.saveToDevice(this.deviceId, database.getConnection2());
                        // Only EOIDs 11 and 236 queue a DeviceNotifyTask, and only when JAMC is
                        // enabled; other devices go straight to the Portal messages.
                        if ((info.getEoid() == 11 || info.getEoid() == 236) && JamcSetup.isJamcEnabled()) {
                            logger.info("Queueing JAMC NotifyDiscoveryTask for new {} device: {}", manufacturer, info);
                            TaskQueue.getInstance().enqueue(new DeviceNotifyTask(ipAddressString, snmpCredentials));
                        }
                        /* Send the new device to the Portal */
                        ArrayList<SqlCondition> compiledCommands = new ArrayList();
                        // This is the first Portal record, for wan_disc_device; each field is
                        // cleaned and cut to its column width, for example the hostname to 100
                        // characters and the community value to 40.
                        compiledCommands.add(new SqlCondition("contract", LicenceManager.contractNumber, false));
                        compiledCommands.add(new SqlCondition("row_id", this.deviceId, false));
                        /* Compute the community value */
                        // v1_xxxx or v3_xxxxx
                        String value = String.format("v%d_%s", snmp_level, CommandResult.cleanString(community));
                        // The community is sent as v<level>_<name>: a v3 device with context "ctx"
                        // gives "v3_ctx", and any v1 or v2 device with community "public" gives
                        // "v1_public", since the level is 1 for everything that is not v3.
                        compiledCommands.add(new SqlCondition("community", XmlUtil.truncate(value, 40), false));
                        compiledCommands.add(new SqlCondition("zone", XmlUtil.truncate(CommandResult.cleanString(zone), 100, false), false));
                        compiledCommands.add(new SqlCondition("type", XmlUtil.truncate(CommandResult.cleanString(info.getModel()), 255), false));
                        compiledCommands.add(new SqlCondition("hostname", XmlUtil.truncate(CommandResult.cleanString(info.getHostName()), 100), false));
                        compiledCommands.add(new SqlCondition("ip_address", XmlUtil.truncate(ipAddressString, 20), false));
                        compiledCommands.add(new SqlCondition("mac_address", info.getMacAddress(), false));
                        compiledCommands.add(new SqlCondition("mfr_serial", XmlUtil.truncate(info.getSerialNumber(), 100), false));
                        compiledCommands.add(new SqlCondition("contact_name", XmlUtil.truncate(CommandResult.cleanString(info.getContactName()), 100), false));
                        // Full record mode sends the location at up to 255 characters plus the
                        // firmware; otherwise the location is cut to 100 characters and the
                        // firmware is left out.
                        if (AssetDataLoopProcessor.getFullRecordMode()) {
                            compiledCommands.add(new SqlCondition("location", XmlUtil.truncate(CommandResult.cleanString(info.getLocation()), 255), false));
                            compiledCommands.add(new SqlCondition("firmware", XmlUtil.truncate(CommandResult.cleanString(info.getFirmware()), 255), false));
                        } else {
                            compiledCommands.add(new SqlCondition("location", XmlUtil.truncate(CommandResult.cleanString(info.getLocation()), 100), false));
                        }
                        compiledCommands.add(new SqlCondition("manufacturer", manufacturer, false));
                        compiledCommands.add(new SqlCondition("man_id", man_id, false));
                        compiledCommands.add(new SqlCondition("e_oid", info.getEoid(), false));
                        compiledCommands.add(new SqlCondition("disc_date", LicenceManager.formatCalendar(cal), false));
                        compiledCommands.add(new SqlCondition("in_database", "Y", false));
                        compiledCommands.add(new SqlCondition("internal_id", this.deviceId, false));
                        LicenceManager.portalClient.queueBuilderMessage(DbMessageCodec.encodeMessage(true, false, "wan_disc_device", compiledCommands, true), "Discovery", 3);
                        // The list is cleared and reused for the second record, wan_device, which
                        // repeats the device fields under its own names, such as hostname as
                        // identifier and the IP as url, and cuts the serial to 40 characters
                        // instead of 100.
                        compiledCommands.clear();
                        compiledCommands.add(new SqlCondition("contract", LicenceManager.contractNumber, false));
                        compiledCommands.add(new SqlCondition("user_id", "Auto", false));
                        compiledCommands.add(new SqlCondition("internal_id", this.deviceId, false));
                        compiledCommands.add(new SqlCondition("project", "Main", false));
                        compiledCommands.add(new SqlCondition("tool_id", this.deviceId, false));
                        compiledCommands.add(new SqlCondition("tool", "emb", false));
                        compiledCommands.add(new SqlCondition("mfr_serial", XmlUtil.truncate(info.getSerialNumber(), 40), false));
                        compiledCommands.add(new SqlCondition("zone", XmlUtil.truncate(CommandResult.cleanString(zone), 100, false), false));
                        compiledCommands.add(new SqlCondition("type", XmlUtil.truncate(CommandResult.cleanString(info.getModel()), 255), false));
                        compiledCommands.add(new SqlCondition("identifier", XmlUtil.truncate(CommandResult.cleanString(info.getHostName()), 100), false));
                        compiledCommands.add(new SqlCondition("url", ipAddressString, false));
                        compiledCommands.add(new SqlCondition("mac_address", info.getMacAddress(), false));
                        compiledCommands.add(new SqlCondition("manufacturer", manufacturer, false));
                        compiledCommands.add(new SqlCondition("man_id", man_id, false));
                        compiledCommands.add(new SqlCondition("dated", LicenceManager.formatCalendar(cal), false));
                        compiledCommands.add(new SqlCondition("env_src", "Y", false));
                        if (AssetDataLoopProcessor.getFullRecordMode()) {
                            compiledCommands.add(new SqlCondition("location", XmlUtil.truncate(CommandResult.cleanString(info.getLocation()), 255), false));
                            compiledCommands.add(new SqlCondition("firmware", XmlUtil.truncate(CommandResult.cleanString(info.getFirmware()), 255), false));
                        }
                        LicenceManager.portalClient.queueBuilderMessage(DbMessageCodec.encodeMessage(true, false, "wan_device", compiledCommands, true), "Discovery", 3);
                    }
                }
            } else if (idMatch > 0) {
                // A matched device is never inserted again; this branch only updates or reports on
                // the existing record, and the method returns false because dhcpSuspected stays
                // false.
                if (log != null) {
                    log.append("The serial number/MAC matches a device already in the database with ID ").append(idMatch).append(".\n");
                }

                try {
                    // new_ip is set only when the matched device has a monitor level other than
                    // 'X', is not contactable, and is recorded at a different address; a count
                    // above zero means such a row was changed.
                    if (database.getStatement().executeUpdate("UPDATE monitor_list SET new_ip = '" + ipAddressString + "' WHERE "
                            + "internal_id = " + idMatch + "  AND "
                            + "monitor_level <> 'X' AND "
                            + "contactable <> 'Y' AND "
                            + "ipaddress <> '" + ipAddressString + "'") > 0) {
                        logger.info("Possible discovery for non-contactable device " + idMatch + " at IP address " + ipAddressString);
                        if (log != null) {
                            log.append("Device ").append(idMatch).append(" is currently marked non-contactable. This IP address will be used for the next contact attempt.\n");
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error updating monitor_list with new_ip", e);
                }

                // This query only feeds the log, so it is skipped when no log exists.
                if (log != null) {
                    try {
                        ResultSet marked_x_rs = database.getStatement().executeQuery("SELECT 1 FROM device_list WHERE monitored = 'X' AND internal_id = " + idMatch);
                        if (marked_x_rs.next()) {
                            log.append("Device ").append(idMatch).append(" is set as disabled and excluded from monitoring. It may have been deleted from the Portal.\n");
                        }
                    } catch (Exception e) {
                        logger.warn("Error querying device list for ID {}", idMatch, e);
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure during the reads or the insert is logged, and the method falls
            // through to return whatever dhcpSuspected held at that point, so true can come back
            // even when the insert failed.
            logger.error("", e);
            MonitorUtils.logMonitorMessage(database, "SDP:  WARNING: " + e.getMessage());
        }
        return dhcpSuspected;

    }

    /**
     * Backslash is escaped first, then % and _, so LIKE ... ESCAPE '\' matches them literally; for
     * example, "AB_1%" becomes "AB\_1\%". Escaping backslash later would double the escapes just
     * added for % and _.
     */
    private static String escapeLikePattern(String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Unlike the constructor, this stores the zone name without passing it through cleanString.
     */
    public final void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public final int getPort() {
        return this.snmpPort;
    }

    public final String getCommunity() {
        return this.community;
    }

}
