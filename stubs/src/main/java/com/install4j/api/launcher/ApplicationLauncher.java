/*
 * Stand-in for the install4j launcher API (com.install4j.api.launcher.ApplicationLauncher).
 * install4j is the installer runtime of an installed product and no registry serves it. Outside
 * such an installation there is nothing to launch, so every launch fails with an IOException,
 * which the callers take as "launch failed".
 */
package com.install4j.api.launcher;

import java.awt.Window;
import java.io.IOException;

/** Launches the installer's applications (launchers, updaters) by their id. */
public final class ApplicationLauncher {

    /** Told about the end of a launched application. */
    public interface Callback {
        /** The launched application is about to shut this process down. */
        void prepareShutdown();

        /** The launched application ended with the given exit value. */
        void exited(int exitValue);
    }

    /** How an application run in this process shows its window. */
    public enum WindowMode {
        FRAME
    }

    private ApplicationLauncher() {
    }

    /**
     * Launches an application of the installation in a new process.
     *
     * @throws IOException always: this process does not run inside an install4j installation
     */
    public static void launchApplication(final String id, final String[] arguments, final boolean wait,
            final Callback callback) throws IOException {
        throw new IOException("Cannot launch application " + id + ": not running in an install4j installation");
    }

    /**
     * Runs an application of the installation in this process.
     *
     * @throws IOException always: this process does not run inside an install4j installation
     */
    public static void launchApplicationInProcess(final String id, final String[] arguments, final Callback callback,
            final WindowMode windowMode, final Window parentWindow) throws IOException {
        throw new IOException("Cannot launch application " + id + ": not running in an install4j installation");
    }
}
