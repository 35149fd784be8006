package com.bradano.core;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// Disable SSL checks for EKM's HTTPS connections
final class TrustAllCertsManager implements X509TrustManager {
	@Override
	public final void checkClientTrusted(X509Certificate[] certs, String authType) {
		// Do nothing, we want to trust any client
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] certs, String authType) {
		// Do nothing, we want to trust any server
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
