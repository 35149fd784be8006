package com.bradano.command2;

import com.install4j.api.launcher.ApplicationLauncher;

/**
 * Handles callback from installing a new EWS Connector installation configuration
 *
 */
final class InstallPrefCallback implements ApplicationLauncher.Callback {
	
	// Whether preference has been enabled or disabled
	private boolean enabled;
		
	// Provide a remote log
	private PagedMessage messenger;
	
	/**
	 * Constructor
	 * @param owner is the instance of CommandHandler
	 * @param enabled whether the preference is being enabled
	 * @param messenger
	 */
	InstallPrefCallback(CommandHandler owner, boolean enabled, PagedMessage messenger) {
		this.enabled = enabled;
		this.messenger = messenger;
	}
	
	// Nothing to prepare before shutdown
	@Override 
	public final void prepareShutdown() { }

	@Override
	public final void exited(int exitValue) {
		if (exitValue != 0) {
			CommandHandler.log.info("Failed to update EWS component install preference - error code {}", exitValue);
		} else {
			String message = "EWS component install preference set to "+(enabled ? "enabled" : "disabled")+".";
			CommandHandler.log.info(message);
			messenger.append(message);
		}
	}

}
