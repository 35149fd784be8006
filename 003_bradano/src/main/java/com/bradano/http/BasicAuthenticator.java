package com.bradano.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds fixed authentication details and supplies them whenever authentication is requested, e.g. by a SOCKS proxy.
 *
 */
public class BasicAuthenticator extends Authenticator {
    private static final Logger log = LoggerFactory.getLogger(BasicAuthenticator.class);
    private final String username;
    /**
     * Holds the caller's array as given, so later changes to it show up here.
     */
    private final char[] password;

    public BasicAuthenticator(String username, char[] password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        log.debug("Authentication callback invoked");
        // The same credentials are returned for every request, whatever host or scheme is asking.
        return new PasswordAuthentication(username, password);
    }
}
