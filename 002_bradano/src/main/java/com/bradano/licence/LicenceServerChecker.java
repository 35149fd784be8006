package com.bradano.licence;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import com.bradano.core.http.ConnectionConfig;
import com.bradano.core.http.HttpClient;
import com.bradano.core.http.HttpResponse;
import com.bradano.core.http.Protocol;
import com.bradano.core.http.ServerSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenceServerChecker {

   static final Logger log = LoggerFactory.getLogger(LicenceServerChecker.class);
    
	private static final Protocol[] protocols = {Protocol.https, Protocol.http}; //check https first
	
	/**
	 * Test whether this computer can get out of site to reach an HTTP or
	 * HTTPS licence server using the provided settings.
	 * 
	 * @param serverSettings The settings
	 * @param listener Progress call back method
	 * @return true if able to connect, false otherwise
	 */
	public static boolean testConnection( final ServerSettings serverSettings, LogSink listener) {
		boolean result = false;
		if (listener == null) {
			listener = new LoggingStatusListener();
		}
		try {
			
			final ConnectionConfig connectionSettings = serverSettings.getConnectionConfig();
			for (final Protocol protocol : protocols) {
				serverSettings.setProtocol(protocol);
				final URI uri = HttpClient.buildUri(serverSettings.getHost(), serverSettings.getPort(), serverSettings.getPath(), null, null);
				HttpResponse response = HttpClient.execute(uri, connectionSettings);
				if (response.getStatusCode() == 200) {
					if (response.getBody().contains("Test successful")) {
						//success
						result = true;
						listener.onStatus("Successfully contacted licence server " + uri + ". Connection settings appear OK.");
						break;
					} else {
						listener.onStatus("Contacted licence server " + uri + " but did not receive the expected response.\nA firewall or web proxy may be blocking the connection.");
					}
				} else {
					listener.onStatus("Server returned unexpected response code: " + response.getStatusCode() + " " + response.getReason() + "\nA firewall or web proxy may be disallowing the connection to " + uri + ".");
				}
			}
		} catch (URISyntaxException e) {
			log.warn(e.getMessage());
		} catch (Exception e) {
			log.error("Unexpected error", e);
			listener.onStatus("Licence server connection failure error: " + e.getMessage());
		}
		return result;
	}
	
	
	public static boolean validateLicence(final ServerSettings serverSettings, final LicenceRequest req, LogSink listener) {
		if (listener == null) {
			listener = new LoggingStatusListener();
		}
		listener.onStatus("Checking licence...");
		boolean result = false;
        log.info(req.getProvider() + " " + req.getKey() + " " + req.getEmail() + " " + req.getVersion());
        Map<String, String> params = new HashMap<>();
        params.put("mac", req.getKey());
        params.put("eml", req.getEmail());
        params.put("key", LicenceKeyGenerator.generateKey(req.getKey(), req.getEmail()));        
        params.put("vers", req.getVersion());
        params.put("cnt", "0");
        params.put("prov", req.getProvider());
        params.put("action", Action.CheckLicenceAvailable.toString());

        try {
			for (final Protocol protocol : protocols) {
				serverSettings.setProtocol(protocol);
		        final URI uri = HttpClient.buildUri(serverSettings.getHost(), serverSettings.getPort(), serverSettings.getPath(), "/lic/", params);
		        HttpResponse response = HttpClient.execute(uri, serverSettings.getConnectionConfig(), serverSettings.getUsername(), serverSettings.getPassword(), true);
		        
		        if (response.getStatusCode() == 200) {
		        	
		            if (response.getBody().equals("LICENCE AVAILABLE")){ 
		            	result = true;
		            } else if(response.getBody().startsWith("HTTP/1.0 200 OK")){
		                if(response.getBody().contains("MKEY") && !response.getBody().contains("TRIAL")){
		                	result = true;
		                }else if(response.getBody().contains("TRIAL")){
		                    listener.onStatus("Licence validation error (legacy): NO SUCH LICENCE");
		                }else{
		                    listener.onStatus("Licence validation error (legacy): LICENCE ALREADY IN USE");
		                }
		            } else {
		            	listener.onStatus("Licence validation error: " + response.getBody());
		            }
		            break;
		        } else {
		            listener.onStatus("Licence validation error: " + response.getStatusCode() + " " + response.getReason());
		        }
			}
		} catch (URISyntaxException e) {
			listener.onStatus("Licence validation error: " + e.getMessage());
		} catch (Exception e) {
			log.error("Unexpected error", e);
			listener.onStatus("Licence validation error: " + e.getMessage());
		}
        if(result) {
        	listener.onStatus("Licence validated.");
    	}
		return result;
	}
}
