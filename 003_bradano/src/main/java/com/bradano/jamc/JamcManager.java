package com.bradano.jamc;

import com.bradano.Base64Encoder;
import com.bradano.CustomBase64InputStream;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.SnmpCredentials;
import com.bradano.jamc.task.TaskQueue;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for managing JAMC functionality,
 * including the connection status watcher.
 */
public class JamcManager {

	/**
	 * Constructor, intentionally private as this
	 * is a static-only utility class.
	 */
	private JamcManager() {
		// do nothing
	}

	/** Cached status, updated by updateStatus() */
	private static JamcStatus currentStatus = null;
	/** Cached connector ID, updated by updateStatus() */
	private static String connectorId = null;

	/** Used to cache the most recent status/warning/error text of the JAMC connection */
	private static String statusText = null;
	/** Last discovery notification time per device, used to avoid notifying JAMC too often */
	private static final Map lastDiscoveryTimes = new HashMap();

	/** Logger for logging! */
	private static final Logger logger = LoggerFactory.getLogger(JamcManager.class);

	/** Lambda method to remove null and blank strings */
	private static final Function<String, String> trimToNull = s -> s == null || s.trim().isEmpty() ? null : s.trim();

	/**
	 * Gets the JAMC status as recorded by the JAMC API.
	 * Note that this does NOT update the internal status cache,
	 * the {@link #updateStatus(LicenceManager)} method does this.
	 *
	 * @return an enum value indicating the current connection status to JAMC
	 */
	public static JamcStatus getStatus() {
		// A new client is built on every call, and the cached status is left unchanged.
		final JamcApiClient client = new JamcApiClient();
		return client.getStatus();
	}

	/**
	 * Forces JAMC to verify the current external internet connection.
	 *
	 * @param config ESS config settings
	 * @return connection test status text
	 */
	public static String checkConnection(final LicenceManager config) {
		final JamcApiClient client = new JamcApiClient();
		// get the connection test status
		String connectionStatus = "Unknown";
		JSONObject json = client.getJson("diagnostics/ConnectionTest");
		if (json != null) {
			if (JamcApiClient.hasApiError(json)) {
				// not an actual response, just log it for diagnostic purposes
				logger.trace("Error invoking JAMC connection test: {}", json.toString());
			}
			else {
				String testResult = json.optString("result");
				String testAction = json.optString("action");
				// if the test failed, reconfigure the proxy from the web proxy settings (or disable it) and re-test
				if ("error".equalsIgnoreCase(testResult) && config.getWebinfBoolean("jamc_autoconfigure_proxy", true)) {
					final String proxyType = config.getWebinfParam("x!h_proxyType", null);
					// After upper-casing, the proxy type must be exactly one of the characters H,
					// 4 or 5; any other value, including none, turns the JAMC proxy off.
					if (proxyType != null && proxyType.toUpperCase().matches("[H45]")) {
						// reconfig proxy settings
						final JSONObject proxyResponse = client.updateProxySettings(
								trimToNull.apply(config.getWebinfParam("x!host", null)),
								config.getWebinfInt("x!port", 8080),
								trimToNull.apply(config.getWebinfParam("x!puser", null)),
								config.getWebinfParam("x!ppass", null)
						);
						logger.trace("Configure JAMC proxy response {}", proxyResponse);
					}
					else {
						// turn off proxy if none is configured
						final JSONObject proxyResponse = client.updateProxySettings(null, 0, null, null);
						logger.trace("Disable JAMC proxy response {}", proxyResponse);
					}
					// re-run connection test
					json = client.getJson("diagnostics/ConnectionTest");
					// If the retest fails or returns an API error, the first test's result and
					// action are kept, so the reported status still shows the original error.
					if (json != null && !JamcApiClient.hasApiError(json)) {
						testResult = json.optString("result");
						testAction = json.optString("action");
						if ("ok".equalsIgnoreCase(testResult) || "warning".equalsIgnoreCase(testResult)) {
							logger.info("JAMC connection state after proxy setting changed from Error to {}", testResult);
						}
					}
				}
				// Result and action are joined, for example "warning" and "check proxy" give
				// "warning - check proxy"; an empty action gives just the result.
				connectionStatus = testResult;
				if (!testAction.isEmpty()) {
					connectionStatus += " - " + testAction;
				}
			}
		}
		// Cached even when still "Unknown", so getStatusText() returns the last attempt.
		statusText = connectionStatus;
		return connectionStatus;
	}
	/**
	 * Gets the most recent connection status text retrieved during {@link #checkConnection}.
	 * @return status text, or null if not yet checked
	 */
	public static String getStatusText() {
		return statusText;
	}

	/**
	 * Gets the cached connector ID, as last recorded by
	 * the {@link #updateStatus(LicenceManager)} method.
	 *
	 * @return the UUID of this server, or null if not yet known
	 */
	public static String getConnectorId() {
		// get the cached connector ID
		return connectorId;
	}

	/**
	 * Updates the cached JAMC status and connector ID,
	 * attempting registration with JAMC if not yet registered.
	 *
	 * @param config config object, for the registration key and log messages
	 * @return the current connection status to JAMC
	 */
	public static JamcStatus updateStatus(final LicenceManager config) {
        // check the connection status
        final JamcApiClient client = new JamcApiClient();
        JamcStatus status = client.getStatus();
        // This local variable shadows the cached field, which is always written as
        // JamcManager.connectorId below.
        String connectorId = client.getConnectorId();
        // log
        logger.debug("JAMC status: {}, connector ID: {}", status, connectorId);
        // switch
        switch (status) {
            case NOT_REGISTERED:
            case INVALID_REGISTRATION_KEY:
                // try to complete the registration, if we have keys available
                final String registrationKey = config.getWebinfParam("x_hpjamc_reg_key", null);
                // A key shorter than 10 characters counts as missing, and no registration is
                // attempted.
                if (registrationKey == null || registrationKey.length() < 10) {
                    logger.warn("No JAMC registration key available.");
                }
                else {
                    boolean registrationOk = false;
                    // generate a random ISV API key
                    final String isvApiKey = new BigInteger(180, new SecureRandom()).toString(32);
                    logger.info("Attempting to register JAMC...");
                    final JamcApiClient registrationClient = new JamcApiClient();
                    // The same ISV key is sent on the direct attempt and on the proxy retry, so
                    // the stored key matches whichever attempt succeeds.
                    String hpApiKey = registrationClient.register(registrationKey, isvApiKey);
                    // if first attempt succeeded, store the results
                    if (hpApiKey != null) {
                        // store the values returned by the initial attempt
                        config.logMessage("SU", "JAMC registration was successful.");
                        // Both keys are stored Base64-encoded and only after a successful
                        // registration; getApiKey() and getIsvApiKey() decode them.
                        config.setWebinfParam("x_hpjamc_api_key", Base64Encoder.encode(hpApiKey).toString());
                        config.setWebinfParam("x_hpjamc_isv_api_key", Base64Encoder.encode(isvApiKey).toString());
                        registrationOk = true;
                    }
                    else if (config.getWebinfBoolean("jamc_autoconfigure_proxy", true)) {
                        // if initial attempt failed, try a second attempt - if we can use the ess web proxy
                        // only continue if an HTTP proxy is configured
                        final String proxyType = config.getWebinfParam("x!h_proxyType", null);
                        if (proxyType != null && proxyType.toUpperCase().matches("[H45]")) {
                            logger.info("Attempting to register JAMC (retry with web proxy settings)...");
                            hpApiKey = registrationClient.registerWithProxy(
                                    registrationKey,
                                    isvApiKey,
                                    trimToNull.apply(config.getWebinfParam("x!host", null)),
                                    config.getWebinfInt("x!port", 8080),
                                    trimToNull.apply(config.getWebinfParam("x!puser", null)),
                                    config.getWebinfParam("x!ppass", null)
                            );
                            // if this attempt succeeded, store the results
                            if (hpApiKey != null) {
                                config.logMessage("SU", "JAMC registration (using web proxy settings) was successful.");
                                config.setWebinfParam("x_hpjamc_api_key", Base64Encoder.encode(hpApiKey).toString());
                                config.setWebinfParam("x_hpjamc_isv_api_key", Base64Encoder.encode(isvApiKey).toString());
                                registrationOk = true;
                            }
                        }
                    }
                    // test registration success
                    if (registrationOk) {
                        // A failed callback registration is not logged here.
                        if (CredentialsService.registerCallback(config)) {
                            logger.info("Successfully registered JAMC credentials callback");
                        }
                    }
                    else {
                        config.logMessage("SU", "JAMC registration attempt failed.");
                    }
                }
                // update status variables in case they changed
                status = client.getStatus();
                connectorId = client.getConnectorId();
                break;
            default:
                break;
        }
        // update cached status/connector ID if they changed
        if (status != JamcManager.currentStatus) {
            // The first status seen after start-up is not logged as a change but is still sent to
            // the portal.
            if (JamcManager.currentStatus != null) {
                config.logMessage("SU", "JAMC status changed from " + JamcManager.currentStatus + " to " + status);
            }
            JamcManager.currentStatus = status;
            // update portal
            if (status != null) {
                try {
                    // A portal failure is only logged; the cache is already updated, so the value
                    // is not resent until the status changes again.
                    LicenceManager.sendFieldUpdate("info_hpjamc_status", status.toString());
                } catch (final Exception e) {
                    logger.warn("Failed to notify JAMC status to Portal", e);
                }
            }
        }
        // A null connector ID never replaces a cached one.
        if (connectorId != null && !connectorId.equals(JamcManager.connectorId)) {
            if (JamcManager.connectorId != null) {
                config.logMessage("SU", "JAMC connector ID changed from " + JamcManager.connectorId + " to " + connectorId);
            }
            JamcManager.connectorId = connectorId;
            // update portal
            if (connectorId != null) {
                try {
                    LicenceManager.sendFieldUpdate("info_hpjamc_connectorId", connectorId);
                } catch (final Exception e) {
                    logger.warn("Failed to notify JAMC connector ID to Portal", e);
                }
            }
        }
        // return the actual status object
        return status;
    }

    /**
	 * Starts the HP SDS and credentials callback services if they aren't running.
	 * @param config configuration object
	 */
	public static void startServices(final LicenceManager config) {
		// Start HP SDS Monitor if necessary
		if (!TaskQueue.getInstance().isRunning()) {
			logger.info("Starting HP SDS device monitor");
			TaskQueue.getInstance().start();
		}

		// register the credentials callback if necessary
		if (!CredentialsService.isRunning()) {
			logger.info("Starting JAMC credentials service");
			// The callback is registered only when the service was not already running.
			CredentialsService.start2();
			if (CredentialsService.registerCallback(config)) {
				logger.info("Successfully registered JAMC credentials callback");
			}
		}
	}

	/**
	 * Notifies JAMC about a discovered device.
	 *
	 * @param config configuration settings
	 * @param device device that was discovered, which we should notify JAMC about
	 * @return true if no error response was received for the discovery notice, false otherwise
	 */
	public static boolean notifyDiscovery(final LicenceManager config, final MonitorDevice device) {
		boolean result = false;
		// don't bother if there's no IP address, or if the IP is localhost
		if (device.ipAddress != null && !device.ipAddress.isEmpty() && !device.ipAddress.equals("127.0.0.1")) {
			ZonedDateTime lastNotificationDate = (ZonedDateTime) lastDiscoveryTimes.get(device.internalId);
			// if this device hasn't been notified within the last 8 hours
			if (lastNotificationDate == null || Duration.between(lastNotificationDate, ZonedDateTime.now()).toHours() >= 8) {
				try {
					// check that the interface is actually connected
					if (getStatus() == JamcStatus.OK) {
						final JamcApiClient client = createClient(config);
						// notify discovery
						final JSONObject result_json = client.discoverDevices(device.ipAddress, SnmpCredentials.loadForDevice(device.internalId, config.getConnection2()));
						// A null response counts as success; only an explicit API error counts as
						// failure.
						if (result_json != null && JamcApiClient.hasApiError(result_json)) {
							logger.warn("Error response from JAMC discovery request for device {}, IP {} - {}", device.internalId, device.ipAddress, result_json.toString(2));
						}
						// assume success if there was no explicit error response
						else {
							result = true;
							logger.debug("Notified JAMC about {} device {} at {}", device.getLabel(), device.internalId, device.ipAddress);
						}
					}
				} catch (final Throwable t) {
					logger.warn("Error invoking JAMC discovery API for device {}", device, t);
				}
				// Recorded after errors and after skipped sends, so a failed device is not retried
				// for eight hours.
				JamcManager.lastDiscoveryTimes.put(device.internalId, ZonedDateTime.now());
			}
		}
		return result;
	}

	/**
	 * Gets JAMC API key from `WEBINF`
	 * @param config pass LicenceManager as the source
	 * @return The API key, or null if not yet registered
	 */
	private static String getApiKey(final LicenceManager config) {
		String apiKey = config.getWebinfParam("x_hpjamc_api_key", null);
		if (apiKey != null) {
			// Stored values are Base64-encoded by updateStatus() and decoded here.
			apiKey = CustomBase64InputStream.decode(apiKey).toString();
		}
		return apiKey;
	}

	/**
	 * Gets JAMC ISV API Key from `WEBINF`
	 * @param config pass LicenceManager as the source
	 * @return The API key, or null if not yet registered
	 */
	public static String getIsvApiKey(final LicenceManager config) {
		String apiKey = config.getWebinfParam("x_hpjamc_isv_api_key", null);
		if (apiKey != null) {
			apiKey = CustomBase64InputStream.decode(apiKey).toString();
		}
		return apiKey;
	}

	/**
	 * Returns a new JamcApiClient configured with the JAMC API key
	 * @param config pass LicenceManager as the source
	 * @return JamcApiClient instance with configured API key
	 */
	public static JamcApiClient createClient(final LicenceManager config) {
		final JamcApiClient jamcApi = new JamcApiClient();
		// The key is null before registration, and the client is still returned.
		jamcApi.setApiKey(getApiKey(config));
		return jamcApi;
	}
}
