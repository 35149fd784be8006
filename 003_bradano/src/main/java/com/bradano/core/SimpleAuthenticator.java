/*
 * Gives JavaMail the same fixed username and password whenever a session asks for authentication,
 * creating a new PasswordAuthentication on each request.
 */
package com.bradano.core;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class SimpleAuthenticator extends Authenticator {
	private String username = null;
	private String password = null;

	SimpleAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public final PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}
}
