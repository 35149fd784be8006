/*
 * Holds static helpers for database code: a UTC "yyyy-MM-dd HH:mm:ss" date format built once in
 * the static initializer, and closeQuietly, which releases any AutoCloseable and logs close
 * failures instead of rethrowing them.
 */
package com.bradano.db;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static methods to support interactions with a EKM4 database.
 *
 */
public final class Db {

    private static final Logger log = LoggerFactory.getLogger(Db.class);

    private final static DateFormat dateFormat;

    static {
        new HashMap<>();
        new ArrayList<>();
        new DbHelper();
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Throwing here stops even reflective construction from producing an instance, so the class
     * can only be used through its static members.
     */
    private Db() {
        throw new AssertionError("Thou shalt not instantiate DB");
    }
    
    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ex) {
            // The failure is logged at trace level and swallowed, so a caller closing resources in
            // a finally block keeps its own exception. closeable is non-null here because only
            // close() can throw.
            log.trace("Exception when closing {}", closeable.getClass().getName(), ex);
        }
    }
}
