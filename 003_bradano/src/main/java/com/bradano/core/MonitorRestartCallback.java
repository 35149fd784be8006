package com.bradano.core;

import com.install4j.api.launcher.ApplicationLauncher;

/**
 * install4j launcher callback that logs the exit code of the monitor restarter.
 */
final class MonitorRestartCallback implements ApplicationLauncher.Callback {
	
	/**
	 * Used only to tag the log line written when the monitor restarter exits.
	 */
	private LicenceManager owner;
	
	MonitorRestartCallback(LicenceManager owner) {
		this.owner = owner;
	}
	
	@Override
	public void prepareShutdown() {
		// Nothing to do before shutdown
	}

	@Override
	public void exited(int exitCode) {
		MonitorUtils.logMessage(owner, "MON", "i4j monitor restarter returned "+exitCode);
	}
}
