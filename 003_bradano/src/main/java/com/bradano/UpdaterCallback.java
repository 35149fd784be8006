package com.bradano;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.install4j.api.launcher.ApplicationLauncher;

/**
 * Callback notified when the updater process exits or is about to shut down this service,
 * used for logging.
 */
final class UpdaterCallback implements ApplicationLauncher.Callback {
    private LicenceManager settings;
    
    UpdaterCallback(LicenceManager settings) {
    	this.settings = settings;
    }
    
    /**
     * Only logs the updater's exit value under the AU tag.
     */
    public final void exited(int exitValue) {
    	MonitorUtils.logMessage(settings,"AU","Updater returned "+exitValue);
    }

    /**
     * Runs before the updater stops this service, and only logs.
     */
    public final void prepareShutdown() {
    	MonitorUtils.logMessage(settings,"AU","Updater is about to shut down the service to apply an update...");
    }
}
