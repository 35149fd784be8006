package com.bradano.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.bradano.snmp.monitor.TestDb;

import org.junit.jupiter.api.Test;

class LicenceManagerTest {

    @Test
    void refusalForAMissingContactStillLetsTheNextCheckRun() throws Exception {
        LicenceManager lm = TestDb.start();
        String admin = lm.getWebinfParam("admin", null);
        lm.deleteWebinfParam("admin");
        try {
            assertFalse(lm.isLicenceValid());
            lm.setWebinfParam("admin", "admin@example.com");
            assertFalse(lm.isLicenceValid());
            // the second check got past the contact address (TestDb has no activation code)
            assertNotNull(TestDb.query("SELECT comment FROM mon_log WHERE comment = 'There is no valid activation key, cannot continue'"));
        } finally {
            // the contact address also receives the service's mails in other classes
            if (admin == null) {
                lm.deleteWebinfParam("admin");
            } else {
                lm.setWebinfParam("admin", admin);
            }
        }
    }
}
