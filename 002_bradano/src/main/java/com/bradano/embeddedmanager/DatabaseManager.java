/*
 * Sets up the embedded database for the installer and keeps its settings in a name/value table
 * called webinf. archiveDatabase moves an existing database, with its sibling backup, log and lic
 * folders, into a timestamped archive folder beside it. setUpDatabase opens a connection through
 * AppConfig and builds the schema when the logins table is missing or empty. In that same case it
 * writes licence, port, proxy and custom settings. Every setting goes through updateWebinf, which
 * updates the row for a name if one exists and inserts one otherwise. What gets written depends on
 * the static AppConfig fields (licenceInfo, licenceKey, xmppPorts, connectionConfig) and on
 * providerCode here, as they stand when setUpDatabase runs.
 */
package com.bradano.embeddedmanager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.http.ProxySettings;
import com.bradano.e.licence.LicenceUtils;

/**
 * Helper class for all the stuff that is done with the embedded database.
 */
public class DatabaseManager {

    private static final Logger logger;
    static {
        logger = LoggerFactory.getLogger(DatabaseManager.class);
    }

    /**
     * Extra webinf settings as name=value pairs joined by '&', URL-encoded. They are applied only
     * when the database is being configured from scratch, and a value with no '=' is ignored.
     */
    static String providerCode = "";

    private static SimpleDateFormat dateFormat;
    static {
        // Minute resolution, with hyphens instead of colons so the stamp can go in a folder name.
        // Two archives made in the same minute map to the same folder, so the second mkdir fails
        // and that database stays where it is.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm");
    }

    /**
     * The location handed to AppConfig.openEmbeddedConnection by setUpDatabase.
     */
    private String dbPath = null;

    public DatabaseManager(String dbPath) {
        this.dbPath = dbPath;
    }

    /**
     * Returns true only when the database itself was renamed into the archive. The moves of
     * backup, log and lic are best effort and their results are ignored. If the file doesn't exist
     * or the archive folder can't be created, nothing is touched and false is returned.
     */
    public static boolean archiveDatabase(String filename) {
        boolean dbArchived = false;

        logger.debug("archiveDB(" + filename + ")");

        File fileNode;

        fileNode = new File(filename);

        if (fileNode.exists()) {
            // Database exists.
            // Move it to an archive directory.
            String parent = fileNode.getParent();
            // The archive sits in the same parent as the database. For example, a database at
            // data/db is moved to data/archive - <stamp>/db, next to data/backup and data/log.
            String archiveFolderName = fileNode.getParent() + "/archive - " + dateFormat.format(new Date(System.currentTimeMillis()));
            File destFolder;

            // Create the new archive folder, or stop here if that wasn't possible
            destFolder = new File(archiveFolderName);
            // mkdir returns false if the folder already exists or can't be made, and in that case
            // no shutdown or move happens.
            if (destFolder.mkdir()) {
                // Archive folder created. Move folders from old location to new.
                File destFile1, destFile2, destFile3;
                File sourceFile2;
                File sourceFile3;

                destFile1 = new File(archiveFolderName + "/db");

                sourceFile2 = new File(parent + "/backup");
                destFile2 = new File(archiveFolderName + "/backup");

                sourceFile3 = new File(parent + "/log");
                destFile3 = new File(archiveFolderName + "/log");

                File sourceFile4 = new File(parent + "/lic");
                File destFile4 = new File(archiveFolderName + "/lic");

                // Shut down the database, then move everything
                AppConfig.shutdownEmbedded(filename);

                // The assignment inside the condition records the rename result as the return
                // value. The other folders are moved only if the database rename succeeded.
                if (dbArchived = fileNode.renameTo(destFile1)) {
                    // Move the other directories
                    sourceFile2.renameTo(destFile2);
                    // After log is moved, an empty log folder is recreated at the old path, and
                    // lic is handled the same way below. backup is moved but not recreated.
                    sourceFile3.renameTo(destFile3);
                    // Create a new log folder
                    sourceFile3.mkdir();

                    sourceFile4.renameTo(destFile4);
                    sourceFile4.mkdir();

                    logger.info("Database " + filename + " has been renamed to " + destFile1.getAbsolutePath());
                } else {
                    logger.info("Failed to rename database");
                }
            }
        }
        return dbArchived;
    }

    /**
     * Create the embedded database from scratch, or load it with any new configuration information that <b>embeddedManager</b>
     * has picked up.
     */
    public final boolean setUpDatabase(String adminPass) {
        Connection connection;
        Statement statement;
        int recCount = 0;
        ResultSet rs;
        String sql;

        // Returns false if no connection could be opened, or if an unexpected exception escapes
        // the block below, in which case the connection is closed first. Otherwise it returns true
        // and leaves the connection open.
        logger.debug("dbPath: {}", dbPath);
        connection = AppConfig.openEmbeddedConnection(dbPath, true);
        // The connection might be null at this stage.
        if (connection == null) {
            return false;
        } else {
            try {
                statement = connection.createStatement();
                boolean dbExists = false;

                try {
                    // If the table 'logins' exists, we will assume the DB schema has been laid down by the database manager.
                    // If not, we assume it is empty and needs to be created from scratch.
                    sql = "SELECT licence FROM logins";
                    // A missing logins table throws and lands in the catch. A table with no rows
                    // leaves dbExists false. Either way createTables runs and the configuration
                    // block below is applied.
                    rs = statement.executeQuery(sql);
                    dbExists = rs.next();
                    if (!dbExists) {
                        logger.info("The Admin database schema doesn't exist, creating it from scratch for Version _20");
                        // If logins exists but is empty, its CREATE fails inside createTables, and
                        // the version row inserted in that same step is skipped too.
                        recCount += createTables(statement, adminPass);
                    }
                } catch (Exception ex) {
                    logger.info("The Admin database schema doesn't exist, creating it from scratch for Version _20");
                    recCount += createTables(statement, adminPass);
                }

                // executeUpdate returns 0 for each CREATE TABLE, so the count is the number of
                // rows inserted. A fresh build gives 1 (logins) + 1 (webinf admin) + 3 (tc_data) +
                // 1 (cust_code) + 1 (web_access) = 7.
                if (recCount > 0) {
                    logger.info("makeDB performed {} operations", recCount);
                }

                // Only configure a freshly created database.
                if (!dbExists) {
                    // With parsed licence details the licence saves itself through the statement.
                    // Without them, only the decoded raw key is stored in accodes, after security
                    // and accodes are emptied.
                    if (AppConfig.licenceInfo != null) {
                        try {
                            // Store the licence information in the database.
                            AppConfig.licenceInfo.saveToDatabase(statement);
                            logger.info("Licence successfully installed");
                        } catch (SQLException sqle) {
                            logger.warn("Error saving licence to DB", sqle);
                        }
                    } else {
                        //
                        // No licence details available. Just store the raw licence key supplied by the user.
                        //
                        try {
                            // Delete from security.
                            sql = "DELETE FROM security";
                            statement.executeUpdate(sql);
                        } catch (Exception e) {
                            logger.error("Error deleting form security", e);
                        }
                        try {
                            // If a record already exists, that is OK, so there is no need to report exceptions.
                            sql = "DELETE FROM accodes";
                            statement.executeUpdate(sql);
                        } catch (Exception e) {
                        }
                        try {
                            // Write the activation code
                            sql = "INSERT INTO accodes(thiscode)VALUES(" + LicenceUtils.decodeKey(AppConfig.licenceKey) + ")";
                            // The decoded key is written into the statement text as the numeric
                            // thiscode value. Any failure, including a decoding error, is only
                            // logged.
                            statement.executeUpdate(sql);
                        } catch (Exception e) {
                            logger.warn("Error inserting into accodes", e);
                        }
                    }
                    // Store the port numbers.
                    updateWebinf(statement, "x_im_port", AppConfig.xmppPorts);
                    //
                    // Store the proxy information
                    //
                    if (AppConfig.connectionConfig != null) {
                        // Set the main proxy info
                        ProxySettings config = AppConfig.connectionConfig;
                        // Both proxy blocks read the same AppConfig.connectionConfig. The HTTP
                        // keys (x!host, x!port and so on) and the XMPP keys (x!xhost, x!xport and
                        // so on) therefore get identical values.
                        Statement statement1 = statement;

                        // Only an enabled proxy writes anything, so a disabled one leaves the
                        // proxy keys unset.
                        if (config != null && config.isEnabled()) {
                            try {
                                updateWebinf(statement1, "x!host", config.getHost());
                                // The port key is written only for a positive port. The user key
                                // is written only when credentials exist, and the password key
                                // only when the password is not null.
                                if (config.getPort() > 0) {
                                    updateWebinf(statement1, "x!port", String.valueOf(config.getPort()));
                                }
                                if (config.hasCredentials()) {
                                    updateWebinf(statement1, "x!puser", config.getUsername());
                                    if (config.getPassword() != null) {
                                        updateWebinf(statement1, "x!ppass", String.valueOf(config.getPassword()));
                                    }
                                }
                                // Save the proxy type
                                String proxyType = "X";
                                // HTTP maps to H, SOCKS to 5, and any other type keeps X.
                                switch (config.getType()) {
                                    case HTTP:
                                        proxyType = "H";
                                        break;
                                    case SOCKS:
                                        proxyType = "5";
                                        break;
                                }
                                updateWebinf(statement1, "x!h_proxyType", proxyType);
                            } catch (Exception e) {
                                // updateWebinf handles its own errors, so an exception here comes
                                // from the settings getters or the switch. It stops the remaining
                                // keys of this block from being written.
                                logger.warn("updateHttpProxy", e);
                            }
                        }
                        // Set the xmpp proxy info
                        config = AppConfig.connectionConfig;
                        statement1 = statement;

                        if (config != null && config.isEnabled()) {
                            try {
                                updateWebinf(statement1, "x!xhost", config.getHost());
                                if (config.getPort() > 0) {
                                    updateWebinf(statement1, "x!xport", String.valueOf(config.getPort()));
                                }
                                if (config.hasCredentials()) {
                                    updateWebinf(statement1, "x!xpuser", config.getUsername());
                                    if (config.getPassword() != null) {
                                        updateWebinf(statement1, "x!xppass", String.valueOf(config.getPassword()));
                                    }
                                }
                                // Save the proxy type
                                String proxyType = "X";
                                switch (config.getType()) {
                                    case HTTP:
                                        proxyType = "H";
                                        break;
                                    case SOCKS:
                                        proxyType = "5";
                                        break;
                                }
                                updateWebinf(statement1, "x!x_proxyType", proxyType);
                            } catch (Exception e) {
                                logger.warn("updateXmppProxy", e);
                            }
                        }
                    }
                    //
                    // Apply any custom webinf param overrides
                    //
                    Statement statement1 = statement;
                    String ec2 = providerCode;
                    // Without an '=' the string holds no pair, so no override is applied.
                    if (ec2 != null && ec2.contains("=")) {
                        // Split into name=value pairs
                        String[] params = ec2.split("[&]");

                        // Splitting on '&' comes before decoding. For example, "a=1&b=x%3Dy"
                        // yields "a=1" and "b=x%3Dy". The second decodes to "b=x=y", which has
                        // three parts and is skipped.
                        for (String param : params) {
                            try {
                                // UTF-8 is always supported by the JVM, so the empty catch does
                                // not run for an unsupported charset.
                                param = URLDecoder.decode(param, "UTF-8");  /* decode escaped params */
                            } catch (UnsupportedEncodingException uee1) {
                            }

                            String[] nameValues = param.split("[=]");
                            // Exactly two parts are needed. "a=" splits into just "a", because
                            // split drops trailing empty strings, so it is skipped. "=1" passes
                            // with an empty name.
                            if (nameValues.length == 2) {
                                logger.info("Setting webinf param {} = {}", nameValues[0], nameValues[1].trim());
                                // The trimmed name and value are upserted, so a later pair with
                                // the same name overwrites an earlier one.
                                updateWebinf(statement1, nameValues[0].trim(), nameValues[1].trim());
                            } else {
                                logger.warn("Skipping bad webinf param specifier '{}'", param);
                            }
                        }
                    }
                }
                // All done. Database is ready for use.
                return true;
            } catch (Exception ex) {
                logger.warn("Unexpected error", ex);
                // Clean up the database connection
                try {
                    // The connection is closed only on this failure path, and an error while
                    // closing is ignored so that false is still returned.
                    connection.close();
                } catch (Exception e) {
                }
                return false;
            }
        }
    }

    /**
     * Upserts one webinf row by name. A prepared query looks for the field_name, then an UPDATE or
     * an INSERT follows on the same connection. If several rows share the name, the UPDATE changes
     * them all. String.valueOf turns a null name or value into the text "null". Any failure is
     * logged and swallowed, so callers never see it.
     */
    static void updateWebinf(Statement st, String fname, String fvalue) {
        ResultSet rs;
        String sql;

        try {
            Connection conn = st.getConnection();
            boolean exists;
            sql = "SELECT field_value FROM webinf WHERE field_name = ?";
            try (PreparedStatement query = conn.prepareStatement(sql)) {
                query.setString(1, String.valueOf(fname));
                rs = query.executeQuery();
                // The row is checked before the try closes the query, because closing the
                // statement also closes its result set.
                exists = rs.next();
            }
            if (exists) {
                sql = "UPDATE webinf SET field_value = ? WHERE field_name = ?";
                try (PreparedStatement update = conn.prepareStatement(sql)) {
                    update.setString(1, String.valueOf(fvalue));
                    update.setString(2, String.valueOf(fname));
                    update.executeUpdate();
                }
            } else {
                sql = "INSERT INTO webinf(field_name,field_value)VALUES(?,?)";
                try (PreparedStatement insert = conn.prepareStatement(sql)) {
                    insert.setString(1, String.valueOf(fname));
                    insert.setString(2, String.valueOf(fvalue));
                    insert.executeUpdate();
                }
            }
        } catch (Exception e) {
            logger.warn("updateWebinf", e);
        }
    }

    /**
     * Creates Java DB tables and populates them with default data
     */
    private int createTables(Statement statement, String pass) {
        // Each table is created in its own try. A failure, such as a table that already exists,
        // skips only the rest of that step, and later tables are still tried. The first step's
        // errors are not even logged.
        int recCount = 0;
        String sql;
        try {
            sql = "CREATE TABLE logins(licence varchar(31))";
            recCount += statement.executeUpdate(sql);
            sql = "INSERT INTO logins(licence) VALUES('7.20.0.0')";
            recCount += statement.executeUpdate(sql);
        } catch (Exception e) {
        }
        try {
            // In case it didn't exist before
            sql = "CREATE TABLE webinf (record_id int "
                    + " NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT w2_pk PRIMARY KEY,field_name varchar(100) NOT NULL "
                    + " DEFAULT 'fn',field_value varchar(100) NOT NULL "
                    + " DEFAULT 'fv')";
            // webinf gets one starting row named admin, holding the password passed in.
            recCount += statement.executeUpdate(sql);
            sql = "INSERT INTO webinf(field_name,field_value)VALUES('admin',?)";
            try (PreparedStatement insert = statement.getConnection().prepareStatement(sql)) {
                insert.setString(1, String.valueOf(pass));
                recCount += insert.executeUpdate();
            }
        } catch (Exception e) {
            logger.warn("makeDB", e);
        }
        try {
            //Create the table:
            sql = "CREATE TABLE tc_data (tc_xmpp varchar(100) NOT NULL DEFAULT ''," +
                    "tc_email varchar(100) NOT NULL DEFAULT ''," +
                    "tc_access varchar(50) NOT NULL  DEFAULT 'viewer',tc_ip varchar(100) NOT NULL  DEFAULT 'localhost'," +
                    "tc_password varchar(31)  DEFAULT '?',tc_id varchar(100) NOT NULL  CONSTRAINT tc_pk PRIMARY KEY )";
            recCount += statement.executeUpdate(sql);
            // fill the table with some sample records:
            sql = "INSERT INTO tc_data(tc_access,tc_password,tc_id) VALUES ('admin',?,'localadmin')";
            // localadmin and remoteadmin both get the password passed in, and xmppadmin gets the
            // fixed value in its statement. A failure in any insert skips the inserts after it.
            try (PreparedStatement insert = statement.getConnection().prepareStatement(sql)) {
                insert.setString(1, String.valueOf(pass));
                recCount += insert.executeUpdate();
            }
            sql = "INSERT INTO tc_data (tc_access,tc_password,tc_id) VALUES ('admin',?,'remoteadmin')";
            try (PreparedStatement insert = statement.getConnection().prepareStatement(sql)) {
                insert.setString(1, String.valueOf(pass));
                recCount += insert.executeUpdate();
            }
            sql = "INSERT INTO tc_data (tc_access,tc_password,tc_id) VALUES ('admin','<XMPP_ADMIN_PASSWORD>','xmppadmin')";
            recCount += statement.executeUpdate(sql);
        } catch (Exception e) {
            logger.warn("makeDB", e);
        }

        try {
            //Create the table:
            sql = "CREATE TABLE accodes(thiscode BIGINT NOT NULL DEFAULT 0)";
            // accodes starts empty. setUpDatabase fills it when no parsed licence details are
            // available.
            recCount += statement.executeUpdate(sql);
        } catch (Exception e) {
            logger.warn("makeDB", e);
        }

        try {
            //Create the table:
            sql = "CREATE TABLE security (owner VARCHAR(128) NOT NULL DEFAULT '?',licence_key VARCHAR(128) NOT NULL DEFAULT '?',"
                    + "expiry_key VARCHAR(128) NOT NULL DEFAULT '?',expiry_date VARCHAR(128) NOT NULL DEFAULT '?',monitor VARCHAR(4) NOT NULL DEFAULT 'BD',device_count int NOT NULL DEFAULT 25)";
            // security starts empty, with defaults for every column, including a device_count of
            // 25.
            recCount += statement.executeUpdate(sql);
        } catch (Exception e) {
            logger.warn("makeDB", e);
        }

        try {
            //Create the table:
            sql = "CREATE TABLE cust_code (customer VARCHAR(128) NOT NULL DEFAULT 'examplevendor')";
            recCount += statement.executeUpdate(sql);
            sql = "INSERT INTO cust_code(customer)VALUES(?)";
            try (PreparedStatement insert = statement.getConnection().prepareStatement(sql)) {
                // This reads AppConfig.providerCode, as set by the install window, not the
                // providerCode field of this class.
                insert.setString(1, String.valueOf(AppConfig.providerCode));
                recCount += insert.executeUpdate();
            }
        } catch (Exception e) {
            logger.warn("makeDB", e);
        }

        try {
            //Create the table:
            sql = "CREATE TABLE web_access (url VARCHAR(128) NOT NULL DEFAULT 'examplevendor')";
            recCount += statement.executeUpdate(sql);
            sql = "INSERT INTO web_access(url)VALUES(?)";
            try (PreparedStatement insert = statement.getConnection().prepareStatement(sql)) {
                // The licence server address from AppConfig goes into web_access.
                insert.setString(1, String.valueOf(AppConfig.licenceServer));
                recCount += insert.executeUpdate();
            }
        } catch (Exception e) {
            logger.warn("makeDB", e);
        }

        try {
            // Log of module messages for the monitor.
            sql = "CREATE TABLE mon_log (row_id int "
                    + " NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT molog_pk PRIMARY KEY,mod_name VARCHAR(32) NOT NULL DEFAULT '?',"
                    + "comment VARCHAR(4096),updated TIMESTAMP)";
            // mon_log gets its own identity key and keeps a timestamp for each entry.
            recCount += statement.executeUpdate(sql);
        } catch (Exception e) {
            logger.warn("makeDB", e);
        }

        // This is the sum of affected rows from every statement that succeeded. It is 0 when every
        // step failed.
        return recCount;
    }

}
