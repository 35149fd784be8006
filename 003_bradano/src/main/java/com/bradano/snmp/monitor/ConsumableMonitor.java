/*
 * Reads the supply levels of every contactable monitored device over SNMP, keeps one active 'N'
 * row per supply in the toner_monitor table with a 'Y' copy written beside each new one, and
 * queues matching insert, update and archive messages through LicenceManager.portalClient.
 * gatherItemLevels drives a run: it takes device IDs from monitor_list and calls
 * readDeviceConsumables for each one. That method fills the per-device maps colorantNames,
 * alertEntries and mibToners, reading either row by row or column by column. Model-specific
 * readers then correct entries in mibToners, and processAlerts builds the low and empty lists
 * before processMibToner classifies, stores and clears each supply. All per-device state lives in
 * instance fields that are reset at the start of each device, so within one device read these
 * steps must run in this order.
 */
package com.bradano.snmp.monitor;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;
import uk.co.westhawk.snmp.c.o;

import com.bradano.XmlUtil;
import com.bradano.command.DbMessageCodec;
import com.bradano.command.MibConstants;
import com.bradano.command.SqlCondition;
import com.bradano.core.Alert;
import com.bradano.core.DeviceWebClient;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;
import com.bradano.snmp.VarBind;

/**
 * Reads consumable (supply) levels from monitored printers over SNMP and
 * records them in the {@code toner_monitor} table, forwarding changes to
 * Portal.
 * 
 * <p>
 * Supply alerts reported by each device are also evaluated, and several
 * manufacturers' private MIBs are used to complete or correct the standard
 * Printer MIB data.
 */
public class ConsumableMonitor extends LoopProcessor 
{
    /** The SNMP session used for the device currently being read. */
    private SnmpSession session = null; 

    /** The SNMP port number to use (161 unless configured higher). */
    private int snmpPort = 161;

    /** Internal IDs of devices that cannot be read with tabular get-next requests. */
    private static HashSet nonTabularDevices = new HashSet();

    /** Record IDs of the current 'N' rows found for a supply. */
    private ArrayList duplicateRecordIds = null;

    /** The OID of the supply unit column. */
    private static final n uomOid = new n(MibConstants.prtMarkerSuppliesSupplyUnitOid);

    /** The OID of the supply maximum capacity column. */
    private static final n capacityOid = new n(MibConstants.prtMarkerSuppliesMaxCapacityOid);

    /** The OID of the supply level column. */
    private static final n levelOid = new n(MibConstants.prtMarkerSuppliesLevelOid);

    /** The OID of the supply description column, which also gives the supply index. */
    private static final n indexOid = new n(MibConstants.prtMarkerSuppliesDescriptionOid);

    /** The OID of the supply type column. */
    private static final n codeOid = new n(MibConstants.prtMarkerSuppliesTypeOid);

    /** The OID of the supply colorant index column. */
    private static final n colorantOid = new n(MibConstants.prtMarkerSuppliesColorantIndexOid);

    /** The device being currently processed. */
    private MonitorDevice currentDevice = null;

    /** The time taken to read consumables from the current device. */
    private long readDurationMillis = 0L;

    /** Alerts of the current device, keyed by alert index. */
    private TreeMap alertEntries = new TreeMap();

    /** Consumable types that have an empty alert. */
    private List emptyCartridges = new ArrayList();

    /** Consumable types that have a low level alert. */
    private List lowCartridges = new ArrayList();

    /**
     * The supplies of the current device as {@link MibToner} objects, keyed
     * by supply index.
     */
    private TreeMap mibToners = new TreeMap();

    /**
    * A mapping of colorant indexes to colour names for the current device.
    */
    private TreeMap colorantNames = new TreeMap();

    /** A logger instance for this class. */
    private static final Logger log = LoggerFactory.getLogger(ConsumableMonitor.class);
    
    /** The debugging level for the consumable monitor. */
    private int debugLevel = -1;
    
    /** How many times to repeat level reads. */
    static int repeatReadCount = 3;
    
    /** The toner level that counts as low. */ 
    static int lowTonerLevel = 5;
    
    /** Margin in hours for alert clear events. */
    static long alertClearHours = 72;
    
    /** Margin in pages for alert clear events. */
    static int alertClearPages = 500;
    
    /** Whether to send raw levels and extra supply details to Portal. */
    public static boolean sendRawLevels = false;
    
    public static boolean portalFlag;

    /**
     * Constructor which saves the configuration object and loads the SNMP port.
     * 
     * @param conf
     *            The LicenceManager configuration object.
     */
    public ConsumableMonitor(LicenceManager conf)
    {
        super(conf);
        try {
            // A configured value below 161 is thrown as an exception so that it and a failed read
            // share one fallback; for example a configured 100 ends as 161, while 1161 is kept as
            // configured.
            snmpPort = conf.getWebinfInt("snmpport", 161);
            if(snmpPort < 161) {
                throw(new Exception());
            }
        } catch(Exception e) {
            snmpPort = 161;
        }
        return;
    }

    /**
     * Gathers item level data from all contactable monitored devices.
     */
    public final void gatherItemLevels()
    {
        // One Statement serves every query and update in the run, including all the per-device
        // readers and processMibToner. Under JDBC, running a new query on a Statement closes its
        // previous ResultSet, so every result set here is read to the end before the statement is
        // used again.
        Statement stmtT = adminConnector.getStatement();
        
        try {
            // The instance debugLevel controls logDebug and is copied into MibToner. The separate
            // MonitorUtils.debugLevel checks below control the logEvent output.
            debugLevel = adminConnector.getWebinfInt("cons_monitor_debug_level", 0);
            MibToner.debugLevel = debugLevel;
            ArrayList devicesToMonitor = new ArrayList();
            ArrayList devicesToRetry = new ArrayList();
            
            // These static settings are reloaded from configuration on every run, so a change
            // takes effect at the next gather; lowTonerLevel is also read by chooseLevel and
            // levelFromStatusCode.
            lowTonerLevel = adminConnector.getWebinfInt("low_toner_level", 5);
            
            repeatReadCount = adminConnector.getWebinfInt("cons_repeat_read_count", 3);
            // A negative repeat count is clamped to 0; any value of 0 or more is kept as
            // configured.
            if(repeatReadCount < 0) {
                repeatReadCount = 0;
            }
            
            alertClearHours = adminConnector.getWebinfInt("cons_alert_clear_margin_hours", 72);
            alertClearPages = adminConnector.getWebinfInt("cons_alert_clear_margin_pages", 500);
            
            try {
                // GROUP BY internal_id yields each device once, in ascending ID order, even when
                // it has several monitor_list rows. If this query fails, the run ends before any
                // SNMP session is created.
                ResultSet rs = stmtT.executeQuery("SELECT internal_id FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'Y' GROUP BY internal_id ORDER BY internal_id");
                while(rs.next()) {
                    devicesToMonitor.add(rs.getInt(1));
                }
            } catch(Exception e) {
                log.error("EILP.run", e);
                return;
            }
            
            // Returning here skips the session cleanup at the end of the method; no session has
            // been created yet in this run.
            if(devicesToMonitor.isEmpty()) {
                if(MonitorUtils.debugLevel >= 2) {
                    logEvent("ILP", "INFO 160: No devices to monitor");
                }
                return;
            }
    
            if(MonitorUtils.debugLevel > 0)	{
                logEvent("ILP", "INFO 170: Monitoring " + devicesToMonitor.size() + " devices");
            }
            
            // One session is created per run and reused for every device; readDeviceConsumables
            // loads each device's context into it before sending any request.
            session = new SnmpSession(this.adminConnector, false);
            
            try {
                // Each ID is taken from the head of the list. setDeviceAvailable with 'S' must
                // succeed before the read, and releaseDevice always follows the read. IDs it
                // refuses are kept in devicesToRetry for one more attempt after the first pass.
                while(devicesToMonitor.size() > 0) {
                    Integer currentId = (Integer)devicesToMonitor.remove(0);
                    if(MonitorUtils.setDeviceAvailable(currentId.intValue(), stmtT, 'S')) {
                        readDeviceConsumables(currentId.intValue(), stmtT);
                        MonitorUtils.releaseDevice(currentId.intValue(), stmtT);
                        // The pause is the duration recorded by the read that just finished, so
                        // slower devices produce longer gaps. Reads that stop early leave the
                        // duration at 0, so no pause follows them.
                        sleepFor(readDurationMillis);
                    } else {
                        devicesToRetry.add(currentId);
                    }
                }
                
                // The retry pass tries each refused ID exactly once more; an ID refused again is
                // not read in this run.
                while(devicesToRetry.size() > 0) {
                    Integer currentId = (Integer)devicesToRetry.remove(0);
                    if(MonitorUtils.setDeviceAvailable(currentId.intValue(), stmtT, 'S')) {
                        readDeviceConsumables(currentId.intValue(), stmtT);
                        MonitorUtils.releaseDevice(currentId.intValue(), stmtT);
                        sleepFor(readDurationMillis);
                    }
                }
            } catch(Exception e) {
                log.error("ILP.run", e);
                logEvent("ILP", "FAILURE 190 (stack trace in log files): " + e.toString());
            }
        } catch(Exception e) {
            logEvent("ILP", "ERROR 200: Item level gathering FAILED due to: " + e.toString());
        }
        
        // The session is reset and dropped after every run that got past the device query,
        // including a run whose loops ended with an error.
        if(session != null) {
            session.reset();
        }
        session = null;
        return;
    }
 
    /**
     * Reads consumable items for an individual device.
     * 
     * @param deviceId The internal ID of the device.
     * @param stmtT An open JDBC Statement instance.
     */
    private void readDeviceConsumables(final int deviceId, Statement stmtT)
    {
        // startTime feeds readDurationMillis. That value is set only on the missing-device path
        // and after a complete read; every other early return leaves it at 0.
        final long startTime = System.currentTimeMillis();
        // Both fields are cleared first so that the previous device's values cannot carry over
        // into this one if the lookup fails.
        this.currentDevice = null;
        this.readDurationMillis = 0L;
        
        try {
            currentDevice = MonitorUtils.getMonitorById(stmtT, deviceId);
            // A missing device record ends the read with its duration recorded. A missing SNMP
            // context, checked in the next step, ends it without recording one.
            if(currentDevice == null) {
                readDurationMillis = System.currentTimeMillis() - startTime;
                return;
            } else {
                // Load the context for the ID
                if(!session.loadDeviceContext(currentDevice.internalId, currentDevice.ipAddress, stmtT)) {
                    logEvent("ILP", "ERROR 189: No context for " + currentDevice.internalId);
                    return;  // skip to next device
                }
            }

            // Check that the device answers SNMP
            if(!MonitorUtils.isSnmpReachable(session)) {
                if(MonitorUtils.debugLevel > 0) {
                    logEvent("ILP", "Unable to contact device " + deviceId + " at " + currentDevice.ipAddress + ". Skipping consumable read.");
                }
                return;
            }

            // Check to determine if device read should continue
            if(MonitorUtils.checkIdentity(currentDevice, session, this.adminConnector).changed) {
                // When checkIdentity reports changed, the read stops before any supply data is
                // gathered or stored for this device.
                logEvent("ILP", "Device " + currentDevice.internalId + " at IP " + currentDevice.ipAddress + " failed identity checks. Skipping consumable read.");
                return;
            }

            MonitorUtils.ensureEoid(this.currentDevice, stmtT, this.session);

            // Current page count of the device
            currentDevice.status = MonitorUtils.getLifetimePageCount(currentDevice, session);
            // A negative page count is stored as 0. The suspect-read check further down tests for
            // status exactly 0, so a failed count read also qualifies there. Every supply built
            // later copies status into engineCycles.
            if(this.currentDevice.status < 0) {
                currentDevice.status = 0;
            }

            // The three per-device maps are emptied here before any reader fills them.
            // processAlerts empties only mibToners, and the early returns skip even that, so stale
            // entries would otherwise carry over from the previous device.
            colorantNames.clear();
            mibToners.clear();
            alertEntries.clear();

            // Colorant names are read first because both supply readers look up each supply's
            // colorant index in colorantNames to set colorName; an index that is not in the map
            // leaves colorName null.
            TreeSet<VarBind> colors = walkMib(MibConstants.prtMarkerColorantValueOid, currentDevice, session);
            for(VarBind currentBind : colors) {
                final int toIx = (int)currentBind.getOid().i();
                colorantNames.put(toIx, currentBind.getStringValue());
            }

            // Devices in nonTabularDevices read alerts and supplies one column at a time instead
            // of through paired get-next requests. readTabularToners adds a device when its row
            // checks fail, and the set is static, so that choice carries over to later runs and to
            // other instances.
            if(nonTabularDevices.contains(currentDevice.internalId)) {
                // The code column is walked first and creates one DeviceLabel per alert index. The
                // description walk then fills labels only for indexes already present, so a
                // description without a matching code is dropped.
                TreeSet<VarBind> labels = walkMib(MibConstants.prtAlertCodeOid, currentDevice, session);
                for(VarBind currentBind : labels) {
                    final int toIx = (int)currentBind.getOid().i();
                    W tmpVal = currentBind.getVarBindValue();
                    int alertNo = MonitorUtils.getIntValue(tmpVal);
                    DeviceLabel newId = new DeviceLabel();
                    newId.internalId = alertNo;
                    alertEntries.put(toIx, newId);
                }

                labels = walkMib(MibConstants.prtAlertDescriptionOid, currentDevice, session);
                for(VarBind currentBind : labels) {
                    final int toIx = (int)currentBind.getOid().i();
                    final String label = currentBind.getStringValue();
                    if(alertEntries.containsKey(toIx)) {
                        DeviceLabel curId = (DeviceLabel)alertEntries.get(toIx);
                        curId.label = label;
                    }
                }

                // Replace missing labels using the known alert codes
                for(Object obj : alertEntries.values()) {
                    DeviceLabel curId = (DeviceLabel)obj;
                    // A blank or missing description falls back to the text held in
                    // MonitorUtils.modelNameCodes for the alert code, or else to a fixed
                    // placeholder. That placeholder contains none of alertConsumableType's
                    // keywords, so such an alert adds nothing to the low or empty lists.
                    if((curId.label == null) || (curId.label.trim().length() == 0)) {
                        if(MonitorUtils.modelNameCodes.containsKey(curId.internalId)) {
                            curId.label = (String)MonitorUtils.modelNameCodes.get(curId.internalId);
                        } else {
                            curId.label = "Unknown alert code";
                        }
                    }
                }

                // Proceed with column by column reads
                readMibTables();
            } else {
                // On this path the code and description columns are requested together, one alert
                // row per request. safetyCount is pre-incremented, so at most 99 rows are read.
                // The loop also stops on a null or short reply, or when either returned value
                // fails its check against the column it was requested for.
                int safetyCount = 0;
                n codeId = new n(MibConstants.prtAlertCodeOid);
                n currentItem = new n(MibConstants.prtAlertDescriptionOid);
                W[] alertVals = session.getNextValues(new n[] {codeId, currentItem});
                
                while(++safetyCount < 100 && alertVals != null && alertVals.length == 2 && alertVals[0].a().a(codeId) && alertVals[1].a().a(currentItem)) {
                    final int toIx = (int)alertVals[0].a().i();
                    W tmpVal = alertVals[0];
                    int alertNo = MonitorUtils.getIntValue(tmpVal);
                    // The label text is taken from the description value as returned, and the
                    // blank fallback below mirrors the one used on the column path.
                    String label = MonitorUtils.snmpOctetToString(alertVals[1]);
                    if((label == null) || (label.trim().length() == 0)) {
                        if(MonitorUtils.modelNameCodes.containsKey(alertNo)) {
                            label = (String)MonitorUtils.modelNameCodes.get(alertNo);
                        } else {
                            label = "Unknown alert code";
                        }
                    }
                    DeviceLabel newId = new DeviceLabel();
                    newId.internalId = alertNo;
                    newId.label = label;
                    alertEntries.put(toIx, newId);
                    // The next request is built by calling a() on the two values just returned,
                    // the same stepping used by readRicohTonerEntries and readSamsungPartNumbers.
                    alertVals = session.getNextValues(new n[] {alertVals[0].a(), alertVals[1].a()});
                }

                // Proceed with tabular reads for other printers
                readTabularToners(stmtT);
            }

            // Model-specific corrections run only when a supply reader found at least one supply.
            // The chain tests currentDevice.modelId, so at most one branch runs for a device.
            if(mibToners.isEmpty() == false) {
                if(this.currentDevice.modelId == 367) {
                    // Ricoh specific cartridge entries
                    List<ProbeTarget> rtList = readRicohTonerEntries();
                
                    // For model 367 a private table is also read. Its entries are matched to
                    // public supplies by colour, and chooseLevel may then replace a supply's level
                    // with the private one.
                    if(!rtList.isEmpty() && !mibToners.isEmpty()) {
                        // Only use the entries if every type occurs once
                        if(rtList.stream().map(pt -> pt.timeoutMs).allMatch(new HashSet<>()::add)) {
                            Iterator it = rtList.iterator();
                            while(it.hasNext()) {
                                boolean colorFound = false;
                                ProbeTarget pt = (ProbeTarget)it.next();
                                String tmpColor = null;
                                // timeoutMs is switched on as the entry's type code, as the debug
                                // log below labels it. Codes 3 and 13 both map to black; any other
                                // code leaves tmpColor null, so that entry is only logged.
                                switch(pt.timeoutMs) {
                                    case 3:
                                    case 13:
                                        tmpColor = "black";
                                        break;
                                    case 10:
                                        tmpColor = "cyan";
                                        break;
                                    case 11:
                                        tmpColor = "magenta";
                                        break;
                                    case 12:
                                        tmpColor = "yellow";
                                        break;
                                    case 15:
                                        tmpColor = "white";
                                        break;
                                }
                                if(tmpColor != null) {
                                    Iterator subIt = mibToners.values().iterator();
                                    while(subIt.hasNext()) {
                                        MibToner tmpMt = (MibToner)subIt.next();
                                        // Only marker-type supplies whose colorant name matches,
                                        // ignoring case, are candidates. The first one in index
                                        // order takes the private level through chooseLevel, and
                                        // maxLevel is then set to 100 whatever chooseLevel kept.
                                        if(isMarkerType(tmpMt.supplyType) && (tmpMt.colorName != null) && tmpMt.colorName.equalsIgnoreCase(tmpColor)) {
                                            log.trace("Ricoh ID {} name={}, colour={}, level={} -> public index={}, desc={}, level={}", tmpMt.internalId, pt.host, tmpColor, pt.retries, tmpMt.tonerNumber, tmpMt.sysDescr, tmpMt.rawLevel);
                                            chooseLevel(tmpMt, pt.retries);
                                            tmpMt.maxLevel = 100;
                                            colorFound = true;
                                            break;
                                        }
                                    }
                                }
                                // Fallback for a single type-3 entry when there are fewer than
                                // three public supplies: the first marker supply by index takes
                                // its level even if its colorant name is missing or different, for
                                // example a null colour name.
                                if(colorFound == false && rtList.size() == 1 && pt.timeoutMs == 3 && mibToners.size() < 3) {
                                    // Single black entry not matched by colour: use the first marker supply
                                    Iterator subIt = mibToners.values().iterator();
                                    while(subIt.hasNext()) {
                                        MibToner tmpMt = (MibToner)subIt.next();
                                        if(isMarkerType(tmpMt.supplyType)) {
                                            log.trace("Ricoh ID {} mono marker name={}, level={} -> public index={}, desc={}, level={}", tmpMt.internalId, pt.host, pt.retries, tmpMt.tonerNumber, tmpMt.sysDescr, tmpMt.rawLevel);
                                            chooseLevel(tmpMt, pt.retries);
                                            tmpMt.maxLevel = 100;
                                            colorFound = true;
                                            break;
                                        }
                                    }
                                }
                                if(colorFound == false) {
                                    log.debug("Ricoh ID {} rName={}, rType={}, rLevel={} not mapped to public MIB item", currentDevice.internalId, pt.host, pt.timeoutMs, pt.retries);
                                }
                            }
                        }
                    }
                } else if(this.currentDevice.modelId == 2435) {
                    // readBrotherLevels writes values only into supplies whose raw level is still
                    // negative after the table read.
                    readBrotherLevels();
                } else if(this.currentDevice.modelId == 11) {
                    // For model 11 the order matters. readHpConsumableState and
                    // readHpSupplyDetails work on the table-read supplies, and readSupplyStatus
                    // stores the class value used later by processMibToner. readSmartTankLevels
                    // then overwrites every raw level for matching devices, and handleDesignJet
                    // may replace mibToners entirely or stop the read.
                    readHpConsumableState();
                    readHpSupplyDetails();
                    readSupplyStatus();
                    if(MonitorUtils.isSmartTank(this.currentDevice)) {
                        readSmartTankLevels();
                    }
                    if(MonitorUtils.isDesignJet(this.currentDevice)) {
                        if(handleDesignJet(stmtT) == false) {
                            // Returning here skips processAlerts, so nothing is stored for this
                            // device in this run and readDurationMillis stays 0.
                            return;
                        }
                    }
                } else if(this.currentDevice.modelId == 1248) {
                    // readEpsonLevels may add supplies before readEpsonSerials runs, so supplies
                    // added that way can also receive serial numbers.
                    readEpsonLevels();
                    readEpsonSerials();
                } else if(this.currentDevice.modelId == 1347) {
                    // Part numbers are taken from descriptions with known prefixes
                    for(MibToner mt : (Collection<MibToner>)mibToners.values()) {
                        // cartridgePartNumber returns either the whole trimmed description or
                        // null, so sku becomes null for any description that does not start with a
                        // listed prefix.
                        mt.sku = cartridgePartNumber(mt.sysDescr);
                    }
                } else if(this.currentDevice.modelId == 641) {
                    // Read Lexmark serial numbers and SKUs
                    readLexmarkSupplies();
                } else if(this.currentDevice.modelId == 236) {
                    // Extract serial numbers from the descriptions
                    for(MibToner mt : (Collection<MibToner>)mibToners.values()) {
                        // Serial numbers must be set before readSamsungPartNumbers runs, because
                        // it matches its private entries to supplies by comparing entry names with
                        // serialNumber.
                        mt.serialNumber = extractSerial(mt.sysDescr);
                    }
                    readSamsungPartNumbers();
                } else if(this.currentDevice.modelId == 2385) {
                    for(MibToner mt : (Collection<MibToner>)mibToners.values()) {
                        // Only supplies of type 4 get oldModel. needsSamsungSkuCheck is called
                        // once for each of them, and for some device types each call requests the
                        // firmware version.
                        if(mt.supplyType == 4) {
                            mt.oldModel = needsSamsungSkuCheck(this.currentDevice, session);
                        }
                    }
                } else if(this.currentDevice.modelId == 253) {
                    // Extract serial numbers and part numbers from sysDescr
                    for(MibToner mt : (Collection<MibToner>)mibToners.values()) {
                        String tmpSerial = null;
                        String tmpSku = null;
                        String tmpSysDescr = mt.sysDescr;

                        int prefixLoc;
                        // A null description leaves both the serial and the part number null.
                        if(tmpSysDescr == null) {
                            tmpSerial = null;
                        } else {
                            // The serial is the trimmed text after the first "SN". extractSerial
                            // is used instead when "SN" is absent or ends the string.
                            if(((prefixLoc = tmpSysDescr.indexOf("SN")) >=0) &&
                                (tmpSysDescr.length() > (prefixLoc + 2))) {
                                tmpSerial = tmpSysDescr.substring(prefixLoc + 2).trim();
                            }
                            if(tmpSerial == null) {
                                tmpSerial = extractSerial(tmpSysDescr);
                            }
                        }
                        mt.serialNumber = tmpSerial;

                        if(tmpSysDescr == null) {
                            tmpSku = null;
                        } else {
                            // The part number is the text after the first "PN", or else after
                            // "P/N". A leading # is removed, anything from "SN" or "S/N" onwards
                            // is cut, and a trailing semicolon is dropped. Example: "Drum PN 123;
                            // SN XYZ" gives serial XYZ and part number 123.
                            if(((prefixLoc = tmpSysDescr.indexOf("PN")) >=0) &&
                                (tmpSysDescr.length() > (prefixLoc + 2))) {

                                tmpSku = tmpSysDescr.substring(prefixLoc + 2).trim();
                            }
                            if((tmpSku == null) &&
                                ((prefixLoc = tmpSysDescr.indexOf("P/N")) >= 0) &&
                                (tmpSysDescr.length() > (prefixLoc + 3))) {

                                tmpSku = tmpSysDescr.substring(prefixLoc + 3).trim();
                            }
                            if(tmpSku != null) {
                                if(tmpSku.startsWith("#")) {
                                    tmpSku = tmpSku.substring(1);
                                }
                                if((prefixLoc = tmpSku.indexOf("SN")) >= 0) {
                                    tmpSku = tmpSku.substring(0, prefixLoc).trim();
                                } else if((prefixLoc = tmpSku.indexOf("S/N")) >= 0) {
                                    tmpSku = tmpSku.substring(0, prefixLoc).trim();
                                }
                                if(tmpSku.endsWith(";")) {
                                    tmpSku = tmpSku.substring(0, tmpSku.length() - 1).trim();
                                }
                            }
                        }
                        mt.sku = tmpSku;
                    }
                }
            }
            int gotDuplicateTabularL = 0;
            // Suspect-read check for model 11: the page count is 0 (including a failed count
            // clamped above), the device type contains one of the two listed family names, and
            // every supply reports a raw level of exactly 0. The whole read is then discarded; a
            // single supply at 5 keeps the read.
            if((currentDevice.modelId == 11) && (currentDevice.status == 0) &&
                (currentDevice.type.contains("LaserJet Pro") || currentDevice.type.contains("OfficeJet Pro")) &&
                (mibToners.isEmpty() == false)) {
                
                if(mibToners.values().stream().allMatch((mt) -> ((MibToner)mt).rawLevel == 0)) {
                    logDebug("ignoring engine cycles and all levels 0 for HP device " + currentDevice.internalId + " desc " + currentDevice.type);
                    gotDuplicateTabularL = 1;
                }
            }

            // A discarded read returns before processAlerts, so the stored rows keep their
            // previous values. mibToners stays filled until the next device read clears it, and
            // readDurationMillis stays 0.
            if(gotDuplicateTabularL != 0) {
                // discard the suspect read
                if(MonitorUtils.debugLevel > 0) {
                    logEvent("ILP", "INFO 303: Ignoring suspect consumable read for device " + deviceId);
                }
                return;
            }
            
            // Evaluate alerts, then store and clear the supplies of this device
            processAlerts(stmtT);
            
            // The duration includes the database work done in processAlerts, and gatherItemLevels
            // waits this long before reading the next device.
            readDurationMillis = System.currentTimeMillis() - startTime;

            if(MonitorUtils.debugLevel >= 2) {
                logEvent("ILP", "INFO 240: Reading cons for " + deviceId + " at " + currentDevice.ipAddress + " took " + readDurationMillis + " ms");
            }
        } catch(Exception e) {
            // Any exception is logged and not rethrown, so gatherItemLevels still releases the
            // device and moves on to the next one.
            log.error("getItemLevels for {}", deviceId, e);
        }
        return;
    }

    /**
     * Fetches consumable level information from the device one supplies
     * column at a time.
     * 
     * @return true if successful, false otherwise.
     */
    private boolean readMibTables()
    {
        // The description column decides which supplies exist: one MibToner is created per
        // returned index. The later walks only fill entries that already exist, so an empty
        // description walk returns false with mibToners untouched; readDeviceConsumables does not
        // use the result.
        TreeSet<VarBind> varCol = walkMib(MibConstants.prtMarkerSuppliesDescriptionOid, this.currentDevice, this.session);
        if(varCol.isEmpty() == true) {
            return false;
        }

        for(VarBind currentBind : varCol) {
            MibToner curBT = new MibToner((int)currentBind.getOid().i());
            curBT.internalId = this.currentDevice.internalId;
            curBT.snmpOid = this.currentDevice.modelId;
            curBT.engineCycles = this.currentDevice.status;
            curBT.readDate = new Date();
            if(currentBind.getStringValue() != null) {
                curBT.sysDescr = currentBind.getStringValue().trim();
            } else {
                // A null string value still keeps the supply, under a fixed placeholder
                // description that contains none of the classification keywords.
                curBT.sysDescr = "Not in MIB";
            }
            // Initially assign a mib toner object for each discovered toner index
            mibToners.put((int)currentBind.getOid().i(), curBT);
        }

        // In the capacity, level and type walks, a value for an index with no supply is skipped,
        // and the mismatch is logged only at debug level 3 or above. A supply with no value keeps
        // whatever the MibToner constructor set.
        varCol = walkMib(MibConstants.prtMarkerSuppliesMaxCapacityOid, this.currentDevice, this.session);
        if(varCol.isEmpty() == true) {
            if(MonitorUtils.debugLevel >= 2) {
                logEvent("ILP", "INFO 280: no capacity list for " + currentDevice.ipAddress);
            }
        } else {
            // Assign the capacity value to the MibToner entry
            for(VarBind currentBind : varCol) {
                int itemIndex = (int)currentBind.getOid().i();
                MibToner curMt = (MibToner)mibToners.get(itemIndex);
                if(curMt != null) {
                    curMt.maxLevel = currentBind.getIntValue();
                } else if(MonitorUtils.debugLevel >= 3) {
                    logEvent("ILP", "WARNING 320: MIB table size mismatch found for " + currentDevice.ipAddress + " at " + currentBind.getOid());
                }
            }
        }

        varCol = walkMib(MibConstants.prtMarkerSuppliesLevelOid, this.currentDevice, this.session);
        if(varCol.isEmpty() == true) {
            logEvent("ILP", "INFO 330: no level list for " + currentDevice.ipAddress);
        } else {
            for(VarBind currentBind : varCol) {
                int itemIndex = (int) currentBind.getOid().i();
                MibToner curMt = (MibToner)mibToners.get(itemIndex);
                if(curMt != null) {
                    curMt.rawLevel = currentBind.getIntValue();
                } else if(MonitorUtils.debugLevel >= 3) {
                    logEvent("ILP", "WARNING 320: MIB table size mismatch found for " + currentDevice.ipAddress + " at " + currentBind.getOid());
                }
            }
        }

        varCol = walkMib(MibConstants.prtMarkerSuppliesTypeOid, this.currentDevice, this.session);
        if(varCol.isEmpty() == true) {
            logEvent("ILP", "INFO 260: no code list for " + currentDevice.ipAddress);
        } else {
            for(VarBind currentBind : varCol) {
                int itemIndex = (int) currentBind.getOid().i();
                MibToner curMt = (MibToner)mibToners.get(itemIndex);
                if(curMt != null) {
                    curMt.supplyType = currentBind.getIntValue();
                } else if(MonitorUtils.debugLevel >= 3) {
                    logEvent("ILP", "WARNING 320: MIB table size mismatch found for " + currentDevice.ipAddress + " at " + currentBind.getOid());
                }
            }
        }

        varCol = walkMib(MibConstants.prtMarkerSuppliesSupplyUnitOid, this.currentDevice, this.session);
        if(varCol.isEmpty() == true) {
            if(MonitorUtils.debugLevel >= 3) {
                logEvent("ILP", "INFO 320: no uom list for " + currentDevice.ipAddress);
            }
        } else {
            for(VarBind currentBind : varCol) {
                int itemIndex = (int) currentBind.getOid().i();
                MibToner curMt = (MibToner)mibToners.get(itemIndex);
                if(curMt != null) {
                    // setUnit receives the raw unit code; values for unknown indexes are skipped
                    // without logging.
                    curMt.setUnit(currentBind.getIntValue());
                }
            }
        }

        varCol = walkMib(MibConstants.prtMarkerSuppliesColorantIndexOid, this.currentDevice, this.session);
        if(varCol.isEmpty() == true) {
            if(MonitorUtils.debugLevel >= 3) {
                logEvent("ILP", "INFO 320: no colorant index list for " + currentDevice.ipAddress);
            }
        } else {
            for(VarBind currentBind : varCol) {
                int itemIndex = (int) currentBind.getOid().i();
                MibToner curMt = (MibToner)mibToners.get(itemIndex);
                if(curMt != null) {
                    // The colorant index is looked up in colorantNames, which
                    // readDeviceConsumables filled earlier; an index that is not in the map sets
                    // colorName to null.
                    int cIx = currentBind.getIntValue();
                    curMt.colorName = (String)colorantNames.get(cIx);
                }
            }
        }
        
        return true;
    }
    
    /**
     * Fetches consumable level information from the device supplies table
     * one row at a time, falling back to {@link #readMibTables()} if the
     * device does not support this.
     * 
     * @return true if successful, false otherwise.
     */
    private boolean readTabularToners(Statement DbStmtT)
    {
        // All six columns are requested in one getNextValues call per row. Their order here fixes
        // the positions 0 to 5 used in every check below, and the description column comes first
        // because it decides the row index.
        n[] nextOids = new n[] {indexOid, uomOid, capacityOid, levelOid, codeOid, colorantOid};
        
        W[] varLine = session.getNextValues(nextOids);
        // If the first reply is missing, has fewer than six values, or its first value fails the
        // check against indexOid, the device is added to nonTabularDevices and readMibTables does
        // the read instead. Later reads of that device take the column path directly.
        if((varLine == null) || (varLine.length < 6) || (varLine[0].a().a(indexOid) == false)) {
            if(MonitorUtils.debugLevel >= 3) {
                logEvent("ILP", "WARNING 340: device at " + currentDevice.ipAddress + " cannot use tabular read");
            }
            nonTabularDevices.add(currentDevice.internalId);
            return readMibTables();
        }
        
        int safetyCount = 0;
        // safetyCount is post-incremented, so up to 100 rows are read. The walk ends normally once
        // the reply no longer has six values or its first value fails the indexOid check.
        while((safetyCount++ < 100) && (varLine != null) && (varLine.length == 6) &&
            (varLine[0] != null) && (varLine[0].a().a(indexOid))) {
            long itemNo = varLine[0].a().i();
            // Ensure all binds relate to the same tabular row:
            for(int sc = 1; sc < 6; sc++) {
                if(varLine[sc].a().i() != itemNo) {
                    nonTabularDevices.add(currentDevice.internalId);
                    return readMibTables();
                }
            }
            
            MibToner curMt = new MibToner((int)itemNo);
            curMt.internalId = currentDevice.internalId;
            curMt.snmpOid = currentDevice.modelId;
            curMt.engineCycles = currentDevice.status;
            curMt.readDate = new Date();

            try {
                // When b() is an o, the text comes from snmpOctetToString. Other value types use
                // their non-empty string form, and anything else gets a placeholder. An exception
                // here leaves sysDescr unset, but the row is still stored.
                if(varLine[0].b() instanceof o) {
                    curMt.sysDescr = MonitorUtils.snmpOctetToString(varLine[0]).trim();
                } else if((varLine[0].b().toString() != null) && (varLine[0].b().toString().length() > 0)) {
                    curMt.sysDescr = varLine[0].b().toString().trim();
                } else {
                    if(MonitorUtils.debugLevel > 0) {
                        logEvent("ILP", "WARNING 360: bad SNMP reply from device at " + currentDevice.ipAddress + " expected AsnOctets, got " + varLine[0].b().h());
                    }
                    curMt.sysDescr = "Undetermined in MIB";
                }
            } catch(Exception e) {
                // the description stays unset
            }

            // Each remaining column is used only if its value passes the check against its own
            // column OID. Otherwise the unit falls back to code 0, and capacity and level fall
            // back to -2; chooseLevel treats a capacity of -2 like 100.
            if((varLine[1] != null) && (varLine[1].a().a(uomOid))) {
                curMt.setUnit(MonitorUtils.getIntValue(varLine[1]));
            } else {
                curMt.setUnit(0);
            }

            if((varLine[2] != null) && (varLine[2].a().a(capacityOid))) {
                curMt.maxLevel = MonitorUtils.getIntValue(varLine[2]);
            } else {
                curMt.maxLevel = -2;
            }

            if((varLine[3] != null) && (varLine[3].a().a(levelOid))) {
                curMt.rawLevel = MonitorUtils.getIntValue(varLine[3]);
            } else {
                curMt.rawLevel = -2;
            }

            // A type that fails its check leaves supplyType at its constructor value, and a failed
            // colorant check leaves colorName unset.
            if((varLine[4] != null) && (varLine[4].a().a(codeOid))) {
                curMt.supplyType = MonitorUtils.getIntValue(varLine[4]);
            }

            if((varLine[5] != null) && (varLine[5].a().a(colorantOid))) {
                int cIx = MonitorUtils.getIntValue(varLine[5]);
                curMt.colorName = (String)colorantNames.get(cIx);
            }
            
            // The row is stored under curMt.tonerNumber; a repeated key replaces the earlier
            // entry.
            mibToners.put(curMt.tonerNumber, curMt);

            // Prepare the next post fetch
            for(int sc = 0; sc < 6; sc++) {
                nextOids[sc] = varLine[sc].a();
            }
            varLine = session.getNextValues(nextOids);
        }
        
        return true;
    }

    /**
     * Determines the consumable type named in an alert description.
     * 
     * @param device The device that raised the alert.
     * @param description The alert description.
     * @return The consumable type, or null if none is recognised.
     */
    private static ConsumableType alertConsumableType(MonitorDevice device, String description)
    {
        // Returns null for blank input, and also whenever neither the category tests nor the
        // colour tests match.
        if((description == null) || description.isBlank()) {
            return null;
        }
        ConsumableCategory category = null;
        ConsumableColour colour = null;
        // Matching uses contains on the upper-cased text, so a keyword inside a longer word also
        // counts. The category tests run in a fixed order and the first match wins; for example
        // "Paper Tray Empty" gives NONE/NONE before any colour test.
        String descr = description.toUpperCase();

        if(descr.contains("TRAY") || descr.contains(" MEDIA ") || descr.contains("PAPER")) {
            category = ConsumableCategory.NONE;
            colour = ConsumableColour.NONE;
        } else if(descr.contains("DEVEL") || descr.contains("IMAG") || descr.contains("DRUM") || descr.contains("TROMMEL")
                || descr.contains("PHOTOCOND")) {
            // Imaging matches leave colour unset so the colour tests below still run; for example
            // "Black Drum Low" gives IMAGING with BLACK.
            category = ConsumableCategory.IMAGING;
        } else if(descr.contains("FUSE") || descr.contains("FUSI") || descr.contains("FUSOR")) {
            category = ConsumableCategory.IMAGING;
            colour = ConsumableColour.NONE;
        } else if(descr.contains("MAINT")) {
            // Model 1248 reports maintenance alerts as WASTE, the same rule processMibToner
            // applies to that model's maintenance supplies.
            if(device.modelId == 1248) {
                category = ConsumableCategory.WASTE;
            } else {
                category = ConsumableCategory.MAINTENANCE;
            }
            colour = ConsumableColour.NONE;
        } else if(descr.contains("BELT") || descr.contains("NSPO") || descr.contains("NSFE")) {
            category = ConsumableCategory.TRANSPORT;
            colour = ConsumableColour.NONE;
        } else if((descr.contains("WAST") && !descr.contains("PUNCH")) || descr.contains("COLLEC")
                || (descr.contains("UNID") && (descr.contains("COL") || descr.contains("RECOG")))
                || descr.contains("RECOVERY BOX") || descr.contains("RESTTONER")) {
            // Waste needs WAST without PUNCH, or one of the other listed markers; for example
            // "Waste Toner Box Full" gives WASTE/NONE.
            category = ConsumableCategory.WASTE;
            colour = ConsumableColour.NONE;
        } else if(descr.contains("STAPLE")) {
            category = ConsumableCategory.FINISHING;
            colour = ConsumableColour.NONE;
        }

        // The colour tests run only if no category branch has set a colour. Spaced forms such as "
        // C TONER" keep a lone letter inside a word from matching. Plain TONER or CART with no
        // colour word gives ASSUMED_BLACK.
        if(colour == null) {
            if(descr.contains("CYAN") || descr.contains(" C TONER") || descr.contains("CIANO") || descr.contains("CIAN")
                    || descr.contains("CYAAN")) {
                colour = ConsumableColour.CYAN;
            } else if(descr.contains("MAGENTA") || descr.contains(" M TONER")) {
                colour = ConsumableColour.MAGENTA;
            } else if(descr.contains("YELLOW") || descr.contains(" Y TONER") || descr.contains("JAUNE")
                    || descr.contains("GELB") || descr.contains("GIALLO") || descr.contains("AMARILLO")
                    || descr.contains("AMARELO") || descr.contains("GUL ") || descr.contains("GELE ")
                    || descr.contains("GEEL")) {
                colour = ConsumableColour.YELLOW;
            } else if(descr.contains("BLACK") || descr.contains(" K TONER") || descr.contains("MONO")
                    || descr.contains("NOIR") || descr.contains("SCWARZ") || descr.contains("NERO")
                    || descr.contains("NEGRO") || descr.contains("PRETO") || descr.contains("ZWART")
                    || descr.contains("SVART")) {
                colour = ConsumableColour.BLACK;
            } else if(descr.contains("TONER") || descr.contains("CART")) {
                colour = ConsumableColour.ASSUMED_BLACK;
            }
        }

        // A colour with no category means a marker supply, so "Cyan Toner Low" gives MARKER/CYAN.
        // A category with no colour gets UNKNOWN, so "Drum Near End" gives IMAGING/UNKNOWN.
        if((colour != null) && (category == null)) {
            category = ConsumableCategory.MARKER;
        }
        if((category != null) && (colour == null)) {
            colour = ConsumableColour.UNKNOWN;
        }
        if((category != null) && (colour != null)) {
            return new ConsumableType(category, colour);
        }
        return null;
    }

    /**
     * Collects the low and empty consumable types from the device alerts,
     * then processes and stores every supply of the current device and
     * clears the supply map.
     * 
     * @param stmtT An open JDBC Statement instance.
     * @return Always true.
     */
    private boolean processAlerts(Statement stmtT)
    {
        // Both lists are rebuilt from alertEntries for each device. processMibToner passes them to
        // every supply's checkAlerts, so they must be complete before the supply loop below.
        emptyCartridges.clear();
        lowCartridges.clear();
        Iterator it = alertEntries.values().iterator();
        while(it.hasNext()) {
            DeviceLabel alert = (DeviceLabel)it.next();
            // Alert codes fall into a low group and an empty group. For most codes the consumable
            // comes from the label text, and a label with no recognised consumable adds nothing.
            // Codes 1107 to 1110 always mean a waste supply whatever the label says, and all other
            // codes are ignored.
            switch(alert.internalId) {
                case 10:
                case 12:
                case 14:
                case 16:
                case 1104:
                case 1105:
                case 1106:
                case 1111:
                case 1113: {
                    ConsumableType cType = alertConsumableType(currentDevice, alert.label);
                    if(cType != null) {
                        lowCartridges.add(cType);
                        logDebug(currentDevice.internalId + " alertLow cType=" + cType + " for " + alert);
                    }
                    break;
                }
                case 11:
                case 13:
                case 15:
                case 17:
                case 1101:
                case 1102:
                case 1103:
                case 1112:
                case 1114: {
                    ConsumableType cType = alertConsumableType(currentDevice, alert.label);
                    if(cType != null) {
                        emptyCartridges.add(cType);
                        logDebug(currentDevice.internalId + " alertEmpty cType=" + cType + " for " + alert);
                    }
                    break;
                }
                case 1107:
                case 1108:
                    lowCartridges.add(new ConsumableType(ConsumableCategory.WASTE, ConsumableColour.NONE));
                    logDebug(currentDevice.internalId + " alertLow cType=WASTE for " + alert);
                    break;
                case 1109:
                case 1110:
                    emptyCartridges.add(new ConsumableType(ConsumableCategory.WASTE, ConsumableColour.NONE));
                    logDebug(currentDevice.internalId + " alertEmpty cType=WASTE for " + alert);
                    break;
                default:
                    break;
            }
        }

        // Index stabilisation for model 236 with more than five supplies: stored active rows are
        // keyed by uniqueDescription with their toner_number. Each current supply then takes the
        // stored number for the same key, or the next number above the highest stored one. With no
        // stored rows, numbers stay as read.
        if((currentDevice.modelId == 236) && (mibToners.size() > 5)) {
            // Keep Samsung supply indexes stable by matching descriptions against the stored rows
            try {
                Map existingNumbers = new HashMap();
                Map seenNames = new HashMap();
                int highestNumber = 0;
                ResultSet rs = stmtT.executeQuery("SELECT toner, toner_number FROM toner_monitor WHERE internal_id="
                        + currentDevice.internalId + " AND is_archived='N' ORDER BY toner_number");
                while(rs.next()) {
                    // Rows arrive in toner_number order, so highestNumber ends as the largest
                    // stored number, and repeated descriptions get their suffixes in that order.
                    existingNumbers.put(uniqueDescription(rs.getString(1), seenNames), rs.getInt(2));
                    highestNumber = rs.getInt(2);
                }
                if(existingNumbers.isEmpty() == false) {
                    logDebug("existing Samsung supply list for " + currentDevice.internalId + ": " + existingNumbers.toString());
                    // The seen-name map is cleared so the current supplies are suffixed from
                    // scratch in mibToners index order. For example, "TONER S/N:2" read after
                    // "TONER S/N:1" becomes TONER[2] and matches the second stored row with that
                    // normalized name.
                    seenNames.clear();
                    for(MibToner mt : (Collection<MibToner>)mibToners.values()) {
                        String name = uniqueDescription(mt.sysDescr, seenNames);
                        if(existingNumbers.containsKey(name)) {
                            int number = (Integer)existingNumbers.get(name);
                            if(mt.tonerNumber != number) {
                                logDebug("adjusting unexpected index of Samsung supply " + name + " from " + mt.tonerNumber + " to " + number);
                                mt.tonerNumber = number;
                            } else {
                                logDebug("index " + mt.tonerNumber + " as expected for Samsung supply " + name);
                            }
                        } else {
                            // An unseen name takes highestNumber + 1; for example, stored numbers
                            // 1 to 6 give 7 to the first new supply and 8 to the next. Only
                            // tonerNumber changes; the mibToners keys stay as read.
                            logDebug("allocating new index " + (highestNumber + 1) + " for previously unseen Samsung supply " + name
                                    + " at mib index " + mt.tonerNumber);
                            highestNumber++;
                            mt.tonerNumber = highestNumber;
                        }
                    }
                }
            } catch(Exception e) {
                // A database error leaves the indexes as read, and storing continues below.
                log.warn("Error while checking Samsung supplies list for {}", currentDevice.internalId, e);
            }
        }

        // readCount is the same map size on every supply. Each supply is then classified and
        // stored on its own, and processMibToner logs its own failures.
        for(MibToner mt : (Collection<MibToner>)mibToners.values()) {
            if(mt != null) {
                // `readCount` is the size of the supply map, set on every supply before it is
                // processed.
                mt.readCount = mibToners.size();
                processMibToner(mt, stmtT);
            }
        }
        // The supply map is emptied once every supply has been stored.
        if(mibToners != null) {
            mibToners.clear();
        }
        return true;
    }

    /**
     * Archives the previous record of a supply, if any, and inserts a new
     * 'N' and 'Y' record pair for it, then sends it to Portal.
     * 
     * @param mt The supply to insert.
     * @param stmtT An open JDBC Statement instance.
     * @return true if both rows were inserted.
     */
    private boolean insertTonerRow(MibToner mt, Statement stmtT)
    {
        logDebug("====> insertTonerRow with " + mt);
        // A null supply is rejected before any database access.
        if(mt == null) {
            if(MonitorUtils.debugLevel >= 3) {
                logEvent("ILP", "Error 550: MibToner null, cannot insert");
            }
            return false;
        }
        try {
            // A recordId of 0 or more means the supply already had an active row. That row is
            // archived locally and queued for remote archiving before the new pair is inserted; if
            // archiving fails, the failure is logged and the insert still goes ahead.
            if(mt.recordId >= 0) {
                stmtT.executeUpdate("UPDATE toner_monitor SET is_archived='Y' WHERE record_id=" + mt.recordId);
                archiveTonerRecord(mt.recordId, mt.internalId);
            }
        } catch(Exception e) {
            log.error("Failed to archive old record; insertTonerRow with {}", mt, e);
        }
        int count = 0;
        try {
            // The same VALUES text serves both rows of the pair; only the final is_archived value
            // differs, 'N' for the active row and 'Y' for its copy. color_pages is always 0, and
            // mono_pages takes engineCycles.
            String sql = "INSERT INTO toner_monitor(internal_id,mfr_serial,toner,toner_number,uom,toner_max,toner_current,mono_pages,color_pages,epoch,last_level,sku,serial,is_archived)VALUES("
                    + mt.internalId + ",'" + XmlUtil.escapeSql(currentDevice.mfrSerial) + "','" + XmlUtil.escapeSql(mt.sysDescr) + "'," + mt.tonerNumber
                    + ",'" + mt.tonerSymbol + "'," + mt.maxLevel + "," + mt.currentLevel + "," + mt.engineCycles + ",0,'"
                    + LicenceManager.formatDate(mt.readDate) + "'," + mt.rawLevel + ",'" + XmlUtil.escapeSql(mt.sku)
                    + "','" + XmlUtil.escapeSql(mt.serialNumber) + "'";
            // Only the 'N' insert asks for generated keys. newId stays 0 if none is returned, and
            // 0 is even, so the recovery below runs.
            count = stmtT.executeUpdate(sql + ",'N')", Statement.RETURN_GENERATED_KEYS);
            int newId = 0;
            ResultSet keys = stmtT.getGeneratedKeys();
            if(keys.next()) {
                newId = keys.getInt(1);
            }
            // The 'N' row must have an odd record ID, followed by its 'Y' copy
            if(newId % 2 == 0) {
                log.warn("Inserted toner_monitor N record with even numbered ID {}; recovering...", newId);
                stmtT.executeUpdate("DELETE FROM toner_monitor WHERE record_id = " + newId);
                count = stmtT.executeUpdate(sql + ",'N')", Statement.RETURN_GENERATED_KEYS);
                ResultSet retryKeys = stmtT.getGeneratedKeys();
                if(retryKeys.next()) {
                    newId = retryKeys.getInt(1);
                }
            }
            // The 'Y' copy is inserted only after an odd 'N' key, and count must reach 2 before
            // recordId is updated and the pair is sent. sendTonerToPortal with isFirst true queues
            // the copy under recordId + 1; for example key 41 is sent as record 41 with a copy as
            // 42.
            if((count > 0) && (newId % 2 == 1) && ((count += stmtT.executeUpdate(sql + ",'Y')")) > 1)) {
                mt.recordId = newId;
                logDebug("+++ inserted with record_id " + mt.recordId);
                try {
                    sendTonerToPortal(mt, true);
                } catch(Exception e) {
                    log.error("Failed to send cons update to Portal for {}", mt.toString(), e);
                }
            }
        } catch(Exception e) {
            log.error("insertTonerRow with {}", mt.toString(), e);
        }
        // True only when both inserts succeeded; the callers in this class do not use the result.
        return (count == 2);
    }

    /**
     * Classifies a supply, compares it with its stored record and inserts or
     * updates the record and Portal as needed.
     * 
     * @param mt The supply to process.
     * @param stmtT An open JDBC Statement instance.
     */
    private void processMibToner(MibToner mt, Statement stmtT)
    {
        logDebug("pmt: " + mt.internalId + "." + mt.tonerNumber + " max=" + mt.maxLevel + ", raw=" + mt.rawLevel);
        // Colour and category are worked out from scratch on every call. The colorant and
        // description steps only fill values still null, while the supply-type switch and the
        // model-specific steps overwrite them.
        mt.colour = null;
        mt.category = null;

        // Colour from the colorant name
        if((mt.colorName != null) && (mt.colorName.trim().length() > 0)) {
            String tmpColour = mt.colorName.toUpperCase().trim();
            if(tmpColour.contains("BLACK")) {
                mt.colour = ConsumableColour.BLACK;
            } else if(tmpColour.contains("CYAN")) {
                mt.colour = ConsumableColour.CYAN;
            } else if(tmpColour.contains("MAGENTA") || tmpColour.contains("MAGNETA")) {
                mt.colour = ConsumableColour.MAGENTA;
            } else if(tmpColour.contains("YELLOW")) {
                mt.colour = ConsumableColour.YELLOW;
            } else if(tmpColour.contains("OTHER")) {
                mt.colour = ConsumableColour.NONE;
            } else {
                mt.colour = ConsumableColour.OTHER;
            }
        }

        // Category from the supply type
        switch(mt.supplyType) {
            // Type codes 3, 5, 6, 7, 12, 13 and 21 are markers (the set isMarkerType accepts) and
            // keep the colorant colour. The waste, transport, other and finishing groups, and
            // imaging type 15, force colour NONE, while 9 and 10 keep it. Unlisted types leave
            // category null for the description tests.
            case 3:
            case 5:
            case 6:
            case 7:
            case 12:
            case 13:
            case 21:
                mt.category = ConsumableCategory.MARKER;
                break;
            case 4:
            case 8:
            case 14:
                mt.category = ConsumableCategory.WASTE;
                mt.colour = ConsumableColour.NONE;
                break;
            case 9:
            case 10:
                mt.category = ConsumableCategory.IMAGING;
                break;
            case 15:
                mt.category = ConsumableCategory.IMAGING;
                mt.colour = ConsumableColour.NONE;
                break;
            case 20:
                mt.category = ConsumableCategory.TRANSPORT;
                mt.colour = ConsumableColour.NONE;
                break;
            case 24:
            case 26:
                mt.category = ConsumableCategory.OTHER;
                mt.colour = ConsumableColour.NONE;
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                mt.category = ConsumableCategory.FINISHING;
                mt.colour = ConsumableColour.NONE;
                break;
            default:
                break;
        }

        // Model 11 supplies of type 18 are split by the class value that readSupplyStatus stored
        // in subColorIndex: 4 means waste, anything else means other. These overrides run after
        // the type switch and replace its result.
        if((mt.snmpOid == 11) && (mt.supplyType == 18)) {
            if(mt.subColorIndex == 4) {
                mt.category = ConsumableCategory.WASTE;
                mt.colour = ConsumableColour.NONE;
            } else {
                mt.category = ConsumableCategory.OTHER;
                mt.colour = ConsumableColour.NONE;
            }
        }
        // Maintenance overrides apply to models 11 and 253 only for the named type codes. Any
        // model 1248 supply whose description mentions MAINT becomes waste, the same rule
        // alertConsumableType applies to that model's alerts.
        if((mt.snmpOid == 11) && (mt.supplyType == 15) && (mt.sysDescr != null) && mt.sysDescr.toUpperCase().contains("MAINT")) {
            mt.category = ConsumableCategory.MAINTENANCE;
            mt.colour = ConsumableColour.NONE;
        }
        if((mt.snmpOid == 253) && (mt.supplyType == 20) && (mt.sysDescr != null) && mt.sysDescr.toUpperCase().contains("MAINT")) {
            mt.category = ConsumableCategory.MAINTENANCE;
            mt.colour = ConsumableColour.NONE;
        }
        if((mt.snmpOid == 1248) && (mt.sysDescr != null) && mt.sysDescr.toUpperCase().contains("MAINT")) {
            mt.category = ConsumableCategory.WASTE;
            mt.colour = ConsumableColour.NONE;
        }

        // Category from the description
        if((mt.category == null) && (mt.sysDescr != null)) {
            String descr = mt.sysDescr.toUpperCase();
            boolean isWaste = (descr.contains("WAST") || descr.contains("COLLEC")
                    || (descr.contains("UNID") && (descr.contains("COL") || descr.contains("RECOG")))
                    || descr.contains("RECOVERY BOX") || descr.contains("RESTTONER"))
                    && !descr.contains("PUNCH") && !descr.contains("SCRAP") && !descr.contains("PAPER") && !descr.contains("DUST");
            if(isWaste) {
                mt.category = ConsumableCategory.WASTE;
                mt.colour = ConsumableColour.NONE;
            } else if(descr.contains("DEVEL") || descr.contains("IMAG") || descr.contains("DRUM") || descr.contains("TROMMEL")
                    || descr.contains("PHOTOCOND")) {
                mt.category = ConsumableCategory.IMAGING;
            } else if(descr.contains("FUSE") || descr.contains("FUSI") || descr.contains("FUSOR")) {
                mt.category = ConsumableCategory.IMAGING;
                mt.colour = ConsumableColour.NONE;
            } else if(descr.contains("MAINT")) {
                mt.category = ConsumableCategory.MAINTENANCE;
                mt.colour = ConsumableColour.NONE;
            } else if(descr.contains("BELT") || descr.contains("NSPO") || descr.contains("NSFE")) {
                mt.category = ConsumableCategory.TRANSPORT;
                mt.colour = ConsumableColour.NONE;
            } else if(descr.contains("STAPLE") && !descr.contains("WAST") && !descr.contains("DUST")) {
                mt.category = ConsumableCategory.FINISHING;
                mt.colour = ConsumableColour.NONE;
            } else if(descr.contains("TONER") || descr.contains("CART") || descr.contains("INK")) {
                if(descr.contains("FILT") || descr.contains(" SUMP") || descr.contains("CLEAN") || descr.contains("BLOTTER")) {
                    mt.category = ConsumableCategory.OTHER;
                } else {
                    mt.category = ConsumableCategory.MARKER;
                }
            }
        }

        // Colour from the description
        if((mt.colour == null) && (mt.sysDescr != null)) {
            String descr = mt.sysDescr.toUpperCase();
            if(descr.contains("CYAN") || descr.contains("(C)") || descr.contains("CIANO") || descr.contains("CIAN")
                    || descr.contains("CYAAN")) {
                mt.colour = ConsumableColour.CYAN;
            } else if(descr.contains("MAGENTA") || descr.contains("MAGNETA") || descr.contains("(M)")) {
                mt.colour = ConsumableColour.MAGENTA;
            } else if(descr.contains("YELLOW") || descr.contains("(Y)") || descr.contains("JAUNE") || descr.contains("GELB")
                    || descr.contains("GIALLO") || descr.contains("AMARILLO") || descr.contains("AMARELO")
                    || descr.contains("GUL ") || descr.contains("GELE ") || descr.contains("GEEL")) {
                mt.colour = ConsumableColour.YELLOW;
            } else if(descr.contains("BLACK") || descr.contains("(K)") || descr.contains("MONO") || descr.contains("NOIR")
                    || descr.contains("SCWARZ") || descr.contains("NERO") || descr.contains("NEGRO")
                    || descr.contains("PRETO") || descr.contains("ZWART") || descr.contains("SVART")) {
                mt.colour = ConsumableColour.BLACK;
            } else if(mt.category == ConsumableCategory.MARKER) {
                mt.colour = ConsumableColour.ASSUMED_BLACK;
            }
        }

        // After these two defaults, neither colour nor category is null.
        if(mt.colour == null) {
            mt.colour = ConsumableColour.UNKNOWN;
        }
        if(mt.category == null) {
            mt.category = ConsumableCategory.UNKNOWN;
        }

        // checkAlerts receives the low and empty lists built in processAlerts. shouldIgnoreLevel
        // can then stop this supply before any database access.
        mt.checkAlerts(lowCartridges, emptyCartridges);
        if(mt.shouldIgnoreLevel(currentDevice)) {
            logDebug("ign: " + mt.toString());
            return;
        }

        try {
            // duplicateRecordIds is an instance list reused across supplies and cleared on each
            // call. It receives the IDs of every active row for this device and supply number,
            // newest first.
            if(duplicateRecordIds == null) {
                duplicateRecordIds = new ArrayList();
            } else {
                duplicateRecordIds.clear();
            }
            ResultSet rs = stmtT.executeQuery("SELECT record_id FROM toner_monitor  WHERE internal_id = " + mt.internalId
                    + " AND toner_number = " + mt.tonerNumber + " AND is_archived = 'N' ORDER BY record_id DESC");
            while(rs.next()) {
                duplicateRecordIds.add(rs.getInt(1));
            }
            // With no active row, the supply is stored only if updateLevel returns true, and
            // populateHistory runs after the insert; otherwise the unusable levels are logged and
            // nothing is stored.
            if(duplicateRecordIds.isEmpty()) {
                // First record for this supply
                try {
                    if(mt.updateLevel()) {
                        insertTonerRow(mt, stmtT);
                        mt.populateHistory(stmtT);
                        return;
                    }
                    if(MonitorUtils.debugLevel > 0) {
                        logEvent("ILP", "INFO 987: Unhandled MIB consumable levels (max=" + mt.maxLevel + ", level=" + mt.rawLevel
                                + ") for device " + mt.internalId + " item " + mt.tonerNumber + " (" + mt.sysDescr + ")");
                    }
                    return;
                } catch(Exception e) {
                    log.error("processMibToner for {}.{}", mt.internalId, mt.tonerNumber, e);
                    return;
                }
            }
            // The newest active row becomes this supply's record. Any older active rows for the
            // same number are archived locally and queued for remote archiving one by one, so the
            // next read finds a single active row. Example: IDs 57, 41 and 33 keep 57 and archive
            // 41 and 33.
            mt.recordId = (Integer)duplicateRecordIds.remove(0);
            if(duplicateRecordIds.size() > 0) {
                for(Integer oldId : (ArrayList<Integer>)duplicateRecordIds) {
                    int recId = oldId;
                    try {
                        stmtT.executeUpdate("UPDATE toner_monitor set is_archived='Y' WHERE record_id = " + recId);
                        archiveTonerRecord(recId, currentDevice.internalId);
                        logDebug("archived duplicate 'N' row with record_id=" + recId);
                    } catch(Exception e) {
                        log.error("processMibToner for {}.{}", mt.internalId, mt.tonerNumber, e);
                    }
                }
            }
            // loadState runs with recordId already set. The comparisons below use previousPercent,
            // dbLastPages and dbLevel, which this method does not set itself.
            mt.loadState(stmtT);
        } catch(Exception e) {
            log.error("processMibToner for {}.{}", mt.internalId, mt.tonerNumber, e);
            return;
        }

        mt.resolveLevel();
        logDebug("upd: " + mt.toString());
        // After resolveLevel, a supply is stored only with a positive maximum and a level of 0 or
        // more; for example a level of -2, or a maximum of -2, is logged and skipped.
        if(!((mt.maxLevel > 0) && (mt.currentLevel >= 0))) {
            String msg = "Unhandled toner levels (max=" + mt.maxLevel + ", level=" + mt.currentLevel + ", raw=" + mt.rawLevel
                    + ") for device " + mt.internalId + " item " + mt.tonerNumber + " (" + mt.sysDescr + ")";
            logDebug(msg);
            if(MonitorUtils.debugLevel > 0) {
                logEvent("ILP", "INFO 1027: " + msg);
            }
            return;
        }
        // A level above its maximum, such as 120 of 100, is also skipped without touching the
        // stored row.
        if(mt.currentLevel > mt.maxLevel) {
            String msg = "Ignoring toner level (" + mt.currentLevel + ") greater than the maximum (" + mt.maxLevel + ") for device "
                    + mt.internalId + " toner " + mt.tonerNumber + " (" + mt.sysDescr + ")";
            logDebug(msg);
            if(MonitorUtils.debugLevel > 0) {
                logEvent("ILP", "INFO 1038: " + msg);
            }
            return;
        }

        try {
            boolean updateLocal = false;
            boolean updatePortal = false;
            // A pending level only updates last_level locally, plus the raw level remotely when
            // sendRawLevels is set. A level at least as high as before updates fully if pages
            // grew, else locally with a timestamp-only remote message. If isItemChanged reports
            // true, a new row pair is inserted instead. Everything else counts as a drop.
            if(mt.pendingAcceptance) {
                logDebug("awaiting repeat read confirmation");
                runUpdate(stmtT, mt, "UPDATE toner_monitor SET last_level=" + mt.rawLevel + " WHERE record_id=" + mt.recordId);
                if(sendRawLevels) {
                    logDebug("updating Portal with raw level only");
                    ArrayList<SqlCondition> vals = new ArrayList<>();
                    try {
                        vals.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
                        vals.add(new SqlCondition("record_id", mt.recordId, true));
                        vals.add(new SqlCondition("toner_raw", mt.rawLevel, false));
                        StringBuilder sb = DbMessageCodec.encodeMessage(false, true, "wan_toner_monitor", vals, true);
                        LicenceManager.portalClient.queueBuilderMessage(sb, "Consumable", 3);
                    } finally {
                        vals.clear();
                    }
                }
            } else if((mt.currentPercent() >= mt.previousPercent())
                    && ((mt.currentLevel != 0) || !mt.validZero || (mt.dbLevel <= 0))) {
                if(mt.currentPercent() == mt.previousPercent()) {
                    // Equal percentage with more pages (for example 1500 to 1620) means a full
                    // local and remote update. Otherwise the local row is rewritten and the remote
                    // side only gets the new epoch.
                    if(mt.engineCycles > mt.dbLastPages) {
                        logDebug("level unchanged, pages incremented from " + mt.dbLastPages + " to " + mt.engineCycles);
                        updateLocal = true;
                        updatePortal = true;
                    } else {
                        logDebug("level and pages unchanged");
                        updateLocal = true;
                        logDebug("updating Portal with timestamp only");
                        ArrayList<SqlCondition> vals = new ArrayList<>();
                        try {
                            vals.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
                            vals.add(new SqlCondition("record_id", mt.recordId, true));
                            vals.add(new SqlCondition(true, "epoch", LicenceManager.formatDate(mt.readDate), false));
                            StringBuilder sb = DbMessageCodec.encodeMessage(false, true, "wan_toner_monitor", vals, true);
                            LicenceManager.portalClient.queueBuilderMessage(sb, "Consumable", 3);
                        } finally {
                            vals.clear();
                        }
                    }
                } else if(mt.isItemChanged()) {
                    // A rise with isItemChanged true inserts a fresh pair through insertTonerRow,
                    // which archives the current recordId first; neither update below runs in this
                    // case.
                    logDebug("inserting toner row due to itemChanged = true");
                    insertTonerRow(mt, stmtT);
                } else {
                    logDebug("level has increased from " + mt.previousPercent() + "% to " + mt.currentPercent() + "% - INCREASING");
                    updateLocal = true;
                    updatePortal = true;
                }
            } else {
                logDebug("updating dropped level from " + mt.previousPercent() + "% to " + mt.currentPercent() + "%");
                updateLocal = true;
                updatePortal = true;
            }
            // The local update rewrites the kept record's level, maximum, pages, description,
            // timestamp, raw level, SKU and serial. runUpdate logs any failure, and the remote
            // update still follows.
            if(updateLocal) {
                logDebug("updating local toner_monitor record");
                runUpdate(stmtT, mt,
                        "UPDATE toner_monitor SET toner_current = " + mt.currentLevel + ", toner_max =" + mt.maxLevel + ", mono_pages = "
                        + mt.engineCycles + ", toner = '" + XmlUtil.escapeSql(mt.sysDescr) + "', epoch='" + LicenceManager.formatDate(mt.readDate)
                        + "', last_level=" + mt.rawLevel + ", sku='" + XmlUtil.escapeSql(mt.sku) + "', serial='" + XmlUtil.escapeSql(mt.serialNumber)
                        + "' WHERE record_id = " + mt.recordId);
            }
            if(updatePortal) {
                // Remote updates use isFirst false, so only the record under its existing recordId
                // is sent.
                sendTonerToPortal(mt, false);
            }
        } catch(Exception e) {
            log.error("processMibToner with {}", mt.toString(), e);
            logEvent("ILP", "FAILURE 540: " + e.toString());
        }
    }

    /**
     * Reads Ricoh's private consumable table.
     * 
     * @return A non-null list of 0 or more consumables.
     */
    private List readRicohTonerEntries()
    {
        final List entryList = new ArrayList();
        // The four columns of a private table are walked in step with getNextValues. At most 19
        // entries are read, because safetyCount is pre-incremented against 20.
        final n rNameOid = new n("1.3.6.1.4.1.367.3.2.1.2.24.1.1.2");
        final n rDescrOid = new n("1.3.6.1.4.1.367.3.2.1.2.24.1.1.3");
        final n rTypeOid = new n("1.3.6.1.4.1.367.3.2.1.2.24.1.1.4");
        final n rLevelOid = new n("1.3.6.1.4.1.367.3.2.1.2.24.1.1.5");
    
        try {
            int safetyCount = 0;
            W rVals[] = (session.getNextValues(new n[] {rNameOid, rDescrOid, rTypeOid, rLevelOid}));
            while(++safetyCount < 20 && rVals != null && rVals.length == 4 && rVals[0].a().a(rNameOid) && rVals[1].a().a(rDescrOid) && rVals[2].a().a(rTypeOid) && rVals[3].a().a(rLevelOid)) {
                // Map values for the current entry into a probe target object
                ProbeTarget rpt = new ProbeTarget(MonitorUtils.snmpOctetToString(rVals[0]), MonitorUtils.snmpOctetToString(rVals[1]), MonitorUtils.getIntValue(rVals[2]), MonitorUtils.getIntValue(rVals[3]));
                // Entries keep the device's order. The caller reads the third and fourth
                // constructor values back through timeoutMs and retries.
                entryList.add(rpt);

                // Get the next entry
                rVals = session.getNextValues(new n[] {rVals[0].a(), rVals[1].a(), rVals[2].a(), rVals[3].a()});
            }
        } catch(Exception e) {
            // An error ends the walk but keeps the entries already collected.
            log.error("readRicohTonerEntries for {}", currentDevice.internalId, e);
        }
        return entryList;
    }

    /**
     * Determines whether a supply type code is for a marker supply.
     * 
     * @param codeNo The supply code type.
     * @return Whether the code is for a marker supply.
     */
    private static boolean isMarkerType(final int codeNo)
    {
        // Uses the same code set as the MARKER case in processMibToner; readDeviceConsumables uses
        // it to pick the supplies that private entries may update.
        switch(codeNo) {
        case 3:
        case 5:
        case 6:
        case 7:
        case 12:
        case 13:
        case 21:
            return true;
        }
        return false;
    }

    /**
     * Chooses between the public level and the Ricoh level of a consumable.
     * The public level is kept if it is in a reasonable range compared with
     * the Ricoh level; otherwise the Ricoh level is used.
     * 
     * @param mibToner The MibToner object representing the consumable.
     * @param rLevel The Ricoh level issued for the corresponding toner index.
     */
    private static void chooseLevel(final MibToner mibToner, final int rLevel)
    {
        final int mLevel = mibToner.rawLevel;
        boolean choose = false;

        // The public level is considered only when the capacity is 100 or unreported (-2) and the
        // level lies strictly between 0 and 100. Otherwise the private level always replaces it.
        if((((mibToner.maxLevel == 100) || (mibToner.maxLevel == -2)) &&
            (mLevel > 0) && (mLevel < 100))) {
            // Above 20, the public level is kept if it is within 10 points: public 45 with private
            // 50 keeps 45, while private 80 gives 80. From 1 to 20 it is kept only at 30 or below.
            // Private -100 keeps it only below lowTonerLevel (3 with the default 5), -3 always
            // keeps it, and 0 or any other value replaces it.
            if(rLevel > 20) {
                // Use the public level if it is close to the Ricoh level
                choose = (Math.abs(rLevel - mLevel) <= 10);
            } else if((rLevel <= 20) && (rLevel > 0)) {
                // Use the public level only if it is not high
                choose = (mLevel <= 30);
            } else if(rLevel == -100) {
                // Ricoh reports low: use the public level only if it is low too
                choose = (mLevel < lowTonerLevel);
            } else if(rLevel == -3) {
                choose = true;
            }
        }

        if(choose == false) {
            // Use the Ricoh level
            mibToner.rawLevel = rLevel;
        } else if(mLevel != rLevel) {
            log.trace("Using public level {} not Ricoh level {} for {}.{}", mLevel, rLevel, mibToner.internalId, mibToner.tonerNumber);
        }
    }
    
    /**
     * Reads consumable levels for Brother devices from the private level
     * structure.
     */
    private void readBrotherLevels()
    {  
        try {
            // A single value is fetched, and it must be an o holding more than three bytes before
            // it is parsed; anything else leaves mibToners unchanged.
            n brOid = new n("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.8");
            W w = session.getValueChecked(brOid, false, false);
            if((w != null) && (w.a().a(brOid)) && (w.b() instanceof o)) {
                o octets = (o)w.b();
                byte bytes[] = octets.a();
                
                if(bytes.length > 3) {
                    Map<Integer, Integer> levelMap = new HashMap<> ();

                    // Wrap the byte array in a ByteBuffer for easier manipulation
                    ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

                    // Read id, type and value entries until the end of the data or an unexpected type
                    while(byteBuffer.remaining() > 2) {
                        // Each entry is an id byte, a type tag byte, a length byte and the value.
                        // Lengths 4, 2 and 1 are read big-endian, with 2- and 1-byte values
                        // unsigned and 4-byte values as a signed int. Example: bytes 6F 01 02 1F
                        // 40 give id 0x6f with value 8000.
                        int id = byteBuffer.get() & 0xFF;        // Read level id as unsigned byte
                        int typeTag = byteBuffer.get() & 0xFF;   // Read value type as unsigned byte

                        // A type tag other than 0x01 ends parsing completely, keeping the entries
                        // already read.
                        if(typeTag != 0x01) {
                            break;
                        }

                        int valueLength = byteBuffer.get() & 0xFF;  // Read value length as unsigned byte

                        // The length checks protect the buffer. A length of 4 with only 3 bytes
                        // left reaches the break below, and an unhandled length such as 3 skips
                        // that many bytes if they are present.
                        if((valueLength == 4) && (byteBuffer.remaining() >= 4)) {
                            int result = byteBuffer.getInt();
                            levelMap.put(id, result);
                        } else if((valueLength == 2) && (byteBuffer.remaining() >= 2)) {
                            int result = byteBuffer.getShort() & 0xFFFF; // Read as unsigned short for 2-byte size
                            levelMap.put(id, result);
                        } else if((valueLength == 1) && (byteBuffer.remaining() > 0)) {
                            int result = byteBuffer.get() & 0xFF;  // Read single byte value as unsigned
                            levelMap.put(id, result);
                        } else if(byteBuffer.remaining() < valueLength) {
                            // Not enough bytes remain for the specified length
                            break;                        
                        } else {
                            // Just skip the value length and continue
                            byteBuffer.position(byteBuffer.position() + valueLength);
                        }
                    }

                    if(log.isTraceEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        for(Map.Entry<Integer, Integer> entry : levelMap.entrySet()) {
                            sb.append("0x").append(Integer.toHexString(entry.getKey())).append("=").append(entry.getValue()).append(", ");
                        }
                        log.trace("for Brother at {} read {}", this.currentDevice.ipAddress, sb.toString());
                    }

                    // Only supplies that still lack a level receive these values; see
                    // applyLevelMap.
                    applyLevelMap(levelMap);
                }
            }
        } catch(Exception e) {
            log.warn("Error reading levels for Brother device {}", this.currentDevice.internalId, e);
        }
    }

    /**
     * Set final raw level values into mibToners map for Brother device.
     * @param levelMap Raw level values keyed by level id.
     */
    private void applyLevelMap(Map<Integer, Integer> levelMap)
    {
        // Each level starts at -1, meaning not found. For each colour, the first key present in
        // the listed order wins, so a percentage beats a pair, a direct level and a status code.
        // Example: 0x6f with 8000 gives levelK 80, and any 0xa1 value is ignored.
        int levelK = -1;
        int levelC = -1;
        int levelM = -1;
        int levelY = -1;
        int levelWaste = -1;

        if(levelMap.containsKey(0x6f)) {
            // 111 black %
            levelK = levelMap.get(0x6f) / 100;
        } else if(levelMap.containsKey(0xa1)) {
            // 161 black pair
            levelK = pairToPercent(levelMap.get(0xa1));
        } else if(levelMap.containsKey(0x81)) {
            // 129 black level
            levelK = levelMap.get(0x81);
        } else if(levelMap.containsKey(0x31)) {
            // 49 black code
            levelK = levelFromStatusCode(levelMap.get(0x31));
        }
    
        if(levelMap.containsKey(0x70)) {
            // 112 cyan %
            levelC = levelMap.get(0x70) / 100;
        } else if(levelMap.containsKey(0xa2)) {
            // 162 cyan pair
            levelC = pairToPercent(levelMap.get(0xa2));
        } else if(levelMap.containsKey(0x82)) {
            // 130 cyan level
            levelC = levelMap.get(0x82);
        } else if(levelMap.containsKey(0x32)) {
            // 50 cyan code
            levelC = levelFromStatusCode(levelMap.get(0x32));
        }
    
        if(levelMap.containsKey(0x71)) {
            // 113 magenta %
            levelM = levelMap.get(0x71) / 100;
        } else if(levelMap.containsKey(0xa3)) {
            // 163 magenta pair
            levelM = pairToPercent(levelMap.get(0xa3));
        } else if(levelMap.containsKey(0x83)) {
            // 131 magenta level
            levelM = levelMap.get(0x83);
        } else if(levelMap.containsKey(0x33)) {
            // 51 magenta code
            levelM = levelFromStatusCode(levelMap.get(0x33));
        }
    
        if(levelMap.containsKey(0x72)) {
            // 114 yellow %
            levelY = levelMap.get(0x72) / 100;
        } else if(levelMap.containsKey(0xa4)) {
            // 164 yellow pair
            levelY = pairToPercent(levelMap.get(0xa4));
        } else if(levelMap.containsKey(0x84)) {
            // 132 yellow level
            levelY = levelMap.get(0x84);
        } else if(levelMap.containsKey(0x34)) {
            // 52 yellow code
            levelY = levelFromStatusCode(levelMap.get(0x34));
        }

        // Waste prefers the status code over the direct level, the reverse of the colour order.
        if(levelMap.containsKey(0x55)) {
            // 85 waste code
            levelWaste = levelFromStatusCode(levelMap.get(0x55));
        } else if(levelMap.containsKey(0x85)) {
            // 133 waste level
            levelWaste = levelMap.get(0x85);
        }

        if(log.isTraceEnabled()) {
            log.trace("levelK is {}, levelC is {}, levelM is {}, levelY is {}, levelWaste is {}", levelK, levelC, levelM, levelY, levelWaste);
        }

        // Assign supply levels to mibToners map:
        if(levelK >= 0) {
            // Black is written to the first of indexes 1 and 2 whose raw level is still negative
            // and whose colorant name is black; a supply that already has a table level keeps it.
            for(int index = 1; index <= 2; index++) {
                MibToner mt = (MibToner)mibToners.get(index);
                if((mt != null) && (mt.rawLevel < 0) && "black".equalsIgnoreCase(mt.colorName)) {
                    mt.setUnit(19);
                    mt.maxLevel = 100;
                    mt.rawLevel = levelK;
                    break;
                }
            }
        }

        // Colour levels go only to indexes 2 to 4 with a negative raw level, chosen by colorant
        // name. Unit 19 and maximum 100 are set only if a level was actually written, so a supply
        // with no matching colour keeps its old unit and capacity.
        for(int index = 2; index <= 4; index++) {
            MibToner mt = (MibToner)mibToners.get(index);
            if((mt != null) && (mt.rawLevel < 0)) {
                if("cyan".equalsIgnoreCase(mt.colorName)) {
                    if(levelC >= 0) {
                        mt.rawLevel = levelC;
                    }
                } else if("magenta".equalsIgnoreCase(mt.colorName)) {
                    if(levelM >= 0) {
                        mt.rawLevel = levelM;
                    }
                } else if("yellow".equalsIgnoreCase(mt.colorName)) {
                    if(levelY >= 0) {
                        mt.rawLevel = levelY;
                    }
                }
                if(mt.rawLevel >= 0) {
                    mt.setUnit(19);
                    mt.maxLevel = 100;
                }
            }
        }

        // assign the waste level to waste supplies without a level
        for(MibToner mt : (Collection<MibToner>)mibToners.values()) {
            // Every waste-type supply (4 or 8) still lacking a level gets levelWaste, unit 19 and
            // maximum 100, even when levelWaste is -1, so it then has a maximum of 100 with a
            // negative level.
            if(((mt.supplyType == 4) || (mt.supplyType == 8)) && (mt.rawLevel < 0)) {
                mt.setUnit(19);
                mt.maxLevel = 100;
                mt.rawLevel = levelWaste;
            }
        }
    }

    /**
     * Converts an integer holding two bytes into a percentage.
     *
     * @param val An integer value.
     * @return The high byte as a percentage of the low byte, or -1 if not
     *         calculable.
     */
    private static int pairToPercent(final int val)
    {
        // Example: 0x3264 gives a = 50 and b = 100, so the result is 50. A low byte of 0, as in
        // 0x3200, returns -1. Bits above the lower 16 are ignored, and a > b gives more than 100.
        final int a = (val >> 8) & 0xFF;
        final int b = val & 0xFF;
        if(b != 0) {
            return (a * 100) / b;
        }

        return -1; // division by zero
    }
    
    /**
     * Converts a status code into a raw level value.
     *
     * @param p A status code.
     * @return The level, or -1 for unknown codes.
     */
    private static int levelFromStatusCode(final int p)
    {
        // Codes 1 to 4 map to full, lowTonerLevel (5 by default), and empty for both 3 and 4. Any
        // other code, including 0, gives -1, which applyLevelMap treats as not found.
        int result = -1;
        switch(p) {
            case 1:
                result = 100;
                break;
            case 2:
                result = ConsumableMonitor.lowTonerLevel;
                break;
            case 3:
            case 4:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Reads the HP supply state flags into the supplies.
     */
    private void readHpConsumableState()
    {
        try {
            // offset is what a() returns for the base OID, and it is used to test and index each
            // reply. The loop feeds each reply back into getValueChecked and stops after 49 steps,
            // on a null reply, or when a reply fails the check against hpFlagsOid.
            final n hpFlagsOid = new n("1.3.6.1.4.1.11.2.3.9.4.2.1.4.1.10.7");
            final int offset = hpFlagsOid.a();
            W w = session.getValueChecked(hpFlagsOid, false, false);
            for(int safetyCount = 1; (safetyCount < 50) && (w != null) && w.a().a(hpFlagsOid); w = session.getValueChecked(w.a(), false, false), safetyCount++) {
                if((w.a().a() > offset) && (w.b() instanceof o)) {
                    final int cIx = (int)w.a().b(offset);
                    o tmpOct = (o)w.b();
                    byte[] bytes = tmpOct.a();
                    
                    // Only 4-byte values are used. They are read big-endian as one int and stored
                    // as hpFlags on the supply with index cIx; values for indexes not in mibToners
                    // are dropped.
                    if(bytes.length == 4) {
                        ByteBuffer buffer = ByteBuffer.wrap(bytes);
                        if(mibToners.containsKey(cIx)) {
                            ((MibToner)mibToners.get(cIx)).hpFlags = buffer.getInt();
                        }
                    }
                }
            }
        } catch(Exception e) {
            log.error("readHPConsState for {}", currentDevice.internalId, e);
        }
    }

    /**
     * Reads ink tank levels for HP Smart Tank devices from the device's web
     * XML and sets them into the mibToners map. All raw levels are first
     * reset to undetermined.
     */
    private void readSmartTankLevels()
    {
        // Every raw level is reset to -2 first, so a supply not matched by the XML below is stored
        // as undetermined rather than with its table level.
        for(MibToner mt : (Collection<MibToner>)mibToners.values()) {
            mt.rawLevel = -2;
        }
        try {
            Document doc = DeviceWebClient.getConsumableConfigXml(currentDevice);
            if(doc != null) {
                logDebug("Processing WSXML for Smart Tank device " + currentDevice.internalId + " at " + currentDevice.ipAddress);
                XPath xPath =  XPathFactory.newInstance().newXPath();
                // Only ConsumableInfo nodes whose type enum is inkTank are used; each one supplies
                // a label code, a percentage and two state strings.
                NodeList nodeList = (NodeList)xPath.evaluate("/ConsumableConfigDyn/ConsumableInfo[ConsumableTypeEnum[text()='inkTank']]", doc, XPathConstants.NODESET);
    
                for(int i = 0; i < nodeList.getLength(); i++) {
                    Node nd = nodeList.item(i);
                    String label = xPath.evaluate("ConsumableLabelCode", nd);
                    Double level = (Double)xPath.evaluate("ConsumablePercentageLevelRemaining", nd, XPathConstants.NUMBER);
                    String cState = xPath.evaluate("ConsumableLifeState/ConsumableState", nd);
                    String measuredState = xPath.evaluate("ConsumableLifeState/MeasuredQuantityState", nd);
                    logDebug("label=" + label + ", level=" + level + ", state=" + cState + ", measuredQuantityState=" + measuredState);
    
                    if(mibToners.isEmpty() == false) {
                        // Map Smart Tank consumable colour to Printer MIB supply name
                        String targetColour;
                        // Label letters map to colour words; any other label, including the empty
                        // string returned when the node is missing, is skipped.
                        switch(label) {
                            case "C":
                                targetColour = "cyan";
                                break;
                            case "M":
                                targetColour = "magenta";
                                break;
                            case "Y":
                                targetColour = "yellow";
                                break;
                            case "K":
                                targetColour = "black";
                                break;
                            default:
                                targetColour = null;
                                break;
                        }
                        if(targetColour != null) {
                            // The first supply of type 5 whose colorant name contains the colour
                            // word, ignoring case, is chosen; a colorant name such as "photo
                            // black" would therefore also match K.
                            MibToner matched = ((Collection<MibToner>)mibToners.values()).stream().filter((mt) -> {
                                if(((mt.supplyType == 5) && (mt.colorName != null) && (mt.colorName.toLowerCase().contains(targetColour)))) {
                                    return true;
                                } else {
                                    return false;
                                }}).findFirst().orElse(null);
    
                            if(matched != null) {
                                matched.setUnit(19);
                                // dbMaxLevel, not maxLevel, is set to 100 here. A measured state
                                // of unknown, or a missing number (XPath gives NaN), leaves the
                                // level at -2. Otherwise the percentage is truncated, so 42.7
                                // gives 42; exactly 0 sets validZero, which processMibToner's drop
                                // test reads, and 100 sets validMax.
                                matched.dbMaxLevel = 100;
                                if("unknown".equals(measuredState)) {
                                    matched.rawLevel = -2;
                                } else {
                                    matched.rawLevel = level.isNaN() ? -2 : level.intValue();
                                    if(matched.rawLevel == 0) {
                                        matched.validZero = true;
                                    } else if(matched.rawLevel == 100) {
                                        matched.validMax = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                logDebug("Failed to read expected WSXML response for Smart Tank device " + currentDevice.internalId + " at " + currentDevice.ipAddress);
            }
        } catch(Exception e) {
            log.warn("Error reading levels for HP Smart Tank device {}", this.currentDevice.internalId, e);
        }
    }

    /**
     * Handles HP DesignJet devices: reads their supplies and records the
     * consumable model of the device, archiving old records on a switch to
     * DesignJet supplies.
     * 
     * @param stmt An open JDBC Statement instance.
     * @return true to continue processing, false to skip the device.
     */
    private boolean handleDesignJet(Statement stmt)
    {
        try {
            String model = null;
            // The stored cons_model value records whether the device was last handled as 'DJ' or
            // as plain 'P'. It is read before the walk so the outcome can be compared with it.
            ResultSet rs = stmt.executeQuery("SELECT model FROM cons_model WHERE internal_id=" + this.currentDevice.internalId);
            if(rs.next()) {
                model = rs.getString(1);
            }
            boolean gotDj = this.readDesignJetToners();
            // After a successful walk, a missing or different stored model is set to DJ and all
            // active rows of the device are archived; a stored DJ model leaves the rows alone.
            if(gotDj) {
                boolean mustArchive = false;
                if(model == null) {
                    stmt.executeUpdate("INSERT INTO cons_model(internal_id,model) VALUES (" + this.currentDevice.internalId + ", 'DJ')");
                    mustArchive = true;
                } else if(!"DJ".equals(model)) {
                    log.info("HP ID {} with with cons_model {} now switching to DJ", this.currentDevice.internalId, model);
                    stmt.executeUpdate("UPDATE cons_model SET model='DJ', dated=CURRENT_TIMESTAMP WHERE internal_id=" + this.currentDevice.internalId);
                    mustArchive = true;
                }
                if(mustArchive) {
                    // Archive the device's current toner_monitor rows
                    final int internalId = this.currentDevice.internalId;
                    Statement stmtT = stmt;
                    try {
                        final ArrayList old1RecIds = new ArrayList();
                        // IDs are collected before the bulk UPDATE so that each archived row can
                        // also be queued for remote archiving. Locally, one UPDATE archives all of
                        // them.
                        ResultSet physRs = stmtT.executeQuery("SELECT record_id FROM toner_monitor  WHERE internal_id = " + internalId + " AND is_archived = 'N' ORDER BY record_id");
                        while(physRs.next()) {
                                old1RecIds.add(physRs.getInt(1));
                        }
                        stmtT.executeUpdate("UPDATE toner_monitor SET is_archived='Y' WHERE internal_id=" + internalId + " AND is_archived='N'");
                        for(Integer recToChange : (ArrayList<Integer>)old1RecIds) {
                            archiveTonerRecord(recToChange, internalId);
                        }
                        if((MonitorUtils.debugLevel > 1) && (old1RecIds.isEmpty() == false)) {
                            log.info("Archived {} toner_monitor rows for device {}", old1RecIds.size(), internalId);
                        }
                    } catch(Exception e) {
                        log.error("Error archiving toner_monitor records for device {}", internalId, e);
                    }
                }
            } else if("DJ".equals(model)) {
                log.warn("Failed to read expected DesignJet supplies info for device {} at {}", this.currentDevice.internalId, this.currentDevice.ipAddress);
                return false;
            } else if(model == null) {
                stmt.executeUpdate("INSERT INTO cons_model(internal_id,model) VALUES (" + this.currentDevice.internalId + ", 'P')");
                return true;
            }
            return true;
        } catch(Exception e) {
            log.error("Error in handleHPDesignJet for device {}", this.currentDevice.internalId, e);
        }
        // Any exception returns false, which makes readDeviceConsumables stop before anything is
        // stored.
        return false;
    }

    /**
     * Gets HP DesignJet consumables and sets raw levels into mibToners map.
     * 
     * @return true if any DesignJet supplies were read.
     */
    private boolean readDesignJetToners()
    {
        // Supplies are collected in a separate map keyed by entry index and merged only at the
        // end, so a walk that stops partway still merges the entries it found.
        TreeMap tonersMap = new TreeMap();
        try {
            int safetyCount = 1;
            n djBaseOid = new n("1.3.6.1.4.1.11.2.3.9.4.2.1.4.1.5.4");
            // entryOffset and colOffset are positions derived from what a() returns for the base
            // OID; cIx and cColIx are read with b() at those positions in each reply.
            int entryOffset = djBaseOid.a();
            int colOffset = entryOffset + 1;
            W w = session.getValueChecked(djBaseOid, false, false);
            n nextOid = null;

            // The walk steps through columns 1, 4, 18, 26 and 28 of each entry, as the branch
            // comments name them, and after 28 requests entry cIx + 1. An unexpected column feeds
            // the reply back in. It stops after 99 steps, on a null reply, or when a reply fails
            // the base or length checks.
            while(safetyCount < 100 && w != null && w.a().a(djBaseOid) && w.a().a() > colOffset) {

                final int cIx = (int)w.a().b(entryOffset);
                final int cColIx = (int)w.a().b(colOffset);
                // A supply is created only at column 1. Later columns update it only if that entry
                // exists, so an entry whose level was never read gets no SKU, serial or colour.
                if(cColIx == 1) { // present level
                    final int level = MonitorUtils.getIntValue(w);
                    MibToner mt = new MibToner(cIx);
                    mt.internalId = currentDevice.internalId;
                    mt.snmpOid = 11;
                    mt.engineCycles = currentDevice.status;
                    mt.readDate = new Date();
                    mt.setUnit(19);
                    mt.maxLevel = 100;
                    // Every supply here gets type 6, unit 19 and maximum 100, with the present
                    // level stored as its raw level.
                    mt.supplyType = 6;
                    mt.rawLevel = level;
                    tonersMap.put(cIx, mt);
                    nextOid = new n(w.a().a(0, colOffset));
                    nextOid.a(4L); // product number
                } else if(cColIx == 4) { // product number
                    final String odV = MonitorUtils.snmpOctetToString(w);
                    MibToner mt = (MibToner)tonersMap.get(cIx);
                    if(mt != null) {
                        mt.sku = odV;
                    }
                    nextOid = new n(w.a().a(0, colOffset));
                    nextOid.a(18L); // serial number
                } else if(cColIx == 18) { // serial number
                    final String odV = MonitorUtils.snmpOctetToString(w);
                    MibToner mt = (MibToner)tonersMap.get(cIx);
                    if(mt != null) {
                        mt.serialNumber = odV;
                    }
                    nextOid = new n(w.a().a(0, colOffset));
                    nextOid.a(26L); // color code
                } else if(cColIx == 26) { // color code
                    if(w.b() instanceof o) {
                        o octets = (o)w.b();
                        byte bytes[] = octets.a();
                        // Colour codes are single bits read from 2 or 4 bytes; for example 8 gives
                        // Black. Combined or unknown values leave colorName unset.
                        if((bytes.length == 2) || (bytes.length == 4)) {
                            int color;
                            ByteBuffer bb = ByteBuffer.wrap(bytes);

                            if(bytes.length == 4) {
                                color = bb.getInt();
                            } else { // 2
                                color = bb.getShort();
                            }
                            MibToner mt = (MibToner)tonersMap.get(cIx);
                            if(mt != null) {
                                switch(color) {
                                    case 1:
                                        mt.colorName = "Cyan";
                                        break;
                                    case 2:
                                        mt.colorName = "Magenta";
                                        break;
                                    case 4:
                                        mt.colorName = "Yellow";
                                        break;
                                    case 8:
                                        mt.colorName = "Black";
                                        break;
                                    case 16:
                                        mt.colorName = "Red";
                                        break;
                                    case 32:
                                        mt.colorName = "Green";
                                        break;
                                    case 64:
                                        mt.colorName = "Blue";
                                        break;
                                    case 128:
                                        mt.colorName = "LightCyan";
                                        break;
                                    case 256:
                                        mt.colorName = "LightMagenta";
                                        break;
                                    case 512:
                                        mt.colorName = "LightYellow";
                                        break;
                                    case 1024:
                                        mt.colorName = "Gray";
                                        break;
                                    case 2048:
                                        mt.colorName = "LightGray";
                                        break;
                                    case 4096:
                                        mt.colorName = "PhotoBlack";
                                        break;
                                    case 8192:
                                        mt.colorName = "MatteBlack";
                                        break;
                                }
                            }
                        }
                    }
                    nextOid = new n(w.a().a(0, colOffset));
                    nextOid.a(28L); // description
                } else if(cColIx == 28) { // description
                    final String odV = MonitorUtils.snmpOctetToString(w);
                    MibToner mt = (MibToner)tonersMap.get(cIx);
                    if(mt != null) {
                        mt.sysDescr = odV;
                    }
                    // continue with the next supply entry
                    nextOid = new n(w.a().a(0, entryOffset));
                    nextOid.a(cIx + 1);
                } else {
                    nextOid = w.a();
                }
                w = session.getValueChecked(nextOid, false, false);
                safetyCount++;
            }
            if(tonersMap.isEmpty() == false) {
                // When the walk found exactly the indexes already read from the table, those
                // supplies are updated in place and keep their descriptions. Otherwise mibToners
                // is replaced by the new map, and each SKU is appended to its description: "Cyan
                // ink" with SKU X1 becomes "Cyan ink (X1)", or a fixed prefix plus the SKU when
                // there is no description.
                if((tonersMap.size() == mibToners.size()) && mibToners.keySet().containsAll(tonersMap.keySet())) {
                    // Simply update present values
                    Iterator toIt = tonersMap.values().iterator();
                    while(toIt.hasNext()) {
                        MibToner tMt = (MibToner)toIt.next();
                        MibToner mtMt = (MibToner)mibToners.get(tMt.tonerNumber);
                        if(mtMt != null) {
                            mtMt.setUnit(19);
                            mtMt.maxLevel = 100;
                            mtMt.rawLevel = tMt.rawLevel;
                            mtMt.supplyType = tMt.supplyType;
                            mtMt.colorName = tMt.colorName;
                            if(tMt.sku != null && !tMt.sku.isBlank()) {
                                mtMt.sku = tMt.sku;
                            }
                            if(tMt.serialNumber != null && !tMt.serialNumber.isBlank()) {
                                mtMt.serialNumber = tMt.serialNumber;
                            }
                        }
                    }
                    logDebug("updated mibTonerMap for " + currentDevice.internalId + " with " + tonersMap.size() + " DesignJet entries");
                } else {
                    logDebug("replacing mibTonerMap for " + currentDevice.internalId + " (" + mibToners.size() + " entries) with " + tonersMap.size() + " DesignJet entries");
                    Iterator toIt = tonersMap.values().iterator();
                    while(toIt.hasNext()) {
                        MibToner tMt = (MibToner)toIt.next();
                        if((tMt.sku != null) && !tMt.sku.isBlank()) {
                            if((tMt.sysDescr != null) && !tMt.sysDescr.isBlank()) {
                                tMt.sysDescr += " (" + tMt.sku + ")";
                            } else {
                                tMt.sysDescr = "HP " + tMt.sku;
                            }
                        }
                    }
                    mibToners = tonersMap;
                }
            }
        } catch(Exception e) {
            log.error("readHPDesignJetLevels for {}", this.currentDevice.internalId, e);
        }
        // Returns true whenever any entry was found, even if an exception ended the walk partway.
        return (tonersMap.isEmpty() == false);
    }

    /**
     * Reads the supply status column into subColorIndex of the supplies.
     */
    private void readSupplyStatus()
    {
        // The class column value is stored in subColorIndex. processMibToner reads it for model 11
        // supplies of type 18, where the value 4 makes them waste.
        TreeSet<VarBind> varCol = walkMib(MibConstants.prtMarkerSuppliesClassOid, currentDevice, session);
        if(varCol.isEmpty() == false) {
            for(VarBind currentBind : varCol) {
                final int itemIndex = (int)currentBind.getOid().i();
                if(mibToners.containsKey(itemIndex)) {
                    ((MibToner)mibToners.get(itemIndex)).subColorIndex = currentBind.getIntValue();
                }
            }
        }
    }

    /**
     * Gets current levels for Epson devices, adding supplies not yet known.
     */
    private void readEpsonLevels()
    {
        final n snmpOid = new n("1.3.6.1.4.1.1248.1.2.2.28.1.1.2.1");
        // Levels are collected first, keyed by the last OID index. The description walk then uses
        // only entries that have both a non-blank description and a level.
        TreeSet<VarBind> varCol = walkMib(snmpOid.j(), currentDevice, session);
        if(varCol.isEmpty() == false) {
            Map levels = new HashMap(varCol.size());
            for(VarBind currentBind : varCol) {
                levels.put((int)currentBind.getOid().i(), currentBind.getIntValue());
            }
            varCol = walkMib((new n("1.3.6.1.4.1.1248.1.2.2.28.1.1.5.1")).j(), currentDevice, session);
            if(varCol.isEmpty() == false) {
                for(VarBind currentBind : varCol) {
                    final int itemIndex = (int)currentBind.getOid().i();
                    String desc = currentBind.getStringValue();
                    if((desc != null) && (desc.isBlank() == false)) {
                        if(levels.containsKey(itemIndex)) {
                            // An unknown index creates a new supply with unit 19, maximum 100 and
                            // the private level. A known index only takes the description,
                            // untrimmed, and keeps its table level.
                            if(mibToners.containsKey(itemIndex) == false) {
                                MibToner mt = new MibToner(itemIndex);
                                mt.snmpOid = 1248;
                                mt.internalId = currentDevice.internalId;
                                mt.engineCycles = currentDevice.status;
                                mt.readDate = new Date();
                                mt.setUnit(19);
                                mt.maxLevel = 100;
                                mt.sysDescr = desc.trim();
                                mt.rawLevel = (Integer)levels.get(itemIndex);
                                mibToners.put(itemIndex, mt);
                            } else {
                                ((MibToner)mibToners.get(itemIndex)).sysDescr = desc;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets additional consumables information for HP devices:
     * serial numbers and SKUs, the latter also taken from the descriptions
     * where missing.
     */
    private void readHpSupplyDetails()
    {
        try {
            // Read serials:
            final n snOid = new n("1.3.6.1.4.1.11.2.3.9.4.2.1.4.1.10.1.1.3");
            // offset 2 is subtracted from a() to choose the position passed to b(), so here the
            // supply index comes from inside the OID rather than from i() as in the other walks.
            int offset = 2;

            TreeSet<VarBind> varCol = walkMib(snOid.j(), currentDevice, session);
            if(varCol.isEmpty() == false) {
                for(VarBind currentBind : varCol) {
                    final int itemIndex = (int)currentBind.getOid().b((int)(currentBind.getOid().a() - offset));
                    if(mibToners.containsKey(itemIndex)) {
                        String tmpSn = XmlUtil.truncate(currentBind.getStringValue(), 100);
                        // Serials that start with either listed prefix are converted by
                        // Alert.hexToAscii. For SKUs, values with those prefixes are skipped, so
                        // any earlier SKU is kept.
                        if(tmpSn.startsWith("01:15") || tmpSn.startsWith("FD:E8")) {
                            // Some serial numbers are hex encoded
                            ((MibToner)mibToners.get(itemIndex)).serialNumber = Alert.hexToAscii(tmpSn);
                        } else {
                            ((MibToner)mibToners.get(itemIndex)).serialNumber = tmpSn;
                        }
                    }
                }
            }
            // Read SKU:
            final n skuOid = new n("1.3.6.1.4.1.11.2.3.9.4.2.1.4.1.10.1.1.56");
            varCol = walkMib(skuOid.j(), currentDevice, session);
            if(varCol.isEmpty() == false) {
                for(VarBind currentBind : varCol) {
                    final int itemIndex = (int)currentBind.getOid().b((int)(currentBind.getOid().a() - offset));
                    if(mibToners.containsKey(itemIndex)) {
                        String tmpSku = XmlUtil.truncate(currentBind.getStringValue(), 100);
                        // Hex encoded SKUs are not used
                        if(!tmpSku.startsWith("01:15") && !tmpSku.startsWith("FD:E8")) {
                            ((MibToner)mibToners.get(itemIndex)).sku = tmpSku;
                        }
                    }
                }
            }
            // Extract product numbers from sysDescr:
            Iterator it = mibToners.values().iterator();
            while(it.hasNext()) {
                MibToner mt = (MibToner)it.next();
                // A supply without a SKU takes one from its description. First comes the text in
                // the first parentheses; if that is missing or not 6 or 7 characters long, the
                // text after the last searched prefix is used, unless the prefix is at position 0.
                // Example: "Black Cartridge (AB123C)" gives AB123C.
                if((mt.sku == null) || mt.sku.isEmpty()) {
                    String tmpSysDescr = mt.sysDescr;
                    String tmpSku = null;
    
                    int prefixLoc;
                    if(tmpSysDescr == null) {
                        tmpSku = null;
                    } else {
                        if(((prefixLoc = tmpSysDescr.indexOf("(")) >=0) && ((tmpSysDescr.indexOf(")") - prefixLoc) > 1)) {
                            tmpSku = tmpSysDescr.substring(prefixLoc + 1, tmpSysDescr.indexOf(")")).trim();
                        }
                        if(((tmpSku == null) || (tmpSku.length() < 6) || (tmpSku.length() > 7)) && ((prefixLoc = tmpSysDescr.lastIndexOf("HP ")) > 0) && (tmpSysDescr.length() > (prefixLoc + 3))) {
                            // Take the text after the last "HP " if no SKU of the expected length was found
                            tmpSku = tmpSysDescr.substring(prefixLoc + 3).trim();
                        }
                        // The whole trimmed description is used only when nothing was found above
                        // and it is exactly 6 characters long; if the prefix is absent, a
                        // parenthesised text of another length is kept as found.
                        if((tmpSku == null) && (tmpSysDescr.trim().length() == 6)) {
                            // Sometimes the sysDescr is the entire SKU
                            tmpSku = tmpSysDescr.trim();
                        }
                    }
                    mt.sku = tmpSku;
                }
            }
        } catch(Exception e) {
            log.error("readAdditionalHPSuppliesInfo for {}", currentDevice.internalId, e);
        }
    }

    /**
     * Gets additional consumables information for Lexmark devices.
     * The additional information is:
     * - Serial
     * - SKU
     */
    private void readLexmarkSupplies()
    {
        try {
            final n snOid = new n("1.3.6.1.4.1.641.6.4.4.1.1.6.1");
            TreeSet<VarBind> snVs = walkMib(snOid.j(), currentDevice, session);
            if(snVs.isEmpty() == false) {
                for(VarBind currentBind : snVs) {
                    final int itemIndex = (int)currentBind.getOid().i();
                    if(mibToners.containsKey(itemIndex)) {
                        // Serials are truncated to 100 characters with XmlUtil.truncate and set
                        // only on supplies already in mibToners.
                        String serial = XmlUtil.truncate(currentBind.getStringValue(), 100);
                        ((MibToner)mibToners.get(itemIndex)).serialNumber = serial;
                    }
                }
            }
            final n skuOid = new n("1.3.6.1.4.1.641.6.4.4.1.1.7.1");
            TreeSet<VarBind> snSKUs = walkMib(skuOid.j(), currentDevice, session);
            if(snSKUs.isEmpty() == false) {
                for(VarBind currentBind : snSKUs) {
                    final int itemIndex = (int)currentBind.getOid().i();
                    if(mibToners.containsKey(itemIndex)) {
                        String sku = XmlUtil.truncate(currentBind.getStringValue(), 100);
                        // A SKU longer than two characters loses a leading "00", so 00AB12 becomes
                        // AB12, while "00" on its own is kept.
                        if((sku.length() > 2) && sku.startsWith("00")) {
                            sku = sku.substring(2);
                        }
                        ((MibToner)mibToners.get(itemIndex)).sku = sku;
                    }
                }
            }
        } catch(Exception e) {
            log.error("readAdditionalLexmarkSuppliesInfo for {}", currentDevice.internalId, e);
        }
    }
    
    /**
     * Gets serial numbers for Epson devices.
     */
    private void readEpsonSerials()
    {
        try {
            final n snOid = new n("1.3.6.1.4.1.1248.1.2.2.28.1.1.9.1");
            TreeSet<VarBind> snVs = walkMib(snOid.j(), currentDevice, session);
            if(snVs.isEmpty() == false) {
                for(VarBind currentBind : snVs) {
                    final int itemIndex = (int)currentBind.getOid().i();
                    if(mibToners.containsKey(itemIndex)) {
                        // Serials are truncated to 100 characters and then trimmed; only indexes
                        // already in mibToners receive one.
                        String serial = XmlUtil.truncate(currentBind.getStringValue(), 100);
                        ((MibToner)mibToners.get(itemIndex)).serialNumber = serial.trim();
                    }
                }
            }
        } catch(Exception e) {
            log.error("readAdditionalEpsonSuppliesInfo for {}", currentDevice.internalId, e);
        }
    }

    /**
     * Gets part numbers for Samsung devices. Walks the private supply table
     * and assigns each part number to the supply whose serial number equals
     * the entry's name.
     */
    private void readSamsungPartNumbers()
    {
        try {
            final n nmOid = new n("1.3.6.1.4.1.236.11.5.11.53.61.5.2.1.7.1");
            final n skOid = new n("1.3.6.1.4.1.236.11.5.11.53.61.5.2.1.19.1");
            
            int safetyCount = 0;
            W[] varLine = session.getNextValues(new n[] {nmOid, skOid});
            // The name and part-number columns are walked in step, at most 99 entries. Names of
            // five characters or fewer after trimming are skipped, and so are part numbers equal
            // to None in any case.
            while((++safetyCount < 100) && (varLine != null) && (varLine.length == 2) &&
                (varLine[0].a().a(nmOid)) && (varLine[1].a().a(skOid))) {

                String supplyName = MonitorUtils.snmpOctetToString(varLine[0]);
                if((supplyName != null) && ((supplyName = supplyName.trim()).length() > 5)) {
                    String partNumber = MonitorUtils.snmpOctetToString(varLine[1]);
                    if(partNumber != null) {
                        partNumber = partNumber.trim();
                        if(partNumber.equalsIgnoreCase("None")) {
                            // no part number given
                        } else {
                            Iterator it = mibToners.values().iterator();
                            while(it.hasNext()) {
                                MibToner mt = (MibToner)it.next();
                                // The part number goes to the first supply whose serialNumber
                                // equals the trimmed name exactly; this is why
                                // readDeviceConsumables extracts serials before calling this
                                // method. A name with no matching serial sets nothing.
                                if((supplyName.equals(mt.serialNumber))) {
                                    mt.sku = partNumber;
                                    break;
                                }
                            }
                        }
                    }
                }
                
                // Prepare the next post fetch
                varLine = session.getNextValues(new n[] {varLine[0].a(), varLine[1].a()});
            }
        } catch(Exception e) {
            log.error("readSamsungPartNumbers for {}", currentDevice.internalId, e);
        }
    }

    /**
     * A device type containing any string in this list always needs the SKU check, without any
     * request to the device.
     */
    private static final String samsungPrimaryModels[] = {"MX-2300", "MX-2310", "MX-2600",  "MX-2610", "MX-3110", "MX-C311", "MX-C312", "MX-4110", "MX-4111", "MX-4112", "MX-5001", "MX-5110", "MX-5111", "MX-M623", "MX-M753", "MX-M850"};
    /**
     * Types in this second list need the check only for certain firmware versions, decided in
     * needsSamsungSkuCheck.
     */
    private static final String samsungSecondaryModels[] = {"MX-M283", "MX-M363", "MX-M453", "MX-M503", "MX-3114", "MX-B402", "MX-C402"};

    /**
     * Determines whether the waste supplies of a device need a SKU check,
     * depending on its model and, for some models, its firmware version.
     * 
     * @param mDev The device.
     * @param ses The SNMP session for the device.
     * @return true if the check is needed, false otherwise.
     */
    private static boolean needsSamsungSkuCheck(MonitorDevice mDev, SnmpSession ses)
    {
        // Only model 2385 with a non-blank type can need the check; any other device returns
        // false.
        if((mDev.modelId == 2385) && (mDev.type != null) && (mDev.type.isBlank() == false)) {
            String tmpType = mDev.type;
            for(String s : samsungPrimaryModels) {
                if(tmpType.contains(s)) {
                    return true;
                }
            }
            boolean gotAny = false;
            for(String s : samsungSecondaryModels) {
                if(tmpType.contains(s)) {
                    gotAny = true;
                    break;
                }
            }
            if(gotAny) {
                // Need to find the firmware...
                String fMajor = MonitorUtils.getFirmwareVersion(ses, 2385);
                if((fMajor == null) || (fMajor.length() != 8)) {
                    return false;
                } else if(tmpType.contains("MX-M283") || tmpType.contains("MX-M363") || tmpType.contains("MX-M453") || tmpType.contains("MX-M503")) {
                    return List.of("03v04.j3", "03w04.j3", "03p03.jc", "03n03.jc").contains(fMajor) == false;
                } else if(tmpType.contains("MX-3114")) {
                    return List.of("02.00.G2", "03.00.G2", "04.00.G2").contains(fMajor);
                } else if(tmpType.contains("MX-B402SC") || tmpType.contains("MX-C402SC")) {
                    return (fMajor.startsWith("03.") || fMajor.startsWith("04."));
                } else if(tmpType.contains("MX-B402")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs an update command for a given MibToner and SQL command.
     * 
     * @param s An open Statement instance.
     * @param mt A MibToner instance.
     * @param sql The SQL command to run.
     * @return true if successful, false if an exception was detected.
     */
    private static boolean runUpdate(Statement s, MibToner mt, String sql)
    {
        // Errors are logged with the supply and reported as false; callers in this class carry on
        // regardless.
        try {
            s.executeUpdate(sql);
            return true;
        } catch(Exception e) {
            log.error("Error updating toner_monitor record with {}", mt.toString(), e);
            return false;
        }
    }

    /**
     * Sends a toner record to Portal.
     * 
     * @param mt A MibToner instance
     * @param isFirst true for a newly inserted record, which is sent together
     *        with an archived copy under the next record ID; false for an
     *        update of the record
     */
    private void sendTonerToPortal(MibToner mt, boolean isFirst)
    {
        logDebug("updating Portal with isFirst=" + isFirst);
        ArrayList<SqlCondition> vals = new ArrayList<>();
        try {
            // contract and record_id come first with key flags set to true. idIndex and yesIndex
            // remember where record_id and is_archived sit, so the isFirst branch can swap them.
            vals.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
            vals.add(new SqlCondition("record_id", mt.recordId, true));
            final int idIndex = (vals.size() - 1);
            vals.add(new SqlCondition("internal_id", mt.internalId, true));
            vals.add(new SqlCondition("mfr_serial", currentDevice.mfrSerial, false));
            vals.add(new SqlCondition("toner", mt.sysDescr, false));
            vals.add(new SqlCondition("toner_number", mt.tonerNumber, true));
            vals.add(new SqlCondition("uom", String.valueOf(mt.tonerSymbol), false));
            vals.add(new SqlCondition("toner_max", mt.maxLevel, false));
            vals.add(new SqlCondition("toner_current", mt.currentLevel, false));
            vals.add(new SqlCondition("mono_pages", mt.engineCycles, false));
            vals.add(new SqlCondition("color_pages", 0, false));
            vals.add(new SqlCondition(true, "epoch", LicenceManager.formatDate(mt.readDate), false));
            vals.add(new SqlCondition("is_archived", "N", false));
            final int yesIndex = (vals.size() - 1);
            // Extra fields are added after is_archived only when sendRawLevels is set. The type
            // and colour codes from getPrintCodes are sent only with a new record.
            if(sendRawLevels) {
                vals.add(new SqlCondition("toner_raw", mt.rawLevel, false));
                if(mt.sku != null) {
                    vals.add(new SqlCondition("cons_sku", mt.sku, false));
                }
                if(mt.serialNumber != null) {
                    vals.add(new SqlCondition("cons_serial", mt.serialNumber, false));
                }
                if(isFirst) {
                    int[] pCodes = mt.getPrintCodes();
                    vals.add(new SqlCondition("type_id", pCodes[0], false));
                    vals.add(new SqlCondition("colour_id", pCodes[1], false));
                }
            }
            if(isFirst == false) {
                StringBuilder sb = DbMessageCodec.encodeMessage(true, true, "wan_toner_monitor", vals, true);
                LicenceManager.portalClient.queueBuilderMessage(sb, "Consumable", 3);
            } else {
                // Queue the archived copy under the next record ID first, then the current record
                StringBuilder sb = DbMessageCodec.encodeMessage(true, true, "wan_toner_monitor", vals, true);
                // The 'N' message is encoded before vals changes, because set replaces conditions
                // in the same list. The copy swaps in is_archived Y and record_id + 1 with a false
                // key flag and is queued before the active record; for example recordId 41 queues
                // the copy as 42, then record 41.
                vals.set(yesIndex, new SqlCondition("is_archived", "Y", false));
                vals.set(idIndex, new SqlCondition("record_id", (mt.recordId + 1), false));
                StringBuilder sb2 = DbMessageCodec.encodeMessage(true, false, "wan_toner_monitor", vals, true);
                LicenceManager.portalClient.queueBuilderMessage(sb2, "Consumable", 3);
                LicenceManager.portalClient.queueBuilderMessage(sb, "Consumable", 3);
                sb.delete(0, sb.length());
            }
        } finally {
            // vals is cleared in finally, so it is emptied even if encoding or queueing throws.
            vals.clear();
        }
    }

    /**
     * Archives a Portal toner_monitor record for record_id and internal_id.
     * 
     * @param rId The record ID to archive.
     * @param iId The internal ID of the record's device.
     */
    public static void archiveTonerRecord(final int rId, final int iId)
    {
        // Only the key fields and is_archived Y are sent, and the local table is not touched, so
        // every caller runs the matching local UPDATE itself.
        ArrayList<SqlCondition> vals = new ArrayList<>();
        try {
            vals.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
            vals.add(new SqlCondition("record_id", rId, true));
            vals.add(new SqlCondition("internal_id", iId, true));
            vals.add(new SqlCondition("is_archived", "Y", false));
            StringBuilder sb = DbMessageCodec.encodeMessage(false, true, "wan_toner_monitor", vals, true);
            LicenceManager.portalClient.queueBuilderMessage(sb, "Consumable", 3);
        } finally {
            vals.clear();
        }
    }

    /**
     * Logs a supplied debug message if the debug level flag is greater than 0.
     * 
     * @param mesgStr The debug message as a string.
     */
    private void logDebug(final String mesgStr)
    {
        // Output depends on the instance debugLevel read from cons_monitor_debug_level, not on
        // MonitorUtils.debugLevel, and is written at info level so it shows without trace logging.
        if(debugLevel > 0) {
            log.info(mesgStr);
        }
        return;
    }

    /**
     * Returns a normalized supply description.
     *
     * @param origSerial A supply description.
     * @return The upper-case description without serial number details.
     */
    static String normalizeSerial(final String origSerial)
    {
        // Null becomes an empty string, so uniqueDescription treats all null descriptions as one
        // name.
        if(origSerial == null) {
            return "";
        }
        String tmpSerial = origSerial.toUpperCase();
        // The text is cut at the first " S/N" only when that is not at the start, then at the
        // first " : ". An imaging description cut at " S/N" gets the marker back: "Imaging Unit
        // S/N:123" becomes "IMAGING UNIT S/N", while "Toner : Black" becomes "TONER".
        int tempPos = tmpSerial.indexOf(" S/N");
        if(tempPos > 0) {
            tmpSerial = tmpSerial.substring(0, tempPos);
        }
        int colonPos;
        if((colonPos = tmpSerial.indexOf(" : ")) > 0) {
            tmpSerial = tmpSerial.substring(0, colonPos);
        }
        tmpSerial = tmpSerial.trim();
        if((tempPos > 0) && (tmpSerial.contains("IMAGING"))) {
            tmpSerial = tmpSerial + " S/N";
        }
        return tmpSerial;
    }

    /**
     * Returns a normalized description with a `[x]` qualifier for repeated
     * descriptions, so that each stays unique.
     *
     * @param mName A supply description.
     * @param map A hash map for collision detection
     * @return A normalized description string.
     */
    private static String uniqueDescription(final String mName, Map map)
    {
        String tmpName = normalizeSerial(mName);
        // The map counts occurrences of each normalized name: the first keeps the plain name, the
        // second gets [2] and the third [3]. Two lists are numbered the same way only if each
        // starts with a fresh or cleared map.
        if(map.containsKey(tmpName)) {
            // Save more than one toner with the same String in the description or serial
            int ix = ((Integer)map.get(tmpName)).intValue();
            ix++;
            map.put(tmpName, ix);
            tmpName += "[" + ix + "]";
        } else {
            map.put(tmpName, 1);
        }
        return tmpName;
    }
    
    /**
     * Returns the serial number, if detected, from a Printer MIB sysDescr.
     * The portion after ` S/N` is taken, and from it the text after the
     * first `:`, if any.
     *
     * @param mibDescr A sysDescr description.
     * @return The serial number, otherwise null if not detected.
     */
    private static String extractSerial(final String mibDescr)
    {
        if(mibDescr == null) {
            return null;
        }
        
        String tmpSn = null;
        // The marker must come after position 0 and be followed by at least one character. "Toner
        // S/N: AB12" gives AB12; with no colon the remainder is returned untrimmed, so "Toner S/N
        // AB12" gives " AB12".
        int tempPos = mibDescr.indexOf(" S/N");
        if((tempPos > 0) && (mibDescr.length() > (tempPos + 4))) {
            tmpSn = mibDescr.substring(tempPos + 4);
            // Skip a prefix up to `:`
            tempPos = tmpSn.indexOf(":");
            if((tempPos >= 0) && (tmpSn.length() > tempPos)) {
                tmpSn = tmpSn.substring(tempPos + 1).trim();
            }
        }
        return tmpSn;
    }

    // Part number prefixes:
    private static final String[] cartridgePrefixes = {"TK-", "PK-", "KTN", "C-KIT ", "CK-", "T-", "T-KIT "};

    /**
     * Returns the part number, if any, from sysDescr.
     *
     * @param mibDescr A sysDescr description.
     * @return The detected part number, otherwise null.
     */
    private static String cartridgePartNumber(final String mibDescr)
    {
        if(mibDescr == null) {
            return null;
        }
        
        // Returns the whole trimmed description, not just the part after the prefix, when it
        // starts with a listed prefix; for example "TK-123 Toner" gives "TK-123 Toner". The test
        // runs on the untrimmed text, so leading spaces prevent a match.
        for(String pfx : cartridgePrefixes) {
            if(mibDescr.startsWith(pfx)) {
                return mibDescr.trim(); // and exit
            }
        }
        return null;
    }
}
