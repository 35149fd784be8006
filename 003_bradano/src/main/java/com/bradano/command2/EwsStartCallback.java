package com.bradano.command2;

import com.install4j.api.launcher.ApplicationLauncher;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles callback from starting the EWS Connector service 
 *
 */
final class EwsStartCallback implements ApplicationLauncher.Callback {
	
	// Set once the service has started
	private AtomicBoolean reboot;
	
	// Provide a remote log
	private PagedMessage messenger;
	
	/**
	 * Constructor
	 * @param owner is the instance of CommandHandler
	 * @param reboot set to true once the service has started
	 * @param messenger
	 */
	EwsStartCallback(CommandHandler owner, AtomicBoolean reboot, PagedMessage messenger) {
		this.reboot = reboot;
		this.messenger = messenger;
	}
	
	// Nothing to prepare before shutdown
	@Override 
	public final void prepareShutdown() { }

	@Override
	public final void exited(int exitValue) {
		if (exitValue != 0) {
			CommandHandler.log.info("Failed to start the EWS Connector - error code {}", exitValue);

		} else {
			// Started by i4j OK
			reboot.set(true);
			CommandHandler.log.info("EWS Connector service started OK");
			if (messenger != null) {
				messenger.appendLine("EWS Connector service started OK");
			}
		}
	}

}
