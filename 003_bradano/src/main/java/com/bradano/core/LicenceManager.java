/*
 * Keeps the local Derby database usable and enforces the product licence. The startServer
 * constructor starts the Derby network server and checks that the database answers and passes
 * SYSCS_CHECK_TABLE. If it does not, the constructor restores the newest backup that passes the
 * same check, then loads the provider code, licence server host and contract number. Instance
 * methods share one connection and statement for mon_log messages, webinf settings, daily backups
 * into four rotating folders and device counts. Licence state, proxy settings and the portal
 * client are static, so validateLicence caches one result for a day for every instance. The no-arg
 * constructor depends on databaseLoc, which only the startServer constructor sets.
 */
package com.bradano.core;

import com.install4j.api.launcher.Variables;

import java.io.File;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.jdbc.ClientDataSource;
import org.apache.derby.jdbc.ClientDataSource40;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.XmlUtil;
import com.bradano.command.DatabaseUpgrader;
import com.bradano.command.DbMessageCodec;
import com.bradano.command.SqlCondition;
import com.bradano.command2.WatchThread;
import com.bradano.http.HttpSettings;
import com.bradano.http.ProxySettings;
import com.bradano.e.licence.Licence;
import com.bradano.e.licence.LicenceChecker;
import com.bradano.e.licence.LicenceException;
import com.bradano.e.licence.LicenceRequest;
import com.bradano.e.licence.LicenceServerResponse;
import com.bradano.e.licence.LicenceStatus;
import com.bradano.e.licence.LicenceType;
import com.bradano.e.licence.LicenceUtils;
import com.bradano.e.scheduler.OperatingSystem;
import com.bradano.common.scheduler.TextUtils;

/**
 * Each instance owns one connection and one statement. Licence state, homeDir, providerCode,
 * contractNumber and the portal client are static and shared by all instances.
 */
public class LicenceManager {

   /**
    * Only the contract log line in the startServer constructor and the licence request log line in
    * checkLicence read this flag.
    */
   public static boolean DEBUG_FLAG=false; //true=extra debug logging

    /** Portal message queue, null if not available */
    public static WatchThread portalClient;
    
    //privates
   private Connection m_conSC; //connection to Shared Cache, to reduce synchronized blocks in methods
   /**
    * Most queries here run on this one statement. Under JDBC rules, executing another query on a
    * statement closes the ResultSet it returned before, so each result must be fully read before
    * the next call.
    */
   private Statement m_statSC;
    /**
     * DateTimeFormatter is immutable, so this one static instance serves every timestamp helper
     * below.
     */
    private static DateTimeFormatter formatTS  = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
    // can also use - ZoneId('Europe/London')

    //packages
    public static final String fileSeparator = System.getProperty("file.separator");
    
    /** Full path to EKM4 installation directory. */
    public static String homeDir  ="C:" + fileSeparator + "Program Files"+fileSeparator+"i2emfw";
    
    /**
     * Assigned only by the startServer constructor from homeDir. createDataSource reads it, so
     * every connection, shutdown and restore targets homeDir/db as it was when that constructor
     * ran.
     */
    private static String databaseLoc = null;
    /**
     * Set when startup recovery failed or the daily integrity check fails. While it is true
     * backupDatabase skips the copy, so backup0 keeps the last copy taken from a database that
     * passed its checks.
     */
    private static boolean isErrored = false;
    
    
    /** EKM4 contract number, loaded from webinf or from the licence. */
    public static String contractNumber = "TRIAL";

    //privates
    private static String serverHost   = "localhost";
    /**
     * Must match the port the constructor starts the network server on, which is written there as
     * a literal 1527.
     */
    private static int serverPort      = 1527;
    
    // This is the provider code used during the registration process - stored in cust_code table
    private static String providerCode = "ekm4";
    // provider code will be passed to license server
    
    //publicly used elsewhere...
    public static String licenceServerHost   = "licensing.vendor.example";

    /**
     * Will return true if running under install4j. Can be used in conjunction with {@link com.install4j.api.launcher.Variables#getCompilerVariable(String)}
     * to access variables set at compile time such as sys.installationDir or sys.version.
     */
    public static final boolean runningUnderInstall4j = System.getProperty("install4j.appDir") != null;

    
    /**
     * True only while checkLicence runs. validateLicence then returns the previous m_isValid
     * instead of starting a second check.
     */
    private static boolean m_IsCheckingLicence = false;
    /**
     * Epoch milliseconds at which the last checkLicence started; with the licence age it decides
     * when the next check is due.
     */
    private static long m_lastLicenceCheck = 0L;
    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. It serves both as the recheck
     * interval in validateLicence and as the divisor that turns milliseconds into whole days in
     * checkLicence.
     */
    private static int m_lastLicenceAge = 1000 * 60 * 60 * 24;



    /**
     * Loaded lazily from webinf, then reused until saveLicenceToDb reloads it.
     */
    private static ProxySettings m_proxyConfig = null;
    /**
     * The licence kept by the last checkLicence. It stays null until a check gets past the email
     * and activation key tests, and the feature, device and expiry getters read it.
     */
    private static Licence m_storedLocalLicence = null;
    /**
     * Result of the last completed checkLicence; it is only read through validateLicence.
     */
    private static boolean m_isValid = false;
    /**
     * Set by an INVALID or EXPIRED server response and never cleared here. From then on every
     * validateLicence call returns false without another check.
     */
    private static boolean m_serverDeniedLicence = false;

    
    private static final Logger logger = LoggerFactory.getLogger(LicenceManager.class);
    
    /**
     * Startup path. It optionally starts the network server, connects, and checks the security
     * table and all tables' integrity. When either check fails it restores a backup, and it exits
     * with status 1 if the database still does not answer. It then loads the customer code,
     * licence server host and contract number, upgrades the schema, and records the recovery
     * outcome in mon_log.
     */
    public LicenceManager(boolean startServer){
        
        // Must be set before connect() below, because createDataSource builds every connection
        // from databaseLoc.
        databaseLoc = homeDir+fileSeparator+"db";
        
        boolean containsExpectedTables = false;

        
       if (startServer){
            try {// run DB over the network
                
                // Listens only on localhost, on the same port that createDataSource connects to.
                final NetworkServerControl sc = new NetworkServerControl (InetAddress.getByName("localhost"), 1527);

                logger.info("Starting DB network server");
                // start returns without waiting for the server to accept connections, hence the
                // ping loop that follows.
                sc.start(null);

                // add some waiting to give time for derby to start, up to 20 seconds
                int iTotalWait = 0;
                // 40 tries with a 500 ms sleep before each give the 20-second limit. If every ping
                // fails the loop simply ends, and the connection attempt below decides what
                // happens next.
                while (iTotalWait<40){
                    try {
                        Thread.sleep(500L);
                        sc.ping();
                        logger.info("Derby server started at " +currentLocalTimestamp());
                        break;
                        
                    } catch (InterruptedException e) {
                        // Rethrowing leaves the wait loop. The outer catch logs the interruption
                        // as a start failure and startup carries on.
                        throw e;
                    } catch (Exception e) {
                        logger.info("Waiting for network server");
                    }

                    iTotalWait++;
                }
                
            } catch (Exception e) {
                logger.error("Failed to start DB as network server", e);
            }

        }
        //now connected as server
        try {//check connection and table available, if not then reseting, hopefully will prevent duplicate lines later

            // connect() also assigns m_conSC itself. A null result means no connection could be
            // made, and the empty exception sends control to the restore path.
            m_conSC = connect();
            if (m_conSC == null){
                throw  new Exception();
            }
            
            m_statSC = m_conSC.createStatement();
            try {
                // A missing or unreadable security table is taken as a lost or damaged database.
                m_statSC.execute ("SELECT count(*) FROM security");  
                containsExpectedTables = true;
            } catch (Exception e) {
                logger.warn("Connection made, but with lost/damaged database: {}", e.getMessage());
                throw  new Exception();
            }

        } catch (Exception e) {
            logger.warn("Seems to be lost/damaged database. Trying to restore from backup.");
        }
        
            // Only reached when the security query worked. A failed integrity check clears
            // containsExpectedTables, so the restore step below runs.
            if (containsExpectedTables){
                logger.info("Checking database integrity");
                containsExpectedTables = checkTableIntegrity(m_statSC);
                if (! containsExpectedTables){
                    logger.warn("Database failed integrity checks. Trying to restore from backup.");
                }
            }

            boolean isRestored = false;
            if (! containsExpectedTables){
                // Returns false when no backup folder exists, or when every backup fails its own
                // integrity check or its restore.
                isRestored = restoreFromBackup(); // will leave m_conSC and m_statSC connected
            }
            

        try {//test also, to quit after restore
            // Final gate. If neither the original nor a restored database answers, the process
            // exits with status 1. A null m_statSC after a failed restore throws a
            // NullPointerException and takes the same exit.
            m_statSC.execute ("SELECT count(*) FROM security");
        } catch (Exception e) {
            logger.error("Failed to connect to database after recovery procedures. Exiting.", e);
            exit(1);
        }
        
       //get cust_code
        try {
            ResultSet rsCust;
            // Only the first row is read; with no rows the built-in providerCode stays in effect.
            if ((rsCust = m_statSC.executeQuery("SELECT customer FROM cust_code")).next()) {
                LicenceManager.providerCode = rsCust.getString(1);
            }
        } catch (Exception e) {
            logger.error("Failed to obtain customer code", e);
        } 
        
       //get licence server  url
        try {
            ResultSet rsWeb;
            // Only the first row is read; with no rows the built-in licence server host stays in
            // effect.
            if ((rsWeb = m_statSC.executeQuery("SELECT url FROM web_access")).next()) {
                LicenceManager.licenceServerHost = rsWeb.getString(1);
            }
        } catch (Exception e) {
            logger.error("Failed to obtain licence server URL", e);
        } 

        
       //upgrade database schema if needed
        new DatabaseUpgrader().checkAndUpgrade(m_statSC);
        
        
        // Replaces the TRIAL default with the stored value. With no row it becomes the empty
        // default, which getWebinfParam also writes into webinf.
        contractNumber = getWebinfParam("x_contract_number", "");
        
        if (DEBUG_FLAG){
            logger.info("AC.DEBUG Contract = "+contractNumber);
        }
        
        // The recovery outcome is written to mon_log only here, once the connection is known to
        // work. The isErrored flag set on failure blocks later backups.
        if (! containsExpectedTables){
            if (isRestored){
                logMessage("SU", "NOTICE - Database recovery from backup was performed");
            } else {
                isErrored = true;
                logMessage("SU", "WARNING - DATABASE HAS ERRORS AND RECOVERY FROM BACKUP WAS NOT POSSIBLE!");
            }
        }

    }
    
    /**
     * Opens a separate connection for this instance from databaseLoc, so the startServer
     * constructor must have run first. If connect returns null, createStatement throws and the
     * failure is only logged. m_conSC then stays null until getStatement reconnects.
     */
    public LicenceManager() {
        try {
            
            m_conSC = connect();
            m_statSC = m_conSC.createStatement();
            
            // contractNumber starts as TRIAL and the startServer constructor sets it to a non-null
            // string, so this only reloads it after a caller has set it to null.
            if (contractNumber==null){
                contractNumber = getWebinfParam("x_contract_number", "");
            }
            
        } catch (Exception e) {
            logger.error("Failed to connect to DB",e);
        }
    }
    
    /**
     * Callers use indexes 0 to 3: backup0 holds the latest backup and backup1 to backup3 hold
     * daily archives. Callers look inside each for db/service.properties as the sign that a backup
     * was written.
     */
    private static String backupPath(int i){
        return homeDir + fileSeparator +  "backup" + fileSeparator + "backup"+i;
    }
    
    public static File getBackupDir() {
        return new File(homeDir +fileSeparator+"backup");
    }
    
    public static File getLicenceDir() {
        return new File(homeDir +fileSeparator+"lic");

    }
    
    /**
     * Reflects the last startup recovery or daily integrity check.
     */
    public static boolean isDatabaseErrored(){
        return isErrored;
    }

    /** @return true if all tables pass integrity check */
    private static boolean checkTableIntegrity(Statement stat){
        // Starts true and turns false on any failed table or failed listing.
        boolean pass = true;
        try {
            // Lists every table in every schema, system tables included, by joining sys.systables
            // to sys.sysschemas on schemaid.
            ResultSet rsTables = stat.executeQuery("SELECT schemaname, tablename FROM sys.sysschemas s, sys.systables t WHERE s.schemaid = t.schemaid");
            // All names are collected before any check runs, because executing SYSCS_CHECK_TABLE
            // on the same statement would close rsTables.
            ArrayList<String> tables = new ArrayList<>(100);
            while (rsTables.next()){
                // Each entry is pre-quoted as 'SCHEMA','TABLE', so it fits directly into the
                // SYSCS_CHECK_TABLE argument list.
                tables.add("'"+rsTables.getString(1)+"','"+rsTables.getString(2)+"'");
            }
            if (! tables.isEmpty()){
                for (String table : tables){
                    try {
                        // An inconsistency is raised as an SQLException. The catch marks the
                        // failure, and the loop still checks and logs every remaining table.
                        stat.executeQuery("VALUES SYSCS_UTIL.SYSCS_CHECK_TABLE("+table+")");
                        logger.trace("Integrity check OK for {}",table);
                    } catch (Exception e) {
                        logger.error("Integrity check failure for table {} : {}", table, e.getMessage());
                        pass = false;
                    }
                    
                }
                
            }
        } catch (Exception e) {
            logger.error("Error while checking database table integrity", e);
            // A failure to list the tables counts as a failed check.
            pass=false;
        }
        
        if (pass) logger.info("Database integrity checked OK");

        return pass;
    }
    
    /** 
     * Restores fields m_conSC and m_statSC after trying to reconnect to latest backup
     * while shutting down any existing apache derby connections first.
     * @return success or failure (true/false)
     */
    private boolean restoreFromBackup(){
        // Keys are modification times in reverse order, so iteration starts with the newest
        // backup. Two backups with the same millisecond time share a key, and only the later index
        // in the loop is kept.
        TreeMap<Long, Integer> backups = new TreeMap<>(Comparator.reverseOrder());
        for (int i = 0; i<= 3; i++){
            final String s = backupPath(i);
            try {
                File parent = null;
                // The modification time of service.properties is taken as the time of that backup.
                if ((parent=new File(s, "db/service.properties")).exists()){
                    backups.put(parent.lastModified(), i);
                }
            } catch (Exception e) {
                logger.warn("Error checking file status of backup database {}", s, e);
            }
        }
        
        // With no backup folder there is nothing to try, and the caller leaves the database marked
        // as errored.
        if (backups.isEmpty()){
            logger.warn("Unable to restore database: no backup folders found at {}", homeDir + fileSeparator +  "backup");
            return false;
        }
        
        // Example: backup0 was written today and backup2 yesterday. backup0 is tested first, and
        // backup2 is tried only if backup0 fails its integrity check or its restore.
        for (Map.Entry<Long, Integer> entry : backups.entrySet()){
            int i = entry.getValue();
            long ts = entry.getKey();
            logger.info("Attempting to restore database from {} with timestamp {}", backupPath(i), formatMillis(ts));
        
            if (testBackupIntegrity(i)){
                if (restoreBackup(i)){
                    return true;
                } else {
                    logger.warn("Restore from backup operation failed. Trying next backup.");
                }
            } else {
                logger.warn("Backup database failed integrity check. Trying next backup.");
            }
        }

        logger.error("All available database backups contained errors! Cannot restore database.");
        return false;
    }
    
    /** 
     * @param i backup folder to check, derived from {@link #backupPath(int)}
     * @return true if OK, false if unable to connect or if any table errors detected
     */
    private boolean testBackupIntegrity(int i){
        // restoreFrom can only be used once so create a throwaway connection
        boolean valid = false;
        // The backup is checked as a separate database before any restore, because the restore
        // itself shuts the main database down.
        logger.info("Testing integrity of backup database {}", backupPath(i));
        
        // The db subfolder is the database directory that SYSCS_BACKUP_DATABASE wrote.
        String backupPath = backupPath(i) + fileSeparator + "db";

        try {
            // Opens the backup as a database in its own right, named by its path, through the same
            // network server. The main database is not touched by this check.
            ClientDataSource ds = createDataSource();
            ds.setDatabaseName(backupPath);
            
            // try-with-resources closes the connection and statement before the shutdown in
            // finally runs.
            try (Connection backupConnection = ds.getConnection(); Statement s = backupConnection.createStatement()){
                if (checkTableIntegrity(s)){
                    valid = true;
                }
            } catch (Exception e) {
                logger.warn("Failed to connect to backup database {}", backupPath, e);
            } finally {
                // Stop the BACKUP database 
                ds.setShutdownDatabase("shutdown");
                try {
                    // With the shutdown attribute set, getConnection shuts the backup database
                    // down instead of returning a connection. Derby reports a successful
                    // single-database shutdown by throwing SQLState 08006, so that state is logged
                    // as success.
                    ds.getConnection();
                } catch (SQLException e) {
                    if ("08006".equals(e.getSQLState())){
                        logger.trace("Backup database shut down successfully");
                    } else {
                        logger.debug("Backup database shutdown error {}", e.getMessage());
                    }
                }
            }
            // close derby connection to backup (we will create a new one if restoring later)
        } catch (Exception e) {
            logger.error("Error checking backup database {}", backupPath, e);
        }
        // Only true when the connection opened and every table passed the check.
        return valid;
    }
    
    /** 
     * @param i backup folder to check, derived from {@link #backupPath(int)}
     * @return success or failure
     */
    private boolean restoreBackup(int i){

        // Drops this instance's handles before the main database is shut down, so nothing keeps
        // using the old files.
        closeConnection();
        try {

            //Shut down main database
            logger.info("Shutting down database...");

            ClientDataSource ds = createDataSource();
            
            ds.setShutdownDatabase("shutdown");
            // Same shutdown idiom as in testBackupIntegrity, applied to the main database at
            // databaseLoc.
            ds.getConnection();

        } catch (SQLException e) {
            if ("08006".equals(e.getSQLState())){
                logger.info("Database shut down successfully");
            } else {
                // A "was not found" message means the database was not booted, which needs no
                // shutdown before a restore.
                if (e.getMessage()!=null && e.getMessage().contains("was not found")){
                    logger.info("Database was not started");
                } else{
                    logger.error("Error shutting down database ", e);
                }
            }
        } catch (Exception e) {
            logger.error("Error shutting down database", e);
        }
        
        String backupPath = backupPath(i) + fileSeparator + "db";
        try {
            ClientDataSource ds = createDataSource();
            // utilising restoreFrom method
            ds.setConnectionAttributes("restoreFrom="+backupPath);
            // The restoreFrom attribute makes Derby replace the database at databaseLoc with the
            // copy at backupPath while opening this connection. The new connection and statement
            // therefore point at the restored data.
            m_conSC = ds.getConnection();
            m_statSC = m_conSC.createStatement();
            
            logger.info("Successfully restored database from backup.");
            
        } catch (Exception e) {
            logger.error("Failed to restore backup from {}", backupPath, e);
            // Nulling both fields makes this return false. If no later backup succeeds, the
            // constructor's final check then exits.
            m_conSC = null;
            m_statSC = null;
        }     
        
        // Success is judged only by having obtained a connection.
        if (m_conSC!=null){
            
            return true;
        }

        return false;
    }

    
    
    private static DateTimeFormatter formatMinute  = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm");
    private static DateTimeFormatter formatDate    = DateTimeFormatter.ofPattern("uuuu-MM-dd");
    
    /**
     * Formats a time in milliseconds using the pattern "uuuu-MM-dd HH:mm:ss" using
     * the local system timezone.
     */
    public static String formatMillis(long millis){
        // Uses the JVM default zone, so the same millis print differently on machines in different
        // zones.
        return formatTS.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }
    
    /**
     * Formats a <code>Date</code> using the pattern "uuuu-MM-dd HH:mm:ss" using
     * the local system timezone.
     */
    public static String formatDate(Date date){
        // Reads the instant from the Date and converts it with the JVM default zone.
        return formatTS.format(LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()));
    }
    
    /**
     * Formats a <code>Calendar</code> using the pattern "uuuu-MM-dd HH:mm:ss" using
     * the calendar's timezone.
     */
    public static String formatCalendar(GregorianCalendar cal){
        // Keeps the calendar's own zone rather than the JVM default.
        return formatTS.format(cal.toZonedDateTime());
    }
    
    
    /**
     * Formats a <code>Timestamp</code> using the pattern "uuuu-MM-dd HH:mm:ss" using
     * the local system timezone.
     */
    public static String formatTimestamp(Timestamp theDate){
        // toLocalDateTime reads the timestamp's fields as local date and time, so no zone
        // conversion happens here.
        return formatTS.format(theDate.toLocalDateTime());
    }
    
    /**
     * Formats a <code>LocalDateTime</code> using the pattern "uuuu-MM-dd HH:mm:ss".
     */
    public static String formatDateTime(LocalDateTime dt){
        return formatTS.format(dt);
    }    
    
    
    /**
     * Provides local system date and time formatted as "uuuu-MM-dd HH:mm:ss".
     */
    public static String currentTimestamp(){ return formatTS.format(LocalDateTime.now());}
    
    /**
     * Provides current UTC date and time formatted as "uuuu-MM-dd HH:mm:ss".
     */
    public static String currentUtcTimestamp(){ return formatTS.format(LocalDateTime.now(Clock.systemUTC()));}
    
    /**
     * Provides current local system date and time formatted as "uuuu-MM-dd HH:mm:ss".
     */
    public static String currentLocalTimestamp(){  return formatTS.format(LocalDateTime.now());}
    
    /**
     * Provides an easy-read duration in calendar days, hours and minutes.
     */
    public static String formatDaysHoursMinutes(long durationMs){
        // Builds the text from largest to smallest unit and always ends with minutes; seconds and
        // milliseconds are dropped.
        Duration duration = Duration.ofMillis(durationMs);
        StringBuilder sb = new StringBuilder();
        long days;
        int hours;
        int mins;
        // Days appear only when nonzero.
        if ((days = duration.toDays())!=0){
            sb.append(days).append(" day").append(days==1?"":"s");
        }
        // Hours appear when nonzero or after a day count, so 1 day and 5 minutes still prints "0
        // hours" between them.
        if ((hours = duration.toHoursPart())!=0 || sb.length()>0){
            sb.append(sb.length()>0?" ":"").append(hours).append(" hour").append(hours==1?"":"s");
        }
        // Minutes always appear. Example: 90,061,000 ms is 1 day, 1 hour, 1 minute and 1 second,
        // printed as "1 day 1 hour 1 minute". 0 ms prints "0 minutes".
        sb.append(sb.length()>0?" ":"").append((mins = duration.toMinutesPart())).append(" minute").append(mins==1?"":"s");
        
        return sb.toString();
    }
    
        /**
     * Provides an easy-read duration in hours, minutes and seconds.
     */
    public static String formatHoursMinutesSeconds(long durationMs){
        Duration duration = Duration.ofMillis(durationMs);
        StringBuilder sb = new StringBuilder();
        long hours;
        int mins;
        int secs;
        // toHours gives total hours, so days roll into hours. 90,061,000 ms prints "25 hours 1
        // minute 1 second".
        if ((hours = duration.toHours())!=0){
            sb.append(hours).append(" hour").append(hours==1?"":"s");
        }
        // Minutes appear when nonzero or after an hour count, so 2 hours and 5 seconds still
        // prints "0 minutes".
        if ((mins = duration.toMinutesPart())!=0 || sb.length()>0){
            sb.append(sb.length()>0?" ":"").append(mins).append(" minute").append(mins==1?"":"s");
        }
        // Seconds always appear, so 0 ms prints "0 seconds"; milliseconds are dropped.
        sb.append(sb.length()>0?" ":"").append((secs = duration.toSecondsPart())).append(" second").append(secs==1?"":"s");
        
        return sb.toString();
    }
    
    
    /** Tests for a particular monitor feature flag in the current {@link Licence}. */
    public static boolean hasFeature(char monitorFlag) {
        // Always false until a licence check has stored a licence.
        if (m_storedLocalLicence != null) {
            return m_storedLocalLicence.hasMonitorFlag(monitorFlag);
        }
        return false;
    }
    
    

    public static CommandResult getAccountCode() {
        logger.debug("getAccountCode - storedLocalLicence=" + m_storedLocalLicence);
        // The key comes from the licence cached by the last checkLicence. Before the first check,
        // or when that licence has no key, the failure result is returned.
        if (m_storedLocalLicence != null && m_storedLocalLicence.hasActivationKey()) {
            return new CommandResult(true, m_storedLocalLicence.getActivationKey());
        }
        logger.error("getAccountCode - storedLocalLicence=" + m_storedLocalLicence);
        return new CommandResult(false, "Account code not loaded from DB");
    }
    
    /**
     * Returns the instance connection as it stands, which may be null or closed; only getStatement
     * reconnects.
     */
    public final Connection getConnection2() {
        return m_conSC;
    }
    
    
    /** 
     * Create a new Entry in <code>mon_log</code>
     * @param sc Source - typically the service or command name
     * @param msg message text, limited to 250 characters. <code>null</code> is ignored
     * */
    public final void logMessage(String sc, String msg) {
        // A null message is dropped before anything is logged or written.
        if (msg==null){
            return;
        }
        if (sc==null){
            sc="?";
        }
        logger.info("logMessage: " + sc + " - " + msg);
        // Only the stored copy is cut to its first 250 characters; the log line above keeps the
        // full text.
        if (msg.length() > 250) {
            msg = msg.substring(0, 250);
        }
        String isql;
        try {
            // Source and message are bound as parameters, while the local-time timestamp from
            // currentTimestamp is embedded as a literal.
            isql = "INSERT INTO mon_log(mod_name,comment,updated)VALUES(?,?,'" + currentTimestamp() + "')";
            // getStatement may reconnect first. If it returns null, the NullPointerException is
            // caught below like any insert error, so logMessage does not pass exceptions to its
            // caller.
            try (PreparedStatement ps = getStatement().getConnection().prepareStatement(isql)) {
                ps.setString(1, sc);
                ps.setString(2, msg);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            logger.error("Failed to insert message into mon_log: " + sc + ',' + msg,e);
        }
    }
    
    
    /**
     * Backs up the database to backup0. On the first backup of a new day, also archives
     * the database to a missing or the oldest of backup1 to backup3.
     */
    public final void backupDatabase (){ 
        // A database that failed its checks is not copied, so backup0 keeps the last copy taken
        // while the checks passed.
        if (isErrored){
            logMessage("SU", "NOTICE - Skipping backup of errored database");
        } else {
            final String backupPath = backupPath(0);
            // Modification time of the previous backup0, or 0 when there is none; it is used to
            // spot the first backup of a new day.
            long oldTimestamp = 0;
            try {
                File f ;
                if ((f=new File(backupPath, "db/service.properties")).exists()){
                    oldTimestamp = f.lastModified();
                }

            } catch (Exception e) {}

            CallableStatement backupStatement = null;
            try {
                // This one prepared call is reused below for the archive copy, with a different
                // target folder.
                backupStatement = m_conSC.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");

                backupStatement.setString(1, backupPath);

                backupStatement.execute();
                logMessage("SU", "Backed up database to " + backupPath);
                GregorianCalendar now = new GregorianCalendar();
                GregorianCalendar last = new GregorianCalendar();
                last.setTimeInMillis(oldTimestamp);
                // Compares year and day of year in the default zone. With no earlier backup
                // oldTimestamp is 0, whose year differs from the current one, so the very first
                // backup is archived too.
                if (now.get(Calendar.DAY_OF_YEAR)!=last.get(Calendar.DAY_OF_YEAR) || now.get(Calendar.YEAR)!=last.get(Calendar.YEAR)){                
                    int oldIndex = -1;
                    long oldest = 0;
                    // Picks the first slot with no backup, or else the slot whose
                    // service.properties is oldest. Example: backup1 exists and backup2 is
                    // missing, so backup2 is chosen; with all three present the oldest is
                    // overwritten.
                    for (int i = 1; i<= 3; i++){
                        final String s = backupPath(i);

                        try {
                            File parent = null;
                            if ((parent=new File(s, "db/service.properties")).exists()){
                                if (parent.lastModified()<oldest || oldest==0){
                                    oldest = parent.lastModified();
                                    oldIndex = i;
                                }
                            } else {
                                oldIndex = i;
                                break;
                            }
                        } catch (Exception e) {
                            logger.warn("Error checking modification time of backup database {}", s, e);
                        }
                    }
                    // oldIndex stays -1 only when every slot check threw, and then no archive is
                    // written.
                    if (oldIndex>0){
                        final String s = backupPath(oldIndex);
                        try {
                            backupStatement.setString(1, s);
                            backupStatement.execute();
                            logMessage("SU", "Archived database to " + s);
                        } catch (Exception e) {
                            logger.error("Failed to write database archive to {}", s, e);
                        }                        
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to backup database to {}", backupPath, e);
            } finally {
                try {
                    backupStatement.close();
                } catch (Exception e) {}
            }
        }

        try {
            // Disk space of the backup folder is reported even when the backup itself was skipped.
            File d = new File(homeDir+fileSeparator+"backup");
            logMessage("SU", "Available disk space "+XmlUtil.formatBytes(d.getUsableSpace())+" of "+XmlUtil.formatBytes(d.getTotalSpace()));
        } catch (Exception e) {}

    }
    
    /** Checks database integrity, backs up if OK and purges old mon_log entries */
    public final void runDailyBackup() {
        // Runs on the shared m_statSC, so this instance must be connected. A passing check clears
        // isErrored and allows backups again.
        if (checkTableIntegrity(m_statSC)){
            isErrored = false;
            backupDatabase();
        } else {
            isErrored = true;
            logMessage("SU", "WARNING - Database has errors. Skipping daily backup.");
        }
        
        try {
            // The query reads a single value before the next statement runs on m_statSC, which
            // would close this result.
            ResultSet rset = m_statSC.executeQuery("SELECT max(row_id) FROM mon_log");
            int i = 0;
            // Keeps about the newest 5000 row ids: with a maximum row_id of 12000, rows below 7000
            // are deleted. On an empty table max is SQL NULL, getInt returns 0, and the bound of
            // -5000 deletes nothing.
            if (rset.next()) i = rset.getInt(1) - 5000;
            int rowsDeleted;
            if ((rowsDeleted=m_statSC.executeUpdate("DELETE FROM mon_log WHERE row_id < "+i))>0){
                logger.info("Daily database backup - purged "+rowsDeleted+" old log entries");
            }
        } catch (Exception e) {
            logger.error("Error deleting old mon_log entries", e);
        }
        
        
    }
    
    
    /**
     * Gets the Alert Handling configured for a specific Email Output ID (<code>eoid</code>) and Alert Class,  
     * @param eoid
     * @param alertclass
     * @return specific handling if configured, alternatively will return default handling 
     */
    public final int getAlertHandling(int eoid, int alertclass) {
        // The query fetches the rows for this eoid and for eoid 0. ORDER BY eoid DESC puts the
        // specific row first, so with rows for 0 and 7 a call with eoid 7 returns the handling
        // stored for 7.
        try {
            //use eoid=0 if it's not specifically assigned :)
            ResultSet rset = m_statSC.executeQuery("SELECT handling,eoid FROM alert_map WHERE eoid IN (0," + eoid + ") AND alertclass = " + alertclass+" ORDER BY eoid DESC");
            // With no matching row, or on any error, handling 1 is returned.
            int ret = 1; // default
            if (rset.next()) {
                ret = rset.getInt(1);
            }
            return ret;
        } catch (Exception e) {
            logger.error("getAlertHandling",e);
            return 1;
        }
    }
    

    /**
     *
     * @param Fname field name to return, <code>webinf.field_name</code> value
     * @param Fdefault Default value to return and automatically add to field to webinf if not found
     * @return the stored value, or the default if not found
     */
    public final String getWebinfParam(String Fname, String Fdefault) {
        // field_name is matched with LIKE, so % or _ in Fname act as wildcards and the first
        // matching row wins. A missing row, a NULL value and a query error all fall through to the
        // default.
        try (PreparedStatement ps = prepareWebinfSelect(Fname); ResultSet rset = ps.executeQuery()) {

            if (rset.next()) {
                 if (rset.getString(1) != null) {
 
                    return rset.getString(1);
                }
            }
        } catch (Exception e) {
            
        }
        // A null default is returned without writing anything. A non-null default is written back,
        // which also happens when the lookup failed with an error.
        if (Fdefault != null) {
            //insert default into webinf
            setWebinfParam(Fname, Fdefault);
        }
        return Fdefault;
    }
    
       
    private PreparedStatement prepareWebinfSelect(String Fname) throws SQLException {
        // The caller owns the returned statement and must close it; every caller here uses
        // try-with-resources.
        PreparedStatement ps = m_statSC.getConnection().prepareStatement("SELECT field_value FROM webinf where field_name LIKE ?");
        ps.setString(1, Fname);
        return ps;
    }

    public final int getWebinfInt(String Fname, int Fdefault) {
        // A stored value that is not an integer throws NumberFormatException and lands in the
        // catch. The default is then returned and written over the bad value.
        try (PreparedStatement ps = prepareWebinfSelect(Fname); ResultSet rset = ps.executeQuery()) {

            if (rset.next()) {
                     if (rset.getString(1) != null) {                 
                    return Integer.parseInt(rset.getString(1));
                }
            }
        } catch (Exception e) {
        }
        // The default is written back as decimal text whenever no usable value was read.
        setWebinfParam(Fname, "" + Fdefault);
        return Fdefault;
    }

    
    
        public final boolean getWebinfBoolean(String Fname, boolean Fdefault) {
        // Only a value that starts with uppercase Y is true, and any other non-empty value is
        // false. An empty value, a NULL value or a missing row falls through to the default, which
        // is then stored as Y or N.
        try (PreparedStatement ps = prepareWebinfSelect(Fname); ResultSet rset = ps.executeQuery()) {

            if (rset.next()) {
                     if (rset.getString(1) != null) {           
                         if (rset.getString(1).length()>0){
                            if (rset.getString(1).charAt(0)=='Y') return true;
                            else return false;
                         }
                }
            }
        } catch (Exception e) {
        }
        setWebinfParam(Fname, Fdefault ? "Y" : "N");
        return Fdefault;
    }
    
    
    public final boolean setWebinfParam(String Fname, String Fvalue) {
        // A null value is refused without touching the table.
        if (Fvalue == null) {
            return false;
        }
        int n = 0;
        try{
            boolean exists;
            // Uses the same LIKE lookup as the getters to decide between update and insert.
            try (PreparedStatement select = prepareWebinfSelect(Fname); ResultSet rset = select.executeQuery()) {
                exists = rset.next();
            }
            // Both statements bind the value first and the name second, so one parameter order
            // serves both. An UPDATE whose LIKE pattern matches several rows changes all of them.
            String sql = exists
                    ? "UPDATE webinf SET field_value = ? WHERE field_name LIKE ?"
                    : "INSERT INTO webinf (field_value,field_name)VALUES(?,?)";
            try (PreparedStatement ps = m_statSC.getConnection().prepareStatement(sql)) {
                ps.setString(1, Fvalue);
                ps.setString(2, Fname);
                n = ps.executeUpdate();
            }
        } catch (Exception e) {
            logger.error("Failed to set webinf parameter "+Fname+"="+Fvalue, e);
        }
        
        // True only when at least one row was changed or inserted.
        if (n > 0) {
            return true;
        } else {
            return false;
        }
    }
    

    public final boolean setWebinfInt(String Fname, int Fint) { 
        return setWebinfParam(Fname, Integer.toString(Fint));
    }
    
    public final boolean setWebinfBoolean(String Fname, boolean Fboolean) {
        return setWebinfParam(Fname, Fboolean ? "Y" : "N");
    }

    public final boolean deleteWebinfParam(String Fname) {
        int n = 0;
        // Matches field_name exactly with =, unlike the LIKE lookups above. A name with no row
        // gives false.
        try (PreparedStatement ps = m_statSC.getConnection().prepareStatement("DELETE FROM webinf WHERE field_name = ?")) {
            ps.setString(1, Fname);
            n = ps.executeUpdate();
        } catch (Exception e) {
            logger.error("Failed to delete webinf parameter {}", Fname, e);
        }
        
        if (n > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 
     * @return true if the actual number of devices equals or exceeds allowed by licence
     */
    public final boolean isDeviceLimitReached() {
        try {
            // With no licence loaded the limit is 0, so any device count, including 0, counts as
            // reached. Any error also counts as reached.
            int deviceLimit = getDeviceLimit();
            // Counts every row of device_list, which differs from the active monitor count used by
            // getRemainingDevices.
            ResultSet rs = m_statSC.executeQuery("SELECT count(*) FROM device_list");
            if (!rs.next()) {
                return false;
            }
            if (deviceLimit <= rs.getInt(1)) {
                return true;
            } else {
                return false;
            }



        } catch (Exception e) {
            logger.error("deviceLimitReached", e);
            return true;
        }
    }

    private int getActiveMonitorCount() {

        try {
            // Counts monitors whose level is not X and that are contactable. The same count is
            // sent to the licence server as the usage figure.
            ResultSet rs = m_statSC.executeQuery("SELECT count(*) FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'Y'");
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception e) {
            logger.error("getActive", e);
            return 0;
        }
    }

    /**
     *
     * @return number of devices remaining before licence limit reached
     */
    public final int getRemainingDevices() {
        try {
            // Example: a limit of 50 with 47 active monitors gives 3, and with 60 active gives 0,
            // because negative results are clamped.
            int devlimit = getDeviceLimit();
            int remDevices = devlimit - getActiveMonitorCount();
            if (remDevices > 0) {
                return remDevices;
            } else {
                return 0;
            }
        } catch (Exception e) {//instead of returning garbage, limit reached
            logger.error("getRemaining", e);
            return 0;
        }
    }
    
    public final void closeConnection(){
        // The statement is closed first, then the connection. Errors are ignored, and both fields
        // end null so getStatement reconnects next time.
        try{m_statSC.close();}catch(Exception e){}
        m_statSC = null;
        try{m_conSC.close();}catch(Exception e){}
        m_conSC = null;
    }
    
    /** Returns a usable statement, reconnecting if needed; null if that fails. */
    public final Statement getStatement(){
        try{
            // isValid(10) waits up to 10 seconds for the server to answer before the connection
            // counts as broken.
            if (m_conSC==null || (! m_conSC.isValid(10))){
                if (m_conSC!=null){
                    // if we get here, we've probably got an underlying IOException so
                    // close the connection to ensure we reconnect next time
                    try {
                        m_conSC.close();                 
                    } catch (Exception e) {}  
                }
                m_conSC = connect();
                m_statSC = m_conSC.createStatement();
            }
        } catch (Exception e) {     
            // Second attempt after any failure in the first block, including a null from connect.
            // If this also fails, null is returned.
            try {//reconnect
                    m_conSC = connect();
                    m_statSC = m_conSC.createStatement();
            } catch (Exception e1) {return null;}
        }
        
        try {
            // Recreates the statement if the connection was kept but the statement was closed.
            if (m_statSC==null || m_statSC.isClosed()) {
                    m_statSC = m_conSC.createStatement();
            }          
        } catch (Exception e) {
            return null;
        }
        return m_statSC;
    }
    
    
    
    /** 
     * Connects m_conSC to Shared Cache
     */
    private Connection connect() {
        try {
            // Assigns m_conSC as a side effect as well as returning it. A failed connection leaves
            // m_conSC null.
            m_conSC = createDataSource().getConnection();
        } catch (Exception e) {
            logger.error("Failed to connect to networked DB", e);
            m_conSC = null;
        }
        return m_conSC;
    }

     private static ClientDataSource createDataSource() {
        // A new data source on every call, pointing at databaseLoc on serverHost:serverPort.
        // Callers then set shutdown, restore or another database name on their own copy.
        ClientDataSource dataSource = new ClientDataSource40();
        dataSource.setDatabaseName(databaseLoc);
        dataSource.setUser("EMBEDDED");
        dataSource.setPassword("DB_PASSWORD_PLACEHOLDER");
        dataSource.setServerName(serverHost);
        dataSource.setPortNumber(serverPort);        
        return dataSource;
    }


    public static void setProviderCode(String provCode) {
        // Used as the provider in every later licence request and sent to the portal as a
        // contract_config value.
        providerCode = provCode;
    }

    /**
     * @return running {@link WatchThread} instance, or <code>null</code> if not available.
     */
    public static  WatchThread getPortalClient(){
        // Exposes the static field, which other code assigns directly.
        return portalClient;
    }
    
    /** 
     * Calls {@link #validateLicence(boolean)} and calls {@link System#exit(int)} with
     * status code of 0 if the licence has expired or has been invalidated.
     * @param force - force a server check */
    public final void checkLicenceOrExit(boolean force){
        // Status 0 is used for a licence failure, unlike the status 1 exit for an unusable
        // database.
        if (!validateLicence(force)){
            logMessage("SU", "Licence expired or invalidated. Exiting.");
            System.err.println(currentLocalTimestamp() + " Licence expired or invalidated. Exiting.");
            exit(0);
        }
    }
    
    /** Checks if a valid licence is loaded, returning true if the licence is present and has not expired.
     * @return true if a valid licence is loaded.
     */
    public final boolean isLicenceValid() {
        // Never forces a file install; it may still start a daily check with the server.
        return validateLicence(false);
    }

    private boolean validateLicence( boolean force) {
        // A server denial is final for the life of the process.
        if (m_serverDeniedLicence) {
            logger.info("isLicenceValid - have received a negative licence server response.");
            return false;
        }
        // While a check is running, the previous result is returned. During the very first check
        // that result is false, because no licence is cached yet.
        if (m_IsCheckingLicence) {
            if (m_storedLocalLicence == null) {// avoid certain crashes - licence not yet exists
                logger.error("isLicenceValid - Trying to check licence before startup check has been completed.");
            }
            return m_isValid;
        }
        // Recheck licence once a day, or if no licence is loaded yet
        if (m_storedLocalLicence == null || (System.currentTimeMillis() > m_lastLicenceCheck + m_lastLicenceAge)) {
            logger.info("Checking licence at " + LicenceManager.currentLocalTimestamp());
            checkLicence(force);
        }
        return m_isValid;
    }
    
    /**
     * Loads the licence definition from the database and validates it with the licence server.
     * @param forceServerCall also try to install a licence file before contacting the licence server
     * @return true if the licence is valid
     */
    private boolean checkLicence(boolean forceServerCall) {
        boolean result = false;
        // The in-progress flag and timestamp are set before any work, so the one-day interval
        // counts from the start of this check. Each early return below clears the flag again.
        m_IsCheckingLicence = true;
        m_lastLicenceCheck = System.currentTimeMillis();
        long start = System.currentTimeMillis();

        String emailContact;
        // The admin row must hold a valid email. With a null default, getWebinfParam does not
        // create the row. Without an email the check ends invalid and no licence is cached, so the
        // next validation tries again.
        if (!LicenceUtils.isValidEmail(emailContact = getWebinfParam("admin", null))) {
            logMessage("SU", " There is no contact email address, cannot continue");
            m_isValid = false;
            m_IsCheckingLicence = false;
            return false;
        }
        Licence dbLicence = new Licence(); // we will always have some kind of licence describing what system should do (even trial)
        try {
            // A loading error leaves the empty Licence from above in place, which then fails the
            // activation key test below.
            Licence localDbLicence = Licence.loadFromDatabase(m_statSC);
            logMessage("SU", "Licence loaded from DB");

            dbLicence = localDbLicence;
        } catch (SQLException | LicenceException e) {
            logger.warn("Error loading licence from DB", e);
        }
        
        if (!dbLicence.hasActivationKey()) {
            logMessage("SU", "There is no valid activation key, cannot continue");
            m_isValid = false;
            m_IsCheckingLicence = false;
            return false;
        }
        
        // save the activation key, this is the only part of the licence that remains static
        String activationKey = dbLicence.getActivationKey();

        // load licence file if 'forced'
        if (forceServerCall) {
            // A licence file on disk replaces the database licence but keeps the database
            // activation key.
            Licence fileLicence = loadLicenceFile();
            if (fileLicence != null) {
                dbLicence = fileLicence;
                dbLicence.setActivationKey(activationKey);
            }
        }
                
        try {
            
            String contactEmail = emailContact;

            Licence licence = dbLicence;

            // serverLicence starts as the local licence, so every response except LICENCE_ISSUED
            // keeps it.
            Licence serverLicence = licence;
           
            HttpSettings h = new HttpSettings();
            h.setHost(licenceServerHost);
            h.setUsername("evaluser");
            h.setPassword("LICENCE_SERVER_PASSWORD_PLACEHOLDER");

            // Proxy settings are read from webinf once and reused until saveLicenceToDb reloads
            // them.
            if (m_proxyConfig == null) {
                m_proxyConfig = loadProxyConfig();
            }

            h.setProxy(m_proxyConfig);
            LicenceRequest licRequest = new LicenceRequest(); // reuse
            licRequest.setKeyAndType(licence.getActivationKey(), LicenceType.TYPE_ONE);
            licRequest.setProvider(providerCode);
            licRequest.setEmail(contactEmail);
            licRequest.setVersion(DatabaseUpgrader.getCurrentVersion().toString());
            // The request carries the activation key, provider code, admin email, schema version
            // and active monitor count.
            licRequest.setCount(getActiveMonitorCount());


                    if (DEBUG_FLAG){
                        logger.info("AC.DEBUG - Contacting licence server: "+ licenceServerHost + " "+licRequest);
                } 
            logMessage("SU", "Contacting licence server "+licenceServerHost+", using provider code: " + providerCode);

            // Any exception from here on skips the response handling, and the licence loaded above
            // goes on to the expiry checks.
            LicenceServerResponse licenceServerResponse = LicenceChecker.checkLicence(h, licRequest);
            
            int responseType = licenceServerResponse.getResponseType();

            switch (responseType) {
                case LicenceStatus.LICENCE_ISSUED: {
                    // set responseDetails as new licence and send new licence to server
                    logMessage("SU", "Licence server responded - licence details updated");
                    serverLicence = licenceServerResponse.getResponseDetails();
                    
                    boolean saveSuccess = true;
                    // A licence is written only when it differs from the local one. An identical
                    // licence counts as saved, so the update notice and portal details are still
                    // sent.
                    if (!serverLicence.isIdenticalTo(licence)) {
                        saveSuccess = saveLicenceToDb(serverLicence);
                    }
                    if (saveSuccess){
                        LicenceServerResponse licenceUpdateResponse = LicenceChecker.sendLicenceUpdate(h, licRequest);
                        logger.info("LicenceUpdated notification sent to licence server - response=" + licenceUpdateResponse.getResponseMessage());
                        sendPortalDetails(serverLicence);
                    }

                    break;
                }
                case LicenceStatus.CONTINUE: {
                    logMessage("SU", "Licence server responded - licence OK");
                    
                    break;
                }
                case LicenceStatus.INVALID: {
                    logMessage("SU", "Licence server responded - licence invalid - " + licenceServerResponse.getContent());
                    // INVALID and EXPIRED both end the stored licence now and set the permanent
                    // denial flag, so every later validateLicence call returns false.
                    recordLicenceExpiry(licence);
                    m_serverDeniedLicence = true;
                    break;
                }
                case LicenceStatus.EXPIRED: {
                    logMessage("SU", "Licence server responded - licence has expired");
                    recordLicenceExpiry(licence);
                    m_serverDeniedLicence = true;
                    break;
                }
                case LicenceStatus.KEY_ONLY: {
                    // KEY_ONLY, UNEXPECTED_RESPONSE, DEFAULT and SERVER_ERROR only log; the local
                    // licence is kept and judged by the checks below.
                    logger.info(licenceServerResponse.getContent());
                    logMessage("SU", "Unexpected TRIAL response from licence server.");
                    break;
                }
                case LicenceStatus.UNEXPECTED_RESPONSE: {
                    logger.info(licenceServerResponse.getContent());

                    logMessage("SU", "Unexpected 200 response from licence server.");
                    break;
                }
                case LicenceStatus.DEFAULT:
                case LicenceStatus.SERVER_ERROR: {
                    logger.info("Response="+licenceServerResponse.getStatusCode() + " " + licenceServerResponse.getResponseMessage()+"\n"+licenceServerResponse.getContent());
                    logMessage("SU", "No response from licence server.");
                    break;
                }

                default: {
                    logger.error("Unhandled value of LicenceServerResponse response type: " + responseType);
                }
            }
            // The activation key is put back onto whichever licence is kept, since it is the one
            // part taken from the database.
            if (serverLicence != null) {
                dbLicence = serverLicence;
                dbLicence.setActivationKey(activationKey);
            }
        } catch (Exception e) {
            logger.warn("Error loading licence from Server", e);
        }
        
        try {
            // An expired licence leaves result false. Otherwise the days left are (expiry − now) /
            // 86,400,000, truncated: 36 hours left logs 1 day. The result is true only when both
            // the licence key and the expiry key check out.
            if (dbLicence.isExpired()) {
                logMessage("SU", "Licence expired on" + " " + dbLicence.getFormattedExpiryDate());
            } else {
                final GregorianCalendar now = new GregorianCalendar();
                long daysRemaining = (dbLicence.getExpiryDate().getTime() - now.getTimeInMillis()) / m_lastLicenceAge;
                logMessage("SU", "Licence expires in " + daysRemaining + " days");
                if (dbLicence.isLicenceKeyValid()) {
                    if (dbLicence.isExpiryKeyValid()) {
                        result = true;
                    } else {
                        logMessage("SU", "Licence invalidated - expiry key mismatch.");
                    }
                } else {
                    logMessage("SU", "Licence invalidated - licence key mismatch.");
                }
            }
            
        } catch (Exception e) {
            logger.warn("Error checking licence expiry and validity", e);
        }
        // The cached licence, the result and the in-progress flag are updated together at the end.
        // After an exception, result stays false.
        m_storedLocalLicence = dbLicence;
        m_isValid = result;
        m_IsCheckingLicence = false;

        long finish = System.currentTimeMillis();
        long duration = finish - start;
        logger.trace("checkLicence took " + duration + " ms");
        return result;
    }
    
    private Licence loadLicenceFile() {
        Licence licence = null;
        //check for file
        File licenceFile = new File(homeDir + fileSeparator + "lic" + fileSeparator + "licence.lic");
        // Looks for licence.lic in the lic folder first, then for a file named licence with no
        // extension.
        if (!licenceFile.exists()) {
            licenceFile = new File(homeDir + fileSeparator + "lic" + fileSeparator + "licence");
        }
        
        if (licenceFile.exists()) {
            try {
                Licence fileLicence = Licence.load(licenceFile);
                
                // try to save into database                   
                boolean saveSuccess = saveLicenceToDb(fileLicence);
                // Only a licence that was saved to the database is archived and used. A file that
                // fails to load or save gives null, and the database licence stays in effect.
                if (saveSuccess) {//move the file so it is not installed again
                    
                    try {
                        
                        String filePath = licenceFile.getParent();
                        
                        File archiveDir = new File(filePath + fileSeparator + "archive");
                        if (!archiveDir.exists()) {
                            archiveDir.mkdir();
                        }
                        if (archiveDir.exists()) {
                            // The archive name has minute resolution. Files.move without a replace
                            // option fails when that name already exists, and the catch then
                            // leaves the file in place while the licence is still used.
                            String s = DateTimeFormatter.ofPattern("uuuu-MM-dd HH-mm").format(LocalDateTime.now());

                            File archivedLicenceFile = new File(archiveDir + fileSeparator + "licence_"+s+".lic");
                            Files.move(licenceFile.toPath(), archivedLicenceFile.toPath());
                                                    
                            logger.debug("licence file has been renamed to " + archivedLicenceFile.getAbsolutePath());
                        }
                        
                        
                    } catch (Exception fileEx) {
                        logger.warn("Could not archive licence file", fileEx);
                    }
                    
                    logMessage("SU", "Licence file successfully installed");

                    licence = fileLicence;

                } else {
                    logMessage("SU", "Not using licence file, need to contact licence server.");
                }
                
            } catch (LicenceException e) {

                logger.warn("Error loading licence file", e);
                logMessage("SU", "Not using licence file, need to contact licence server.");
            }
        }
        
        return licence;
    }

    
    
    private void recordLicenceExpiry(Licence licence) {
        try {
            // An already expired date is kept; an unexpired one is cut to now and saved, so the
            // licence reads as expired from then on.
            if (!licence.isExpired()) {
                licence.setExpiryDate(new Date(System.currentTimeMillis()));
                licence.saveToDatabase(m_statSC);
            }
        } catch (SQLException e) {
            logger.error("Error saving updated licence to DB", e);
        } catch (LicenceException e) {
            logger.error("Error setting licence expiry date", e);
        }
    }

    private boolean saveLicenceToDb(Licence licence) {
        boolean result = false;
        try {
            // After a successful save the contract number takes the licence's account name, and
            // the proxy settings are reloaded from webinf. Only an SQLException gives false.
            licence.saveToDatabase(m_statSC);
            contractNumber = licence.getAccountName();
            m_proxyConfig = loadProxyConfig();
            result = true;
        } catch (SQLException e) {
            logger.warn("Error saving licence to DB", e);
        }
        return result;
    }

    /**
     *
     * @return maximum number of devices supported
     */
    public static int getDeviceLimit() {
        int iMax = 0;
        // 0 until a licence is cached, which makes isDeviceLimitReached report reached.
        if (m_storedLocalLicence != null) {
            iMax = m_storedLocalLicence.getDevicesSupported();
        } else {
            logger.debug("deviceLimitReached - storedLocalLicence==null");
        }
        return iMax;
    }


    public static String getLicenceType() {
        String sType = "";
        // Empty string until a licence is cached.
        if (m_storedLocalLicence != null) {
            sType = m_storedLocalLicence.getMonitor();
        } else {
            logger.debug("getLicenceRunPermissions - storedLocalLicence==null");
        }
        return sType;
    }

    
    public static String getLicenceExpiry() {
        // UNKNOWN until a licence is cached.
        String sExpiry = "UNKNOWN";
        if (m_storedLocalLicence != null) {
            sExpiry = m_storedLocalLicence.getFormattedExpiryDate();
        } else {
            logger.debug("getLicenceRunPermissions - storedLocalLicence==null");
        }
        return sExpiry;
    }

    private ProxySettings loadProxyConfig() {
        // Defaults give DIRECT with port 8080 and no host or credentials.
        Proxy.Type type = Proxy.Type.DIRECT;
        String host = null;
        int port = 8080;
        String username = null;
        String password = null;
        
        try {

            host = getWebinfParam("x!host", null);
            // With no x!host value, the result is a DIRECT setting with a null host and port 8080.
            if (host != null && host.length() > 0) {

                // Reading the port also writes 8080 to x!port when the row is missing.
                port = getWebinfInt("x!port", 8080);
                char proxyType;
                try {
                    // toUpperCase lets a lowercase h work too. A missing or empty value throws and
                    // is mapped to '-', which leaves DIRECT.
                    proxyType = getWebinfParam("x!h_proxyType", null).toUpperCase().charAt(0);
                } catch (Exception e) {
                    proxyType = '-';
                }

                // H gives HTTP, 4 or 5 give SOCKS. Credentials are only read for these types; any
                // other letter keeps DIRECT.
                if (proxyType == 'H' || proxyType == '4' || proxyType == '5') {
                    switch (proxyType) {
                        case 'H':
                            type = Proxy.Type.HTTP;
                            break;
                        case '4':
                        case '5':
                            type = Proxy.Type.SOCKS;
                            break;
                        default:
                            break;
                    }

                    username = getWebinfParam("x!puser", null);
                    password = getWebinfParam("x!ppass", null);
                    // A missing password becomes empty, so a user name alone still yields
                    // credentials.
                    if (password == null) {
                        password = "";
                    }

                    // The log shows the user name but only whether a password is set.
                    logger.info("Using HTTP Proxy type " + type + ", host " + host + ", port " + port + ", user " + username + ", password " + (username != null && username.length() > 0 && password != null & password.length() > 0 ? "(yes)" : "(no)"));
                }
            }

        } catch (Exception e) {
            logger.error("loadProxyConfig", e);
        }

        // Credentials are attached only when a non-blank user name was read.
        if (username == null || username.trim().isEmpty() || password == null) {
            return new ProxySettings(host, port, type);
        }
        return new ProxySettings(host, port, type, username, password.toCharArray());
    }

    /**
     * 
     * @return IP Address of localhost
     */
    public static String getLocalHostAddress(){
        String ipAddress = "unknown";
        try{
            // If the local host name resolves to a 127 address, a TCP connection to the licence
            // server on port 80 is opened just to read which local address the system chose.
            ipAddress = InetAddress.getLocalHost().getHostAddress();
            if (ipAddress.startsWith("127")) { // localhost address
                // attempt other means of discovery
                Socket s = new Socket(licenceServerHost,80);
                ipAddress = s.getLocalAddress().getHostAddress();
                s.close();
            }
        } catch (Exception e) {}
        logger.debug("getLocalHostAddress - "+ipAddress); 
        return ipAddress;
    }

    public final void resendPortalDetails() {
        // Uses the cached licence, which may be null; only contract fields that need a licence are
        // then left out.
        sendPortalDetails(m_storedLocalLicence); 
    }
    
    /**
     * @return Proxy Settings stored locally, refreshed from DB when licence is updated
     */
    public final ProxySettings getProxyConfig() {
        if (m_proxyConfig==null){
            // Lazy load; saveLicenceToDb replaces the cached value whenever a licence is saved.
            m_proxyConfig = loadProxyConfig();
        }
        return m_proxyConfig;
    }
    
    

    private void sendPortalDetails(Licence lic) {
        // Does nothing without a portal client. Otherwise it queues one contracts message, then
        // one contract_config message per info field.
        if (portalClient == null) {
            return;
        }
        try {
            logger.trace("Sending contract details to Portal");
            ArrayList<SqlCondition> fields = new ArrayList<>();
            if (lic != null) {
                // Contract, destination and end date are only sent with a licence; data_provider
                // is always sent.
                fields.add(new SqlCondition("contract", lic.getAccountName(), true));
                fields.add(new SqlCondition("data_dest", lic.getPortal(), false));
                // A midnight time part is appended to the expiry date.
                fields.add(new SqlCondition("contract_end_date", lic.getFormattedExpiryDate()+ " 00:00:00", false));
            }
            fields.add(new SqlCondition("data_provider", "DCA"+ DatabaseUpgrader.getCurrentVersion(), false));
            portalClient.queueBuilderMessage(
                    DbMessageCodec.encodeMessage(true, true, "contracts", fields, true), "Contracts",
                    3);
        } catch (Exception e) {
            logger.error("Error sending contract details to Portal", e);
        }

        
        try {//now send contract_config items
            
            ArrayList<SqlCondition> fields = new ArrayList<>();
            // The contract key uses contractNumber, which saveLicenceToDb sets from the licence's
            // account name.
            fields.add(new SqlCondition("contract", contractNumber, true));
            // The field name and value conditions are changed in place and the same list is sent
            // again for each field. Each sendContractConfig call encodes the list as it stands at
            // that moment.
            SqlCondition fieldNameCondition = new SqlCondition("field_name", "", true); // keep a reference to this instance
            fields.add(fieldNameCondition);
            SqlCondition targetCondition = new SqlCondition("actual_value", "", false); // keep a reference to this instance
            fields.add(targetCondition);
            fields.add(new SqlCondition("last_updated", currentTimestamp(), false));
            
            fieldNameCondition.setValue("info_version");
            targetCondition.setValue(DatabaseUpgrader.getCurrentVersion().toString());
            sendContractConfig(fields);
            
            String host = "unknown";
            try{host = InetAddress.getLocalHost().getHostName();} catch (UnknownHostException e){} 

            fieldNameCondition.setValue("info_host_name");  
            targetCondition.setValue(host);
            sendContractConfig(fields);
            
            fieldNameCondition.setValue("info_host_ip");
            targetCondition.setValue(getLocalHostAddress());       
            sendContractConfig(fields);

            fieldNameCondition.setValue("info_last_reboot");
            // The null default means a missing row sends a null value and adds no row to webinf.
            targetCondition.setValue(getWebinfParam("x_last_reboot_time",null));       
            sendContractConfig(fields);
            
            fieldNameCondition.setValue("info_java_vm");
            String s = System.getProperty("java.vm.name")+" "+System.getProperty("java.version");
            
            targetCondition.setValue(XmlUtil.truncate(s, 100, true));       
            sendContractConfig(fields);

            fieldNameCondition.setValue("info_host_os");
            // The OS version is only added on a Mac.
            String vers = OperatingSystem.isMac() ?   " "+System.getProperty("os.version")
                    : "" ;
            s = System.getProperty("os.name")+vers+" "+System.getProperty("os.arch");
            targetCondition.setValue(XmlUtil.truncate(s, 100, true));       
            sendContractConfig(fields);
           
            fieldNameCondition.setValue("info_timezone");
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            // The time zone id plus its long English name, choosing the daylight or standard name
            // by whether daylight time is in effect now.
            s = tz.getID()+" ("+tz.getDisplayName(tz.inDaylightTime( cal.getTime()), TimeZone.LONG, Locale.ENGLISH)+")";
            targetCondition.setValue(XmlUtil.truncate(s, 100, true));       
            sendContractConfig(fields);
            
            fieldNameCondition.setValue("info_licence_provider_code");
            targetCondition.setValue(providerCode);       
            sendContractConfig(fields);
            
            // Licence type, device limit, expiry date and activation key are only sent with a
            // licence.
            if (lic != null) {
                
                fieldNameCondition.setValue("info_licence_type");
                targetCondition.setValue(lic.getMonitor());       
                sendContractConfig(fields);
                        
                fieldNameCondition.setValue("info_licence_device_limit");
                targetCondition.setValue(Integer.toString(lic.getDevicesSupported()));       
                sendContractConfig(fields);
                
                fieldNameCondition.setValue("info_licence_expiry_date");
                targetCondition.setValue(lic.getFormattedExpiryDate());       
                sendContractConfig(fields);
                
                fieldNameCondition.setValue("info_licence_code");
                targetCondition.setValue(lic.getActivationKey());       
                sendContractConfig(fields);

            }

            if (LicenceManager.runningUnderInstall4j){
                try {
                    // Catching Throwable below also covers errors thrown by the install4j API, so
                    // the EWS status is still sent. Blank media values are skipped.
                    s = Variables.getCompilerVariable("sys.mediaName");

                    if (!TextUtils.isBlank(s)){
                        fieldNameCondition.setValue("info_i4j_media_name");
                        targetCondition.setValue(s);
                        sendContractConfig(fields);
                    }

                    s = Variables.getCompilerVariable("sys.mediaId");

                    if (!TextUtils.isBlank(s)){
                        fieldNameCondition.setValue("info_i4j_media_id");
                        targetCondition.setValue(s);
                        sendContractConfig(fields);
                    }
                } catch (Throwable e) {}
            }

            // X when noewsproxy.txt disables the feature, Y when the component is installed and
            // not disabled, and N otherwise.
            fieldNameCondition.setValue("x_info_ewsproxy_status");
            targetCondition.setValue("N");       
            if (isEwsProxyDisabled()){
                logMessage("SU", "EWS feature disabled by noewsproxy.txt file");
                targetCondition.setValue("X");       
            } else{
                if (isEwsProxyInstalled()){
                    logMessage("SU", "EWS local proxy component is present");
                   targetCondition.setValue("Y");
                }
            }

            sendContractConfig(fields);            
            
        } catch (Exception e) {
            logger.error("Error sending installation details to Portal", e);
        }

    }

    
    /** @return true if the presence of file <code>noewsproxy.txt</code> in the EKM4 home
     * directory is detected. This file acts as a kill-switch for the EWS features.
     */
    public static boolean isEwsProxyDisabled(){
        try {
            // The kill-switch file is looked for directly in homeDir.
            return Files.exists(Path.of(homeDir, "noewsproxy.txt"));
        } catch (Exception e) {
            logger.warn("Error checking if noewsproxy.txt exists", e);
        }
        return false;
    }
    
    private static boolean isEwsProxyInstalled(){
        try {
            // True only under install4j with the component variable TRUE and the jar present. The
            // jar path is relative, so it is resolved against the working directory.
            return runningUnderInstall4j && Boolean.TRUE.equals(Variables.getInstallerVariable("sys.component.ews-proxy-component"))
                    && Files.exists(Path.of("ews-local-proxy/server/EWSLocalProxy.jar"));
        } catch (Exception e) {
            logger.warn("Error checking if EWSLocalProxy is installed", e);
        }
        return false;
    }
    
    /**
     * @return true if {@link #isEwsProxyInstalled()} returns true and
     * {@link #isEwsProxyDisabled()} returns false.
     */
    public static boolean isEwsProxyActive(){
        // noewsproxy.txt overrides an installed component.
        return !isEwsProxyDisabled() && isEwsProxyInstalled();
    }
    
    
    /**
     * Sends updated contract property data to Portal.
     * @param fieldName value for contract_config.field_name 
     * @param value value for contract_config.actual_value
     * @return whether message was queued for sending to Portal
     */    
    public static boolean sendFieldUpdate(String fieldName, String value ){
        // Same four-field contract_config layout as sendPortalDetails, with contract and
        // field_name marked true as in the other calls.
        ArrayList<SqlCondition> fields = new ArrayList<>();
        fields.add(new SqlCondition("contract", contractNumber, true));
        fields.add(new SqlCondition("field_name", fieldName, true));
        fields.add(new SqlCondition("actual_value", value, false));
        fields.add(new SqlCondition("last_updated", currentTimestamp(), false));
        return sendContractConfig(fields);
    }    
    
    private static boolean sendContractConfig(ArrayList<SqlCondition> list){
        if (portalClient != null) {            
           // Passes on the queue's result; without a portal client nothing is encoded and false is
           // returned.
           return portalClient.queueBuilderMessage(DbMessageCodec.encodeMessage(true, true, "contract_config", list, true),"Contracts",3);
        }
        return false;
    }
    
    /** used to indicate that shutdown has been initiated so invokes {@link System#exit(int)} with return
     * value for Operating System @param returnValue (common library indicates a normal shutdown as 0) */
    public static void exit(int returnValue){
        // Logs the status before exiting, because System.exit does not return. It is called with 1
        // for an unusable database and 0 for a licence failure.
        logger.info("Shutdown - system exit with {}", returnValue);        
        System.exit(returnValue);
    }

}
