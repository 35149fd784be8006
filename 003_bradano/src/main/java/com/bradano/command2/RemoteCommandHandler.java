package com.bradano.command2;

import com.bradano.Base64Encoder;
import com.bradano.XmlUtil;
import com.bradano.core.Discovery;
import com.bradano.core.LicenceManager;
import com.bradano.command.DbMessageCodec;
import com.bradano.command.SqlCondition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the remote management commands received from the Portal and builds the responses to them.
 */
public class RemoteCommandHandler {

	static {
		//  XML header (38 chars) plus a margin - anything shorter carries no records
		sizeThreshold = 38 + 32;
	}
	public RemoteCommandHandler(int logLevel) {
		this.logLevel = logLevel;
		if (modeNames.isEmpty()) {
			for (int cnt = 0; cnt < 5; ++cnt)
				modeNames.put(cnt, statusLabels[cnt]);
		}
	}

	/**
	 * Processes a remote management command sent by the Portal account
	 * @param message The message received
	 * @param licenceManager our access to the configuration and the database
	 * @return true if the command was handled or a response was queued, otherwise false
	 */
	public static boolean handleMessage(Message message, LicenceManager licenceManager) {
		String messageText;
		String subjectText;
		StringBuilder reply;
		List conditionList = null;

		try {
			String fromAccount = StringUtils.parseBareAddress(message.getFrom());
			String allowedSender;
			if (fromAccount == null || fromAccount.isEmpty() || !StringUtils.parseBareAddress(allowedSender = licenceManager.getWebinfParam("x_im_datadest", "")).equalsIgnoreCase(fromAccount)) {
				logger.warn("Portal remote management command received from non-Portal XMPP account: {}.  Command will not be executed..", fromAccount);
				return false;
			}
			messageText = message.getBody().trim();
			if (logLevel > 1) {
				logger.info("Received portal control message " + messageText);
			}
			if ((subjectText = message.getSubject()) != null) {
				switch (subjectText) {
					default:
						if (subjectText.startsWith("IMIL")) {
							logger.warn("Portal control received IMIL message");
							return false;
						}
						break;
					case "SetDiscovery":
						return discoverySet(messageText, licenceManager);
					case "EnableDiscovery":
						return discoveryEnable(messageText, licenceManager);
					case "DisableDiscovery":
						return discoveryDisable(messageText, licenceManager);
					case "DeleteDiscovery":
						return discoveryDb(messageText, licenceManager);
				}
			}
			if (messageText.startsWith("=DD *")) {
				logger.trace("Received delete all discoveries message from Portal");
				try {
					Discovery.loadAndClear(licenceManager);
					return true;
				} catch (SQLException ex) {
					logger.error("Error clearing all discoveries", ex);
					return true;
				}
			}
			if (messageText.startsWith("=EWS")) { //  Accepted without any action
				return true;
			}
			reply = null;
			if (messageText.startsWith("=CG")) {  //  Retrieve a named config element
				reply = getConfigValue(licenceManager, messageText);
			} else if (messageText.startsWith("=CD")) { //  Delete a named config element
				reply = configDelete(licenceManager, messageText);
			} else if (messageText.startsWith("=CM")) { //  Set a named config element
				reply = configModify(licenceManager, messageText);
			} else if (messageText.startsWith("=DD")) { // Delete a discovery (the row in the dschedule table)
				conditionList = discoveryDelete(licenceManager, messageText);
			} else if (messageText.startsWith("=DG")) { //  Get a list of discoveries, or a particular one
				conditionList = getDiscoveryValue(licenceManager, messageText);
			} else if (messageText.startsWith("=DS")) {
				reply = discoveryStatus(licenceManager, messageText);
			} else if (messageText.startsWith("=DM")) {
				reply = discoveryModify(licenceManager, messageText);
			} else if (messageText.startsWith("=AMG")) {
				conditionList = alertMapGet(licenceManager, messageText);
			} else if (messageText.startsWith("=ASG")) {
				conditionList = alertSeverityGet(licenceManager, messageText);
			} else if (messageText.startsWith("=AME")) { //  Alert Map Edit - create and/or modify
				reply = alertMapEdit(licenceManager, messageText);
			} else if (messageText.startsWith("=ASE")) { //  Alert Severity Edit - create and/or modify
				reply = alertSeverityEdit(licenceManager, messageText);
			} else if (messageText.startsWith("=ENCRYPT")) {
				reply = new StringBuilder(messageText);
				encryptEnabled = !(messageText.indexOf("OFF") > 0);
			}
			if (reply == null) {
				if (conditionList != null && !conditionList.isEmpty()) {
					int added = 0;
					for (Object o : conditionList) {
						try {
							LicenceManager.portalClient.queueMessage((String) o, "Manager", 3);
							++added;
						} catch (Exception ex) {
							logger.error("Error adding multiple messages to ", ex);
						}
					}
					return (added > 0);
				}
			} else {
				try {
					LicenceManager.portalClient.queueBuilderMessage(reply, "Manager", 3);
					return true;
				} catch (Exception ex) {
					logger.error("Error adding message to queue", ex);
				}
			}
			return false;
		} catch (Exception ex) {
			logger.error("handleMessage", ex);
		}
		return false;
	}

	/**
	 * Creates or updates a dschedule row from "rowId,name,a.b.c.d,endOctet,scheduleType"
	 */
	private static boolean discoverySet(String messageText, LicenceManager licenceManager) {
		try {
			String[] parts;
			if ((parts = messageText.substring(4).split("[,]")).length != 5)
				return true;
			int rowId = Integer.parseInt(parts[0].trim());
			String rangeName = parts[1].trim();
			int[] startOctets = parseIpAddress(parts[2]);
			int endOctet = Integer.parseInt(parts[3]);
			String scheduleType = parts[4].trim();
			if ("Y".equals(scheduleType))
				scheduleType = "F";
			String source = Character.toString('P');
			if (startOctets != null && startOctets.length == 4) {
				boolean updated;
				try (PreparedStatement statement = licenceManager.getConnection2().prepareStatement("UPDATE dschedule SET range_name = ?,last_updated = CURRENT_TIMESTAMP,octet0 = ?,octet1 = ?,octet2 = ?,start_octet_3 = ?,end_octet_3 = ?,schedule_type = ?,current_octet_3 = ?,source = ? WHERE row_id = ?")) {
					statement.setString(1, rangeName);
					statement.setInt(2, startOctets[0]);
					statement.setInt(3, startOctets[1]);
					statement.setInt(4, startOctets[2]);
					statement.setInt(5, startOctets[3]);
					statement.setInt(6, endOctet);
					statement.setString(7, scheduleType);
					statement.setInt(8, 0);
					statement.setString(9, source);
					statement.setInt(10, rowId);
					updated = statement.executeUpdate() > 0;
				}
				if (!updated) {    //  No such row yet - insert it
					try (PreparedStatement statement = licenceManager.getConnection2().prepareStatement("INSERT INTO dschedule (row_id, range_name, last_updated, octet0, octet1, octet2, start_octet_3, end_octet_3, schedule_type, source) VALUES (?, ?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?, ?)")) {
						statement.setInt(1, rowId);
						statement.setString(2, rangeName);
						statement.setInt(3, startOctets[0]);
						statement.setInt(4, startOctets[1]);
						statement.setInt(5, startOctets[2]);
						statement.setInt(6, startOctets[3]);
						statement.setInt(7, endOctet);
						statement.setString(8, scheduleType);
						statement.setString(9, source);
						statement.executeUpdate();
					}
					Discovery.resyncSchedules(licenceManager);
				}
			}
			return true;
		} catch (NumberFormatException | SQLException ex) {
			logger.error("Error processing SetDiscovery message!", ex);
			return true;
		}
	}

	private static boolean discoveryDisable(String messageText, LicenceManager licenceManager) {
		try {
			int rowId = Integer.parseInt(messageText.substring(6).trim());
			try (PreparedStatement statement = licenceManager.getConnection2().prepareStatement("UPDATE dschedule SET schedule_type = ?, running = ? WHERE row_id = ?")) {
				statement.setString(1, "N");
				statement.setString(2, "N");
				statement.setInt(3, rowId);
				statement.executeUpdate();
			}
			return true;
		} catch (NumberFormatException | SQLException ex) {
			logger.error("Error processing DisableDiscovery message!", ex);
			return true;
		}
	}

	private static boolean discoveryEnable(String messageText, LicenceManager licenceManager) {
		try {
			int rowId = Integer.parseInt(messageText.substring(6).trim());
			try (PreparedStatement statement = licenceManager.getConnection2().prepareStatement("UPDATE dschedule SET schedule_type = ? WHERE row_id = ?")) {
				statement.setString(1, "F");
				statement.setInt(2, rowId);
				statement.executeUpdate();
			}
			return true;
		} catch (NumberFormatException | SQLException ex) {
			logger.error("Error processing DisableDiscovery message!", ex);
			return true;
		}
	}

	private static boolean discoveryDb(String messageText, LicenceManager licenceManager) {
		try {
			int rowId = Integer.parseInt(messageText.substring(4).trim());
			try (PreparedStatement statement = licenceManager.getConnection2().prepareStatement("DELETE FROM dschedule WHERE row_id = ?")) {
				statement.setInt(1, rowId);
				statement.executeUpdate();
			}
			return true;
		} catch (NumberFormatException | SQLException ex) {
			logger.error("Error processing DisableDiscovery message!", ex);
			return true;
		}
	}

	private static int[] parseIpAddress(String addressText) {
		String[] parts;
		int[] vals;
		try {
			if ((parts = addressText.split("[.]")).length != 4)
				return null;
			vals = new int[4];
			for (int cnt = 0; cnt < 4; ++cnt) {
				vals[cnt] = Integer.parseInt(parts[cnt].trim());
				if (vals[cnt] < 0 || vals[cnt] > 255)
					return null;
			}
			return vals;
		} catch (Exception ex) {
			logger.error("getIP for " + addressText, ex);
		}

		return null;
	}

	private static int parseTrailingInt(String msgText) {
		try {
			if (msgText.indexOf(' ') > 0)
				return Integer.parseInt(msgText.substring(msgText.indexOf(' ')).trim());
			else
				return Integer.parseInt(msgText.trim());
		} catch (Exception ignored) {
		}
		return -1;
	}

	//  Accepts only letters, digits and a limited set of punctuation and whitespace
	private static boolean isSafeText(String confirmText) {
		char cr;
		if (confirmText == null || confirmText.length() == 0)
			return false;
		for (int cnt = 0; cnt < confirmText.length(); ++cnt) {
			if (Character.isLetterOrDigit(cr = confirmText.charAt(cnt)))
				continue;
			switch (cr) {
				case '=':
				case ':':
				case '.':
				case ',':
				case '@':
				case '/':
				case '_':
				case '~':
				case '-':
				case '|':
				case '&':
				case '!':
				case '+':
				case '%':
				case '*':
				case '#':
				case '$':
				case '\t':
				case '\n':
				case '\f':
				case ' ':
					break;
				default:
					return false;
			}
		}
		return true;
	}

	/**
	 * Expects alert_severity.severity,alert_severity.training,alert_severity.route,alert_severity.override
	 * Create or update an existing alert_severity record.
	 * @param fullMessage must look like "=ASE sev,train,rte,ovrd"
	 * @param licenceManager our access to the database
	 * @return an xml message containing the current values of the edited alert_severity
	 */
	private static StringBuilder alertSeverityEdit(LicenceManager licenceManager, String fullMessage) {
		try {
			String[] parts;
			if ((parts = fullMessage.substring(5).split("[,]")).length != 4)
				return null;
			int severity = Integer.parseInt(parts[0]);
			int training = Integer.parseInt(parts[1]);
			int route = Integer.parseInt(parts[2]);
			char override = parts[3].charAt(0);
			ResultSet rsTest;
			if ((rsTest = licenceManager.getStatement().executeQuery("SELECT route FROM alert_severity WHERE severity=" + severity + " AND training=" + training)).next())
				licenceManager.getStatement().executeUpdate("UPDATE alert_severity SET route=" + route + ",override='" + String.valueOf(override).replace("'", "''") + "' WHERE severity=" + severity + " AND training=" + training);
			else
				licenceManager.getStatement().executeUpdate("INSERT INTO alert_severity (severity,training,route,override)VALUES(" + severity + "," + training + "," + route + ",'" + String.valueOf(override).replace("'", "''") + "')");

			ResultSet rsAlertSeverity;
			if (!(rsAlertSeverity = licenceManager.getStatement().executeQuery("SELECT route,override FROM alert_severity WHERE severity=" + severity + " AND training=" + training)).next())
				return null;

			List comparisonList = new ArrayList();
			comparisonList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
			comparisonList.add(new SqlCondition("severity", severity, true));
			comparisonList.add(new SqlCondition("training", training, true));
			comparisonList.add(new SqlCondition("route", rsAlertSeverity.getInt(1), false));
			comparisonList.add(new SqlCondition("override", rsAlertSeverity.getString(2), false));
			comparisonList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
			return DbMessageCodec.encodeMessage(true, true, "remote_alert_severity", comparisonList, encryptEnabled);
		} catch (Exception ex) {
			logger.error("alertSeverityEdit", ex);
		}
		return null;
	}

	//  Expect alert_map.alertclass,alert_map.eoid,alert_map.handling,alert_map.criticality,alert_map.description
	private static StringBuilder alertMapEdit(LicenceManager licenceManager, String fullMessage) {
		try {
			String[] parts;
			if ((parts = fullMessage.substring(5).split("[,]")).length != 5)
				return null;
			int alertClass = Integer.parseInt(parts[0]);
			int eoid = Integer.parseInt(parts[1]);
			int handling = Integer.parseInt(parts[2]);
			int criticality = Integer.parseInt(parts[3]);
			ResultSet rsTest;
			if ((rsTest = licenceManager.getStatement().executeQuery("SELECT handling FROM alert_map WHERE alertclass=" + alertClass + " AND eoid=" + eoid)).next())
				licenceManager.getStatement().executeUpdate("UPDATE alert_map SET handling=" + handling + ",criticality=" + criticality + ",description='" + parts[4].replace("'", "''") + "' WHERE alertclass=" + alertClass + " AND eoid=" + eoid);
			else
				licenceManager.getStatement().executeUpdate("INSERT INTO alert_map (eoid,alertclass,handling,criticality,description)VALUES(" + eoid + "," + alertClass + "," + handling + "," + criticality + ",'" + parts[4].replace("'", "''") + "')");
			ResultSet rsMap;
			/**
			 * If the mapping is the same as the global mapping for that alertClass, delete this entry, issue the removed record in DB format
			 * and then issue the global map entry in DB format.
			 */
			if (eoid > 0 && (rsMap = licenceManager.getStatement().executeQuery("SELECT 1 FROM alert_map am1, alert_map am2 WHERE am1.alertclass=" + alertClass + " AND am1.eoid=0 " + " AND am2.alertclass=" + alertClass + " AND am2.eoid=" + eoid + " AND am1.handling = am2.handling AND am1.criticality = am2.criticality AND am1.description = am2.description")).next()) {
				licenceManager.getStatement().executeUpdate("DELETE FROM alert_map WHERE alertclass=" + alertClass + " AND eoid=" + eoid);
				StringBuilder response = new StringBuilder();
				List comparisonList = new ArrayList();
				comparisonList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
				comparisonList.add(new SqlCondition("eoid", eoid, true));
				comparisonList.add(new SqlCondition("alertclass", alertClass, true));
				comparisonList.add(new SqlCondition("handling", -1, false));
				comparisonList.add(new SqlCondition("criticality", 0, false));
				comparisonList.add(new SqlCondition("description", "", false));
				comparisonList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
				response.append(DbMessageCodec.buildDbXml(false, true, "remote_alert_map", comparisonList));
				ResultSet rsAlertMap;
				if ((rsAlertMap = licenceManager.getStatement().executeQuery("SELECT handling,criticality,description FROM alert_map WHERE alertclass=" + alertClass + " AND eoid=0")).next()) {
					comparisonList.clear();
					comparisonList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
					comparisonList.add(new SqlCondition("eoid", 0, true));
					comparisonList.add(new SqlCondition("alertclass", alertClass, true));
					comparisonList.add(new SqlCondition("handling", rsAlertMap.getInt(1), false));
					comparisonList.add(new SqlCondition("criticality", rsAlertMap.getInt(2), false));
					comparisonList.add(new SqlCondition("description", rsAlertMap.getString(3), false));
					comparisonList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
					response.append(DbMessageCodec.buildDbXml(true, true, "remote_alert_map", comparisonList));
				}
				return new StringBuilder((encryptEnabled) ? "=mdbxc=" + Base64Encoder.encode(response) : "=mdbxn=" + XmlUtil.toSqlSafe(response));
			}

			ResultSet rsAlertMap;
			if (!(rsAlertMap = licenceManager.getStatement().executeQuery("SELECT handling,criticality,description FROM alert_map WHERE alertclass=" + alertClass + " AND eoid=" + eoid)).next())
				return null;
			List comparisonList = new ArrayList();
			comparisonList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
			comparisonList.add(new SqlCondition("eoid", eoid, true));
			comparisonList.add(new SqlCondition("alertclass", alertClass, true));
			comparisonList.add(new SqlCondition("handling", rsAlertMap.getInt(1), false));
			comparisonList.add(new SqlCondition("criticality", rsAlertMap.getInt(2), false));
			comparisonList.add(new SqlCondition("description", rsAlertMap.getString(3), false));
			comparisonList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
			return DbMessageCodec.encodeMessage(true, true, "remote_alert_map", comparisonList, encryptEnabled);
		} catch (Exception ex) {
			logger.error("alertMapEdit", ex);
		}
		return null;
	}

	/**
	 * Expects "ALL" or "severity,training"
	 * @param fullMessage the complete message
	 * @return MDBX messages containing the nominated alert_severity table records
	 */
	private static List alertSeverityGet(LicenceManager licenceManager, String fullMessage) {
		List responseList = new ArrayList();
		List conditionList = new ArrayList();
		ResultSet rsAlertSeverity;
		int severity;
		try {
			boolean isAll = false;
			StringBuilder transactions = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			/**
			 * We already have our prefix in place - but we need to hold on to that value since we'll reuse 'transactions' for all
			 * parts of the alert severity table that need to be sent. If we end up with ONLY a prefix in 'transactions', there IS no message.
			 */
			StringBuilder actionStoring = new StringBuilder();
			/**
			 * For each record, issue the contract, severity, training, route and override fields as a remote_alert_severity entry
			 */
			if (fullMessage.indexOf("ALL") >= 0) {
				isAll = true;
				rsAlertSeverity = licenceManager.getStatement().executeQuery("SELECT severity,training,route,override FROM alert_severity ORDER BY severity,training");
			} else {
				String[] parts;
				if ((parts = fullMessage.substring(5).split("[,]")).length != 2)
					return null;
				severity = Integer.parseInt(parts[0].trim());
				int training = Integer.parseInt(parts[1].trim());
				rsAlertSeverity = licenceManager.getStatement().executeQuery("SELECT severity,training,route,override FROM alert_severity WHERE severity=" + severity + " AND training =" + training);
			}

			while (rsAlertSeverity.next()) {
				if (!conditionList.isEmpty())
					conditionList.clear();
				conditionList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
				conditionList.add(new SqlCondition("severity", rsAlertSeverity.getInt(1), true));
				conditionList.add(new SqlCondition("training", rsAlertSeverity.getInt(2), true));
				conditionList.add(new SqlCondition("route", rsAlertSeverity.getInt(3), false));
				conditionList.add(new SqlCondition("override", rsAlertSeverity.getString(4), false));
				conditionList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
				actionStoring.delete(0, actionStoring.length());
				actionStoring.append(DbMessageCodec.buildDbXml(true, true, "remote_alert_severity", conditionList));
				if (transactions.length() + actionStoring.length() > 3000) {
					responseList.add((encryptEnabled) ? "=mdbxc=" + Base64Encoder.encode(transactions) : "=mdbxn=" + XmlUtil.toSqlSafe(transactions));
					transactions.delete(0, transactions.length());
					transactions.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				}
				transactions.append(actionStoring);
			}
			if (isAll) {
				if (!conditionList.isEmpty())
					conditionList.clear();
				conditionList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
				conditionList.add(new SqlCondition("severity", -1, true));
				conditionList.add(new SqlCondition("training", -1, true));
				conditionList.add(new SqlCondition("route", -1, false));
				conditionList.add(new SqlCondition("override", "", false));
				conditionList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
				transactions.append(DbMessageCodec.buildDbXml(true, true, "remote_alert_severity", conditionList));
				responseList.add((encryptEnabled) ? "=mdbxc=" + Base64Encoder.encode(transactions) : "=mdbxn=" + XmlUtil.toSqlSafe(transactions));
			} else if (transactions.length() > sizeThreshold)
				responseList.add((encryptEnabled) ? "=mdbxc=" + Base64Encoder.encode(transactions) : "=mdbxn=" + XmlUtil.toSqlSafe(transactions));
		} catch (Exception ex) {
			logger.error("alertSeverityGet", ex);
			return null;
		}
		return responseList;
	}

	/**
	 * SELECT eoid,alertclass,handling,criticality,description FROM alert_map ORDER BY alertclass, eoid
	 * @param fullMessage just contains the alertclass - or nothing at all!
	 * @return MDBX messages containing the nominated alert_map table records
	 */
	private static List alertMapGet(LicenceManager licenceManager, String fullMessage) {
		List responseList = new ArrayList();
		List conditionList = new ArrayList<SqlCondition>();
		ResultSet rsAlertMap;
		int alertClass;
		try {
			StringBuilder transactions = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			StringBuilder actionStoring = new StringBuilder();
			alertClass = parseTrailingInt(fullMessage);
			String currentTimestamp = LicenceManager.currentUtcTimestamp();
			if (alertClass < 0)
				rsAlertMap = licenceManager.getStatement().executeQuery("SELECT eoid,alertclass,handling,criticality,description FROM alert_map ORDER BY alertclass, eoid");
			else
				rsAlertMap = licenceManager.getStatement().executeQuery("SELECT eoid,alertclass,handling,criticality,description FROM alert_map WHERE alertclass=" + alertClass + " ORDER BY eoid");
			while (rsAlertMap.next()) {
				if (!(conditionList.isEmpty()))
					conditionList.clear();
				conditionList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
				conditionList.add(new SqlCondition("eoid", rsAlertMap.getInt(1), true));
				conditionList.add(new SqlCondition("alertclass", rsAlertMap.getInt(2), true));
				conditionList.add(new SqlCondition("handling", rsAlertMap.getInt(3), false));
				conditionList.add(new SqlCondition("criticality", rsAlertMap.getInt(4), false));
				conditionList.add(new SqlCondition("description", rsAlertMap.getString(5), false));
				conditionList.add(new SqlCondition("last_updated", currentTimestamp, false));
				actionStoring.delete(0, actionStoring.length());
				actionStoring.append(DbMessageCodec.buildDbXml(true, true, "remote_alert_map", conditionList));
				if (transactions.length() + actionStoring.length() > 3000) {
					responseList.add((encryptEnabled) ? "=mdbxc=" + Base64Encoder.encode(transactions) : "=mdbxn=" + XmlUtil.toSqlSafe(transactions));
					transactions.delete(0, transactions.length());
					transactions.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				}
				transactions.append(actionStoring);
			}
			if (alertClass < 0) {
				/*
				 Append an end marker entry (alertclass -1)
				 */
				if (!conditionList.isEmpty())
					conditionList.clear();
				conditionList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
				conditionList.add(new SqlCondition("eoid", 0, true));
				conditionList.add(new SqlCondition("alertclass", -1, true));
				conditionList.add(new SqlCondition("handling", 0, false));
				conditionList.add(new SqlCondition("criticality", 0, false));
				conditionList.add(new SqlCondition("description", "", false));
				conditionList.add(new SqlCondition("last_updated", currentTimestamp, false));
				actionStoring.delete(0, actionStoring.length());
				actionStoring.append(DbMessageCodec.buildDbXml(true, true, "remote_alert_map", conditionList));
				if (transactions.length() + actionStoring.length() > 3000) {
					responseList.add((encryptEnabled) ? "=mdbxc=" + Base64Encoder.encode(transactions) : "=mdbxn=" + XmlUtil.toSqlSafe(transactions));
					transactions.delete(0, transactions.length());
					transactions.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				}
				transactions.append(actionStoring);
				responseList.add((encryptEnabled) ? "=mdbxc=" + Base64Encoder.encode(transactions) : "=mdbxn=" + XmlUtil.toSqlSafe(transactions));
			} else if (transactions.length() > sizeThreshold)
				responseList.add((encryptEnabled) ? "=mdbxc=" + Base64Encoder.encode(transactions) : "=mdbxn=" + XmlUtil.toSqlSafe(transactions));
		} catch (Exception ex) {
			logger.error("alertMapGet", ex);
			return null;
		}
		return responseList;
	}

	//  EXPECT  rowNBR,NAME,a.b.c.d[,finishOctet[,scheduleType]]
	//  or NAME,a.b.c.d,finishOctet[,scheduleType] to find or add a row
	private static StringBuilder discoveryModify(LicenceManager licenceManager, String messageText) {
		String scheduleType;
		String[] parts;
		ResultSet rsTest, rsDiscovery;
		StringBuilder insertion;
		int newRow = -1, fin;
		int[] start, startOctets;
		scheduleType = "R";
		try {
			if ((parts = messageText.substring(4).split("[,]")).length < 3)
				return null;
			if ((startOctets = parseIpAddress(parts[2])) != null && startOctets.length == 4) {
				newRow = Integer.parseInt(parts[0]);
				insertion = new StringBuilder("UPDATE dschedule SET range_name='" + parts[1].trim().replace("'", "''") + "',last_updated= CURRENT_TIMESTAMP" + ",octet0=" + startOctets[0] + ",octet1=" + startOctets[1] + ",octet2=" + startOctets[2] + ",start_octet_3=" + startOctets[3]);
				if (parts.length >= 4) {
					insertion.append(",end_octet_3=").append(Integer.parseInt(parts[3]));
					if (parts.length >= 5 && parts[4].length() > 0)
						insertion.append(",schedule_type ='").append(parts[4].trim().replace("'", "''")).append("'");
				}
				insertion.append(",current_octet_3=0, source='").append("P").append("' WHERE row_id=").append(newRow);
				licenceManager.getStatement().executeUpdate(insertion.toString());
			} else {    //  No row number, just start.finish-octets
				if ((start = parseIpAddress(parts[1])) != null && start.length == 4 && parts[0].length() > 0) {
					fin = Integer.parseInt(parts[2]);
					if ((rsTest = licenceManager.getStatement().executeQuery("SELECT row_id FROM dschedule WHERE octet0=" + start[0] + " AND octet1=" + start[1] + " AND octet2=" + start[2] + " AND start_octet_3=" + start[3] + " AND end_octet_3=" + fin)).next())
						newRow = rsTest.getInt(1);
					else {
						insertion = new StringBuilder("INSERT INTO dschedule(range_name,last_updated,octet0,octet1,octet2,start_octet_3,end_octet_3,schedule_type,source)" + "VALUES('" + parts[0].replace("'", "''") + "',CURRENT_TIMESTAMP," + start[0] + "," + start[1] + "," + start[2] + "," + start[3] + "," + fin);
						if (parts.length >= 4 && parts[3].length() > 0)
							scheduleType = parts[3].trim();
						insertion.append(",'").append(scheduleType.replace("'", "''")).append("','").append("P").append("')");
						licenceManager.getStatement().executeUpdate(insertion.toString());
						if ((rsTest = licenceManager.getStatement().executeQuery("SELECT IDENTITY_VAL_LOCAL() FROM dschedule")).next())
							newRow = rsTest.getInt(1);
					}
				} else
					return null;
			}
			if (newRow < 0 || !(rsDiscovery = licenceManager.getStatement().executeQuery("SELECT row_id,range_name,octet0,octet1,octet2,start_octet_3,end_octet_3,schedule_type FROM dschedule WHERE row_id=" + newRow)).next())
				return null;
			List comparisonList = new ArrayList();
			comparisonList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
			comparisonList.add(new SqlCondition("row_number", rsDiscovery.getInt(1), true));    //  row nbr only available as 'row_number'
			comparisonList.add(new SqlCondition("disc_name", rsDiscovery.getString(2), false));
			comparisonList.add(new SqlCondition("segbase", rsDiscovery.getInt(3) + "." + rsDiscovery.getInt(4) + "." + rsDiscovery.getInt(5) + "." + rsDiscovery.getInt(6), false));
			comparisonList.add(new SqlCondition("segend", rsDiscovery.getInt(7), false));
			comparisonList.add(new SqlCondition("schedule_type", rsDiscovery.getString(8), false));
			comparisonList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
			return DbMessageCodec.encodeMessage(true, true, "remote_discovery", comparisonList, encryptEnabled);
		} catch (Exception ex) {
			logger.error("discoveryModify", ex);
		}
		return null;
	}

	private static StringBuilder discoveryStatus(LicenceManager licenceManager, String messageText) {
		ResultSet rsDiscovery;
		int rowNumber;
		char newStatus;  //  Status letter follows "=DS ", then the discovery row
		try {
			switch (newStatus = messageText.charAt(4)) {
				default:
					return null;
				case 'R':
				case 'N':
				case 'Y':
					if ((rowNumber = parseTrailingInt(messageText.substring(5))) < 0)
						return null;
					licenceManager.getStatement().executeUpdate("UPDATE dschedule SET schedule_type='" + newStatus + "', source='P' WHERE row_id=" + rowNumber);
					if ((rsDiscovery = licenceManager.getStatement().executeQuery("SELECT row_id,range_name,octet0,octet1,octet2,start_octet_3,end_octet_3,schedule_type FROM dschedule WHERE row_id=" + rowNumber)).next()) {
						List comparisonList = new ArrayList();
						comparisonList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
						comparisonList.add(new SqlCondition("row_number", rsDiscovery.getInt(1), true));
						comparisonList.add(new SqlCondition("disc_name", rsDiscovery.getString(2), false));
						comparisonList.add(new SqlCondition("segbase", rsDiscovery.getInt(3) + "." + rsDiscovery.getInt(4) + "." + rsDiscovery.getInt(5) + "." + rsDiscovery.getInt(6), false));
						comparisonList.add(new SqlCondition("segend", rsDiscovery.getInt(7), false));
						comparisonList.add(new SqlCondition("schedule_type", rsDiscovery.getString(8), false));
						comparisonList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
						return DbMessageCodec.encodeMessage(true, true, "remote_discovery", comparisonList, encryptEnabled);
					}
					return null;
			}
		} catch (Exception ex) {
			logger.error("discoveryStatus", ex);
			return null;
		}
	}

	//"=DD 1"
	private static List discoveryDelete(LicenceManager licenceManager, String messageText) {
		int rowNumber;
		try {
			if ((rowNumber = parseTrailingInt(messageText)) < 0)
				return null;
			licenceManager.getStatement().executeUpdate("DELETE FROM dschedule WHERE row_id=" + rowNumber);
		} catch (Exception ex) {
			logger.error("discoveryDelete", ex);
		}
		return getDiscoveryValue(licenceManager, messageText);
	}

	private static List getDiscoveryValue(LicenceManager licenceManager, String messageText) {
		int nextIndex = -1, rowNumber;
		StringBuilder message = new StringBuilder();
		List responses = new ArrayList();
		List comparisonList = new ArrayList();
		try {
			if ((nextIndex = messageText.indexOf("NEXT")) >= 0)
				messageText = messageText.substring(nextIndex + 4);
			if ((rowNumber = parseTrailingInt(messageText)) < 0)
				return getDiscoveryValues(licenceManager, true, true);
			else {
				Discovery discovery = null;
				if (nextIndex < 0)
					discovery = new Discovery(rowNumber, licenceManager);
				else { //  Get next from table!
					ResultSet rsNext;
					rsNext = licenceManager.getStatement().executeQuery("SELECT MIN(row_id) FROM dschedule WHERE row_id > " + rowNumber);
					++rowNumber;
					rsNext.next();
					if ((nextIndex = rsNext.getInt(1)) > 0)
						discovery = new Discovery(nextIndex, licenceManager);
				}
				if (discovery == null || discovery.getRangeName() == null) { // NOT found - add in the ending tag and return
					comparisonList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
					comparisonList.add(new SqlCondition("row_number", rowNumber, true));
					comparisonList.add(new SqlCondition("disc_name", "", false));
					comparisonList.add(new SqlCondition("segbase", "", false));
					comparisonList.add(new SqlCondition("segend", 0, false));
					comparisonList.add(new SqlCondition("schedule_type", "N", false));
					comparisonList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
					message.append(DbMessageCodec.encodeMessage(true, true, "remote_discovery", comparisonList, encryptEnabled));
				} else
					message.append(discovery.buildMessage(true, encryptEnabled));
			}
		} catch (Exception ex) {
			logger.error("getDiscoveryValue", ex);
		}
		responses.add(message.toString());
		return responses;
	}

	private static List getDiscoveryValues(LicenceManager licenceManager, boolean isHead, boolean isGlobal) {
		int rowNumber = 0;
		StringBuilder actionStoring, message;
		message = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");   //  Just provide an XML header
		List comparisonList = new ArrayList();
		ResultSet rs;
		List responses = new ArrayList();
		try {
			actionStoring = new StringBuilder();
			rs = licenceManager.getStatement().executeQuery("SELECT row_id,range_name,octet0,octet1,octet2,start_octet_3,end_octet_3,schedule_type FROM dschedule ORDER BY row_id");
			while (rs.next()) {
				if (!comparisonList.isEmpty())
					comparisonList.clear();
				rowNumber = rs.getInt(1);
				comparisonList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
				comparisonList.add(new SqlCondition("row_number", rowNumber, true));
				comparisonList.add(new SqlCondition("disc_name", rs.getString(2), false));
				comparisonList.add(new SqlCondition("segbase", rs.getInt(3) + "." + rs.getInt(4) + "." + rs.getInt(5) + "." + rs.getInt(6), false));
				comparisonList.add(new SqlCondition("segend", rs.getInt(7), false));
				comparisonList.add(new SqlCondition("schedule_type", rs.getString(8), false));
				comparisonList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
				actionStoring.delete(0, actionStoring.length());
				actionStoring.append(DbMessageCodec.buildDbXml(true, true, "remote_discovery", comparisonList));
				if (message.length() + actionStoring.length() > 3000) {
					responses.add((encryptEnabled) ? "=mdbxc=" + Base64Encoder.encode(message) : "=mdbxn=" + XmlUtil.toSqlSafe(message));
					message.delete(0, message.length());
					message.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				}
				message.append(actionStoring);
			}
			if (!comparisonList.isEmpty())
				comparisonList.clear();
			comparisonList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
			comparisonList.add(new SqlCondition("row_number", ++rowNumber, true));
			comparisonList.add(new SqlCondition("disc_name", "", false));
			comparisonList.add(new SqlCondition("segbase", "", false));
			comparisonList.add(new SqlCondition("segend", 0, false));
			comparisonList.add(new SqlCondition("schedule_type", "N", false));
			comparisonList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
			actionStoring.delete(0, actionStoring.length());
			actionStoring.append(DbMessageCodec.buildDbXml(true, true, "remote_discovery", comparisonList));
			if (message.length() + actionStoring.length() > 3000) {
				responses.add((encryptEnabled) ? "=mdbxc=" + Base64Encoder.encode(message) : "=mdbxn=" + XmlUtil.toSqlSafe(message));
				message.delete(0, message.length());
				message.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			}
			message.append(actionStoring);
			responses.add((encryptEnabled) ? "=mdbxc=" + Base64Encoder.encode(message) : "=mdbxn=" + XmlUtil.toSqlSafe(message));
			return responses;
		} catch (Exception ex) {
			logger.error("getDiscoveryValues", ex);
			return null;
		}
	}

	private static StringBuilder getConfigValue(LicenceManager licenceManager, String messageText) {
		String fieldName, actualValue;
		try {
			if (!(isSafeText(messageText.substring(3))))
				return null;
			if (messageText.length() < 6)
				return null;
			fieldName = messageText.substring(3).trim();
			actualValue = licenceManager.getWebinfParam(fieldName, null);
			List comparisonList = new ArrayList();
			comparisonList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
			comparisonList.add(new SqlCondition("field_name", fieldName, true));
			comparisonList.add(new SqlCondition("actual_value", actualValue, false));
			comparisonList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
			return DbMessageCodec.encodeMessage(true, true, "contract_config", comparisonList, encryptEnabled);
		} catch (Exception ex) {
			logger.error("getConfigValue", ex);
		}
		return null;
	}

	private static StringBuilder configDelete(LicenceManager licenceManager, String messageText) {
		String fieldName;
		int ttl;
		try {
			if (!(isSafeText(messageText.substring(3))))
				return null;
			if (messageText.length() < 6)
				return null;
			fieldName = messageText.substring(3).trim();
			ttl = 0;
			try {
				ttl = licenceManager.getStatement().executeUpdate("DELETE FROM webinf WHERE field_name LIKE '" + fieldName + "'");
			} catch (Exception ignored) {
			}
			List comparisonList = new ArrayList();
			comparisonList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
			comparisonList.add(new SqlCondition("field_name", fieldName, true));
			comparisonList.add(new SqlCondition("actual_value", (ttl > 0) ? "DELETED" : "MISSING", false));
			comparisonList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
			return DbMessageCodec.encodeMessage(true, true, "contract_config", comparisonList, encryptEnabled);
		} catch (Exception ex) {
			logger.error("configDelete", ex);
		}
		return null;
	}

	/**
	 * Sets a named config element from "=CM name,value", or reads it when no value is given
	 * @param licenceManager the LicenceManager
	 * @param messageText raw message text
	 * @return 'contract_config' XML indicating value
	 */
	private static StringBuilder configModify(LicenceManager licenceManager, String messageText) {
		String[] parts;
		try {
			if (!(isSafeText(messageText.substring(3))))
				return null;
			if (messageText.length() < 7)
				return null;
			if ((parts = messageText.substring(3).trim().split("[,]", 2)) == null || parts[0] == null || parts[0].length() == 0)
				return null;
			if (parts.length < 2)
				parts = new String[] {parts[0], null};
			if (parts[1] != null)
				licenceManager.setWebinfParam(parts[0], parts[1]);
			else
				parts[1] = licenceManager.getWebinfParam(parts[0], null);
			if (parts[1] == null)
				parts[1] = "null";
			List comparisonList = new ArrayList();
			comparisonList.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
			comparisonList.add(new SqlCondition("field_name", parts[0], true));
			comparisonList.add(new SqlCondition("actual_value", parts[1], false));
			comparisonList.add(new SqlCondition("last_updated", LicenceManager.currentUtcTimestamp(), false));
			return DbMessageCodec.encodeMessage(true, true, "contract_config", comparisonList, encryptEnabled);
		} catch (Exception ex) {
			logger.error("configModify", ex);
		}
		return null;
	}
	private static int logLevel = 0;
	private static boolean encryptEnabled = true;
	private static final String[] statusLabels = {"IGNORE", "RECORD", "RECORD + MSG", "DELAYED MSG", "DELAYED MSG"};
	private static final Map modeNames = new HashMap();
	private static final int sizeThreshold;
	private static final Logger logger = LoggerFactory.getLogger(RemoteCommandHandler.class);
}
