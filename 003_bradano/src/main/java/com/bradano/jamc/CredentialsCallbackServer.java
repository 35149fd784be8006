package com.bradano.jamc;

import com.bradano.core.HashAlgorithm;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.bradano.core.PrivacyAlgorithm;
import com.bradano.core.SnmpCredentials;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.net.SocketTimeoutException;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP server that receives JAMC credentials callback requests
 * and responds with the stored SNMP credentials
 */
final class CredentialsCallbackServer extends NanoHTTPD {

	/** Configuration interface, for database queries */
	private final LicenceManager config;

	/**
	 * Constructor
	 * @param port the port to listen on
	 */
	public CredentialsCallbackServer(final int port) {
		// Binds to the loopback address only, so only processes on this host can reach the
		// callback.
		super("127.0.0.1", port);
		// Each server opens its own config interface, which stop() closes.
		this.config = new LicenceManager();
	}

	/**
	 * Only a POST with an x-api-key header equal to the stored ISV API key is answered with
	 * credentials. Every other outcome returns an empty-bodied response: 401 for a missing or
	 * wrong key, 404 for an unknown device or one without credentials, 400 for a bad request and
	 * 500 on any exception.
	 */
	@Override
	public final Response serve(final IHTTPSession session) {
		try {
			if (session.getMethod() == Method.POST) {
				// check the API key (required header)
				String xApiKey = session.getHeaders().get("x-api-key");
				// not having the API key header is an error
				if (xApiKey == null) {
					return errorResponse(Status.UNAUTHORIZED);
				}
				else {
					// config interface will need to be synch'd
					synchronized (this.config) {
						// check the API key
						String isvApiKey = JamcManager.getIsvApiKey(this.config);
						// If no ISV key is stored yet, every request is rejected.
						if (isvApiKey == null || !isvApiKey.equals(xApiKey)) {
							// only the static API key included with requests is checked
							CredentialsService.log.trace("JAMC credentials callback invoked with non-matching API key, ignoring request.");
							return errorResponse(Status.UNAUTHORIZED);
						}
						else {
							// parse the POST data
							final Map<String, String> files = new HashMap<>();
							// NanoHTTPD places a raw POST body under the "postData" key, so a body
							// of another form leaves it null and ends in 400.
							session.parseBody(files);
							final String postData = files.get("postData");
							if (postData != null) {
								// log
								CredentialsService.log.trace("Received JAMC credentials callback: {}", postData);
								try {
									// parse the request
									final JSONArray jsonDevices = new JSONArray(postData);
									// Only the first element is handled; an empty array throws
									// JSONException and ends in 400.
									final JSONObject jsonMonitor = jsonDevices.getJSONObject(0);
									final JSONObject jsonDevice = jsonMonitor.getJSONObject("Addressing");
									// A missing Address yields an empty string, which fails the
									// check below.
									final String deviceIp = jsonDevice.optString("Address");
									if (MonitorUtils.isValidIpAddress(deviceIp)) {
										// look up the device internal_id
										final ResultSet rs = this.config.getStatement().executeQuery("SELECT internal_id FROM device_list WHERE ip_address='" + deviceIp.trim().replace("'", "''") + "'");
										// Only the first matching row is used.
										if (rs.next()) {
											// load credentials from database
											final int deviceId = rs.getInt(1);
											final SnmpCredentials credentials = SnmpCredentials.loadForDevice(deviceId, this.config.getConnection2());
											if (credentials != null) {
												CredentialsService.log.trace("Stored credentials for device {} are {}", deviceId, credentials);
												// create the JSON objects for callback response
												final JSONObject deviceCredentials;
												// if there are v3 credentials
												if (credentials.isV3()) {
													final JSONObject v3JSON = new JSONObject();
													// org.json drops a key when its value is null, so
													// absent values are left out of the response instead
													// of sent as null.
													v3JSON.put("Context", credentials.hasContext() ? credentials.getContext() : null);

													v3JSON.put("UserName", credentials.hasUsername() ? credentials.getUsername() : null);
													v3JSON.put("AuthenticationPassword", credentials.hasAuthPass() ? credentials.getAuthPass() : null);
													// Any protocol other than MD5 is reported as Sha1,
													// and any privacy protocol other than DES as Aes128.
													v3JSON.put("AuthenticationProtocol", credentials.getAuthProtocol() == HashAlgorithm.MD5 ? "Md5" : "Sha1");
													v3JSON.put("PrivacyPassword", credentials.hasPrivPass() ? credentials.getPrivPass() : null);
													v3JSON.put("PrivacyProtocol", credentials.getPrivProtocol() == PrivacyAlgorithm.DES ? "Des" : "Aes128");
													deviceCredentials = new JSONObject().put("SnmpV3", v3JSON);
												}
												// v1/v2 credentials: a read and a read/write community name
												// if no RW community name given, the RO one will double as the RW one
												else {
													final JSONObject communityV1V2R = new JSONObject();
													communityV1V2R.put("Password", credentials.hasCommunity() ? credentials.getCommunity() : null);
													final JSONObject communityV1V2RW = new JSONObject();
													// RW community falls back to the read community,
													// then to no value.
													communityV1V2RW.put("Password", credentials.hasRwCommunity() ? credentials.getRwCommunity() : credentials.hasCommunity() ? credentials.getCommunity() : null);
													deviceCredentials = new JSONObject().put("SnmpV1V2Read", communityV1V2R).put("SnmpV1V2ReadWrite", communityV1V2RW);
												}
												// append to the response
												jsonMonitor.put("DeviceCredentials", deviceCredentials);
												// done with the response; the JSON array was modified in place, so we can send it back as-is
												final JSONObject jsonResponse = new JSONObject().put("Results", jsonDevices);
												// The request array is echoed with DeviceCredentials
												// added to its first element; other elements are
												// returned unchanged.
												return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", jsonResponse.toString());
											}
											else {
												CredentialsService.log.trace("No credentials stored for device {}", deviceId);
												return errorResponse(Status.NOT_FOUND);
											}
										}
										else {
											CredentialsService.log.trace("No device with IP {}", deviceIp);
											return errorResponse(Status.NOT_FOUND);
										}
									}
									else {
										// Falls through to the 400 response below.
										CredentialsService.log.trace("No IP address in credentials callback request");
									}
								}
								catch (final JSONException je) {
									CredentialsService.log.trace("Error parsing credentials callback request: {}", je.getMessage());
								}
							}
						}
					}
				}
			}
			// if not a POST request, or no POST data
			return errorResponse(Status.BAD_REQUEST);
		}
		catch (final SocketTimeoutException ste) {
			// timeouts are only logged at trace level
			CredentialsService.log.trace("SocketTimeoutException serving response to JAMC credentials callback", ste);
			return errorResponse(Status.INTERNAL_ERROR);
		}
		catch (final Throwable t) {
			CredentialsService.log.warn("Error serving response to JAMC credentials callback", t);
			// Any other failure, including database errors, is logged at warn level and answered
			// with 500.
			return errorResponse(Status.INTERNAL_ERROR);
		}
	}

	@Override
	public final void stop() {
		super.stop();
		// close the config interface
		try {
			// Close errors are ignored so stop() always completes.
			this.config.closeConnection();
		}
		catch (final Exception e) {
			// do nothing
		}
	}

	/**
	 * Utility method, creates and returns an empty NanoHTTPD Reponse, with a status
	 * @param status HTTP status to return
	 * @return empty response
	 */
	private static Response errorResponse(final Status status) {
		final Response resp = newFixedLengthResponse(status, "text/plain", "");
		// Sets an explicit zero length for the empty body.
		resp.addHeader("content-length", "0");
		return resp;
	}
}
