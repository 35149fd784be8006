/*
 * Stand-in for com.zebra.sdk.printer.ZebraPrinter of the Zebra printer SDK, which no registry
 * serves. Talks to the printer over its ZPL port with the host status command ~HS and the
 * Set-Get-Do command "! U1 getvar".
 */
package com.zebra.sdk.printer;

import java.nio.charset.StandardCharsets;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;

/** A ZPL printer reached through an open connection. */
public class ZebraPrinter {

    static final int ANSWER_TIMEOUT_MS = 5000;
    static final int PAUSE_TIMEOUT_MS = 500;

    final TcpConnection connection;

    ZebraPrinter(final TcpConnection connection) {
        this.connection = connection;
    }

    /** @return the status the printer reports for ~HS */
    public PrinterStatus getCurrentStatus() throws ConnectionException {
        final PrinterStatus status = readStatus();
        if (status == null) {
            throw new ConnectionException("Malformed status response from " + connection.getAddress());
        }
        return status;
    }

    /** @return the status, or null if the printer gave no host status answer */
    PrinterStatus readStatus() throws ConnectionException {
        final byte[] answer = connection.sendAndWaitForResponse("~HS\r\n".getBytes(StandardCharsets.US_ASCII), ANSWER_TIMEOUT_MS,
                PAUSE_TIMEOUT_MS, '\u0003', 3);
        return PrinterStatus.parse(new String(answer, StandardCharsets.ISO_8859_1));
    }

    /**
     * @return the value of a Set-Get-Do setting, without its quotes, or null if the printer gave
     *         no quoted answer
     */
    String getVariable(final String name) throws ConnectionException {
        final byte[] answer = connection.sendAndWaitForResponse(("! U1 getvar \"" + name + "\"\r\n").getBytes(StandardCharsets.US_ASCII),
                ANSWER_TIMEOUT_MS, PAUSE_TIMEOUT_MS, '"', 2);
        final String text = new String(answer, StandardCharsets.ISO_8859_1);
        final int start = text.indexOf('"');
        final int end = text.lastIndexOf('"');
        if (start < 0 || end <= start) {
            return null;
        }
        return text.substring(start + 1, end);
    }
}
