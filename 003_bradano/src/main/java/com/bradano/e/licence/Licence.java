/*
 * Holds one product licence and moves it between a key=value licence file, a licence-server
 * response, and the database. The static loaders `load`, `parseLicence` and `loadFromDatabase`
 * each build a `Licence` by filling its private fields directly or through the private setters.
 * `setAccountName`, `setMasterKey` and `setMonitor` normalise or reject values as they are set.
 * `isLicenceKeyValid` and `isExpiryKeyValid` then recompute keys with `KeyGenerator` from the
 * master key, activation key and other fields, and compare them to the stored keys.
 * `saveToDatabase` writes the same fields back to the places `loadFromDatabase` reads them from.
 */
package com.bradano.e.licence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Objects;

import com.bradano.db.Db;
import com.bradano.db.WebinfStore;
import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Licence {
    private static final Logger logger = LoggerFactory.getLogger(Licence.class);
    /**
     * One formatter per instance, pattern yyyy-MM-dd, used both to parse the stored expiry text
     * and to format it back for the database and `toString`.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Filled from the HOSTNAME entry of a licence file or from the accodes table; `parseLicence`
     * never sets it.
     */
    private String activationKey = null;
    private String xmppPassword = null;
    private String accountName = null;
    private int devicesSupported = 0;
    private Date expiryDate = null;

    private String licenceKey = null;
    private String expiryKey = null;

    /**
     * Stays null unless `setMasterKey` receives at least 64 characters; `saveToDatabase` relies on
     * that length when it cuts the key into pieces.
     */
    private String masterKey = null;
    private String imServer = null;
    private String altImServer = null;
    private String portal = null;

    /**
     * Starts empty rather than null, so `hasMonitorFlag` and `isExpiryKeyValid` work on a licence
     * whose monitor was never set.
     */
    private String monitor = "";

    /**
     * @return the hostname
     */
    public final String getActivationKey() {
        return activationKey;
    }

    /**
     * @param hostname the hostname to set
     */
    public final void setActivationKey(String hostname) {
        this.activationKey = hostname;
    }

    public final boolean hasActivationKey() {
        // True only for a non-null value with a non-blank character; `saveToDatabase` uses this to
        // decide whether to replace the accodes row.
        if(activationKey != null && !activationKey.trim().isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * @return the xmppPassword
     */
    public final String getXmppPassword() {
        return xmppPassword;
    }

    /**
     * @return the accountName
     */
    public final String getAccountName() {
        return accountName;
    }

    /**
     * @param accountName the accountName to set
     */
    private void setAccountName(String accountName) {
        // A null argument is ignored, so an earlier value survives; `loadFromDatabase` relies on
        // this when the contract-number parameter yields null.
        if (accountName != null) {
            // Cuts the name at the first '@' only when that sign is not the first character and
            // the name does not start with '-'. For example, "acct@x" becomes "acct", while
            // "@acct" and "-a@b" are kept whole.
            if(accountName.length() > 1 && accountName.startsWith("-") == false && accountName.indexOf('@') > 0){
                accountName = accountName.substring(0,accountName.indexOf('@'));
            }

            this.accountName = accountName;
        }
    }

    /**
     * @return the devicesSupported
     */
    public final int getDevicesSupported() {
        return devicesSupported;
    }

    /**
     * @return the expiryDate
     */
    public final Date getExpiryDate() {
        return expiryDate;
    }

    public final String getFormattedExpiryDate() {
        // Needs a non-null `expiryDate`; `toString` and `saveToDatabase` both go through here.
        return this.dateFormat.format(expiryDate);
    }

    /**
     * @param expiryDate the expiryDate to set
     */
    public final void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    private void parseExpiryDate(String dateStr) throws LicenceException {
        try {
            // Parses to midnight local time of the given day, which `isExpired` then compares with
            // the current instant.
            expiryDate = dateFormat.parse(dateStr);
        } catch (ParseException ex) {
            throw new LicenceException("Error parsing licence expiry date", ex);
        }
    }

    public final boolean isExpired() throws LicenceException {
        boolean expired;

        try {
            // Because the parsed expiry is midnight of its day, a licence counts as expired from
            // the start of its expiry day. A null `expiryDate` fails here and is wrapped like any
            // other error.
            Date todaysDate = new GregorianCalendar().getTime();
            expired = expiryDate.before(todaysDate);
        } catch (Exception ex) {
            throw new LicenceException("Error checking licence expiry date", ex);
        }

        return expired;
    }

    public final boolean isLicenceKeyValid() {
        boolean isValid = false;

        // The key is computed twice, from the lower-case and from the upper-case activation key,
        // and either match is accepted. This makes the check tolerant of the case the activation
        // key was stored in. It needs `masterKey`, `accountName` and `devicesSupported` set
        // beforehand and a non-null activation key.
        String lKey = KeyGenerator.generateLKey(masterKey, activationKey.toLowerCase(), accountName, devicesSupported);

        if (lKey.equals(licenceKey)) {
            isValid = true;
        }

        lKey = KeyGenerator.generateLKey(masterKey, activationKey.toUpperCase(), accountName, devicesSupported);

        if (lKey.equals(licenceKey)) {
            isValid = true;
        }

        return isValid;
    }

    public final boolean isExpiryKeyValid() {
        boolean isValid = false;
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(expiryDate);
        // Same two-case comparison as the licence key, but the expiry key also depends on the
        // expiry date and the monitor flags. Changing either of those invalidates the stored
        // expiry key.
        String eKey = KeyGenerator.generateEKey(masterKey, activationKey.toLowerCase(), cal, monitor);

        if (eKey.equals(expiryKey)) {
            isValid = true;
        }

        eKey = KeyGenerator.generateEKey(masterKey, activationKey.toUpperCase(), cal, monitor);

        if (eKey.equals(expiryKey)) {
            isValid = true;
        }

        return isValid;
    }

    private void setMasterKey(final String masterKey) {
        // Shorter or null values are dropped silently, leaving the previous key in place; a key
        // that never passes this stays null.
        if (masterKey != null && masterKey.length() >= 64) {
            this.masterKey = masterKey;
        }
    }

    public final String getAltImServer() {
        return altImServer;
    }

    public final String getPortal() {
        return portal;
    }

    public final String getMonitor() {
        return monitor;
    }

    private void setMonitor(String monitor) {
        // Keeps at most the first four characters; for example, "ABCDE" becomes "ABCD".
        if (monitor.length() > 4) {
            monitor = monitor.substring(0, 4);
        }

        this.monitor = monitor;
    }

    public final boolean hasMonitorFlag(char c) {
        // Matches a single character anywhere in the monitor string; for example, flag 'B' is
        // present in "ABCD".
        return this.monitor.contains(String.valueOf(c));
    }

    @SneakyThrows
    public static Licence load(File file) throws LicenceException {
        Licence licence;

        // `InputStreamReader` is built without a charset, so the file is decoded with the platform
        // default.
        try (FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis)) {

            logger.info("Loading licence file - " + file.getAbsolutePath());
            int read;
            StringBuilder builder = new StringBuilder();

            try {
                while ((read = isr.read()) != -1) {
                    builder.append((char) read);
                }

                String fileContents = builder.toString();

                // The raw text is screened by `LicenceUtils` before any parsing takes place.
                if (LicenceUtils.containsInvalidChar(fileContents)) {
                    throw new LicenceException("Attempt to upload incorrect or malicious attack file");
                }

                licence = parseLicenceFile(fileContents);

                // The licence key is checked before the expiry key, so a file failing both reports
                // the licence-key message. Expiry itself is not checked here; callers use
                // `isExpired`.
                if (licence.isLicenceKeyValid() == false) {
                    throw new LicenceException("Invalid licence file - file may have been tampered with");
                }

                if (licence.isExpiryKeyValid() == false) {
                    throw new LicenceException("Invalid licence file - expiry date may have been tampered with");
                }
            } catch (IOException ex) {
                throw new LicenceException("Error processing licence file", ex);
            }
        } catch (FileNotFoundException ex) {
            throw new LicenceException("Licence file not found " + file.getAbsolutePath(), ex);
        } catch (LicenceException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.warn("Unexpected error processing licence file", ex);
            throw new LicenceException("Error processing licence file", ex);
        }

        return licence;
    }

    @SneakyThrows
    private static Licence parseLicenceFile(String fileContents) {
        // Splits on '\n' alone. A trailing CR on each line is removed by the `trim` below, and a
        // final newline adds no empty line because `split` drops trailing empty strings.
        String[] lines = fileContents.split("[\n]");
        String key;
        String value;
        Licence licence = null;
        boolean success = false;

        if (lines.length >= 12) {
            HashMap<String, String> content = new HashMap<>();
            String[] parts;

            for (String line : lines) {
                // Every line must be exactly key=value. A blank line, an empty value ("KEY=") or a
                // value containing '=' gives a part count other than two and rejects the whole
                // file.
                parts = line.trim().split("[=]");

                if (parts.length == 2) {
                    key = parts[0].trim().toUpperCase();
                    value = parts[1].trim();
                    // Keys are upper-cased, so matching is case-insensitive. A repeated key
                    // overwrites the earlier value and lowers the distinct count tested below.
                    content.put(key, value);

                    if (line.toUpperCase().contains("EXPIRY DATE")) {
                        logger.info("licence file " + line);
                    }
                } else {
                    throw new LicenceException("Incorrect licence file format");
                }
            }

            // Twelve distinct keys are needed: the nine tested in the nested chain plus IMSERVER,
            // ALTIMSERVER and PORTAL, checked together afterwards.
            if (content.size() >= 12) {
                licence = new Licence();

                if (content.containsKey("HOSTNAME")) {
                    // The HOSTNAME entry becomes the activation key as it stands, with no blank
                    // check.
                    licence.activationKey = content.get("HOSTNAME");

                    if (content.containsKey("ACCOUNT NAME")) {
                        licence.setAccountName(content.get("ACCOUNT NAME"));

                        if (content.containsKey("DEVICES SUPPORTED")) {
                            licence.devicesSupported = Integer.parseInt(content.get("DEVICES SUPPORTED"));

                            if (content.containsKey("EXPIRY DATE")) {
                                licence.parseExpiryDate(content.get("EXPIRY DATE"));

                                if (content.containsKey("LICENCE KEY")) {
                                    licence.licenceKey = content.get("LICENCE KEY");

                                    if (content.containsKey("EXPIRY KEY")) {
                                        licence.expiryKey = content.get("EXPIRY KEY");

                                        if (content.containsKey("MASTER KEY")) {
                                            licence.setMasterKey(content.get("MASTER KEY"));

                                            if (content.containsKey("MONITOR")) {
                                                licence.setMonitor(content.get("MONITOR"));

                                                if (content.containsKey("XMPP PASS")) {
                                                    licence.xmppPassword = content.get("XMPP PASS");

                                                    if (content.containsKey("IMSERVER")) {
                                                        licence.imServer = content.get("IMSERVER");
                                                    }

                                                    if (content.containsKey("ALTIMSERVER")) {
                                                        licence.altImServer = content.get("ALTIMSERVER");
                                                    }

                                                    if (content.containsKey("PORTAL")) {
                                                        licence.portal = content.get("PORTAL");
                                                    }

                                                    if (licence.imServer == null || licence.altImServer == null
                                                            || licence.portal == null) {
                                                        // The three server entries get their own message; a
                                                        // missing entry higher in the chain leaves `success`
                                                        // false instead.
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

        return licence;
    }

    public static Licence parseLicence(String licenceContent) throws LicenceException {
        // Used for licence-server responses. Unlike the file parser, lines that are not key=value,
        // such as the leading status line, are skipped rather than rejected.
        String[] lines = licenceContent.split("[\n]");
        HashMap<String, String> content = new HashMap<>();
        String[] parts;
        String key;
        String value;

        // Both minimums equal the number of `LicenceKeyType` constants, eleven.
        if (lines.length >= LicenceKeyType.values().length) {
            for (String line : lines) {
                parts = line.trim().split("[=]");

                if (parts.length == 2) {
                    key = parts[0].trim().toUpperCase();
                    value = parts[1].trim();

                    // Values are capped at 100 characters; a longer master key would be cut to
                    // that length before `setMasterKey` sees it.
                    if (value.length() > 100) {
                        value = value.substring(0, 100);
                    }

                    content.put(key, value);
                }
            }

            // A `NumberFormatException` from the DEVS value escapes from here unwrapped.
            if (content.size() >= LicenceKeyType.values().length) {
                return fromMap(content);
            } else {
                throw new LicenceException("Incorrect licence format");
            }
        } else {
            throw new LicenceException("Licence too short");
        }
    }

    @SneakyThrows
    private static Licence fromMap(HashMap<String, String> content) {
        Licence licence = new Licence();
        int i = 0;
        int mandatoryKeys = LicenceKeyType.values().length;

        for (LicenceKeyType key : LicenceKeyType.values()) {
            // Keys are looked up by enum constant name. The counter rises for every key present,
            // even one whose value a setter then rejects, such as a master key shorter than 64
            // characters.
            if (content.containsKey(key.toString())) {
                i++;

                switch (key) {
                    case DEVS:
                        int devices = Integer.parseInt(content.get(key.toString()));
                        licence.devicesSupported = devices;
                        break;
                    case EKEY:
                        String eKey = content.get(key.toString());
                        licence.expiryKey = eKey;
                        break;
                    case EXP:
                        licence.parseExpiryDate(content.get(key.toString()));
                        break;
                    case LKEY:
                        String lKey = content.get(key.toString());
                        licence.licenceKey = lKey;
                        break;
                    case MKEY:
                        licence.setMasterKey(content.get(key.toString()));
                        break;

                    case ACN:
                        licence.setAccountName(content.get(key.toString()));
                        break;

                    case XMPASS:
                        licence.xmppPassword = content.get(key.toString());
                        break;

                    case XPS:
                        licence.imServer = content.get(key.toString());
                        break;

                    case AXPS:
                        licence.altImServer = content.get(key.toString());
                        break;

                    case PORTAL:
                        licence.portal = content.get(key.toString());
                        break;

                    case MON:
                        licence.setMonitor(content.get(key.toString()));
                        break;

                    // Reached only by a constant added to `LicenceKeyType` without a matching case
                    // here.
                    default:
                        logger.warn("Unhandled licence key type " + key);
                }
            }
        }

        // Every constant must be present; the resulting licence still has no activation key, since
        // no constant maps to it.
        if(i < mandatoryKeys) {
            throw new LicenceException("Licence is missing some required values.");
        }

        return licence;
    }

    public static Licence loadFromDatabase(Statement stmt) throws LicenceException, SQLException {
        Licence licence = new Licence();
        ResultSet rs = null;

        Long rawActivationKey = 0L;
        String activationKey = null;

        // Only the first row is read. With no row the activation key stays null and
        // `rawActivationKey` is unused.
        rs = stmt.executeQuery("SELECT thiscode FROM accodes");

        if (rs.next()) {
            rawActivationKey = rs.getLong(1);
            activationKey = LicenceUtils.encodeKey(rawActivationKey);
        }

        Db.closeQuietly(rs);

        licence.setActivationKey(activationKey);

        // Reusing the same `Statement` for the next query is why the previous `ResultSet` is
        // closed first. With no security row, the keys, date and device count keep their defaults.
        rs = stmt.executeQuery("SELECT owner,licence_key,expiry_key,expiry_date,monitor,device_count FROM security");

        if (rs.next()) {
            licence.setAccountName(rs.getString(1));
            licence.licenceKey = rs.getString(2);
            licence.expiryKey = rs.getString(3);
            licence.parseExpiryDate(rs.getString(4));
            licence.setMonitor(rs.getString(5));
            licence.devicesSupported = rs.getInt(6);
        }

        Db.closeQuietly(rs);

        // The master key is rebuilt by concatenating eight stored pieces in the same name order in
        // which `saveToDatabase` writes its 8-character slices. If a lookup yields null,
        // `StringBuilder` appends the text "null".
        StringBuilder mk = new StringBuilder();
        mk.append(WebinfStore.getParameter(stmt, "!s4", null));
        mk.append(WebinfStore.getParameter(stmt, "!s8", null));
        mk.append(WebinfStore.getParameter(stmt, "!s10", null));
        mk.append(WebinfStore.getParameter(stmt, "!s3", null));
        mk.append(WebinfStore.getParameter(stmt, "!s5", null));
        mk.append(WebinfStore.getParameter(stmt, "!s7", null));
        mk.append(WebinfStore.getParameter(stmt, "!s2", null));
        mk.append(WebinfStore.getParameter(stmt, "!s1", null));

        licence.setMasterKey(mk.toString());
        // Overrides the owner read from the security table whenever this parameter yields a
        // non-null value.
        licence.setAccountName(WebinfStore.getParameter(stmt, "x_contract_number", null));
        licence.xmppPassword = WebinfStore.getParameter(stmt, "x_im_password", null);
        licence.portal = WebinfStore.getParameter(stmt, "x_im_datadest", null);
        licence.imServer = WebinfStore.getParameter(stmt, "x_im_server", null);
        licence.altImServer = WebinfStore.getParameter(stmt, "x_alt_im_server", null);

        return licence;
    }

    /**
     * Save the licence details to the database.
     *
     * @param stmt A valid database statement
     */
    @SneakyThrows
    public final void saveToDatabase(Statement stmt) throws SQLException {
        // The security row is always replaced, while the accodes row is replaced only when an
        // activation key is present. A licence without one keeps the stored code.
        stmt.executeUpdate("DELETE FROM security");

        if (hasActivationKey()) {
            stmt.executeUpdate("DELETE FROM accodes");
            // The activation key is stored after conversion by `LicenceUtils.decodeKey`, and
            // `loadFromDatabase` reads it back through `encodeKey`.
            stmt.executeUpdate("INSERT INTO accodes(thiscode)VALUES(" + LicenceUtils.decodeKey(activationKey) + ")");
        }

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO security(owner,licence_key,expiry_key,expiry_date,monitor,");
        sql.append("device_count)VALUES(?,?,?,'");
        // The expiry date and device count are written into the SQL text, not bound. Both come
        // from typed fields: a formatted date and an int.
        sql.append(getFormattedExpiryDate());
        sql.append("',?,");
        sql.append(devicesSupported);
        sql.append(")");

        // Text values are bound as parameters; null values are stored as "null" text
        try (PreparedStatement insert = stmt.getConnection().prepareStatement(sql.toString())) {
            insert.setString(1, String.valueOf(accountName));
            insert.setString(2, String.valueOf(this.licenceKey));
            insert.setString(3, String.valueOf(this.expiryKey));
            insert.setString(4, String.valueOf(monitor));
            insert.executeUpdate();
        }
        logger.debug("security table successfully updated.");

        WebinfStore.setParameter(stmt, "x_contract_number", this.accountName);
        WebinfStore.setParameter(stmt, "x_im_password", this.xmppPassword);
        WebinfStore.setParameter(stmt, "x_im_datadest", this.portal);
        WebinfStore.setParameter(stmt, "x_im_server", this.imServer);
        WebinfStore.setParameter(stmt, "x_alt_im_server", this.altImServer);

        // A 64-character key gives eight 8-character slices. Anything beyond 64 characters ends up
        // in the last slice, which takes the rest from offset 56.
        if (masterKey != null) {
            WebinfStore.setParameter(stmt, "!s4", masterKey.substring(0, 8));
            WebinfStore.setParameter(stmt, "!s8", masterKey.substring(8, 16));
            WebinfStore.setParameter(stmt, "!s10", masterKey.substring(16, 24));
            WebinfStore.setParameter(stmt, "!s3", masterKey.substring(24, 32));
            WebinfStore.setParameter(stmt, "!s5", masterKey.substring(32, 40));
            WebinfStore.setParameter(stmt, "!s7", masterKey.substring(40, 48));
            WebinfStore.setParameter(stmt, "!s2", masterKey.substring(48, 56));
            WebinfStore.setParameter(stmt, "!s1", masterKey.substring(56));
        }

        logger.info("Licence successfully saved to DB.");
    }

    /**
     * Licence equality is dependent on the licence key and the expiry key only.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // Consistent with `equals`, only the two keys feed the hash. With both keys null the
        // result is 53 × (53 × 7) = 19663.
        hash = 53 * hash + Objects.hashCode(this.licenceKey);
        hash = 53 * hash + Objects.hashCode(this.expiryKey);
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final Licence other = (Licence) obj;

        if (!Objects.equals(this.licenceKey, other.licenceKey)) {
            return false;
        }
        if (!Objects.equals(this.expiryKey, other.expiryKey)) {
            return false;
        }
        return true;
    }

    /**
     * Compares every field except the activation key and the formatter. Two licences can therefore
     * be equal by `equals` yet not identical here.
     */
    public final boolean isIdenticalTo(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final Licence other = (Licence) obj;

        if (!Objects.equals(this.xmppPassword, other.xmppPassword)) {
            return false;
        }
        if (!Objects.equals(this.accountName, other.accountName)) {
            return false;
        }
        if (this.devicesSupported != other.devicesSupported) {
            return false;
        }
        if (!Objects.equals(this.expiryDate, other.expiryDate)) {
            return false;
        }
        if (!Objects.equals(this.licenceKey, other.licenceKey)) {
            return false;
        }
        if (!Objects.equals(this.expiryKey, other.expiryKey)) {
            return false;
        }
        if (!Objects.equals(this.masterKey, other.masterKey)) {
            return false;
        }
        if (!Objects.equals(this.imServer, other.imServer)) {
            return false;
        }
        if (!Objects.equals(this.altImServer, other.altImServer)) {
            return false;
        }
        if (!Objects.equals(this.portal, other.portal)) {
            return false;
        }
        if (!Objects.equals(this.monitor, other.monitor)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Leaves out the keys, master key and password. It formats the expiry date, so it needs
        // that date to be set.
        return "Licence{"
                + "activationKey=" + activationKey
                + ", accountName=" + accountName
                + ", devicesSupported=" + devicesSupported
                + ", expiryDate=" + getFormattedExpiryDate()
                + ", monitor=" + monitor + '}';
    }
}
