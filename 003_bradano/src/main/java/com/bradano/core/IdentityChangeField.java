/*
 * Records one identity attribute: whether it changed, plus its remote and database values, which
 * start as false and empty strings; the IdentityChanges argument is not stored.
 */
package com.bradano.core;

public final class IdentityChangeField {
	public boolean changed;
	public String remoteValue;
	public String dbValue;
	public IdentityChangeField(final IdentityChanges ic) {
		this.changed = false;
		this.remoteValue = "";
		this.dbValue = "";
	}
	@Override
	public final String toString() {
		return "IdentityChangeField{" + "changed=" + changed + ", remoteVal=" + remoteValue + ", dbVal=" + dbValue
				+ "}";
	}
}
