/*
 * Runs a full install with no user interface and records progress in an append-mode log file.
 * Settings come from a single "i2em*.properties" file if one exists; otherwise the command-line
 * values in AppConfig are used. It then deals with any existing database, checks and activates the
 * licence, and creates the database. Every outcome ends in finish, which calls System.exit: any
 * exception in the sequence is written to the log and exits with -1. The static logWriter is
 * opened first, and writeLog and finish both depend on it.
 */
package com.bradano.embeddedmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.MonitorUtils;
import com.bradano.e.licence.LicenceUtils;
import com.bradano.licence.StringValidator;

public class UnattendedInstaller {
    private final static Logger log = LoggerFactory.getLogger(UnattendedInstaller.class);
    /**
     * Opened at the start of runUnattended and shared with writeLog and finish.
     */
    private static FileWriter logWriter = null;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

    public static void runUnattended(String propDir, String installLog) {
        // The default log file is relative to the working directory. Append mode keeps the records
        // of earlier runs.
        if (installLog == null || installLog.isEmpty()) {
            installLog = "i2em-unattended-install.log";
        }
        log.info("Unattended installer. Log file is {}", installLog);
        try {
            logWriter = new FileWriter(installLog, true);
            logWriter.write("----------------------------------------------------------------\n");
            logWriter.write("EKM Insight DCA install starting at " + (new Date()).toString() + "\n");
            logWriter.write("----------------------------------------------------------------\n");

            File propertiesFile;
            boolean cleanInstall;
            String provider;
            String email;
            String activationKey;
            // Any key missing from the file falls back to the current AppConfig value, and
            // clean_install defaults to "true". Boolean.valueOf is true only for "true" in any
            // case, so "yes" means re-use.
            if ((propertiesFile = findPropertiesFile(propDir, "i2em*.properties")) != null) {
                Properties propertiesFileContents = new Properties();
                try (FileInputStream propertiesStream = new FileInputStream(propertiesFile)) {
                    propertiesFileContents.load(propertiesStream);
                }

                String cleanInstallStr = propertiesFileContents.getProperty("clean_install", "true").trim();
                email = propertiesFileContents.getProperty("email", AppConfig.contactEmail).trim();
                provider = propertiesFileContents.getProperty("provider", AppConfig.providerCode).trim();
                activationKey = propertiesFileContents.getProperty("activation_key",AppConfig.licenceKey).trim();
                
                cleanInstall = Boolean.valueOf(cleanInstallStr);
            } else {
                // Without a properties file, the command line must supply a provider code that
                // passes isWord and a licence key that passes MonitorUtils.isMacAddress. The
                // install is then always clean.
                String message = "Licence key/provider must be specified via command line or properties file.";
                if (! StringValidator.isWord(AppConfig.providerCode) || ! MonitorUtils.isMacAddress(AppConfig.licenceKey)) {
                    throw new Exception(message);
                }
                cleanInstall = true;
                provider = AppConfig.providerCode;
                activationKey = AppConfig.licenceKey;
                email = AppConfig.contactEmail;
            }

            final AppConfig appConfig = new AppConfig();

            // As in the interactive path, a database held by a running server aborts the install.
            if (appConfig.networkedDbExists()) {
                throw new InstallException("A previous application database has been found in " + AppConfig.databaseLocation + " and appears to be in use. \nTo do a clean install, please  manually archive or delete the database and re-try the installation.");
            }

            // With a clean install the old database is archived and installation continues. With
            // re-use, finish(true) exits with 0 at once, skipping licence checks and database
            // creation.
            if (AppConfig.embeddedDbExists()) {
                if (cleanInstall) {
                    if (! DatabaseManager.archiveDatabase(AppConfig.databaseLocation)) {
                        throw new InstallException("Attempt to archive old database " + AppConfig.databaseLocation + " failed.\nTo do a clean install, please manually archive or delete the database and re-try the installation.");
                    }
                    writeLog("Pre-existing DB " + AppConfig.databaseLocation + " has been archived.");
                } else {
                    writeLog("Pre-existing DB " + AppConfig.databaseLocation + " will be re-used");
                    finish(true);
                }
            }
            logWriter.write("Licence server: " + AppConfig.licenceServer + "\n");
            String checkProvider = provider;
            String checkEmail = email;
            String checkActivationKey = activationKey;
            writeLog("Checking licence parameters: provider=" + checkProvider + " email=" + checkEmail + " activationKey=" + checkActivationKey);
            boolean activated = true;
            // A valid command-line provider code or e-mail is kept. The value from the file is
            // used only when the current one fails validation, and the install aborts when both
            // fail.
            if (! StringValidator.isWord(AppConfig.providerCode)) {
                if (StringValidator.isWord(checkProvider)) {
                    AppConfig.providerCode = checkProvider;
                } else {
                    throw new InstallException("provider code is invalidly formatted " + checkProvider);
                }
            }
            if (! LicenceUtils.isValidEmail(AppConfig.contactEmail)) {
                if (LicenceUtils.isValidEmail(checkEmail)) {
                    AppConfig.contactEmail = checkEmail;
                } else {
                    throw new InstallException("email is invalidly formatted " + checkEmail);
                }
            }
            // The activation key is checked on its own; an invalid one clears activated and leads
            // to the "Invalid licence details" exception below.
            if (MonitorUtils.isMacAddress(checkActivationKey)) {
                AppConfig.licenceKey = checkActivationKey;
            } else {
                writeLog( "activation key is invalidly formatted " + checkActivationKey);
                activated = false;
            }

            if (activated) {
                LicenceRequest licRequest = new LicenceRequest();
                // If the licence server cannot be reached, only a warning is logged and the
                // install still creates the database. If it is reached but activateWithConfig
                // returns false, the install aborts.
                if (!CheckAndInstallWindow.activateOnline(licRequest)) {
                    writeLog("WARNING: Could not contact the licence server");
                } else {
                    // Do activation with online licence
                    final boolean isActivated = CheckAndInstallWindow.activateWithConfig(licRequest);
                    if (isActivated) {
                        writeLog("Licence is available on licence server");
                    } else {
                        throw new InstallException("Licence could not be validated");
                    }

                }
            } else {
                throw new InstallException("Invalid licence details");
            }

            final AppConfig appConfig2 = new AppConfig();

            // create database
            writeLog("Creating application database...");
            // createDatabase probes again, so an existing database still counts as success.
            if (!appConfig2.createDatabase()) {
                throw new InstallException("Failed to create database.");
            }
            writeLog("Database created successfully.");
            } catch (Exception e) {
            if (logWriter != null) {
                try {
                    logWriter.write("--------------------------------------------------------------\n");
                    logWriter.write("Install failed - " + e.getMessage() + "\n");
                } catch (Exception ex) {
                    // ignore
                }
            }
            log.error("Install error", e);
            finish(false);
        }

        finish(true);
    }

    /**
     * Writes the success banner only when result is true, closes the log, and exits with 0 or -1.
     * It never returns, so no code after a call to it runs.
     */
    private static void finish(boolean result) {
        try {
            if (result) {
                logWriter.write("--------------------------------------------------------------\n");
                logWriter.write("Install successfully completed\n");
            }
            logWriter.close();
        } catch (Exception e) {
            // ignore
        }
        int exitCode = result ? 0 : -1;
        // function will not return
        System.exit(exitCode);
    }
 
    /**
     * Returns null when no directory is given or nothing matches. It throws NotDirectoryException
     * when the path is not a directory, and InstallException when more than one regular file
     * matches, for example both "i2em-a.properties" and "i2em-b.properties". Matching
     * subdirectories are not counted.
     */
    private static File findPropertiesFile(String dir, String wild) throws Exception {
        
        if (dir != null && !dir.isEmpty()) {
            writeLog("Searching for " + wild + " in " + dir);
            Path propPath = Paths.get(dir);
            int nPropertyFilesFound = 0;
            if (Files.isDirectory(propPath)) {
                log.debug(dir + " is directory");
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(propPath, wild)) {
                    Path foundPropertiesPath = null;
                    for (Path entry: stream) {
                        if (Files.isRegularFile(entry)) {
                            if (++nPropertyFilesFound > 1) {
                                throw new InstallException("Too many possible properties files found");
                            }
                            foundPropertiesPath = entry;
                        }
                    }
                    if (foundPropertiesPath == null) {
                        writeLog("No properties file found");
                        return null;
                    }
                    writeLog("Found properties file " + foundPropertiesPath);
                    return foundPropertiesPath.toFile();
                }
            } else {
	        throw new NotDirectoryException(dir + " is not directory");
            }
        } else {
            writeLog("No properties directory specified.");
        }
        return null;
    }
    
    /**
     * Writes each message both to the install log and to the info log. Write errors on the file
     * are ignored, so the info log still receives the message.
     */
    static void writeLog(String msg) {
        try {
            logWriter.write(msg + "\n");
        } catch (IOException e) {
            // ignore
        }
        log.info(msg);
    }
}
