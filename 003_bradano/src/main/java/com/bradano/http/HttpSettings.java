package com.bradano.http;

/**
 * A simple class for holding details about how to manage HTTP requests.
 *
 */
public final class HttpSettings {

    private String host = null;
    private HttpScheme scheme = HttpScheme.http;
    private ProxySettings proxy = null;
    /**
     * Defaults to empty so getUsername can trim without a null check.
     */
    private String username = "";
    private char[] password = null;

    /**
     * Returns the URL scheme to be used (i.e. http or https).
     *
     * @return HttpScheme.http or HttpScheme.https
     */
    public final HttpScheme getScheme() {
        return scheme;
    }

    public final void setScheme(HttpScheme scheme) {
        this.scheme = scheme;
    }

    public final String getHost() {
        return host;
    }

    public final void setHost(String aHost) {
        host = aHost;
    }

    /**
     * Derived from the scheme alone, e.g. https gives 443 and http gives 80; no other port can be
     * set.
     */
    public final int getPort() {
        if (scheme == HttpScheme.https) {
            return 443;
        } else {
            return 80;
        }
    }

    public final ProxySettings getProxy() {
        return proxy;
    }

    public final void setProxy(ProxySettings proxy) {
        this.proxy = proxy;
    }

    public final String getUsername() {
        return username.trim();
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final String getPassword() {
        // Needs setPassword to have been called first, since the password starts as null.
        return new String(password);
    }

    public final void setPassword(String password) {
        // Keeps a char array built from the string.
        this.password = password.toCharArray();
    }

}
