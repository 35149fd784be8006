package com.bradano.command2;

import com.install4j.api.launcher.ApplicationLauncher;

/**
 * Handles callback from restarting the EWS Connector service 
 *
 */
final class EwsRestartCallback implements ApplicationLauncher.Callback {
	
	// Provide a remote log
	private PagedMessage messenger;
	
	/**
	 * Constructor
	 * @param owner is the instance of CommandHandler
	 * @param messenger
	 */
	EwsRestartCallback(CommandHandler owner, PagedMessage messenger) {
		this.messenger = messenger;
	}
	
	// Nothing to prepare before shutdown
	@Override 
	public final void prepareShutdown() { }

	@Override
	public final void exited(int exitValue) {
		if (exitValue != 0) {
			CommandHandler.log.info("Failed to restart EWS Connector - error code {}", exitValue);

		} else {
			// Restarted by i4j OK
			CommandHandler.log.info("EWS Connector service restarted OK");
			messenger.append("EWS Connector service restarted OK");
		}
	}
}
