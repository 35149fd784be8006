package com.bradano.scheduler.web;

/**
 * Prepares the text of a device web service response for a chat reply.
 */
public final class ResponseFormatter {

    private ResponseFormatter() {
    }

    /**
     * The page text as read; a missing page gives an empty reply.
     */
    public static String format(String text) {
        return (text == null) ? "" : text;
    }
}
