package com.bradano.snmp.monitor;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;
import uk.co.westhawk.snmp.c.o;
import com.bradano.XmlUtil;
import com.bradano.command.DbMessageCodec;
import com.bradano.command.MibConstants;
import com.bradano.command.SqlCondition;
import com.bradano.command2.WatchThread;
import com.bradano.core.Alert;
import com.bradano.core.IdentityChanges;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.core.SortableAlert;
import com.bradano.snmp.SnmpSession;
import com.bradano.snmp.VarBind;

/**
 * Reads alert entries from a device - if any.
 */
public class AlertProcessor {
	private LicenceManager monitorContext = null;
	private int jamAlertDelay = 900;
	//warn once only when no contract number is present
	private boolean warnNoContract = true;
	private boolean warnNoWatch = true;
	
	private int deviceId = -1;
	private TreeMap newAlerts = null;
	private TreeMap existingAlerts = null;
	private int cycleCount = 0;
	
	private MonitorDevice device = null;
	//0 = BASIC, 1 = INTERNAL
	private static int handlingMode = 1;
	
	private final static n alertCodeOid = new n(MibConstants.prtAlertCodeOid);
	private final static n alertDataOid = new n(MibConstants.prtAlertDescriptionOid);
	private final static n severityOid = new n(MibConstants.prtAlertSeverityOid);
	private final static n trainingOid = new n(MibConstants.prtAlertTrainingOid);
	private static HashSet fallbackDeviceIds = new HashSet();
	
	private static int notifyUnavailHours = 24;
	
	//Extended alert info when communicating to AC.contract (if not, old compatible format is sent)
	public static boolean extendedFormat = false;
	
	private final static Logger logger = LoggerFactory.getLogger(AlertProcessor.class);
	
	public AlertProcessor(LicenceManager context) {
		super();
		monitorContext = context;
		// The value is in seconds; compareAlerts multiplies it by 1000.
		jamAlertDelay = context.getWebinfInt("jam_alert_delay", 3600);
		notifyUnavailHours = context.getWebinfInt("notify_unavail_hours", 24);
		// handlingMode and notifyUnavailHours are static, so the last processor constructed sets
		// them for all instances. A value starting with neither BAS nor INT leaves the current
		// mode unchanged.
		String ah = context.getWebinfParam("x!ahandle", "INTERNAL").toUpperCase();
		logger.info("Using handling "+ah);
		if (ah.startsWith("BAS")) {
			handlingMode = 0;
		} else if (ah.startsWith("INT")) {
			handlingMode = 1;
		}
		
	}
	
	/**
	 * Top-level routine to read and process device alerts. The alerts read from the
	 * device are compared with any existing alerts table rows in order to alert for
	 * new issues and clear resolved ones.
	 * 
	 * @param xid				the device internal_id
	 * @param session			the SNMP session for the device
	 * @return					alert count 0 if none
	 */
	public final int processAlerts(int xid, SnmpSession session) {
		// Each call overwrites deviceId, device, existingAlerts, newAlerts and cycleCount, and the
		// helper methods read these fields, so an instance works on one device at a time.
		deviceId = xid;
		int alertCount = 0;
		try {
			Statement st = monitorContext.getStatement();
			device = MonitorUtils.getMonitorById(st, xid);
			try {
				if (device == null || device.ipAddress == null) {
					if (MonitorUtils.debugLevel > 0)
						MonitorUtils.logMonitorMessage(monitorContext, "AOP:WARNING 200: could not find device data for "+xid);
					return 0;
				} else if (device.ipAddress.equals("127.0.0.1")) {
					setNonContactable(monitorContext, device, "Device IP unknown", true);
					return 0;
				} else if (!session.loadDeviceContext(xid, device.ipAddress, st)) { 
					if (MonitorUtils.debugLevel > 0)
						MonitorUtils.logMonitorMessage(monitorContext, "AOP:WARNING 190: could not create SNMP context for "+xid);
					return 0;
				}
				try {
					if (!MonitorUtils.isSnmpReachable(session)) {
						setNonContactable(monitorContext, device, "Device busy/unavailable at IP "+device.ipAddress, true);
						return 0;
					}
					IdentityChanges changes = MonitorUtils.checkIdentity(device, session, monitorContext);
					if (changes.changed) {
						// The suspension is raised only while the device is still marked
						// contactable. Once contactable is 'N', later cycles return quietly
						// instead of repeating the alert.
						ResultSet rs = st.executeQuery("SELECT contactable FROM monitor_list WHERE internal_id = "+
										device.internalId+" AND contactable = 'Y'");
						if (rs.next()) { //did not previously show contactable='N'
							ArrayList differences = new ArrayList();
							if (changes.eoid.changed)
								differences.add("Manuf. Code (expected "+changes.eoid.dbValue+", got "+changes.eoid.remoteValue+")");
							if (changes.serial.changed)
								differences.add("Serial (expected "+changes.serial.dbValue+", got "+changes.serial.remoteValue+")");
							if (changes.mac.changed)
								differences.add("MAC Address (expected "+changes.mac.dbValue+", got "+changes.mac.remoteValue+")");
							StringBuilder sb = new StringBuilder("Different device detected at IP "+device.ipAddress+": ");
							boolean first = true;
							for (Object diff: differences) {
								if (!first) sb.append(", ");
								sb.append((String)diff);
								first = false;
							}
							setNonContactable(monitorContext, device, sb.toString(), false); //suspend monitoring
						}
						return 0; //either way, do not proceed for alerts
					}
				} catch (Exception e) {
					logger.error("processAlerts for {}", xid, e);
					return 0;
				}
				//find any existing alerts for the device
				if (existingAlerts == null)
					existingAlerts = new TreeMap();
				else
					existingAlerts.clear();
				// ekm4_code >= 0 leaves out the suspension rows that setNonContactable writes with
				// -10 and -5, so they are neither compared nor cleared here. Rows are keyed by
				// record_id, and state carries table_index.
				ResultSet rs = st.executeQuery("SELECT record_id,mib_code,mib_class,epoch,reason,mib_hash,ekm4_code,table_index,route,criticality,sent,alertclass" +
												" FROM alerts " +
												" WHERE deleted = 'N' AND ekm4_code >= 0 AND internal_id = "+xid);
				while (rs.next()) {
					SortableAlert alert = new SortableAlert();
					alert.internalId = deviceId;
					alert.sequence = rs.getInt(1);		//record id
					alert.mibCode = rs.getInt(2);
					alert.alertClass = rs.getInt(3);
					alert.dated = new Date(rs.getTimestamp(4).getTime());
					alert.sourceName = rs.getString(5);	//event description read from device
					alert.mibDescription = alert.sourceName;
					alert.source = rs.getString(6);		//the MIB hash
					alert.eventCode = rs.getInt(7);
					alert.state = rs.getInt(8);			//table index
					alert.route = rs.getInt(9);
					alert.criticality = rs.getInt(10);
					alert.acknowledged = rs.getString(11).toUpperCase().startsWith("Y");
					alert.className = rs.getString(12);
					existingAlerts.put(alert.sequence, alert);
				}
			} catch (Exception e) {
				logger.error("processAlerts for {}", xid, e);
				if (MonitorUtils.debugLevel > 0)
					MonitorUtils.logMonitorMessage(monitorContext, "AOP:FAILURE 200: see logfiles for trace"+e.toString());
				return 0;
			}
			// The lifetime page count is stamped on each new alert as priority, which is stored in
			// the lpc column and sent as engine_cycles. A negative count is stored as 0.
			cycleCount = MonitorUtils.getLifetimePageCount(device, session);
			if (cycleCount < 0) cycleCount = 0;
			//Zebra devices report their alerts through the system status
			if (device.modelId == 10642) {
				newAlerts = readZebraAlerts(session);
			} else if (fallbackDeviceIds.contains(xid)) {
				newAlerts = readAlertEntriesV1(session);
			} else {
				newAlerts = readAlertEntriesV2(session); 
			}
			if (newAlerts != null) {
				removeDuplicateAlerts();
				alertCount = newAlerts.size();
			} else {
				return 0; //read failed, keep the existing alerts
			}
			if (alertCount == 0 && existingAlerts.isEmpty()) {
				return 0;
				
			} else if (alertCount == 0 && existingAlerts.size() > 0) { //clear all
				try {
					// The same ekm4_code filter keeps the unavailability rows. One message keyed
					// only by contract and internal_id clears every portal row for the device, as
					// buildClearMessage does with index 0.
					int count = st.executeUpdate("DELETE FROM alerts WHERE internal_id = "+xid+ " AND ekm4_code >= 0");
					if (count > 0) {
						WatchThread portalClient;
						StringBuilder sb;
						if ((portalClient = LicenceManager.portalClient) == null) {
							if (warnNoWatch) {
								MonitorUtils.logMonitorMessage(monitorContext, "AOP:FAILURE 810: No Watch process, cannot send messages. This is a critical failure. This message will not repeat.");
								warnNoWatch = false;
							}
							sb = null; 
						} else if (LicenceManager.contractNumber == null) {
							if (warnNoContract) {
								MonitorUtils.logMonitorMessage(monitorContext, "AOP:FAILURE 810: No AC.contract number present, cannot send message. This is a critical failure. This message will not repeat.");	
								warnNoContract = false;
							}
							sb = null;
						} else {
							ArrayList sqls = new ArrayList();
							sqls.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
							sqls.add(new SqlCondition("internal_id", deviceId, true));
							SqlCondition cleared = (extendedFormat?
									new SqlCondition(true, "cleared", LicenceManager.currentTimestamp(), false)
									: new SqlCondition("criticality", 0, false)); //old format: criticality 0 means cleared
							sqls.add(cleared);
							sb = DbMessageCodec.encodeMessage(false, true, "wan_alerts", sqls, true);
						}
						if (sb != null)
							portalClient.queueBuilderMessage(sb, "Alert", 3);
						if (MonitorUtils.debugLevel > 3)
							logger.info("Cleared all {} alerts for device {}", count, device.internalId);
					}
					return 0;
				} catch (Exception e) {
					logger.error("processAlerts for {}", xid, e);
					return 0;
				}
			} else { // new alerts to process
				//compare with existing state, this could lead to more db and remote messages being sent
				if (alertCount > 0)
					compareAlerts(st);
				return alertCount;
			}
		} catch (Exception e) {
			logger.error("processAlerts for {}", xid, e);
			return alertCount;
		}
	}
	
	
	/* Version 1 method, walks each alert table column separately.
	 * 
	 * Reads the device alert table and builds a map of the rows.
	 * @param session			the SNMP session for the device
	 * @return					the map of alerts keyed by table index, each
	 * 							with a hash based on its description or codes
	 */
	private TreeMap readAlertEntriesV1(SnmpSession session) {
		TreeMap newAlerts = new TreeMap();
		ArrayList prtMibEntries = walkOid(new n(MibConstants.prtAlertCodeOid), device, session);
		VarBind v;
		if ((prtMibEntries != null) && !prtMibEntries.isEmpty()) {
			//for each instance in the table create an alert reference
			Iterator it = prtMibEntries.iterator();
			while (it.hasNext()) {
				SortableAlert alert = new SortableAlert();
				alert.internalId = device.internalId;
				v = (VarBind) it.next();
				alert.state = (int) v.getOid().i(); //the instance is the table index
				try {
					alert.mibCode = Math.max(v.getIntValue(), 0);
					alert.priority = cycleCount;
					if (alert.mibCode >= 0 && alert.state > 0)
						newAlerts.put(alert.state, alert);
				} catch (Exception e1) {
					if (MonitorUtils.debugLevel > 1)
						logger.info("AOP:INFO 380: Bad mib code read " + deviceId + " " + device.ipAddress + " "+e1.toString());
				}
			}
			try {
				prtMibEntries.clear();
			} catch (Exception e) {
			}
			//get all of the alert descriptions
			prtMibEntries = walkOid(new n(MibConstants.prtAlertDescriptionOid), device, session);
			it = (prtMibEntries != null ? prtMibEntries : new ArrayList()).iterator();
			while (it.hasNext()) {
				v = (VarBind) it.next();
				if (newAlerts.containsKey((int) v.getOid().i())) {
					SortableAlert alert = (SortableAlert) newAlerts.get((int) v.getOid().i());
					alert.mibDescription = XmlUtil.truncate(v.getStringValue(), 1024, false);
				}
			}
			try {
				prtMibEntries.clear();
			} catch (Exception e) {
			}
			//now add all of the severity values
			prtMibEntries = walkOid(new n(MibConstants.prtAlertSeverityOid), device, session);
			it = (prtMibEntries != null ? prtMibEntries : new ArrayList()).iterator();
			while (it.hasNext()) {
				v = (VarBind) it.next();
				if (newAlerts.containsKey((int) v.getOid().i())) {
					SortableAlert alert = (SortableAlert) newAlerts.get((int) v.getOid().i());
					alert.severity = Math.max(v.getIntValue(), 0);
				}
			}
			try {
				prtMibEntries.clear();
			} catch (Exception e) {
			}
			//capture the training level if available
			prtMibEntries = walkOid(new n(MibConstants.prtAlertTrainingOid), device, session);
			it = (prtMibEntries != null ? prtMibEntries : new ArrayList()).iterator();
			while (it.hasNext()) {
				v = (VarBind) it.next();
				if (newAlerts.containsKey((int) v.getOid().i())) {
					SortableAlert alert = (SortableAlert) newAlerts.get((int) v.getOid().i());
					alert.training = Math.max(v.getIntValue(), 0);
				}
			}
		}
		//now we have all MIB data we can work out the hash for each alert
		for (Object ao: newAlerts.values()) {
			SortableAlert alert = (SortableAlert)ao;
			computeAlertKey(alert); //simply sets source (hash)
		}
		return newAlerts;
	}
	
	/**
	 * The key becomes mib_hash and is what compareAlerts and removeDuplicateAlerts match on. With
	 * a description it depends only on the normalised text, not on the table index, so an alert
	 * that moves to another row is still recognised. Without one it packs the codes in decimal:
	 * mibCode 5, severity 3, training 4 gives 534, stored as hex "216".
	 */
	private static void computeAlertKey(SortableAlert alert) {
		if (alert.mibDescription != null && alert.mibDescription.length() > 0) {
			//hash the normalised description
			String normalised = normalizeDescription(alert.mibDescription);
			int hashCode = normalised.hashCode();
			alert.source = Integer.toHexString(hashCode);
		} else {
			//no description, so use alert code, severity and training to create a value
			alert.source = Integer.toHexString((alert.mibCode * 100) + (alert.severity * 10) + alert.training);
		}
	}
	
	/* Version 2 method.
	 * Scans the alerts and builds a refreshed table by fetching all columns of
	 * each entry together using GETNEXT, so MIB order is followed.
	 * Falls back to the version 1 method if the device does not support this.
	 */
	private TreeMap readAlertEntriesV2(SnmpSession session) {
		TreeMap newAlerts = new TreeMap();
		//working list of OIDs for the next GETNEXT call
		ArrayList vbl = new ArrayList();
		vbl.add(new n(MibConstants.prtAlertCodeOid));
		vbl.add(new n(MibConstants.prtAlertDescriptionOid));
		vbl.add(new n(MibConstants.prtAlertSeverityOid));
		vbl.add(new n(MibConstants.prtAlertTrainingOid));
		boolean cont = true;
		int j = 0;
		try {
			// Runs at most 100 GETNEXT rounds. cont forces the first round; after that the loop
			// continues only while at least two OIDs are queued and the first one still passes the
			// same alertCodeOid test used below.
			while (j++ < 100 && (cont || (vbl.size() >= 2 && ((n)vbl.get(0)).a(alertCodeOid)))) {
				cont = false;
				W[] vba;
				try {
					vba = session.getNextValuesList(vbl);
					// If fewer than two columns come back, or the request throws, the device goes
					// into the static fallbackDeviceIds set. processAlerts then sends it straight
					// to the V1 walk on every later cycle, since nothing in this class removes the
					// id.
					if (vba.length < 2) {
						fallbackDeviceIds.add(device.internalId);
						return readAlertEntriesV1(session);
					}
				} catch (Exception e) {
					fallbackDeviceIds.add(device.internalId); //GETNEXT not supported
					return readAlertEntriesV1(session);
				}
				if (! vba[0].a().a(alertCodeOid)) //next oid is beyond the alert table, we are done
					break;
				
				SortableAlert alert = new SortableAlert();
				alert.internalId = device.internalId;
				alert.state = (int) vba[0].a().i(); //state is the instance
				alert.priority = cycleCount; //lifetime page count for device at time of construction
				alert.mibCode = readVarbindValue(vba[0], 0);
				try { //description may be absent
					if (vba.length >= 2 && vba[1] != null && vba[1].a().a(alertDataOid)) {
						if (vba[1].b() instanceof o) {
							if (MonitorUtils.debugLevel > 5) {
								logger.info("AOP: vba[1] is "+vba[1].a().toString()+" "+vba[1].b().h()+
										" "+vba[1].b().toString());
							}
							o ov = (o) vba[1].b();
							alert.mibDescription = XmlUtil.truncate(
									Alert.normalizeMac(ov.toString()), 1024, false);
						}
					}
				} catch (Exception eij) {
				}
				if (vba.length >= 3 && vba[2] != null
						&& vba[2].a().a(severityOid)) {
					alert.severity = readVarbindValue(vba[2], 0);
				}
				if (vba.length >= 4 && vba[3] != null
						&& vba[3].a().a(trainingOid)) {
					alert.training = readVarbindValue(vba[3], 0);
				}
				//record all alert entries with an index/state
				if (alert.state > 0 ) {
					computeAlertKey(alert); //set source
					newAlerts.put(alert.state, alert);
				}
				//set up the next call to retrieve events
				vbl.clear();
				vbl.add(vba[0].a());
				vbl.add(vba[1].a());
				vbl.add(vba[2].a());
				vbl.add(vba[3].a());
			}
		} catch (Exception e) {
			logger.error("getAlertEntryV2", e);
			return readAlertEntriesV1(session);
		}
		return newAlerts;
	}
	
	/*
	 * Reads Zebra-defined alert data from the device system status.
	 * 
	 * @param session			the SNMP session for the device
	 * @return					a Map of the new alerts, null on error
	 */
	private TreeMap readZebraAlerts(SnmpSession session) {
		try {
			String status = session.getValueString(new n("1.3.6.1.4.1.10642.2.10.3.6"));
			if (MonitorUtils.debugLevel > 5) {
				logger.info("AOP: Zebra system status for device {} is {}", device.internalId, status);
			}
			TreeMap zebraAlerts = new TreeMap();
			// A null or blank status gives an empty map, which processAlerts treats as no alerts
			// and uses to clear the stored ones.
			if (status != null && !status.isBlank()) {
				for (ZebraStatusEntry entry : ZebraStatusEntry.parse(status)) {
					SortableAlert alert = new SortableAlert();
					alert.setMibCode(entry.getCode());
					alert.mibDescription = entry.getDescription();
					alert.severity = entry.getSeverity();
					alert.training = entry.getTraining();
					alert.state = entry.getIndex();
					alert.internalId = device.internalId;
					alert.priority = cycleCount;
					zebraAlerts.put(entry.getIndex(), alert);
				}
				// Entries and conditions share one map keyed by index, so a condition with the
				// same index as an entry replaces it.
				for (ZebraStatusCondition condition : ZebraStatusCondition.parse(status)) {
					SortableAlert alert = new SortableAlert();
					alert.setMibCode(condition.getCode());
					alert.mibDescription = condition.getDescription();
					alert.severity = condition.getSeverity();
					alert.training = condition.getTraining();
					alert.state = condition.getIndex();
					alert.internalId = device.internalId;
					alert.priority = cycleCount;
					zebraAlerts.put(condition.getIndex(), alert);
				}
			}
			for (Object ao: zebraAlerts.values()) {
				computeAlertKey((SortableAlert)ao);
			}
			return zebraAlerts;
		} catch (Exception eij) {
			logger.error("Error reading Zebra alerts for {}", device.internalId, eij);
			return null;
		}
	}
	
	/**
	 * Removes new alerts whose hash duplicates that of an earlier new alert.
	 */
	private void removeDuplicateAlerts() {
		if (newAlerts != null && newAlerts.size() > 1) {
			ArrayList keys = new ArrayList(newAlerts.size());
			Iterator alertIt = newAlerts.values().iterator();
			while (alertIt.hasNext()) {
				SortableAlert alert = (SortableAlert)alertIt.next();
				if (keys.contains(alert.source)) {
					if (MonitorUtils.debugLevel > 3)
						logger.info("Ignoring duplicate MIB alert entry {}", alert);
					alertIt.remove();
				} else { //1st occurrence, keep it
					keys.add(alert.source);
				}
			}
		}
	}
	
	/**
	 * Keeps one suspension row per device and kind: ekm4_code -10 for an unreachable device
	 * (normal) and -5 for a different device found at the IP. On a -10 row, table_index holds the
	 * next reminder threshold in hours, starting at 1.
	 */
	static void setNonContactable(LicenceManager context, MonitorDevice device,
			String cause, boolean normal) {
		if (MonitorUtils.debugLevel > 1)
			logger.info("setNonContactable for "+device.internalId+
					" at IP "+device.ipAddress+" with reason: "+cause);
		Statement sst = context.getStatement();
		try { //may already be marked the same way
			sst.executeUpdate("UPDATE monitor_list SET contactable = 'N'"+
				" WHERE internal_id ="+(device.internalId));
		} catch (Exception squinch) {
		}
		try {
			Alert alert = new Alert();
			alert.dated = new Date(); //now
			alert.internalId = device.internalId;
			alert.sequence = -2;
			alert.alertClass = 15; //Maintenance/Suspend
			alert.className = MibConstants.alertSeverityNames[alert.alertClass];
			alert.sourceName = "Monitoring suspended: "+cause;
			alert.mibDescription = alert.sourceName;
			try { //get route and criticality
				// eoid IN(0, model) sorted descending picks a model-specific mapping ahead of the
				// generic row with eoid 0.
				ResultSet mappers = sst.executeQuery("SELECT handling,criticality FROM alert_map "+
						"WHERE alertclass = 15"+
						" AND eoid IN(0,"+device.modelId+") ORDER BY eoid DESC");
				if (mappers.next()) {
					alert.route = mappers.getInt(1);
					alert.criticality = mappers.getInt(2);
				}
			} catch (Exception e) {
				alert.route = 1;
				alert.criticality = 0; //log only
			}
			// Route 0 in alert_map means this class is neither recorded nor reported.
			if (alert.route == 0) return;
			ResultSet rs;
			int ekm4code = (normal?-10:-5);
			if ((rs = sst.executeQuery("SELECT epoch,ekm4_code,table_index,record_id FROM alerts WHERE "+
						"internal_id ="+(device.internalId)+
						" AND mib_class = 15"+
						" AND ekm4_code = "+ekm4code)).next()) {
				try { //issue reminders on an increasing scale
					if (normal) {
						alert.sequence = rs.getInt(4);
						int idx = rs.getInt(3);
						long now = System.currentTimeMillis();
						long then = rs.getTimestamp(1).getTime();
						long diff = (now - then) / (60*60*1000); //hours
						// Once the outage in whole hours exceeds the stored threshold, the text is
						// refreshed and the threshold moves up the 1, 4, 12, 24, 72, 168 scale.
						// Example: 5 hours against threshold 4 gives "over 4 hours (actual=5 hrs)"
						// and a new threshold of 12. From a week on the threshold becomes 0, which
						// is not on the scale, so reminders stop.
						if (diff>idx &&
								(idx==1||idx==4||idx==12||idx==24||	idx==72||idx==168)) { //thresholds all hrs
							logger.info("Device "+device.internalId+ " has been unavailable for at least "+
												idx+" hours (actual="+diff+" hrs)");
							if (diff < 24*7) {
								alert.mibDescription = "Device busy/unavailable for over "+ 
									idx + " hour"+(idx!=1?"s":"")+" (actual="+diff+" hrs)";
							} else {
								alert.mibDescription = "Device busy/unavailable for over a week";
								alert.criticality = 5;
							}
							alert.sourceName = alert.mibDescription;
							alert.eventCode = -10;
							// Portal and incident messages go out only once the outage reaches
							// notify_unavail_hours (default 24). Shorter reminders only update the
							// stored row.
							if (diff >= notifyUnavailHours) {
								try {
									StringBuilder sb = buildAlertMessage(alert, device.mfrSerial);
									LicenceManager.portalClient.queueBuilderMessage(sb, "Alert", 3);
								} catch (Exception e) {
									logger.error("setNonContactable", e);
								}
								if (alert.route > 1) {
									if (MonitorUtils.discoveryStarted && MonitorUtils.monitorEnabled)
										sendIncidentMessage(alert, device, MonitorUtils.lastStatus);
									else if (MonitorUtils.debugEnabled)
										sendIncidentEmail(context, alert, device, MonitorUtils.lastStatus);
								}
							}
							//next reminder threshold
							int nv;
							if (diff >= 24*7)
								nv = 0;
							else if (diff >= 72)
								nv = 168;
							else if (diff >= 24)
								nv = 72;
							else if (diff >= 12)
								nv = 24;
							else if (diff >= 4)
								nv = 12;
							else if (diff >= 1)
								nv = 4;
							else nv = 0;
							sst.executeUpdate("UPDATE alerts SET table_index = "+
									nv+", reason='"+XmlUtil.escapeSql(alert.mibDescription)+
									"' WHERE ekm4_code = -10 AND mib_class =15"+
									" AND internal_id = "+device.internalId);
						}
					}
				} catch (Exception e) {
					if (MonitorUtils.debugLevel > 1)
						MonitorUtils.logMonitorMessage(context, "AOP:WARNING 370: see stack trace, error in availability update");
					logger.error("setNonContactable", e);
				}
			} else {
				// table_index starts at 1, the first reminder threshold. For an unreachable device
				// nothing is sent when the row is first created, while a changed identity (-5) is
				// reported at once.
				sst.executeUpdate("INSERT INTO alerts(internal_id,mfr_serial,mib_class,"+
			"epoch,criticality,reason,mib_hash,ekm4_code,table_index,route,alertclass)VALUES("+
						device.internalId+",'"+XmlUtil.escapeSql(device.mfrSerial)+"',"+alert.alertClass+","+
						"'"+LicenceManager.currentTimestamp()+"',"+
						alert.criticality+",'"+XmlUtil.escapeSql(alert.sourceName)+"','UNUSED',"+
						ekm4code+",1,"+alert.route+",'"+
						alert.className+"')");
				if ((rs = sst.executeQuery("VALUES IDENTITY_VAL_LOCAL()")).next()) {
					alert.sequence = rs.getBigDecimal(1).intValue();
				}
				if (!normal) {
					try {
						StringBuilder sb = buildAlertMessage(alert, device.mfrSerial);
						LicenceManager.portalClient.queueBuilderMessage(sb, "Alert", 3);
					} catch (Exception e) {
						logger.error("setNonContactable", e);
					}
					if (alert.route > 1) {
						if (MonitorUtils.discoveryStarted && MonitorUtils.monitorEnabled)
							sendIncidentMessage(alert, device, MonitorUtils.lastStatus);
						else if (MonitorUtils.debugEnabled)
							sendIncidentEmail(context, alert, device, MonitorUtils.lastStatus);
					}
				}
			}
		} catch (Exception e) {
			logger.error("setNonContactable", e);
			MonitorUtils.logMonitorMessage(context, "AOP:WARNING 230: see trace in log files "+e.toString());
			return;
		}
	}

	/**
	 * Clears every mib_class 15 row of the device, telling the portal once per record id, then
	 * records a "Monitoring resumed" row.
	 */
	static void setContactable(LicenceManager context, MonitorDevice device,
			String cause, boolean then_unavail) {
		if (MonitorUtils.debugLevel > 1)
			logger.info("setContactable for "+device.internalId+
					" at IP "+device.ipAddress+" with reason: "+cause);
		Statement sst = context.getStatement();
		try {
			sst.executeUpdate("UPDATE monitor_list SET contactable = 'Y'"+
					" WHERE internal_id ="+(device.internalId));
		} catch (Exception squinch) {
		}
		try {
			Alert alert = new Alert();
			alert.dated = new Date(); //now
			alert.internalId = device.internalId;
			alert.sequence = -2;
			alert.alertClass = 15; //Maintenance/Suspend
			alert.eventCode = 0;
			alert.className = MibConstants.alertSeverityNames[alert.alertClass];
			alert.sourceName = "Monitoring resumed: "+cause;
			alert.mibDescription = alert.sourceName;
			try { //get route and criticality
				ResultSet mappers = sst.executeQuery("SELECT handling,criticality FROM alert_map "+
						"WHERE alertclass = 15"+
						" AND eoid IN(0,"+device.modelId+") ORDER BY eoid DESC");
				if (mappers.next()) {
					alert.route = mappers.getInt(1);
					alert.criticality = mappers.getInt(2);
				}
			} catch (Exception e) {
				alert.route = 1;
				alert.criticality = 0; //log only
			}
			//only send a message when the device was unavailable long enough
			boolean send_msg = then_unavail;
			ResultSet rs;
			if (!then_unavail && (rs = sst.executeQuery("SELECT epoch,table_index FROM alerts WHERE "+
						"internal_id ="+(device.internalId)+
						" AND mib_class = 15"+
						" AND ekm4_code = -10")).next()) {
				long now = System.currentTimeMillis();
				long then = rs.getTimestamp(1).getTime();
				long diff = (now - then) / (60*60*1000); //hours
				if (diff >= notifyUnavailHours) {
					send_msg = true;
					if (MonitorUtils.debugLevel > 1)
						logger.info("Device "+device.internalId+ " was previously non-contactable for at least "+diff+" hrs");
				}
			}
			try { //create clear messages for all suspend alerts
				rs = sst.executeQuery("SELECT record_id FROM alerts WHERE "+
							"mib_class = 15"+
							" AND internal_id = "+device.internalId);
				while (rs.next()) {
					StringBuilder sb = buildClearMessage(device.internalId, rs.getInt(1));
					LicenceManager.portalClient.queueBuilderMessage(sb, "Alert", 3);
				}
				sst.executeUpdate("DELETE FROM alerts WHERE "+
						"mib_class = 15"+
						" AND internal_id = "+device.internalId);
			} catch (Exception e) {
				logger.error("setContactable", e);
			}
			// Route is checked after the delete, so old suspension rows are cleared even when the
			// resumed alert maps to route 0.
			if (alert.route == 0) return;
			try {
				sst.executeUpdate("INSERT INTO alerts(internal_id,mib_class,mfr_serial,"+
					"epoch,criticality,reason,ekm4_code,route,alertclass)VALUES("+
						alert.internalId+","+alert.alertClass+",'"+XmlUtil.escapeSql(device.mfrSerial)+"',"+
						"'"+LicenceManager.formatDate(alert.dated)+"',"+
						alert.criticality+",'"+XmlUtil.escapeSql(alert.sourceName)+"',"+
						alert.eventCode+","+alert.route+",'"+
						alert.className+"')");
				if ((rs = sst.executeQuery("VALUES IDENTITY_VAL_LOCAL()")).next()) {
					alert.sequence = rs.getBigDecimal(1).intValue();
				}
			} catch (Exception e) {
				logger.error("setContactable", e);
			}
			if (!send_msg) return;
			try {
				StringBuilder sb = buildAlertMessage(alert, device.mfrSerial);
				LicenceManager.portalClient.queueBuilderMessage(sb, "Alert", 3);
			} catch (Exception e) {
				logger.error("setContactable", e);
			}
			if (alert.route <= 1) return;
			if (MonitorUtils.discoveryStarted && MonitorUtils.monitorEnabled)
	    		sendIncidentMessage(alert, device, MonitorUtils.lastStatus);
			else if (MonitorUtils.debugEnabled)
	    		sendIncidentEmail(context, alert, device, MonitorUtils.lastStatus);
		} catch (Exception e) {
			logger.error("setContactable", e);
		}
	}
	/**
	 * Records a newly found alert in the alerts table and sends the appropriate messages.
	 *
	 * @param alert              the new alert
	 * @param sqlStmt            the database statement for the device
	 * @param model_id           the device model id
	 * @param mfr_serial         the device serial
	 * @return                   always false
	 */
	private boolean addAlert(SortableAlert alert, Statement sqlStmt, int model_id, String mfr_serial) {
		boolean cleared = false;
		if (alert.mibDescription == null || alert.mibDescription.length() == 0) {
			if (MonitorUtils.modelNameCodes.containsKey(alert.mibCode))
				alert.mibDescription = (String)MonitorUtils.modelNameCodes.get(alert.mibCode);
			else
				alert.mibDescription = "Unknown alert with no description";
		}
		if (MonitorUtils.typeByOid.containsKey(alert.mibCode))
			alert.alertClass = ((Integer)MonitorUtils.typeByOid.get(alert.mibCode)).intValue();
		else
			alert.alertClass = 19;
		alert.eventCode = alert.alertClass;
		// The first of the first 11 supplyTypeNames found in the upper-cased description decides
		// the class. Index 0 to 2 maps 17 to 8 and 16 to 9; index 3 or above maps 17 to 1 and 16
		// to 2. eventCode keeps the class from before this step.
		if (alert.alertClass == 16 || alert.alertClass == 17) { //supply alerts, refine class from the description
			String key = alert.mibDescription; int ac = alert.alertClass;
			if (key != null) {
				key = key.toUpperCase();
				for (int i=0; i < 11; i++) {
					if (key.indexOf(MibConstants.supplyTypeNames[i])>=0) {
						if (i>=3) ac = (ac==17?1:2);
						else ac = (ac==17?8:9);
						break;
					}
				}
			}
			alert.alertClass = ac;
		}
		try {
			ResultSet mappers = sqlStmt.executeQuery("SELECT handling,criticality,description "+
					"FROM alert_map WHERE alertclass = "+alert.alertClass+
					" AND eoid IN(0,"+model_id+") ORDER BY eoid DESC");
			if (mappers.next()) {
				alert.route = mappers.getInt(1);
				alert.criticality = mappers.getInt(2);
				alert.className = mappers.getString(3);
			} else {
				alert.route = 1;
				alert.criticality = 1;
			}
		} catch (Exception e) {
			logger.error("addAlert", e);
		}
		if (MonitorUtils.debugLevel > 3) {
			logger.info("{}",alert);
			logger.info("After class handling crit={}, route={}",alert.criticality,alert.route);
		}
		//INTERNAL handling mode with known severity and training
		if (handlingMode==1 &&
				alert.severity > 0 && alert.training > 0) {
			try {
				//hierarchic table lookup
				ResultSet mappers = sqlStmt.executeQuery("SELECT route,override,severity,training FROM alert_severity "+
							"WHERE severity IN("+alert.severity+",0)"+
							" AND training IN ("+alert.training+",0)"+
							" ORDER BY severity DESC, training DESC");
				if (mappers.next()) {
					if (MonitorUtils.debugLevel > 3) {
						logger.debug("alert_severity match for {},{} = {},{},{},{}",
								alert.severity, alert.training, 
								mappers.getInt(3), mappers.getInt(4),
								mappers.getInt(1), mappers.getString(2));
					}
					// A null or empty override counts as 'Y'. Any value other than Y, D or U
					// leaves route and criticality as alert_map set them.
					char ovr = 'Y'; //default
					if (mappers.getString(2)!=null && mappers.getString(2).length()>0) {
						ovr = mappers.getString(2).charAt(0);
					}
					// Severity 3 with training 5 gives 5. Training 3 gives 2 for severity 3 and 1
					// otherwise, and training 4 gives 4 or 3. Training values outside 3 to 7 keep
					// the criticality from alert_map.
					int ncr = alert.criticality;
					if (alert.severity==3&&alert.training==5) {
						ncr = 5;
					} else switch (alert.training) {
					case 3: //untrained
						ncr = (alert.severity==3?2:1);
						break;
					case 4: //trained
						ncr = (alert.severity==3?4:3);
						break;
					case 5: //field service
						ncr = 5;
						break;
					case 6: //management
						ncr = 1;
						break;
					case 7: //no intervention required
						ncr = 0;
						break;
					}
					//apply the override
					switch (ovr) {
					case 'Y': //replace
					case 'y':
						alert.route = mappers.getInt(1);
						alert.criticality = ncr;
						break;
					case 'D': //downgrade route and criticality
					case 'd':
						if (alert.route > mappers.getInt(1))
							alert.route = mappers.getInt(1);
						if (alert.criticality > ncr)
							alert.criticality = ncr;
						break;
					case 'U': //upgrade route and criticality
					case 'u':
						if (alert.route < mappers.getInt(1))
							alert.route = mappers.getInt(1);
						if (alert.criticality < ncr)
							alert.criticality = ncr;
						break;
					}
				} else {
					// With no matching row, field-service alerts get at least route 1 so they are
					// not suppressed below.
					if (alert.training==5) {
						if (alert.route <= 0)
							alert.route = 1;
					}
				}
				// Example: severity 3, training 5, route 2 gives 352. Outside this branch
				// eventCode stays the alert class.
				alert.eventCode = alert.severity * 100 + alert.training * 10 + alert.route;
				if (MonitorUtils.debugLevel > 3)
					logger.info("After sev/trn handling crit={}, route={}",alert.criticality,alert.route);
			} catch (Exception e) {
				logger.error("addAlert", e);
			}
		}
		
		//suppress any that are not required to be actioned
		if (alert.route <= 0) return false;
		
		alert.dated = new Date(); //now;
	
		if (alert.sourceName == null || alert.sourceName.trim().length() == 0)
			alert.sourceName = alert.mibDescription;
		ResultSet rs;
		try {
			sqlStmt.executeUpdate("INSERT INTO alerts(internal_id,mib_code,mib_class,mfr_serial,"+
							"epoch,criticality,reason,mib_hash,ekm4_code,table_index,route,lpc,alertclass)VALUES("+
							deviceId+","+alert.mibCode+","+alert.alertClass+",'"+XmlUtil.escapeSql(mfr_serial)+"',"+
							"'"+LicenceManager.currentTimestamp()+"',"+
							alert.criticality+",'"+XmlUtil.escapeSql(alert.sourceName)+"','"+alert.source+"',"+
							alert.eventCode+","+alert.state+","+alert.route+","+alert.priority+",'"+
							alert.className+"')");
			if ((rs = sqlStmt.executeQuery("VALUES IDENTITY_VAL_LOCAL()")).next()) {
				alert.sequence = rs.getBigDecimal(1).intValue();
			}
		} catch (Exception e) {
			logger.error("addAlert", e);
		}
		try {
			StringBuilder sb = buildAlertMessage(alert, mfr_serial);
			LicenceManager.portalClient.queueBuilderMessage(sb, "Alert", 3);
		} catch (Exception e) {
			logger.warn("Failed to add alert message to queue", e);
		}
		// Route 2 raises an incident. Classes 1 and 2, which come from supply refinement, depend
		// on the watch state and lastError; all other classes use the discovery state and
		// lastStatus.
		if (alert.route == 2) {
			if ((alert.alertClass == 2) || (alert.alertClass == 1)) {
				if (MonitorUtils.watchStarted) {
					if (MonitorUtils.monitorEnabled)
						sendIncidentMessage(alert, device, MonitorUtils.lastError);
					else
						sendIncidentEmail(monitorContext, alert, device, MonitorUtils.lastError);
				}
			}
			else {
				if (MonitorUtils.discoveryStarted && MonitorUtils.monitorEnabled)
					sendIncidentMessage(alert, device, MonitorUtils.lastStatus);
				else if (MonitorUtils.debugEnabled)
					sendIncidentEmail(monitorContext, alert, device, MonitorUtils.lastStatus);
			}
		}
		// sent is set to 'Y' whatever happened to the message above, and compareAlerts reads it as
		// acknowledged.
		try {
			sqlStmt.executeUpdate("UPDATE alerts SET sent='Y' where record_id ="+alert.sequence);
		} catch (Exception e) {
			logger.error("addAlert", e);
		}
		return cleared;
	}
	
	/**
	 * Iterates through any new alerts and calls addAlert() for those
	 * not already present in the alerts table.
	 *
	 * @param st                 the statement for the device
	 */
	private void addNewAlerts(Statement st) {
		for (Object ao: newAlerts.values()) {
			SortableAlert alert = (SortableAlert) ao;
			if (alert != null && alert.sequence != -999) { //skip any that are already in the table
				try {
					addAlert(alert, st, device.modelId, device.mfrSerial);
				} catch (Exception e) {
					logger.error("addNewAlerts - error adding {}", alert, e);
				}
			}
		}
	}
	
	/**
	 * Compare the alerts read from the devices with those recorded in the alerts table and alert
	 * if appropriate. Uses the hash to know if an existing alert is still present and clears
	 * the existing alerts no longer found.
	 *
	 * @param st                 the database statement for the device
	 */
	private void compareAlerts(Statement st) {
		// A match (rc >= 0) keeps the stored row by removing it from keys, and marks the new alert
		// with -999 so addNewAlerts skips it. If either side has no key, matching falls back to
		// table index plus mibCode.
		if (!existingAlerts.isEmpty()) {
			TreeSet keys = new TreeSet(existingAlerts.keySet());
			for (Object eao: existingAlerts.values()) {
				SortableAlert existingAlert = (SortableAlert)eao;
				for (Object nao: newAlerts.values()) {
					SortableAlert newAlert = (SortableAlert)nao;
					// 1 = same alert at same index, 0 = same alert at a new index, -1 = different alert
					int rc;
					if (existingAlert.source != null && newAlert.source != null) //=alert hash
						rc = (existingAlert.source.equals(newAlert.source)?
								(existingAlert.state == newAlert.state ? 1 : 0):-1);
					else {
						rc = (existingAlert.state == newAlert.state &&
								newAlert.mibCode == existingAlert.mibCode? 1 :
							(newAlert.mibCode == existingAlert.mibCode? 0 : -1));
					}
					
					if (rc >= 0) {
						//if still unacknowledged and expired resend the alert
						if (existingAlert.route >= 4 && !existingAlert.acknowledged) {
							if (existingAlert.dated == null)
								logger.warn("acdb dated is null for record_id "+existingAlert.sequence);
							else if ((System.currentTimeMillis() - existingAlert.dated.getTime()) >= (jamAlertDelay*1000)) { //expired
								try {
									if (MonitorUtils.discoveryStarted && MonitorUtils.monitorEnabled)
										sendIncidentMessage(existingAlert, device, MonitorUtils.lastStatus);
									else if (MonitorUtils.debugEnabled)
										sendIncidentEmail(monitorContext, existingAlert, device, MonitorUtils.lastStatus);
								} catch (Exception e) {
									logger.error("compareAlerts", e);
								}
								try {
									st.executeUpdate("UPDATE alerts SET sent='Y' WHERE record_id="+existingAlert.sequence);
								} catch (Exception e) {
									logger.error("compareAlerts", e);
								}
							}
						}
						// For the same key at another index, the stored table_index is updated to
						// follow the device so that index-based matching stays in step.
						if (rc == 0) {
							//record the new alert index
							int idx = newAlert.state;
							try {
								st.executeUpdate("UPDATE alerts SET table_index = "+
										idx+" WHERE record_id = "+existingAlert.sequence);
							} catch (Exception e) {
								logger.error("compareAlerts", e);
							}
						}
						//mark as no longer to be cleared
						keys.remove(existingAlert.sequence);
						//mark as no longer a new alert
						newAlert.sequence = -999;
					}
				}
			}
			//clear the existing alerts not found in the new set
			Iterator sti = keys.iterator();
			while (sti.hasNext()) {
				int key = ((Integer) sti.next()).intValue();
				try {
					st.executeUpdate("DELETE FROM alerts WHERE record_id ="+key);
					try {
						StringBuilder sb = buildClearMessage(deviceId, key);
						LicenceManager.portalClient.queueBuilderMessage(sb, "Alert", 3);
					} catch (Exception e) {
					}
					if (MonitorUtils.debugLevel > 3)
						logger.info("Cleared device alert {}", existingAlerts.get(key));
				} catch (Exception e) {
					logger.error("compareAlerts", e);
				}
			}
		}
		//finally add new alert entries to the table and send the appropriate messages
		addNewAlerts(st);
	}

	/**
	 * Send an incident notification email.
	 *
	 * @param context            the service context
	 * @param alert              information about the problem
	 * @param device             information about the device
	 * @param status             passed on to the mail sender
	 * @return                   always false
	 */
	public static boolean sendIncidentEmail(LicenceManager context, Alert alert, MonitorDevice device, String status) {
		StringBuilder message = buildIncidentReport(alert, device);
		MonitorUtils.sendMailTo(message.toString(), context, "Service Incident Alert for " +
				LicenceManager.contractNumber + " serial " + device.mfrSerial, "text/plain", status);
		return false;
	}

	/**
	 * Send an incident notification to the service portal.
	 *
	 * @param alert              information about the problem
	 * @param device             information about the device
	 * @param status             passed on to the portal client
	 * @return                   always false
	 */
	public static boolean sendIncidentMessage(Alert alert, MonitorDevice device, String status) {
		StringBuilder incident = buildIncidentReport(alert, device);
		LicenceManager.portalClient.sendDeviceAlert(incident, status);
		return false;
	}
	
	private static StringBuilder buildIncidentReport(Alert alert, MonitorDevice device) {
		StringBuilder message = new StringBuilder();
		message.append("Service Incident Alert at "+LicenceManager.formatDate(alert.dated)+"\n");
		message.append("Contract:             "+LicenceManager.contractNumber+"\n");
		message.append("Incident Ref:         "+alert.sequence+"\n");
		message.append("Device ID:            "+alert.internalId+"\n");
		message.append("Device Model:         "+device.type+"\n");
		message.append("Serial No:            "+device.mfrSerial+"\n");
		message.append("MAC Address:          "+device.macAddress+"\n");
		message.append("IP Address:           "+device.ipAddress+"\n");
		message.append("Location:             "+device.getDescription()+"\n\n");
		message.append("Alert Class:          "+(String)MonitorUtils.hrLabels.get(alert.alertClass)+"\n");
		message.append("Training Level:       "+trainingLabel(alert.training)+"\n");
		message.append("Severity Level:       "+severityLabel(alert.severity)+"\n");
		message.append("Alert Description:    "+alert.mibDescription+"\n");
		return message;
	}
	
	private static String severityLabel(int val) {
		switch (val) {
		case(-1): return("Not set");
		case(0): return("Undefined"); 
		case(1): return("Other"); 
		case(2): return("Undefined");
		case(3): return("Critical");
		case(4): return("Warning");
		case(5): return("Warning");
		default:
			logger.warn("Unexpected severity level {}", val);
			return(Integer.toString(val));
		}
	}

	private static String trainingLabel(int val) {
		switch (val) {
		case(-1): return("Not set");
		case(0): return("Undefined");
		case(1): return("Other"); 
		case(2): return("Unknown"); 
		case(3): return("Untrained"); 
		case(4): return("Trained"); 
		case(5): return("Field Service"); 
		case(6): return("Management");
		case(7): return("No Intervention Required");
		default:
			logger.warn("Unexpected training level {}", val);
			return(Integer.toString(val));
		}
	}
	/**
	 * Builds an alert message for the wan_alerts table of the service portal.
	 *
	 * @param alert              information about the alert
	 * @param mfr_serial         the device serial
	 * @return                   the encoded message
	 */
	public static StringBuilder buildAlertMessage(Alert alert, String mfr_serial) {
		ArrayList sqls = new ArrayList();
		sqls.add(new SqlCondition("contract", LicenceManager.contractNumber, false));
		sqls.add(new SqlCondition("internal_id", alert.internalId, false));
		sqls.add(new SqlCondition("mfr_serial", mfr_serial, false));
		sqls.add(new SqlCondition(true, "epoch", LicenceManager.currentTimestamp(), false));
		sqls.add(new SqlCondition("criticality", alert.criticality, false));
		String msg = alert.mibDescription;
		// A sourceName starting with "null" results from string concatenation with a null, so the
		// MIB description is used instead.
		if (alert.sourceName != null && !alert.sourceName.startsWith("null")) {
			msg = alert.sourceName;
		}
		SqlCondition sql = (extendedFormat?
				new SqlCondition("reason", msg, false)
				: new SqlCondition("reason", alert.eventCode+"/"+msg, false)); //old format
		sqls.add(sql);
		sqls.add(new SqlCondition("alertclass", alert.className, false));
		// Carries the record id, which clear messages match on as table_index.
		sqls.add(new SqlCondition("table_index", alert.sequence, false));					
		if (extendedFormat) { //fields only in the extended format
			// Negative levels are left out of the message.
			if (alert.training >= 0) {
				sqls.add(new SqlCondition("training_level", alert.training, false));
			}
			if (alert.severity >= 0) {
				sqls.add(new SqlCondition("severity_level", alert.severity, false));
			}
			sqls.add(new SqlCondition("class_code", alert.alertClass, false));
			sqls.add(new SqlCondition("mib_code", alert.mibCode, false));
			sqls.add(new SqlCondition("engine_cycles", alert.priority, false));
		}
		return DbMessageCodec.encodeMessage(true, false, "wan_alerts", sqls, true);
	}	
	
	/**
	 * Builds an alert-clear message for the wan_alerts table of the service portal.
	 * @param xid             internal device id
	 * @param tableIndex      the alert record id, 0 for all alerts of the device
	 */
	private static StringBuilder buildClearMessage(int xid, int tableIndex) {
		ArrayList sqls = new ArrayList();
		sqls.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
		sqls.add(new SqlCondition("internal_id", xid, true));
		if (tableIndex != 0)
			sqls.add(new SqlCondition("table_index", tableIndex, true));
		SqlCondition sql = (extendedFormat?
				new SqlCondition(true, "cleared", LicenceManager.currentTimestamp(), false)
				: new SqlCondition("criticality", 0, false)); //old format: criticality 0 means cleared
		sqls.add(sql);
		return DbMessageCodec.encodeMessage(false, true, "wan_alerts", sqls, true);
	}	
	
	/**
	 * Upper-cases and strips the text so that counters or codes inside a description do not make
	 * it look like a new alert. Letters are kept and '-', '_' and '.' are dropped. Every other
	 * character, digits included, becomes a space, except one digit within the three positions
	 * after the first "TRAY". Example: "Tray 2 paper-out." becomes "TRAY 2 PAPEROUT", while "Error
	 * 41" becomes "ERROR" followed by three spaces.
	 */
	private static String normalizeDescription(String desc) {
		desc = desc.toUpperCase();
		int wsCount = 0;
		int tray = desc.indexOf("TRAY");
		if (tray < 0)
			tray = 1025; //beyond any position considered
		else
			tray+= 4;
		StringBuilder clean = new StringBuilder();

		//keep only letters, a tray number and separators
		for (int i = 0; i < desc.length(); i++) {
			char c = desc.charAt(i);
			if (Character.isLetter(c)) {
				wsCount++;
				clean.append(c);
			} else {
				//keep up to 3 digits immediately following TRAY as tray number
				if (Character.isDigit(c) && i >= tray && i < tray + 3) {
					wsCount++;
					clean.append(c);
					// Any later digit becomes a space, so "TRAY 10" normalises to "TRAY 1 ".
					tray = 1025; //only the first digit is kept
				} else if (Character.isWhitespace(c)) {
					wsCount++;
					clean.append(' ');
				} else if (c != '-' && c != '_' && c != '.') {
					//all other characters become spaces
					wsCount++;
					clean.append(' ');
				} 
			}
			// wsCount counts every appended character, so the output never exceeds 1024
			// characters.
			if (wsCount >= 1024)
				break;
		}
		return clean.toString();
	}

	/**
	 * Walks the oid and returns the varbinds found below it.
	 *
	 * @param oid				  the oid to "walk"
	 * @param device			  device details
	 * @param snmp                Snmp session
	 * @return                   an array list of varbinds retrieved, null on error
	 */
	private ArrayList walkOid(n oid, MonitorDevice device, SnmpSession snmp) {
		// Each reply's OID becomes the next request. The walk stops when the reply repeats the
		// requested OID, leaves the subtree under oid, has no value, or after 100 steps. It
		// returns null only when the first request throws.
		ArrayList varBinds = new ArrayList();
		n nextReq = oid;
		int count = 0;
		try {
			VarBind vb = new VarBind(snmp.get(nextReq));
			while (vb.getVarBindValue() != null && count < 100) {
				count++;
				try {
					if (!vb.equalsOid(nextReq) && vb.startsWith(oid)) {
						varBinds.add(vb);
						nextReq = vb.getOid();
						vb = new VarBind(snmp.get(vb.getOid())); 
					} else {
						break;
					}
				} catch (Exception wEs) {
					break;
				}
			}
			if (count == 100) {
				MonitorUtils.logMonitorMessage(monitorContext, "AOP:INFO: device apparently returned 100 alerts: "
						+device.ipAddress+" for "+nextReq.toString());
			}
			return varBinds;
		} catch (Exception e) {
			MonitorUtils.logMonitorMessage(monitorContext, "AOP:INFO 1370:" + e.toString());
			return null;
		}
	}

	private static int readVarbindValue(W varbind, int defaultValue) {
		// Negative values are read as 0.
		return Math.max(MonitorUtils.getIntValue(varbind), 0);
	}
	
}
