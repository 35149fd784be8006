package com.bradano.core;

/**
 * SNMPv3 authentication hash algorithms.
 * The names are stored in the database and parsed back with {@code valueOf}.
 * 
 */
public enum HashAlgorithm {
	/**
	 * Renaming a constant stops stored rows matching; unknown names load as MD5.
	 */
	MD5, SHA1, SHA224, SHA256, SHA384, SHA512;
}
