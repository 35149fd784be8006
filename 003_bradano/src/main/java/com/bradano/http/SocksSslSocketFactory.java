/*
 * Supplies the socket under HttpClient's TLS connections, always opened through a SOCKS proxy read
 * from the request context. The parent SSLConnectionSocketFactory then layers TLS over that socket
 * using the SSL context passed to the constructor.
 */
package com.bradano.http;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Override the SSLConnectionSocketFactory createSocket method to use a Proxy and an Authenticator.
 *
 */
public final class SocksSslSocketFactory extends SSLConnectionSocketFactory {

    public SocksSslSocketFactory(SSLContext sslcontext) {
        super(sslcontext);
    }

    @Override
    public final Socket createSocket(final HttpContext context) {
        // Unlike the plain factory, this one has no fallback, so socks.address must be present: a
        // null address makes the SOCKS Proxy constructor throw IllegalArgumentException.
        final InetSocketAddress socksaddr = (InetSocketAddress) context.getAttribute("socks.address");
        final Proxy proxy = new Proxy(Proxy.Type.SOCKS, socksaddr);
        final Authenticator authenticate;
        if ((authenticate = (Authenticator) context.getAttribute("socks.authentication")) != null) {
            Authenticator.setDefault(authenticate);
        }
        return new Socket(proxy);
    }
}
