package com.bradano.embeddedmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console install (-noGui), run from Main in its own JVM.
 */
class ConsoleInstallTest {

    @Test
    void createsTheDatabaseAskingForWhatIsMissing(@TempDir Path dir) throws Exception {
        // A provider code that looks like a key and a short key are each asked for again
        InstallerRun run = InstallerRun.main(dir, "c\n112233abc\nacme\n11223300\n112233000123\n",
                "-noGui", "-u:127.0.0.1", "-d:" + dir);

        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Do not enter the licence activation key here"), run.output);
        assertTrue(run.output.contains("Activation key is invalidly formatted: 11223300"), run.output);
        assertEquals(List.of("7.20.0.0", "admin|admin@example.com, x_im_port|5222,443", "localadmin, remoteadmin, xmppadmin",
                "228454", "0", "acme", "127.0.0.1", "0"),
                InstallerRun.query(dir.resolve("db"), "SELECT licence FROM logins",
                        "SELECT field_name, field_value FROM webinf ORDER BY record_id", "SELECT tc_id FROM tc_data ORDER BY tc_id",
                        "SELECT thiscode FROM accodes", "SELECT COUNT(*) FROM security", "SELECT customer FROM cust_code",
                        "SELECT url FROM web_access", "SELECT COUNT(*) FROM mon_log"));
    }

    @Test
    void existingDatabaseIsReusedOrArchived(@TempDir Path dir) throws Exception {
        InstallerRun.emptyDatabase(dir.resolve("db"));
        for (String folder : new String[] {"backup", "log", "lic"}) {
            Files.createDirectories(dir.resolve(folder));
        }
        Files.writeString(dir.resolve("lic/licence.lic"), "old");

        InstallerRun reuse = InstallerRun.main(dir, "r\n", "-noGui", "-d:" + dir);
        assertEquals(0, reuse.exitCode, reuse.output);
        assertTrue(Files.exists(dir.resolve("lic/licence.lic")));

        InstallerRun clean = InstallerRun.main(dir, "c\nc\n112233000123\n", "-noGui", "-c:acme", "-d:" + dir);
        assertEquals(0, clean.exitCode, clean.output);
        Path archive;
        try (Stream<Path> files = Files.list(dir)) {
            archive = files.filter(f -> f.getFileName().toString().startsWith("archive - ")).findFirst().orElseThrow();
        }
        for (String folder : new String[] {"db", "backup", "log", "lic"}) {
            assertTrue(Files.isDirectory(archive.resolve(folder)), folder);
        }
        assertTrue(Files.exists(archive.resolve("lic/licence.lic")));
        assertFalse(Files.exists(dir.resolve("backup")));
        try (Stream<Path> files = Files.list(dir.resolve("lic"))) {
            assertEquals(0, files.count());
        }
        assertEquals(List.of("acme"), InstallerRun.query(dir.resolve("db"), "SELECT customer FROM cust_code"));
    }

    @Test
    void licenceFileFailingTheChecksIsRefusedWithItsReason(@TempDir Path dir) throws Exception {
        Path licence = dir.resolve("acme_site.lic");
        Files.writeString(licence, "HOSTNAME=112233000123\nACCOUNT NAME=acme\nDEVICES SUPPORTED=25\nEXPIRY DATE=2099-01-01\n"
                + "LICENCE KEY=0123abcd\nEXPIRY KEY=0123abcd\nMASTER KEY=" + "ab".repeat(32) + "\nMONITOR=BD\nXMPP PASS=x\n"
                + "IMSERVER=im.example\nALTIMSERVER=im2.example\nPORTAL=portal.example\n");

        InstallerRun run = InstallerRun.main(dir, "f\n" + licence + "\nabort\n", "-noGui", "-d:" + dir);

        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("Error loading licence file: Invalid licence file - file may have been tampered with"), run.output);
        assertFalse(Files.exists(dir.resolve("db")));
    }
}
