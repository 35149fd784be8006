package com.bradano.embeddedmanager;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the installer's Main in a JVM of its own, because every console and unattended path ends
 * in System.exit, and reads the database it made.
 */
final class InstallerRun {

    static {
        // keeps derby.log out of the module folder
        System.setProperty("derby.system.home", System.getProperty("java.io.tmpdir"));
    }

    final int exitCode;
    final String output;

    private InstallerRun(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /** Runs Main in dir with args, typing input on the console. */
    static InstallerRun main(Path dir, String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath(), Main.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new InstallerRun(process.exitValue(), output);
    }

    private static String classPath() throws Exception {
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        for (ClassLoader cl = Thread.currentThread().getContextClassLoader(); cl != null; cl = cl.getParent()) {
            if (cl instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) cl).getURLs()) {
                    classPath.append(File.pathSeparator).append(Paths.get(url.toURI()));
                }
            }
        }
        return classPath.toString();
    }

    /** Creates an empty database at db, as an existing installation leaves one. */
    static void emptyDatabase(Path db) throws Exception {
        AppConfig.openEmbeddedConnection(db.toString(), true).close();
        AppConfig.shutdownEmbedded(db.toString());
    }

    /**
     * Runs each query on the database at db, then shuts it down. Each result is the query's rows,
     * columns joined by '|' and rows by ", ".
     */
    static List<String> query(Path db, String... sqls) throws Exception {
        List<String> results = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:derby:" + db + ";user=EMBEDDED;password=DB_PASSWORD_PLACEHOLDER")) {
            for (String sql : sqls) {
                List<String> rows = new ArrayList<>();
                try (ResultSet rs = connection.createStatement().executeQuery(sql)) {
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder(String.valueOf(rs.getString(1)));
                        for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.append('|').append(rs.getString(i));
                        }
                        rows.add(row.toString());
                    }
                }
                results.add(String.join(", ", rows));
            }
        } finally {
            AppConfig.shutdownEmbedded(db.toString());
        }
        return results;
    }
}
