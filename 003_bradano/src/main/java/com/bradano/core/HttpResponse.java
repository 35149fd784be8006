package com.bradano.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The reply of a device web server to one request: its status and an open body stream, which
 * {@link #close()} releases. A request that got no reply gives a response with no status.
 */
final class HttpResponse implements AutoCloseable {
	private final URL url;
	private int statusCode = -1;
	private String statusMessage;
	private InputStream body;

	private HttpResponse(HttpURLConnection conn) {
		this.url = conn.getURL();
	}

	/**
	 * Sends the request of the connection and opens its reply.
	 */
	static HttpResponse open(HttpURLConnection conn) {
		HttpResponse response = new HttpResponse(conn);
		response.read(conn);
		return response;
	}

	/**
	 * POSTs the body text (UTF-8) on the connection and opens its reply.
	 */
	static HttpResponse open(HttpURLConnection conn, String postBody) throws IOException {
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(postBody.getBytes(StandardCharsets.UTF_8));
		}
		return open(conn);
	}

	private void read(HttpURLConnection conn) {
		try {
			statusCode = conn.getResponseCode();
			statusMessage = conn.getResponseMessage();
		} catch (IOException e) {
			DeviceWebClient.log.trace("No response from {} : {}", url, e.toString());
			statusCode = -1;
			return;
		}
		try {
			body = isSuccess() ? conn.getInputStream() : conn.getErrorStream();
		} catch (IOException e) {
			body = conn.getErrorStream();
		}
	}

	boolean isSuccess() {
		return statusCode >= 200 && statusCode < 300;
	}

	boolean hasResponse() {
		return statusCode > 0;
	}

	boolean hasBody() {
		return body != null;
	}

	InputStream getBody() {
		return body;
	}

	int getStatusCode() {
		return statusCode;
	}

	URL getUrl() {
		return url;
	}

	/**
	 * Reads the whole body as text ("" when there is none).
	 *
	 * @param withStatus
	 *            put the status line first
	 */
	String readText(boolean withStatus) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (withStatus) {
			sb.append(this).append('\n');
		}
		if (body != null) {
			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = body.read(chunk)) > 0) {
				buff.write(chunk, 0, n);
			}
			sb.append(new String(buff.toByteArray(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	@Override
	public void close() {
		if (body != null) {
			try {
				body.close();
			} catch (IOException e) {
				// already gone
			}
			body = null;
		}
	}

	@Override
	public String toString() {
		return hasResponse() ? "HTTP " + statusCode + " " + statusMessage : "no response";
	}
}
