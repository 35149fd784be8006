package com.bradano.core;

/**
 * SNMPv3 privacy algorithms.
 * The names are stored in the database and parsed back with {@code valueOf}.
 * 
 */
public enum PrivacyAlgorithm {
	/**
	 * Renaming a constant stops stored rows matching; unknown names load as DES.
	 */
	DES, AES;
}
