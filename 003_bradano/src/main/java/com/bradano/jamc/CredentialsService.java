/*
 * Runs a single static HTTP callback server and tells JAMC where to reach it. start2 must run
 * first, because registerCallback refuses to register unless the server is alive. It then sends
 * the configured path and the port the server is really listening on, which differs from the
 * default when the fallback port was used. The shared server reference is null when no server was
 * started or startup failed.
 */
package com.bradano.jamc;

import com.bradano.core.LicenceManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsService
{
    private static NanoHTTPD server;
    private static String path = "/credentials";
    /**
     * This is the preferred port; if binding to it throws, start2 retries on port 0 so that the
     * operating system picks a free one.
     */
    private static int port = 23682;
    private static int startTimeoutMs = 10_000;
    
    private CredentialsService()
    {
    }
    
    static final Logger log = LoggerFactory.getLogger(CredentialsService.class);

    public static void start2()
    {
        if (server != null)
        {
            return;
        }
        try
        {
            server = new CredentialsCallbackServer(port);
            server.start(startTimeoutMs);
        }
        catch (IOException e)
        {
            try
            {
                // try another port
                server = new CredentialsCallbackServer(0);
                server.start(startTimeoutMs);
            }
            catch (IOException e1)
            {
                log.error("Failed to start credentials service", e1);
                // Clears the failed instance so that isRunning reports false and a later start2
                // call can try again.
                if (server != null)
                {
                    server.stop();
                    server = null;
                }
                return;
            }
        }
        log.info("JAMC credentials service listening on port {}", server.getListeningPort());
    }

    public static boolean isRunning()
    {
        return server != null && server.isAlive();
    }
    
    public static boolean registerCallback(LicenceManager connectionMgr)
    {
        if (!isRunning())
        {
            return false;
        }

        boolean retval = false;

        JamcApiClient client = JamcManager.createClient(connectionMgr);
        JSONObject body = new JSONObject()
            .put("path", path)
            .put("port", server.getListeningPort());

            // postJson returns null when the HTTP call throws IOException, which is logged here as
            // JAMC being absent or offline.
            JSONObject regResp = client.postJson("credentialsCallback", body);
            if (regResp != null)
            {
                int responseCode = regResp.optInt("responseCode");
                // Only a responseCode of 204 counts as registered; any other reply is logged at
                // debug level and the method returns false.
                if (responseCode == 204)
                {
                    retval = true;
                }
                else
                {
                    String reason = regResp.toString();
                    log.debug("Attempt to register JAMC credentials callback failed with {}", reason);
                }
            }
            else
            {
                log.debug("Failed to register JAMC credentials callback - JAMC is absent or offline");
            }
        
        return retval;
    }
}
