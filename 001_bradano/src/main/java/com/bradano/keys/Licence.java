/*
 * Reads a licence file of NAME=VALUE lines, checks it, and writes its contents to a database. load
 * reads the whole file into text, rejects it if LicenceUtils.containsInvalidChar flags it, and
 * passes the text to parse, which fills the instance fields. load then recomputes the licence and
 * expiry keys with KeyGenerator and compares them with the keys from the file. save runs
 * separately and does no checking, so the expected order is load, then save with a Statement. The
 * same dateFormat parses the expiry date on the way in and formats it on the way out, so both
 * sides use the yyyy-MM-dd text form.
 */
package com.bradano.keys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Objects;

import com.bradano.db.WebinfStore;
import com.bradano.e.licence.KeyGenerator;
import com.bradano.e.licence.LicenceUtils;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the details of the contents of a licence file.
 * 
 *
 */

public class Licence {
    private static final Logger LOG = LoggerFactory.getLogger(Licence.class);
    /**
     * Each instance has its own formatter. SimpleDateFormat keeps mutable parsing state, so
     * separate Licence objects never share one.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private String activationKey = null;
    private String xmppPassword = null;
    private String accountName = null;
    private int devicesSupported = 0;
    private Date expiryDate = null;
    private String licenceKey = null;
    private String expiryKey = null;
    private String masterKey = null;
    private String imServer = null;
    private String altImServer = null;
    private String portal = null;
    /**
     * Starts as an empty string rather than null. parse always replaces it before a licence is
     * returned.
     */
    private String monitor = "";


    /**
     * Format the expiry date for use in the client database
     * 
     * @return e.g. 2016-12-31 for 31 December 2016
     */

    private String formatExpiryDate() {
        // Needs expiryDate to be set, otherwise format fails. Any Licence returned by parse has
        // passed parseExpiryDate, so save and toString can rely on it.
        return dateFormat.format(expiryDate);

    }


    /**
     * Sets the expiry date from its text form.
     * 
     * @param sourceString
     *            as formatted in the licence file, e.g. 2014-02-14
     */

    private void parseExpiryDate(String sourceString) throws LicenceException {
        try {
            // Parsing is lenient by default, so an out-of-range value such as 2014-02-30 rolls
            // over to a later date instead of failing.
            expiryDate = dateFormat.parse(sourceString);
        } catch (ParseException ex) {
            // Wraps the checked ParseException so callers only have to handle LicenceException.
            throw new LicenceException("Error parsing licence expiry date", ex);
        }

    }


    /**
     * Loads a licence file without further processing.
     * 
     * <p>
     * No attempt is made to update the database.
     * 
     * @param file
     *            the licence file
     * @return the full licence loaded from the supplied file
     * @throws LicenceException
     */

    @SneakyThrows
    public static Licence load(File file) {
        // LicenceException is checked. @SneakyThrows lets it leave this method without a throws
        // clause.
        if (null == file) {
            throw new LicenceException("Licence file not found");
        }
        try (FileInputStream inputStream = new FileInputStream(file)) {
            try (InputStreamReader reader = new InputStreamReader(inputStream)) {
                LOG.info("Loading licence file - " + file.getAbsolutePath());
                StringBuilder builder = new StringBuilder();
                int i;
                try {
                    // Reads one char at a time until -1, using the platform default charset of
                    // InputStreamReader.
                    while ((i = reader.read()) != -1) {
                        builder.append((char) i);
                    }
                    String parameterString = builder.toString();
                    // Screens the raw text before any parsing, so a rejected file never reaches
                    // parse.
                    if (LicenceUtils.containsInvalidChar(parameterString)) {
                        throw new LicenceException("Attempt to upload incorrect or malicious attack file");
                    }
                    Licence licence = parse(parameterString);

                    // Verify the basic licence key and user name
                    boolean successfulVerify = false;
                    // Either case of the activation key is accepted. The first comparison sets the
                    // flag, and the second can only set it, never clear it. For a key stored as
                    // abc, the check passes if the key for abc or for ABC equals the licence key.
                    if (KeyGenerator.generateLKey(licence.masterKey, licence.activationKey.toLowerCase(), licence.accountName, licence.devicesSupported).equals(licence.licenceKey)) {
                        successfulVerify = true;
                    }
                    if (KeyGenerator.generateLKey(licence.masterKey, licence.activationKey.toUpperCase(), licence.accountName, licence.devicesSupported).equals(licence.licenceKey)) {
                        successfulVerify = true;
                    }
                    if (!successfulVerify) {
                        throw new LicenceException("Invalid licence file - file may have been tampered with");
                    }

                    // Verify the monitor and expiry date
                    successfulVerify = false;
                    // The expiry check hashes the date as a calendar together with the monitor
                    // value. Editing the date or the monitor in the file changes the expected
                    // expiry key.
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(licence.expiryDate);

                    if (KeyGenerator.generateEKey(licence.masterKey, licence.activationKey.toLowerCase(), cal, licence.monitor).equals(licence.expiryKey)) {
                        successfulVerify = true;
                    }
                    if (KeyGenerator.generateEKey(licence.masterKey, licence.activationKey.toUpperCase(), cal, licence.monitor).equals(licence.expiryKey)) {
                        successfulVerify = true;
                    }
                    if (!successfulVerify) {
                        throw new LicenceException("Invalid licence file - expiry date may have been tampered with");
                    }
                    return licence;
                } catch (IOException e) {
                    // Read failures inside the loop are reported with the generic processing
                    // message, not as a missing file.
                    throw new LicenceException("Error processing licence file", e);
                }
            }
        } catch (FileNotFoundException e) {
            // Only failures opening the file, before any reading, reach this branch.
            throw new LicenceException("Licence file not found " + file.getAbsolutePath(), e);
        } catch (LicenceException e) {
            // Rethrown unchanged so the catch-all below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            // Catches unchecked failures, such as the NumberFormatException from a non-numeric
            // device count, and turns them into LicenceException.
            LOG.warn("Unexpected error processing licence file", e);
            throw new LicenceException("Error processing licence file", e);
        }

    }


    /**
     * Parse the parameter string into the fields of licence object.
     * 
     * @param parameterString
     * @return populated set of licence fields
     * @throws LicenceException
     *             if an error in parameter format is detected
     */

    @SneakyThrows
    private static Licence parse(String parameterString) {
        Licence result = null;
        // A trailing newline adds no element, because split drops trailing empty strings. A blank
        // line in the middle of the file gives a one-element split and fails the check below.
        String[] parts = parameterString.split("[\n]");
        if (parts.length >= 12) // Full licence should have at least 12 lines
        {
            HashMap<String, String> parameters = new HashMap();
            for (String part : parts) {
                // The line must contain exactly one '='. A value that itself contains '=' splits
                // into three pieces and the whole file is rejected. Trimming also removes a
                // trailing \r from CRLF files.
                String[] nameAndValue = part.trim().split("[=]");
                if (nameAndValue.length != 2) {
                    throw new LicenceException("Incorrect licence file format");
                } else {
                    // Names are upper-cased, so Hostname and HOSTNAME give the same key. A
                    // repeated name overwrites the earlier value.
                    parameters.put(nameAndValue[0].trim().toUpperCase(), nameAndValue[1].trim());
                }
                if (part.toUpperCase().contains("EXPIRY DATE")) {
                    LOG.info("licence file " + part);
                }
            }
            // Counts distinct names. Twelve lines that repeat a name leave fewer than twelve keys
            // and fail here, even though the line-count check passed.
            if (parameters.size() >= 12) {
                boolean success = false;
                result = new Licence();
                if (parameters.containsKey("HOSTNAME")) {
                    result.activationKey = parameters.get("HOSTNAME");

                    if (parameters.containsKey("ACCOUNT NAME")) {
                        String userNameParameter = parameters.get("ACCOUNT NAME");
                        if (null != userNameParameter) {
                            // Strips a domain only when the '@' is not the first character and the
                            // name does not start with '-'. For example, jo@site becomes jo, while
                            // @site and -jo@site are kept as they are.
                            if (userNameParameter.length() > 1 && !userNameParameter.startsWith("-") && userNameParameter.indexOf('@')>0) {
                                userNameParameter = userNameParameter.substring(0, userNameParameter.indexOf('@')); // Keep only the part before the @ sign.
                            }
                            result.accountName = userNameParameter;
                        }
                        if (parameters.containsKey("DEVICES SUPPORTED")) {
                            // Integer.parseInt throws on text such as ten. load's catch-all turns
                            // that into LicenceException.
                            result.devicesSupported = Integer.parseInt(parameters.get("DEVICES SUPPORTED"));
                            if (parameters.containsKey("EXPIRY DATE")) {
                                result.parseExpiryDate(parameters.get("EXPIRY DATE"));
                                if (parameters.containsKey("LICENCE KEY")) {
                                    result.licenceKey = parameters.get("LICENCE KEY");
                                    if (parameters.containsKey("EXPIRY KEY")) {
                                        result.expiryKey = parameters.get("EXPIRY KEY");
                                        if (parameters.containsKey("MASTER KEY")) {
                                            String masterKey = parameters.get("MASTER KEY");
                                            // A master key shorter than 64 characters is silently
                                            // ignored and leaves masterKey null. The key check in
                                            // load then runs with a null master key.
                                            if (null != masterKey && masterKey.length() >= 64) {
                                                result.masterKey = masterKey;
                                            }
                                            if (parameters.containsKey("MONITOR")) {
                                                String monitor = parameters.get("MONITOR");
                                                // Keeps at most four characters, for example ABCDEF
                                                // becomes ABCD. Because load checks the expiry key
                                                // against this shortened value, the key must have
                                                // been generated from the same four characters.
                                                if (monitor.length() > 4) {
                                                    monitor = monitor.substring(0, 4);
                                                }
                                                result.monitor = monitor;
                                                if (parameters.containsKey("XMPP PASS")) {
                                                    result.xmppPassword = parameters.get("XMPP PASS");
                                                    if (parameters.containsKey("IMSERVER")) {
                                                        result.imServer = parameters.get("IMSERVER");
                                                    }
                                                    if (parameters.containsKey("ALTIMSERVER")) {
                                                        result.altImServer = parameters.get("ALTIMSERVER");
                                                    }
                                                    if (parameters.containsKey("PORTAL")) {
                                                        result.portal = parameters.get("PORTAL");
                                                    }
                                                    // IMSERVER, ALTIMSERVER and PORTAL are looked up as
                                                    // optional, but this test makes all three mandatory.
                                                    boolean fullLicence = (result.imServer != null && result.altImServer != null && result.portal != null);
                                                    if (!fullLicence) // Apply some minimal validation
                                                    {
                                                        throw new LicenceException("Licence incomplete");
                                                    }
                                                    success = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                    // Reached when any required name in the nested chain is missing. For example,
                    // a file with no EXPIRY KEY stops the chain early and leaves success false.
                    if (!success) {
                        throw new LicenceException("Error parsing licence file parameters");
                    }
                } else {
                    throw new LicenceException("Incorrect licence file format");
                }
            } else {
                throw new LicenceException("Licence file too short(2)");
            }
        } else {
            throw new LicenceException("Licence file too short");
        }
        return result;

    }


    /**
     * Updates the database using the given writer. The loaded licence is not validated by this method. Therefore a separate validation step is recommended.
     * 
     * @param writer
     */

    @SneakyThrows
    public final void save(Statement writer) {
        // Existing security rows are cleared before the new row is inserted, so the table holds
        // just this licence afterwards.
        writer.executeUpdate("DELETE FROM security");
        boolean activationKeyPresent = activationKey != null && !activationKey.trim().isEmpty();
        // accodes is replaced only when an activation key is present. Otherwise its old rows are
        // left in place.
        if (activationKeyPresent) {
            writer.executeUpdate("DELETE FROM accodes");
            // Statements are prepared on the writer's own connection, so every change goes through
            // the one connection the caller supplied.
            try (PreparedStatement insertCode = writer.getConnection().prepareStatement("INSERT INTO accodes(thiscode)VALUES(?)")) {
                insertCode.setLong(1, LicenceUtils.decodeKey(activationKey));
                insertCode.executeUpdate();
            }
        }

        String sql = "INSERT INTO security(owner,licence_key,expiry_key,expiry_date,monitor,device_count)VALUES(?,?,?,?,?,?)";
        try (PreparedStatement insert = writer.getConnection().prepareStatement(sql)) {
            insert.setString(1, accountName);
            insert.setString(2, licenceKey);
            insert.setString(3, expiryKey);
            // Stored as yyyy-MM-dd text, for example 2016-12-31, not as a SQL date.
            insert.setString(4, formatExpiryDate());
            insert.setString(5, monitor);
            insert.setInt(6, devicesSupported);
            insert.executeUpdate();
        }
        LOG.debug("security table successfully updated.");

        WebinfStore.setParameter(writer, "x_contract_number", accountName);
        WebinfStore.setParameter(writer, "x_im_password", xmppPassword);
        WebinfStore.setParameter(writer, "x_im_datadest", portal);
        WebinfStore.setParameter(writer, "x_im_server", imServer);
        WebinfStore.setParameter(writer, "x_alt_im_server", altImServer);
        // Eight-character slices are taken up to position 56, and the last slice takes the rest.
        // parse only keeps keys of at least 64 characters, so every bound is in range, and for
        // exactly 64 characters the last slice is also eight characters.
        if (null != masterKey) {
            WebinfStore.setParameter(writer, "!s4", masterKey.substring(0, 8));
            WebinfStore.setParameter(writer, "!s8", masterKey.substring(8, 16));
            WebinfStore.setParameter(writer, "!s10", masterKey.substring(16, 24));
            WebinfStore.setParameter(writer, "!s3", masterKey.substring(24, 32));
            WebinfStore.setParameter(writer, "!s5", masterKey.substring(32, 40));
            WebinfStore.setParameter(writer, "!s7", masterKey.substring(40, 48));
            WebinfStore.setParameter(writer, "!s2", masterKey.substring(48, 56));
            WebinfStore.setParameter(writer, "!s1", masterKey.substring(56));
        }

        LOG.info("Licence successfully saved to DB.");

    }

    /**
     * @return the hashCode
     */

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal licences always hash alike. With both keys
        // null, Objects.hashCode gives 0 and the result is 7*53*53 = 19663.
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.licenceKey);
        hash = 53 * hash + Objects.hashCode(this.expiryKey);
        return hash;

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Two licences count as equal when their licence and expiry keys match, whatever their
        // other fields hold.
        final Licence other = (Licence) obj;
        if (!Objects.equals(this.licenceKey, other.licenceKey)) {
            return false;
        }
        if (!Objects.equals(this.expiryKey, other.expiryKey)) {
            return false;
        }
        return true;

    }

    @Override
    public String toString() {
        // Passwords, the master key and the server names are left out of this text.
        return "Licence{" + "activationKey=" + activationKey + ", accountName=" + accountName + ", devicesSupported=" + devicesSupported + ", expiryDate=" + formatExpiryDate() + ", monitor=" + monitor + '}';

    }

}
