/*
 * Plain mutable holder for a device's internal id, host name, IP address, MAC and manufacturer
 * serial, with public fields that default to 0 and null; toString leaves out hostName.
 */
package com.bradano.core;

public class MinimalDevice {
	public int internalId = 0;
	public String hostName = null;
	public String ipAddress = null;
	public String macAddress = null;
	public String mfrSerial = null;

	@Override
	public String toString() {
		return "MinimalDevice{" + "internalId=" + internalId + ", ipAddress=" + ipAddress + ", macAddress="
				+ macAddress + ", mfrSerial=" + mfrSerial + '}';
	}
}
