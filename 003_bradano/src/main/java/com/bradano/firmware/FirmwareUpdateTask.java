/*
 * Runs one firmware update for one device as a Runnable. It marks the device as updating,
 * downloads the firmware file, checks its SHA-256 hash, pushes it to the printer, and then
 * refreshes the device's asset data over SNMP. Each stage is reported as a status message, and a
 * failed download or hash check stops the run before the printer is contacted. One LicenceManager
 * connection is shared by the download, the SNMP session and the asset collection, and it is
 * closed at the end.
 */
package com.bradano.firmware;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;
import com.bradano.snmp.monitor.AssetDataLoopProcessor;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareUpdateTask implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(FirmwareUpdateTask.class);

	private String fileName;
	private String expectedHash;
	private MonitorDevice device;
	
	public FirmwareUpdateTask(final String fileName, final String expectedHash, final MonitorDevice device) {
		this.fileName = fileName;
		this.expectedHash = expectedHash;
		this.device = device;
	}
	
	@Override
	public void run() {
		LicenceManager licenceManager = null;
		// The device is registered before any work starts, so isRegistered reports the update for
		// the whole run, including the download.
		PrinterFirmware.registerDevice(device.internalId);
		
		try {
			licenceManager = new LicenceManager();
			PrinterFirmware.logFirmwareStatus(device, fileName, "message.firmware.download.start");
			File firmwareFile = PrinterFirmware.downloadFirmware(licenceManager, fileName);
			
			if (firmwareFile != null) {
				PrinterFirmware.logFirmwareStatus(device, fileName, "message.firmware.download.complete");
				
				// Verify file and determine if we continue
				PrinterFirmware.logFirmwareStatus(device, fileName, "message.firmware.integrity.start");
				// The expected hash is the one given to the constructor. A mismatch is reported as
				// integrity.failed and nothing is sent to the printer.
				if (PrinterFirmware.verifyChecksum(firmwareFile, expectedHash)) {
					PrinterFirmware.logFirmwareStatus(device, fileName, "message.firmware.integrity.complete");

					PrinterFirmware.startFirmwareUpdate(device, fileName, firmwareFile);
					// A fresh SNMP session is loaded after startFirmwareUpdate returns, so the
					// asset data reflects the printer as it runs after the update. Failure to load
					// the context or reach the device is only logged at debug level.
					SnmpSession snmpSession = new SnmpSession(licenceManager, false);
					if (!snmpSession.loadDeviceContext(device.internalId, device.ipAddress, 
							licenceManager.getStatement())){
						LOG.debug("Unable to get SNMP context for Zebra firmware update on device {}", device.internalId);
					} else {
						if (!MonitorUtils.isSnmpReachable(snmpSession)) {
							LOG.debug("Unable to reach device {} after Zebra firmware update ", device.internalId);
						} else {
							// Get asset data after the update
							AssetDataLoopProcessor.collectAssetData(device, licenceManager, snmpSession);
						}
					}
				}
				else {
					PrinterFirmware.logFirmwareStatus(device, fileName, "message.firmware.integrity.failed");									
				}
			}
			else {
				PrinterFirmware.logFirmwareStatus(device, fileName, "message.firmware.download.failed");				
			}
		}
		finally {
			licenceManager.closeConnection();
		}
		
		// This line runs only when the try block completes without an exception.
		PrinterFirmware.unregisterDevice(device.internalId);
	}

}
