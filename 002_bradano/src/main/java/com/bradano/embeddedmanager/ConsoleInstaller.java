/*
 * Runs the headless setup from a terminal. createDatabase first checks for an existing database,
 * then collects the contact email, licence provider code and licence key or file, storing each
 * answer in static AppConfig fields, and finally asks a new AppConfig to create the database. All
 * console reads go through readInput on one shared Scanner, so typing 'abort' at any prompt ends
 * the JVM with status 1. Several branches end the program with System.exit instead of returning,
 * so code after a prompt only runs on the paths that fall through.
 */
package com.bradano.embeddedmanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Scanner;

import com.bradano.licence.Licence;
import com.bradano.licence.LicenceException;
import com.bradano.core.MonitorUtils;
import com.bradano.e.licence.LicenceUtils;
import com.bradano.licence.StringValidator;

/**
 * Handler for running headless setup in a terminal session.
 */
public final class ConsoleInstaller {

  
  /**
   * Platform separator used to build the installDir/lic/licence.lic target when a licence file is
   * copied.
   */
  private final static String fileSeparator =
      System.getProperty("file.separator");
  
  /**
   * Call to create the database when run from the command line.
   */
  public static void createDatabase() {
    
    // Both prompts share this Scanner, and closing it at the end of the block also closes
    // System.in, so no console input can be read after this point.
    try (Scanner scanner = new Scanner(System.in)) {
        promptForExistingDatabase(scanner);
        promptForActivation(scanner);
    }
    
    final AppConfig appConfig = new AppConfig();
    
    System.out.println("Creating application database...");

    try {
      // A false result and a thrown exception both print a failure message, but the program still
      // exits with status 0 below.
      boolean success = appConfig.createDatabase();

      if (success) {

        System.out.println("Database created successfully.");

      } else {

        System.out.println("Failed to create database.");
      }

    } catch (Exception ex) {
        String errorMsg = "Failed to create database: " + ex.toString();
        System.out.println(errorMsg);
    }
    
    // Exit status is 0 whatever the outcome of creation.
    System.exit(0);
  }


/**
 * Prompt user to re-use or archive existing database
 * @param scanner console input
 */
  private static void promptForExistingDatabase(Scanner scanner) {
    
    AppConfig appConfig = new AppConfig();

    // A networked database in use stops the install with status -1 before any question is asked.
    if (appConfig.networkedDbExists()) {

        System.out.println("A previous application database has been found in " 
                + AppConfig.databaseLocation 
                + " and appears to be in use. \n\nTo do a clean install, please "
                + " manually archive or delete the database and re-try the installation.\n\n");

        System.exit(-1);
    } 

    if (AppConfig.embeddedDbExists()) {

        System.out.println("\nA previous application database has been found in " 
                + AppConfig.databaseLocation + ". "
                + "Would you like to:\nRe-use the existing database - Keep all existing settings and data.\n"
                + "       OR\nClean install - Archive existing data and re-activate (requires a new licence key or file).\n");  

        // do a clean install or use the existing DB
        // if cleaninstall the existing DB is archived and a fresh one will be created
        boolean choiceMade = false;

        // Any answer other than r or c (compared case-insensitively), including an empty line,
        // just repeats the question.
        while (!choiceMade) {

            System.out.println("Re-use [r], Clean [c]");

            String choice = readInput(scanner);
            
            if (choice.equalsIgnoreCase("c")) {

                choiceMade = true;

                String archiveMsg = 
                        "User chose to archive the pre-existing DB " + AppConfig.databaseLocation;

                System.out.println(archiveMsg);

                // On success the method returns and the activation prompts follow; on failure the
                // program exits with status -1.
                boolean success = 
                        DatabaseManager.archiveDatabase(AppConfig.databaseLocation);

                if (!success) {

                  
                    System.out.println("Attempt to archive old database " 
                            + AppConfig.databaseLocation 
                            + " failed.\n\nTo perform a clean install, please "
                            + "manually archive or delete the database and re-try the installation.\n\n");

                    System.exit(-1);
                }

            } else if (choice.equalsIgnoreCase("r")) {

                choiceMade = true;
                System.out.println("The existing DB will be re-used.");
                
                // Re-using ends the program with status 0 here, so neither activation nor database
                // creation runs on this path.
                System.exit(0);
            }
        }
    }
    
  }

  /**
   * User enters contact email and licence key.
   * @param scanner console input
   */
  private static void promptForActivation(Scanner scanner) {
  
    boolean emailOk = false;
    
    System.out.println("Note: you can type 'abort' at any time to exit the installation.\n");

    // prompt for contact email if not set
    if (!LicenceUtils.isValidEmail(AppConfig.contactEmail)) {

        // Only asked when AppConfig holds no valid email. It repeats until LicenceUtils.isValidEmail
        // accepts the input.
        while (!emailOk) {
            
          System.out.println("Please enter contact email address:");
          String email = readInput(scanner);

          if (LicenceUtils.isValidEmail(email)) {
            
            emailOk = true;
            AppConfig.contactEmail = email;
            
          } else {
            System.out.println("Email address is invalidly formatted: " + email);
          }
        }
    }

    // prompt for licence file, if already supplied then use that, otherwise
    // prompt to enter key text
    
    boolean haveLicence = false;
    // Stays true only when a licence file was loaded; an empty path resets it so that key entry
    // runs below.
    boolean useLicenceFile = false;
    boolean chosen = false;
    
    System.out.println("This application must be activated by entering a licence key code (internet access required),\n"
            + "or by supplying a licence file (.lic file).");
    
    // Loops until the answer is f or c, case-insensitively.
    while (!chosen) {
        
      System.out.println("Enter activation code [c], or use licence file [f]");
      final String choice = readInput(scanner);
      if (choice.equalsIgnoreCase("f")) {
          
          useLicenceFile = true;          
          chosen = true;
          
      } else if (choice.equalsIgnoreCase("c")) {
          
          useLicenceFile = false;
          chosen = true;
      }
    }
    
    if (useLicenceFile) {
        
        while (!haveLicence) {

            System.out.println("Please provide the licence file path (e.g. /tmp/foo.lic) or Enter to skip");

            String licencePath = readInput(scanner);

            // haveLicence is set only to leave the loop; no licence was loaded on this branch.
            if (licencePath.isEmpty()) {
                useLicenceFile = false;                
                haveLicence = true;
                System.out.println("No licence file provided, will proceed to enter activation key.");

            } else {

                File licenceFile = new File(licencePath);

                try {

                    // A LicenceException skips the rest of this block and leaves haveLicence
                    // false, so the path is asked for again.
                    Licence lic = Licence.load(licenceFile);

                    System.out.println("Licence file loaded successfully.");
                    haveLicence = true;
                    
                    AppConfig.licenceInfo = lic;
                    // The activation key comes from the loaded licence, so the key prompt below is
                    // skipped on this path.
                    AppConfig.licenceKey = lic.getActivationKey();
                    
                     // With no valid provider code set, it is taken from the file name before the
                     // first underscore: abc_site.lic gives abc if StringValidator.isWord accepts
                     // it. A name without an underscore leaves the code unchanged.
                     if (!StringValidator.isWord(AppConfig.providerCode)) {
                         if (licenceFile.getName().contains("_")) {
                            String proName = licenceFile.getName().substring(0, licenceFile.getName().indexOf("_"));
                            if (StringValidator.isWord(proName)) {
                                System.out.println("Setting licence provider code to " + proName);
                                AppConfig.providerCode = proName;
                            }
                        }
                     }
                    
                    // also copy the licence file into the 'lic' folder of the install directory
                    File baseLic = 
                     new File(AppConfig.installDir 
                             + fileSeparator + "lic" + fileSeparator + "licence.lic");

                    try {
                            
                            // Without copy options Files.copy fails if licence.lic already exists;
                            // any IOException is only printed, and the loaded licence is still
                            // used.
                            Files.copy(licenceFile.toPath(), baseLic.toPath());

                        } catch (IOException ioex) {
                           
                           String errorMsg = 
                                   "Error copying licence file to 'lic' folder " + ioex.getMessage();
                            System.out.println(errorMsg);
                        }

                } catch (LicenceException licenceEx) {

                    String errorMsg = "Error loading licence file: " + licenceEx.getMessage();
                    System.out.println(errorMsg);

                }
            }
        }
    }
    
    // Reached when the user chose c or skipped the file path.
    if (!useLicenceFile) {
        
        boolean keyOk = false;

        boolean providerOk = false;
        
        // provider code
        if (!StringValidator.isWord(AppConfig.providerCode)) {
            
            while (!providerOk) {

              System.out.println("Please enter the licence provider code name:");
              String providerStr = readInput(scanner);

              // Input with this prefix is refused with a hint, and the question repeats via
              // continue before the word check runs.
              if (providerStr.startsWith("112233")) {

                System.out.println("Provider name is typically a short text value. Do not enter the licence activation key here.");
                  continue;
              }
              if (StringValidator.isWord(providerStr)) {
                  providerOk = true;
                  AppConfig.providerCode = providerStr;

              } else {
                System.out.println("Provider name is invalidly formatted: " + providerStr);
              }
            }
        }

        while (!keyOk) {

          System.out.println("Please enter the licence activation key (112233******)");
          final String licenceKey = readInput(scanner);

          // A key is accepted only when MonitorUtils.isMacAddress returns true; anything else
          // repeats the question.
          if (MonitorUtils.isMacAddress(licenceKey)) {
              keyOk = true;
              AppConfig.licenceKey = licenceKey;

          } else {
            System.out.println("Activation key is invalidly formatted: " + licenceKey);
          }
        }
    }
    
  }
  
  
  /**
   * Gets input from console and exits if 'abort' typed.
   * 
   * @param scanner console input
   * @return the trimmed input line
   */
  private static String readInput(Scanner scanner) {
      
      // Trimming means surrounding spaces are ignored, so ' Abort ' also ends the program;
      // nextLine throws NoSuchElementException if the input stream has ended.
      String input = scanner.nextLine().trim();

      if (input.equalsIgnoreCase("abort")) {

          System.out.println("User has opted to abort the installation.");
          System.exit(1);
      }
      
      return input;
  }

}
