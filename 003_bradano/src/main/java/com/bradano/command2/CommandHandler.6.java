package com.bradano.command2;

import com.bradano.XmlUtil;
import com.bradano.core.CommandResult;
import com.bradano.core.DeviceWebClient;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.counters.CounterCollector;
import com.bradano.command.DbMessageCodec;
import com.bradano.command.SqlCondition;
import com.bradano.jamc.JamcApiClient;
import com.bradano.jamc.JamcManager;
import com.bradano.scheduler.web.ResponseFormatter;
import com.bradano.snmp.SnmpSession;
import com.bradano.snmp.monitor.AssetDataLoopProcessor;
import com.bradano.snmp.monitor.ConsumableMonitor;

import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class CommandHandler {
	
	private int commandCount = 0;
	
	private static final int[] manufacturerIds = {0, 11, 253, 641, 1602, 2001, 1347, 258, 2385, 2435, 674, 18334, 1552, 367, 236,
			2136, 1129};
	
	static final Logger log = LoggerFactory.getLogger(CommandHandler.class);
	
	private static final String fileSeparator = System.getProperty("file.separator");
	
	private static void fetchOpenUsage(LicenceManager lm, String querystr, PagedMessage out) {
		
		int deviceid = -1;
		out.append(LicenceManager.contractNumber);
		
		if (querystr.indexOf("using") > 0) {
			
			try {
				deviceid = Integer.parseInt(querystr.substring(querystr.indexOf("using") + 5).trim());
			}
			catch (NumberFormatException e) {
						
			}
		}
		
		
		if (deviceid <= 0) {
			out.append(" requires a 'using' argument identifying device ID.");
			return;
		}
		
		MonitorDevice md = MonitorUtils.getMonitorById(lm.getStatement(), deviceid);
	
		if (md == null) {
			out.append(" unable to find device with ID " + deviceid + ".");
			return;
		}
		
		if (md.modelId != 11) {
			out.append(" device " + deviceid + " is not a HP machine.");
			return;
		}
		
		try {
			
			DeviceWebClient.waitForWakeup(md);
			
			Document openUsage = null;
		
			if ((openUsage = DeviceWebClient.getOpenUsageXml(md, lm.getStatement())) != null) {
					
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
				DeviceWebClient.prettyPrint(openUsage, baos);
				
				out.appendLine(" Open Usage XML for device " + deviceid);
				out.setTitle("Open Usage XML for device " + deviceid);
				out.append(baos.toString("UTF-8"));
				
				return;
			}
			JSONObject openUsageJson;
			if ((openUsageJson = DeviceWebClient.getOpenUsageJson(md)) != null) {
				
				out.appendLine(" Open Usage JSON for device " + deviceid);
				out.setTitle("Open Usage JSON for device " + deviceid);
				out.append(openUsageJson.toString(2));
				
				return;
			}
			
			out.append(" received no valid Open Usage response from device " + deviceid);
			return;
		}
		catch (Exception e) {
			e.printStackTrace();
			out.append(" error reading Open Usage: " + e.toString());
			return;
		}
									
	}
	
	
	private static void probeWebService(LicenceManager lm, String querystring, PagedMessage out) {
		
		out.append(LicenceManager.contractNumber + " ");
		
		if (LicenceManager.isEwsProxyDisabled()) {
			out.append("Sorry, this command has been disabled for this installation.");
			return;
		}
		
		String uri = null;
		String protocol = null;
		int deviceId = 0;
		int port = 0;
		
		String[] parts = querystring.split("\\s+");
		
		for (int i=0;i<parts.length;i++) {
			
			String arg = parts[i].toLowerCase();
			String val = (i + 1 < parts.length) ? parts[i+1] : null;
			
			if ("using".equals(arg)) {
				try {
					deviceId = Integer.parseInt(val);
				}
				catch (NumberFormatException nfe) {
				}
				i++;
			}
			else if ("item".equals(arg)) {
				uri = val;
				i++;
			}
			else if ("proto".equals(arg)) {
				protocol = val;
				i++;
			}
			else if ("port".equals(arg)) {
				try {
					port = Integer.parseInt(val);
				}
				catch (NumberFormatException nfe) {
				}
				i++;
			}
			
		}
		
		if (deviceId <= 0) {
			out.append("requires a 'using' argument identifying device ID, with optional 'item', 'proto' and 'port' arguments.");
			return;
		}
		
		if (uri == null || uri.isBlank()) {
			uri = "/";
		}
		
		if (protocol == null || protocol.isBlank()) {
			protocol = (port == 443) ? "https" : "http";
		}
		
		protocol = protocol.toLowerCase();
		
		if (!protocol.equals("http") && !protocol.equals("https")) {
			out.append("'proto' argument must be http or https");
			return;
			
		}
		
		if (port <= 0) {
			port = "https".equals(protocol) ? 443 : 80;
		}
		
		if (port > 65535) {
			out.append("'port' argument must be between 1 and 65535");
			return;
		}
		
		MonitorDevice md = MonitorUtils.getMonitorById(lm.getStatement(), deviceId);
		
		if (md == null) {
			out.append("unable to find device with ID " + deviceId + ".");
			return;
		}
		
		
		SnmpSession sess = null;
		
		
		
		try {
			sess = new SnmpSession(lm);
			// identity is only verified when an SNMP session can be opened
			if (sess.connect(md.internalId, md.ipAddress, lm.getStatement())) {
		
				if (!MonitorUtils.isSnmpReachable(sess)) {
					out.append("received no SNMP response from device at " + md.ipAddress + ", cannot verify identity.");
					return;
				}
		
				if (MonitorUtils.checkIdentity(md, sess, lm).failed) {
					out.append("device at " + md.ipAddress + " failed identity verification.");
					return;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			out.append("error while confirming device identity: " + e.toString());
			return;
		}
		finally {
			if (sess != null) {
				sess.reset();
			}
		}
		
		
		try {
				
			out.appendLine("WS response for device " + deviceId + " at " + md.ipAddress);
			String rsl = ResponseFormatter.format(DeviceWebClient.requestText(md, protocol, port, uri, true));
			out.append(rsl);
		}
		catch (Exception e) {
			e.printStackTrace();
			out.append("error reading WS resource: " + e.toString());
			return;
		}
	}
	
	private static void fetchDeviceConfig(LicenceManager lm, String querystr, PagedMessage out) {
		
		out.append(LicenceManager.contractNumber + " ");
		
		String deviceArgument = null;
		String itemArgument = null;
	
		String[] parts = querystr.split("\\s+");
		
		for (int i=0;i<parts.length;i++) {
			
			String arg = parts[i].toLowerCase();
			String val = (i + 1 < parts.length) ? parts[i+1] : null;
			
			if ("using".equals(arg)) {
				deviceArgument = val;
				i++;
			}
			else if ("item".equals(arg)) {
				itemArgument = val;
			}
		}
		
		
		if (deviceArgument == null || itemArgument == null) {
			out.append("'using' and 'item' arguments are required.");
			return;
		}
		
		String ipArg = null;
		boolean isUsb = false;
		
		if (MonitorUtils.isValidIpAddress(deviceArgument)) {
			ipArg = deviceArgument;
		}
		else if (deviceArgument.toLowerCase().startsWith("usb.")) {
			ipArg = deviceArgument;
			isUsb = true;
		}
		else {
			
			try {
				Integer didx = Integer.valueOf(deviceArgument);
				
				ResultSet rs = lm.getStatement().executeQuery("SELECT ipaddress FROM monitor_list WHERE internal_id =" + didx);
				
				if (rs.next()) {
					ipArg = rs.getString(1);
				}
				else {
					out.append("unable to find device with ID " + didx + ".");
					return;
				}
			}
			catch (NumberFormatException nfe) {
				// not a device ID, handled below
			}
			catch (Exception e) {
				out.append("Error looking up device record.");
				log.warn("Error looking up IP for device {}", deviceArgument, e);
				return;
			}
		}
		
		if (ipArg == null) {
			out.append("the 'using' argument must identify a device ID, IP address or usb.hostname.");
			return;
		}
		
		
		try {
			
			JamcApiClient client = JamcManager.createClient(lm);
			
			JSONObject result = null;
			
			if (isUsb) {
				JSONArray parms = new JSONArray();
				parms.put(new JSONObject().put("deviceIdentifier", new JSONObject().put("addressing", new JSONObject().put("hostname", ipArg))));

				for (String item : new String[] {itemArgument}) {
					parms.getJSONObject(0).append("configItems", new JSONObject().put("name", item));
				}

				result = client.postJsonArray("deviceConfigData", parms);
			}
			else {
				result = client.applyDeviceConfig(ipArg, new String[] {itemArgument });
			}
			
			
			
			
			if (result != null) {
				
				out.append(result.toString(2));

				return;
			}
			
			
			
			out.append("No response or request timeout.");
		}
		catch (Exception e) {
			log.warn("Error requesting device config item {} from JAMC for device {}", itemArgument, ipArg, e);
			out.append("error requesting info from JAMC.");
		}
		
		
	}
	
	
	private static void invokeJamcApi(LicenceManager lm, String querystr, PagedMessage out) {
		
		out.append(LicenceManager.contractNumber + " ");
		int idx = querystr.indexOf("using") + 6;
		String api = null;
		
		if (idx > 6 && querystr.length() > idx) {
			
			api = querystr.substring(idx).trim();
		}
		
		if (api == null || api.isEmpty()) {
			out.append("require a 'using' argument identifying the API to invoke.");
			return;
		}

		JamcApiClient client = null;
		
		try {

			client = JamcManager.createClient(lm);

			JSONObject res = null;

			if ((res = client.getJson(api)) != null) {

				out.appendLine("JAMC response:").append(res.toString(2));
			}
			else {
				out.append("no response from JAMC API.");
			}
		}
		catch (Exception e) {
			log.warn("Error invoking JAMC API method '{}'", api, e);
			out.append("error invoking JAMC API.");
		}
	}
	
	
	private static void requestJamcUpgrade(LicenceManager lm, String querystr, PagedMessage out) {
		
		out.append(LicenceManager.contractNumber + " ");
		int idx = querystr.indexOf("using") + 6;
		String version = null;
		
		if (idx > 6 && querystr.length() > idx) version = querystr.substring(idx).trim();
		
		
		if (version == null || version.isEmpty()) {
			out.append("require a 'using' argument identifying the version to upgrade to.");
			return;
		}

		
		try {

			JamcApiClient client = JamcManager.createClient(lm);

			JSONObject parms = new JSONObject().put("version", version);
		
			JSONObject res = client.postJson("queueUpgradeConnector", parms);
			
			if (res != null) {
				
				int resCode = res.optInt("responseCode", 0);
				
				if (resCode / 100 == 2) {
					out.append("JAMC upgrade request submitted with response: ").append(res.toString(2));
				}
				else {
					out.appendLine("JAMC upgrade request rejected with response: ").append(res.toString(2));
				}
			}
			else {
				out.append("unable to contact JAMC.");
			}
		}
		catch (Exception e) {
			log.warn("Error invoking JAMC API requesting upgrade to {}", version, e);
			out.append("error invoking JAMC API.");
		}
	}
	
	
	private static void resendDeviceData(LicenceManager lm, int deviceid, String querystr, PagedMessage out) {
		
	
		try {
			
			if (querystr == null || querystr.trim().length() == 0) {
				
				ResultSet rs = lm.getStatement().executeQuery(
						"SELECT zone, type, hostname, ip_address, mac_address, mfr_serial, manufacturer, man_id, "
								+ "disc_date, location, firmware "
								+ "FROM device_list WHERE internal_id = " + deviceid);
								
				if (rs.next()) {
					
					ArrayList<SqlCondition> fields = new ArrayList<SqlCondition>();
					
					fields.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
					fields.add(new SqlCondition("internal_id", deviceid, true));
					fields.add(new SqlCondition("user_id", "Auto", false));
					fields.add(new SqlCondition("project", "Main", false));
					fields.add(new SqlCondition("tool_id", deviceid, false));
					fields.add(new SqlCondition("tool", "emb", false));
					
					fields.add(new SqlCondition("zone", XmlUtil.truncate(CommandResult.sanitize(rs.getString(1)),100),false));
					fields.add(new SqlCondition("type", XmlUtil.truncate(CommandResult.sanitize(rs.getString(2)),255),false));
					fields.add(new SqlCondition("identifier", XmlUtil.truncate(CommandResult.sanitize(rs.getString(3)),100),false));
					fields.add(new SqlCondition("url", rs.getString(4), false));
					fields.add(new SqlCondition("mac_address", rs.getString(5), false));
					fields.add(new SqlCondition("mfr_serial", XmlUtil.truncate(rs.getString(6), 40), false));
					fields.add(new SqlCondition("manufacturer", rs.getString(7), false));
					fields.add(new SqlCondition("man_id",rs.getInt(8), false));
					fields.add(new SqlCondition("dated", LicenceManager.formatTimestamp(rs.getTimestamp(9)),false));
					
					if (AssetDataLoopProcessor.getFullRecordMode()) {
						fields.add(new SqlCondition("location",XmlUtil.truncate(CommandResult.sanitize(rs.getString(10)),255),false));
						fields.add(new SqlCondition("firmware",XmlUtil.truncate(CommandResult.sanitize(rs.getString(11)),255),false));
					}
					
					LicenceManager.portalClient.enqueue(DbMessageCodec.encodeMessage(true, true, "wan_device", fields, true), "Device", 3);
					
					out.append(LicenceManager.contractNumber + " resending device data for " + deviceid + ".");
					
				}
				else {
					out.append(LicenceManager.contractNumber + " device " + deviceid + " not found.");
				}
				
				return;			
			}

			
			if (querystr.startsWith("cons")) {
				
				ResultSet rs = lm.getStatement().executeQuery("SELECT record_id, mfr_serial, toner, toner_number, uom, "
						+ "toner_max, toner_current, mono_pages, color_pages, epoch, is_archived,sku, serial FROM toner_monitor "
						+ "WHERE record_id IN (SELECT record_id FROM toner_monitor WHERE internal_id=" + deviceid + " AND is_archived='N') "
						+ "OR record_id IN (SELECT record_id+1 FROM toner_monitor WHERE internal_id=" + deviceid + " AND is_archived='N')");
				
				
				int cnt = 0;
				
				while (rs.next()) {
					
					ArrayList<SqlCondition> fields = new ArrayList<SqlCondition>();
					
					fields.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
					fields.add(new SqlCondition("internal_id", deviceid, true));
					fields.add(new SqlCondition("record_id", rs.getInt(1), true));
					
					fields.add(new SqlCondition("mfr_serial", rs.getString(2),false));
					fields.add(new SqlCondition("toner", rs.getString(3),false));
					fields.add(new SqlCondition("toner_number", rs.getInt(4),true));
					fields.add(new SqlCondition("uom", rs.getString(5),false));
					fields.add(new SqlCondition("toner_max", rs.getInt(6),false));
					fields.add(new SqlCondition("toner_current", rs.getInt(7),false));
					fields.add(new SqlCondition("mono_pages", rs.getInt(8),false));
					fields.add(new SqlCondition("color_pages",  rs.getInt(9),false));
					fields.add(new SqlCondition(true, "epoch", LicenceManager.formatTimestamp(rs.getTimestamp(10)), false));
					fields.add(new SqlCondition("is_archived",rs.getString(11), false));
					
					if (ConsumableMonitor.sendRawLevels) {
						fields.add(new SqlCondition("cons_sku", rs.getString(12), false));
						fields.add(new SqlCondition("cons_serial",rs.getString(13), false));
					}
					
					LicenceManager.portalClient.enqueue(DbMessageCodec.encodeMessage(true, true, "wan_toner_monitor", fields,true), "Consumable", 3);
					cnt++;
				}
				
				if (cnt > 0) {
					
					out.append(LicenceManager.contractNumber + " resending " + cnt + " current consumable records for device " + deviceid + ".");
				}
				else {
					out.append(LicenceManager.contractNumber + " found no consumable records for device " + deviceid + ".");
				}
				
				return;
			}
			else  if (querystr.startsWith("count")) {
				
				Timestamp latest = null;
				ResultSet rs = lm.getStatement().executeQuery("SELECT MAX(last_update) FROM current_counts WHERE internal_id=" + deviceid);
				
				if (rs.next()) {
					latest = rs.getTimestamp(1);
				}
				
				int cnt = 0;
				
				if (latest != null) {
					
					LocalDateTime latestDateTime = latest.toLocalDateTime().toLocalDate().atStartOfDay();
					LocalDateTime nextDateTime = latest.toLocalDateTime().toLocalDate().plusDays(1).atStartOfDay();
					
					
					ResultSet rs2 = lm.getStatement().executeQuery("SELECT count_type, count_value, base_oid, last_update "
							+ "FROM current_counts WHERE internal_id = " + deviceid + " AND last_update BETWEEN '" + LicenceManager.formatDateTime(latestDateTime) + "' AND '" + LicenceManager.formatDateTime(nextDateTime) + "'");
					
					while (rs2.next()){
						
						ArrayList<SqlCondition> fields = new ArrayList<SqlCondition>();
						
						fields.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
						fields.add(new SqlCondition("internal_id", deviceid, true));
						fields.add(new SqlCondition("count_type", rs2.getInt(1), true));
						fields.add(new SqlCondition("count_value", rs2.getInt(2),false));
						fields.add(new SqlCondition("base_oid",rs2.getString(3),false));
						fields.add(new SqlCondition("dated", LicenceManager.formatTimestamp(rs2.getTimestamp(4)),false));
						
						LicenceManager.portalClient.enqueue(DbMessageCodec.encodeMessage(true, false, "wan_daily_count", fields,true), "Bill", 3);
						cnt++;
					}
								
				}
				
				if (cnt > 0) {
					out.append(LicenceManager.contractNumber + " resending " + cnt + " latest count records for device " + deviceid + ".");
				}
				else {
					out.append(LicenceManager.contractNumber + " found no count records for device " + deviceid + ".");
				}						
						
				return;							
			}
			else {
				
				out.append(LicenceManager.contractNumber + " valid resend device options are 'cons' or 'counts'.");
			}
		}
		catch (Exception e) {
			
			log.error("resendDeviceData for " + deviceid, e);
			out.append(LicenceManager.contractNumber + " failed to resend data for device " + deviceid + ".");
		}	
		
	}
	
	
	private static void resetDevice(LicenceManager lm, int deviceid, String querystr, PagedMessage out) {
	
		try {
			
			ResultSet rs = lm.getStatement().executeQuery("SELECT internal_id FROM device_list WHERE internal_id=" + deviceid);
			
			if (rs.next() == false) {
				out.append(LicenceManager.contractNumber + " device " + deviceid + " not found.");
				return;
			}
			StringBuilder sb = new StringBuilder();
			int alt = 0;
			
			if (querystr == null || querystr.length() == 0) {
				querystr = "mon";
			}
			
			if (querystr.startsWith("mon") || querystr.equals("all")) {
				
				alt = lm.getStatement().executeUpdate("DELETE FROM monitor_list WHERE internal_id=" + deviceid);
								
				if (alt > 0) {
					sb.append("Cleared monitoring status. ");
				}
				

			}
			if (querystr.startsWith("cons") || querystr.equals("all")){

				int altc = lm.getStatement().executeUpdate("DELETE FROM toner_monitor WHERE internal_id=" + deviceid);
				lm.getStatement().executeUpdate("DELETE FROM cons_confirm_2 WHERE internal_id=" + deviceid);
				lm.getStatement().executeUpdate("DELETE FROM cons_model WHERE internal_id=" + deviceid);				
				sb.append("Deleted " + altc + " consumable records. ");
			}
			
			if (querystr.startsWith("count") || querystr.equals("all")) {
				
				String[] countTables = CounterCollector.vendorXlatKeys;
				int altc;
				
				for (int i=0;i<4;i++) {
					
					String tn = countTables[i];
					
					try {
						altc = lm.getStatement().executeUpdate("DELETE FROM " + tn + " WHERE internal_id=" + deviceid);
					}
					catch (Exception e) {
						
					}
				}
				
				altc = lm.getStatement().executeUpdate("DELETE FROM all_count_codes WHERE internal_id=" + deviceid);
				altc = lm.getStatement().executeUpdate("DELETE FROM all_count_ids WHERE internal_id=" + deviceid);				
						
				altc = lm.getStatement().executeUpdate("DELETE FROM current_counts WHERE internal_id=" + deviceid);
				sb.append("Deleted " + altc + " count records. ");
			}
			
			if (querystr.startsWith("alert") || querystr.equals("all")) {
				
				alt = lm.getStatement().executeUpdate("DELETE FROM alerts WHERE internal_id=" + deviceid);
				sb.append("Removed " + alt + " alerts. ");
			}
			
			if (sb.length() > 0) {
				out.append(LicenceManager.contractNumber + " reset device " + deviceid + ": ").append(sb);
			}
			else {
				out.append(LicenceManager.contractNumber + " reset syntax is 'reset device {id} [mon|cons|counts|alerts|all]'");
			}
			
		}
		catch (Exception e) {
			
			log.error("resetDevice for " + deviceid, e);
			out.append(LicenceManager.contractNumber + " error resetting data for device " + deviceid + ".");
		}			



	}
	
	
}
