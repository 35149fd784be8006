/*
 * Talks to the local JAMC HTTP API using JSON. Every call goes through getJson or post, which open
 * a direct connection with openConnection2, send the request and turn the reply into a JSONObject.
 * The result is the parsed body on success, an object carrying apiError, code, message and body on
 * an HTTP failure, or null when the connection throws IOException. getStatus relies on that
 * three-way split to tell an absent service from an error. The API key, set by setApiKey or by a
 * successful registration, is the instance's state and goes with every later request.
 */
package com.bradano.jamc;

import com.bradano.core.HashAlgorithm;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.bradano.core.PrivacyAlgorithm;
import com.bradano.core.SnmpCredentials;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Communicates with the JAMC application.
 */
public class JamcApiClient
{
    /**
     * These fields are static and non-final so that JamcSetup.configure can override both timeouts
     * for all clients from stored settings.
     */
    static int connectTimeoutMs = 7000;
    static int readTimeoutMs = 120000;
    private String baseUrl = "http://localhost:12350/api/";
    /**
     * Stays null until it is set; while it is null, requests carry no X-API-KEY header.
     */
    private String apiKey;
    private static final Logger log = LoggerFactory.getLogger(JamcApiClient.class);


    /**
     * Sets the API key so that subsequent method calls will authenticate to the JAMC service.
     */
    public final void setApiKey(String apiKey)
    {
        this.apiKey = apiKey;
    }

    public final JamcStatus getStatus()
    {
        JamcStatus retval = JamcStatus.UNKNOWN;

        // A null result means the request threw IOException, which maps to ABSENT_OR_OFFLINE
        // below; an apiError key means the server answered with a failure.
        JSONObject state = this.getJson("state");
        if (state != null)
        {
            if (state.has("apiError"))
            {
                retval = JamcStatus.ERROR;
            }
            else
            {
                // optString returns an empty string when status is missing, so that case falls
                // through to OTHER.
                String status = state.optString("status");
                if (status.equalsIgnoreCase("NotRegistered"))
                {
                    retval = JamcStatus.NOT_REGISTERED;
                }
                else if (status.equalsIgnoreCase("InvalidRegistrationKey"))
                {
                    retval = JamcStatus.INVALID_REGISTRATION_KEY;
                }
                else if (status.toLowerCase().contains("communication") || status.toLowerCase().contains("certificate"))
                {
                    // Any status containing communication or certificate, ignoring case, maps to a
                    // connectivity error.
                    retval = JamcStatus.CONNECTIVITY_ERROR;
                }
                else if (status.equalsIgnoreCase("OK"))
                {
                    retval = JamcStatus.OK;
                }
                else
                {
                    log.info("Unhandled JAMC status response: {}", status);
                    retval = JamcStatus.OTHER;
                }
            }

        }
        else
        {
            retval = JamcStatus.ABSENT_OR_OFFLINE;
        }

        return retval;
    }

    public final String getConnectorId()
    {
        String retval = null;

        JSONObject settings = this.getJson("settings");
        if (settings != null && !settings.has("apiError"))
        {
            // The null default makes the result null rather than empty when the key is absent;
            // error and missing responses also give null.
            retval = settings.optString("connectorId", null);
        }

        return retval;
    }

    public final JSONObject updateProxySettings(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword)
    {
        JSONObject json = buildProxyJson(proxyHost, proxyPort, proxyUsername, proxyPassword);
        return this.postJson("settings/isv", json);
    }

    /**
     * Absent values are sent as JSON null rather than left out. useProxy and useProxyCredentials
     * follow whether the host and the username are non-null, and a port of zero or less becomes
     * null. Example: (null, 8080, null, null) gives useProxy false, proxyHost null and proxyPort
     * 8080.
     */
    private static JSONObject buildProxyJson(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword)
    {
        JSONObject json = new JSONObject()
            .put("useProxy", proxyHost != null)
            .put("proxyHost", proxyHost != null ? proxyHost : JSONObject.NULL)
            .put("proxyPort", proxyPort > 0 ? proxyPort : JSONObject.NULL)
            .put("useProxyCredentials", proxyUsername != null)
            .put("proxyUserName", proxyUsername != null ? proxyUsername : JSONObject.NULL)
            .put("proxyPassword", proxyPassword != null ? proxyPassword : JSONObject.NULL);
        return json;
    }

    public final String register(String registrationKey, String contractNumber)
    {
        // contractNumber is sent as isvApiKey, and notes records LicenceManager's contract number
        // and the current timestamp.
        JSONObject json = new JSONObject()
            .put("registrationKey", registrationKey)
            .put("isvApiKey", contractNumber)
            .put("notes", "Registered by EKM DCA " + LicenceManager.contractNumber + " at " + LicenceManager.currentTimestamp());

        try
        {
            JSONObject reg = postJson("settings/isv", json);
            if (reg != null)
            {
               // Only a non-null apiKey in the reply replaces the stored key; on any failure the
               // method returns the key held before, which may be null.
               if (reg.isNull("apiKey") == false)
               {
                   apiKey = reg.getString("apiKey");
               }
               else
               {
                   log.error("JAMC registration failed with response: {}", reg);
               }
            }
            else
            {
               log.error("JAMC registration failed: no response");
            }
        }
        catch (Exception e)
        {
            log.error("Error attempting JAMC registration", e);
        }

        return apiKey;
    }
    /**
     * Registers the connector with JAMC using the supplied registration key,
     * ISV API key and proxy configuration.
     *
     * @param registrationKey The JAMC registration key
     * @param contractNumber The value sent as the ISV API key
     * @return The API key that is assigned to this connector
     */
    public final String registerWithProxy(String registrationKey, String contractNumber, String proxyHost,
    		int proxyPort, String proxyUsername, String proxyPassword)
    {
        // Sends the same request as register, merged with the proxy fields from buildProxyJson, so
        // that registration and proxy settings go in one POST to settings/isv.
        JSONObject json = buildProxyJson(proxyHost, proxyPort, proxyUsername, proxyPassword)
            .put("registrationKey", registrationKey)
            .put("isvApiKey", contractNumber)
            .put("notes", "Registered by EKM DCA " + LicenceManager.contractNumber + " at " + LicenceManager.currentTimestamp());

        try
        {
            JSONObject reg = postJson("settings/isv", json);
            if (reg != null)
            {
               if (reg.isNull("apiKey") == false)
               {
                   apiKey = reg.getString("apiKey");
               }
               else
               {
                   log.error("JAMC registration (with proxy settings) failed with response: {}", reg);
               }
            }
            else
            {
               log.error("JAMC registration (with proxy settings) failed: no response");
            }
        }
        catch (Exception e)
        {
            log.error("Error attempting JAMC registration", e);
        }

        return apiKey;
    }

    /**
     * Initiates a discovery against a single IP address with authentication
     * using the specified SNMP credential.
     *
     * @param ipAddress The IPv4 or IPv6 address to discover
     * @param credential An SNMP credential to use for discovery, or null for none.
     * @return The result from the discover device method call
     */
    public final JSONObject discoverDevices(String ipAddress, SnmpCredentials credential)
    {
        // The single credential is wrapped in a list so that the loop below handles it.
        List<SnmpCredentials> credentials = credential != null ? Collections.singletonList(credential) : null;
        // Discovery covers one address, because the range starts and ends at the same IP.
        JSONObject addressRange = new JSONObject()
            .put("startAddress", ipAddress)
            .put("endAddress", ipAddress);
        JSONObject body = new JSONObject()
            .put("discoveryType", 2)
            .put("recurrence", 0)
            .put("addressRanges", new JSONArray().put(addressRange));
        if (credentials != null && !credentials.isEmpty())
        {
            JSONArray v1v2Creds = new JSONArray();
            JSONArray v1v2RwCreds = new JSONArray();
            JSONArray v3Creds = new JSONArray();
            for (SnmpCredentials cred : credentials)
            {
                // A v1/v2 credential can add entries to both the read array and the read-write
                // array, depending on which communities it holds.
                if (cred.isV1V2())
                {
                    if (cred.hasCommunity())
                    {
                        v1v2Creds.put(new JSONObject()
                            .put("Password", cred.getCommunity()));
                    }
                    if (cred.hasRwCommunity())
                    {
                        v1v2RwCreds.put(new JSONObject()
                            .put("Password", cred.getRwCommunity()));
                    }
                }
                else if (cred.isV3())
                {
                    // Any auth protocol other than MD5 is sent as SHA, and any privacy protocol
                    // other than DES is sent as AES.
                    v3Creds.put(new JSONObject()
                        .put("UserName", cred.getUsername())
                        .put("AuthenticationProtocol", cred.getAuthProtocol() == HashAlgorithm.MD5 ? "MD5" : "SHA")
                        .put("AuthenticationPassword", cred.getAuthPass())
                        .put("PrivacyProtocol", cred.getPrivProtocol() == PrivacyAlgorithm.DES ? "DES" : "AES")
                        .put("PrivacyPassword", cred.getPrivPass())
                        .put("Context", cred.getContext()));
                }
            }
            // Empty arrays are left out, so a null credential, or one that is neither v1/v2 nor
            // v3, produces a body without credentials.
            if (!v1v2Creds.isEmpty())
            {
                body.put("SnmpV1V2ReadCredentials", v1v2Creds);
            }
            if (!v1v2RwCreds.isEmpty())
            {
                body.putOpt("SnmpV1V2ReadWriteCredentials", v1v2RwCreds);
            }
            if (!v3Creds.isEmpty())
            {
                body.putOpt("SnmpV3Credentials", v3Creds);
            }
        }
        return this.postJson("devicediscovery", body);
    }

    /**
     * Applies configuration details to the connector for the specified IPv4/IPv6 address.
     *
     * @param ipAddress An IPv4 or IPv6 address for a device that already exists in the connector
     * @param names Config item names; only the first one is applied
     */
    public final JSONObject applyDeviceConfig(String ipAddress, String... names)
    {
        JSONObject addressing = new JSONObject();
        // The address key depends on the format: IPv6 addresses go under ipv6Address and all
        // others go under ipAddress.
        if (MonitorUtils.isIpv6Address(ipAddress))
        {
            addressing.put("ipv6Address", ipAddress);
        }
        else
        {
            addressing.put("ipAddress", ipAddress);
        }
        JSONObject body = new JSONObject()
            .put("addressing", addressing);
        JSONObject deviceInfo = new JSONObject()
            .put("deviceIdentifier", body);
        // The loop runs once and reads only names[0], so any further names are ignored and an
        // empty array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i <= 0; i++)
        {
            String name = names[0];
            // append creates the configItems array on first use, so the object ends up holding a
            // one-element array.
            deviceInfo.append("configItems", new JSONObject().put("name", name));
        }
        // The endpoint takes an array, so the single device object is wrapped in one.
        return this.postJsonArray("deviceConfigData", new JSONArray().put(deviceInfo));
    }

    public final JSONObject getJson(String method)
    {
        JSONObject retval = null;
        log.trace("invoking api method '{}' using GET", method);
        // try-with-resources calls ApiConnection.close, which disconnects once the response has
        // been read.
        try (ApiConnection c = openConnection2(method))
        {
            HttpURLConnection http = c.getConnection();
            http.setRequestMethod("GET");

            //  send request and get a JSON object from the response
            HttpResponse response = HttpResponse.fromConnection(http);
            log.trace("response: {}", response);
            // Only a successful response whose trimmed body starts with an opening brace is
            // parsed; anything else, including a successful non-object body, becomes an apiError
            // object.
            if (response.isSuccess() && response.body != null && response.body.trim().startsWith("{"))
            {
                retval = new JSONObject(response.body);
            }
            else
            {
                retval = errorResponse("jsonGet: " + method, response);
            }
        }
        catch (IOException e)
        {
            // An IOException leaves retval null, which callers read as JAMC being absent or
            // offline.
            log.trace("Failed to invoke JAMC API GET method '{}' : {}", method, e.toString());
        }
        return retval;
    }

    public final JSONObject postJson(String method, JSONObject json)
    {
        return post(method, json.toString());
    }

    public final JSONObject postJsonArray(String method, JSONArray json)
    {
        return post(method, json.toString());
    }

    private JSONObject post(String method, String jsonStr)
    {
        JSONObject retval = null;
        // The body is replaced in the trace log whenever it contains the case-sensitive text
        // Password, as credential requests do.
        log.trace("invoking api method '{}' with POST body {}", method, jsonStr.contains("Password") ? "*REDACTED*" : jsonStr);
        try (ApiConnection c = openConnection2(method))
        {
            //  send request and get a JSON object from the response
            HttpResponse response = sendPost(c.getConnection(), jsonStr);

            log.trace("response: {}", response);
            // Unlike getJson, this parses any non-null body of a successful response as an object.
            if (response.isSuccess() && response.body != null)
            {
                retval = new JSONObject(response.body);
            }
            else
            {
                retval = errorResponse("jsonPost: " + method, response);
            }
        }
        catch (IOException e)
        {
            log.trace("Failed to invoke JAMC API POST method '{}' : {}", method, e.toString());
        }
        return retval;
    }

    public static boolean hasApiError(JSONObject jsonObject)
    {
        return jsonObject.has("apiError");
    }

    /**
     * Builds the object that hasApiError detects; String.valueOf turns a null message or body into
     * the text null.
     */
    private static JSONObject errorResponse(String method, HttpResponse response)
    {
        return new JSONObject()
            .put("apiError", method)
            .put("responseCode", response.responseCode)
            .put("responseMessage", String.valueOf(response.responseMessage))
            .put("responseBody", String.valueOf(response.body));
    }

    private ApiConnection openConnection2(String method) throws IOException
    {
        String urlStr = baseUrl + method;
        URL url = new URL(urlStr);
        HttpURLConnection http = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY); // Connect directly, bypassing any proxy
        http.setConnectTimeout(connectTimeoutMs);
        http.setReadTimeout(readTimeoutMs);
        http.setUseCaches(false);
        // The key header is added only once a key is known, so registration calls made before that
        // are sent without it.
        if (apiKey != null)
        {
            http.setRequestProperty("X-API-KEY", apiKey);
        }
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        http.setRequestProperty("Accept", "application/json; charset=utf-8");
        return new ApiConnection(this, http);
    }

    private static HttpResponse sendPost(HttpURLConnection http, String json) throws IOException
    {
        http.setRequestMethod("POST");
        // setDoOutput must be set before getOutputStream is called; the stream is closed before
        // the response is read, so the body has been fully sent by then.
        http.setDoOutput(true);
        try (DataOutputStream wr = new DataOutputStream(http.getOutputStream()))
        {
            wr.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return HttpResponse.fromConnection(http);
    }
}
