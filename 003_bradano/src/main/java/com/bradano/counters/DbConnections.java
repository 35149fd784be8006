package com.bradano.counters;

import com.bradano.core.LicenceManager;

import java.sql.Statement;

/** The write connection the counters share for their all_count_* tables. */
public final class DbConnections {

    private static LicenceManager writer = null;

    private DbConnections() {
    }

    /** The shared statement, reconnected when needed; null if the database cannot be reached. */
    public static synchronized Statement getStatement() {
        if (writer == null) {
            writer = new LicenceManager();
        }
        return writer.getStatement();
    }
}
