package com.bradano.core;

/**
 * The outcome of a command or a device read: a success flag and one text, which holds the reply
 * message or the value read (for example a serial number).
 */
public class CommandResult {
	public boolean success;
	public String message;

	public CommandResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	/**
	 * Cleans a string for storing or sending: null becomes "", control characters are dropped and
	 * the result is trimmed.
	 */
	public static String cleanString(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isISOControl(c)) {
				sb.append(c);
			}
		}
		return sb.toString().trim();
	}
}
