package com.bradano.snmp.monitor;

import com.bradano.XmlUtil;
import com.bradano.command.DatabaseUpgrader;
import com.bradano.command2.WatchThread;
import com.bradano.command2.XmppReceiver;
import com.bradano.core.Discovery;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.bradano.jamc.JamcManager;
import com.bradano.jamc.JamcSetup;
import com.bradano.jamc.JamcStatus;

import java.io.File;
import java.io.OutputStream;
import java.security.Security;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

public class SimpleStartup {
	
	private static long startTime = 0L;
	
	public static final OutputStream DERBY_LOG_STREAM = new DerbyLogStream();
	
	/**
	 * Names of the tasks started during startup.
	 */
	private ArrayList pendingTasks = new ArrayList<>();

	
	static final Logger log = LoggerFactory.getLogger(SimpleStartup.class);
	

	/**
	 * Sets the system working folder and runs the startup.
	 * 
	 * @param     basePath    a String indicating the system working folder; the
	 *            current user directory is used when it is null or empty
	 * @param     serving     true if the embedded database engine should serve
	 *            connections, false otherwise
	 * @return    true if the system could be started without errors, false
	 *            otherwise
	 */
	private boolean startWithBasePath(String basePath, boolean serving) {
		
		log.info("Embedded version "+DatabaseUpgrader.getCurrentVersion());
		
		if (basePath != null && basePath.length()>0){
			LicenceManager.homeDir = basePath;
		} else {
			LicenceManager.homeDir = System.getProperty("user.dir");
		}
		
		log.info("Using basepath "+LicenceManager.homeDir);
		
		try {
			File f = new File(LicenceManager.homeDir);
			log.info("Disk space {} free of {}", XmlUtil.formatBytes(f.getUsableSpace()), XmlUtil.formatBytes(f.getTotalSpace()));
		} catch (Exception ignore) {}
		
		//--- Now run startup using new settings
		return runStartup(serving);
	}
	
	
	/**
	 * Returns a <code>long</code> value indicating when the system was started
	 * (millis). This value will be 0L until the the first system start routine
	 * is run.
	 */
	public static long getStartTime(){
		return startTime;
	}
	
	/**
	 * Returns a <code>long</code> value indicating how long the system has been 
	 * running (millis).
	 */
	public static long getUptime() {
		return System.currentTimeMillis() - startTime;
	}

	
	/**
	 * Main system startup method. ONLY called locally.
	 * @return    true if the system could be started without errors, false
	 *            otherwise
	 */
	private boolean runStartup(boolean serving) {

		Calendar cal = Calendar.getInstance();
		TimeZone defaultTimeZone = cal.getTimeZone();
		
		log.info("System timezone: "+defaultTimeZone.getID()+" ("+defaultTimeZone.getDisplayName(defaultTimeZone.inDaylightTime(cal.getTime()),0x0001, Locale.ENGLISH)+")");

		{
			
			//--- Start the DB, and perform licence validation
			LicenceManager licenceManager = new LicenceManager(serving);
			
			MonitorUtils.applySnmpSettings(licenceManager);
			
			licenceManager.setWebinfParam("x_last_reboot_time", LicenceManager.currentLocalTimestamp());
			licenceManager.setWebinfParam("x_basepath", LicenceManager.homeDir);
			
			MonitorUtils.logSystemMessage(licenceManager, "Booted embedded version " + DatabaseUpgrader.getCurrentVersion());
			MonitorUtils.logSystemMessage(licenceManager, "Using basepath "+LicenceManager.homeDir);
			MonitorUtils.logSystemMessage(licenceManager, "Contract name: "+licenceManager.getWebinfParam("x_contract_number", null));
			
			licenceManager.setWebinfBoolean("ewsproxy_run_enabled", false);
			licenceManager.setWebinfInt("portal_response_attempts", 0);
			
			try { licenceManager.getStatement().executeUpdate("delete from xcheck"); } catch (Exception ignore){}
			try { licenceManager.getStatement().executeUpdate("delete from roster_status"); } catch (Exception ignore){}
			try { licenceManager.getStatement().executeUpdate("delete from webinf where field_name = 'xmpp_login'"); } catch (Exception ignore){}    

			if ("Y".equalsIgnoreCase(licenceManager.getWebinfParam("x_truncate_sandf", null))) {
				try {
					licenceManager.getStatement().executeUpdate("TRUNCATE TABLE sandf");
					MonitorUtils.logSystemMessage(licenceManager, "Truncated SANDF table!");
				} catch (Exception e) {
					log.error("Failed to TRUNCATE TABLE sandf", e);
				}
				licenceManager.deleteWebinfParam("x_truncate_sandf");
			}
			
			//--- Run table compression
			try {
				CallableStatement stmt2 = licenceManager.getConnection2().prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");
				stmt2.setString(1, "EMBEDDED");
				final String[] TABLES = { "MON_LOG", "SANDF", "ALERTS", "TONER_MONITOR" };
				for (String table : TABLES) {
					try {
						stmt2.setString(2, table);
						//parameters: schema name, table name, sequential
						stmt2.setShort(3,(short)1);
						stmt2.execute();
						log.info(table+" compression successful");
					} catch (Exception ce){
						log.error("Error compressing table "+table, ce);
					}
				}
				stmt2.close();
			} catch (SQLException se){
				log.error("Error compressing tables", se);
			}
		
			//---Run backup if not DB error fallback..
			if (!LicenceManager.isDatabaseErrored()){
				licenceManager.backupDatabase();
			}
			
			//--- Rename legacy webinf fields
			try {
				ResultSet rs = licenceManager.getStatement().executeQuery("SELECT field_value FROM webinf WHERE field_name LIKE 'xnuts'");
				if (rs.next()){
					licenceManager.getStatement().executeUpdate("UPDATE webinf SET field_name = '!s1' WHERE field_name LIKE 'xsusan'");  
					licenceManager.getStatement().executeUpdate("UPDATE webinf SET field_name = '!s2' WHERE field_name LIKE 'xlora'");    
					licenceManager.getStatement().executeUpdate("UPDATE webinf SET field_name = '!s3' WHERE field_name LIKE 'xnuts'");    
					licenceManager.getStatement().executeUpdate("UPDATE webinf SET field_name = '!s4' WHERE field_name LIKE 'xfroopy'"); 
					licenceManager.getStatement().executeUpdate("UPDATE webinf SET field_name = '!s5' WHERE field_name LIKE 'xarmstrong'");
					licenceManager.getStatement().executeUpdate("UPDATE webinf SET field_name = '!s10' WHERE field_name LIKE 'xchester'");
					licenceManager.getStatement().executeUpdate("UPDATE webinf SET field_name = '!s7' WHERE field_name LIKE 'xcollins'");
					licenceManager.getStatement().executeUpdate("UPDATE webinf SET field_name = '!s8' WHERE field_name LIKE 'xdave'");
					licenceManager.getStatement().executeUpdate("INSERT INTO webinf(field_name,field_value)VALUES('!s6','SECRET_PLACEHOLDER')");
				}
			} catch (Exception ignore){}
				
			//--- Validate the licence, will exit if licence is not valid
			licenceManager.checkLicenceOrExit(true);
			MonitorUtils.logSystemMessage(licenceManager, "Licence validated, using contract name: "+LicenceManager.contractNumber);
			
			//--- Now we can start "behind the scenes" tasks...
			addTask(MonitorUtils.startWatch());
			
									
			//--- Emulate a console
			addTask(MonitorUtils.startConsoleWatcher());
			
			//--- Resend the details to the Portal
			licenceManager.resendPortalDetails();
			
			//--- Resync
			if (MonitorUtils.isResyncEnabled(licenceManager)) {
				MonitorUtils.logSystemMessage(licenceManager, "Portal resync is enabled. Monitoring will not commence until the Portal responds.");
				
				//--- Send resync request
				WatchThread.requestResync();
							
				//--- Check if the Portal supports resync
				Boolean resyncSupported = null;
				do {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						log.warn("Unexpected interruption", ie);
					}
					resyncSupported = XmppReceiver.getSyncSupported();
				} while (resyncSupported == null);
				
				if (resyncSupported) {
					MonitorUtils.logSystemMessage(licenceManager, "Portal supports resync. Waiting for sync response.");
					
					//--- Poll DB until resync is complete
					long lastResyncRequest = System.currentTimeMillis();
					while (!MonitorUtils.isResyncComplete(licenceManager)) {
						long now = System.currentTimeMillis();

						//--- Will send resync request again after 8 hours
						if (now - lastResyncRequest > 28800000L) {
							MonitorUtils.logSystemMessage(licenceManager, "Received no response to resync request. Resending.");
							WatchThread.requestResync();
							lastResyncRequest = now;
						}
						
						//--- Limited poll to reduce database contention
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							log.warn("Unexpected interruption", ie);
						}
					}

					try {
						//--- Resync schedules
						Discovery.resyncSchedules(licenceManager);
						
						//--- Set next device internal id to unique value
						try (ResultSet rs = licenceManager.getStatement().executeQuery("SELECT MAX(INTERNAL_ID) FROM DEVICE_LIST")) {
							rs.next();
							int nextId = 1 + rs.getInt(1);
							nextId = Math.max(nextId, MonitorUtils.getResyncNextDeviceId(licenceManager));
							log.trace("Setting next device_list internal_id to {}", nextId);
							licenceManager.getStatement().executeUpdate(String.format("ALTER TABLE device_list ALTER COLUMN internal_id RESTART WITH %d", nextId));
						}
						
						//--- Set toner_monitor record_id to unique value
						try (ResultSet rs = licenceManager.getStatement().executeQuery("SELECT MAX(record_id) FROM toner_monitor")) {
							rs.next();
							int nextId = rs.getInt(1);
							if (nextId % 2 == 1) {
								log.warn("Max toner_monitor record id is {}, but an even number was expected. Records may be missing!", nextId);
								++nextId;
							}
							licenceManager.getStatement().executeUpdate(String.format("ALTER TABLE toner_monitor ALTER COLUMN record_id RESTART WITH %d", nextId + 1));
						}
						
						//--- Archive all but the latest record per toner number
						licenceManager.getStatement().executeUpdate(
							"UPDATE toner_monitor "
							+ "SET is_archived = 'Y' "
							+ "WHERE record_id IN ("
							+ "  SELECT tm1.record_id "
							+ "  FROM toner_monitor tm1 "
							+ "  INNER JOIN toner_monitor tm2 "
							+ "  ON tm1.internal_id = tm2.internal_id "
							+ "  AND tm1.toner_number = tm2.toner_number "
							+ "  AND tm1.record_id < tm2.record_id "
							+ "  AND tm1.is_archived = 'N' "
							+ "  AND tm2.is_archived = 'N' "
							+ ")"
						);
						
						MonitorUtils.logSystemMessage(licenceManager, "Resync with Portal complete.");
					} catch (SQLException se) {
						log.error("FATAL STARTUP ERROR: Resync with Portal failed!", se);
						MonitorUtils.logSystemMessage(licenceManager, "Resync with Portal failed. Exiting.");
						LicenceManager.exit(1);
						return false;
					}
				} else {
					MonitorUtils.logSystemMessage(licenceManager, "Portal does not support resync.");
				}
			}
			
			//--- SNMP Monitor
			log.info("Starting monitor");
			addTask(MonitorUtils.startSnmpMonitor());
			addTask(MonitorUtils.startMemoryMonitor());
			
			//--- JAMC
			JamcSetup.configure(licenceManager);
			if (JamcSetup.isJamcEnabled()) {
				JamcManager.startServices(licenceManager);
				final String connectivityStatus = JamcManager.checkConnection(licenceManager);
				final JamcStatus status = JamcManager.updateStatus(licenceManager);
				final String connectorId = JamcManager.getConnectorId();
				MonitorUtils.logSystemMessage(licenceManager, "JAMC integration enabled. JAMC status: " + status + ", connectivity: " + connectivityStatus + ", connector ID: " + (connectorId == null ? "(unknown)" : connectorId));
			}
			
			{
				//--- Are we allowed to start a discovery run?
				final boolean canDiscover = LicenceManager.hasFeature('D');				
				licenceManager.closeConnection();			
				if (canDiscover) {
					MonitorUtils.initialiseDiscovery();
					try {
						//--- Wait a minute before starting discovery
						Thread.sleep(60000);
					} catch (Exception ignore){}
					
					//--- Start up discovery for the first time
					log.info("Starting Discovery run");
					addTask(MonitorUtils.startDiscovery());
				}
			}
		}
		
		if (pendingTasks!=null && pendingTasks.size()>0) {
			return true;
		}

		return false;
	}		
	
	/**
	 * Adds a task to the list of pending tasks.
	 * @param     task    a String indicating a task that has been executed
	 */
	private void addTask(String task) {
		
		if (pendingTasks == null) {
			pendingTasks = new ArrayList<>();
		}
		if (task != null) {
			pendingTasks.add(task);
		}
	}
	
	
	/**
	 * Reads the start-up parameters and starts the system.
	 */
	public static void main(String[] args) {
		
		//--- Record start time
		startTime = System.currentTimeMillis();
		Locale.setDefault(Locale.UK);

		System.out.println("---------------------------------------------------------");
		System.out.println("EKM Insight Data Collection Application version "+DatabaseUpgrader.getCurrentVersion());
		System.out.println("Started at "+new Date());
		System.out.println("Please refer to log files for further program output.");
		System.out.println("---------------------------------------------------------");
		
		//--- Registers System.out and System.err with SLF4J
		SysOutOverSLF4J.sendSystemOutAndErrToSLF4J();

		//--- Set the output stream that the database error log will write to
		System.setProperty("derby.stream.error.field", SimpleStartup.class.getName() + ".DERBY_LOG_STREAM");
		
		//--- Move TLSv1 and TLSv1.1 from the disabled to the legacy algorithms
		try {
			List<String> disabledSuites = List.of("TLSv1", "TLSv1.1");
			String disabledAlgorithms = Security.getProperty("jdk.tls.disabledAlgorithms");
			if (disabledAlgorithms != null && !disabledAlgorithms.isBlank()) {
				Security.setProperty(
					"jdk.tls.disabledAlgorithms",
					Arrays
						.stream(disabledAlgorithms.split(","))
						.map(String::trim)
						.filter(algorithm -> !disabledSuites.contains(algorithm))
						.collect(Collectors.joining(", "))
				);
			}
			String legacyAlgorithms = Security.getProperty("jdk.tls.legacyAlgorithms");
			if (legacyAlgorithms != null && !legacyAlgorithms.isBlank()) {
				Security.setProperty(
					"jdk.tls.legacyAlgorithms",
					Stream
						.concat(
							Arrays
								.stream(legacyAlgorithms.split(",")),
							disabledSuites
								.stream()
						)
						.map(String::trim)
						.collect(Collectors.joining(", "))
				);
			} else {
				Security.setProperty(
					"jdk.tls.legacyAlgorithms",
					disabledSuites
						.stream()
						.collect(Collectors.joining(", "))
				);
			}
		} catch (Throwable ie) {
			log.warn("Error setting TLS options", ie);
		}
		
		String basePath = null;
		boolean srv = true;
		if (args != null && args.length>0) {
			
			for (int p=0;p<args.length;p++) {
				
				String arg = args[p].trim();
				
				//--- Should the embedded database start serving?
				if (arg.startsWith("-ns") || arg.startsWith("-noserve")) {
					srv = false;
					continue;
				}
				
				//--- Debugging on?
				if (arg.startsWith("-debug")) {
					LicenceManager.DEBUG_FLAG = true;
					
					//--- Unset the property so that database will fallback to its default log file
					System.clearProperty("derby.stream.error.field");
					
					continue;
				}

				//--- Is there a basepath set?
				if (arg.startsWith("-d:")) {
					basePath = args[p].substring(3);
					log.info("Using -d: parameter for working directory:"+basePath);
					continue;
				}
				
				//--- Is there provider code set?
				if (arg.startsWith("-c:") && arg.length()>3) {
					LicenceManager.setProviderCode(arg.substring(3));
					continue;
				}
				
				//--- Invalid parameter - do not use to form the basePath
				if (arg.startsWith("-") && arg.length()>3) {
					log.info("Invalid start-up parameter "+arg.substring(0, 3));
					continue;
				}
				
				//--- Further arguments after -d: are joined to the basepath, as a path with spaces may be split
				if (!arg.isEmpty() && basePath != null){
					basePath = basePath + " "+arg;
				}					
			}
		}
		
		//--- All systems go
		System.out.println("-------------------------------------------");
		System.out.println("- SERVICE STARTING AT "+LicenceManager.currentLocalTimestamp()+" -");
		System.out.println("-------------------------------------------");
		
		if (srv) {
			System.out.println("Preparing DB controlled shutdown capability for when service stops.");
			//--- Shut down the database cleanly when the service stops
			ShutdownHook iHook = new ShutdownHook();
			Runtime.getRuntime().addShutdownHook(iHook);		
		}
				
		new SimpleStartup().startWithBasePath(basePath, srv);
	}
	
	
	/**
	 * Waits about five seconds, then reports that shutdown has completed.
	 */
	static void waitForShutdown(){
		
		long now = System.currentTimeMillis();
		while(true){
			
			try {
				Thread.sleep(500);
			} catch (Exception ignore){break;}
			
			//--- Give it some time to finish...
			if ((System.currentTimeMillis()-now)>5000){
				break;
			}
		}
		System.out.println("Shutdown completed at "+LicenceManager.currentLocalTimestamp()+". Goodbye.");
	}
}
