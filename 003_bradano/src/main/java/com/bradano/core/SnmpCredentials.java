package com.bradano.core;

import com.bradano.CustomBase64InputStream;
import com.bradano.Base64Encoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to contain SNMP credential info
 * and to load and save it in the database.
 * 
 */
public class SnmpCredentials {

	/**
	 * Class that holds one SNMP credential set and loads and saves it in device_list and
	 * snmp_creds.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SnmpCredentials.class);

	private SnmpVersion version; // Version (required)

	// SNMPv1/v2 credentials
	private String community;
	private String rwCommunity;

	// SNMPv3 credentials
	private String context;
	private String username;
	private String authPass;
	private String privPass;
	/**
	 * These defaults match the fallbacks fromStrings uses for blank or unknown names.
	 */
	private HashAlgorithm authProtocol = HashAlgorithm.MD5;
	private PrivacyAlgorithm privProtocol = PrivacyAlgorithm.DES;

	// Stored credentials extended data, not used for credentials check
	private int rowId = -1; // Index in the snmp_creds table, indicates this credentials object was loaded from the table and could be saved
	private String label; // User defined string to identify this creds set

	public SnmpCredentials(String context, String username, String authPass, String privPass, HashAlgorithm authProtocol, PrivacyAlgorithm privProtocol) {
		version = SnmpVersion.V3;
		this.context = context;
		this.username = username;
		this.authPass = authPass;
		this.privPass = privPass;
		this.authProtocol = authProtocol;
		this.privProtocol = privProtocol;
	}

	public SnmpCredentials(String community) {
		this(community, null);
	}

	/**
	 * Private because only rows loaded from snmp_creds carry a read-write community.
	 */
	private SnmpCredentials(String community, String rwCommunity) {
		version = SnmpVersion.V1V2;
		this.community = community;
		this.rwCommunity = rwCommunity;
	}

	public void setVersion(SnmpVersion version) {
		this.version = version;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public String getRwCommunity() {
		return rwCommunity;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAuthPass() {
		return authPass;
	}

	public void setAuthPass(String authPass) {
		this.authPass = authPass;
	}

	public String getPrivPass() {
		return privPass;
	}

	public void setPrivPass(String privPass) {
		this.privPass = privPass;
	}

	public HashAlgorithm getAuthProtocol() {
		return authProtocol;
	}

	public void setAuthProtocol(HashAlgorithm authProtocol) {
		this.authProtocol = authProtocol;
	}

	public PrivacyAlgorithm getPrivProtocol() {
		return privProtocol;
	}

	public void setPrivProtocol(PrivacyAlgorithm privProtocol) {
		this.privProtocol = privProtocol;
	}

	public int getRowId() {
		return rowId;
	}

	public void setRowId(int index) {
		this.rowId = index;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isV1V2() {
		return (version == SnmpVersion.V1V2);
	}

	public boolean isV3() {
		return (version == SnmpVersion.V3);
	}

	public boolean hasCommunity() {
		return (community != null && !community.isEmpty());
	}

	public boolean hasRwCommunity() {
		return (rwCommunity != null && !rwCommunity.isEmpty());
	}

	public boolean hasContext() {
		return (context != null && !context.isEmpty());
	}

	public boolean hasUsername() {
		return (username != null && !username.isEmpty());
	}

	public boolean hasAuthPass() {
		return (authPass != null && !authPass.isEmpty());
	}

	public boolean hasPrivPass() {
		return (privPass != null && !privPass.isEmpty());
	}

	public boolean hasLabel() {
		return (label != null && !label.isEmpty());
	}

	/**
	 * Load SNMP credentials for a device. Creates a {@link SnmpCredentials}
	 * object containing the credentials, or null if error or no credentials found.
	 * 
	 * @param deviceId the device ID (internal id from device_list table)
	 * @param dbh the database connection
	 * @return the credentials, or null if no credentials or error
	 */
	public static SnmpCredentials loadForDevice(int deviceId, Connection dbh) {
		SnmpCredentials result = null;
		try (Statement query = dbh.createStatement()) {
			// deviceId is an int, so concatenating it can only produce a number in the SQL.
			ResultSet rs = query.executeQuery("SELECT snmp_level,community,v3_auth_scheme,v3_priv_scheme,v3_user,v3_auth_pass,v3_priv_pass FROM device_list WHERE internal_id = " + deviceId);
			if (rs.next()) {
				// Any snmp_level other than 3 loads as V1V2, and the read-write community is not
				// kept.
				if (rs.getInt(1) == 3) {
					// For v3, device_list keeps the context in the community column, matching
					// saveToDevice.
					result = fromStrings(
							rs.getString(2),
							rs.getString(3),
							rs.getString(4),
							rs.getString(5),
							rs.getString(6),
							rs.getString(7));
				} else {
					result = new SnmpCredentials(rs.getString(2));
				}
			}
		} catch (Exception e) {
			// Errors are swallowed, so null means either no such device or a failed query.
			logger.error("Error loading SNMP creds for device {}", deviceId, e);
		}
		return result;
	}

	/**
	 * Update a device with the credentials.
	 * Note: this does not actually <i>save</i> the credentials to the database,
	 * but rather sets them to a device (an entry in the device_list table).
	 * 
	 * @param deviceId the device ID (internal id from device_list table)
	 * @param dbh the database connection
	 * @return true on successful update of the device, false on no update or error
	 */
	public boolean saveToDevice(int deviceId, Connection dbh) {
		int rs = 0;
		// Any version other than V3 is saved as snmp_level=1, so v1 and v2 share one stored level.
		if (version == SnmpVersion.V3) {
			try (PreparedStatement query = dbh.prepareStatement(
					"UPDATE device_list SET snmp_level=3, community=?, v3_user=?, v3_auth_pass=?, v3_priv_pass=?, v3_auth_scheme=?, v3_priv_scheme=? WHERE internal_id=?")) {
				// A blank context is written as "" rather than null; fromStrings turns it back
				// into null on load.
				query.setString(1, hasContext() ? context : "");
				query.setString(2, username);
				// Passwords are stored encoded and are decoded again by fromStrings on load.
				query.setString(3, hasAuthPass() ? Base64Encoder.encode(authPass).toString() : null);
				query.setString(4, hasPrivPass() ? Base64Encoder.encode(privPass).toString() : null);
				query.setString(5, authProtocol.toString());
				query.setString(6, privProtocol.toString());
				query.setInt(7, deviceId);
				rs = query.executeUpdate();

			} catch (SQLException e) {
				logger.warn("Failed to update v3 credentials for device {}", deviceId, e);
			}
		} else {
			try (PreparedStatement query = dbh.prepareStatement(
					"UPDATE device_list SET snmp_level=1, community=? WHERE internal_id=?")) {
				query.setString(1, hasCommunity() ? community : "");
				query.setInt(2, deviceId);
				rs = query.executeUpdate();

			} catch (SQLException e) {
				logger.warn("Failed to update v1v2 community for device {}", deviceId, e);
			}
		}
		return (rs > 0);
	}
	
	/**
	 * Insert these credentials in the <b>snmp_creds</b> table.
	 * Will fail without error if the credentials already exist in the table.
	 * The {@link #getRowId index} field will be populated if the insertion succeeds.
	 * 
	 * @param dbh the database connection
	 * @throws SQLException if the query fails to execute
	 * @return true if insertion succeeded, false otherwise
	 */
	public boolean insert(Connection dbh) throws SQLException {
		// The duplicate check goes by hash_code only, so a different set with an equal hash is
		// also reported as existing.
		final int hash = hashCode();
		boolean result = false;
		// Make sure we can run a select
		try (Statement look = dbh.createStatement()) {
			// If we find that store already, just return
			ResultSet rs = look.executeQuery("SELECT 1 FROM snmp_creds WHERE hash_code=" + hash);
			if (rs.next()) {
				return false;
			} else {
				// Do the insert
				PreparedStatement query = null;
				try {
					if (version == SnmpVersion.V3) {
						query = dbh.prepareStatement(
								"INSERT INTO snmp_creds (snmp_ver, v3_context, v3_user, v3_auth_pass, v3_priv_pass, v3_auth_scheme, v3_priv_scheme, label, hash_code) VALUES (?,?,?,?,?,?,?,?,?)",
								Statement.RETURN_GENERATED_KEYS);
						query.setInt(1, 3);
						query.setString(2, context);
						query.setString(3, username);
						query.setString(4, hasAuthPass() ? Base64Encoder.encode(authPass).toString() : null);
						query.setString(5, hasPrivPass() ? Base64Encoder.encode(privPass).toString() : null);
						query.setString(6, authProtocol.toString());
						query.setString(7, privProtocol.toString());
						query.setString(8, label);
						query.setInt(9, hash);

					} else { // V1V2
						query = dbh.prepareStatement(
								"INSERT INTO snmp_creds (snmp_ver, v1_community, v1_rw_community, label, hash_code) VALUES (?,?,?,?,?)",
								Statement.RETURN_GENERATED_KEYS);
						query.setInt(1, 1);
						query.setString(2, community);
						query.setString(3, rwCommunity);
						query.setString(4, label);
						query.setInt(5, hash);
					}
					int affected = query.executeUpdate();
					// Get the generated id
					ResultSet ixId = query.getGeneratedKeys();
					if (ixId.next()) {
						rowId = ixId.getInt(1);
					}
					result = (affected > 0);
					
				} finally {
					// Close failures are ignored so they cannot mask the result or an exception
					// from the insert itself.
					if (query != null) try { query.close(); } catch (Exception dx) { /* ignore */ }
				}
			}
		}
		return result;
	}

	/**
	 * Update an existing set of these credential in the <b>snmp_creds</b> table.
	 * Will fail if the credential set already exists in the table,
	 * or if the credential set to be updated doesn't exist in the table,
	 * which we figure out by seeing if the {@link #getRowId #rowId} indicates
	 * the credential set existed in the first place.
	 * 
	 * @param dbh the database connection
	 * @return true if updated, false otherwise
	 */
	public boolean update(Connection dbh) {
		// Only objects loaded from snmp_creds or inserted there have rowId of 0 or more.
		if (rowId < 0) {
			logger.warn("Cannot update snmp_creds - index not set");
			return false;
		}
		boolean result = false;
		// Make sure we can run a select
		try (Statement look = dbh.createStatement()) {
			// Give up if the row to update doesn't exist
			ResultSet rs = look.executeQuery("SELECT 1 FROM snmp_creds WHERE row_id = " + rowId);
			if (!rs.next()) {
				logger.warn("Credential with index " + rowId + " does not exist in snmp_creds table");
				return false;
			} else {
				// Look one more time to see if some other creds set shares this hash code
				final int hash = hashCode();
				rs = look.executeQuery("SELECT 1 FROM snmp_creds WHERE hash_code=" + hash);
				if (rs.next()) {
					return false;
				} else {
					// Do the update
					PreparedStatement query = null;
					try {
						if (version == SnmpVersion.V3) {
							query = dbh.prepareStatement(
									"UPDATE snmp_creds SET snmp_ver=3, v3_context=?, v3_user=?, v3_auth_pass=?, v3_priv_pass=?, v3_auth_scheme=?, v3_priv_scheme=?, hash_code=? WHERE row_id = ?");
							query.setString(1, context);
							query.setString(2, username);
							query.setString(3, hasAuthPass() ? Base64Encoder.encode(authPass).toString() : null);
							query.setString(4, hasPrivPass() ? Base64Encoder.encode(privPass).toString() : null);
							query.setString(5, authProtocol.toString());
							query.setString(6, privProtocol.toString());
							query.setInt(7, hash);
							query.setInt(8, rowId);

						} else { // V1V2
							query = dbh.prepareStatement(
									"UPDATE snmp_creds SET snmp_ver=1, v1_community=?, v1_rw_community=?, hash_code=? WHERE row_id = ?");
							query.setString(1, community);
							query.setString(2, rwCommunity);
							query.setInt(3, hash);
							query.setInt(4, rowId);
						}
						int affected = query.executeUpdate();
						result = (affected > 0);
						
					} finally {
						if (query != null) try { query.close(); } catch (Exception dx) { /* ignore */ }
					}
				}
			}
		} catch (SQLException e) {
			// The SQLException leaves this method unchecked even though the method declares no
			// throws clause.
			throw sneakyThrow(e);
		}
		return result;
	}

	/**
	 * Update an existing set of these credential in the <b>snmp_creds</b> table,
	 * with just the "label" field in the table. Will attempt this no matter what else is in the table.
	 * If you're making any other changes, call {@link #update(Connection) update()} instead of this.
	 * 
	 * @param dbh the database connection
	 */
	public void updateLabel(Connection dbh) {
		if (rowId < 0) {
			logger.warn("Cannot update snmp_creds - index not set");
			return;
		}
		// Update
		try (PreparedStatement query = dbh.prepareStatement(
				"UPDATE snmp_creds SET label=? WHERE row_id = ?")) {
			query.setString(1, label);
			query.setInt(2, rowId);
			query.executeUpdate();
		} catch (SQLException e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Move the row with index {@code mRow} in the <b>snmp_creds</b> table to index {@code rowIx},
	 * shifting the rows that would collide with it up by one,
	 * then reset the auto-increment counter to the highest index plus one.
	 * 
	 * @param dbh the database connection
	 * @param mRow the row to move, the old row index
	 * @param rowIx the intended final index of the moved row
	 * @return true if the rows were renumbered, false if no update was needed
	 */
	public static boolean renumberRows(Connection dbh, int mRow, int rowIx) {
		// Nothing to do if the params are the same
		if (mRow == rowIx || rowIx <= 0) {
			// rowIx of 0 or less is refused because row_id 0 serves as the parking slot for the
			// moving row.
			return false;
		}
		// Load all the rows and update row_ix in them as we go
		boolean result = false;
		try (Statement query = dbh.createStatement()) {
			// First set the value of the row we need to move
			int affected = query.executeUpdate("UPDATE snmp_creds SET row_id = 0 WHERE row_id = " + mRow);
			if (affected == 0) {
				// No move to make, presumably the creds don't exist in the table
				return false;
			}
			// Rows renumbered from here on
			int changed = 0;
			// Load the other rows and update them
			TreeMap<Integer, Integer> moves = new TreeMap<>();
			ResultSet rs = query.executeQuery("SELECT row_id FROM snmp_creds ORDER BY row_id");
			// Only a consecutive run of ids starting at rowIx is shifted; the first gap absorbs
			// the shift.
			int tail = rowIx; // Next index that would collide
			while (rs.next()) {
				int n = rs.getInt(1);
				// Skip the original index of the row being moved
				if (n != mRow) {
					if (n == tail) {
						tail = n+1;
						moves.put(n, tail);
					}
				}
			}
			logger.trace("snmp_creds remap: " + moves);
			if (!moves.isEmpty()) {
				// Reverse the moves to update the last one first
				ArrayList<Integer> renum = new ArrayList<>(moves.keySet());
				// Highest id first, so each row moves into an id that is already free.
				Collections.reverse(renum);
				// Update all the rows
				for (int row : renum) {
					changed += query.executeUpdate("UPDATE snmp_creds SET row_id="
							+ moves.get(row) + " WHERE row_id = " + row);
				}
			}
			// Update the row that's actually moving
			changed += query.executeUpdate("UPDATE snmp_creds SET row_id=" + rowIx + " WHERE row_id = 0");
			// See how many rows we changed
			result = (changed > 0);

			// Set the autoinc value to the max row_id plus 1
			rs = query.executeQuery("SELECT MAX(row_id) FROM snmp_creds");
			// The table still holds the moved row here, so MAX is not null.
			rs.next(); // aggregate functions always return a row
			final int nextAi = rs.getInt(1) + 1;
			// Realigns the identity counter so the next insert follows the highest id after
			// renumbering.
			query.executeUpdate("ALTER TABLE snmp_creds ALTER COLUMN row_id RESTART WITH " + nextAi);

			logger.trace("Updated {} snmp_creds row_ids; set autoincrement id to {}", changed, nextAi);

		} catch (SQLException sx) {
			throw sneakyThrow(sx);
		}
		return result;
	}

	/**
	 * Delete the credentials with the given index number {@code rowId} in the <b>snmp_creds</b> table.
	 * This does not do any reindexing of the rows, call {@link #renumberRows renumberRows()} yourself if you need to do that.
	 * 
	 * @param dbh the database connection
	 * @param rowId the index number to delete
	 * @return true if deleted, false if the index didn't exist in the table
	 * @throws SQLException if the query fails
	 */
	public static boolean deleteByRowId(Connection dbh, int rowId) throws SQLException {
		try (Statement query = dbh.createStatement()) {
			int affected = query.executeUpdate("DELETE FROM snmp_creds WHERE row_id = " + rowId);
			// See how many rows we affected
			return (affected > 0);
		}
	}

	/**
	 * Load all the credentials stored in the <b>snmp_creds</b> table.
	 * 
	 * @param dbh the database connection
	 * @return all the credentials found in the table
	 */
	public static List<SnmpCredentials> loadAll(Connection dbh) {
		// A null version means no WHERE clause, so every row is returned.
		return loadByVersion(dbh, null);
	}

	/**
	 * Load the credentials stored in the <b>snmp_creds</b> table
	 * for a particular SNMP version.
	 * 
	 * @param dbh the database connection
	 * @param version the version desired, use {@code null} for all
	 * @return the credentials
	 */
	public static List<SnmpCredentials> loadByVersion(Connection dbh, SnmpVersion version) {
		List<SnmpCredentials> creds = new ArrayList<>();
		StringBuilder sqlb = new StringBuilder("SELECT * FROM snmp_creds ");
		if (version != null) {
			sqlb.append("WHERE snmp_ver=");
			// V1V2 maps to stored version 1, the same value insert writes.
			sqlb.append(version == SnmpVersion.V3 ? "3" : "1");
		}
		sqlb.append(" ORDER BY row_id");

		try (Statement query = dbh.createStatement()) {
			ResultSet rs = query.executeQuery(sqlb.toString());
			while (rs.next()) {
				final SnmpCredentials next = fromResultSet(rs);
				creds.add(next);
			}
		} catch (Exception e) {
			// On error the rows read before the failure are still returned; callers cannot tell a
			// partial list from a full one.
			logger.error("Error loading credentials from snmp_creds table", e);
		}
		return creds;
	}

	/**
	 * Get a credential set from the snmp_creds table
	 * using the {@code row_id} primary key as index.
	 * 
	 * @param dbh the database connection
	 * @param index the index to load
	 * @return the creds, or null if index not found or on error
	 */
	public static SnmpCredentials loadByRowId(Connection dbh, int index) {
		// Make sure we can run a select
		try (Statement look = dbh.createStatement()) {
			// Return the row if it exists
			ResultSet rs = look.executeQuery("SELECT * FROM snmp_creds WHERE row_id = " + index);
			if (rs.next()) {
				return fromResultSet(rs);
			}
		} catch (Exception e) {
			logger.error("Error loading credential index {} from snmp_creds table", index, e);
		}
		return null;
	}

	// Make a new SnmpCredentials object from a ResultSet row
	private static SnmpCredentials fromResultSet(ResultSet rs) throws SQLException {
		SnmpCredentials result;
		final int snmpver = rs.getInt("snmp_ver");
		if (snmpver == 3) {
			result = fromStrings(
					rs.getString("v3_context"),
					rs.getString("v3_auth_scheme"),
					rs.getString("v3_priv_scheme"),
					rs.getString("v3_user"),
					rs.getString("v3_auth_pass"),
					rs.getString("v3_priv_pass"));
		} else {
			result = new SnmpCredentials(
					rs.getString("v1_community"),
					rs.getString("v1_rw_community"));
		}
		// Loaded rows get rowId and label so update and updateLabel can target them.
		result.rowId = rs.getInt("row_id");
		result.label = rs.getString("label");
		return result;
	}
	
	/**
	 * Make a new SnmpCredentials object from a set of strings.
	 * The encoded passwords are decoded with {@link CustomBase64InputStream CustomBase64InputStream}.
	 * 
	 * @param context the v3 context
	 * @param authHash the auth hash algorithm name
	 * @param privCipher the privacy encryption algorithm name
	 * @param username the v3 username
	 * @param authPass the v3 authpass, encoded with {@link Base64Encoder Base64Encoder}
	 * @param privPass the v3 privpass, encoded with Base64Encoder
	 * @return the instantiated object
	 */
	public static SnmpCredentials fromStrings(
			String context, String authHash, String privCipher,
			String username, String authPass, String privPass) {
		
		// Blank strings become null
		if (username != null && username.trim().isEmpty()) username = null;
		// Normalising blanks to null keeps hashCode and equals the same for "" and null after a
		// round trip.
		if (context != null && context.trim().isEmpty()) context = null;
		if (authPass != null) {
			// Only non-blank passwords are decoded; blank ones are treated as absent.
			if (authPass.trim().isEmpty()) authPass = null;
			else authPass = CustomBase64InputStream.decode(authPass).toString();
		}
		if (privPass != null) {
			if (privPass.trim().isEmpty()) privPass = null;
			else privPass = CustomBase64InputStream.decode(privPass).toString();
		}
		// Make the hash algorithm
		HashAlgorithm authHashEnum = HashAlgorithm.MD5;
		if (authHash != null && !authHash.trim().isEmpty()) {
			try {
				// Unknown names fall back to MD5 or DES without any error or log.
				authHashEnum = HashAlgorithm.valueOf(authHash.trim());
			} catch (IllegalArgumentException bad) {
				// ignore
			}
		}
		// Privacy algorithm enum
		PrivacyAlgorithm privProtoEnum = PrivacyAlgorithm.DES;
		if (privCipher != null && !privCipher.trim().isEmpty()) {
			try {
				privProtoEnum = PrivacyAlgorithm.valueOf(privCipher.trim());
			} catch (IllegalArgumentException bad) {
				// ignore
			}
		}
		// Return object
		return new SnmpCredentials(context, username, authPass, privPass, authHashEnum, privProtoEnum);
	}
	
	@Override
	public String toString() {
		if (version == SnmpVersion.V3) {
			// Passwords are shown only as yes or no so their values stay out of logs.
			return "V3 {context=" + (hasContext()?context:"(blank)")
					+ ", authScheme=" + authProtocol + ", privScheme=" + privProtocol
					+ ", username=" + (hasUsername()?username:"(blank)")
					+ ", authPass=" + (authPass != null ? "(yes)" : "(no)")
					+ ", privPass=" + (privPass != null ? "(yes)" : "(no)")
					+ (rowId>0 ? ", index=" + rowId : "") + "}";
		}
		// The community itself is printed in full here.
		return "V1V2 {community=" + community
				+ (hasRwCommunity() ? ", rwCommunity=" + rwCommunity : "")
				+ "}";
	}

	// hashCode and equals leave out rowId and label

	@Override
	public int hashCode() {
		// This value is stored in the hash_code column, so changing the fields used or their order
		// stops matching rows already stored.
		if (version == SnmpVersion.V3) {
			// Protocols go in by name, so the hash depends on enum names and not on enum identity.
			return Objects.hash("V3", context, authProtocol.toString(), privProtocol.toString(), username, authPass, privPass);
		} else {
			return Objects.hash("V1V2", community, rwCommunity);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		SnmpCredentials other = (SnmpCredentials) obj;
		// Equal objects always hash alike, because hashCode reads only fields compared here.
		if (version != other.version) return false;
		if (!Objects.equals(community, other.community)) return false;
		if (!Objects.equals(rwCommunity, other.rwCommunity)) return false;
		if (!Objects.equals(context, other.context)) return false;
		if (!Objects.equals(username, other.username)) return false;
		if (!Objects.equals(authPass, other.authPass)) return false;
		if (!Objects.equals(privPass, other.privPass)) return false;
		if (authProtocol != other.authProtocol) return false;
		if (privProtocol != other.privProtocol) return false;
		return true;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
