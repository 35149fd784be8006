package com.bradano.http;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Very simple class for holding proxy settings.
 * <p>
 * A proxy type of {@link Proxy.Type#DIRECT} means no proxy will be used.
 *
 */
public final class ProxySettings {

    private String host = null;
    private int port = 0;
    private Proxy.Type type;
    private String username = null;
    private char[] password = null;

    /**
     * Sets up a proxy settings object with null credentials.
     *
     * @param host proxy Hostname or IP address
     * @param port proxy port number
     * @param type {@link Proxy.Type#DIRECT} or {@link Proxy.Type#HTTP} or {@link Proxy.Type#SOCKS}
     */
    public ProxySettings(String host, int port, Proxy.Type type) {
        // A null username makes hasCredentials return false.
        this(host, port, type, null, null);
    }

    public ProxySettings(String host, int port, Proxy.Type type, String username, char[] password) {
        this.host = host;
        this.port = port;
        this.type = type;
        this.username = username;
        this.password = password;
    }

    /**
     * Hostname or IP address.
     *
     * @return host
     */
    public final String getHost() {
        // Host must be set; it is trimmed on every read.
        return host.trim();
    }

    /**
     * Proxy connection port.
     *
     * @return host port number
     */
    public final int getPort() {
        return port;
    }

    /**
     * Proxy type.
     *
     * @return the static proxy type initialised object
     * @see Proxy
     */
    public final Proxy.Type getType() {
        return type;
    }

    /**
     * Is a proxy to be used
     *
     * @return true unless the type is {@link Proxy.Type#DIRECT}
     */
    public final boolean isEnabled() {
        return type != null && type != Proxy.Type.DIRECT;
    }

    /**
     * Username for proxy connection, if useful.
     *
     * @return username
     */
    public final String getUsername() {
        // Call only when hasCredentials is true, because a null username cannot be trimmed.
        return username.trim();
    }

    /**
     * Is a username present
     *
     * @return true if a non-blank username is set
     */
    public final boolean hasCredentials() {
        // A whitespace-only name counts as absent.
        if (username != null && username.trim().length() > 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Proxy password.
     *
     * @return password
     */
    public final char[] getPassword() {
        // Returns the stored array itself, so callers can change it.
        return password;
    }

    @Override
    public final String toString() {
        String string = type.name();
        if (type != Proxy.Type.DIRECT) {
            // Building an InetSocketAddress from a host name resolves it, so toString may do a DNS
            // lookup.
            string += " proxy: " + new java.net.InetSocketAddress(host, port);
            if (hasCredentials()) {
                // Only the user name is shown; the password is never included.
                string += " with proxy authentication user: " + username;
            }
        }
        return string;
    }

}
