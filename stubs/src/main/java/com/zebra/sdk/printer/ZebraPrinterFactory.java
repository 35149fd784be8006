/*
 * Stand-in for com.zebra.sdk.printer.ZebraPrinterFactory of the Zebra printer SDK, which no
 * registry serves. Asks the printer for its languages ("device.languages") and its Link-OS
 * version ("appl.link_os_version") with the Set-Get-Do command getvar.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;

/** Makes printer objects for an open connection. */
public final class ZebraPrinterFactory {

    private ZebraPrinterFactory() {
    }

    /**
     * @return the printer on the connection
     * @throws ConnectionException if the connection is not open or fails
     * @throws ZebraPrinterLanguageUnknownException if the printer does not answer as a ZPL printer
     */
    public static ZebraPrinter getInstance(final TcpConnection connection)
            throws ConnectionException, ZebraPrinterLanguageUnknownException {
        final ZebraPrinter printer = new ZebraPrinter(connection);
        final String languages = printer.getVariable("device.languages");
        if (languages == null || "?".equals(languages)) {
            // printers without Set-Get-Do still answer the host status command
            if (printer.readStatus() == null) {
                throw new ZebraPrinterLanguageUnknownException("No answer from the printer at " + connection.getAddress());
            }
        } else if (!languages.toLowerCase().contains("zpl")) {
            throw new ZebraPrinterLanguageUnknownException("The printer at " + connection.getAddress() + " speaks " + languages);
        }
        return printer;
    }

    /** @return the printer as a Link-OS printer, or null if it is not one or does not say */
    public static ZebraPrinterLinkOs createLinkOsPrinter(final ZebraPrinter printer) {
        try {
            final String version = printer.getVariable("appl.link_os_version");
            if (version == null || version.trim().isEmpty() || "?".equals(version.trim())) {
                return null;
            }
        } catch (ConnectionException e) {
            return null;
        }
        return new ZebraPrinterLinkOs(printer.connection);
    }

    /**
     * @return the Link-OS printer on the connection, or null if the printer is not Link-OS
     * @throws ConnectionException if the connection is not open or fails
     * @throws ZebraPrinterLanguageUnknownException if the printer does not answer as a ZPL printer
     */
    public static ZebraPrinterLinkOs getLinkOsPrinter(final TcpConnection connection)
            throws ConnectionException, ZebraPrinterLanguageUnknownException {
        return createLinkOsPrinter(getInstance(connection));
    }
}
