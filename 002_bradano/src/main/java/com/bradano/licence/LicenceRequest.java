/*
 * Holds the details of a licence check request. LicenceServerChecker.validateLicence reads the
 * key, email, version and provider from it to build query parameters. type defaults to TYPE_THREE.
 * count, changed, action and originatingIP have no setters here and only appear in toString.
 */
package com.bradano.licence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenceRequest {
	
	private static final Logger log = LoggerFactory.getLogger(LicenceRequest.class);
	
	private String key = null;
    private int type = RequestType.TYPE_THREE;
    private String email = null;
    private String provider = null;
    private String version = null;
    private int count = 0;
    private boolean changed = false;
    private Action action = Action.ActionParameterUnused;
    private String originatingIP = "";

    public final String getKey() {
        return key;
    }

    /**
     * Key and type can only be changed together, so a new key always comes with its type.
     */
    public final void setKeyAndType(String key, int type) {
        this.key = key;
        this.type = type;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getProvider() {
        return provider;
    }

    public final void setProvider(String provider) {
        this.provider = provider;
    }

    public final String getVersion() {
        return version;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "LicenceRequest{" + "Key=" + key + ", Type=" + type + ", email=" + email + ", provider=" + provider + ", version=" + version + ", count=" + count + ", changed=" + changed + ", action=" + action + ", originatingIP=" + originatingIP + '}';
    }

}
