/*
 * Stand-in for com.zebra.sdk.printer.FirmwareUpdateHandler of the Zebra printer SDK, which no
 * registry serves.
 */
package com.zebra.sdk.printer;

/** Told about the stages of ZebraPrinterLinkOs.updateFirmware. */
public interface FirmwareUpdateHandler {

    /** The whole firmware file has been sent to the printer. */
    void firmwareDownloadComplete();

    /** Part of the firmware file has been sent. */
    void progressUpdate(int bytesWritten, int totalBytes);

    /** The printer answers again after the update, with the firmware version it reports. */
    void printerOnline(ZebraPrinterLinkOs printer, String firmwareVersion);
}
