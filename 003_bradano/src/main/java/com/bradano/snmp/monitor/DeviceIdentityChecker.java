package com.bradano.snmp.monitor;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.XmlUtil;
import com.bradano.command.DbMessageCodec;
import com.bradano.command.MibConstants;
import com.bradano.command.SqlCondition;
import com.bradano.core.Alert;
import com.bradano.core.IdentityData;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.core.SnmpCredentials;
import com.bradano.core.SnmpDeviceDiscovery;
import com.bradano.snmp.SnmpSession;

// Checks Device ID. Checks non-responsive devices to see if they are still contactable by reaching them at their original IP address.

public class DeviceIdentityChecker extends LoopProcessor {

    /**
     * Created at the start of each syncMonitorList pass and set back to null at its end;
     * checkNonResponding binds it to one device after another.
     */
    private SnmpSession snmpContext = null;
    /**
     * Only the first character of the snmp_identity_check setting is kept: 'S' and 'M' select the
     * serial-only and MAC-only rules in confirmIdentity, and any other character keeps the default
     * rule.
     */
    private char identityCheckMode = 'D';
    private int snmpPort = 161;
    /**
     * When true, checkNonResponding resolves a device's host name if no new_ip is stored for it.
     */
    private boolean useDnsLookup = false;

    private static final Logger logger = LoggerFactory.getLogger(DeviceIdentityChecker.class);

    /**
     * Settings are read once here, so a changed snmpport or identity_use_dns value needs a new
     * checker; IdentityMonitor creates one at the start of its run loop.
     */
    public DeviceIdentityChecker(LicenceManager l) {
        super(l);
        try {
            snmpPort = l.getWebinfInt("snmpport", 161);
            if (snmpPort < 161) {
                // Throwing sends an out-of-range port into the same fallback as a failed read, so
                // a configured 100 ends up as 161.
                throw new Exception();
            }
        } catch (Exception e) {
            snmpPort = 161;
        }
        useDnsLookup = l.getWebinfBoolean("identity_use_dns", false);
    }
    
     // Entry point for monitoring loop for the scanning for anything new.
    //
     public final void syncMonitorList() {
        try {
            //first check the identity check mode to be used
            try {
                // Re-read on every pass so a changed setting takes effect on the next scan; the
                // value "Mac,Serial" gives 'M', and an empty value makes charAt throw, which falls
                // back to 'D'.
                identityCheckMode = adminConnector.getWebinfParam("snmp_identity_check","Default,Mac,Serial").charAt(0);
            } catch (Exception e) {
                identityCheckMode = 'D';
            }
            // A failure in cleanup, insert or the check is logged as ERROR 150 here, and the
            // credential cache is still saved below.
            try {
                //make an SNMP context for confirming identity, cache the credentials
                snmpContext = new SnmpSession(adminConnector, true);
                //remove any records without matching device records
                ResultSet rowResults;
                // One Statement serves every query and update in this pass; each result set is
                // only tested or read before the next call on the statement.
                Statement sqlStatement = adminConnector.getStatement();
                try {
                    // The SELECT only tests whether any orphaned monitor row exists, so the eight
                    // deletes run only then; orphans in the other tables alone wait until a
                    // monitor row is orphaned too.
                    if ((rowResults = sqlStatement.executeQuery("SELECT internal_id FROM monitor_list WHERE internal_id NOT IN (SELECT internal_id FROM device_list)")).next()) {
                        // Only the monitor_list count is kept, and it is the number reported in
                        // the INFO 220 log.
                        int rowCount = sqlStatement.executeUpdate("DELETE FROM monitor_list WHERE internal_id NOT IN(SELECT internal_id FROM device_list)");
                        sqlStatement.executeUpdate("DELETE FROM alerts WHERE internal_id NOT IN(SELECT internal_id FROM device_list)");
                        sqlStatement.executeUpdate("DELETE FROM current_counts WHERE internal_id NOT IN(SELECT internal_id FROM device_list)");
                        sqlStatement.executeUpdate("DELETE FROM toner_monitor WHERE internal_id NOT IN(SELECT internal_id FROM device_list)");
                        sqlStatement.executeUpdate("DELETE FROM cons_model WHERE internal_id NOT IN(SELECT internal_id FROM device_list)");
                        sqlStatement.executeUpdate("DELETE FROM cons_confirm_2 WHERE internal_id NOT IN(SELECT internal_id FROM device_list)");
                        sqlStatement.executeUpdate("DELETE FROM all_count_codes WHERE internal_id NOT IN(SELECT internal_id FROM device_list)");
                        sqlStatement.executeUpdate("DELETE FROM all_count_ids WHERE internal_id NOT IN(SELECT internal_id FROM device_list)");

                        logEvent("IDLP", "INFO 220: removed " + rowCount + " deleted devices.");
                    }
                } catch (Exception e) {
                    logger.error("syncMonitorList - delete", e);
                }
                // populate any missing records that may have appeared
                int availableSlots = adminConnector.getRemainingDevices();
                // Zero or a negative quota means no new monitor rows are added on this pass;
                // cleanup and the non-responding check still run.
                if (availableSlots <= 0) {
                    logEvent("IDLP", "WARNING: Licenced monitored device quota reached.");
                } else {
                    try {
                        // Builds a comma-separated list of up to availableSlots ids; with 3 slots
                        // and candidates 4, 7, 9, 12 the list is "4,7,9", the first id having used
                        // one slot before the loop.
                        if ((rowResults = sqlStatement.executeQuery("SELECT internal_id FROM device_list WHERE internal_id NOT IN (SELECT internal_id FROM monitor_list)")).next()) {
                            StringBuilder deviceIds = new StringBuilder();
                            deviceIds.append(rowResults.getInt(1));
                            --availableSlots;
                            // next() is evaluated before the slot test, so the cursor moves one
                            // row further when slots run out, but that row is not appended.
                            while (rowResults.next() && availableSlots > 0) {
                                deviceIds.append(",").append(rowResults.getInt(1));
                                --availableSlots;
                            }
                            if (deviceIds.toString().length() > 0) {
                                // New rows copy identity and address from device_list, start as
                                // available 'Y' and contactable 'Y' with monitor_used '-', take
                                // monitor_level from the monitored column and last_updated from
                                // the discovery date.
                                int rowCount = sqlStatement.executeUpdate("INSERT INTO monitor_list(internal_id,hostname,ipaddress,mac_address,mfr_serial,available,monitor_used,monitor_level,contactable,last_updated)SELECT internal_id,hostname,ip_address,mac_address,mfr_serial,'Y','-',monitored,'Y',disc_date FROM device_list WHERE internal_id IN(" + deviceIds.toString() + ")");
                                logEvent("IDLP", "INFO 200: found " + rowCount + " new devices with IDs " + deviceIds.toString());
                            }
                        }
                    } catch (Exception e) {
                        logger.error("syncMonitorList - insert", e);
                    }
                }
                try {
                    checkNonResponding();
                } catch (Exception e) {
                    // Failures of the non-responding check are only logged when debugLevel is
                    // above zero, so they pass silently at level 0.
                    if (MonitorUtils.debugLevel > 0) {
                        logger.error("EIDLP.run", e);
                        logEvent("IDLP", "ERROR 140: during checkNonResponding: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                logger.error("EIDLP.run", e);
                logEvent("IDLP", "ERROR 150: Device identity checking FAILED due to: " + e.toString());
            }
            //save the SNMP credentials cache if possible
            snmpContext.saveSettings(adminConnector);
            // Clearing the field makes the next pass start with a newly built session.
            snmpContext = null;
        } catch (Exception e) {
            logEvent("IDLP", "FAILURE 150: run failed prematurely, see stack trace");
            logger.error("EIDLP.run", e);
        }
    }

    // Confirms whether the device answering at the IP address is the one expected there.
    // Returns true if it is, false if it could not be confirmed or another device was found.

    private boolean confirmIdentity(MonitorDevice d, SnmpSession session, SnmpCredentials suppliedCreds) throws Exception {
        // Set when the change score reaches 2, or when the 'S' or 'M' rule finds its own field
        // changed.
        boolean allowNewDevice = false;
        //first build an IdentityData object from the stored device details
        int changeScore = 0;
        IdentityData storedIdentity = new IdentityData();
        // Stored identity comes from the MonitorDevice in memory, which may already carry a
        // candidate address set by checkNonResponding.
        storedIdentity.assignValues(d.macAddress, d.mfrSerial, d.modelId);
        //now build one from the data collected over SNMP
        IdentityData reportedIdentity = new IdentityData();
        reportedIdentity.loadFromSnmp(session);

        if (MonitorUtils.debugLevel > 1) {
            logEvent("IDLP", "INFO 339: Confirming identity for device " + d.internalId + " using IP address " + d.ipAddress);
        }

        //device may be an older model with no means of identification
        if (!reportedIdentity.validMac && !reportedIdentity.validSerial) {
            if (MonitorUtils.debugLevel > 1) {
                logger.info("Device at " + d.ipAddress + " has no MAC and no Serial. Cannot confirm identity.");
            }
            return false;
        }
        //storedIdentity still mirrors what data is already in the database
        //populate them where possible if they are missing compared with reportedIdentity
        //MAC address
        if ((storedIdentity.mac == null || storedIdentity.mac.trim().length() == 0) && reportedIdentity.validMac && storedIdentity.sameSerial(reportedIdentity)) {
            // The in-memory copies are updated first so the comparisons below see the filled MAC
            // and count no MAC change for it.
            d.macAddress = reportedIdentity.mac;
            storedIdentity.mac = reportedIdentity.mac;
            storedIdentity.validMac = true;
            logEvent("IDLP", "INFO 290: Setting missing MAC of device " + d.internalId + " to " + d.macAddress + " because the serial is as expected");
            try {
                executeBoundUpdate("UPDATE monitor_list SET mac_address = ? WHERE internal_id = " + d.internalId, d.macAddress);
                executeBoundUpdate("UPDATE device_list SET comment='MAC updated', mac_address = ? WHERE internal_id = " + d.internalId, d.macAddress);
                // The portal receives the single mac_address field for this device; a failure
                // here, or in either update, is only logged and the in-memory values stay set.
                LicenceManager.portalClient.queueBuilderMessage(buildDeviceField(d.internalId, "mac_address", d.macAddress), "Device", 3);
            } catch (Exception e) {
                logger.error("confirmIdentity", e);
            }
        }
        //Serial
        if ((storedIdentity.serial == null || storedIdentity.serial.trim().length() == 0) && reportedIdentity.validSerial && storedIdentity.validMac && reportedIdentity.validMac && storedIdentity.mac.equalsIgnoreCase(reportedIdentity.mac)) {
            d.mfrSerial = reportedIdentity.serial;
            storedIdentity.serial = reportedIdentity.serial;
            storedIdentity.validSerial = true;
            logEvent("IDLP", "INFO 310: Setting missing Serial of existing device " + d.internalId + " to " + d.mfrSerial + " because the MAC is as expected");
            try {
                executeBoundUpdate("UPDATE monitor_list SET mfr_serial = ? WHERE internal_id = " + d.internalId, d.mfrSerial);
                executeBoundUpdate("UPDATE device_list SET comment='Serial updated', mfr_serial = ? WHERE internal_id = " + d.internalId, d.mfrSerial);
                LicenceManager.portalClient.queueBuilderMessage(buildDeviceField(d.internalId, "mfr_serial", d.mfrSerial), "Device", 3);
            } catch (Exception e) {
                logger.error("confirmIdentity", e);
            }
        }
        // The score sums the eOid, MAC and serial comparisons as IdentityData weighs them; the
        // threshold below treats 2 as enough change to accept a different device.
        changeScore += storedIdentity.eOidMismatch(reportedIdentity.eOid);
        changeScore += storedIdentity.compareMac(reportedIdentity);
        changeScore += storedIdentity.compareSerial(reportedIdentity);
        if (MonitorUtils.debugLevel > 2) {
            logger.info("eoid: db=" + storedIdentity.eOid + ", remote=" + reportedIdentity.eOid);
            logger.info("mac: db=" + storedIdentity.mac + ", remote=" + reportedIdentity.mac);
            logger.info("serial: db=" + storedIdentity.serial + ", remote=" + reportedIdentity.serial);
            logger.info("changeScore = " + changeScore);
        }
        //test against a change above the threshold of 2 (both mac and serial)
        if (changeScore >= 2) {
            allowNewDevice = true;
        } else {
            // Sort out the hybrid cases
            switch (identityCheckMode) {
                case 'S':
                    // only use the Serial number.
                    changeScore = storedIdentity.compareSerial(reportedIdentity);
                    // A serial result of 1 leaves allowNewDevice false but changeScore at 1, which
                    // still enters the branch below because the score is above zero.
                    if (changeScore == 2) {
                        allowNewDevice = true;
                    }
                    break;
                case 'M':
                    // only use the MAC address.
                    changeScore = storedIdentity.compareMac(reportedIdentity);
                    // In mode 'M', a serial-only difference gives a MAC result of 0, which makes
                    // the test below return true.
                    if (changeScore == 1) {
                        allowNewDevice = true;
                    }
                    break;
                default:
                    // either address has to change
                    break;
            }
        }
        // A zero score means nothing that counts in the current mode changed, and the identity is
        // confirmed.
        if (changeScore == 0) {
            //everything is the same
            return true;
        } else if (allowNewDevice || changeScore > 0) {
            //address is safe to change, and something has changed
            //OR a host is using the IP address
            int acquirerId = -1;
            //check existing identity on IP address
            if (storedIdentity.compareMac(reportedIdentity) > 0) {
                //there is a mismatch on MAC - check the serial as well
                if (changeScore == 1 && storedIdentity.sameSerial(reportedIdentity)) {
                    //the device's MAC address has changed, store new one and set comment
                    try {
                        // Reached when the MAC differs, the score is exactly 1 and the serial is
                        // the same. The device keeps its record with the new MAC: both tables and
                        // the portal are updated, an alert is raised, and true is returned. If any
                        // step throws, the error is logged and control falls through to the serial
                        // lookup and discovery.
                        String oldMacAddress = d.macAddress;
                        d.macAddress = reportedIdentity.mac;
                        executeBoundUpdate("UPDATE monitor_list SET mac_address = ? WHERE internal_id = " + d.internalId, d.macAddress);
                        // The device_list comment keeps the previous MAC, bound as a parameter
                        // alongside the new one.
                        executeBoundUpdate("UPDATE device_list SET comment = ?,mac_address = ? WHERE internal_id = " + d.internalId, "MAC updated, previously " + oldMacAddress, d.macAddress);
                        LicenceManager.portalClient.queueBuilderMessage(buildDeviceField(d.internalId, "mac_address", d.macAddress), "Device", 3);
                        // Raises the identity-change alert through setChangedAtIP, which reloads
                        // the device from the database.
                        setChangedAtIP(d.internalId, "This device now has the MAC address " + d.macAddress + ". It was previously " + oldMacAddress);
                        return true;
                    } catch (Exception e) {
                        logger.error("confirmIdentity", e);
                    }
                } else {
                    //check for acquirerId
                    try (PreparedStatement macQuery = adminConnector.getStatement().getConnection().prepareStatement("SELECT internal_id FROM monitor_list  WHERE mac_address LIKE ?")) {
                        // Looks for another monitored device that already holds the reported MAC;
                        // only the first row returned is used.
                        macQuery.setString(1, reportedIdentity.mac);
                        ResultSet newStats = macQuery.executeQuery();
                        if (newStats.next()) {
                            // An id below zero leaves acquirerId at -1, so the serial lookup below
                            // still runs.
                            if (newStats.getInt(1) >= 0) {
                                acquirerId = newStats.getInt(1);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("confirmIdentity", e);
                    }
                }
            }
            // The serial lookup runs only when the MAC lookup found no holder and the serial
            // differs.
            if (acquirerId < 0 && storedIdentity.compareSerial(reportedIdentity) > 0) {
                //check serial now
                try (PreparedStatement serialQuery = adminConnector.getStatement().getConnection().prepareStatement("SELECT internal_id FROM monitor_list  WHERE mfr_serial LIKE ?")) {
                    serialQuery.setString(1, reportedIdentity.serial);
                    ResultSet newStats = serialQuery.executeQuery();
                    if (newStats.next()) {
                        if (newStats.getInt(1) >= 0) {
                            acquirerId = newStats.getInt(1);
                        }
                    }
                } catch (Exception e) {
                    logger.error("confirmIdentity", e);
                }
            }
            //another monitored device has this identity, so move the IP address to it
            if (acquirerId > 0) {
                String oldString = null;
                // If the acquirer cannot be loaded, newDevice and oldString stay null and the
                // message reads "from null".
                MonitorDevice newDevice = MonitorUtils.getMonitorById(adminConnector.getStatement(), acquirerId);
                if (newDevice != null) {
                    oldString = newDevice.ipAddress;
                }
                //set a comment for the new device that the IP has changed
                AlertProcessor.setContactable(adminConnector, newDevice, "This device has changed IP address from " + oldString + " to " + d.ipAddress + ". This address was previously in use by device ID " + d.internalId, true);
                //move the IP to the new holder
                adminConnector.getStatement().executeUpdate("UPDATE monitor_list SET ipaddress = '" + d.ipAddress + "' WHERE internal_id = " + acquirerId);
                adminConnector.getStatement().executeUpdate("UPDATE device_list SET comment='',ip_address = '" + d.ipAddress + "' WHERE internal_id = " + acquirerId);
                // Re-reads the acquirer's row so the portal receives its new address with its MAC
                // and serial.
                sendIdentityData(acquirerId);
                AlertProcessor.setNonContactable(adminConnector, d, "A different device (ID " + acquirerId + ") was found at this IP address (" + d.ipAddress + "). This device has either been removed or had its IP address changed.", false);
                adminConnector.getStatement().executeUpdate("UPDATE device_list SET ip_address = '127.0.0.1',comment='Different device found at IP address " + d.ipAddress + " on " + LicenceManager.currentTimestamp() + "' WHERE internal_id = " + d.internalId);
                adminConnector.getStatement().executeUpdate("UPDATE monitor_list SET ipaddress = '127.0.0.1' WHERE internal_id = " + d.internalId);
                LicenceManager.portalClient.queueBuilderMessage(buildDeviceField(d.internalId, "url", "127.0.0.1"), "Device", 3);
                // False tells checkNonResponding not to mark d contactable.
                return false;
            }
        }
        //Send a not-contactable status because no
        //device has been identified, if there is anything to be found
        try {
            // Reached whenever identity was neither confirmed nor taken over by another monitored
            // device, including after a failed MAC update.
            if (MonitorUtils.debugLevel > 2) {
                logger.info("Trying a Discovery for " + d.ipAddress);
            }
            SnmpDeviceDiscovery discovery = new SnmpDeviceDiscovery(session, adminConnector, d.getDescription());
            // Credentials that just worked are preferred; otherwise the ones stored for the device
            // are loaded.
            SnmpCredentials credentials = suppliedCreds != null ? suppliedCreds : SnmpCredentials.loadForDevice(d.internalId, adminConnector.getConnection2());
            if (discovery.discoverDevice(InetAddress.getByName(d.ipAddress), credentials)) {
                AlertProcessor.setNonContactable(adminConnector, d, "A new device was found at this IP address (" + d.ipAddress + "). This device has either been removed or had its IP address changed.", false);
                adminConnector.getStatement().executeUpdate("UPDATE device_list SET ip_address = '127.0.0.1',comment='Different device found at IP address " + d.ipAddress + " on " + LicenceManager.currentTimestamp() + "' WHERE internal_id = " + d.internalId);
                adminConnector.getStatement().executeUpdate("UPDATE monitor_list SET ipaddress = '127.0.0.1' WHERE internal_id = " + d.internalId);
                LicenceManager.portalClient.queueBuilderMessage(buildDeviceField(d.internalId, "url", "127.0.0.1"), "Device", 3);
            }
        } catch (Exception e) {
            logger.error("confirmIdentity", e);
        }
        return false;
    }

    // Runs an update with the given text values bound as parameters.
    private int executeBoundUpdate(String sql, String... values) throws SQLException {
        // Values are bound in order to the ? placeholders from index 1, so their count must match
        // the placeholders; values already in the SQL text are not bound.
        PreparedStatement ps = adminConnector.getStatement().getConnection().prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; ++i) {
                ps.setString(i + 1, values[i]);
            }
            return ps.executeUpdate();
        } finally {
            // The prepared statement is closed even when binding or the update throws, and the
            // SQLException still reaches the caller.
            ps.close();
        }
    }
    
    /**
     * Check the non-responding devices to see if one of the SNMP addresses is still working.
     * uses a single SNMP session because that is valid against all non-responding devices
     */
    private int checkNonResponding() {
        // Counts devices brought back to contactable; syncMonitorList does not use the count.
        int result = 0;
        ArrayList<Integer> idList = new ArrayList<Integer>();
        Statement stmt = adminConnector.getStatement();
        //reset state of disabled monitor records
        try {
            // Disabled rows (monitor_level 'X') get contactable 'X' so they fall outside the
            // selection below, which takes enabled rows not marked 'Y'.
            stmt.executeUpdate("UPDATE monitor_list SET contactable='X' WHERE monitor_level = 'X' AND contactable <> 'X'");
        } catch (Exception e) {
            logger.error("Error setting contactable state for disabled devices", e);
        }
        try {
            // The ids are copied into a list first because stmt is reused for queries inside the
            // loop, which would close this result set; devices are handled in ascending id order.
            ResultSet rsIds = stmt.executeQuery("SELECT internal_id FROM monitor_list WHERE monitor_level <> 'X' AND contactable <> 'Y' ORDER BY internal_id");
            while (rsIds.next()) {
                idList.add(rsIds.getInt(1));
            }
            if (idList.isEmpty()) {
                return result;
            }
            // Set after a DNS lookup or a successful context load, so the next device waits one
            // poll delay before it is probed; the first device never waits.
            boolean isDns = false;
            while (!idList.isEmpty()) {
                //pause in case of Timeouts or DNS lookup
                if (isDns) {
                    waitPollDelay();
                    isDns = false;
                }
                // remove(0) takes the lowest remaining id; if no monitor row is returned, the null
                // is caught by the per-device handler, logged as ERROR 660, and the loop goes on.
                MonitorDevice monDev = MonitorUtils.getMonitorById(stmt, idList.remove(0));
                String actualAddress = null;
                boolean changedIP = false;
                SnmpCredentials workingCreds = null;
                try {
                    //find a stored new IP address
                    ResultSet rsAddresses = stmt.executeQuery("SELECT new_ip FROM monitor_list WHERE internal_id = " + monDev.internalId + " AND new_ip IS NOT NULL");
                    if (rsAddresses.next()) {
                        actualAddress = rsAddresses.getString(1);
                        //remove the stored address so it only gets tried once
                        try {
                            stmt.executeUpdate("UPDATE monitor_list SET new_ip = NULL WHERE internal_id = " + monDev.internalId);
                        } catch (Exception ignoreWhatSits) {
                        }
                    }
                    // DNS is tried only when no new_ip was stored and the host name has more than
                    // two characters; a failed lookup leaves actualAddress null.
                    if (actualAddress == null && useDnsLookup && monDev.hostName != null && monDev.hostName.length() > 2) {
                        //try a dns lookup against hostname to resolve to address
                        try {
                            logger.info("Trying a DNS lookup for " + monDev.hostName + " for device " + monDev.internalId);
                            isDns = true;
                            InetAddress newAddr = InetAddress.getByName(monDev.hostName);
                            if (newAddr != null) {
                                actualAddress = newAddr.getHostAddress();
                            }
                        } catch (Exception eDns) {
                            actualAddress = null;
                        }
                        if (actualAddress != null && MonitorUtils.debugLevel > 1) {
                            logEvent("IDLP", "INFO 568: Successful DNS lookup for " + monDev.internalId + ": " + monDev.hostName + "-->" + actualAddress);
                        }
                    }
                    // A candidate counts as a new address only if it is a valid IP and differs
                    // from the stored one; otherwise the stored address is used.
                    if (actualAddress != null && MonitorUtils.isValidIpAddress(actualAddress)) {
                        if (!actualAddress.equalsIgnoreCase(monDev.ipAddress)) {
                            changedIP = true;
                            logger.info("Trying new IP address " + actualAddress + " for device " + monDev.internalId);
                        }
                    }
                    if (!changedIP) {
                        actualAddress = monDev.ipAddress;
                    }
                    //test, in case done in db
                    if (actualAddress != null && !actualAddress.equals("127.0.0.1")) {
                        // Binds the shared snmpContext to this device and address; on failure the
                        // device is logged and skipped.
                        if (snmpContext.loadDeviceContext(monDev.internalId, actualAddress, stmt)) {
                            isDns = true;
                            // When the current credentials get no answer, other credentials are
                            // tried, excluding those on file for the device; any that work count
                            // as a response and go on to confirmIdentity.
                            boolean responds = MonitorUtils.isSnmpReachable(snmpContext);
                            if (!responds) {
                                //try with different credential if possible
                                SnmpCredentials fileCreds = SnmpCredentials.loadForDevice(monDev.internalId, adminConnector.getConnection2());
                                workingCreds = MonitorUtils.findCredentialsExcluding(snmpContext, actualAddress, adminConnector, fileCreds);
                                if (workingCreds != null) {
                                    responds = true;
                                }
                            }
                            if (!responds) {
                                // An unreachable device stays non-contactable and is tried again
                                // on the next pass.
                                continue;
                            }
                            if (changedIP) {
                                // update the monitor object but not the database yet
                                monDev.ipAddress = actualAddress;
                            }
                            // Until identity is confirmed, monDev holds the candidate address only
                            // in memory, so the database keeps the old address if confirmation
                            // fails.
                            if (confirmIdentity(monDev, snmpContext, workingCreds)) {
                                // status needs to be changed in the database
                                if (changedIP) {
                                    try {
                                        //make the address change in database and set the comments
                                        AlertProcessor.setContactable(adminConnector, monDev, "This device is now responding, found at new IP address " + monDev.ipAddress, true);
                                        // Only after the contactable state is set with the new
                                        // address are both tables updated to it.
                                        adminConnector.getStatement().executeUpdate("UPDATE monitor_list SET ipaddress ='" + monDev.ipAddress + "' WHERE internal_id = " + monDev.internalId);
                                        adminConnector.getStatement().executeUpdate("UPDATE device_list SET comment = '',ip_address = '" + monDev.ipAddress + "' WHERE internal_id = " + monDev.internalId);
                                    } catch (Exception e) {
                                        logger.error("checkNonResponding", e);
                                    }
                                } else {
                                    // set it contactable and clear any comments but do not set comment to unset IP address
                                    AlertProcessor.setContactable(adminConnector, monDev, "This device is now responding", false);
                                }
                                //save the working SNMP credentials if database ones have changed
                                SnmpCredentials dbCreds = null;
                                // Alternate credentials are written only when some were found and
                                // either none are stored or the stored ones differ by hashCode.
                                if (workingCreds != null) {
                                    dbCreds = SnmpCredentials.loadForDevice(monDev.internalId, adminConnector.getConnection2());
                                    if (dbCreds == null || dbCreds.hashCode() != workingCreds.hashCode()) {
                                        workingCreds.saveToDevice(monDev.internalId, adminConnector.getConnection2());
                                        logEvent("IDLP", "INFO 485: Updated SNMP credentials for device " + monDev.internalId + " to " + workingCreds);
                                    }
                                }
                                //send device details to the portal
                                sendIdentityData(monDev.internalId);
                                // Asset data is collected through the same context, which is still
                                // bound to this device.
                                AssetDataLoopProcessor.collectAssetData(monDev, adminConnector, snmpContext);
                                ++result;
                                if (MonitorUtils.debugLevel > 0) {
                                    logEvent("IDLP", "INFO 690: Device " + monDev.internalId + " at " + monDev.ipAddress + " is now responding");
                                }
                            }
                        } else {
                            logger.warn("Could not create context for device " + monDev.internalId + " for IP " + actualAddress);
                        }
                    }
                } catch (Exception se) {
                    // A failure on one device is logged, and the loop moves on to the next id.
                    logger.error("checkNonResponding", se);
                    logEvent("IDLP", "ERROR 660: (stacktrace in logfiles) while checking nonresponsive device: " + se.toString());
                }
            }
        } catch (SQLException se) {
            // A failure of the initial id query ends the method and returns zero.
            logger.error("checkNonResponding", se);
        }
        return result;
    }

    /**
     * Raises an alert that the identity of a device has changed, with the given reason.
     */
    private void setChangedAtIP(int deviceId, String reason) throws Exception {
        // The device is reloaded from the database, so the alert carries values just written by
        // confirmIdentity.
        MonitorDevice device = MonitorUtils.getMonitorById(adminConnector.getStatement(), deviceId);
        if (device == null) {
            logger.error("Failed to load details for device " + deviceId);
            return;
        }
        if (MonitorUtils.debugLevel > 0) {
            logEvent("IDLP", "ID change for device " + device.internalId + " at " + device.ipAddress + " with reason: " + reason);
        }
        try {
            Alert alert = new Alert();
            alert.dated = new Date();
            alert.alertClass = 14;
            alert.className = MibConstants.ALERT_CLASS_NAMES[alert.alertClass];
            alert.route = adminConnector.getAlertHandling(device.modelId, alert.alertClass);
            // A route of zero or less means no alert handling for this model and class: nothing is
            // stored, queued or sent.
            if (alert.route > 0) {
                alert.internalId = device.internalId;
                alert.eventCode = 0;
                alert.criticality = 1;
                alert.sourceName = reason;
                alert.mibDescription = alert.sourceName;
                try {
                    // Serial and reason are bound as parameters, and the reason is passed through
                    // escapeSql before binding; the timestamp comes from alert.dated.
                    executeBoundUpdate("INSERT INTO alerts(internal_id,mib_class,mfr_serial,epoch,criticality,reason,ekm4_code,route,alertclass)VALUES("
                            + alert.internalId + "," + alert.alertClass + ",?,'" + LicenceManager.formatTimestamp(new java.sql.Timestamp(alert.dated.getTime()))
                            + "'," + alert.criticality + ",?," + alert.eventCode + "," + alert.route
                            + ",'" + alert.className + "')", device.mfrSerial, XmlUtil.escapeSql(alert.sourceName));
                    ResultSet rs;
                    // The generated key of the insert becomes alert.sequence; if the insert
                    // throws, this read is skipped and sequence keeps its default.
                    if ((rs = adminConnector.getStatement().executeQuery("VALUES IDENTITY_VAL_LOCAL()")).next()) {
                        alert.sequence = rs.getBigDecimal(1).intValue();
                    }
                } catch (Exception e) {
                    logger.error("setChangedAtIP", e);
                }
                try {
                    // Queued in its own try, so the portal still gets the alert when the database
                    // insert failed.
                    LicenceManager.portalClient.queueBuilderMessage(AlertProcessor.buildAlertMessage(alert, device.mfrSerial), "Alert", 3);
                } catch (Exception e) {
                    logger.error("setChangedAtIP", e);
                }
                if (alert.route > 1) {
                    // Direct mail needs both discoveryStarted and monitorEnabled; otherwise the
                    // relay is used if enabled.
                    if (MonitorUtils.discoveryStarted && MonitorUtils.monitorEnabled) {
                        AlertProcessor.sendIncidentMessage(alert, device, MonitorUtils.lastStatus);
                    } else if (MonitorUtils.debugEnabled) {
                        AlertProcessor.sendIncidentEmail(adminConnector, alert, device, MonitorUtils.lastStatus);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("setChangedAtIP", e);
        }
    }

    // Builds a wan_device update message for the portal.
    private static StringBuilder buildDeviceFields(int deviceId, String[] fields, String[] vals) {
        // contract and internal_id are passed with true and every data field with false; fields
        // and vals are paired by index, so vals must be at least as long as fields.
        ArrayList<SqlCondition> parms = new ArrayList<SqlCondition>();
        parms.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
        parms.add(new SqlCondition("internal_id", deviceId, true));
        for (int i = 0; i < fields.length; ++i) {
            parms.add(new SqlCondition(fields[i], vals[i], false));
        }
        boolean isUpdate = true;
        String tablename = "wan_device";
        boolean isPrimaryKey = true;
        // Encoded as an update of the wan_device table keyed on its primary key.
        return DbMessageCodec.encodeMessage(false, isUpdate, tablename, parms, isPrimaryKey);
    }

    private StringBuilder buildDeviceField(int deviceId, String field, String val) {
        // Wraps one field and value into one-element arrays for buildDeviceFields.
        String[] fieldArray = new String[]{field};
        String[] valArray = new String[]{val};
        return buildDeviceFields(deviceId, fieldArray, valArray);
    }

    // Send identity changes to the support centre portal.

    private void sendIdentityData(int dbId) {
        try {
            Statement s = adminConnector.getStatement();
            ResultSet rs;
            // Reads the row after earlier updates, so the portal receives the stored values; if no
            // row matches, nothing is sent.
            if ((rs = s.executeQuery("SELECT ipaddress,mac_address,mfr_serial FROM monitor_list WHERE internal_id = " + dbId)).next()) {
                String fields[] = new String[]{"url", "mac_address", "mfr_serial"};
                // The IP address goes out under the url field, and the serial is cut to 40
                // characters before sending.
                String values[] = new String[]{rs.getString(1), rs.getString(2), XmlUtil.truncate(rs.getString(3), 40)};
                StringBuilder msg = buildDeviceFields(dbId, fields, values);
                LicenceManager.portalClient.queueBuilderMessage(msg, "Device", 3);
            }
        } catch (Exception e) {
            logger.error("sendIdentityData for " + dbId, e);
        }
    }
}
