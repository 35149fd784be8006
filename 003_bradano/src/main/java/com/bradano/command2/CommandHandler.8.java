package com.bradano.command2;
import com.bradano.f.reset.PortalReset;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.firmware.FirmwareUpdateTask;
import com.bradano.firmware.PrinterFirmware;
import com.bradano.snmp.SnmpSession;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.Variables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandHandler {

    private static final int[] codeValues = {0, 11, 253, 641, 1602, 2001, 1347, 258, 2385, 2435, 674, 18334, 1552, 367, 236,
            2136, 1129};
    private static HashMap valueMap = new HashMap<>();
    static final Logger log = LoggerFactory.getLogger(CommandHandler.class);
    private static final String fileSeparator = System.getProperty("file.separator");
    private static final String tempDir = System.getProperty("java.io.tmpdir");

	private static void dumpEnvironment(PagedMessage reply) {
		reply.appendLine(LicenceManager.contractNumber + " dumping environment variables:\n");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Properties.list writes a header line and cuts values longer than 40 characters to 37
		// plus "...".
		System.getProperties().list(new PrintStream(output));
		reply.appendLine(output.toString());
		
		if (LicenceManager.runningUnderInstall4j) {
			reply.appendLine("--- listing i4j variables ---");
			// View the list of available variables.
			Map<String, Object> installerVariables = Variables.getInstallerVariables();
			for (String name : installerVariables.keySet()) {
				// The value is wrapped in a one-element list, so it prints inside brackets.
				reply.appendLine(name + " value:" + Arrays.asList(installerVariables.get(name)));
			}
			reply.appendLine("####");
			// Compiler variables are read in their own try, so a lookup failure adds one error
			// line instead of losing the lines already written.
			try {
				reply.appendLine("sys.setName value:" + Variables.getCompilerVariable("sys.setName"));
				reply.appendLine("sys.mediaName value:" + Variables.getCompilerVariable("sys.mediaName"));
				reply.appendLine("sys.mediaId value:" + Variables.getCompilerVariable("sys.mediaId"));
				reply.appendLine("sys.version value:" + Variables.getCompilerVariable("sys.version"));
				reply.appendLine("sys.fullName value:" + Variables.getCompilerVariable("sys.fullName"));
				reply.appendLine("appTitle value:" + Variables.getCompilerVariable("appTitle"));
				reply.appendLine("shortAppTitle value:" + Variables.getCompilerVariable("shortAppTitle"));
				reply.appendLine("platform_architecture value:" + Variables.getCompilerVariable("platform_architecture"));
				reply.appendLine("installer_type value:" + Variables.getCompilerVariable("installer_type"));
			} catch (Exception e) {
				reply.appendLine("#### Error: " + e.getMessage());
			}
		}
	}

	private void copyLogs(PagedMessage reply) {
		try {
			// Copy any logs in the i4j temp folder to our own log folder
        	File destFolder = new File("./log");
        	String destPath = destFolder.getPath();
        	log.info("destPath: " + destPath);
        	
			File sourceFolder = new File(tempDir);
        	String sourcePath = sourceFolder.getPath();
        	log.info("sourcePath: " + sourcePath);
        	
        	if (sourceFolder.isDirectory()) {
        		// listFiles returns null on an I/O error. The length read below then throws, and
        		// the outer catch reports the copy as failed.
        		File[] sources = sourceFolder.listFiles(new LogFileFilter(this));
        		log.info("Found " + sources.length + " i4j log files");
		        for (File source : sources) {
		        	// The lastModified millis prefix keeps same-named logs from different runs
		        	// apart. REPLACE_EXISTING only overwrites a copy with the same timestamp and
		        	// name, so repeat runs do not pile up duplicates.
		        	File dest = new File(destPath + fileSeparator + source.lastModified() + "_" + source.getName());
		        	Files.copy(source.toPath(), dest.toPath(),StandardCopyOption.REPLACE_EXISTING);
		        }
		        reply.appendLine(LicenceManager.contractNumber + " copied " + sources.length + " i4j log files");
	        }
	        else {
	        	reply.appendLine(LicenceManager.contractNumber + " could not read temp folder");	        
	        }
		} catch (Throwable t) {
			reply.appendLine(LicenceManager.contractNumber + " was unable to copy i4j log files");
			log.error("Error copying i4j log files from temp folder to app log folder",t);
        }
	}

	private boolean handleZebraCommand(LicenceManager licence, String message, PagedMessage reply) {
		boolean replyWithStatus = false;
		try {
			// Tokens split on any whitespace, so "zebra status using 12" gives the device
			// reference at index 3. The words at indexes 2 and 3 of the firmware form are not
			// checked.
			String[] parts = message.trim().split("\\s+");
			if (parts.length < 2) {
				reply.append("'status' or 'firmware' arguments are required.");
			}
			else if (parts[1].equalsIgnoreCase("status")) {
				if (parts.length == 4) {
					replyWithStatus = queryDeviceStatus(parts, licence, reply);
				}
				else {
					reply.append("invalid command, expected format 'zebra status using {N|IP}'");
				}
			}
			else if (parts[1].equalsIgnoreCase("firmware")) {
				if (parts.length == 7) {
					// Only minimum lengths are enforced: at least 6 characters for the filename
					// and 10 for the checksum.
					if (parts[5].length() < 6) {
						reply.append("filename parameter invalid");
					}
					else if (parts[6].length() < 10) {
						reply.append("checksum parameter invalid");
					}
					else {
						replyWithStatus = startFirmwareUpdate(parts[4], parts[5], parts[6], licence, reply);
					}
				}
				else {
					reply.append("invalid command, expected format 'zebra firmware update using {N|IP} {filename} {checksum}'");
				}
			}
			else {
				reply.append("Unknown command.");
			}
		}
		catch (Throwable t) {
			log.error("Error obtaining zebra status",t);
			reply.append("Error obtaining zebra status: "+ t.toString());
		}
		return replyWithStatus;
	}

	private boolean startFirmwareUpdate(String deviceRef, String fileName, String fileChecksum, LicenceManager licence, PagedMessage reply) {
		try {
			MonitorDevice device = null;
			if (MonitorUtils.isValidIpAddress(deviceRef)) {
				device = MonitorUtils.getMonitorByIp(licence.getStatement(), deviceRef);
			}
			else {
				// A reference that is neither an IP address nor an integer throws
				// NumberFormatException, which is reported as a missing 'using' argument.
				int deviceId = Integer.valueOf(deviceRef);
				device = MonitorUtils.getMonitorById(licence.getStatement(), deviceId);
			}
			if (device != null) {
				if (PrinterFirmware.isPrinterReachable(device.ipAddress)) {
					// Only one update may run per device internalId. A second request is refused
					// and logged.
					if (!PrinterFirmware.isRegistered(device.internalId)) {
						// The update runs on its own thread, so the reply does not wait for its
						// result.
						FirmwareUpdateTask fwUpdate = new FirmwareUpdateTask(fileName, fileChecksum, device);
						(new Thread(fwUpdate)).start();
					}
					else {
						reply.append("update for device " + device.internalId + " is already in progress.");
						PrinterFirmware.logFirmwareStatus(device, fileName, "message.firmware.update.in.progress");
					}
				}
				else {
					reply.append("device " + device.internalId + " is not contactable.");
					PrinterFirmware.logFirmwareStatus(device, fileName, "message.firmware.not.contactable");
				}
			}
			else {
				reply.append("unable to find device " + deviceRef);
			}
			// True for every outcome that got as far as a device lookup, including not found, busy
			// and unreachable.
			return true;
		}
		catch (NumberFormatException nfe) {
			reply.append("requires a 'using' argument specifying an IP address or device ID.");
			return false;
		}
	}

	private boolean queryDeviceStatus(String[] arguments, LicenceManager licence, PagedMessage reply) {
		try {
			String deviceIp = null;
			if (MonitorUtils.isValidIpAddress(arguments[3])) {
				deviceIp = arguments[3];
			}
			else {
				int deviceId = Integer.valueOf(arguments[3]);
				ResultSet rs = licence.getStatement().executeQuery("SELECT ipaddress FROM monitor_list WHERE internal_id =" + deviceId);
				// Only the first matching row is used.
				if (rs.next()) {
					deviceIp = rs.getString(1);
				}
			}
			if (deviceIp != null) {
				PrinterFirmware.reportPrinterStatus(deviceIp, reply);
			}
			else {
				reply.append("unable to find device " + arguments[3]);
			}
			// True even when the device was not found, since that message has already been added
			// to the reply.
			return true;
		}
		catch (NumberFormatException nfe) {
			reply.append("requires a 'using' argument specifying an IP address or device ID.");
			return false;
		}
		catch (SQLException e) {
			reply.append("DB error unable to lookup device.");
			return false;
		}
	}

	private static boolean resetPortal(LicenceManager licence, String message, PagedMessage reply) {
		try {
			boolean test = false;
			// Checks keep going after a failure, so every missing parameter is reported in one
			// reply before returning.
			boolean isValid = true;
			// The surrounding spaces are needed, so "test" is matched only as a separate word
			// before more text, as in "reset portal test with ...".
			if (message.contains(" test ")) {
				test = true;
			}
			int withIdx = message.indexOf(" with ");
			// withIdx + 6 is the first character after " with ".
			if ((withIdx < 0) || ((withIdx + 6) > message.length())) {
				reply.append("invalid command, expected: reset portal [test] with [ls=licensing.ekmglobal.com,] lpc=provcode, lk=112233aabbcc");
				isValid = false;
			}
			Map params = parseParams(message.substring(withIdx + 6));
			if (!params.containsKey("lpc")) {
				reply.append("invalid command, lpc is a required parameter");
				isValid = false;
			}
			if (!params.containsKey("lk")) {
				reply.append("invalid command, lk is a required parameter");
				isValid = false;
			}
			if (!isValid) {
				return false;
			}
			PortalReset reset = new PortalReset();
			return reset.reset(licence, reply, params, test);
		}
		catch (Throwable t) {
			log.error("Error attempting portal reset",t);
			reply.append("Error attempting portal reset: " + t.toString());
			return false;
		}
	}
	
	/**
	 * Try to restart the JetAdvantage Management Connector (JAMC) using the
	 * install4j application.
	 */
	private void restartJamcService(PagedMessage reply) {

		log.info("Trying to restart the HP JAMC service");		
		try{
			// Try the install4j application first, fall back to the net command.
			String[] argv = new String[] { "-q" };
			// Only an exception from launching falls back to the net command. The outcome of a
			// launched app goes to RestartCallback.
			ApplicationLauncher.launchApplication("restart-jamc", argv, true, new RestartCallback(this, reply)); 
		}
		catch(Exception ex) {
			log.error("Error launching i4j JAMC restart", ex);
			restartJamcServiceLegacy(reply);
		}
		return;
	}

	
	/**
	 * Use the native Windows 'net' command to restart the JetAdvantage 
	 * Management Connector (JAMC) service.
	 */
	static void restartJamcServiceLegacy(PagedMessage reply) {

		log.info("Trying to restart the HP JAMC service (old method)");

		try{
			// Do this piece-meal and just ignore the exit code of the stop
			// command, so that the start command is always attempted.
			MonitorUtils.runShellCommand(new String[]{"net.exe","stop", "HP JetAdvantage Management Connector"}, true, true);

			// Gives the service 5 s (5*1000 ms) to stop before the start is issued.
			Thread.sleep(5*1000);

			// Try to start, and note whether successful.
			int exitCode = MonitorUtils.runShellCommand(new String[]{"net.exe","start", "HP JetAdvantage Management Connector"}, true, true);
			if (exitCode != 0) {
				reply.append(LicenceManager.contractNumber + " failed to invoke JAMC service restart command.");
			}
		}
		catch(Exception ex){
			log.error("Error restarting JAMC service", ex);
		}
		return;
	}

	/**
	 * Request the restart-ewsproxy application.
	 */
	private void restartEwsConnector(PagedMessage reply) {

		log.info("Trying to restart the EWS Connector service");
		try {
			String[] argv = new String[] { "-q" };
			ApplicationLauncher.launchApplication("restart-ewsproxy", argv, true, new EwsRestartCallback(this, reply));
		} catch (Exception ex) {
			// Unlike the JAMC restart, there is no fallback here; the failure is only logged.
			log.error("Error launching i4j restart-ewsproxy", ex);
		}
		return;
	}

	/**
	 * Request the start-ewsproxy application.
	 */
	private boolean startEwsConnector(PagedMessage reply) {

		log.info("Trying to start the EWS Connector service");
		// Lets the callback pass the result back to this thread. It stays false if launching
		// throws.
		AtomicBoolean serviceStatus = new AtomicBoolean(false);
		try {
			String[] argv = new String[] { "-q" };
			// The launch is blocking, so the flag is read only after the launcher call returns.
			ApplicationLauncher.launchApplication("start-ewsproxy", argv, true, new EwsStartCallback(this, serviceStatus));
		} catch (Exception ex) {
			log.error("Error launching i4j start-ewsproxy-app", ex);
		}
		return serviceStatus.get();
	}

	/**
	 * Update the preference setting within the i4j installation application.
	 */
	private void updateEwsComponentPref(boolean newState, PagedMessage reply) {
		
		// Checked first, so nothing is launched and the stored preference is left alone while the
		// feature is disabled.
		if (LicenceManager.isEwsProxyDisabled()) {
			reply.append("EWS feature disabled by noewsproxy.txt file.");
			return;
		}

		try {
			String arg = newState ? "-enableEWSComponent" : "-disableEWSComponent";
			String[] argv = new String[] { "-q", arg };
			ApplicationLauncher.launchApplication("update-ews-component-pref", argv, true, new InstallPrefCallback(this, newState, reply));
		}
		catch (Exception ex) {
			log.error("Error launching i4j update-ews-component-pref", ex);
		}
		return;
	}

	/**
	 * Handle an EWS request whose body carries a JSON object after a
	 * 4 character prefix. A JSON reply is appended to the reply.
	 */
	private void handleEwsRequest(org.jivesoftware.smack.packet.Message msgIn, LicenceManager licence, PagedMessage reply) {
		reply.append("=EWS");

		JSONObject triggerPayload = null;
		JSONObject messageResponse = null;		// build the response to the triggerPayload
		// Stays -1 in the error reply when parsing fails before DeviceId is read or the key is
		// missing.
		int deviceId = -1;
		
		try {
			// The body starts with a 4 character prefix ahead of the JSON. A body shorter than
			// that throws, and the general catch below turns it into an InternalError reply.
			triggerPayload = new JSONObject(msgIn.getBody().substring(4));

			deviceId = triggerPayload.getInt("DeviceId");
			messageResponse = buildEwsResponse(licence, deviceId, triggerPayload);

			log.info("Sending EWS session response: {}", messageResponse.toString());
		}
		catch (JSONException jex) {
			log.error("JSON error handling EWS request message for device {} : {}", deviceId, jex.getMessage());
			messageResponse = buildErrorResponse(deviceId, false, ErrorCode.InternalError, "JSONException: " + jex.getMessage());
		}
		catch (Exception ex) {
			log.error("Error handling EWS request message for device {}", deviceId, ex);
			messageResponse = buildErrorResponse(deviceId, false, ErrorCode.InternalError, "Unexpected Error: " + ex.getMessage());
		}
		// Every path above sets messageResponse, so the reply always carries one JSON object after
		// the "=EWS" marker.
		reply.append(messageResponse.toString());
	}

	/**
	 * Status is always "NOK" here. ReasonDetail is left out when the description is null.
	 */
	private static JSONObject buildErrorResponse(int deviceId, boolean isOk, ErrorCode errorCode, String errorDescription) {
		JSONObject response = new JSONObject();
		response.put("DeviceId", deviceId);
		response.put("Status", "NOK");
		response.put("StatusReason", errorCode.name());
		if (errorDescription != null) {
			response.put("ReasonDetail", errorDescription);
		}
		return response;
	}

	/**
	 * Check the parameters in the request, make sure that we have the device
	 * information, then perform SNMP connectivity tests to verify that the
	 * device is still reachable and that it can be identified.
	 * 
	 * Assuming these basic tests pass, ask the EWS connector to start.
	 */
	private JSONObject buildEwsResponse(LicenceManager licence, int deviceId, JSONObject payload) {
		// Check that the local proxy is capable to running
		if (!LicenceManager.isEwsProxyActive()) {
			return buildErrorResponse(deviceId, false, ErrorCode.LocalProxyNotInstalled, null);
		}

		// Find the device specified in the command
		MonitorDevice device = MonitorUtils.getMonitorById(licence.getStatement(), deviceId);
		if (device == null) {
			return buildErrorResponse(deviceId, false, ErrorCode.DeviceDetailsMismatch, "Device with ID " + deviceId + " not found");
		}

		// Verify that the device's IP address matches the CMS device data
		if (!payload.optString("IpAddress", "").equals(device.ipAddress)) {
			return buildErrorResponse(deviceId, false, ErrorCode.DeviceDetailsMismatch, "Device IP address mismatch. Requested="
					+ payload.optString("IpAddress", "") + ", actual=" + device.ipAddress);
		}
		
		// Verify that the device's serial number matches the CMS device data
		if (!payload.optString("Serial", "").equals(device.mfrSerial)) {
			return buildErrorResponse(deviceId, false, ErrorCode.DeviceDetailsMismatch, "Device serial number mismatch. Requested="
					+ payload.optString("Serial", "") + ", actual=" + device.mfrSerial);
		}
		
		// An absent ManId becomes -1. That matches only an equal device value or one of the
		// wildcard values below.
		int payloadManId = payload.optInt("ManId", -1);
		int deviceManId = device.getManId();
		// Some manufacturer IDs are treated as equivalent; 92 and 0 on either side match anything
		boolean manIdsDiffer =
				deviceManId != payloadManId
				&& !(deviceManId == 9 && payloadManId == 5)
				&& !(deviceManId == 12 && payloadManId == 108)
				&& !(deviceManId == 35 && payloadManId == 109)
				&& !(deviceManId == 112 && payloadManId == 28)
				&& deviceManId != 92 && payloadManId != 92
				&& deviceManId != 0 && payloadManId != 0;
		if (manIdsDiffer) {
			return buildErrorResponse(deviceId, false, ErrorCode.DeviceDetailsMismatch, "Device manufacturer mismatch. Requested="
					+ payload.optInt("ManId", -1) + ", actual=" + device.getManId());
		}

		// Get a SNMP session and perform checks. The checks are skipped if the
		// device context cannot be loaded.
		SnmpSession session = null;
		// The finally block resets the session on every exit, including the early error returns
		// from the checks.
		try {
			session = new SnmpSession(licence);
			// When the device context cannot be loaded, both checks are skipped and the request
			// goes on to start the connector.
			if (session.loadDeviceContext(device.internalId, device.ipAddress, licence.getStatement())) {
				//
				// 1) Verify SNMP connectivity
				if (!MonitorUtils.isSnmpReachable(session)) {
					return buildErrorResponse(deviceId, false, ErrorCode.DeviceNotReachable,
							"No SNMP response from device at " + device.ipAddress);
				}
				//
				// 2) Verify that the device still has the same identity
				if (MonitorUtils.checkIdentity(device, session, licence).mismatch) {
					return buildErrorResponse(deviceId, false, ErrorCode.DeviceDetailsMismatch,
						"Device at " + device.ipAddress + " failed identity verification");
				}
			}
		}
		finally {
			if (session != null) {
				session.reset();
			}
		}
		
		// All tests passed, update the persistent value that indicates that the EWS connector app should be run
		licence.setWebinfBoolean("ewsproxy_run_enabled", true);
		
		// Start the proxy app
		if (!startEwsConnector(null)) {
			return buildErrorResponse(deviceId, false, ErrorCode.LocalProxyNotAvailable, "Failed to start the EWS proxy application");
		}

		// No errors during SNMP jobs and new App starting
		return new JSONObject()
			.put("DeviceId", deviceId)
			.put("Status", "OK");
	}
}
