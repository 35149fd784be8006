/*
 * Runs on the JAMC task queue to tell JAMC about a newly added device, sending its address and
 * SNMP credentials through a client built from the queue's LicenceManager. The outcome is only
 * logged: a null reply means JAMC could not be reached, an API error is logged as a warning, and
 * success goes to debug. The implicit super() call gives the task NORMAL priority.
 */
package com.bradano.jamc.task;

import com.bradano.core.LicenceManager;
import com.bradano.core.SnmpCredentials;
import com.bradano.jamc.JamcApiClient;
import com.bradano.jamc.JamcManager;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notify JAMC of device details and credentials when adding a new device.
 */
public class DeviceNotifyTask extends JamcTask {

    private static final Logger log = LoggerFactory.getLogger(DeviceNotifyTask.class);
    private String deviceAddress;
    private SnmpCredentials device;

    public DeviceNotifyTask(String deviceAddress, SnmpCredentials device) {
        this.deviceAddress = deviceAddress;
        this.device = device;
    }

    @Override
    public final void execute(LicenceManager connection) {
        JSONObject json;
        // A new client is built from the shared connection on every execution.
        JamcApiClient jamc = JamcManager.createClient(connection);
        log.info("Notifying JAMC of device at {}", deviceAddress);
        if ((json = jamc.discoverDevices(deviceAddress, device)) != null) {
            if (JamcApiClient.hasApiError(json)) {
                // toString(2) pretty-prints the JSON reply with two-space indentation.
                log.warn("Error response from JAMC {}", json.toString(2));
            } else {
                log.debug("JAMC response from new device notify: {}", json.toString(2));
            }
        } else {
            log.warn("Unable to notify JAMC of device at {}. JAMC is unavailable.", deviceAddress);
        }
    }
}
