package com.bradano.e.licence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Licence files and server licences made by hand, none of which carries a valid key.
 */
class LicenceTest {

    private static final String MASTER = "m".repeat(64);

    @TempDir
    Path dir;

    /** The twelve fields of a licence file, with made-up keys; extra lines are appended. */
    private static String file(String... lines) {
        return "HOSTNAME=0123456789ab\nACCOUNT NAME=C1000@x.example\nDEVICES SUPPORTED=25\nEXPIRY DATE=2999-01-01\n"
                + "LICENCE KEY=ABCD1234\nEXPIRY KEY=EFGH5678\nMASTER KEY=" + MASTER + "\nMONITOR=BD\nXMPP PASS=pw\n"
                + String.join("\n", lines);
    }

    private String loadFails(String content) throws Exception {
        File f = dir.resolve("licence.lic").toFile();
        Files.writeString(f.toPath(), content);
        return assertThrows(LicenceException.class, () -> Licence.load(f)).getMessage();
    }

    @Test
    void loadRejectsBadFiles() throws Exception {
        String complete = file("IMSERVER=im.test", "ALTIMSERVER=alt.test", "PORTAL=portal.test");
        assertTrue(loadFails(complete).contains("tampered"));
        assertTrue(loadFails(complete.replace("pw", "p;w")).contains("malicious"));
        assertTrue(loadFails(file("IMSERVER=im.test")).contains("too short"));
        assertTrue(loadFails(file("IMSERVER=im.test", "ALTIMSERVER alt.test", "PORTAL=portal.test")).contains("format"));
        assertTrue(loadFails(file("IMSERVER=im.test", "ALTIMSERVER=alt.test", "OTHER=x")).contains("incomplete"));
        assertTrue(loadFails(complete.replace("HOSTNAME", "HOST")).contains("format"));
        assertTrue(assertThrows(LicenceException.class, () -> Licence.load(dir.resolve("none.lic").toFile()))
                .getMessage().contains("not found"));
    }

    @Test
    void madeUpKeysFailBothKeyChecks() throws Exception {
        Licence lic = Licence.parseLicence("HTTP/1.0 200 OK\nMKEY=" + MASTER + "\nACN=C1000\nXMPASS=pw\nLKEY=ABCD1234\n"
                + "EKEY=EFGH5678\nMON=BD\nDEVS=25\nEXP=2999-01-01\nXPS=im.test\nAXPS=alt.test\nPORTAL=portal.test");
        lic.setActivationKey("0123456789ab");
        assertFalse(lic.isExpired());
        assertFalse(lic.isLicenceKeyValid());
        assertFalse(lic.isExpiryKeyValid());
        assertThrows(LicenceException.class, () -> Licence.parseLicence("HTTP/1.0 200 OK\nMKEY=" + MASTER
                + "\nACN=C1000\nXMPASS=pw\nLKEY=A\nEKEY=B\nMON=BD\nDEVS=25\nEXP=2999-01-01\nXPS=im.test\nAXPS=alt.test\nX=y"));
    }
}
