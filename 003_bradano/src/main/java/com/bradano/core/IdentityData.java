/*
 * Holds a device's serial, MAC and eOid, loaded either from the monitor_list table or from an SNMP
 * session, with validity flags set from MonitorUtils checks. The comparison methods score how this
 * instance differs from another. They count a mismatch only when both sides hold valid values,
 * except that compareMac and compareSerial also score the case where only the other side holds a
 * valid value.
 */
package com.bradano.core;

import com.bradano.LogUtil;
import com.bradano.snmp.SnmpSession;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class IdentityData {
	public String serial = null, mac = null;
	// -1 means not checked
	public int eOid = -1;
	public boolean validSerial = false, validMac = false;

	public final void assignValues(String mac, String serial, int eOid) {
		this.mac = mac;
		this.validMac = MonitorUtils.isMacAddress(this.mac);
		this.serial = serial;
		validSerial = MonitorUtils.isUsableName(this.serial);
		this.eOid = eOid;
	}

	public final void loadFromDb(LicenceManager lm, int internalId) {
		try {
			ResultSet rs = lm.getStatement().executeQuery(
					"SELECT mac_address, mfr_serial, e_oid FROM monitor_list WHERE internal_id = " + internalId);
			// If no row matches, every field keeps its previous value; an SQL NULL e_oid reads as
			// 0.
			if (rs.next()) {
				assignValues(rs.getString(1), rs.getString(2), rs.getInt(3));
			}
		} catch (SQLException e) {
			LogUtil.logError("IdentityData.set", e);
		}
	}

	public final void loadFromSnmp(SnmpSession session) {
		// A positive stored eOid is passed as a hint to the search; otherwise, including -1 for
		// not checked and 0, a full search runs. The long result is narrowed to int.
		if (this.eOid > 0) {
			this.eOid = (int) MonitorUtils.findManOidWithHint(session, (long) this.eOid);
		} else {
			this.eOid = (int) MonitorUtils.findManOid(session);
		}
		this.mac = MonitorUtils.getMacAddress(session, (long) this.eOid);
		this.validMac = MonitorUtils.isMacAddress(this.mac);
		CommandResult result = MonitorUtils.getSerial(session, this.eOid);
		// A null result clears validSerial but leaves serial as it was; an unsuccessful result or
		// one with no message leaves both unchanged.
		if (result == null) {
			this.validSerial = false; // No determination
		} else {
			if (result.success && result.message != null) {
				this.serial = result.message;
				this.validSerial = MonitorUtils.isUsableName(this.serial);
			}
		}
	}

	@Override
	public final String toString() {
		return "IdentityData{" + "serial=" + serial + ", mac=" + mac + ", eOid=" + eOid + ", validSerial="
				+ validSerial + ", validMac=" + validMac + '}';
	}

	public final int eOidMismatch(int otherEOid) {
		// Returns 1 only when both values are positive and differ, so -1 or 0 on either side never
		// counts as a mismatch.
		return (this.eOid > 0 && otherEOid > 0 && this.eOid != otherEOid) ? 1 : 0;
	}

	public final int compareMac(IdentityData other) {
		// Example: this side invalid and the other valid gives 1; both valid and differing only in
		// letter case gives 0 because of equalsIgnoreCase.
		return (this.validMac && other.validMac && !this.mac.equalsIgnoreCase(other.mac))
				|| (!this.validMac && other.validMac) ? 1 : 0;
	}

	public final int compareSerial(IdentityData other) {
		// Scores 2 for two valid serials that differ, 1 when only the other side has a valid
		// serial, and 0 otherwise.
		return (this.validSerial && other.validSerial && !this.serial.equalsIgnoreCase(other.serial))
				? 2
				: ((!this.validSerial && other.validSerial) ? 1 : 0);
	}

	public final boolean sameSerial(IdentityData other) {
		return this.validSerial && other.validSerial && this.serial.equalsIgnoreCase(other.serial);
	}

}
