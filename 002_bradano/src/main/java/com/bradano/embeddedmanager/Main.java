/*
 * Starts the installer. It parses command-line options into AppConfig statics and local flags,
 * then fills defaults for installDir and databaseLocation, which must happen before any database
 * probe. Depending on the flags, it hands off to the unattended installer or the console database
 * creator; otherwise it loads the branding resource bundle. It then checks for an existing
 * database: a server-held one stops the install, and an on-disk one makes the user choose between
 * re-use and archiving. Finally it either starts the connection test or opens InstallWindow to
 * collect missing details.
 */
package com.bradano.embeddedmanager;

import java.awt.Image;
import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.e.licence.LicenceUtils;
import com.bradano.licence.StringValidator;

public class Main {
    private static final Logger log = LoggerFactory.getLogger(Main.class);
    private static final String fileSeparator  = System.getProperty("file.separator");
    /**
     * Filled once in main from the branding properties file; getResourceBundle returns null until
     * then.
     */
    private static ResourceBundle resourceBundle = null;

    static ResourceBundle getResourceBundle() {
        return resourceBundle;
    }
    private Main() {
    }

     public static void main(String[] args) {
   
         Locale.setDefault(Locale.UK);
        boolean noGui = false;
        boolean unattended = false;
        String branding = "";
        String propDir = "";
        String installLog = "";
        // Each argument is trimmed, and each "-x:value" option needs a non-empty value: "-c:"
        // alone is ignored, while "-c:ACME" sets providerCode to "ACME". Unknown arguments are
        // skipped, and a repeated option overwrites the earlier value.
        if (args != null && args.length > 0) {
            for (String rawArg : args) {
                String arg = rawArg.trim();
                log.debug("arg=" + arg);
                if (arg.startsWith("-c:") && arg.length() > 3) {
                    AppConfig.providerCode = arg.substring(3);
                } else if (arg.startsWith("-k:") && arg.length() > 3) {
                    AppConfig.licenceKey = arg.substring(3);
                } else if (arg.startsWith("-u:") && arg.length() > 3) {
                     AppConfig.licenceServer = arg.substring(3);
                } else if (arg.startsWith("-d:") && arg.length() > 3) {
                    AppConfig.installDir = arg.substring(3);
                } else if (arg.startsWith("-e:") && arg.length() > 3) {
                    // An e-mail that fails LicenceUtils.isValidEmail is logged and dropped, so
                    // contactEmail keeps its current value.
                    if (LicenceUtils.isValidEmail(arg.substring(3))) {
                        AppConfig.contactEmail = arg.substring(3);
                    } else {
                        log.warn("Ignoring invalid contact email address parameter {}", arg);
                    }
                } else if (arg.startsWith("-xp:") && arg.length() > 4) {
                    AppConfig.xmppPorts = arg.substring(4);
                } else if (rawArg.toLowerCase().startsWith("-branding:") && rawArg.length() > 10) {
                    branding = rawArg.substring(10);
                 } else if (arg.equalsIgnoreCase("-forceProxyDisplay")) {
                    AppConfig.forceProxyDisplay = true;
                 } else if (arg.equalsIgnoreCase("-noGui")) {
                    noGui = true;
                } else if (arg.equalsIgnoreCase("-unattended")) {
                    unattended = true;
                } else if (arg.startsWith("-installpropdir:") && arg.length() > 16) {
                    propDir = arg.substring(16);
                } else if (arg.startsWith("-installlog:") && arg.length() > 12) {
                    installLog = arg.substring(12);
                } else if (arg.equalsIgnoreCase("-offerSubnetScan")) {
                    // The "-offerSubnetScan" flag sets CheckAndInstallWindow.verboseLogging.
                    CheckAndInstallWindow.verboseLogging = true;
                } else if (arg.startsWith("-webinf:") && arg.length() > 8) {
                    // This value goes to DatabaseManager.providerCode, not AppConfig.providerCode,
                    // and is trimmed a second time.
                    DatabaseManager.providerCode = arg.substring(8).trim();
                }
                
            }
        }

        // No option sets databaseLocation, so it comes from installDir. For example, working
        // directory "/opt/app" gives "/opt/app/db".
        if (AppConfig.installDir == null || AppConfig.installDir.length() == 0) {
            AppConfig.installDir = System.getProperty("user.dir");
        }

        if (AppConfig.databaseLocation == null || AppConfig.databaseLocation.length() == 0) {
            AppConfig.databaseLocation = AppConfig.installDir + fileSeparator + "db";
        }

        log.info("Licence server is " + AppConfig.licenceServer);
        log.info("Provider code is " + AppConfig.providerCode);
        log.info("Licence key is " + AppConfig.licenceKey);
        log.info("Contact email is " + AppConfig.contactEmail);
        log.info("Database location is " + AppConfig.databaseLocation);
        log.info("XMPP server port list is " + AppConfig.xmppPorts);
        if (DatabaseManager.providerCode != null && DatabaseManager.providerCode.length() > 0) {
            log.info("Additional webinf params " + DatabaseManager.providerCode);
        }
       
        // If both flags are given, unattended wins, because the noGui branch is only the else
        // case.
        if (unattended) {
            UnattendedInstaller.runUnattended(propDir, installLog);
            // won't return - will exit directly
        } else if (noGui) {
           ConsoleInstaller.createDatabase();
        }

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            log.trace(null, ex);
        }

        // Load the resources for the requested branding

        final String RESOURCEFILE_PRE = "branding";
        String bfile = RESOURCEFILE_PRE;
        if (branding != null && branding.length() > 0) {
            bfile = bfile + "_" + branding;
        }
        bfile += ".properties";
        try (InputStream in = Main.class.getResourceAsStream(bfile)) {
            resourceBundle = new PropertyResourceBundle(in);
        } catch (Exception ex) {
            log.error("Error loading resources from " + bfile, ex);
            System.exit(-1);
        }

        final String dbCreatedText = "A previous application database has been found in " + AppConfig.databaseLocation;
        final AppConfig appConfig = new AppConfig();

        // A database served by a running Derby server stops the install after a warning dialog; no
        // archive is offered.
        if (appConfig.networkedDbExists()) {
            JOptionPane.showMessageDialog(null, (dbCreatedText + " and appears to be in use. \n\nTo perform a clean install, please click the OK button,\n manually archive or delete the database and re-try the installation.\n\n"), "Database In Use", JOptionPane.WARNING_MESSAGE);
            System.exit(-1);
        }

        // A database that is only on disk gets a choice. The icon and application name are
        // optional, and any failure reading them leaves the defaults.
        if (AppConfig.embeddedDbExists()) {
            Image caption = null;
            String appName = "";
            try {
                caption = new ImageIcon(Main.class.getResource("img/" + resourceBundle.getString("app_icon_image"))).getImage();
                appName = resourceBundle.getString("app_name");
            } catch (Exception ex) {
                // swallow - don't mind if there's no icon
            }

            String buttonTexts[] = new String[2];
            buttonTexts[0] = new String("Re-use - Keep existing settings and data");
            buttonTexts[1] = new String("Clean - Archive all existing data and reactivate");

            JOptionPane dialogPane = new JOptionPane(dbCreatedText + ".\n\nWould you like to re-use the existing database, or perform a clean installation?\n\nSelect 'Re-Use' if you are attempting to repair or relocate the current installation.\nSelect 'Clean' if you are reinstalling and have been provided with a new licence activation code.\n\n",
                    JOptionPane.QUESTION_MESSAGE,
                    JOptionPane.DEFAULT_OPTION,
                    null,        // icon
                    buttonTexts,
                    buttonTexts[0] // default option
            );
            JDialog dialog = dialogPane.createDialog(appName + " - Database Already Exists");
            if (dialog.isAlwaysOnTopSupported()) {
                dialog.setAlwaysOnTop(true);
            }
            if (caption != null) {
                dialog.setIconImage(caption);
            }
            dialog.setVisible(true);
            // getValue returns the chosen option object, and only the Clean text archives the
            // database. Choosing Re-use or closing the dialog both reach the else branch and exit
            // with 0.
            if (buttonTexts[1].equals(dialogPane.getValue())) {
                // User clicked Clean option - archive and clean
                if (!DatabaseManager.archiveDatabase(AppConfig.databaseLocation)) {
                    log.warn("Attempted archival of DB failed " + AppConfig.databaseLocation);
                    JOptionPane.showMessageDialog(null, ("Attempt to archive old database " + AppConfig.databaseLocation + " failed.\n\nTo do a clean install, please click the OK button,\n manually archive or delete the database and re-try the installation.\n\n"), "Database Archival Failed", JOptionPane.WARNING_MESSAGE);
                    System.exit(-1);
                } else {
                    // All OK - continue
                    log.info("User chose to archive pre-existing DB " + AppConfig.databaseLocation);
                }
            } else {
                // User chose Re-Use option simply exit
                System.exit(0);
            }
        }

        boolean configGood = false;
        // When both the contact e-mail and the provider code pass validation, the connection test
        // starts and InstallWindow is skipped. Otherwise the window collects these values from the
        // user.
        if (LicenceUtils.isValidEmail(AppConfig.contactEmail) && StringValidator.isWord(AppConfig.providerCode)) {
            ProxySettingsFrame.startConnectionTest();
            configGood = true;
        }

        if (!configGood) {
            InstallWindow iw = new InstallWindow();
            iw.setVisible(true);
         }
     }
}
