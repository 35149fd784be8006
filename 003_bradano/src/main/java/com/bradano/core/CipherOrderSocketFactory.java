/*
 * Wraps another SSL socket factory and reorders the enabled cipher suites of every socket it
 * creates, moving each suite whose name starts with TLS_DHE behind all the others. The order
 * within each of the two groups is kept. Every createSocket overload lets the delegate create the
 * socket and then passes it through orderCipherSuites. The new order is worked out from the first
 * socket only and cached in an instance field, so later sockets from the same factory all get that
 * same array.
 */
package com.bradano.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// Wraps a socket factory so that TLS_DHE cipher suites are tried after all
// other enabled suites
final class CipherOrderSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory delegate;
	/**
	 * Null until the first socket is created; after that it is reused for every later socket
	 * without looking at their own enabled suites.
	 */
	private String[] orderedCipherSuites = null;

	public CipherOrderSocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	@Override
	public final String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public final String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return orderCipherSuites(delegate.createSocket(socket, host, port, autoClose));
	}

	@Override
	public final Socket createSocket(String host, int port) throws IOException {
		return orderCipherSuites(delegate.createSocket(host, port));
	}

	@Override
	public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return orderCipherSuites(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public final Socket createSocket(InetAddress host, int port) throws IOException {
		return orderCipherSuites(delegate.createSocket(host, port));
	}

	@Override
	public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return orderCipherSuites(delegate.createSocket(address, port, localAddress, localPort));
	}

	private Socket orderCipherSuites(Socket socket) {
		// The cast assumes the delegate returns SSLSocket instances; any other Socket type throws
		// ClassCastException here.
		final SSLSocket sslSocket = (SSLSocket) socket;
		if (orderedCipherSuites == null) {
			final List<String> matchedCiphers = new ArrayList<>(sslSocket.getEnabledCipherSuites().length);
			final List<String> unmatchedCiphers = new ArrayList<>();
			for (String cs : sslSocket.getEnabledCipherSuites()) {
				// Despite the list names, DHE suites go to the tail list; for example enabled [A,
				// TLS_DHE_X, B] becomes [A, B, TLS_DHE_X].
				if (cs.startsWith("TLS_DHE")) {
					unmatchedCiphers.add(cs);
				} else {
					matchedCiphers.add(cs);
				}
			}
			matchedCiphers.addAll(unmatchedCiphers);
			orderedCipherSuites = matchedCiphers.toArray(String[]::new);
		}
		// Applied on every call, so each socket gets the cached order even when it is served from
		// the cache.
		sslSocket.setEnabledCipherSuites(orderedCipherSuites);
		return socket;
	}

}
