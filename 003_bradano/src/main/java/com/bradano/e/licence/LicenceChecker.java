/*
 * Asks the licence server about a licence, or announces an update to it, over HTTP(S) and turns
 * the reply into a `LicenceServerResponse`. Both methods build the same query parameters from a
 * `LicenceRequest`, including a key derived from the request key and e-mail. They then try HTTPS
 * and afterwards HTTP against the `/lic/` path, stopping at the first 200 reply. The status is
 * chosen by searching the reply body for marker words; an issued licence is parsed with
 * `Licence.parseLicence`.
 */
package com.bradano.e.licence;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import com.bradano.http.HttpRequests;
import com.bradano.http.HttpResponse;
import com.bradano.http.HttpScheme;
import com.bradano.http.HttpSettings;
import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenceChecker {

    private static final Logger logger = LoggerFactory.getLogger(LicenceChecker.class);
    /**
     * Order sets the fallback: HTTPS is tried first, and plain HTTP only after a non-200 status.
     */
    private static final HttpScheme[] protocols = new HttpScheme[]{HttpScheme.https, HttpScheme.http};

    /**
     * Check the licence details with the licencing server.
     *
     * @param httpSettings The HttpSettings object for the proxy server details
     * licencing server
     * @return response object with details
     */
    @SneakyThrows
    public static LicenceServerResponse checkLicence(HttpSettings httpSettings, LicenceRequest licenceRequest) throws LicenceException {

        LicenceServerResponse result = null;

        logger.debug("Contacting licence server {} using provider code: {}", httpSettings.getHost(), licenceRequest.getProvider());

        HashMap<String, String> params = new HashMap<>();
        params.put("mac", licenceRequest.getKey());
        params.put("eml", licenceRequest.getEmail());
        // The key parameter is computed by `KeyGenerator` from the request key and e-mail, so both
        // must be set on the request.
        params.put("key", KeyGenerator.generateKey(licenceRequest.getKey(), licenceRequest.getEmail()));
        params.put("vers", licenceRequest.getVersion());
        params.put("cnt", Integer.toString(licenceRequest.getCount()));
        params.put("prov", licenceRequest.getProvider());

        try {
            HttpResponse response;
            URI uri;

            for (HttpScheme protocol : protocols) {
                // This changes the caller's settings object, which is left on the last scheme
                // tried.
                httpSettings.setScheme(protocol);
                uri = HttpRequests.buildUri(httpSettings.getScheme(), httpSettings.getHost(),
                        httpSettings.getPort(), "/lic/", params);

                response = HttpRequests.fetch(uri, httpSettings.getProxy(), httpSettings.getUsername(), httpSettings.getPassword(), true);

                // A fresh response object is made per attempt. If both attempts return non-200,
                // the HTTP attempt's `SERVER_ERROR` result is returned.
                result = new LicenceServerResponse(response);

                if (response.getStatusCode() == 200) {
                    // The body itself must begin with the status-line text. `CONTINUE` is tested
                    // first, so a body with both `CONTINUE` and `MKEY` counts as `CONTINUE`.
                    if (response.getContent().startsWith("HTTP/1.0 200 OK")) {
                        if (response.getContent().contains("CONTINUE")) {
                            result.setResponseType(LicenceStatus.CONTINUE);
                        } else if (response.getContent().contains("MKEY") && !response.getContent().contains("TRIAL")) {
                            result.setResponseType(LicenceStatus.LICENCE_ISSUED);
                            result.setResponseDetails(Licence.parseLicence(response.getContent()));
                        } else if (response.getContent().contains("KEY")) {
                            result.setResponseType(LicenceStatus.KEY_ONLY);
                        } else {
                            result.setResponseType(LicenceStatus.UNEXPECTED_RESPONSE);
                        }
                    } else if (response.getContent().contains("EXPIRED")) {
                        result.setResponseType(LicenceStatus.EXPIRED);
                    } else if (response.getContent().contains("INVALID")) {
                        result.setResponseType(LicenceStatus.INVALID);
                    } else {
                        result.setResponseType(LicenceStatus.UNEXPECTED_RESPONSE);
                    }

                    break;
                } else {
                    logger.debug("checkLicence - error response from server: {} {}", response.getStatusCode(), response.getResponseMessage());
                    result.setResponseType(LicenceStatus.SERVER_ERROR);
                }
            }
        } catch (URISyntaxException ex) {
            logger.debug("checkLicence - could not build uri", ex);
            throw new LicenceException("Licence validation - Request format error", ex);
        } catch (Exception ex) {
            logger.debug("checkLicence - unexpected error", ex);
            throw new LicenceException("Licence validation - Unexpected error", ex);
        }

        return result;
    }

    @SneakyThrows
    public static LicenceServerResponse sendLicenceUpdate(HttpSettings httpSettings, LicenceRequest licenceRequest) {

        LicenceServerResponse result = null;

        HashMap<String, String> params = new HashMap<>();
        params.put("mac", licenceRequest.getKey());
        params.put("eml", licenceRequest.getEmail());
        params.put("key", KeyGenerator.generateKey(licenceRequest.getKey(), licenceRequest.getEmail()));
        params.put("vers", licenceRequest.getVersion());
        params.put("cnt", Integer.toString(licenceRequest.getCount()));
        params.put("prov", licenceRequest.getProvider());

        // The extra `chg` parameter is the only difference from the `checkLicence` request.
        params.put("chg", "UD");

        try {
            HttpResponse response;
            URI uri;

            for (HttpScheme protocol : protocols) {
                httpSettings.setScheme(protocol);

                uri = HttpRequests.buildUri(httpSettings.getScheme(), httpSettings.getHost(),
                        httpSettings.getPort(), "/lic/", params);

                response = HttpRequests.fetch(uri, httpSettings.getProxy(), httpSettings.getUsername(), httpSettings.getPassword(), true);

                result = new LicenceServerResponse(response);

                if (response.getStatusCode() == 200) {
                    if (response.getContent().startsWith("HTTP/1.0 200 OK")) {
                        // Only `CONTINUE` counts as success; every other 200 body is reported as
                        // `INVALID`.
                        if (response.getContent().contains("CONTINUE")) {
                            result.setResponseType(LicenceStatus.CONTINUE);
                        } else {
                            result.setResponseType(LicenceStatus.INVALID);
                        }
                    } else {
                        result.setResponseType(LicenceStatus.INVALID);
                    }

                    break;
                } else {
                    logger.debug("sendLicenceUpdated - error response from server: {} {}", response.getStatusCode(), response.getResponseMessage());
                    result.setResponseType(LicenceStatus.SERVER_ERROR);
                }
            }
        } catch (URISyntaxException ex) {
            logger.debug("sendLicenceUpdated - could not build uri", ex);
            throw new LicenceException("Licence validation - Request format error", ex);
        } catch (Exception ex) {
            logger.debug("sendLicenceUpdated - unexpected error", ex);
            throw new LicenceException("Licence validation - Unexpected error", ex);
        }

        return result;
    }
}
