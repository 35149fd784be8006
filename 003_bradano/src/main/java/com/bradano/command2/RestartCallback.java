package com.bradano.command2;

import com.install4j.api.launcher.ApplicationLauncher;

/**
 * Handles callback from restarting the JAMC service 
 *
 */
final class RestartCallback implements ApplicationLauncher.Callback {
	
	// The outer object that instantiated this object
	private CommandHandler owner;	
	
	// Provide a remote log
	private PagedMessage messenger;
	
	/**
	 * Constructor
	 * @param owner is the instance of CommandHandler
	 * @param messenger
	 */
	RestartCallback(CommandHandler owner, PagedMessage messenger) {
		this.owner = owner;
		this.messenger = messenger;
	}
	
	// Nothing to prepare before shutdown
	@Override 
	public final void prepareShutdown() { }

	@Override
	public final void exited(int exitValue) {
		if (exitValue != 0) {
			// Fallback to legacy restart method
			CommandHandler.log.info("i4j JAMC restart returned {}, trying old restart method", exitValue);
			CommandHandler.restartJamcServiceLegacy(messenger);
		} else {
			// Restarted by i4j OK
			CommandHandler.log.info("JAMC service restarted OK");
		}
	}

}
