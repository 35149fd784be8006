package com.bradano.command2;

import com.bradano.command.DbMessageCodec;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.bradano.counters.CounterCollector;
import com.bradano.snmp.monitor.AlertProcessor;
import com.bradano.snmp.monitor.AssetDataLoopProcessor;
import com.bradano.snmp.monitor.ConsumableMonitor;
import com.bradano.snmp.monitor.ZebraMediaMonitor;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for incoming XMPP messages and dispatches them to the command handlers.
 * 
 */
public class XmppReceiver {
	/**
	 * Whether the Portal supports full data sync; null until the Portal has replied to a status check.
	 */
	private static Boolean syncSupported = null;

	/**
	 * Getter for syncSupported validation and update by other classes
	 * @return
	 */
	public static Boolean getSyncSupported() {
		return syncSupported;
	}

	// Stores settings that enable communication with Portal
	private XmppConfig config = null;

	// Decoder for Portal-based admin data updates
	private DbMessageCodec parser = null;

	// Settings
	private LicenceManager settings = null;

	// Debug level for logging
	private static int debugLevel = 0;

	// Control object for remote commands from Portal
	private RemoteCommandHandler controlHandler = null;

	// Handler for EWS and general commands
	private CommandHandler ewsHandler = null;
	
	// Filters out only message from the listener
	private PacketFilter messageFilter = null;
	
	// The listener reading XMPP messages
	PacketListener listener = null;

	// Logging tool
    static final Logger log = LoggerFactory.getLogger(XmppReceiver.class);

    /** 
     * Sets up the listener
     * @param config encapsulates global configuration settings
     */
	public XmppReceiver(XmppConfig config) {
		// Keep configuration and settings for later use
		this.config = config;
		settings = new LicenceManager();
		
		// Set filter and listener for XMPP messages
		try {
			messageFilter = new PacketTypeFilter(Message.class);
			listener = new ReceiverListener(this);
			if (listener != null) {
				// Debug level comes from settings
				debugLevel = settings.getWebinfInt("xmpp_debug_level", 0);
				parser = new DbMessageCodec();
				if (listener != null) {
					if (config != null) {
						if (config.connection != null) {
							config.connection.addPacketListener(listener, messageFilter);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("XmppReceiver could not create listener", e);
		}
	}

	/**
	 * Handles an incoming XMPP message
	 *
	 * @param message the incoming message
	 */
	final void handleMessage(Message message) {
		
		// Verbose trace of every message
		if (debugLevel > 6) {
			log.info("XMPPRX: ("+message.getType()+") from "+message.getFrom()+": "+message.getSubject()+" # "+message.getBody());
		}

		// Other messages cause processing to be started
		try {
			if (message.getBody() == null || message.getBody().length() == 0)
				return;
			
			String value = message.getBody().trim();
			if (value.startsWith("=")) {
				if (value.startsWith("=EWS")) {
					// EWS commands
					if (ewsHandler == null)
						ewsHandler = new CommandHandler(debugLevel);
					ewsHandler.handleMessage(message, settings);
					return;
				} else if (value.length() > 2 && Character.isUpperCase(value.charAt(1))) {
					// An upper-case second character marks a remote control command
					if (controlHandler == null)
						controlHandler = new RemoteCommandHandler(debugLevel);
					if (!RemoteCommandHandler.handleMessage(message, settings)) {						
						log.warn("Got invalid Portal remote control message: "+value);
						return;
					}
				} else if (value.startsWith("=adbx")) {
					// Admin data is being sent
					String result = parser.applyXmlMessage(value, true, (debugLevel > 8));
					if (result != null && result.length() > 1)
						log.warn("Bad admin data "+result);
					return;
				} else if (value.startsWith("=//h//")) {
					// Portal reply to status check
					settings.setWebinfInt("portal_response_attempts", -1);
					String supportMessage = "Portal replied to status check.";
					if (value.contains("//al//")) {
						CounterCollector.setDebugMode(true);
						supportMessage += " Supports raw counts.";
					} else {
						CounterCollector.setDebugMode(false);
					}
					if (value.contains("//ea//")) {
						AlertProcessor.extendedFormat = true;
						supportMessage += " Supports extended alerts.";
					}
					if (value.contains("//ex2//")) {
						ConsumableMonitor.sendRawLevels = true;
						supportMessage += " Supports v2 toner monitor.";
					}
					if (value.contains("//ex3//")) {
						ConsumableMonitor.portalFlag = true;
						supportMessage += " Supports v3 toner monitor.";
					}
					if (value.contains("//ad//")) {
						AssetDataLoopProcessor.setFullRecordMode(true);
						supportMessage += " Supports asset data.";
					}
					if (value.contains("//zm//")) {
						ZebraMediaMonitor.enable(true);
						supportMessage += " Supports Zebra media.";
					}
					MonitorUtils.logSystemMessage(settings, supportMessage);
					
					// The sync tag determines whether we need to sleep and finish a sync or not
					if (syncSupported != null) {
						// Once we know what Portal wants, we don't touch it
						return;
					} else if (!value.contains("//sync//")) {
						// If the tag is absent, sync is not supported
						syncSupported = false;
						return;
					} else {
						syncSupported = true;						
					}
				}
			} else {
				// All other messages are sent to handleMessage
				if (ewsHandler == null)
					ewsHandler = new CommandHandler(debugLevel);
			    ewsHandler.handleMessage(message, settings);
			}
		} catch (Exception e) {
			log.error("handleMessage", e);
		}
	}
}
