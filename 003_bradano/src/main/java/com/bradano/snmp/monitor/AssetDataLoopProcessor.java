package com.bradano.snmp.monitor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.XmlUtil;
import com.bradano.command.DbMessageCodec;
import com.bradano.command.SqlCondition;
import com.bradano.core.CommandResult;
import com.bradano.core.IdentityChanges;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;

/**
 * Each loop locks every contactable, non-excluded device in turn, reads its asset data and
 * releases it. Devices that are busy on the first pass get one retry pass.
 */
public class AssetDataLoopProcessor extends LoopProcessor {
	private SnmpSession snmpSession = null;
	private final static Logger logger = LoggerFactory.getLogger(AssetDataLoopProcessor.class);
	/**
	 * This flag is static, so it is shared by every instance and by external callers of
	 * collectAssetData. It decides whether serial and firmware are queued as well as hostname and
	 * type.
	 */
	private static boolean fullRecordMode = false;

	public AssetDataLoopProcessor(LicenceManager lm) {
		super(lm);
	}

	public static void setFullRecordMode(boolean s) {
		fullRecordMode = s;
	}

	public static boolean getFullRecordMode() {
		return fullRecordMode;
	}

	public final void processLoop(int loop) {
		Statement stat = adminConnector.getStatement();
		try {
			List idList = getMonitoredDeviceIds(stat);
			// A null list means the query failed, which is different from an empty list.
			if (idList == null)
				return; // Something WRONG

			if (idList.isEmpty()) {

				if (MonitorUtils.debugLevel >= 2)
					logEvent("ADLP", "INFO 76: No devices to monitor");

				return; // Nothing to monitor
			}

			if (MonitorUtils.debugLevel > 0)
				logEvent("ADLP", "INFO 80: Monitoring " + idList.size() + " devices");

			List failureIds = processDevices(idList, stat);
			// Devices still busy on this second pass are not tried again until the next loop,
			// because the returned list is dropped.
			processDevices(failureIds, stat);

			// Cleanup session object
			if (snmpSession != null) {
				snmpSession.reset();
			}
			// Clearing the field makes the next loop build a fresh session.
			snmpSession = null;

		} catch (Exception ex) {
			// Handle overall exception
			logger.error("AssetDataLoopProcessor failed on loop {}", loop, ex);

			logEvent("ADLP", "ERROR 93: Asset data gathering FAILED due to: " + ex.toString());
		}
	}

	// Returns the list of contactable, non-excluded device IDs from monitor_list.
	private static List getMonitoredDeviceIds(Statement stat) {
		List list = new ArrayList();
		ResultSet rs = null;

		try {
			rs = stat.executeQuery("SELECT internal_id FROM monitor_list WHERE contactable = 'Y' AND monitor_level <> 'X' GROUP BY internal_id ORDER BY internal_id");

			while (rs.next()) {
				list.add(Integer.valueOf(rs.getInt(1)));
			}
			return list;
		} catch (Exception ex) {
			logger.error("AssetDataLoopProcessor.getMonitoredDeviceIds unable to read monitor_list", ex);
		} finally {
			if (rs != null) {
				try { rs.close(); } catch (SQLException e) { /* ignored */ }
			}
		}

		return null;
	}

	private List processDevices(List idList, Statement stat) {
		List failureIds = new ArrayList();

		// This removes from the front, so the list passed in is emptied by the time the method
		// returns.
		while (idList.isEmpty() == false) {
			Integer idInteger = (Integer) idList.remove(0);
			final int id = idInteger.intValue();
			final char monitor_level = 'D';

			if (MonitorUtils.setDeviceAvailable(id, stat, monitor_level)) {

				getAssetDataItems(id);

				// getAssetDataItems catches its own exceptions, so the release still runs after a
				// failed read.
				MonitorUtils.releaseDevice(id, stat);

				// The poll delay follows only devices that were actually read. Busy devices are
				// skipped without waiting.
				waitPollDelay();
			} else {
				// Device is busy. Move to next device but remember to revisit the failed device
				failureIds.add(idInteger);
			}
		}

		return failureIds;
	}

	private void getAssetDataItems(int id) {
		long startTime = System.currentTimeMillis();
		// got lock on id OK
		// READ asset data from device.
		ResultSet rs = null;
		try {
			// The conditions are checked again because the device may have been excluded since the
			// ID list was read. If no row comes back, the device is skipped without being
			// contacted.
			rs = adminConnector.getStatement().executeQuery("SELECT ipaddress,mac_address,mfr_serial,hostname,e_oid FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'Y' AND internal_id =" + id);

			if (!rs.next())
				return; // Oops

			MonitorDevice md = new MonitorDevice(id, rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5));

			// One session is created on first use and reused for every device until the loop ends.
			if (snmpSession == null) {
				// Create shared instance for reuse
				snmpSession = new SnmpSession(adminConnector, false);
			}

			// Get details for this device, loading in settings
			if (!snmpSession.loadDeviceContext(id, md.ipAddress, adminConnector.getStatement())) {
				// Device not found / no security set
				logEvent("ADLP", "No context for " + id);
				return;
			}

			// Check that the device can be contacted before reading from it.
			boolean succeed = MonitorUtils.isSnmpReachable(snmpSession);

			if (!succeed) {
				// Couldn't contact device.
				if (MonitorUtils.debugLevel > 0) {
					logEvent("ADLP", "Unable to contact device " + id + " at " + md.ipAddress + ". Skipping asset data read.");
				}
				// Exit!

				return;
			}

			IdentityChanges changes = MonitorUtils.checkIdentity(md, snmpSession, adminConnector);

			if (!changes.changed) {

				// Get asset data
				collectAssetData(md, adminConnector, snmpSession);

				long finishTime = System.currentTimeMillis();
				long netTime = finishTime - startTime;
				if (MonitorUtils.debugLevel >= 2)
					logEvent("ADLP", "INFO 212: Reading asset data for " + id + " at " + md.ipAddress + " took " + netTime + " ms");

			} else {
				// The device failed an identity test.

				logEvent("ADLP", "Device " + md.internalId + " at IP " + md.ipAddress + " failed identity checks. Skipping asset data read.");
			}
		} catch (Exception ex) {

			logger.error("getAssetDataItems for {}", id, ex);

		} finally {
			if (rs != null) {
				try { rs.close(); } catch (SQLException e) { /* ignored */ }
			}
		}
	}

	// Static procedure for collecting asset data. This may be called externally, with its own instance of LicenceManager and SnmpSession
	public static void collectAssetData(MonitorDevice md, LicenceManager lm, SnmpSession snmpSession) {

		// Get values from device. Don't set anything in the md instance.

		// Get and process serial number
		String serialNum = MonitorUtils.getSerialFallback(snmpSession, md.modelId);

		// Get firmware version
		String fw = MonitorUtils.getFirmwareVersion(snmpSession, md.modelId);

		// Get hostname / identifier
		String hostname = MonitorUtils.getHostname(snmpSession, md.modelId, lm);

		// Get model name
		String model_name = MonitorUtils.getModelName(snmpSession, md.modelId);

		// Clean up reasonableness of a few fields before updating

		// If hostname is empty or reported as an IP address, ignore it
		if (hostname != null && (hostname.isEmpty() || MonitorUtils.isValidIpAddress(hostname))) {
			// A hostname that is an IP address is dropped, so an address never overwrites a stored
			// name.
			hostname = null;
		}

		if (model_name != null && model_name.isBlank())
			model_name = null;

		if (fw != null && (md.modelId == 11 || md.modelId == 1248)) {
			// For these models, keep the stored firmware value when the read value is only a part of it
			fw = retainCurrentFirmware(fw, md, lm);
		}

		// Done processing retrieved data. Update the database if anything is not null
		if (serialNum != null || fw != null || hostname != null || model_name != null) {

			// Assign directly to local Database
			updateAssetDataRecord(md, lm, serialNum, fw, hostname, model_name);

			// Queue asset data update for sending
			queueAssetDataUpdate(md, serialNum, fw, hostname, model_name);
		}
	}

	// Static helper methods for collectAssetData
	private static void updateAssetDataRecord(MonitorDevice md, LicenceManager lm, String serialNum, String fw, String hostname,
			String model_name) {

		// Build and apply SQL UPDATE to device_list. Only include non-null fields.
		if (serialNum == null && fw == null && hostname == null && model_name == null)
			return;

		// setParts and values grow in step, so the placeholder order matches the binding order.
		// Firmware and hostname alone give "SET firmware=?, hostname=? WHERE internal_id = ?",
		// bound at 1, 2, 3.
		List<String> setParts = new java.util.ArrayList<>(4);
		List<String> values = new java.util.ArrayList<>(4);
		if (serialNum != null) {
			setParts.add("location=?");
			// The serial number is stored in the location column.
			values.add(XmlUtil.truncate(serialNum, 255));
		}
		if (fw != null) {
			setParts.add("firmware=?");
			values.add(XmlUtil.truncate(fw, 255));
		}
		if (hostname != null) {
			setParts.add("hostname=?");
			values.add(XmlUtil.truncate(hostname, 255));
		}
		if (model_name != null) {
			setParts.add("type=?");
			values.add(XmlUtil.truncate(model_name, 255));
		}

		String sql = "UPDATE device_list SET " + String.join(", ", setParts) + " WHERE internal_id = ?";
		try (java.sql.PreparedStatement ps = lm.getConnection2().prepareStatement(sql)) {
			int idx = 1;
			for (String v : values) {
				ps.setString(idx++, v);
			}
			// After the loop, idx is values.size() + 1, which is the position of the WHERE
			// placeholder.
			ps.setInt(idx, md.internalId);
			ps.executeUpdate();
		} catch (Exception ex2) {
			logger.error("updateAssetDataRecord failed for {}", md.internalId, ex2);
		}
	}

	private static void queueAssetDataUpdate(MonitorDevice md, String serialNum, String fw, String hostname, String model_name) {

		// Build and forward update message
		if (serialNum == null && fw == null && hostname == null && model_name == null) {
			return;
		}

		// In the other mode only hostname and type are sent. A change to serial or firmware alone
		// updates the local table but queues nothing.
		if (fullRecordMode) {
			List<SqlCondition> updates = new ArrayList<>();
			updates.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
			updates.add(new SqlCondition("internal_id", md.internalId, true));
			if (serialNum != null)
				updates.add(new SqlCondition("location", XmlUtil.truncate(CommandResult.cleanString(serialNum), 255), false));

			if (fw != null)
				updates.add(new SqlCondition("firmware", XmlUtil.truncate(CommandResult.cleanString(fw), 255), false));

			if (hostname != null)
				updates.add(new SqlCondition("identifier", XmlUtil.truncate(CommandResult.cleanString(hostname), 100), false));

			if (model_name != null)
				updates.add(new SqlCondition("type", XmlUtil.truncate(CommandResult.cleanString(model_name), 255), false));

			StringBuilder sb = DbMessageCodec.encodeMessage(false, true, "wan_device", updates, true);

			LicenceManager.portalClient.queueBuilderMessage(sb, "Asset Data", 3);

		} else {
			// Just hostname and type.
			if (hostname != null || model_name != null) {
				List<SqlCondition> updates = new ArrayList<>();
				updates.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
				updates.add(new SqlCondition("internal_id", md.internalId, true));

				if (hostname != null)
					updates.add(new SqlCondition("identifier", XmlUtil.truncate(CommandResult.cleanString(hostname), 100), false));

				if (model_name != null)
					updates.add(new SqlCondition("type", XmlUtil.truncate(CommandResult.cleanString(model_name), 255), false));

				StringBuilder sb = DbMessageCodec.encodeMessage(false, true, "wan_device", updates, true);

				LicenceManager.portalClient.queueBuilderMessage(sb, "Asset Data", 3);
			}
		}

	}

	private static String retainCurrentFirmware(String fw, MonitorDevice md, LicenceManager lm) {
		String originalFw = fw;
		// The read value must be at least 8 characters for model 11 and 6 for model 1248 before
		// the containment test applies. For example, with stored "V1.2.345 build 7" and read
		// "V1.2.345" (8 chars) on model 11, the stored value is kept. A read of "1.2" replaces the
		// stored value.
		int lowSize = (md.modelId == 11) ? 8 : 6;

		try {
			// Read the stored firmware. If the value read from the device is empty, or is
			// long enough and contained in the stored value, keep the stored value.

			String sq = "SELECT firmware FROM device_list WHERE internal_id=" + md.internalId;

			ResultSet rs = lm.getStatement().executeQuery(sq);

			if (rs.next()) {

				// Existing firmware value is:
				String compareFwVersion = rs.getString(1);

				// When the stored value is null or equal to the read value, the read value is
				// returned as is.
				if (compareFwVersion != null && !compareFwVersion.equals(originalFw)) {

					// It is different to one read from device. Check for easy part of replacement:

					if (originalFw == null || originalFw.isBlank() || (originalFw.length() >= lowSize && compareFwVersion.contains(originalFw))) {

						logger.debug("Retaining current firmware version '{}' for device {}, read value was '{}'", compareFwVersion, md.internalId, originalFw);

						// Assume no change. Reset to current value.
						originalFw = compareFwVersion;
					}
				}
			}
		} catch (Exception ex3) {
			// On any failure the value read from the device is returned unchanged.
			logger.error("Error while checking firmware value change for device {}", md.internalId, ex3);
		}
		fw = originalFw;

		return fw;
	}

}
