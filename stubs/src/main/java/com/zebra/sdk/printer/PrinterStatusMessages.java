/*
 * Stand-in for com.zebra.sdk.printer.PrinterStatusMessages of the Zebra printer SDK, which no
 * registry serves.
 */
package com.zebra.sdk.printer;

import java.util.ArrayList;
import java.util.List;

/** Describes the conditions set in a printer status. */
public class PrinterStatusMessages {

    private final PrinterStatus status;

    public PrinterStatusMessages(final PrinterStatus status) {
        this.status = status;
    }

    /** @return one message per condition that is set; empty when there is none or no status */
    public String[] getStatusMessage() {
        final List<String> messages = new ArrayList<String>();
        if (status != null) {
            add(messages, status.isHeadOpen, "HEAD OPEN");
            add(messages, status.isHeadTooHot, "HEAD TOO HOT");
            add(messages, status.isHeadCold, "HEAD COLD");
            add(messages, status.isPaperOut, "PAPER OUT");
            add(messages, status.isRibbonOut, "RIBBON OUT");
            add(messages, status.isReceiveBufferFull, "RECEIVE BUFFER FULL");
            add(messages, status.isPaused, "PAUSE");
            add(messages, status.isPartialFormatInProgress, "PARTIAL FORMAT IN PROGRESS");
        }
        return messages.toArray(new String[0]);
    }

    private static void add(final List<String> messages, final boolean set, final String message) {
        if (set) {
            messages.add(message);
        }
    }
}
