package com.bradano.connection;

import com.bradano.http.HttpScheme;

/**
 * Connection settings for reaching a server.
 * 
 *
 */

public final class ConnectionSettings {
    private String host = null;
    private HttpScheme scheme = HttpScheme.http;
    private ProxySettings proxy = null;


    public final HttpScheme getScheme() {
        return scheme;

    }

    /**
     * @param scheme
     *            the scheme to set
     */

    public final void setScheme(HttpScheme scheme) {
        this.scheme = scheme;

    }


    /**
     * @return the host
     */

    public final String getHost() {
        return host;

    }


    /**
     * @param host
     *            the host to set
     */

    public final void setHost(String host) {
        this.host = host;

    }


    /**
     * @return the port
     */

    public final int getPort() {
        if (scheme == HttpScheme.https)
            return 443;
        return 80;

    }


    /**
     * @return the proxy
     */

    public final ProxySettings getProxy() {
        return proxy;

    }


    /**
     * @param proxy
     *            the proxy to set
     */

    public final void setProxy(ProxySettings proxy) {
        this.proxy = proxy;

    }

}
