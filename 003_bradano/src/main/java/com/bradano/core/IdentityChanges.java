/*
 * Groups change records for eoid, MAC and serial under one overall flag. toString prints "No
 * change" whenever that overall flag is false, even if a field's own flag is set; otherwise it
 * lists only the changed fields, in eoid, serial, MAC order.
 */
package com.bradano.core;

public final class IdentityChanges {
	public boolean changed = false;
	public IdentityChangeField eoid = new IdentityChangeField(this),
			mac = new IdentityChangeField(this),
			serial = new IdentityChangeField(this);

	@Override
	public final String toString() {
		if (!changed) {
			return "No change";
		}
		StringBuilder buff = new StringBuilder();
		if (eoid.changed) {
			buff.append("Eoid: db=").append(eoid.dbValue).append(", remote=").append(eoid.remoteValue).append(
					" ");
		}
		if (serial.changed) {
			buff.append("Serial: db=").append(serial.dbValue).append(", remote=").append(serial.remoteValue).append(
					" ");
		}
		if (mac.changed) {
			buff.append("MAC: db=").append(mac.dbValue).append(", remote=").append(mac.remoteValue).append(
					" ");
		}
		return buff.toString();
	}
}
