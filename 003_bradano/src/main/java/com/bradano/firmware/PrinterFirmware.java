/*
 * Supports the Zebra printer firmware update flow and a printer status report. downloadFirmware
 * builds a URL from a configured base plus the file name and writes the HTTP response into a temp
 * file, going through a proxy when one is configured. verifyChecksum compares the file's SHA-256
 * hex digest with an expected hash. startFirmwareUpdate sends the file to the printer over the ZPL
 * TCP port and passes a DeviceFirmwareListener to receive the later callbacks. Each stage is
 * reported through logFirmwareStatus, and a synchronized class-wide list records which devices
 * have an update in progress.
 */
package com.bradano.firmware;

import com.bradano.command.SqlCondition;
import com.bradano.command.DbMessageCodec;
import com.bradano.command2.PagedMessage;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.PrinterStatusMessages;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.settings.SettingsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Firmware update utilities for Zebra printers.
 *
 */
public class PrinterFirmware {
	/**
	 * Internal ids of devices with an update in progress, shared by all threads. The list is
	 * accessed only inside the synchronized static methods, which lock on the class. Duplicates
	 * are allowed, so an id registered twice needs two unregisters.
	 */
	private static final List activeDevices = new ArrayList<Integer>();
	
	private static final Logger LOG = LoggerFactory.getLogger(PrinterFirmware.class);
	
	// LinkOS odometer settings and their labels
	private static final Map<String, String> SETTING_LABELS = new LinkedHashMap<String, String>();
	static {
		// The LinkedHashMap keeps insertion order, and these keys are requested from the printer
		// in that order. Each value is the label placed before the setting's value in the report.
		SETTING_LABELS.put("odometer.total_print_length", "Total Print Length: ");
		SETTING_LABELS.put("odometer.headclean", "Head Clean Count: ");
		SETTING_LABELS.put("odometer.label_dot_length", "Label Dot Length: ");
		SETTING_LABELS.put("odometer.headnew", "Head New: ");
		SETTING_LABELS.put("odometer.latch_open_count", "Latch Open Count: ");
		SETTING_LABELS.put("odometer.media_marker_count", "User Resettable Counter: ");
		SETTING_LABELS.put("odometer.user_label_count", "User Label Resettable Counter: ");
	}
	
	private PrinterFirmware() {
		// Class only has static methods
	}
	
	/**
	 * Obtain the printer status over the network and append it to the response as
	 * individual lines.
	 */
	public static void reportPrinterStatus(final String ipAddr, final PagedMessage response) {
		// Lines are gathered here and appended to the response only after all reads succeed. A
		// connection or language error therefore leaves just one error line instead of a partial
		// report.
		List<String> lines = new ArrayList<String>();
		TcpConnection con = null;

		try {
			con = new TcpConnection(ipAddr, TcpConnection.DEFAULT_ZPL_TCP_PORT);
			con.open();
			
			ZebraPrinter printer = ZebraPrinterFactory.getInstance(con);
			ZebraPrinterLinkOs linkOSPrinter = ZebraPrinterFactory.createLinkOsPrinter(printer);

			// The Link-OS status is used when the printer supports Link-OS; otherwise the plain
			// printer status is used.
			PrinterStatus printerStatus = (linkOSPrinter != null) ? linkOSPrinter.getCurrentStatus()
					: printer.getCurrentStatus();

			// Zebra lookup of status codes
			PrinterStatusMessages statusCodeLookup = new PrinterStatusMessages(printerStatus);
			String[] strStatus = statusCodeLookup.getStatusMessage();

			// Summary information of the printer status
			List<String> statusLines = new ArrayList<String>();

			if (printerStatus != null) {
				statusLines.add("Printer " + (printerStatus.isReadyToPrint ? "ready" : "not ready"));
				statusLines.add("Print Mode: " + printerStatus.printMode);
			} else {
				statusLines.add("Unknown Status");
			}
			// The report order is the summary lines, then the odometer lines (Link-OS printers
			// only), then the SDK's status messages.
			lines.addAll(statusLines);

			if (linkOSPrinter != null) {
				// detailed settings
				lines.addAll(readSettingLines(linkOSPrinter));
			}

			lines.addAll(Arrays.asList(strStatus));

			for (String line : lines) {
				response.appendLine(line);
			}

		} catch (ZebraPrinterLanguageUnknownException e) {
			LOG.error("Unknown printer language", e);
			// Both caught failures log the cause and give the caller a single short line.
			// Unchecked exceptions propagate, after the finally block closes the connection.
			response.appendLine("communication error");
			return;
		} catch (ConnectionException e) {
			LOG.error("Connection error", e);
			response.appendLine("unable to connect");
			return;
		} finally {
			try {
				if (con != null) con.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}


	/**
	 * Read the odometer settings of a LinkOS printer as labelled lines.
	 * 
	 * @param linkOSPrinter
	 * @return
	 */
	private static List<String> readSettingLines(final ZebraPrinterLinkOs linkOSPrinter) {
		// Returns an empty list when the settings cannot be read, because both SDK exceptions are
		// only logged. Lines follow the iteration order of the map the printer returns. For
		// example, key odometer.headclean with value 12 becomes "Head Clean Count: 12".
		List<String> outValue = new ArrayList<String>();
		try {
			Map<String, String> printerSettings = linkOSPrinter
					.getSettingsValues(new ArrayList<String>(SETTING_LABELS.keySet()));
			for (String key : printerSettings.keySet()) {
				outValue.add(SETTING_LABELS.get(key) + printerSettings.get(key));
			}
		} catch (SettingsException e1) {
			LOG.error("Unable to retrieve LinkOS settings", e1);
		} catch (ZebraIllegalArgumentException e) {
			LOG.error("Zebra illegal argument", e);
		}
		return outValue;
	}
	
	/**
	 * Start firmware update.
	 * 
	 * @param device printer to be updated
	 * @param fileName firmware file name
	 * @param firmwareFile downloaded firmware file
	 */
	public static void startFirmwareUpdate(final MonitorDevice device, final String fileName, File firmwareFile) {
		// The connection is closed in the finally block once updateFirmware returns or fails. The
		// listener receives the SDK's callbacks during the update.
		TcpConnection con = null;
		
		try {
			con = new TcpConnection(device.ipAddress, TcpConnection.DEFAULT_ZPL_TCP_PORT);
			con.open();
			ZebraPrinterLinkOs linkOSPrinter = ZebraPrinterFactory.getLinkOsPrinter(con);

			PrinterFirmware.logFirmwareStatus(device, fileName,	"message.firmware.device.copy.started");
			// The file's path is passed, so the file must still exist here. Only the listener's
			// printerOnline callback deletes it.
			linkOSPrinter.updateFirmware(firmwareFile.getPath(),
					new DeviceFirmwareListener(device, fileName, firmwareFile));

		} catch (ZebraPrinterLanguageUnknownException e) {
			LOG.error("Unknown printer language for device {}", device.internalId, e);
			// Each failure maps to a status key. Language errors, argument errors and unexpected
			// exceptions map to comms.error, a missing file to filenotfound, a timeout to
			// timed.out, and discovery and connection errors to connection.error. These reports
			// carry firmwareFile.getName(), the local file's name.
			PrinterFirmware.logFirmwareStatus(device, firmwareFile.getName(), "message.firmware.comms.error");
		} catch (ZebraIllegalArgumentException e) {
			LOG.error("Illegal argument exception for device {}", device.internalId, e);
			PrinterFirmware.logFirmwareStatus(device, firmwareFile.getName(), "message.firmware.comms.error");
		} catch (FileNotFoundException e) {
			LOG.error("Firmware file not found for device {}", device.internalId, e);
			PrinterFirmware.logFirmwareStatus(device, firmwareFile.getName(), "message.firmware.filenotfound");
		} catch (TimeoutException e) {
			LOG.error("Firmware update timed out for device {}", device.internalId, e);
			PrinterFirmware.logFirmwareStatus(device, firmwareFile.getName(), "message.firmware.timed.out");
		} catch (DiscoveryException e) {
			LOG.error("Discovery exception for device {}", device.internalId, e);
			PrinterFirmware.logFirmwareStatus(device, firmwareFile.getName(), "message.firmware.connection.error");
		} catch (ConnectionException e) {
			LOG.error("Connection error for device {}", device.internalId, e);
			PrinterFirmware.logFirmwareStatus(device, firmwareFile.getName(), "message.firmware.connection.error");
		} catch (Exception e) {
			// This broad catch keeps any other exception, including unchecked ones, from reaching
			// the calling task.
			LOG.error("Unexpected error updating firmware for device {}", device.internalId, e);
			PrinterFirmware.logFirmwareStatus(device, firmwareFile.getName(), "message.firmware.comms.error");
		}
		finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
    /**
     * Check if a devices is reachable via TCP/IP.
     * 
     * @param ipAddress
     * @return true if reachable
     */
    public static boolean isPrinterReachable(final String ipAddress) {
    	// Returns true only when a TCP connection to the ZPL port opens. The connection is closed
    	// at once and nothing is sent. A failed open is logged without its stack trace and returns
    	// false.
    	boolean outOk = false;
		TcpConnection con = null;

		try {
			con = new TcpConnection(ipAddress, TcpConnection.DEFAULT_ZPL_TCP_PORT);
			con.open();
			outOk = true;
		} catch (ConnectionException e) {
			LOG.error("Connection error for device at {}", ipAddress);
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				// ignore
			}
		}
		
		return outOk;
    }
    
    /**
     * Download firmware file to temporary location.
     * 
     * @return
     */
    public static File downloadFirmware(final LicenceManager l, final String fileName) {

		try {
			File outValue;
			String firmwareFile = fileName;
			String[] components;
			
			// Split the file name at its last dot into name and extension
			if ((components = firmwareFile.split("\\.(?=[^\\.]+$)")).length != 2) {
				LOG.error("Invalid firmware filename {}", firmwareFile);
				return null;
			}
			// The temp file is created empty before the download, with a generated name that keeps
			// the original extension.
			Path tempFile = Files.createTempFile(components[0], "." + components[1]);
			outValue = tempFile.toFile();
			
			// The base comes from the zebra_firmware_url parameter, with a built-in default. The
			// file name is appended with no separator, so the base must end with a slash.
			StringBuilder firmwareUrl = new StringBuilder(l.getWebinfParam("zebra_firmware_url", 
					"https://updates.example/dist/zebra/"));
			
			firmwareUrl.append(firmwareFile);
			LOG.trace("Zebra firmware update URL is {}", firmwareUrl);

			// When the fetch fails, the empty or partial temp file is removed before null is
			// returned.
			if (!fetchToFile(l, tempFile.toFile(), new URI(firmwareUrl.toString()))) {
				Files.deleteIfExists(tempFile);
				return null;
			}
			
			return outValue;
		} catch (IOException e) {
			// Temp file creation and deletion errors and URI syntax errors are logged and end in
			// null, the same result as a bad name or a failed fetch.
			LOG.error("Unable to create temp file for zebra firmware", e);
		} catch (URISyntaxException e) {
			LOG.error("Invalid URL for firmware download", e);
		}
		
		return null;
    }

	/**
	 * Fetch external file to local storage.
	 * @param destinationFile
	 * @param source
	 * @return
	 */
	private static boolean fetchToFile(final LicenceManager l, final File destinationFile, final URI source) {
		boolean copied = false;

		LicenceManager licence = l;
	    
	    // Request configuration
		HttpHost proxy = null;
		CredentialsProvider proxyCredentials = null;
		// A proxy is used only when x!h_proxyType is the single character H, 4 or 5 in either case
		// and both x!host and x!port are non-empty. Otherwise the request goes direct.
		String proxyType = licence.getWebinfParam("x!h_proxyType", null);
		if ((proxyType != null) && (proxyType.toUpperCase().matches("[H45]"))) {
			String host = licence.getWebinfParam("x!host", null);
			String port = licence.getWebinfParam("x!port", null);
			if ((host != null) && (host.length() > 0) && (port != null) && (port.length() > 0)) {
				int portNumber = Integer.parseInt(port);
				proxy = new HttpHost(host, portNumber);
			
				// If we have a proxy then set up authentication if required
				String username;
				String password;
				// Credentials are set only when both x!puser and x!ppass are non-empty. They are
				// scoped to the proxy's host and port.
				if (((username = licence.getWebinfParam("x!puser", null)) != null) && (username.length() > 0)
						&& ((password = licence.getWebinfParam("x!ppass", null)) != null) && (password.length() > 0)) {
					UsernamePasswordCredentials proxyCreds = new UsernamePasswordCredentials(username, password);
					AuthScope proxyAuthScope = new AuthScope(host, portNumber);
					proxyCredentials = new BasicCredentialsProvider();
					proxyCredentials.setCredentials(proxyAuthScope, proxyCreds);
				}
			}
		}

		// Create HTTP client and execute method, exploring response if we get a positive status
		HttpClientBuilder httpBuilder = HttpClientBuilder.create();
		
		if (proxy != null) {
			httpBuilder.setProxy(proxy);
			if (proxyCredentials != null) {
				httpBuilder.setDefaultCredentialsProvider(proxyCredentials);
			}
		}
		
		// Each limit is 30000 ms (30 seconds): for opening the connection, for leasing one from
		// the pool, and for waiting between data packets. The socket limit applies to each read,
		// not to the whole download.
		httpBuilder.setDefaultRequestConfig(RequestConfig.custom()
				.setConnectTimeout(30000)
				.setConnectionRequestTimeout(30000)
				.setSocketTimeout(30000).build());
		
	    // Try-with-resources closes the response and then the client on every path. Only status
	    // 200 with a body counts; any other status returns false without a log entry.
	    try (CloseableHttpClient httpClient = httpBuilder.build();
	    		CloseableHttpResponse httpResponse = httpClient.execute(new HttpGet(source))) {
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// Handle response from HTTP GET
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					// copied becomes true only after the whole entity is written and flushed. A
					// write error leaves it false, and downloadFirmware then deletes the file.
					try(FileOutputStream outstream = new FileOutputStream(destinationFile)) {
						entity.writeTo(outstream);
						outstream.flush();
						copied = true;
					} catch (IOException e) {
						LOG.error("Error writing firmware file {}", destinationFile, e);
					}
				}
			}
		} catch (ClientProtocolException e) {
			LOG.error("Protocol exception downloading firmware from {}", source, e);	
		} catch (IOException e) {
			LOG.error("Unable to download firmware from {}", source, e);
		}		
		
		return copied;
	}
    
    /**
     * Verify checksum of firmware file.
     * 
     * @param firmwareFile downloaded firmware file 
     * @param expectedHash expected checksum
     * @return true if checksum matches
     */
    public static boolean verifyChecksum(File firmwareFile, String expectedHash) {
		// The computed digest is lowercase hex, and equalsIgnoreCase lets the expected hash be
		// given in either case. A missing algorithm or a read error is logged and counts as a
		// mismatch.
		boolean success = false;

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			String hash = computeHash(firmwareFile, digest);
			if (expectedHash.equalsIgnoreCase(hash)) {
				success = true;
			}
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Unable to load SHA-256 algorithm", e);
		} catch (IOException e) {
			LOG.error("Error producing hash for file {}", firmwareFile, e);
		}
		
		return success;
    }
    
	private static String computeHash(final File file, final MessageDigest messageDigest)
			throws IOException {

		// The DigestInputStream feeds every byte it reads into the digest, so reading to the end
		// of the file is all the hashing needs.
		try (DigestInputStream dis = new DigestInputStream(new FileInputStream(file), messageDigest)) {
			/* Read decorated stream (dis) to EOF as normal */

			//noinspection StatementWithEmptyBody
			while (dis.read() != -1);

			MessageDigest md = dis.getMessageDigest();

			/* Bytes to hex string */
			StringBuilder result = new StringBuilder();
			// digest() returns the 32-byte result. %02x on a Byte treats it as unsigned and pads
			// it to two digits, so 0x0a gives "0a" and -1 gives "ff", making a 64-character
			// string.
			for (byte b : md.digest()) {
				result.append(String.format("%02x", b));
			}

			return result.toString();
		}
	}	
	
	/**
	 * Handle firmware update status message.
	 * 
	 * @param device
	 * @param fileName
	 * @param statusMessage
	 * @return
	 */
	public static boolean logFirmwareStatus(MonitorDevice device, String fileName, String statusMessage) {
		// Builds one zebra_operation_status record from the contract, the device id, the fixed
		// values DCA and U, the optional file name and the message key. It queues the record on
		// the shared portal client under Zebra and always returns true.
		List<SqlCondition> conditions = new ArrayList<SqlCondition>();
		conditions.add(new SqlCondition("contract", LicenceManager.contractNumber, false));
		conditions.add(new SqlCondition("internal_id", device.internalId, false));
		conditions.add(new SqlCondition("user_id", "DCA", false));
		conditions.add(new SqlCondition("entry_type", "U", false));	

		// A null or empty file name leaves the filename column out of the record.
		if ((fileName != null) && !fileName.isEmpty()) {
			conditions.add(new SqlCondition("filename", fileName, false));
		}
		
		conditions.add(new SqlCondition("message", statusMessage, false));
		
		StringBuilder envelope = DbMessageCodec.encodeMessage(true, false, "zebra_operation_status", conditions, true);
		LicenceManager.portalClient.queueBuilderMessage(envelope, "Zebra", 3);
		
		return true;
	}
		
	/**
	 * Register a device as having a firmware update in progress.
	 * 
	 * @param internalId
	 */
	public static synchronized void registerDevice(int internalId) {
		activeDevices.add(internalId);
	}

	/**
	 * Unregister a device as no longer having a firmware update in progress.
	 * 
	 * @param internalId
	 */
	public static synchronized void unregisterDevice(int internalId) {
		// Integer.valueOf selects remove(Object), so the id is removed by value; a bare int would
		// call remove(int) and be treated as a list index. Only the first matching entry is
		// removed.
		activeDevices.remove(Integer.valueOf(internalId));
	}

	/**
	 * Determine whether a device has a firmware update in progress.
	 * 
	 * @param internalId
	 */
	public static synchronized boolean isRegistered(int internalId) {
		// contains autoboxes the id and compares with equals, so any registered entry with the
		// same value matches.
		return activeDevices.contains(internalId);
	}
}
