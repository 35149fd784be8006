package com.bradano.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.bradano.snmp.monitor.TestDb;

import org.junit.jupiter.api.Test;

class LicenceManagerTest {

    @Test
    void refusalForAMissingContactStillLetsTheNextCheckRun() throws Exception {
        LicenceManager lm = TestDb.start();
        lm.deleteWebinfParam("admin");
        assertFalse(lm.isLicenceValid());
        lm.setWebinfParam("admin", "admin@example.com");
        assertFalse(lm.isLicenceValid());
        // the second check got past the contact address (TestDb has no activation code)
        assertNotNull(TestDb.query("SELECT comment FROM mon_log WHERE comment = 'There is no valid activation key, cannot continue'"));
    }
}
