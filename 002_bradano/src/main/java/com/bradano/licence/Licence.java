/*
 * Reads a licence text file of KEY=VALUE lines, turns it into fields and checks it against two
 * digests from LicenceKeyGenerator before the caller can store it with saveToDatabase. The licence
 * key digest covers the master key, activation key, owner and device count. The expiry key digest
 * covers the master key, activation key, expiry date and monitor. load is the entry point: it
 * reads the whole file, rejects text that LicenceUtils flags, parses it with parseLicence, then
 * checks both digests. saveToDatabase replaces the security and accodes rows and writes the server
 * and master key settings through WebinfStore. Equality and hashing use only the two stored keys.
 */
package com.bradano.licence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.bradano.db.WebinfStore;
import com.bradano.e.licence.LicenceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Licence {
	
	private static final Logger log = LoggerFactory.getLogger(Licence.class);

    /**
     * Used both to parse EXPIRY DATE and to write it back in formatExpiryDate and saveToDatabase.
     * SimpleDateFormat keeps internal state, so one instance should not be shared across threads.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * activationKey holds the HOSTNAME value, and owner holds ACCOUNT NAME cut before any '@'.
     */
    private String activationKey = null, xmppPassword = null, owner = null;
    /**
     * Set from DEVICES SUPPORTED; it stays 0 only on an instance that was never parsed.
     */
    private int deviceCount = 0;
    private Date expiry = null;
    /**
     * monitor starts as an empty string and, once parsed, keeps at most four characters. mkey
     * stays null unless MASTER KEY has at least 64 characters.
     */
    private String licenceKey = null, expiryKey = null, mkey = null, imserver = null, altimserver = null, portal = null, monitor="";

    public final String getActivationKey() {
        return activationKey;
    }

    public final Date getExpiryDate() {
        return expiry;
    }

    /**
     * Needs expiry to be set. parseLicence always parses the date before it can return, so every
     * Licence from load has one.
     */
    public final String formatExpiryDate() {
        return dateFormat.format(expiry);
    }

    /**
     * SimpleDateFormat is lenient by default, so out-of-range fields roll over into the next month
     * or year instead of failing.
     */
    private void parseExpiryDate(final String date) throws LicenceException {
        try {
            expiry = dateFormat.parse(date);
        } catch (ParseException e) {
            throw new LicenceException("Error parsing licence expiry date", e);
        }
    }

    /**
     * Returns a licence only when both digests match; every failure surfaces as LicenceException,
     * and a null file fails at once.
     */
    public static Licence load(File file) throws LicenceException {
        if (file == null) {
            throw new LicenceException("Licence file not found");
        } else {
            // Both streams close when the block ends; the reader decodes with the platform default
            // charset.
            try (final FileInputStream fis = new FileInputStream(file); final InputStreamReader reader = new InputStreamReader(fis)) {
            	log.info("Loading licence file - " + file.getAbsolutePath());
                StringBuilder content = new StringBuilder();
                int ch = 0;
                try {
                    // Reads one char at a time until read returns -1 at end of file.
                    while ((ch = reader.read()) != -1) {
                        content.append((char) ch);
                    }
                    String txt = content.toString();
                    // This check runs on the raw text before any parsing, so rejected content
                    // never reaches parseLicence.
                    if (LicenceUtils.containsInvalidChar(txt)) {
                        throw new LicenceException("Attempt to upload incorrect or malicious attack file");
                    } else {
                    	Licence licence = parseLicence(txt);
                        boolean ok = false;

                        //the activation key is accepted in either lowercase or uppercase
                        
                        String chksum = LicenceKeyGenerator.generateLicenceKey(licence.mkey, licence.activationKey.toLowerCase(), licence.owner, licence.deviceCount);
                        // First try uses the lowercased activation key; the uppercase try below
                        // also runs, and a match on either sets ok.
                        if (chksum.equals(licence.licenceKey)) {
                            ok = true;
                        }
                        
                        chksum = LicenceKeyGenerator.generateLicenceKey(licence.mkey, licence.activationKey.toUpperCase(), licence.owner, licence.deviceCount);
                        if (chksum.equals(licence.licenceKey)) {
                            ok = true;
                        }

                        if (!ok) {
                            throw new LicenceException("Invalid licence file - file may have been tampered with");
                        } else {
                            // Reuses the flag for the second check, so the expiry key must match
                            // on its own.
                            ok = false;
                            //test expiry date here
                            GregorianCalendar date = new GregorianCalendar();
                            // generateExpiryKey reads year, month, day of year and day of month
                            // from this calendar.
                            date.setTime(licence.expiry);
                            
                            // Same lower-then-upper case rule as the licence key check, with the
                            // monitor value mixed in.
                            String exp = LicenceKeyGenerator.generateExpiryKey(licence.mkey, licence.activationKey.toLowerCase(), date, licence.monitor);
                            if (exp.equals(licence.expiryKey)) {
                                ok = true;
                            }
                            
                            exp = LicenceKeyGenerator.generateExpiryKey(licence.mkey, licence.activationKey.toUpperCase(), date, licence.monitor);
                            if (exp.equals(licence.expiryKey)) {
                                ok = true;
                            }

                            if (!ok) {
                                throw new LicenceException("Invalid licence file - expiry date may have been tampered with");
                            }
                        }

                        // Reached only when both the licence key and the expiry key matched.
                        return licence;
                    }
                } catch (IOException e) {
                    // Covers read errors after the file was opened.
                    throw new LicenceException("Error processing licence file", e);
                }
            } catch (FileNotFoundException e) {
                throw new LicenceException("Licence file not found " + file.getAbsolutePath(), e);
            } catch (LicenceException e) {
                throw e;
            } catch (Exception e) {
            	log.warn("Unexpected error processing licence file", e);
                throw new LicenceException("Error processing licence file", e);
            }
        }
    }

    private static Licence parseLicence(final String txt) throws LicenceException {
        // Splits on LF only; a trailing CR from CRLF files is removed by the trim below, and split
        // drops trailing empty lines.
        final String[] lns = txt.split("[\n]");

        // Counts raw lines, before duplicate keys are merged.
        if (lns.length < 12) {
            throw new LicenceException("Licence file too short");
        }

        Map<String, String> keyValsMap = new HashMap<String, String>();
        for (String ln : lns) {
            // Only lines with exactly one non-empty pair are accepted: "A=b=c" gives three parts
            // and "A=" gives one, and both throw.
            final String[] kvs = ln.trim().split("[=]");
            if (kvs.length == 2) {
                // Keys are uppercased, so key case does not matter; a repeated key overwrites the
                // earlier value.
                String key = kvs[0].trim().toUpperCase();
                String val = kvs[1].trim();
                keyValsMap.put(key, val);
                // Logs the raw expiry date line at info level.
                if(ln.toUpperCase().contains("EXPIRY DATE")) {
                	log.info("licence file " + ln);
                }
            } else {
                //this should mean it is a blank line
                throw new LicenceException("Incorrect licence file format");
            }
        }

        // Checks again after merging, so a file needs at least 12 distinct keys.
        if (keyValsMap.size() < 12) {
            throw new LicenceException("Licence file too short(2)");
        }

        //holds true if all parameters are found
        boolean parametersfound = false;

        Licence licence = new Licence();
        // Each required key is read only if the one before it is present. The chain is HOSTNAME,
        // ACCOUNT NAME, DEVICES SUPPORTED, EXPIRY DATE, LICENCE KEY, EXPIRY KEY, MASTER KEY,
        // MONITOR and XMPP PASS. parametersfound can become true only at the innermost step.
        if (keyValsMap.containsKey("HOSTNAME")) {
            licence.activationKey = keyValsMap.get("HOSTNAME");
            if (keyValsMap.containsKey("ACCOUNT NAME")) {
            	String s = keyValsMap.get("ACCOUNT NAME");
            	if (s != null) {
		            // Keeps the part before '@' only if '@' is not the first char and the value
		            // does not start with "-". For example "abc@host" becomes "abc", while "@host"
		            // stays whole.
		            if (s.length() > 1 && !s.startsWith("-") && s.indexOf('@') > 0) {
		                s = s.substring(0, s.indexOf('@'));
		            }
		            licence.owner = s;
            	}
                if (keyValsMap.containsKey("DEVICES SUPPORTED")) {
                    // A non-numeric value throws NumberFormatException, which load wraps.
                    licence.deviceCount = Integer.parseInt(keyValsMap.get("DEVICES SUPPORTED"));
                    if (keyValsMap.containsKey("EXPIRY DATE")) {
                        licence.parseExpiryDate(keyValsMap.get("EXPIRY DATE"));
                        if (keyValsMap.containsKey("LICENCE KEY")) {
                            licence.licenceKey = keyValsMap.get("LICENCE KEY");
                            if (keyValsMap.containsKey("EXPIRY KEY")) {
                                licence.expiryKey = keyValsMap.get("EXPIRY KEY");
                                if (keyValsMap.containsKey("MASTER KEY")) {
                                    String k = keyValsMap.get("MASTER KEY");
                                    // A shorter master key leaves mkey null without stopping the
                                    // parse.
                                    if (k != null && k.length() >= 64) {
                                        licence.mkey = k;
                                    }
                                    if (keyValsMap.containsKey("MONITOR")) {
                                    	String mon = keyValsMap.get("MONITOR");
                                    	// For example "ABCDEF" becomes "ABCD".
                                    	if(mon.length() > 4) {
                                    		mon = mon.substring(0, 4);
                                    	}
                                        licence.monitor= mon;
                                        if (keyValsMap.containsKey("XMPP PASS")) {
                                            licence.xmppPassword = keyValsMap.get("XMPP PASS");
                                            if (keyValsMap.containsKey("IMSERVER")) {
                                                licence.imserver = keyValsMap.get("IMSERVER");
                                            }
                                            if (keyValsMap.containsKey("ALTIMSERVER")) {
                                                licence.altimserver = keyValsMap.get("ALTIMSERVER");
                                            }
                                            if (keyValsMap.containsKey("PORTAL")) {
                                                licence.portal = keyValsMap.get("PORTAL");
                                            }
                                            // IMSERVER, ALTIMSERVER and PORTAL are optional
                                            // lookups here but must all end up non-null.
                                            parametersfound = licence.imserver != null && licence.altimserver != null && licence.portal != null;
                                            if (!parametersfound) {
                                                throw new LicenceException("Licence incomplete");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // A file without HOSTNAME fails here.
            throw new LicenceException("Incorrect licence file format");
        }

        // Reached when any key in the chain above is missing, since the nested checks then fall
        // through with the flag still false.
        if (!parametersfound) {
            throw new LicenceException("Error parsing licence file parameters");
        }

        return licence;
    }

    /**
     * Runs the steps in this order: clear security, replace accodes when there is an activation
     * key, insert one security row, then write settings. An SQLException stops the sequence
     * partway; any rollback depends on the caller's connection.
     */
    public final void saveToDatabase(final Statement stmt) throws SQLException {
        try {
            //clear security table
            stmt.executeUpdate("DELETE FROM security");

            // A null or blank activation key leaves the accodes table as it was.
            if (activationKey != null && !activationKey.trim().isEmpty()) {
                //clear ac codes table
                stmt.executeUpdate("DELETE FROM accodes");
                //add new ac code
                stmt.executeUpdate("INSERT INTO accodes(thiscode)VALUES(" + LicenceUtils.decodeKey(activationKey) + ")");
            }
            //update security table
            try (PreparedStatement ps = stmt.getConnection().prepareStatement("INSERT INTO security(owner,licence_key,expiry_key,expiry_date,monitor,device_count)VALUES(?,?,?,'" + this.formatExpiryDate() + "',?," + this.deviceCount + ")")) {
                // Only four values are bound. The expiry date, in yyyy-MM-dd form, and the device
                // count are built into the SQL text itself.
                ps.setString(1, this.owner);
                ps.setString(2, this.licenceKey);
                ps.setString(3, this.expiryKey);
                ps.setString(4, this.monitor);
                ps.executeUpdate();
            }
            log.debug("security table successfully updated.");
            //add xmpp details
            WebinfStore.setParameter(stmt, "x_contract_number", this.owner);
            // The owner value was stored just above as the contract number; these lines store the
            // password and the portal.
            WebinfStore.setParameter(stmt, "x_im_password", this.xmppPassword);
            WebinfStore.setParameter(stmt, "x_im_datadest", this.portal);
            //IM server settings
            WebinfStore.setParameter(stmt, "x_im_server", this.imserver);
            WebinfStore.setParameter(stmt, "x_alt_im_server", this.altimserver);
            //store the master key in parts if available
            if(mkey != null){
            	// mkey is non-null only when it has at least 64 chars, so every cut is in range.
            	// The last piece takes everything from index 56 on, so a longer key puts its extra
            	// chars there. The setting names do not follow the order of the pieces.
            	WebinfStore.setParameter(stmt, "!s4", mkey.substring(0, 8));
            	WebinfStore.setParameter(stmt, "!s8", mkey.substring(8, 16));
            	WebinfStore.setParameter(stmt, "!s10", mkey.substring(16, 24));
            	WebinfStore.setParameter(stmt, "!s3", mkey.substring(24, 32));
            	WebinfStore.setParameter(stmt, "!s5", mkey.substring(32, 40));
            	WebinfStore.setParameter(stmt, "!s7", mkey.substring(40, 48));
            	WebinfStore.setParameter(stmt, "!s2", mkey.substring(48, 56));
            	WebinfStore.setParameter(stmt, "!s1", mkey.substring(56));
            }
            
            // Logged only after every write above succeeded.
            log.info("Licence successfully saved to DB.");
        } catch (Throwable ex) {
            // Precise rethrow keeps the declared type to SQLException plus unchecked errors.
            throw ex;
        }
    }

    /**
     * Uses the same two fields as equals, so equal licences always hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.licenceKey);
        hash = 53 * hash + Objects.hashCode(this.expiryKey);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Two licences with the same licence key and expiry key are equal even when owner, dates
        // or servers differ.
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance is never equal to a Licence.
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

	@Override
	public String toString() {
		// Calls formatExpiryDate, so it needs the expiry date to be set. Keys, master key and
		// password are left out.
		return "Licence{" + "activationKey=" + activationKey + ", accountName=" + owner + ", devicesSupported=" + deviceCount + ", expiryDate=" + formatExpiryDate() + ", monitor=" + monitor + '}';
	}
 
    
}
