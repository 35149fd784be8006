/*
 * Creates the plain sockets HttpClient connects with, routing them through a SOCKS proxy when the
 * request context holds a socks.address attribute. Without that attribute it returns an ordinary
 * unconnected socket, so requests go out directly.
 */
package com.bradano.http;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Override the PlainConnectionSocketFactory createSocket method to use a Proxy and an Authenticator.
 *
 */
public final class PlainSocksSocketFactory extends PlainConnectionSocketFactory {

    @Override
    public final Socket createSocket(final HttpContext context) {
        Socket socket = new Socket();
        final InetSocketAddress socksaddr;
        if ((socksaddr = (InetSocketAddress) context.getAttribute("socks.address")) != null) {
            final Proxy proxy = new Proxy(Proxy.Type.SOCKS, socksaddr);
            socket = new Socket(proxy);
            final Authenticator authenticate;
            if ((authenticate = (Authenticator) context.getAttribute("socks.authentication")) != null) {
                // Authenticator.setDefault is JVM-wide, so after this call the authenticator also
                // answers authentication requests from other connections in the process.
                Authenticator.setDefault(authenticate);
            }
        }
        return socket;
    }
}
