/*
 * Extends the minimal device record with label, manId, description, status, type and modelId, and
 * orders devices by internal id.
 */
package com.bradano.core;

public final class MonitorDevice extends MinimalDevice implements Comparable {

	private String label = null;
	private int manId = 0;
	private String description = null;
	public int status;
	public String type;
	public int modelId = -1;

	public MonitorDevice(int internalId, String address, String mac, String serial, String hostName, int modelId) {
		this.internalId = internalId;
		this.ipAddress = address;
		this.status = -1;
		// A host name that is itself a valid IP address is dropped, leaving hostName null, so the
		// field holds only real names.
		if (!MonitorUtils.isValidIpAddress(hostName)) {
			this.hostName = hostName;
		}
		this.macAddress = mac;
		this.mfrSerial = serial;
		this.modelId = modelId;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String s) {
		label = s;
	}

	public final int getManId() {
		return manId;
	}

	public final void setManId(int i) {
		manId = i;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String s) {
		description = s;
	}

	@Override
	public final int compareTo(Object b) {
		if (b instanceof MonitorDevice) {
			// Example: ids 3 and 10 give -7, which sorts ascending by id; any argument that is not
			// a MonitorDevice gets -1.
			return this.internalId - ((MonitorDevice) b).internalId;
		} else {
			return -1;
		}
	}

	@Override
	public final String toString() {
		return "MonitorDevice{" + "manId=" + manId + ", type=" + type + ", " + super.toString() + "}";
	}
}
