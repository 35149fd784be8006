package com.bradano.embeddedmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bradano.standin.LicenceServerStandIn;

/**
 * The unattended install (-unattended), run from Main in its own JVM; the licence server at -u is
 * the refusing stand-in on port 80 of this machine, or nothing.
 */
class UnattendedInstallTest {

    @Test
    void refusingLicenceServerStopsTheInstallWithTheReason(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("i2em-site.properties"), "provider=acme\nactivation_key=112233000123\n");
        Path log = dir.resolve("install.log");
        InstallerRun run;
        LicenceServerStandIn server = LicenceServerStandIn.start(80);
        try {
            run = InstallerRun.main(dir, "", "-unattended", "-installpropdir:" + dir, "-installlog:" + log, "-u:127.0.0.1", "-d:" + dir);
        } finally {
            server.stop();
        }

        assertEquals(255, run.exitCode, run.output);
        String text = Files.readString(log);
        assertTrue(text.contains("Successfully contacted licence server http://127.0.0.1:80"), text);
        assertTrue(text.contains("Licence validation error: " + LicenceServerStandIn.REFUSAL), text);
        assertTrue(text.endsWith("Install failed - Licence could not be validated\n"), text);
        assertFalse(Files.exists(dir.resolve("db")));
    }

    @Test
    void flagsLandWhereTheCodeReadsThem(@TempDir Path dir) throws Exception {
        // No properties file, so -c and -k are used; no server answers at -u, so the install goes on
        Path log = dir.resolve("install.log");
        InstallerRun run = InstallerRun.main(dir, "", "-unattended", "-installlog:" + log, "-c:acme", "-k:112233000123",
                "-u:127.0.0.1", "-d:" + dir, "-e:ops@example.com", "-xp:5223", "-webinf:x!port=8080&note=a%20b");

        assertEquals(0, run.exitCode, run.output);
        assertTrue(Files.readString(log).contains("WARNING: Could not contact the licence server"));
        assertEquals(List.of("acme", "127.0.0.1", "228454", "admin|ops@example.com, x_im_port|5223, x!port|8080, note|a b"),
                InstallerRun.query(dir.resolve("db"), "SELECT customer FROM cust_code", "SELECT url FROM web_access",
                        "SELECT thiscode FROM accodes", "SELECT field_name, field_value FROM webinf ORDER BY record_id"));

        InstallerRun branded = InstallerRun.main(dir, "", "-branding:none", "-d:" + dir);
        assertEquals(255, branded.exitCode, branded.output);
        assertTrue(branded.output.contains("Error loading resources from branding_none.properties"), branded.output);
    }
}
