/*
 * Stand-in for com.zebra.sdk.printer.ZebraPrinterLinkOs of the Zebra printer SDK, which no
 * registry serves. Reads settings with the Set-Get-Do command getvar, sends a firmware file over
 * the ZPL port and waits until the printer answers again.
 */
package com.zebra.sdk.printer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.settings.SettingsException;

/** A Link-OS printer: settings and firmware update. */
public class ZebraPrinterLinkOs extends ZebraPrinter {

    /** How long a printer may take to go down after the firmware file. */
    private static final long RESTART_START_MS = 60000L;
    /** How long the whole update may take. */
    private static final long UPDATE_TIMEOUT_MS = 15L * 60000L;
    private static final long POLL_MS = 1000L;

    ZebraPrinterLinkOs(final TcpConnection connection) {
        super(connection);
    }

    /**
     * @param names setting names such as "odometer.headclean"
     * @return the value of each setting the printer knows, in the order asked
     * @throws ZebraIllegalArgumentException if a name is empty
     * @throws SettingsException if the printer cannot be asked
     */
    public Map<String, String> getSettingsValues(final List<String> names) throws SettingsException, ZebraIllegalArgumentException {
        final Map<String, String> values = new LinkedHashMap<String, String>();
        for (final String name : names) {
            if (name == null || name.trim().isEmpty()) {
                throw new ZebraIllegalArgumentException("Empty setting name");
            }
            final String value;
            try {
                value = getVariable(name);
            } catch (ConnectionException e) {
                throw new SettingsException("Could not read setting " + name, e);
            }
            if (value == null) {
                throw new SettingsException("No answer for setting " + name);
            }
            if (!"?".equals(value)) {
                values.put(name, value);
            }
        }
        return values;
    }

    /**
     * Sends the firmware file to the printer, then waits until the printer has restarted and
     * reports its firmware version ("appl.name").
     */
    public void updateFirmware(final String firmwareFilePath, final FirmwareUpdateHandler handler) throws ConnectionException,
            ZebraIllegalArgumentException, FileNotFoundException, TimeoutException, DiscoveryException {
        if (firmwareFilePath == null || firmwareFilePath.isEmpty() || handler == null) {
            throw new ZebraIllegalArgumentException("A firmware file and a handler are needed");
        }
        final File file = new File(firmwareFilePath);
        if (!file.isFile()) {
            throw new FileNotFoundException(firmwareFilePath);
        }
        final long started = System.currentTimeMillis();
        final int total = (int) file.length();
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[16384];
            int sent = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                connection.write(buffer, 0, n);
                sent += n;
                handler.progressUpdate(sent, total);
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new ConnectionException("Could not read the firmware file " + firmwareFilePath, e);
        }
        // the printer takes the file as a whole once the connection ends
        connection.close();
        handler.firmwareDownloadComplete();

        final String address = connection.getAddress();
        try {
            InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new DiscoveryException("Cannot find the printer " + address + " again", e);
        }
        // wait until the printer goes down for its restart, then until it answers again
        final long downBy = System.currentTimeMillis() + RESTART_START_MS;
        while (System.currentTimeMillis() < downBy && firmwareVersion(address) != null) {
            pause();
        }
        while (System.currentTimeMillis() - started < UPDATE_TIMEOUT_MS) {
            final String version = firmwareVersion(address);
            if (version != null) {
                final TcpConnection online = new TcpConnection(address, connection.getPort());
                try {
                    online.open();
                    handler.printerOnline(new ZebraPrinterLinkOs(online), version);
                } finally {
                    online.close();
                }
                return;
            }
            pause();
        }
        throw new TimeoutException("The printer " + address + " did not come back after the firmware update");
    }

    /** @return the firmware version the printer reports, or null if it does not answer */
    private String firmwareVersion(final String address) {
        final TcpConnection probe = new TcpConnection(address, connection.getPort());
        try {
            probe.open();
            return new ZebraPrinter(probe).getVariable("appl.name");
        } catch (ConnectionException e) {
            return null;
        } finally {
            try {
                probe.close();
            } catch (ConnectionException e) {
                // nothing to release
            }
        }
    }

    private static void pause() throws ConnectionException {
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ConnectionException("Interrupted while waiting for the printer", e);
        }
    }
}
