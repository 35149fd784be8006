package com.bradano.connection;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * <p>
 * Contact details for a proxy server.
 * 
 * 
 */

public final class ProxySettings {
    private String host = null;
    private int port = 0;
    private Proxy.Type type;
    private String user = null;
    private char[] password = null;

    /**
     * 
     * Construct proxy settings from native {@code Proxy} settings without any credentials supplied.
     * 
     * @param proxy
     *            If {@code Proxy.type} is {@code Proxy.Type.DIRECT} then host will be {@code null} and port will be -1.
     */

    public ProxySettings(Proxy proxy) {
        this(hostOf(proxy), portOf(proxy), proxy.type(), null, null);
    }

    public ProxySettings(Proxy proxy, String user, char[] password) {
        this(hostOf(proxy), portOf(proxy), proxy.type(), user, password);
    }

    private static String hostOf(Proxy proxy) {
        String host = null;
        if (null != proxy && proxy.type() != Proxy.Type.DIRECT) {
            InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
            host = proxyAddress.getHostName();
        }
        return host;

    }


    private static int portOf(Proxy proxy) {
        int port = -1;
        if (null != proxy && proxy.type() != Proxy.Type.DIRECT) {
            InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
            port = proxyAddress.getPort();
        }
        return port;

    }


    /**
     * @param host
     *            host name or IP address
     * @param port
     *            port number
     * @param type
     *            of proxy being used
     * @param user
     *            {@code null} if no user name
     * @param password
     *            {@code null} if no password
     */
    private ProxySettings(String host, int port, Proxy.Type type, String user, char[] password) {
        this.host = host;
        this.port = port;
        this.type = type;
        this.user = user;
        this.password = password;
    }


    /**
     * @return the host name or IP address of the proxy server
     */

    public final String getHost() {
        return host.trim();

    }


    /**
     * @return the port number for communication with the proxy server.
     */

    public final int getPort() {
        return port;

    }


    /**
     * @return the HTTP, SOCKS etc. protocol type supported by the proxy server
     */

    public final Proxy.Type getType() {
        return type;

    }


    /**
     * @return the trimmed user name to supply to the proxy server.
     */

    public final String getUser() {
        return user.trim();

    }


    /**
     * @return true if there is at least one character in the user name of the proxy authentication credentials. False if no user name is supplied.
     */

    public final boolean hasCredentials() {
        if (user == null || user.trim().length() == 0) {
            return false;
        }
        return true;

    }


    /**
     * The returned {@code char[]} array should not be copied to a {@code String} unless the string value is temporary and swiftly released.
     * 
     * @return the password to supply to proxy server or {@code null} if no password is required.
     */

    public final char[] getPassword() {
        return password;

    }

    @Override
    public final String toString() {
        String result = type.name();
        if (type != Proxy.Type.DIRECT) {
            result += " proxy: " + new InetSocketAddress(host, port);
            if (hasCredentials()) {
                result += " with proxy authentication user: " + user;
            }
        }
        return result;

    }

}
