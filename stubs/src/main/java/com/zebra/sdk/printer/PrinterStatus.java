/*
 * Stand-in for com.zebra.sdk.printer.PrinterStatus of the Zebra printer SDK, which no registry
 * serves. Built from the printer's answer to the ZPL host status command ~HS.
 */
package com.zebra.sdk.printer;

/** The printer's status as reported by ~HS. */
public class PrinterStatus {

    private static final String[] PRINT_MODES = {"REWIND", "PEEL_OFF", "TEAR_OFF", "CUTTER", "APPLICATOR", "DELAYED_CUT",
        "LINERLESS_PEEL", "LINERLESS_REWIND", "PARTIAL_CUTTER", "RFID"};

    /** True when nothing keeps the printer from printing. */
    public boolean isReadyToPrint;
    /** The print mode, e.g. TEAR_OFF. */
    public String printMode;

    boolean isPaperOut;
    boolean isPaused;
    boolean isReceiveBufferFull;
    boolean isPartialFormatInProgress;
    boolean isHeadCold;
    boolean isHeadTooHot;
    boolean isHeadOpen;
    boolean isRibbonOut;

    /**
     * @param hostStatus the three STX ... ETX strings the printer sends for ~HS
     * @return the status, or null if the text is not a host status answer
     */
    static PrinterStatus parse(final String hostStatus) {
        final String[] lines = new String[3];
        int from = 0;
        for (int i = 0; i < lines.length; i++) {
            final int start = hostStatus.indexOf('\u0002', from);
            final int end = start < 0 ? -1 : hostStatus.indexOf('\u0003', start);
            if (end < 0) {
                return null;
            }
            lines[i] = hostStatus.substring(start + 1, end);
            from = end + 1;
        }
        final String[] first = lines[0].split(",");
        final String[] second = lines[1].split(",");
        if (first.length < 12 || second.length < 9) {
            return null;
        }
        final PrinterStatus status = new PrinterStatus();
        status.isPaperOut = flag(first[1]);
        status.isPaused = flag(first[2]);
        status.isReceiveBufferFull = flag(first[5]);
        status.isPartialFormatInProgress = flag(first[7]);
        status.isHeadCold = flag(first[10]);
        status.isHeadTooHot = flag(first[11]);
        status.isHeadOpen = flag(second[2]);
        status.isRibbonOut = flag(second[3]);
        final String mode = second[5].trim();
        if (mode.length() == 1 && Character.isDigit(mode.charAt(0))) {
            status.printMode = PRINT_MODES[mode.charAt(0) - '0'];
        } else if ("K".equalsIgnoreCase(mode)) {
            status.printMode = "KIOSK";
        } else {
            status.printMode = "UNKNOWN";
        }
        status.isReadyToPrint = !(status.isPaperOut || status.isPaused || status.isReceiveBufferFull || status.isHeadCold
                || status.isHeadTooHot || status.isHeadOpen || status.isRibbonOut);
        return status;
    }

    private static boolean flag(final String field) {
        return "1".equals(field.trim());
    }
}
