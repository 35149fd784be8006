/*
 * Holds the installer's settings as mutable static fields and checks for an Apache Derby database
 * at databaseLocation. It probes in two ways: through a Derby network server on localhost, and by
 * opening the files in embedded mode. databaseExists tries the network probe and then falls back
 * to the embedded one. networkedDbExists and embeddedDbExists run each probe on its own, so
 * callers can treat a database held by a running server differently from one that is only on disk.
 * createDatabase builds a database through DatabaseManager only when neither probe finds one.
 * databaseLocation must be set before any probe runs, because every probe reads it.
 */
package com.bradano.embeddedmanager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.derby.jdbc.ClientDataSource;
import org.apache.derby.jdbc.ClientDataSource40;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.e.scheduler.OperatingSystem;
import com.bradano.http.ProxySettings;
import com.bradano.licence.Licence;

public class AppConfig {
    private static final Logger log = LoggerFactory.getLogger(AppConfig.class);
    private static String defaultHost = "localhost";
    private static int defaultPort = 1527;

    public static String providerCode = "";
    public static String contactEmail = "admin@example.com";
    public static String licenceServer = "licence-server.example";
    public static String evalUser = "evaluser";
    public static String evalPassword = "EVAL_PASSWORD_PLACEHOLDER";
    public static String databaseLocation = null;
    public static String installDir = null;
    public static String xmppPorts = "5222,443";
    public static ProxySettings connectionConfig = null;
    public static boolean connected = false;
    public static boolean licenceValid = false;
    public static boolean dbArchived = false;
    /**
     * The version depends on the platform: "7.20" on Windows and "6.20" elsewhere.
     */
    private static final String versionPrefix = OperatingSystem.isWindows() ? "7" : "6";
    public static final String version = versionPrefix + ".20";
    public static String licenceKey = "";
    public static Licence licenceInfo = null;
    public static boolean forceProxyDisplay = false;

    /**
     * Returns true when the network probe gives a connection that can create a statement, or when
     * the embedded open succeeds without creating anything. openNetworkConnection already closes
     * failed connections and returns null, so a null here means no usable server answered.
     */
    private boolean databaseExists() {
        boolean retVal = false;
        String dbMessge = "No networked db found.";
        // Try-with-resources skips close on a null resource, so a failed probe just leaves retVal
        // false.
        try (Connection connection = openNetworkConnection(defaultHost, AppConfig.databaseLocation, defaultPort)) {
            if (connection != null) {
                try {
                    Statement createStatement;
                    if ( (createStatement = connection.createStatement()) != null) {
                        dbMessge = "Found existing networked db.";
                        retVal = true;
                    }
                    if (createStatement != null) {
                        createStatement.close();
                    }
                } catch (SQLException e) {
                    // ignore
                    log.trace(e.getMessage());
                }
            }
        } catch (SQLException e) {
            log.trace(e.getMessage());
        }
        log.debug(dbMessge);

        if (! retVal) {
            String edbm = "Could not open embedded DB";
            // Because create is false, Derby will not make a new database, so a non-null
            // connection means one already exists at that path.
            try (Connection connection = openEmbeddedConnection(AppConfig.databaseLocation, false)) {
                if (connection != null) {
                    // Opened embedded connection OK
                    retVal = true;
                    edbm = "Database found at " + AppConfig.databaseLocation;
                }
            } catch (SQLException e) {
                log.trace(e.getMessage());
            }
            log.debug(edbm);
        }
        return retVal;
    }

    /**
     * Runs the same network half as databaseExists with no embedded fallback. True means a
     * localhost Derby server served this database name and the security table could be queried.
     */
    public final boolean networkedDbExists() {
        boolean retVal = false;
        String dbMessge = "No networked db found.";
        try (Connection connection = openNetworkConnection(defaultHost, AppConfig.databaseLocation, defaultPort)) {
            if (connection != null) {
                try {
                    Statement createStatement;
                    if ( (createStatement = connection.createStatement()) != null) {
                        dbMessge = "Found existing networked db.";
                        retVal = true;
                    }
                    if (createStatement != null) {
                        createStatement.close();
                    }
                } catch (SQLException e) {
                    // ignore
                    log.trace(e.getMessage());
                }
            }
        } catch (SQLException e) {
            log.trace(e.getMessage());
        }
        log.debug(dbMessge);
        return retVal;
    }

    /**
     * Opens the database in embedded mode without create, so it reports whether database files
     * already exist at databaseLocation.
     */
    public static boolean embeddedDbExists() {
         boolean retVal = false;
         String edbm = "Could not open embedded DB";
         try (Connection connection = openEmbeddedConnection(AppConfig.databaseLocation, false)) {
             if (connection != null) {
                 // Opened embedded connection OK
                 retVal = true;
                 edbm = "Database found at " + AppConfig.databaseLocation;
             }
         } catch (SQLException e) {
             log.trace(e.getMessage());
         }
         log.debug(edbm);
         return retVal;
     }

    /**
     * Returns true if a database already exists or if DatabaseManager.setUpDatabase reports
     * success with contactEmail. Any exception is logged as a warning and gives false.
     */
    public final boolean createDatabase() {
        boolean rv = false;

        if (databaseExists()) {
            rv = true;
        } else {

            try {

                DatabaseManager dbman = new DatabaseManager(AppConfig.databaseLocation);

                final boolean result = dbman.setUpDatabase(AppConfig.contactEmail);

                if (result) {
                    rv = true;
                } else {
                    log.warn("Failure to create database");
                }

            } catch (Exception ex) {
                log.warn(null, ex);
            }
        }

        return rv;
    }

    /**
     * Builds a Derby client data source and counts the connection as usable only if "SELECT
     * count(*) FROM security" runs. The query result itself is not read. On any failure the
     * half-open connection is closed and null is returned, so no exception leaves this method. An
     * empty serverName falls back to defaultHost.
     */
    private static Connection openNetworkConnection(String serverName, String databaseName, int port) {
        Connection rv = null;
        if (serverName.length() == 0) serverName = defaultHost;
        try {
            ClientDataSource ds = new ClientDataSource40();
            ds.setDatabaseName(databaseName);
            ds.setUser("EMBEDDED");
            ds.setPassword("DB_PASSWORD_PLACEHOLDER");
            ds.setServerName(serverName);
            ds.setPortNumber(1527);
            rv = ds.getConnection();
            Statement s = rv.createStatement();
            s.execute("SELECT count(*) FROM security");
        } catch (Exception ex) {
            if (rv != null) {
                try {
                    rv.close();
                } catch (SQLException e) {
                    log.trace(e.getMessage());
                }
            }
            rv = null;
            log.debug(ex.getMessage());
        }
        return rv;
    }

    /**
     * Loads the embedded driver reflectively and builds a URL such as
     * "jdbc:derby:/opt/app/db;create=false" from databaseName "/opt/app/db" with create false. Any
     * failure returns null. A warning is logged only when create is true, so failed existence
     * probes stay quiet.
     */
    public static Connection openEmbeddedConnection(String databaseName, boolean create) {

        Connection connection;
        Properties props = new Properties();
        try {
            props.put("user", "EMBEDDED");
            props.put("password", "DB_PASSWORD_PLACEHOLDER");
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
            connection = DriverManager.getConnection("jdbc:derby:" + databaseName + ";create=" + Boolean.toString(create), props);
            log.info((create ? "Created" : "Opened") + " db at " + databaseName + " in embedded mode.");

        } catch (Exception ex) {
            connection = null;
            if (create) {
                log.warn("Error creating database", ex);
            }
        }
        return connection;
    }

    /**
     * Derby reports a successful shutdown by throwing SQLException from the shutdown URL. That is
     * why the "has been shut down" message is logged in the SQLException branch.
     */
    public static void shutdownEmbedded(String database) {
        Properties props = new Properties();
        try {
            props.put("user", "EMBEDDED");
            props.put("password", "DB_PASSWORD_PLACEHOLDER");
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
            DriverManager.getConnection("jdbc:derby:" + database + ";shutdown=true", props);
        } catch (SQLException ex) {
            log.info("Database " + database + " has been shut down");
        } catch (ClassNotFoundException |InstantiationException |IllegalAccessException ex) {
            log.warn("Error shutting down DB", ex);
        }

    }
}
