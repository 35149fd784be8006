package com.bradano.keys;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Consumer;

import com.bradano.connection.ConnectionSettings;
import com.bradano.connection.HttpFetcher;
import com.bradano.connection.ProxySettings;
import com.bradano.http.HttpResponse;
import com.bradano.http.HttpScheme;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks network etc. settings required to reach the licence server
 * 
 *
 */

public class LicenceServerChecker {
    private static final Logger LOG = LoggerFactory.getLogger(LicenceServerChecker.class);
    private static final HttpScheme[] SCHEMES = {HttpScheme.https, HttpScheme.http};


    /**
     * Connects to the server over HTTPS and then HTTP to see if the connection settings are acceptable to the server
     * 
     * @param settings
     *            Connection settings required to reach the licence server; its scheme is changed by this method
     * @param errorHandler Receives a message describing the outcome of each attempt, including success.
     * @return true if the settings worked to enable connection to the licence server.
     */

    public static boolean testConnection(ConnectionSettings settings, Consumer<String> errorHandler) {
        boolean success = false;
        try {
            URI uri = null;
            
            ProxySettings proxy = settings.getProxy();
            for (HttpScheme scheme :SCHEMES) {
                settings.setScheme(scheme);
                uri =  HttpFetcher.buildUri(settings.getScheme(), settings.getHost(), settings.getPort(), null, null);
                HttpResponse result = HttpFetcher.fetch(uri, proxy);
                if (result.getStatusCode() == 200)
                {
                    if (result.getContent().contains("Test successful"))
                    {
                        success = true;
                        errorHandler.accept("Successfully contacted licence server " + uri + ". Connection settings appear OK.");
                        break;
                    }
                    else 
                    {
                        errorHandler.accept("Contacted licence server " + uri + 
                            " but did not receive the expected response.\nA firewall or web proxy may be blocking the connection.");
                    }
                }
                else
                {
                    errorHandler.accept("Server returned unexpected response code: " + result.getStatusCode() + " " + result.getResponseMessage() +
                    "\nA firewall or web proxy may be disallowing the connection to " + uri + ".");
                }
            }            
        }
        catch (URISyntaxException uriSyntaxEx)
        {
            LOG.warn(uriSyntaxEx.getMessage());
        }
        catch (Exception exception)
        {
            LOG.error("Unexpected error", exception);
            errorHandler.accept("Licence server connection failure error: " + exception.getMessage());
        }
        
        return success;
    }
}
