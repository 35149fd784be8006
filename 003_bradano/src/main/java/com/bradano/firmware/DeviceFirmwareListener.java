/*
 * Receives the Zebra SDK's callbacks during one printer's firmware update and turns them into
 * queued status messages for that device and file name. Download completion reports that the copy
 * to the device is done. Printer online reports the finished upgrade, logs the new version and
 * deletes the local firmware file.
 */
package com.bradano.firmware;

import com.bradano.core.MonitorDevice;
import com.zebra.sdk.printer.FirmwareUpdateHandler;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceFirmwareListener implements FirmwareUpdateHandler {
	private MonitorDevice device;
	private String fileName;
	private File firmwareFile;

	private static final Logger LOG = LoggerFactory.getLogger(DeviceFirmwareListener.class);
	
	public DeviceFirmwareListener(final MonitorDevice device, final String fileName, final File firmwareFile) {
		this.device = device;
		this.fileName = fileName;
		this.firmwareFile = firmwareFile;
	}
	
	@Override
	public void firmwareDownloadComplete() {
		PrinterFirmware.logFirmwareStatus(device, fileName, "message.firmware.device.copy.complete");		
	}

	@Override
	public void progressUpdate(final int i, final int j) {
		// progress is not reported
	}

	@Override
	public void printerOnline(final ZebraPrinterLinkOs os, final String version) {
		PrinterFirmware.logFirmwareStatus(device, fileName, "message.firmware.upgrade.complete");
		
		LOG.info("Firmware update complete for device {} new version is {}",
				device.internalId, version);

		try {
			// The firmware file is kept until this point and removed only once the printer reports
			// it is back online.
			firmwareFile.delete();
		} catch (Exception e) {
			LOG.error("Failed to delete zebra firmware file.");
		}
	}

}
