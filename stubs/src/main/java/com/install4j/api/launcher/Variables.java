/*
 * Stand-in for the install4j launcher API (com.install4j.api.launcher.Variables). install4j is the
 * installer runtime of an installed product and no registry serves it. Outside such an
 * installation there are no compiler or installer variables to read, so every lookup fails with
 * an IOException, as install4j does when its installation files are missing.
 */
package com.install4j.api.launcher;

import java.io.IOException;
import java.util.Map;

/** Reads the variables an install4j installation keeps. */
public final class Variables {

    private Variables() {
    }

    /**
     * @throws IOException always: this process does not run inside an install4j installation
     */
    public static String getCompilerVariable(final String name) throws IOException {
        throw new IOException("Cannot read compiler variable " + name + ": not running in an install4j installation");
    }

    /**
     * @throws IOException always: this process does not run inside an install4j installation
     */
    public static Object getInstallerVariable(final String name) throws IOException {
        throw new IOException("Cannot read installer variable " + name + ": not running in an install4j installation");
    }

    /**
     * @throws IOException always: this process does not run inside an install4j installation
     */
    public static Map<String, Object> getInstallerVariables() throws IOException {
        throw new IOException("Cannot read installer variables: not running in an install4j installation");
    }
}
