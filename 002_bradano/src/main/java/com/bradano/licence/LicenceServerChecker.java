/*
 * Runs two static checks against a licence server described by HttpSettings. Both try https first
 * and then http by writing the scheme into the caller's settings object, so the settings keep the
 * last scheme tried. testConnection fetches the server root and looks for a marker text.
 * validateLicence sends the request details to /lic/ and reads the answer. Progress goes to a
 * LogSink, which is replaced by LoggingStatusListener when null.
 */
package com.bradano.licence;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import com.bradano.http.HttpRequests;
import com.bradano.http.HttpResponse;
import com.bradano.http.HttpScheme;
import com.bradano.http.HttpSettings;
import com.bradano.http.ProxySettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenceServerChecker {

   /**
    * Package-private so LoggingStatusListener can write to the same logger.
    */
   static final Logger log = LoggerFactory.getLogger(LicenceServerChecker.class);
    
	/**
	 * Array order sets the order tried in both checks.
	 */
	private static final HttpScheme[] protocols = {HttpScheme.https, HttpScheme.http}; //check https first
	
	/**
	 * Test whether this computer can get out of site to reach an HTTP or
	 * HTTPS licence server using the provided settings.
	 * 
	 * @param serverSettings The settings
	 * @param listener Progress call back method
	 * @return true if able to connect, false otherwise
	 */
	public static boolean testConnection( final HttpSettings serverSettings, LogSink listener) {
		boolean result = false;
		if (listener == null) {
			listener = new LoggingStatusListener();
		}
		try {
			
			final ProxySettings connectionSettings = serverSettings.getProxy();
			for (final HttpScheme protocol : protocols) {
				// Changes the caller's settings object, not a copy.
				serverSettings.setScheme(protocol);
				final URI uri = HttpRequests.buildUri(serverSettings.getScheme(), serverSettings.getHost(), serverSettings.getPort(), "", new HashMap<String, String>());
				HttpResponse response = HttpRequests.fetch(uri, connectionSettings);
				// A non-200 reply, or a 200 without the marker text, moves on to the next scheme.
				if (response.getStatusCode() == 200) {
					if (response.getContent().contains("Test successful")) {
						//success
						result = true;
						listener.onStatus("Successfully contacted licence server " + uri + ". Connection settings appear OK.");
						// Stops at the first success, so http is not tried after https works.
						break;
					} else {
						listener.onStatus("Contacted licence server " + uri + " but did not receive the expected response.\nA firewall or web proxy may be blocking the connection.");
					}
				} else {
					listener.onStatus("Server returned unexpected response code: " + response.getStatusCode() + " " + response.getResponseMessage() + "\nA firewall or web proxy may be disallowing the connection to " + uri + ".");
				}
			}
		} catch (URISyntaxException e) {
			log.warn(e.getMessage());
		} catch (Exception e) {
			// The try wraps the loop, so an exception on the https attempt ends the check without
			// trying http.
			log.error("Unexpected error", e);
			listener.onStatus("Licence server connection failure error: " + e.getMessage());
		}
		return result;
	}
	
	
	/**
	 * Returns true only for a 200 reply whose body shows the licence is available. Every outcome
	 * is reported to the listener.
	 */
	public static boolean validateLicence(final HttpSettings serverSettings, final LicenceRequest req, LogSink listener) {
		if (listener == null) {
			listener = new LoggingStatusListener();
		}
		listener.onStatus("Checking licence...");
		boolean result = false;
        log.info(req.getProvider() + " " + req.getKey() + " " + req.getEmail() + " " + req.getVersion());
        Map<String, String> params = new HashMap<>();
        params.put("mac", req.getKey());
        params.put("eml", req.getEmail());
        // Sends a key digest derived from the request key and email, next to their plain values.
        params.put("key", LicenceKeyGenerator.generateKey(req.getKey(), req.getEmail()));        
        params.put("vers", req.getVersion());
        // The count is always sent as "0".
        params.put("cnt", "0");
        params.put("prov", req.getProvider());
        params.put("action", Action.CheckLicenceAvailable.toString());

        try {
			for (final HttpScheme protocol : protocols) {
				serverSettings.setScheme(protocol);
		        final URI uri = HttpRequests.buildUri(serverSettings.getScheme(), serverSettings.getHost(), serverSettings.getPort(), "/lic/", params);
		        HttpResponse response = HttpRequests.fetch(uri, serverSettings.getProxy(), serverSettings.getUsername(), serverSettings.getPassword(), true);
		        
		        if (response.getStatusCode() == 200) {
		        	
		            // The whole body must equal this text exactly.
		            if (response.getContent().equals("LICENCE AVAILABLE")){ 
		            	result = true;
		            } else if(response.getContent().startsWith("HTTP/1.0 200 OK")){
		                if(response.getContent().contains("MKEY") && !response.getContent().contains("TRIAL")){
		                	result = true;
		                }else if(response.getContent().contains("TRIAL")){
		                    listener.onStatus("Licence validation error (legacy): NO SUCH LICENCE");
		                }else{
		                    listener.onStatus("Licence validation error (legacy): LICENCE ALREADY IN USE");
		                }
		            } else {
		            	listener.onStatus("Licence validation error: " + response.getContent());
		            }
		            // Any 200 reply ends the loop, whether or not the licence was valid, so http
		            // is tried only after a non-200 https reply.
		            break;
		        } else {
		            listener.onStatus("Licence validation error: " + response.getStatusCode() + " " + response.getResponseMessage());
		        }
			}
		} catch (URISyntaxException e) {
			listener.onStatus("Licence validation error: " + e.getMessage());
		} catch (Exception e) {
			log.error("Unexpected error", e);
			listener.onStatus("Licence validation error: " + e.getMessage());
		}
        // The success message is sent only after the loop and any error handling are done.
        if(result) {
        	listener.onStatus("Licence validated.");
    	}
		return result;
	}
}
