package com.bradano.command2;

import com.bradano.core.LicenceManager;

import lombok.SneakyThrows;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Provides global structure for storing of configuration information needed to send messages along XMPP link
 * 
 */
public final class XmppConfig {
	
	public String server = null;
	public String fallbackServer = null;
	public String ports = null;
	public String password = null;
	public String destination = null;
	public boolean hasDestination = false;
	public Roster roster = null;
	public XMPPConnection connection = null;
	public ConnectionConfiguration connectionConfig = null;
	public boolean compression = false;
	public boolean selfSigned = true;
	public boolean expiryCheck = true;
	public String truststorePassword = null;	
	public char proxyType = 'X'; // H, 4, 5 or X

	/**
	 * Constructor
	 * @param settings is an instance of LicenceManager we use to track settings
	 * @throws Exception throws to inform that it will not work
	 */
	@SneakyThrows
	public XmppConfig(LicenceManager settings) {
		// We need to know how to get logged in
		server = settings.getWebinfParam("x_im_server", "");
		if(server == null || server.length() < 3)
			throw new Exception("Invalid XMPP server location");
		fallbackServer = settings.getWebinfParam("x_alt_im_server", null);
		if (fallbackServer == null || fallbackServer.length() <= 0)
			fallbackServer = server;
		ports = settings.getWebinfParam("x_im_port", "5222,443");
		password = settings.getWebinfParam("x_im_password", "-");		
		if (password == null || password.length() < 5) {
			throw new Exception("Unusable XMPP account password");
		}				
		truststorePassword = settings.getWebinfParam("x_trustpass", null);
		selfSigned = settings.getWebinfBoolean("x_selfsigned", true);
		expiryCheck = settings.getWebinfBoolean("x_expcheck", true);	
		compression = settings.getWebinfBoolean("x_im_compression", true);
	}
}
