package com.bradano.command2;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.proxy.ProxyInfo.ProxyType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains connection to XMPP server for Portal relay.
 * 
 */
public class XmppRelay {

	private static final Logger log = LoggerFactory.getLogger(XmppRelay.class);

	// Locking down usage
	protected XmppRelay() { }

	/**
	 * Sets up connection to XMPP server
	 * @param config
	 * @param settings 
	 * @return
	 */
	public static XmppConfig connect(XmppConfig config, LicenceManager settings) {
		
		if (config == null)
			return null;

		// We won't bother connecting to XMPP server if there is no valid contract number
		if ((LicenceManager.contractNumber == null) || LicenceManager.contractNumber.equals("TRIAL")) {
			log.info("Contract not yet validated so no XMPP relay");
			return null;
		}
		
		// Indicate that we now beginning a connection attempt
		settings.setWebinfParam("xmpp_login", "1.Trying to connect");

		// Get list of ports
		List portList = parsePorts(config.ports);
		if (portList == null) {
			log.warn("No valid XMPP connection ports in config setting '"+config.ports+"'. Using default 5222.");
			portList = Arrays.asList(new Integer[] {5222});
		}

		// Loop through and try connections
		for (Iterator iter = portList.iterator(); iter.hasNext();) {
			int port = ((Integer) iter.next()).intValue();
			if (tryConnect(config, settings, port)) {				
				break;
			}
		}
		
		if (config.connection.isConnected()) {
			// Wait a few seconds for information about contact list to arrive
			try { Thread.sleep(7000); } catch (Exception e) {}
			if (login(config, settings))
				return config;
			else
				return null;
		} else {
			// Failed - indicate that 
			settings.setWebinfParam("xmpp_login", "4.Connection error");
			return null;
		}
	}

	/**
	 * Creates a new connection to the XMPP server
	 * @param config connection settings, receives the new connection
	 * @param settings source of the proxy settings
	 * @param port port to contact
	 * @return true if the connection was made
	 */
	private static boolean tryConnect(XmppConfig config, LicenceManager settings, int port) {
		
		try {
			// Create a connection based on global config information
			ProxyInfo pxy = null;
			String pType = settings.getWebinfParam("x!x_proxyType", null);
			if(pType != null) {
				try {	
					ProxyType pt = null;
					switch(pType.toUpperCase().charAt(0)) {
					case '4':
						pt = ProxyType.SOCKS4;
						break;
					case '5':
						pt = ProxyType.SOCKS5;
						break;
					case 'H':
						pt = ProxyType.HTTP;
						break;
					}
					// Fetch parameters if proxy selected
					String phost = settings.getWebinfParam("x!xhost", null);
					int pport = settings.getWebinfInt("x!xport", 0);
					String puser = settings.getWebinfParam("x!xpuser", null);
					String ppass = settings.getWebinfParam("x!xppass", null);
					// No username means no authentication 
					if(puser != null && puser.trim().length() == 0) {
						puser = null;
						ppass = null;
					}
					// No empty passwords allowed
					if(ppass != null && ppass.trim().length() == 0) {
						ppass = null;
					}
					if(pt != null) {
						// Only the Smack-supported proxy formats
						pxy = new ProxyInfo(pt, phost, pport, puser, ppass);
						config.proxyType = pType.toUpperCase().charAt(0);
					} else {
						// Unsupported proxy type
						config.proxyType = 'X';
					}
				} catch(Exception e) {
					log.error("Error configuring XMPP proxy settings", e);
				}
			}
			if(pxy == null) {
				config.connectionConfig = new ConnectionConfiguration(config.fallbackServer, port, config.server);
			} else {
				log.info("Connecting using XMPP proxy: type "+pxy.getProxyType()+", host "+pxy.getProxyAddress()+", port "+pxy.getProxyPort()+", user "+pxy.getProxyUsername()+", password "+((pxy.getProxyPassword() == null) ? "(no)" : "(yes)"));
				config.connectionConfig = new ConnectionConfiguration(config.fallbackServer, port, config.server, pxy);
			}
			config.connectionConfig.setRosterLoadedAtLogin(true);
			config.connectionConfig.setReconnectionAllowed(false);
			config.connectionConfig.setSASLAuthenticationEnabled(true);
			config.connectionConfig.setSelfSignedCertificateEnabled(config.selfSigned);
			if (config.truststorePassword != null)
				config.connectionConfig.setTruststorePassword(config.truststorePassword);
			config.connectionConfig.setExpiredCertificatesCheckEnabled(config.expiryCheck);
			config.connectionConfig.setSendPresence(true);
			config.connectionConfig.setCompressionEnabled(config.compression);
			config.connection = new XMPPConnection(config.connectionConfig);

			// Make connection (not authenticated yet; not logged in yet)
			log.info("Trying XMPP connection to "+config.fallbackServer+" using port "+port);
			config.connection.connect();

			if (config.connection.isConnected()) {
				log.info("XMPP connection made to "+config.fallbackServer+" using port "+port);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// In case connection exists but not authenticated, we close it
			try { config.connection.disconnect(); } catch (Exception e2) {}
			log.info("XMPP connection attempt to "+config.fallbackServer+" using port "+port+" failed: "+e.toString());
			return false;
		}
	}
	
	/**
	 * Connects to the XMPP server using credentials provided
	 * @param config
	 * @param settings 
	 * @return true if login succeeded
	 */
	private static boolean login(XmppConfig config, LicenceManager settings) {
		try {
			config.connection.login(LicenceManager.contractNumber, config.password, "InsightII");
			if (!config.connection.isAuthenticated()) {
				// This was a failure due to incorrect password
				settings.setWebinfParam("xmpp_login", "2.Authentication failed");
				config.connection.disconnect();
				log.warn("Unable to log in to XMPP server - authentication failed");
				return false;
			}
			if (config.connection.isConnected()) {
				// We're connected to the server and have authenticated OK. The login has succeeded, but:
				//   1) we may not be using a secure connection (TLS) and if so,
				//   2) we may not have configured the destination yet.
				settings.setWebinfParam("xmpp_login", "3.Connected, secure="+(config.connection.isSecureConnection() ? "true" : "false"));
				log.info("XMPP login successful, secure="+config.connection.isSecureConnection()+(config.connection.isUsingCompression() ? ", compression=true" : ""));
				return true;		
			}
		} catch (Exception e) {
			// Indicate other failures due to possible incorrect password, but not necessarily
			try { config.connection.disconnect(); } catch (Exception e2) {}
			if (e.toString().toLowerCase().indexOf("authentic") >= 0) {
				settings.setWebinfParam("xmpp_login", "2.Authentication failed");
			} else {
				settings.setWebinfParam("xmpp_login", "4.Connection error");
			}
			log.warn("XMPP login error for "+config.fallbackServer+":"+config.connectionConfig.getPort()+": "+e.toString());
		}
		return false;
	}

	/**
	 * Configures XMPP settings from webinf.xml settings
	 *
	 * @param config
	 * @param settings
	 * @return
	 */
	public static XmppConfig configure(XmppConfig config, LicenceManager settings) {

		// Get roster from connection
		config.roster = config.connection.getRoster();

		// Set up data destination 
		String d = settings.getWebinfParam("x_im_datadest", "");
		String s = config.server;
		config.destination = (d == null) ? null : (d.length() == 0) ? null : (!d.endsWith(s) && d.indexOf("@") <= 0) ? d+"@"+s : d;
		 
		// If we have a valid destination, we set it in webinf.xml for reference. 
		// If not, we log a warning.
		config.hasDestination = (config.destination != null && config.destination.indexOf("@") > 0);
		if (config.hasDestination) { 
			settings.setWebinfParam("x_im_datadest", config.destination);
		} else {
			settings.logMessage("SU", "WARN: No data destination configured. Cannot relay information to Portal.");
		}

		// Alert and consumable destinations count only as full addresses
		MonitorUtils.lastStatus = settings.getWebinfParam("im_alertdest", null);
		MonitorUtils.discoveryStarted = (MonitorUtils.lastStatus != null && MonitorUtils.lastStatus.indexOf("@") > 0);
		MonitorUtils.lastError = settings.getWebinfParam("im_consdest", null);
		MonitorUtils.watchStarted = (MonitorUtils.lastError != null && MonitorUtils.lastError.indexOf("@") > 0);

		return config;
	}
	

	/**
	 * Parse port setting into a list of port numbers
	 * @param ports comma-separated value from config
	 * @return List of ports that can be individually tried - null if none is valid
	 */
	public static List parsePorts(String ports) {
		
		List list = new ArrayList();
		
		if (ports != null) {
			String [] portSegments = ports.split(",", 5);
			for (String p : portSegments) {
				if (p.trim().matches("\\d{2,5}")) {
					try { 
						list.add(Integer.valueOf(Integer.parseInt(p.trim(), 10))); 
					} catch (Exception e) { }
				}
			}
		}
		
		if (list.size() > 0) {
			return list;
		} else {
			return null;
		}
	}
}
