/*
 * Turns a free-text command, such as "get status" or "set value of td to 7", into a text reply
 * stored back against the request row. processRequest strips the optional "!!" and "repeat"
 * prefixes, maps the leading keywords to a numeric report type, and then switches on that type.
 * Each case queries or updates the database through the LicenceManager's statement, reads or
 * writes stored settings, or drives the shared discovery scheduler held in MonitorUtils. Replies
 * are built in one StringBuilder, and the private helpers return either text to append or a
 * CommandResult whose message is appended. saveResponse ends most paths by writing the reply and
 * marking the row 'Y', or 'R' for repeating requests, which listRepeatingQueries and deleteQuery
 * later read back.
 */
package com.bradano.command;

import com.bradano.DiscoveryScheduler;
import com.bradano.LogUtil;
import com.bradano.XmlUtil;
import com.bradano.command2.XmppReceiver;
import com.bradano.core.CommandResult;
import com.bradano.core.Discovery;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;

import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.derby.drda.NetworkServerControl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles requests stored in db_message and saves the responses back to the data base.
 */
public class RequestHandler {
	
  /**
   * The xmpp debug level this handler reports and changes. "set xmpp debug to N" updates it and
   * also stores it as the xmpp_debug_level setting, while the other debug and interval settings
   * live only in storage.
   */
  private int xmppDebugLevel=0;
  private static final Logger logger = LoggerFactory.getLogger(RequestHandler.class);
	
  /**
   * Seeds the xmpp debug level, which the "set xmpp debug" reply shows as the old value before its
   * first change.
   */
  public RequestHandler(int debugLevel) {
    xmppDebugLevel=debugLevel;
  }
  
	/**
	 * Handles one request row: theId is the row that saveResponse updates and theRequest is its
	 * text. Returns true on every path except a "set value" with no usable field and value, which
	 * returns false. A type with no case in the switch (for example "hello ...", type 6), or a
	 * "get"/"add" with an unknown subject, returns without writing any reply. "shutdown ... now"
	 * ends the program instead of returning.
	 */
	public final boolean processRequest(LicenceManager l, int theId,String theRequest) {

		// init locals
		StringBuilder sb=null;
		ResultSet rs=null;
		String s0=null;
		String argPos=null;
		int criticality = 0;
		int reportType=-1;
		int t0=0;
		CommandResult cr = null;
		long rangeSize=0;
		boolean noteDone=false;
		// Working copy that loses its prefixes as they are parsed; the final catch and several
		// replies quote this trimmed text rather than the raw request.
		String theRequest1=theRequest;

		// catch errors
		try {
			
			// init  stringbuilder and check for 'notify all' requests with the !! code
			if(theRequest1.startsWith("!!")) {
				theRequest1=theRequest1.substring(2).trim();
				sb=new StringBuilder("!!\n");
			}
			else {
				// Normal replies open with the licence contract number followed by a colon and a
				// space.
				sb = new StringBuilder(LicenceManager.contractNumber + ": ");
			}

			//init for 'repeat' and 'shutdown' code
			if(theRequest1.startsWith("repeat")) {
				theRequest1=theRequest1.substring(6).trim();
				noteDone=true;
			}
			
			//check for shutdown of whole program.
			if(theRequest1.startsWith("shutdown") && theRequest1.indexOf("now")>0) {
				try {
					NetworkServerControl networkServerControl = new NetworkServerControl();
					networkServerControl.shutdown();
				}
				catch(Exception e) {
				    logger.warn("Error while shutting down Derby network server", e);
				}
				LicenceManager.exit(0);
			}

			// determine which kind of command we have identified
			if(theRequest1.startsWith("alert")) {
				reportType = 1;
			}
			else if(theRequest1.startsWith("monitor")) {
				reportType = 2;
			}
			else if(theRequest1.startsWith("cons") || theRequest1.startsWith("toner") || theRequest1.startsWith("level")) {
				reportType = 3;
			}
			else if(theRequest1.startsWith("status") || theRequest1.startsWith("hi")) {
				reportType = 4;
			}
			else if(theRequest1.startsWith("hello ")) {
				reportType = 6;
			}
			else if(theRequest1.startsWith("count") || theRequest1.startsWith("page")) {
				reportType = 7;
			}
			else if(theRequest1.startsWith("restart discovery")) {
				reportType = 10;
			}
			else if(theRequest1.startsWith("initialise discovery ")) {
				reportType = 11;
			}
			else if(theRequest1.startsWith("delete logs ")) {
				reportType = 21;
			}
			else if(theRequest1.startsWith("get")) {
				// After "get", the rest of the text selects the report. "values" is tested before
				// "value", so "get values using ..." reaches type 14 and only "get value ..."
				// reaches type 5. A subject matching none of these leaves the type at -1.
				argPos = theRequest1.substring(3).trim();
				if(argPos.startsWith("alert")) {
					reportType = 1;
				}
				else if(argPos.startsWith("monitor")) {
					reportType = 2;
				}
				else if(argPos.startsWith("cons") || argPos.startsWith("toner") || argPos.startsWith("level")) {
					reportType = 3;
				}
				else if(argPos.startsWith("status") || argPos.startsWith("hi")) {
					reportType = 4;
				}
				else if(argPos.startsWith("count") || argPos.startsWith("page")) {
					reportType = 7;
				}
				else if(argPos.startsWith("last disc") || argPos.startsWith("lastds")) {
					reportType = 9;
				}
				else if(argPos.startsWith("last logs") || argPos.startsWith("logs")) {
					reportType = 12;
				}
				else if((argPos.indexOf("disc")>=0 && argPos.indexOf("range") > argPos.indexOf("disc"))
						|| argPos.startsWith("rangeds")) {
					reportType = 13;
				}
				else if(argPos.startsWith("values")) {
					reportType = 14;
				}
				else if(argPos.startsWith("list")) {
					reportType = 15;
				}
				else if(argPos.startsWith("root") || argPos.startsWith("ip") || argPos.startsWith("host")) {
					reportType = 30;
				}
				else if(argPos.startsWith("mac")) {
					reportType = 31;
				}
				else if(argPos.startsWith("value")) {
					// "get value of snmp_timeout" leaves argPos as "snmp_timeout" for
					// describeSetting; the "of" is optional.
					argPos = argPos.substring(5).trim();
					if(argPos.startsWith("of")) { argPos = argPos.substring(2).trim(); }
					reportType = 5;
				}
			}
			else if(theRequest1.startsWith("list")) {
				// argPos keeps the whole text, "list" included, because type 15 strips "list"
				// itself. "get list ..." reaches the same case with argPos starting at "list".
				argPos = theRequest1;
				if(theRequest1.startsWith("list logs") || argPos.startsWith("list last logs")) {
					reportType = 12;
				}
				else {
					reportType = 15;
				}
			}
			else if(theRequest1.startsWith("add")) {
				// argPos keeps the "disc..." or "user..." word; addDiscovery and addUser drop it
				// by skipping to the first space.
				argPos = theRequest1.substring(3).trim();
				if(argPos.startsWith("disc")) {
					reportType = 16;
				}
				else if(argPos.startsWith("user")) {
					reportType = 17;
				}
			}
			else if(theRequest1.startsWith("update")) {
				// For update, delete and set, argPos is everything after the verb. For example
				// "update user bob with e=b@c" gives "user bob with e=b@c", which the cases split
				// at its first space.
				argPos = theRequest1.substring(6).trim();
				reportType = 18;
			}
			else if(theRequest1.startsWith("delete")) {
				argPos = theRequest1.substring(6).trim();
				reportType = 19;
			}
			else if(theRequest1.startsWith("set")) {
				argPos = theRequest1.substring(3).trim();
				reportType = 20;
			}
			else if(theRequest1.startsWith("dump stack")) {
				reportType = 32;
			}
			else {
				//fall-thru
				sb.append(" You wrote `" + theRequest1 + "`.  Currently only the following request types are supported: status,monitor,alert,consumable, restart, list, get and set.");
				saveResponse(sb,theId, false,l);
				return true;
			}

			// process fall-thru case
			if(reportType<=0) {
				return true;
			}

			//main switch
			switch(reportType) {

			case 1: //alerts
				// find alerts
				rs=l.getStatement().executeQuery("SELECT max(epoch) FROM alerts");
				if(rs.next()) {
					long time=rs.getTimestamp(1).getTime();
					sb.append(" reported most recent alert at " + LicenceManager.formatTimestamp(rs.getTimestamp(1)));
					sb.append(" which is " + formatDuration((System.currentTimeMillis()-time)/1000) +" ago, and ");
				}
				// criticality adds the level 3/4 count and then the level 5 count, and the level 5
				// wording depends on whether any 3/4 alerts were found. Example: counts of 2 and 1
				// give "found 2 alert(s) of level 3 or 4 and 1 alert(s) of level 5." with
				// criticality 3. Counts of 0 and 4 give "found 4 alerts of level 5.".
				rs=l.getStatement().executeQuery("SELECT count(*) FROM alerts WHERE criticality = 3 OR criticality = 4");
				if(rs.next()) {
					if(rs.getInt(1)>0) {
						criticality += rs.getInt(1);
						sb.append(" found " + criticality + " alert(s) of level 3 or 4 ");
					}
				}
				rs=l.getStatement().executeQuery("SELECT count(*) FROM alerts WHERE criticality = 5");
				if(rs.next()) {
					if(rs.getInt(1)>0) {
						if(criticality>0) {
							sb.append("and " + rs.getInt(1) + " alert(s) of level 5.");
							criticality += rs.getInt(1);
						}
						else {
							criticality += rs.getInt(1);
							sb.append(" found " + criticality + " alerts of level 5. ");
						}
					}
				}
				// reply
				if(criticality==0) {
					sb.append(" found NO alerts of level 3 or higher.");
				}
				saveResponse(sb,theId,noteDone,l);//save response to data base for reporting
				return true;

			case 2: //monitor
				//check for busy/unavailable devices
				rs=l.getStatement().executeQuery("SELECT count(*) FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'N'");
				if(rs.next()) {
					if(rs.getInt(1)>0) {
						criticality += rs.getInt(1);
						sb.append(" found " + criticality + " devices busy/unavailable at last request ");
					}
				}
				// The follow-up join runs only when some device is non-contactable. It counts
				// alerts with ekm4_code at or below -5, dated before
				// LicenceManager.currentTimestamp(), whose device is non-contactable. Its errors
				// are only logged, so the rest of the reply still builds.
				if(criticality>0) {
					try {
						rs = l.getStatement().executeQuery("SELECT count(*) FROM alerts c LEFT JOIN (monitor_list a LEFT JOIN device_list b ON a.internal_id = b.internal_id) ON c.internal_id = a.internal_id WHERE c.ekm4_code<=-5 AND c.epoch < '" + LicenceManager.currentTimestamp() + "' AND a.contactable='N'");
						if(rs.next()) {
							if(rs.getInt(1)>0) {
								sb.append("of which " + rs.getInt(1) + " have been unavailable for over 1 hour.\n");
							}
						}
					}
					catch(Exception e) {
						logger.error("", e);
					}
				}				
				else {
					sb.append(" found NO busy/unavailable devices.\n");
				}

				//check monitored totals
				rs=l.getStatement().executeQuery("SELECT count(*) FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'Y'");
				// The else covers both an empty result and a zero count.
				if(rs.next() && rs.getInt(1)>0) {
					sb.append(" There are " + rs.getInt(1) + " devices currently being monitored.\n");
				}
				else {
					sb.append(" There are NO devices currently being monitored.\n");
				}
				//reply
				saveResponse(sb,theId,noteDone,l);//save response to data base for reporting
				return true;

			case 3: //consumables summary
				//check for any consumables
				rs=l.getStatement().executeQuery("SELECT count(*) FROM toner_monitor WHERE is_archived='N'");
				if(rs.next() && rs.getInt(1)>0) {
					criticality += rs.getInt(1);
					sb.append(" found " + criticality + " consumable(s) being currently monitored.\n");
				}
				else {
					sb.append(" found that there are NO consumables currently being monitored.\n");
				}

				//check for low levels
				if(criticality>0) {
					//report all consumables at or below action level (default 15%)
					t0 = l.getWebinfInt("toner_action_level", 15);
					if(t0<=0) { t0=10; }
					rs=l.getStatement().executeQuery("SELECT count(*) FROM toner_monitor WHERE toner_max>0 AND toner_current>=0 AND toner_max>(toner_current*" + t0 + ") AND is_archived='N'");
					if(rs.next() && rs.getInt(1)>0) {
						sb.append(" and found " + rs.getInt(1) + " consumable(s) with levels " + t0 + "% or below.");
					}
					else {
						sb.append(" of which none are at 10% or below.");
					}
				}				
				//reply
				saveResponse(sb,theId,noteDone,l);//save response to data base for reporting
				return true;

			// Builds a multi-line status report from stored settings, JVM memory and thread
			// figures, portal state and device counts.
			case 4: //system status
				sb.append("Running with version " + DatabaseUpgrader.getCurrentVersion() + " at " + LicenceManager.currentLocalTimestamp());
				sb.append(".\nLast reboot at " + l.getWebinfParam("x_last_reboot_time", null));
				// Memory figures divide byte counts by 1048576, so 52428800 used bytes print as
				// "50.0". Used memory is total minus free, shown over the JVM maximum.
				sb.append(".\nMem " + String.format("%.1f",((double)(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1048576.0)) + "/" + String.format("%.1f",((double)Runtime.getRuntime().maxMemory()/1048576.0)) + " MB, threads " + Thread.activeCount());
				sb.append("\nMonitoring hours: " + l.getWebinfParam("device_monitor_start",null) + " - " + l.getWebinfParam("device_monitor_stop",null) + ".");
				sb.append("\nBase SNMP timeouts: " + l.getWebinfParam("snmp_timeout",null));
				sb.append("\nSNMP average retries = " + l.getWebinfParam("average_retries",null));
				// Prints the live timeouts array held by SnmpSession, in Arrays.toString form,
				// next to the stored base setting.
				sb.append("\nActive SNMP timeouts: " + Arrays.toString(SnmpSession.timeouts));
				try {
					// The portal block has its own try. A failure there prints a stack trace and a
					// short note, and the device counts below still run.
					sb.append("\n\nXMPP settings\n" + LicenceManager.portalClient.getStatusText());
					//check status of host
					if(LicenceManager.portalClient.getDataDestination()!=null) {
						// The destination name is used as a LIKE pattern against roster_status. A
						// status starting with 'Y' or 'y' reads as available, anything else as not
						// available, and a null status prints nothing.
						rs = l.getStatement().executeQuery("SELECT status FROM roster_status WHERE contract_number LIKE '"+LicenceManager.portalClient.getDataDestination()+"'");
						if(rs.next()) {
							if(rs.getString(1)!=null) {
								sb.append("Portal " + LicenceManager.portalClient.getDataDestination()
									+ ((rs.getString(1).toUpperCase().charAt(0)=='Y')?" is available.\n":" is not available.\n"));
							}
						}
					}
					//check status of resync with portal
					if(MonitorUtils.isResyncEnabled(l)) {
						// getSyncSupported has three states: null means no answer yet, FALSE means
						// unsupported, and TRUE leads on to the completion check.
						Boolean reSyncResponse = XmppReceiver.getSyncSupported();
						if(reSyncResponse == null) {
							sb.append("Waiting for check response from Portal.\n");
						}
						else if(reSyncResponse == Boolean.FALSE) {
							sb.append("Portal does not support re-sync.\n");
						}
						else if(MonitorUtils.isResyncComplete(l)) {
							sb.append("Portal re-sync has completed.\n");
						}
						else {
							sb.append("Waiting for re-sync response from Portal.\n");
						}
					}
					//check queued messages
					rs = l.getStatement().executeQuery("SELECT count(*) from sandf");
					if(rs.next()) {
						sb.append("Queued messages: " + rs.getInt(1) + "\n");
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					sb.append("\nError checking portal status.");
				}
				//check contactable devices
				try {
					sb.append("\nMonitor activity");
					// The three monitor_list counts split devices into contactable 'Y',
					// non-contactable 'N' and excluded 'X'.
					rs=l.getStatement().executeQuery("SELECT count(*) FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'Y'");
					if(rs.next()) {
						sb.append("\nContactable devices: " + rs.getInt(1));
					}
					rs=l.getStatement().executeQuery("SELECT count(*) FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'N'");
					if(rs.next()) {
						sb.append("\nNon-contactable devices: " + rs.getInt(1));
					}
					rs=l.getStatement().executeQuery("SELECT count(*) FROM monitor_list WHERE monitor_level = 'X'");
					if(rs.next()) {
						sb.append("\nExcluded devices: " + rs.getInt(1));
					}
				}
				catch(Exception e) {
					sb.append("\nError checking contactable devices.");
				}
				saveResponse(sb,theId,noteDone,l);//save response to data base for reporting
				return true;

			case 5: //field value request
				// describeSetting applies the lookup and refusal rules; the row is marked 'Y' even
				// for a "repeat" request.
				sb.append(describeSetting(argPos,l));
				saveResponse(sb,theId,false,l);//save response to data base for reporting				
				return true;

			case 7: //page counts
				//check for existence of counts
				rs=l.getStatement().executeQuery("SELECT count(*) FROM current_counts WHERE count_type=1");
				if(rs.next() && rs.getInt(1)>0) {
					sb.append(" found " + rs.getInt(1) + " devices being currently monitored with lifetime page counts.\n");
					rs = l.getStatement().executeQuery("SELECT max(last_update) FROM current_counts");
					if(rs.next()) {
						sb.append(" The last count was taken "+formatDuration((System.currentTimeMillis()-rs.getTimestamp(1).getTime())/1000)+" ago.\n");
					}
				}
				else {
					sb.append(" found that there are NO devices currently with lifetime page counts.\n");
				}
				//reply
				saveResponse(sb,theId,noteDone,l);//save response to data base for reporting
				return true;

			case 9: //status of discovery task
				// Each discovery case needs both a scheduler object in MonitorUtils and the
				// licence feature 'D'.
				if(MonitorUtils.discoveryTask!=null && LicenceManager.hasFeature('D')) {
					try {
						if(MonitorUtils.discoveryTask.isRunning()) {
							sb.append(" has a running Discovery supervisor.\n");
						}
						else {
							sb.append(" has a stopped Discovery supervisor.\n");
						}
						s0 = MonitorUtils.discoveryTask.getRangeName();
						if(s0!=null) {
							sb.append("Current Discovery is " + s0 + ".\n");
						}
						// getIdleSeconds is already in seconds, so it goes to formatDuration
						// without scaling.
						sb.append(" Discovery supervisor last updated "+formatDuration(MonitorUtils.discoveryTask.getIdleSeconds())+" ago.\n");
						s0 = MonitorUtils.discoveryTask.getCurrentIp();
						if(s0==null) {
							sb.append("Discovery has finished or is not currently checking a location.\n");
						}
						else if(s0.startsWith("No")) {
							sb.append(s0 + "\n");
						}
						else {
							sb.append("Discovery last checked IP address " + s0 + ".\n");
						}
					}
					catch(Exception e) {
						sb.append("I am unable to read the Discovery status because " + e.toString() + ".");
					}
				}
				else {
					sb.append("Does not have a Discovery supervisor.\n");
				}
				saveResponse(sb,theId,false,l);//save response to data base for reporting
				return true;

			case 10: //restart discovery task
				if(MonitorUtils.discoveryTask!=null && LicenceManager.hasFeature('D')) {
					try {
						// The "Interrupting" note is added only when the task is running, alive,
						// not interrupted and not paused. The restart below goes ahead in every
						// state.
						if (MonitorUtils.discoveryTask.isRunning() && MonitorUtils.discoveryTask.isAlive() && !MonitorUtils.discoveryTask.isInterrupted() && !MonitorUtils.discoveryTask.isPaused()) {
							sb.append(" Interrupting running Discovery " + MonitorUtils.discoveryTask.getName() + " at " + MonitorUtils.discoveryTask.getCurrentIp() + ".\n");
							sb.append("Discovery last updated "+formatDuration(MonitorUtils.discoveryTask.getIdleSeconds())+" ago.\n");
						}
						try {
							sb.append(" I am about to try to restart Discovery process. ");
							MonitorUtils.discoveryTask.shutdown();
							MonitorUtils.discoveryTask.interrupt();
							// The thrown exception moves control into the catch, so the restart
							// code runs both after a normal shutdown and interrupt and after
							// either of them throws.
							throw new Exception();//goto catch-block for startup
						}
						catch(Exception e) {//startup
							try {
								// Old progress is cleared before the new scheduler starts, so the
								// replacement begins every range at its start octet. The new
								// thread object replaces the shared reference in MonitorUtils.
								l.getStatement().executeUpdate("DELETE FROM current_discovery");//clear out discovery list
								l.getStatement().executeUpdate("UPDATE dschedule SET current_octet_3=start_octet_3");//reset current IP
								MonitorUtils.discoveryTask = new DiscoveryScheduler();
								MonitorUtils.discoveryTask.start();
								sb.append("Discovery process is now restarting.");
							}
							catch(Exception e0) {
								sb.append("Attempt to restart Discovery supervisor was unsuccessful at " + LicenceManager.currentLocalTimestamp());
							}
						}
					}
					catch(Exception e) {
						sb.append("I am unable to read the Discovery status because " + e.toString() + ".");
					}
				}
				else {
					sb.append("Does not have a Discovery supervisor.\n");
				}
				saveResponse(sb,theId,false,l);//save response to data base for reporting
				return true;

			case 11: //initialise discovery schedule data
				if(MonitorUtils.discoveryTask!=null && LicenceManager.hasFeature('D')) {
					try {
						sb.append("Initialising Discoveries.");
						// Resets progress the same way as a restart but keeps the existing
						// scheduler thread; the failure text reuses the restart wording.
						l.getStatement().executeUpdate("DELETE FROM current_discovery");//clear out discovery list
						l.getStatement().executeUpdate("UPDATE dschedule SET current_octet_3=start_octet_3");//reset current IP
					}
					catch(Exception e) {
						sb.append("Attempt to restart Discovery supervisor was unsuccessful at " + LicenceManager.currentLocalTimestamp());
					}
				}
				else {
					sb.append("Discoveries not enabled.\n");
				}
				saveResponse(sb,theId,false,l);//save response to data base for reporting
				return true;
				
			case 12: //last N logs
				try {
					int lastRow=0;
					// Without a "using" clause the reply covers the last 10 row ids. nRequest also
					// counts down the printed rows in the loop below.
					int nRequest=10;
					rs = l.getStatement().executeQuery("SELECT max(row_id) FROM mon_log");
					if(rs.next()) {
						lastRow=rs.getInt(1);
					}
					if(lastRow>0) {
						// Forms accepted after "using": a number such as "using 50" lists rows
						// above lastRow minus 50. "MU,20" lists up to 20 rows whose mod_name
						// starts with "MU". A non-number such as "mu" is upper-cased and used as a
						// prefix with the default limit of 10. Counts above 2000 are cut to 2000
						// with a note.
						if(argPos.indexOf("using")>0) {
							argPos = argPos.substring(argPos.indexOf("using")+5).trim();
							if(argPos.indexOf(",")>0) {
								try { 
									nRequest=Integer.parseInt(argPos.substring(argPos.indexOf(",")+1).trim());
									if(nRequest>2000) {
										sb.append("Too many rows, maximum is 2000.\n");
										nRequest=2000;
									}
									// The prefix is upper-cased and its quotes doubled, and the
									// trailing % makes it a LIKE prefix match. This query has no
									// SQL row limit, so the loop below stops it at nRequest.
									rs=l.getStatement().executeQuery("SELECT * FROM mon_log WHERE mod_name LIKE '" + escapeQuotes(argPos.substring(0,argPos.indexOf(",")).trim().toUpperCase()) + "%' ORDER BY row_id DESC");
								}
								catch(Exception e) {
									// A bad count after the comma appends this note. rs still
									// holds the already-read max(row_id) result, so the listing
									// below finds no rows.
									sb.append("Unable to interpret your request after `using`.");
								}
							}
							else {
								try { 
									nRequest=Integer.parseInt(argPos); 
									if(nRequest>2000) {
										sb.append("Too many rows, maximum is 2000.\n");
										nRequest=2000;
									}
									// Example: lastRow 500 and nRequest 50 give row_id > 450, so
									// at most rows 451 to 500. The lower bound is clamped at 0 for
									// short logs.
									int firstRow = lastRow-nRequest;
									if(firstRow<0){firstRow=0;}
									rs=l.getStatement().executeQuery("SELECT * FROM mon_log WHERE row_id > " + firstRow + " ORDER BY row_id DESC");
								}
								catch(Exception e) {
									rs=l.getStatement().executeQuery("SELECT * FROM mon_log WHERE  mod_name LIKE '" + escapeQuotes(argPos.toUpperCase()) + "%' ORDER BY row_id DESC");
								}
							}
						}
						else {
							lastRow-=10;
							rs = l.getStatement().executeQuery("SELECT * FROM mon_log WHERE row_id >" + lastRow + " ORDER BY row_id DESC");
						}

						if(rs.next()) {
							sb.append("Most recent events in the log file:\n\n");
							do {
								// Columns are read by position: 1 is the row id, 4 the timestamp
								// ("Undated" when null), and 2 and 3 the text fields, joined with
								// semicolons. The do-while prints the first row before checking
								// nRequest and stops once nRequest reaches zero.
								if(rs.getTimestamp(4)==null) {
									s0="Undated";
								}
								else {
									s0 = LicenceManager.formatTimestamp(rs.getTimestamp(4));
								}
								sb.append(rs.getInt(1)+";" + s0 + ";" + rs.getString(2)+";" + rs.getString(3)+"\n");
								nRequest--;
							}
							while(rs.next() && nRequest>0);
						}
						else {
							sb.append("Cannot find any entries in the log file.");
						}
					}
					else {
						sb.append("Found the log file has not been started yet.");
					}
				}
				catch(Exception e) {
					sb.append("Unable to read the log file because " + e.toString() + ".");
				}
				saveResponse(sb,theId,noteDone,l);//save response to data base for reporting
				return true;

			case 13: //full range of discovery specs
				if(MonitorUtils.discoveryTask!=null && LicenceManager.hasFeature('D')) {
					sb.append("Found:");
					try {
						// Each schedule that is not type 'N', or is running, adds end_octet_3 -
						// start_octet_3 + 1; for example 10 to 20 adds 11. rangeSize starts at 0
						// and only receives this sum.
						rs = l.getStatement().executeQuery("SELECT SUM(1+end_octet_3-start_octet_3) FROM dschedule WHERE (schedule_type<>'N' OR running='Y')");
						if(rs.next()) {
							rangeSize+=rs.getInt(1);
						}
						sb.append("\nTotal IPs to scan in scheduled Discoveries: " + rangeSize);
					}
					catch(Exception e) {
						sb.append("I am unable to read the Discovery range because " + e.toString() + ".");
					}
				}
				else {
					sb.append("Discoveries not enabled.\n");
				}
				saveResponse(sb,theId,false,l);//save response to data base for reporting
				return true;

			case 14: //field values
				// The text after "values" must start with "using"; for example "get values using
				// ip,1,5" passes "ip,1,5" to lookupField.
				s0 = argPos.substring(argPos.indexOf("values")+6).trim();
				if(s0.startsWith("using")) {
					sb.append("Looking for field values.\n");
					sb.append(lookupField(s0.substring(s0.indexOf("using")+5).trim(),l));
				}
				else {
					sb.append(" did not understand the message. `values` needs a `using` clause.");
				}
				saveResponse(sb,theId,false,l);//save response to data base for reporting
				return true;

			case 15: //lists
				// Strips "list" and an optional "of", so "list of levels using 12" leaves "levels
				// using 12" for the tests below.
				argPos = argPos.substring(argPos.indexOf("list")+4).trim();
				if(argPos.startsWith("of")) {
					argPos = argPos.substring(2).trim();
				}
				if(argPos.startsWith("levels")) {
					// An "email" word after the first character sends the report by mail instead
					// of listing it. resolveEmailAddress takes an address after "using" when it
					// contains '@', otherwise the stored admin address. A false result from the
					// mail helper is reported as a failure without an exception.
					if(argPos.indexOf("email")>0) {
						try {
							if(MonitorUtils.sendLevelMail(l,resolveEmailAddress(argPos,l))) {
								sb.append(" sent summary consumable usage message.");
							}
							else {
								sb.append(" was unable to send message, please request last log of type MU for information.");
							}
						}
						catch(Exception e) {
							sb.append(" is unable to read the consumables because " + e.toString() + ".");
						}
					}
					else if(argPos.indexOf("using")>0) {
						//specific request for info
						s0 = argPos.substring(argPos.indexOf("using")+5).trim();
						// An empty target or a bare "%" lists every active consumable instead of
						// searching.
						if(s0.length()>0 && !s0.equals("%")) {
							sb.append(" is looking for levels for " + s0 + "\n");
							sb.append(findTonerLevels(s0,l));
						}
						else {
							sb.append(listAllTonerLevels(l));
						}
					}
					else {
						sb.append(listAllTonerLevels(l));
					}
				}
				else if(argPos.startsWith("summary")) {
					// "summary" without "using" adds nothing to the reply.
					if(argPos.indexOf("using")>0) {
						s0 = argPos.substring(argPos.indexOf("using")+5).trim();
						if(s0.length()>0) {
							sb.append("Looking for summary data for " + s0 + "\n");
							sb.append(summarizeDevice(s0,l));
						}
						else {
							sb.append(" did not understand the message. `summary` needs a `using` clause.");
						}
					}
				}
				else if(argPos.startsWith("counts")) {
					if(argPos.indexOf("email")>0) {
						try {
							if(MonitorUtils.sendCountMail(l,resolveEmailAddress(argPos,l))) {
								sb.append(" sent summary current count message.");
							}
							else {
								sb.append(" was unable to send message, please request last log of type MU for information.");
							}
						}
						catch(Exception e) {
							sb.append(" is unable to read the counts because " + e.toString() + ".");
						}
					}
					else {
						// appendCounts writes into sb directly and can throw SQLException, which
						// the outer catch turns into a failure reply.
						appendCounts(l,argPos,sb);//subroutine does all the work
					}
				}
				else if(argPos.startsWith("all counts")) {
					if(argPos.indexOf("email")>0) {
						try {
							if(MonitorUtils.sendAllCountMail(l,resolveEmailAddress(argPos,l))) {
								sb.append(" sent detail current count message.");
							}
							else {
								sb.append(" was unable to send message, please request last log of type MU for information.");
							}
						}
						catch(Exception e) {
							sb.append(" is unable to read the counts because " + e.toString() + ".");
						}
					}
					else {
						appendCounts(l,argPos,sb);//subroutine does all the work
					}
				}
				else if(argPos.startsWith("alerts")) {
					if(argPos.indexOf("email")>0) {
						try {
							if(MonitorUtils.sendAlertMail(l,resolveEmailAddress(argPos,l))) {
								sb.append(" sent alert list message.");
							}
							else {
								sb.append(" was unable to send message, please request last log of type MU for information.");
							}
						}
						catch(Exception e) {
							sb.append(" is unable to read the alerts because " + e.toString() + ".");
						}
					}
					else if(argPos.indexOf("using")>0) {
						//specific request for info
						s0 = argPos.substring(argPos.indexOf("using")+5).trim();
						if(s0.length()>0) {
							sb.append(" is looking for alerts for " + s0 + "\n");
							sb.append(findAlerts(s0,l));
						}
						else {
							sb.append(" did not understand the message. Using what?");
						}
					}
					else {
						// Without "using" or "email", only the highest criticality per device is
						// listed.
						sb.append(listAlertSeverities(l));
					}
				}
				else if(argPos.startsWith("disc")) {
					sb.append(listDiscoveries(l));
				}
				else if(argPos.startsWith("devi")) {
					if(argPos.indexOf("email")>0) {
						try {
							if(MonitorUtils.sendDeviceMail(l,resolveEmailAddress(argPos,l))) {
								sb.append(" sent device list message.");
							}
							else {
								sb.append(" was unable to send message, please examine program log files for error information");
							}
						}
						catch(Exception e) {
							sb.append(" is unable to read the devices because " + e.toString() + ".");
						}
					}
					else {
						sb.append(listDevices(l));
					}
				}
				else if(argPos.startsWith("user")) {
					sb.append(listUsers(l));
				}
				else if(argPos.startsWith("quer")) {
					sb.append(listRepeatingQueries(l));
				}
				else {
					sb.append("Did not understand the request.\n");
				}
				saveResponse(sb,theId,noteDone,l);//save response to data base for reporting
				return true;

			case 16: //add discovery
				if(MonitorUtils.discoveryTask==null || !LicenceManager.hasFeature('D')) {
					sb.append("Discovery is not enabled.\n");
				}
				else {
					sb.append(addDiscovery(argPos,l).message);
				}
				saveResponse(sb,theId,false,l);//save response to data base for reporting
				return true;

			case 17: //add user
				sb.append(addUser(argPos,l).message);
				saveResponse(sb,theId,false,l);//save response to data base for reporting
				return true;

			case 18: //update discovery or user
				// The subject word is split off at the first space, so "user bob with p=secret1"
				// passes "bob with p=secret1" to updateUser.
				t0 = argPos.indexOf(' ');
				if(t0>0) {
					if(argPos.startsWith("disc")) {
						if(MonitorUtils.discoveryTask==null || !LicenceManager.hasFeature('D')) {
							sb.append("Discoveries not enabled.\n");
						}
						else {
							cr = updateDiscovery(argPos.substring(t0+1).trim(),l);
						}
					}
					else if(argPos.startsWith("user")) {
						cr = updateUser(argPos.substring(t0+1).trim(),l);
					}
				}
				else {
					cr = new CommandResult(false," did not recognise option.");
				}
				sb.append(cr.message);
				saveResponse(sb,theId,false,l);//save response to data base for reporting
				return true;

			case 19: //delete alerts, devices, discovery or user
				// The subject must be followed by at least one more word, so a bare "delete
				// alerts" reports failure while "delete alerts all" deletes them. Only a
				// successful result shows its message; any failure is reported as "Update failed"
				// and the helper's text is not shown.
				t0 = argPos.indexOf(' ');
				if(t0>0) {
					if(argPos.startsWith("disc")) {
						if(MonitorUtils.discoveryTask==null || !LicenceManager.hasFeature('D')) {
							sb.append("Discoveries not enabled.\n");
						}
						else {
							cr = deleteDiscovery(argPos.substring(t0+1).trim(),l);
						}
					}
					else if(argPos.startsWith("user")) {
						cr = deleteUser(argPos.substring(t0+1).trim(),l);
					}
					else if(argPos.startsWith("alerts")) {
						cr = deleteAlerts(l);
					}
					else if(argPos.startsWith("devi")) {
						cr = deleteDevice(argPos.substring(t0+1).trim(),l);
					}
					else if(argPos.startsWith("qu")) {
						cr = deleteQuery(argPos.substring(t0+1).trim(),l);
					}
				}
				else {
					cr = new CommandResult(false," did not recognise option.");
				}
				if(cr.success) {
					sb.append("" + cr.message);
				}
				else {
					sb.append("Update failed");
				}

				saveResponse(sb,theId,false,l);//save response to data base for reporting
				return true;

			case 20: // set configuration values
				// Only the last character is read as the new level, so "xmpp debug to 3" and "x=3"
				// set 3 and "x=12" sets 2. When that character is not a digit nothing changes but
				// the reply is still saved. An exception returns without any reply.
				if(argPos.startsWith("xmpp debug to ") || argPos.startsWith("x=")) {
					try {
						s0 = argPos;
						char c = s0.charAt(s0.length()-1);
						if(c>='0' && c<='9') {
							sb.append("Changed the xmpp debug level from " + xmppDebugLevel);
							xmppDebugLevel = c-'0';
							l.setWebinfInt("xmpp_debug_level", xmppDebugLevel);
							sb.append( " to " + xmppDebugLevel + ".");
						}
						saveResponse(sb,theId,false,l);//save response to data base for reporting
					}
					catch(Exception e) {
						return true;
					}
				}
				else if(argPos.startsWith("snmp debug to ") || argPos.startsWith("s=")) {
					try {
						s0 = argPos;
						char c = s0.charAt(s0.length()-1);
						if(c>='0' && c<='9') {
							// The old value is read with default 1 before the new single digit is
							// stored.
							sb.append("Changed the snmp debug level from " + l.getWebinfInt("snmp_debug_level",1));
							t0 = c-'0';
							l.setWebinfInt("snmp_debug_level", t0);
							sb.append( " to " + t0 + ".");
						}
						saveResponse(sb,theId,false,l);//save response to data base for reporting
					}
					catch(Exception e) {
						return true;
					}
				}
				else if(argPos.startsWith("interval to ") || argPos.startsWith("i=")) {
					try {
						s0 = argPos;
						char c = s0.charAt(s0.length()-1);
						if(c>='0' && c<='9') {
							// The same last-digit rule applies, so "i=5" stores a poll delay of 5
							// and "interval to 250" stores 0.
							sb.append("Changed the device monitor interval from " + l.getWebinfInt("device_poll_delay",1000));
							t0 = c-'0';
							l.setWebinfInt("device_poll_delay", t0);
							sb.append( " to " + t0 + " milliseconds.");
						}
						saveResponse(sb,theId,false,l);//save response to data base for reporting
					}
					catch(Exception e) {
						return true;
					}
				}
				else if(argPos.startsWith("xmpp queue") || argPos.startsWith("xq=")) {
					try {
						// The phrase "xmpp queue interval to" is 22 characters, so substring(22)
						// leaves the number, which sanitize reduces to allowed characters. A plain
						// "xmpp queue" sets no text, so parseInt throws and the request returns
						// without a reply. Values outside 10 to 600 are refused with a note.
						if(argPos.startsWith("xmpp queue interval to")) {
							s0 = sanitize(argPos.substring(22).trim());
						}
						else if(argPos.startsWith("xq=")) {
							s0 = argPos.substring(3);
						}
						t0 = Integer.parseInt(s0);
						if(t0>=10 && t0<=600) {
							sb.append("Changed the xmpp queue monitoring interval from " + l.getWebinfInt("monitor_xmpp_interval",1));
							l.setWebinfInt("monitor_xmpp_interval", t0);
							sb.append( " to " + t0 + " seconds.");
						}
						else {
							sb.append("Could not change the interval as requested because it is out of the range 10-600 seconds");
						}
						saveResponse(sb,theId,false,l);//save response to data base for reporting
					}
					catch(Exception e) {
						return true;
					}
				}
				else if(argPos.startsWith("adm")) {
					try {
						s0 = null;
						// "admin email to " is 15 characters. The "adm=" form is sanitized, while
						// the long form is only trimmed. The address needs an '@' after its first
						// character; otherwise the reply is saved with no change.
						if(argPos.startsWith("admin email to ")) {
							s0 = argPos.substring(15).trim();
						}
						else if(argPos.startsWith("adm=")) {
							s0 = sanitize(argPos.substring(4));
						}
						if(s0!=null && s0.indexOf("@")>0) {
							sb.append("Changed the admin email account from " + l.getWebinfParam("admin",null));
							l.setWebinfParam("admin", s0);
							sb.append(" to " + s0 + ".");
						}
						saveResponse(sb,theId,false,l);//save response to data base for reporting
					}
					catch(Exception e) {
						return true;
					}
				}
				else if(argPos.startsWith("help")) {
					try {
						s0 = null;
						// "help email to " is 14 characters. Here the long form is sanitized and
						// the "help=" form is not. The address is stored as the "receiver"
						// setting.
						if(argPos.startsWith("help email to ")) {
							s0 = sanitize(argPos.substring(14).trim());
						}
						else if(argPos.startsWith("help=")) {
							s0 = argPos.substring(5);
						}
						if(s0!=null && s0.indexOf("@")>0) {
							sb.append("Changed the help email account from " + l.getWebinfParam("receiver",null));
							l.setWebinfParam("receiver", s0);
							sb.append(" to " + s0 + ".");
						}
						saveResponse(sb,theId,false,l);//save response to data base for reporting
					}
					catch(Exception e) {
						return true;
					}
				}
				else if(argPos.startsWith("value")) {
					//list of possible parameter changes here
					argPos = argPos.substring(5).trim();
					if(argPos.startsWith("of")) { argPos = argPos.substring(2).trim(); }
					String field=null;
					String value=null;
					// field and value are split at the first "=", or else at the first " to ", so
					// "td=7" and "toner_days_left to 7" give the same pair.
					t0 = argPos.indexOf("=");
					if(t0>0) {
						field=argPos.substring(0,t0).trim();
						value=argPos.substring(t0+1).trim();
					}
					else {
						t0 = argPos.indexOf(" to ");
						if(t0>0) {
							field=argPos.substring(0,t0).trim();
							value=argPos.substring(t0+4).trim();
						}
					}
					if(field!=null && field.length()!=0 && value!=null && value.length()!=0) {
						// Each setting is matched by exact name or a short prefix, tested in this
						// order; for example "ta" reaches the toner action level. The timeout list
						// must be 1 to 6 comma-separated integers such as "500,1000,2000".
						if(field.equals("snmp_timeout") || field.startsWith("snmpt")) {
							if(value.matches("^[0-9]+(?:[,][0-9]+){0,5}$")) {
								sb.append("Changed the snmp timeout(s) from " + l.getWebinfParam("snmp_timeout",null));
								l.setWebinfParam("snmp_timeout", value);
								sb.append(" to `" + value + "`.");
							}
							else {
								sb.append(" SNMP timeouts must be specified as between 1 and 6 comma-separated values defining successive retry response timeouts in milliseconds. e.g. '500,1000,2000,8000'");
								saveResponse(sb,theId,false,l);//save response to data base for reporting
								return true;
							}
						}
						else if(field.equals("device_monitor_start") || field.startsWith("startm")) {
							// Start and stop times are plain integers checked only against
							// 0..2359. Parse failures and out-of-range values share one catch,
							// which saves a range message and returns.
							try {
								t0=Integer.parseInt(value);
								if(t0>=0 && t0<=2359) {
									sb.append("Changed the monitor start time from " + l.getWebinfParam("device_monitor_start",null));
									l.setWebinfInt("device_monitor_start", t0);
									sb.append(" to " + t0 + ".");
								}
								else {
									throw new Exception();
								}
							}
							catch(Exception e) {
								sb.append("You requested `" + theRequest1 + "` but  start times must be between 0 and 2359.");
								saveResponse(sb,theId,false,l);//save response to data base for reporting
								return true;
							}
						}
						else if(field.equals("device_monitor_stop") || field.startsWith("stopm")) {
							try {
								t0=Integer.parseInt(value);
								if(t0>=0 && t0<=2359) {
									sb.append("Changed the monitor stop time from " + l.getWebinfParam("device_monitor_stop",null));
									l.setWebinfInt("device_monitor_stop", t0);
									sb.append(" to " + t0 + ".");
								}
								else {
									throw new Exception();
								}
							}
							catch(Exception e) {
								sb.append("You requested `" + theRequest1 + "` but  stop times must be between 0 and 2359.");
								saveResponse(sb,theId,false,l);//save response to data base for reporting
								return true;
							}
						}
						else if(field.equalsIgnoreCase("critical_days") || field.startsWith("cday")) {
							try {
								char c;
								StringBuilder sb1 = new StringBuilder();
								for(int i=0; i<7; i++) {
									if(value.length()>i) {
										c = value.charAt(i);
										if(c=='-' || c==' ') {
											sb1.append("-");
										}
										else {
											sb1.append("X");
										}
									}
									else {
										sb1.append("X");
									}
								}
								sb.append("Changed the monitoring days from " + l.getWebinfParam("critical_days",null));

								l.setWebinfParam("critical_days", sb1.toString());
								sb.append(" to " + sb1.toString() + ". NOTE - days start with Monday. Omitted days are set to X (monitored). Marking a day with - or a space sets it to not monitored, anything else is monitored.");
							}
							catch(Exception e) {
								sb.append("You requested `" + theRequest1 + "` but  your format for days monitored was incorrect.");
								saveResponse(sb,theId,false,l);//save response to data base for reporting
								return true;
							}
						}
						else if(field.equals("toner_days_left") || field.startsWith("td")) {
							try {
								t0=Integer.parseInt(value);
								// The accepted range is 1 to 31; parse failures and out-of-range
								// numbers both take the catch and its message.
								if(t0>0 && t0<=31) {
									sb.append("Changed the toner replenishment days from " + l.getWebinfParam("toner_days_left",null));
									l.setWebinfInt("toner_days_left", t0);
									sb.append(" to " + t0 + ".");
								}
								else {
									throw new Exception();
								}
							}
							catch(Exception e) {
								sb.append("You requested `" + theRequest1 + "` but  toner replenishment days must be between 1 and 31.");
								saveResponse(sb,theId,false,l);//save response to data base for reporting
								return true;
							}
						}
						else if(field.equals("toner_action_level") || field.startsWith("ta")) {
							try {
								t0=Integer.parseInt(value);
								if(t0>0 && t0<=50) {
									sb.append("Changed the toner action level from " + l.getWebinfParam("toner_action_level",null));
									l.setWebinfInt("toner_action_level", t0);
									sb.append(" to " + t0 + "percent.");
								}
								else {
									throw new Exception();
								}
							}
							catch(Exception e) {
								sb.append("You requested `" + theRequest1 + "` but  toner action level must be between 1 and 50.");
								saveResponse(sb,theId,false,l);//save response to data base for reporting
								return true;
							}
						}
						else if(field.equals("toner_email_level") || field.startsWith("te")) {
							try {
								t0=Integer.parseInt(value);
								if(t0>0 && t0<=50) {
									sb.append("Changed the toner email level from " + l.getWebinfParam("toner_email_level",null));
									l.setWebinfInt("toner_email_level", t0);
									sb.append(" to " + t0 + "percent.");
								}
								else {
									throw new Exception();
								}
							}
							catch(Exception e) {
								sb.append("You requested `" + theRequest1 + "` but  toner email level must be between 1 and 50.");
								saveResponse(sb,theId,false,l);//save response to data base for reporting
								return true;
							}
						}
						else if(field.startsWith("host") || field.startsWith("mailhost")) {
							// Any host value of 3 or more characters is stored as "host.name"
							// without other checks.
							if(value.length()>2) {
								sb.append("Changed the mail host setting from " + l.getWebinfParam("host.name",null));
								l.setWebinfParam("host.name", value);
								sb.append(" to `" + value + "`.");
							}
							else {
								sb.append("You requested `" + theRequest1 + "` but host name must be at least 3 characters.");
								saveResponse(sb,theId,false,l);//save response to data base for reporting
								return true;
							}
						}
						else if(field.startsWith("send")) {
							// This branch saves and returns on both outcomes, unlike the others,
							// which share the save after the chain.
							if(value.indexOf('@')>0) {
								sb.append("Changed the mail send account setting from " + l.getWebinfParam("sender",null));
								l.setWebinfParam("sender", value);
								sb.append(" to `" + value + "`.");
								saveResponse(sb,theId,false,l);//save response to data base for reporting
								return true;
							}
							else {
								sb.append("You requested `" + theRequest1 + "` but sender must be in a valid email format.");
								saveResponse(sb,theId,false,l);//save response to data base for reporting
								return true;
							}
						}
						else if(field.equals("snmp_dump_changes") || field.startsWith("snmpdump")) {
							// Takes one character, upper-cased, so "y" stores "Y". A single
							// character other than Y or N returns with no reply saved.
							if(value.length()==1) {
								char c = value.toUpperCase().charAt(0);
								if(c=='Y' || c=='N') {
									sb.append("Changed the snmp dump setting from " + l.getWebinfParam("snmp_dump_changes","N"));
									l.setWebinfParam("snmp_dump_changes", ""+c);
									sb.append(" to `" + c + "`.");
								}
								else {
									return true;
								}
							}
							else {
								sb.append("You requested `" + theRequest1 + "` but  snmp dump level setting must be Y or N.");
								saveResponse(sb,theId,false,l);//save response to data base for reporting
								return true;
							}
						}
						else { //default
							// Any other field name is stored as a setting of that name, provided
							// neither field nor value holds a quote or a semicolon. Otherwise the
							// request returns with no reply.
							if(value.length()>0 && field.length()>0) {
								//reject quotes and semicolons
								if(field.indexOf("'")<0 && field.indexOf(';')<0 && value.indexOf("'")<0 && value.indexOf(';')<0) {
									sb.append("Changed the " + field + "  setting from " + l.getWebinfParam(field,null));
									l.setWebinfParam(field, value);
									sb.append(" to `" + value + "`.");
								}
								else {
									return true;
								}
							}
							else {
								sb.append("You wrote `" + theRequest1 + "` but that option for set value is not supported.");
								saveResponse(sb,theId,false,l);//save response to data base for reporting
								return true;
							}
						}
					}
					else {
						sb.append("You wrote `" + theRequest1 + "` but that is not a valid option.");
						saveResponse(sb,theId,false,l);//save response to data base for reporting
						return false;
					}
					// Shared save for the "set value" branches that did not save and return
					// themselves.
					saveResponse(sb,theId,false,l);//save response to data base for reporting
				}
				else {
					sb.append("You wrote `" + theRequest1 + "` but that command is not supported.");
					saveResponse(sb,theId,false,l);//save response to data base for reporting
				}
				return true;

			case 21: //delete logs using prefix
				// "delete logs using mu" gives the prefix "mu". With no "using", the prefix is
				// null and every log row is deleted.
				if(theRequest1.indexOf("using")>0) {
					s0 = theRequest1.substring(theRequest1.indexOf("using")+5).trim();
				}
				else {
					s0 = null;
				}
				
				if(isValidLogPrefix(s0)) {
					sb.append("Will now clear out logs starting with " + s0 + ".");
				}
				else if(s0==null) {
					sb.append("Will now clear out logs.");//delete all
				}
				else {
					sb.append("Cannot allow that prefix to be used when searching for log records.");
				}
				// The reply is saved before the delete runs, so it announces the action even if
				// the delete then fails. An invalid prefix deletes nothing, but the table is still
				// compressed.
				saveResponse(sb,theId,false,l);//save response to data base as an indication
				
				try {
				  if(s0==null) {
					l.getStatement().executeUpdate("DELETE FROM mon_log");
				  }
				  else if(isValidLogPrefix(s0)) {
				    // The column is lower-cased before the LIKE. isValidLogPrefix limits s0 to
				    // letters, digits, underscore, hyphen, colon and space before it is placed in
				    // the SQL.
				    l.getStatement().executeUpdate("DELETE FROM mon_log WHERE LCASE(mod_name) LIKE '" + s0 + "%'");
				  }
				  // Calls Derby's SYSCS_COMPRESS_TABLE procedure for EMBEDDED.MON_LOG on the
				  // second connection to reclaim space after the delete. Failures here and in the
				  // delete are only logged.
				  CallableStatement csp = l.getConnection2().prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");
			      csp.setString(1, "EMBEDDED");
			      csp.setString(2, "MON_LOG");
			      csp.setShort(3, (short) 1);
			      csp.execute();
			      csp.close();
				} catch (Exception e) {
				  logger.error("Error deleting from mon_log", e);
				}
				return true;

			case 30: //get local host address
				try {
					sb.append("Finding addresses.\n");
					sb.append("Host name = " + InetAddress.getLocalHost().getHostName()+"\n");
					sb.append("Address = " + LicenceManager.getLocalHostAddress()+"\n");
					// The licence code line appears only when getAccountCode reports success.
					cr = LicenceManager.getAccountCode();
					if(cr.success) {
						sb.append("Licence code=" + cr.message+"\n");
					}
				}
				catch(Exception e) {
				    logger.error("Error reading localhost addresses", e);
					sb.append("I am unable to read the local IP addresses because " + e.toString() + ".\n");
				}
				saveResponse(sb,theId,false,l);//save response to data base for reporting
				return true;

			case 31: //get mac addresses
				try {
					sb.append("Finding MAC addresses.\n");
					// This case reports only the licence code from getAccountCode.
					cr = LicenceManager.getAccountCode();
					if(cr.success) {
						sb.append("Licence code="+cr.message+".\n");
					}
				}
				catch(Exception e) {
                    logger.error("Error reading acccodes", e);
					sb.append("Cannot read MACs because " + e.toString() + ".\n");
				}
				saveResponse(sb,theId,false,l);//save response to data base for reporting
				return true;

			case 32: //dump stack
				try {
					// Stack traces of every live thread go to the program log at info level; the
					// reply only states how many threads were dumped.
					Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
					logger.info("Dumping stack traces for " + traces.size() + " live threads:");
					for(Thread t : traces.keySet()) {
						logger.info(t.toString() + " " + t.getState().toString());
						StackTraceElement[] ste = traces.get(t);
						for(int j=0;j<ste.length;j++) {
							logger.info("\tat " + ste[j]);
						}
					}
					sb.append("Dumped stack traces for " + traces.size() + " live threads to program log file.\n");
				}
				catch(Exception e) {
                    logger.error("Error dumping stack trace", e);
					sb.append("Error dumping stack trace: " + e.toString() +"\n");
				}
				saveResponse(sb,theId,false,l);//save response to data base for reporting
				return true;
			}//end main switch

		} 
		catch (Exception e) {
            // For "add user" and "update user" requests the request text is left out of the log
            // and the reply, since those specs carry passwords. Other failures quote the request.
            // The reply is saved with 'Y'.
            if(theRequest1.contains("add user") || theRequest1.contains("update user")){
                logger.error("Error while processing command", e);
                sb.append("Failed to process a command because: " + e.getMessage());
            }
            else {
                logger.error("Error while processing command '" + theRequest1 + "'", e);
                sb.append("Failed to process command `" + theRequest1 + "` because: " + e.getMessage());
            }
            saveResponse(sb,theId,false,l);//save response to data base for reporting
		}
		return true;
	}//end main process method



	
	
	//*******************************************************************************************************


	private static String describeSetting(String theField, LicenceManager l) {
		//return report as a string
		String report=null;
		// Null or empty names get this reply without any lookup.
		if(theField==null || theField.length()==0) {
			return "You asked  for a missing or unknown value."; 
		}

		//ensure the field is safe
		if(theField.indexOf("passw")>0) {
			return "Sorry, but that value cannot be reported.";
		}

		try {
			// A null lookup result and any exception both give the same not-found reply.
			report = l.getWebinfParam(theField,null);
			if(report==null) {
				return "Sorry, but I cannot find that configuration parameter in the database.";
			}
			else {
				return "You asked  for the value of " + theField + ". It is " + report + ".";
			}
		}
		catch(Exception e) {
			return "Sorry, but I cannot find that configuration parameter in the database.";
		}
	}//end describe settings method
	
	/**
	 * Writes the reply, escaped by XmlUtil.escapeSql, into msg_response of the row. msg_answered
	 * is set to 'R' when noteDone, so the request stays listed as repeating, and to 'Y' otherwise.
	 * Update errors are only logged; the method returns false in every case and callers ignore the
	 * result.
	 */
	private static boolean saveResponse(StringBuilder sb,int theId, boolean noteDone, LicenceManager l) {
		try {
			if(noteDone) {
				l.getStatement().executeUpdate("UPDATE db_message SET msg_answered = 'R',msg_response = '" + 
						XmlUtil.escapeSql(sb.toString()) + "' WHERE row_id = " + theId);
			}
			else {
				l.getStatement().executeUpdate("UPDATE db_message SET msg_answered = 'Y',msg_response = '" + 
						XmlUtil.escapeSql(sb.toString()) + "' WHERE row_id = " + theId);
			}
		}
		catch(Exception e) {
		    logger.error("Error updating db_message", e);
		}
		return false;
	}
	
	/**
	 * Example: 3725 seconds gives "1 hours 2 minutes and 5 seconds". Because the tests are strict,
	 * exactly 3600 prints "60 minutes and 0 seconds" and 60 prints "60 seconds". Zero gives "no
	 * time ".
	 */
	private static String formatDuration(long theDuration) {
		StringBuilder sb = new StringBuilder();
		boolean done=false;
		if(theDuration==0) {
			return "no time ";
		}
		if(theDuration>3600) {
			sb.append(theDuration/3600 + " hours ");
			theDuration = theDuration % 3600;
			done=true;
		}
		if(theDuration>60) {
			sb.append(theDuration/60 + " minutes ");
			theDuration = theDuration % 60;
			done=true;
		}
		if(done) {
			sb.append("and ");
		}
		sb.append(theDuration + " seconds");
		return sb.toString();
	}

	private static String sanitize(String theField) {
		//only allow fields containing some valid chars
		if(theField==null || theField.length()==0) {
			return "";
		}
		int i;
		char c;
		StringBuilder sb = new StringBuilder();
		for(i=0; i<theField.length();i++) {
			c = theField.charAt(i);
			if(Character.isLetterOrDigit(c)) {
				sb.append(c);
			}
			else {
				switch(c) {
				case '@':
				case '.':
				case ',':
				case ':':
				case '/':
				case '\\':
				case '=':
				case '-':
				case '_':
					sb.append(c);
					break;
				default:
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Doubles each single quote, so O'Neil becomes O''Neil and fits inside a quoted SQL literal;
	 * null stays null.
	 */
	private static String escapeQuotes(String value) {
		//double single quotes for use inside SQL string literals
		return value==null ? null : value.replace("'", "''");
	}

	/**
	 * The spec is field[,begin[,end]]. The field text is mapped by substring to a column, and
	 * later tests override earlier ones. okMonitor columns list rows with their ids, while
	 * okDevice columns list distinct values. The window defaults to 1..10, and an end below begin
	 * becomes begin+10, so "ip,20" gives 20 to 30.
	 */
	private String lookupField(String theSpec, LicenceManager l) {
		//returns list of values in the requested field
		//spec should be field[,start[,finish]] e.g. internal_id,10,30
		String[] parts;
		int begin,end;
		String field,field0;
		String table=null;
		begin=1;
		end=10;
		boolean okMonitor = false;
		boolean okDevice = false;

		parts = theSpec.split("[,]");
		if(parts!=null && parts.length!=0) {
			//extract field from the first element
			field0=field=parts[0].trim();
			// Example mappings: "ip" becomes ipaddress, "asset" becomes barcode and "model"
			// becomes type. barcode sets okMonitor but is read from device_list.
			if(field.indexOf("id")>=0) { field="internal_id"; }
			if(field.equals("internal_id")) { okMonitor=true; table="monitor_list"; }
			if(field.indexOf("host")>=0) { field="hostname"; }
			if(field.equals("hostname")) { okMonitor=true; table="monitor_list"; }
			if(field.indexOf("ip")>=0) { field="ipaddress"; }
			if(field.equals("ipaddress")) { okMonitor=true; table="monitor_list"; }
			if(field.indexOf("mac")>=0) { field="mac_address"; }
			if(field.equals("mac_address")) { okMonitor=true; table="monitor_list"; }
			if(field.indexOf("serial")>=0) { field="mfr_serial"; }
			if(field.equals("mfr_serial")) { okMonitor=true; table="monitor_list"; }
			if(field.indexOf("asset")>=0) { field="barcode"; }
			if(field.startsWith("barcode")) { okMonitor=true; table="device_list"; }
			if(field.startsWith("zone")) { field="zone"; okDevice=true; table="device_list"; }
			if(field.startsWith("model") || field.startsWith("type")) { field="type"; }
			if(field.equals("type")) { okDevice=true; table="device_list"; }
			if(field.startsWith("man")) { field="manufacturer"; }
			if(field.equals("manufacturer")) { okDevice=true; table="device_list"; }
			if(okMonitor==false && okDevice==false) {
				return "Command option not recognised.\n";
			}
			//get start and end if possible
			if(parts.length>1) {
				try {
					begin = Integer.parseInt(parts[1].trim());
					if(parts.length>2) {
						try {
							end = Integer.parseInt(parts[2].trim());
						}
						catch(Exception e) {
							//ignore
						}
					}
					if(end<begin) {
						end=begin+10;
					}				
				}
				catch(Exception e) {
					//ignore
				}
			}
			else {
				//check for equation
				if(okMonitor && !field.equals("internal_id") && field0.indexOf("=")>0) {
					return lookupSerials(field,field0,table,l);
				}
			}
			if(okMonitor) {
				return listRecords(field,table,begin,end,l,field.equals("internal_id"));
			}
			else {
				return listDistinctValues(field,table,begin,end,l);
			}
		}
		else {
			return "I need at least a field name, with optional start and finish cursor.\n";
		}
	}//end lookup method

	/**
	 * The text after the first '=' is matched case-insensitively with LIKE, so % wildcards work.
	 * The j counter stops the listing after 20 rows, and an empty result returns the no-data
	 * message.
	 */
	private static String lookupSerials(String field, String field0, String table, LicenceManager l) {
		StringBuilder sb = new StringBuilder();
		int j=0;
		String vals = field0.substring(field0.indexOf('=')+1);
		try {
			ResultSet rs = l.getStatement().executeQuery("SELECT internal_id,mfr_serial FROM " + table + " WHERE LCASE(" + field + ") LIKE LCASE('" + escapeQuotes(vals) + "') ORDER BY internal_id");
			if(rs.next()) {
				sb.append("Looking up serial number(s) and id(s) for " + vals + " in " + field + ":\n");
				do {
					j++;
					sb.append("Id: " + rs.getInt(1) + " serial " + rs.getString(2) + "\n");
				}
				while(rs.next() && j<20);
			}
			else {
				return "There is no device data in the Monitor.\n";
			}
		}
		catch(Exception f) {
			sb.append("No data because " + f.toString());
		}
		return sb.toString();
	}
	
	/**
	 * end is clamped to the table's row count, then rows are read with OFFSET begin and FETCH
	 * end-begin, labelled from begin. Example: 25 rows, begin 1, end 10 gives offset 1, which
	 * skips the first row, and 9 rows labelled 1 to 9. isNumeric prints only the integer column.
	 */
	private static String listRecords(String field,String table, int begin,int end,LicenceManager l,boolean isNumeric) {
		StringBuilder sb = new StringBuilder();
		int j=0;
		ResultSet rs;
		try {
			rs = l.getStatement().executeQuery("SELECT count(*) FROM " + table);
			if(rs.next()) {
				j=rs.getInt(1);//number of values to show
				if(j<end) {//too few so adjust end cursor
					end=j;
				}
				if(end<begin) {//too short because list is short or end<begin
					return "Too few records to start at the index selected.\n";
				}
				sb.append("There are " + j + " entries in this table.\n");
			}
			else {
				return "There is no data in this table.\n";
			}
			sb.append("Getting " + field + " starting at row " + begin + " and ending at row " + end + ":\n");
			if(isNumeric) {
				rs = l.getStatement().executeQuery("SELECT " + field + " FROM " + table + " ORDER BY " + field +
						" OFFSET " + begin + " ROWS FETCH NEXT " + (end-begin) + " ROWS ONLY");             
			}
			else {
				rs = l.getStatement().executeQuery("SELECT " + field + ",internal_id FROM " + table + " ORDER BY " + field +
						" OFFSET " + begin + " ROWS FETCH NEXT " + (end-begin) + " ROWS ONLY");
			}
			j=begin;
			while(rs.next()) {
				if(isNumeric) {
					sb.append(j + ": " + rs.getInt(1) + "\n");
				}
				else {
					sb.append(j + ": " + rs.getString(1) + " with id " + rs.getInt(2) + "\n");
				}
				j++;
			} 
			return sb.toString();
		}
		catch(Exception f) {
			sb.append("No data because " + f.toString());
		}
		return sb.toString();
	}

	/**
	 * Applies the same window and labels as listRecords, but over the distinct values produced by
	 * GROUP BY.
	 */
	private static String listDistinctValues(String field,String table, int begin,int end, LicenceManager l) {
		StringBuilder sb = new StringBuilder();
		int j=0;
		ResultSet rs;
		try {
			rs = l.getStatement().executeQuery("SELECT count (DISTINCT " + field + ") FROM " + table);
			if(rs.next()) {
				j=rs.getInt(1);//number of values to show
				if(j<end) {//too few so adjust end cursor
					end=j;
				}
				if(end<begin) {//too short because list is short or end<begin
					return "Too few records to start at the index selected.\n";
				}				
				sb.append("There are " + j + " entries in this table.\n");
			}
			else {
				return "There is no data in this table.\n";
			}
			sb.append("Starting at row " + begin + " and ending at row " + end + ":\n");
			rs = l.getStatement().executeQuery("SELECT " + field + " FROM " + table + " GROUP BY " + field + " ORDER BY " + field +
							" OFFSET " + begin + " ROWS FETCH NEXT " + (end-begin) + " ROWS ONLY");             
			j=begin;
			while(rs.next()) {
				sb.append(j++ + ": " + rs.getString(1) + "\n");
 			} 
			return sb.toString();
		}
		catch(Exception f) {
			sb.append("No data because " + f.toString());
		}
		return sb.toString();
	}

	/**
	 * With "using", the target is a numeric id or else the first device whose mfr_serial matches
	 * by case-insensitive LIKE. An unmatched serial leaves id at -1 and adds nothing more. Without
	 * "using", all counts are listed as CSV by device and type. SQLException from the count
	 * queries propagates to the caller.
	 */
	private static StringBuilder appendCounts(LicenceManager l,String theSpec, StringBuilder sb) throws SQLException {
		//list all counts
		ResultSet rs;

		//get counts for specific device
		if(theSpec.indexOf("using")>0) {
			String s0 = theSpec.substring(theSpec.indexOf("using")+5).trim();
			int id=-1;
			if(s0.length()>0) {
				sb.append(" is looking for count data for " + s0 + "\n");
			}
			try {
				id = Integer.parseInt(s0);
			}
			catch(Exception e) {
				try {
					rs = l.getStatement().executeQuery("SELECT internal_id FROM monitor_list WHERE LCASE(mfr_serial) LIKE LCASE('" + escapeQuotes(s0) + "')");
					if(rs.next()) {
						id = rs.getInt(1);
					}
				}
				catch(Exception f) {
					//nothing
				}
			}
			if(id>=0) {
				rs = l.getStatement().executeQuery("SELECT count_type,count_value,last_update FROM current_counts WHERE internal_id = " + id + " ORDER BY count_type");
				if(rs.next()) {
					sb.append("Count type,Count value,Updated\n");
					do {
						sb.append(rs.getInt(1) + "," + rs.getInt(2) + "," + LicenceManager.formatTimestamp(rs.getTimestamp(3)) + "\n");
					}
					while(rs.next());
				}
				else {
					sb.append(" found no counts.");
				}
			}
		}
		else { //list all
			rs = l.getStatement().executeQuery("SELECT internal_id,count_type,count_value,last_update FROM current_counts ORDER BY internal_id,count_type");
			if(rs.next()) {
				sb.append("Device ID,Count type,Count value,Updated\n");
				do {
					sb.append(rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getInt(3) + "," + LicenceManager.formatTimestamp(rs.getTimestamp(4)) + "\n");
				}
				while(rs.next());
			}
			else {
				sb.append(" found no counts.");
			}
		}
		return sb;
	}

	///////////////////

	private String findTonerLevels(String theSpec, LicenceManager l) {
		//looking for data on consumables id
		int id=-1;
		// A numeric spec is tried as an id first. formatTonerLevels throws on an empty result, so
		// an id with no rows falls through to the serial pattern query with the same text. If both
		// fail, the reply is "No levels found.".
		try {
			id = Integer.parseInt(theSpec);
			return formatTonerLevels(
					l.getStatement().executeQuery("SELECT internal_id,toner_number,toner,toner_max,toner_current,mono_pages,epoch FROM toner_monitor " +
							"WHERE is_archived = 'N' AND internal_id = " + id + " ORDER BY internal_id,toner_number"));
		}
		catch(Exception e) {
			//try again
		}
		try {
			return formatTonerLevels(
					l.getStatement().executeQuery("SELECT internal_id,toner_number,toner,toner_max,toner_current,mono_pages,epoch FROM toner_monitor " +
							"WHERE is_archived = 'N' AND LCASE(mfr_serial) LIKE LCASE('" + escapeQuotes(theSpec) + "') ORDER BY internal_id,toner_number"));
		}
		catch(Exception f) {
			//nothing
		}
		return "No levels found.";
	}

	/**
	 * Remaining is integer percent of toner_current over toner_max; for example 37 of 120 gives
	 * 3700/120 = 30%. A toner_max of 0 or less prints "No data".
	 */
	private static String listAllTonerLevels(LicenceManager l) {
		//return list of all toner values
		try {
			ResultSet rs;
			rs = l.getStatement().executeQuery("SELECT internal_id,toner_number,toner,toner_max,toner_current,mono_pages,epoch FROM toner_monitor " +
					"WHERE is_archived = 'N' ORDER BY internal_id,toner_number");
			StringBuilder sb=null;
			if(rs.next()) {
				sb = new StringBuilder();
				sb.append("Device ID,Index,Description,Remaining,Pages,Last update\n");
				do {
					sb.append(rs.getInt(1)+","+rs.getInt(2)+","+rs.getString(3)+",");
					if(rs.getInt(4)>0) {
						sb.append(((rs.getInt(5)*100)/rs.getInt(4)) + "%,");
					}
					else {
						sb.append("No data,");
					}
					sb.append(rs.getInt(6)+",");
					sb.append( LicenceManager.formatTimestamp(rs.getTimestamp(7))+"\n");
				}
				while(rs.next());
				return sb.toString();
			}
			else {
				return "No levels found.\n";
			}
		}
		catch(Exception e) {
			return "No levels found.\n";
		}
	}

	/**
	 * Consumes rs. When rs is empty it throws an SQLException with no message, so callers can move
	 * on to their next query.
	 */
	private static String formatTonerLevels(ResultSet rs) throws SQLException {
		//format consumable levels as comma-separated rows
		if(rs.next()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Device ID,Index,Description,Remaining,Pages,Last update\n");
			do {
				sb.append(rs.getInt(1)+","+rs.getInt(2)+","+rs.getString(3)+",");
				if(rs.getInt(4)>0) {
					sb.append(((rs.getInt(5)*100)/rs.getInt(4)) + "%,");
				}
				else {
					sb.append("No data,");
				}
				sb.append(rs.getInt(6)+",");
				sb.append( LicenceManager.formatTimestamp(rs.getTimestamp(7))+"\n");
			}
			while(rs.next());
			return sb.toString();
		}
		else {
			throw new SQLException();
		}
	}

	/**
	 * Lists the highest criticality per device for undeleted alerts above zero, stopping after 50
	 * devices; errors and empty results both give "No alerts found.".
	 */
	private static String listAlertSeverities(LicenceManager l) {
		StringBuilder sb;
		ResultSet rs;
		try {
			rs = l.getStatement().executeQuery("SELECT internal_id,max(criticality) FROM alerts WHERE deleted = 'N' AND criticality > 0 GROUP BY internal_id ORDER BY internal_id");
			if(rs.next()) {
				sb = new StringBuilder();
				int j=0;
				sb.append(" listing alert severity by device\nDevice ID,Max criticality\n");
				do {
					sb.append(rs.getInt(1)+","+rs.getInt(2)+"\n");
					j++;
				}
				while(rs.next() && j<50);
				return sb.toString();
			}
		}
		catch(Exception e) {
			//ignore
		}
		return "No alerts found.";
	}

	private String findAlerts(String theSpec, LicenceManager l) {
		//list all alerts
		if(theSpec.equalsIgnoreCase("ALL")) {
			try {
				return formatAlerts(
						l.getStatement().executeQuery("SELECT internal_id,alertclass,reason,criticality,epoch,sent FROM alerts " +
								"WHERE deleted = 'N'  ORDER BY internal_id,epoch desc"));
			}
			catch(Exception e) {
				//try again
			}
		}
		//listing for specific id
		int id=-1;
		try {
			id = Integer.parseInt(theSpec);
			if(id>=0) {
				return formatAlerts(
						l.getStatement().executeQuery("SELECT internal_id,alertclass,reason,criticality,epoch,sent FROM alerts " +
								"WHERE deleted = 'N' AND internal_id = " + id + " ORDER BY internal_id,epoch desc"));
			}
			else {
				return formatAlerts(
						l.getStatement().executeQuery("SELECT internal_id,alertclass,reason,criticality,epoch,sent FROM alerts " +
								"WHERE deleted = 'N' ORDER BY internal_id,epoch desc"));
			}
		}
		catch(Exception e) {
			//try again
		}
		//listing for serial number or other free serial code
		try {
			return formatAlerts(
					l.getStatement().executeQuery("SELECT internal_id,alertclass,reason,criticality,epoch,sent FROM alerts " +
							"WHERE deleted = 'N' AND LCASE(mfr_serial) LIKE LCASE('" + escapeQuotes(theSpec) + "') ORDER BY internal_id,epoch desc"));
		}
		catch(Exception f) {
			//nothing
		}
		return "No alerts found.";
	}

	/**
	 * Throws an SQLException with no message on an empty result, so findAlerts can try its next
	 * query.
	 */
	private static String formatAlerts(ResultSet rs) throws SQLException {
		//format list of alerts as comma-separated rows
		if(rs.next()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Device ID,Class,Reason,Criticality,Dated,Messaged\n");
			do {
				sb.append(rs.getInt(1)+","+rs.getString(2)+","+rs.getString(3)+","+rs.getInt(4)+",");
				sb.append( LicenceManager.formatTimestamp(rs.getTimestamp(5))+","+rs.getString(6)+"\n");
			}
			while(rs.next());
			return sb.toString();
		}
		else {
			throw new SQLException();
		}
	}//end alert formatting

	//////////////////

	private String summarizeDevice(String theSpec, LicenceManager l) {
		//return summary of data found about device
		//specific request for info
		StringBuilder sb = new StringBuilder();
		int id=-1;
		// A numeric spec goes straight to buildDeviceSummary, which reports zero counts for an
		// unknown id. Any other spec uses the first device whose serial matches.
		try {
			id = Integer.parseInt(theSpec);
			sb.append(buildDeviceSummary(id,l));
			return sb.toString();
		}
		catch(Exception e) {
			//ignore
		}
		try {
			ResultSet rs = l.getStatement().executeQuery("SELECT internal_id FROM monitor_list WHERE LCASE(mfr_serial) LIKE LCASE('" + escapeQuotes(theSpec) + "')");
			if(rs.next()) {
				id = rs.getInt(1);
				sb.append(buildDeviceSummary(id,l));
				return sb.toString();
			}
		}
		catch(Exception f) {
			//nothing
		}
		return "No data found.";
	}

	/**
	 * Reports four per-device counts with singular or plural wording. The last count, consumables
	 * reporting levels, prints nothing when zero. Any error is logged and "No data available" is
	 * returned.
	 */
	private static String buildDeviceSummary(int theId, LicenceManager l) {
		//full description of data for device id
		StringBuilder sb=new StringBuilder();
		ResultSet rs;
		int cnt;
		try {
			rs = l.getStatement().executeQuery("SELECT count(*) FROM alerts WHERE deleted = 'N' AND internal_id = " + theId);
			if(rs.next()) {
				if((cnt=rs.getInt(1))==1) {
					sb.append("There is one alert.\n");
				}
				else if(cnt>1) {
					sb.append("There are " + rs.getInt(1) + " alerts.\n");
				}
				else {//=0
					sb.append("There are no alerts.\n");
				}
			}
			rs = l.getStatement().executeQuery("SELECT count(*) FROM current_counts WHERE internal_id = " + theId);
			if(rs.next()) {
				if((cnt=rs.getInt(1))==1) {
					sb.append("There is one page count.\n");
				}
				else if(cnt>1) {
					sb.append("There are " + rs.getInt(1) + " page counts.\n");
				}
				else {//=0
					sb.append("There are no page counts.\n");
				}
			}
			rs = l.getStatement().executeQuery("SELECT count(*) FROM toner_monitor WHERE internal_id = " + theId+" AND is_archived='N'");
			if(rs.next()) {
				if((cnt=rs.getInt(1))==1) {
					sb.append("There is one consumable.\n");
				}
				else if(cnt>1) {
					sb.append("There are " + rs.getInt(1) + " consumables.\n");
				}
				else {//=0
					sb.append("There are no consumables.\n");
				}
			}
			rs = l.getStatement().executeQuery("SELECT count(*) FROM toner_monitor WHERE toner_max>0 AND internal_id = " + theId+" AND is_archived='N'");
			if(rs.next()) {
				if((cnt=rs.getInt(1))==1) {
					sb.append("There is one consumable reporting levels.\n");
				}
				else if(cnt>1) {
					sb.append("There are " + rs.getInt(1) + " consumables reporting levels.\n");
				}
			}
			return sb.toString();
		}
		catch(Exception f) {
			logger.error("getSummary", f);
		}
		return "No data available";
	}

	//////////////

	private static boolean isValidLogPrefix(String p) {
		//check that the prefix here is valid
		if(p==null || p.length()==0) { return false; }
		// Null or empty prefixes fail. Every character must be a letter, a digit, '_', '-', ':' or
		// a space, so "mu" passes and "mu%" fails.
		char c;
		int i;
		for(i=0; i<p.length(); i++) {
			c = p.charAt(i);
			if(Character.isLetterOrDigit(c)) {
				;
			}
			else {
				switch(c) {
				case '_':
				case '-':
				case ':':
				case ' ':
					break;
				default:
					return false;
				}
			}
		}
		return true;
	}//end check prefix method

	///////////////////

	private static String listDiscoveries(LicenceManager l) {
		//list all current discoveries
		try {
			// Each schedule becomes one CSV row. getOctet(3) fills the start octet 3 column, and
			// getSegmentEnd fills the end column.
			List<Discovery> discoList = Discovery.loadAll(l.getStatement());
			if(discoList.isEmpty()) {
				return " found no discovery schedules.";
			}

			Iterator<Discovery> it = discoList.iterator();
			StringBuilder sb = new StringBuilder(" looked up Discoveries and found:\nIndex,Name,Octet0,Octet1,Octet2,Start octet3,End octet 3,Current,Last updated, status\n");
			Discovery d;
			while(it.hasNext()) {
				d = it.next();
				sb.append(d.getRowId() + "," + d.getRangeName() + "," + d.getOctet(0) + "," + d.getOctet(1));
				sb.append("," + d.getOctet(2) + "," + d.getOctet(3) + "," + d.getSegmentEnd() + "," +
						d.getCurrentOctet3() + "," + LicenceManager.formatDate(d.getLastUpdated()) + "," + d.getScheduleType()+"\n");
			}
			return sb.toString();
		}
		catch(Exception e) {
			LogUtil.logError(e);
		}
		return " found no discovery schedules (an SQLException occurred)";
	}//end list method
	
	private static String resolveEmailAddress(String theField, LicenceManager l) {
		//find an email address for resp code if possible
		int i;
		String a;
		if(theField.indexOf("using")>0) {
			i = theField.indexOf("using")+5;
			a=theField.substring(i).trim();
			i = a.indexOf('@');
			if(i>0) {
				return a;
			}
		}
		return l.getWebinfParam("admin", null);

	}//end get email address method

	//////////////////////////

	private static String listRepeatingQueries(LicenceManager l) {
		//return list of reports
		try {
			// Lists rows that saveResponse flagged 'R'; the id shown is the one "delete query N"
			// takes.
			ResultSet rs = l.getStatement().executeQuery("SELECT row_id,msg_request FROM db_message WHERE msg_answered LIKE 'R'");
			if(rs.next()) {
				StringBuilder sb = new StringBuilder(" looked up repeating reports and found:\nID,Query\n");
				do {
					sb.append(rs.getInt(1)+","+rs.getString(2)+"\n");
				}
				while(rs.next());
				return sb.toString();
			}
		}
		catch(Exception e) {
		    logger.error("getQueries", e);
		}
		return " found no repeating queries.";
	}//end list method

	

	//////////////////////////

	private static String listUsers(LicenceManager l) {
			//return list of users
		try {
			// The "remoteadmin" account is left out of the listing.
			ResultSet rs = l.getStatement().executeQuery("SELECT tc_id,tc_email,tc_xmpp,tc_access FROM tc_data WHERE tc_id NOT LIKE 'remoteadmin' ORDER BY tc_id");
			if(rs.next()) {
				StringBuilder sb = new StringBuilder(" looked up users and found:\nUser,Email,Xmpp,Access\n");
				do {
					sb.append(rs.getString(1)+","+rs.getString(2)+","+rs.getString(3)+","+rs.getString(4)+"\n");
				}
				while(rs.next());
				return sb.toString();
			}
		}
		catch(Exception e) {
            logger.error("getUsers", e);
		}
		return " found no users, which is unlikely.";
	}//end list method

	//////////////////////////
	
	private static CommandResult deleteAlerts(LicenceManager l) {
		StringBuilder sb = new StringBuilder();
		CommandResult cr = new CommandResult(false,"");
		ResultSet rs;
		int j;
		// success is set only when alerts existed and were deleted. An exception leaves the
		// message empty and success false.
		try {
			//see if present
			sb.append(" deleting alerts from database.\n");
			rs = l.getStatement().executeQuery("SELECT count(*) FROM alerts");
			if(rs.next()) {
				j = rs.getInt(1);
				if(j>0) {
					sb.append(j+" alert(s) found. They will be recreated if they still exist.\n");
					l.getStatement().executeUpdate("DELETE FROM alerts");
					cr.success=true;
					sb.append(" Deleted alerts.");
				}
				else {
					sb.append(" No alerts found in database.");
				}
			}
			cr.message = sb.toString();
		}
		catch(Exception e) {
		    logger.error("deleteAlerts", e);
		}
		return cr;
	}//end delete alerts method

	/////////////////////////////

	private static CommandResult deleteQuery(String theField, LicenceManager l) {
		StringBuilder sb = new StringBuilder();
		CommandResult cr = new CommandResult(false,"");
		ResultSet rs;
		int j;
		//
		try {
			// Only positive numeric ids proceed; others return with an empty message. Only rows
			// flagged 'R' can be deleted, so answered one-off requests are kept.
			try { 
				j=Integer.parseInt(theField.trim()); 
			}
			catch(Exception e) {
				return cr;
			}
			if(j<=0) {
				return cr;
			}
			//
			sb.append(" trying to delete repeating query "+j+".\n");
			rs = l.getStatement().executeQuery("SELECT count(*) FROM db_message WHERE msg_answered='R' AND row_id = " + j);
			if(rs.next() && rs.getInt(1)>0) {
				//ok to delete
				sb.append("Query found, now deleting.\n");
				j = l.getStatement().executeUpdate("DELETE FROM db_message WHERE row_id=" + j);
				if(j>0) {
					cr.success=true;
					sb.append(" Deleted query.");
				}
			}
			else {
				sb.append(" No matching query found in database.\n");
			}
			cr.message = sb.toString();
		}
		catch(Exception e) {
			logger.error("deleteQuery", e);
		}
		return cr;
	}//end delete query method


	//////////////////////////

	private static String listDevices(LicenceManager l) {
		//create list of devices
		try {
			ResultSet rs = l.getStatement().executeQuery("SELECT internal_id,zone,type,hostname,ip_address,mac_address,mfr_serial,barcode,contact_name,location,tc_id,manufacturer,e_oid,snmp_level FROM device_list ORDER BY internal_id");
			if(rs.next()) {
				StringBuilder sb = new StringBuilder("Device list:\n");
				do {
					sb.append("Device ID: "+rs.getInt(1)+"\nZone: "+rs.getString(2)+"\nModel: "+rs.getString(3)+
							"\nHost name: "+rs.getString(4)+"\nIP address: "+rs.getString(5)+
							"\nMAC address: "+rs.getString(6)+"\nSerial number: "+rs.getString(7));
					if(rs.getString(8)!=null && rs.getString(8).length()>0) {
						sb.append("\nAsset number: "+rs.getString(8));
					}
					if(rs.getString(9)!=null && rs.getString(9).length()>0) {
						sb.append("\nContact name from MIB: "+rs.getString(9));
					}
					if(rs.getString(10)!=null && rs.getString(10).length()>0) {
						sb.append("\nLocation from MIB: "+rs.getString(10));
					}
					if(rs.getString(11)!=null && rs.getString(11).length()>0) {
						sb.append("\nKey user: "+rs.getString(11));
					}
					sb.append("\nManufacturer: "+rs.getString(12)+"\nEnterprise OID: "+rs.getString(13)+"\nSNMP Level: "+rs.getString(14)+"\n\n");
				}
				while(rs.next());
				sb.append("End of list.");
				return sb.toString();
			}
		}
		catch(Exception e) {
		    logger.error("getDevices", e);
		}
		return "No devices found owing to internal error.";
	}//end list method

	//////////////////////////

	private static CommandResult deleteDevice(String theField, LicenceManager l) {
		//delete device
		StringBuilder sb = new StringBuilder();
		CommandResult cr = new CommandResult(false,"");
		ResultSet rs;
		int j;
		try {
			try { 
				j=Integer.parseInt(theField.trim()); 
			}
			catch(Exception e) {
				return cr;
			}
			if(j<=0) {
				return cr;
			}
			sb.append(" trying to delete device "+j+".\n");
			rs = l.getStatement().executeQuery("SELECT count(*) FROM device_list WHERE internal_id = " + j);
			if(rs.next() && rs.getInt(1)>0) {
				//ok to delete
				sb.append("Device found, now deleting. The device may be rediscovered if it still exists.\n");
				// The device is marked excluded in monitor_list before its device_list row is
				// removed.
				l.getStatement().executeUpdate("UPDATE monitor_list SET monitor_level = 'X' WHERE internal_id=" + j);
				j = l.getStatement().executeUpdate("DELETE FROM device_list WHERE internal_id=" + j);
				if(j>0) {
					cr.success=true;
					sb.append(" Deleted device.");
				}
			}
			else {
				sb.append(" No such device found in database.\n");
			}
			cr.message = sb.toString();
		}
		catch(Exception e) {
		    logger.error("deleteDevice", e);
		}
		return cr;
	}//end delete device method

	//////////////////////////

	private static CommandResult deleteUser(String theField, LicenceManager l) {
		//delete specific user
		StringBuilder sb = new StringBuilder();
		CommandResult cr = new CommandResult(false," received incorrect format, must be delete user username from servername.");
		ResultSet rs;
		String s;
		int i;
		try {
			s = theField.trim();
			//stop wildcard delete
			if(s.indexOf('%')>0) {
				cr.message = " blocked attempt to use a wildcard. This attempt has been logged.";
				l.logMessage("CRM","CRM 1000: somebody tried to delete users with a wildcard.");
				return cr;
			}
			else if(s.length()>0) {
				sb.append(" trying to delete user "+s+".\n");
				rs = l.getStatement().executeQuery("SELECT count(*) FROM device_list WHERE tc_id = '" + escapeQuotes(s) + "'");
				if(rs.next() && rs.getInt(1)>0) {
					//ok to delete
					sb.append(rs.getInt(1)+" device(s) are affected.\n");
					l.getStatement().executeUpdate("UPDATE device_list SET tc_id='' WHERE tc_id='" + escapeQuotes(s) +"'");
				}
				else {
					sb.append(" No devices affected.\n");
				}
				i = l.getStatement().executeUpdate("DELETE FROM tc_data WHERE tc_id = '" + escapeQuotes(s) + "'");
				if(i>0) {
					cr.success=true;
					sb.append(" deleted user name "+s+".");
				}
				else {
					sb.append("No user records found to be deleted.\n");
				}
				cr.message = sb.toString();
			}
			else {
				cr.message = " No user name supplied.\n";
			}				
		}
		catch(Exception e) {
		    logger.error("deleteUser", e);
		}
		return cr;
	}//end delete user method

	/////////////////////////////////////////////////////////////////

	private static CommandResult addUser(String theSpecs, LicenceManager l) {
		//define new user
		//format: add user user,password,email,xmpp[,admin or blank]
		StringBuilder sb = new StringBuilder();
		String access = "viewer";
		CommandResult cr = new CommandResult(false," received incorrect format, must be username,password,email,xmpp,access where access=admin or left empty. Minimum username length is 3 characters, no spaces allowed.");
		ResultSet rs;
		try {
			int i = theSpecs.indexOf(' ');
			if(i<0 || theSpecs.indexOf(",")<i) {
				throw new Exception();
			}
			String[] parts = theSpecs.substring(i+1).trim().split("[,]");
			if(parts==null || parts.length<4) {
				throw new Exception();
			}
			//valid username?
			if(parts[0]==null || parts[0].length()<3) {
				throw new Exception();
			}
			else {
				// The duplicate check ignores case, so "Bob" is refused when "bob" exists.
				rs = l.getStatement().executeQuery("SELECT tc_id FROM tc_data WHERE LCASE(tc_id) = LCASE('" + escapeQuotes(parts[0]) + "')");
				if(rs.next() && rs.getString(1)!=null) {
					cr.message = " received duplicate user name. Use `update` instruction to update a user.";
					return cr;
				}
			}
			//valid password?
			if(parts[1]==null || parts[1].length()<5) {
				cr.message = " did not receive a valid password. Password must be minimum of 5 characters. Password will be converted to lower case if necessary.";
				return cr;
			}
			//unusable email?
			if(parts[2]==null || parts[2].indexOf('@')<=0) {
				parts[2]="";
				sb.append(" did not receive a usable email address. The email field will be left blank.\n");
			}
			//unusable xmpp?
			if(parts[3]==null || parts[3].indexOf('@')<=0) {
				parts[3]="";
				sb.append(" did not receive a usable xmpp address. The xmpp field will be left blank.\n");
			}
			//access as admin?
			if(parts.length>4 && parts[4]!=null) {
				if(parts[4].equalsIgnoreCase("admin")) {
					access="admin";
					sb.append(" is giving new user admin privileges.\n");
				}
			}		
			//add user
			l.getStatement().executeUpdate("INSERT INTO tc_data(tc_id,tc_password,tc_email,tc_xmpp,tc_access)VALUES('" +
					escapeQuotes(parts[0]) + "','" + escapeQuotes(parts[1]) +"','" + escapeQuotes(parts[2]) + "','" + escapeQuotes(parts[3]) + "','" + access + "')");
			sb.append(" New user "+parts[0]+" was created with " + access + " privileges.\n");
			sb.append(" Email address is "+parts[2]+" and xmpp address is "+parts[3]+".");
			sb.append(" To change these, use the `update user` command. To delete, use `delete user username`.");
			cr.success=true;
			cr.message = sb.toString();
		}			
		catch(Exception e) {
		    logger.error("addUser", e);
		}
		return cr;
	}//end addUser method

	///////////////////////////

	private static CommandResult updateUser(String theSpecs, LicenceManager l) {
		//format: update user [username] with [parameter change list]
		StringBuilder sb = new StringBuilder();
		CommandResult cr = new CommandResult(false," received incorrect format, must be update user username with p=password,e=email,x=xmpp,a=access where access=admin or left empty. Minimum username length is 3 characters, no spaces allowed.");
		String username;
		String spec;
		ResultSet rs;
		try {
			// The user name is the text before "with" and must be at least 3 characters and not
			// "remoteadmin". The stored tc_id must match it exactly, including case.
			int i = theSpecs.indexOf("with");
			if(i<0) {
				return cr;
			}
			username=theSpecs.substring(0,i).trim();
			spec = theSpecs.substring(i+4).trim();
			//check if the user exists
			if(username.length()<3 || username.equalsIgnoreCase("remoteadmin")) {
				return cr;
			}
			rs = l.getStatement().executeQuery("SELECT tc_id FROM tc_data WHERE tc_id = '" + escapeQuotes(username) + "'");
			if(rs.next() && rs.getString(1).equals(username)) {
				//user ok to update
				String pairs[] = spec.split("[,]");//try splitting
				if(pairs==null || pairs.length<=0) {
					throw new Exception();
				}
				sb.append(" trying to update user "+username+".\n");
				String pair;
				HashSet<String> updates = new HashSet<String>();
				//main loop to process all pairs
				for(i=0; i<pairs.length; i++) {
					pair = pairs[i];
					// Pairs are not trimmed, so in "p=abcde, e=a@b" the second pair is skipped
					// because its '=' is at index 2. A password pair needs at least 7 characters,
					// i.e. 5 after "p=".
					if(pair.length()>2 && pair.indexOf('=')==1) {
						//valid key=pair, check key
						switch(pair.charAt(0)) {
						case 'p': //password
							if(pair.length()<7) {
								//pwd must be 5 chars long
								sb.append(" Invalid password. Password must be minimum of 5 characters. Password will be converted to lower case if necessary.\n");
							}
							else {
								updates.add("tc_password='" + escapeQuotes(pair.substring(2).trim()) + "'");
								sb.append(" Updated password.\n");
							}
							break;
						case 'e': //email
							if(pair.length()<3) {
								updates.add("tc_email=''");
							}
							else if(pair.indexOf('@')>=3) {
								updates.add("tc_email='"+ escapeQuotes(pair.substring(2).trim()) + "'");
							}
							else {
								sb.append(" Invalid email. Address must be empty or in valid format xyz@abc.\n");
							}
							break;
						case 'x': //xmpp
							if(pair.length()<3) {
								updates.add("tc_xmpp=''");
							}
							else {
								if(pair.indexOf('@')>=3) {
									updates.add("tc_xmpp='"+ escapeQuotes(pair.substring(2).trim()) + "'");
								}
								else {
									sb.append(" Invalid xmpp account. Address must be empty or in valid format xyz@abc.\n");
								}
							}
							break;
						case 'a': //access

							// A bare "a=" sets viewer access; any value containing "admin" grants
							// admin.
							if(pair.length()<3) { //no param means simply remove admin status if there is any...
								updates.add("tc_access='viewer'");
							}
							else if(pair.indexOf("admin")>=2) {
								updates.add("tc_access='admin'");
								sb.append("User set as admin.\n");
							}
							else {
								sb.append(" Invalid access. Access must be blank or admin.\n");
							}
							break;
						default: //invalid key, ignore
						}
					}
				}			
				//examine update list
				if(updates.size()>0) {
					StringBuilder sb1 = new StringBuilder("UPDATE tc_data SET ");
					Iterator<String> it = updates.iterator();
					if(it.hasNext()) {
						sb1.append(it.next());
						while(it.hasNext()) {
							sb1.append(","+it.next());
						}
						sb1.append(" WHERE tc_id = '" + escapeQuotes(username) +"'");
						l.getStatement().executeUpdate(sb1.toString());
					}
				}
				//fall-thru
				cr.success=true;
				cr.message = sb.toString();
			}//end if update user ok
		}			
		catch(Exception e) {
		    logger.error("updateUser", e);
		}
		return cr;
	}//end update user method

		///////////////////////////

	private static CommandResult updateDiscovery(String theField, LicenceManager l) {
		//update the details of an existing discovery except octet0,1,2
		//format:   [row number] with n=name,s=start_octet_3,f=end_octet_3,r=runstatus
		StringBuilder sb = new StringBuilder();
		CommandResult cr = new CommandResult(false," received incorrect format, must be update disc[overy] rownumber with n=name,s=start_octet_3,f=end_octet_3,r=runstatus where runstatus=R(epeat), F(ast), or N(one).");
		String bits;
		String pair;
		int i,j;
		ResultSet rs;
		int rowId;

		try {
			// Spec example "12 with n=LAB,s=10,f=20,r=r". The " with " needs spaces on both sides.
			// A bad row number throws, and the format message is returned with success false.
			i = theField.indexOf(" with ");
			if(i<0) {
				return cr;
			}
			rowId = Integer.parseInt(theField.substring(0,i).trim());
			bits = theField.substring(i+6).trim();

			//check if this schedule exists here
			rs = l.getStatement().executeQuery("SELECT row_id FROM dschedule WHERE row_id = " + rowId);
			if(rs.next() && rs.getInt(1)==rowId) {
				//schedule ok to update
				String[] pairs = bits.split("[,]");//try splitting on bits
				if(pairs==null || pairs.length<=0) {
					throw new Exception();
				}
				sb.append(" trying to update Discovery "+rowId+".\n");
				HashSet<String> updates = new HashSet<String>();
				for(i=0; i<pairs.length;i++) {
					pair = pairs[i].trim();
					// A bare "r" becomes "r=r" (repeat), while a bare "n" becomes "r=n", which
					// sets the schedule type to none rather than a name.
					if(pair.length()<=2) {
						if(pair.length()<=0) {//try to catch issues...
							continue;
						}
						else if(pair.charAt(0)=='r') {
							pair = "r=r";
						}
						else if(pair.charAt(0)=='n') {
							pair = "r=n";
						}
						else {
							continue;
						}
					}
					if(pair.indexOf('=')==1) {
						switch(pair.charAt(0)) {
						case 'f':
							try {
								j = Integer.parseInt(pair.substring(2).trim());
								// Octets outside 0 to 254 are skipped silently. A new start also
								// resets current_octet_3 so scanning restarts there.
								if(j>=0 && j<=254) {
									updates.add("end_octet_3="+ j);
								}
							}
							catch(Exception e) {
								sb.append(" End octet 3 not a valid number.\n");
							}
							break;
						case 's':
							try {
								j = Integer.parseInt(pair.substring(2).trim());
								if(j>=0 && j<=254) {
									updates.add("start_octet_3="+ j+",current_octet_3="+j);
								}
							}
							catch(Exception e) {
								sb.append(" Start octet 3 not a valid number.\n");
							}
							break;
						case 'n':
							if(pair.length()>=3) {
								updates.add("range_name='"+escapeQuotes(pair.substring(2).trim()) + "'");
								sb.append(" Updated range name to "+pair.substring(2).trim()+"\n");
							}
							else {
								sb.append(" Range name must have at least one character.\n");
							}
							break;
						case 'r':
							if(pair.length()>=3) {
								// Only lower-case letters are accepted here, and they are stored
								// upper-case; "r=R" gets the error note.
								if(pair.charAt(2)=='r') {
									updates.add("schedule_type='R'");
								}
								else if(pair.charAt(2)=='f') {
									updates.add("schedule_type='F'");
								}
								else if(pair.charAt(2)=='n') {
									updates.add("schedule_type='N'");
								}
								else {
									sb.append("Only allowed schedule types are R(epeat), F(ast) or N(one).");
								}
							}
							break;
						default://ignore
						}
					}
				}	
				//process updates
				if(updates.size()>0) {
					// Any accepted change also sets source to 'I'. The schedule is then reloaded
					// and its toString is appended to the reply.
					updates.add("source='I'");
					StringBuilder sb1 = new StringBuilder("UPDATE dschedule SET ");
					Iterator<String> it = updates.iterator();
					sb1.append(it.next());
					while(it.hasNext()) {
						sb1.append(","+it.next());
					}
					sb1.append(" WHERE row_id = "+rowId);
					l.getStatement().executeUpdate(sb1.toString());

					Discovery d = new Discovery(rowId,l);
					sb.append(d.toString());
				}
				//fall-thru
				cr.success=true;
				cr.message = sb.toString();
			}
			else {
				cr.success=false;
				cr.message = "Discovery with ID " + rowId +" not found";
			}
		}			
		catch(Exception e) {
		    logger.error("updateDiscovery", e);
		}
		return cr;
	}//end update discovery method


		///////////////////////////

	private static CommandResult deleteDiscovery(String theField, LicenceManager l) {
		//delete an existing discovery 
		//format:   delete disc[overy] rownumber
		CommandResult cr = new CommandResult(false," received incorrect format, must be delete disc[overy] rownumber.");
		Discovery d;

		try {
			int rowId = Integer.parseInt(theField.trim());
			// The row is kept but renamed "(*DELETED*)", set to schedule type 'N' and marked
			// source 'I'.
			d = new Discovery(rowId);
			if(d.loadDetails(l)) {
				String s = d.getRangeName();
				l.getStatement().executeUpdate("UPDATE dschedule SET range_name='(*DELETED*)',schedule_type='N', source='I' WHERE row_id = "+ rowId);

				cr.success=true;
				cr.message = " deleted Discovery number " + rowId + " named " + s + ".";
			}//end if found
			else {
				cr.message = " could not find the Discovery whose row number is " + rowId;
			}
		}			
		catch(Exception e) {
		    logger.error("deleteDiscovery", e);
		}
		return cr;
	}//end delete discovery method

	/////////////////////////////////////////////////////////////////

	private static CommandResult addDiscovery(String theSpecs, LicenceManager l) {
		//define new discovery
		//format: add disc[overy] name,oct0,oct1,oct2,startOct3,endOct3
		CommandResult cr = new CommandResult(false," received incorrect format, must be discovery name,oct0,oct1,oct2,start_oct3,end_oct3 where octets in range 0-255.");
		Discovery d;
		// Example "disc LAB,10,0,5,1,254": the first space is at 4 and a comma follows it, so the
		// six parts give name LAB, octets 10.0.5, start 1 and end 254. The name is upper-cased,
		// and a parse error keeps the format message with success false.
		int i = theSpecs.indexOf(' ');
		if(i<0 || theSpecs.indexOf(",")<i) {
			return cr;
		}
		String[] parts = theSpecs.substring(i+1).trim().split("[,]");
		if(parts==null || parts.length<6) {
			return cr;
		}
		try {
			//new Discovery
			d = new Discovery();
			d.setRangeName(parts[0].toUpperCase());
			d.setOctet(0, Integer.parseInt(parts[1]));
			d.setOctet(1, Integer.parseInt(parts[2]));
			d.setOctet(2, Integer.parseInt(parts[3]));
			d.setOctet(3, Integer.parseInt(parts[4]));
			d.setSegmentEnd(Integer.parseInt(parts[5]));
			d.setSource('I');

			//store the new Discovery
			if(d.insert(l)) {
				cr.message = " created new Discovery with name " + d.getRangeName() + " and index number " + d.getRowId();
				cr.success = true;
			}
			else {
				cr.message = " failed to create new Discovery with name " + d.getRangeName() + ", as the returned index was " + d.getRowId();
			}
		}			
		catch(Exception e) {
		    logger.error("addDiscovery", e);
		}
		return cr;
	}//end addDiscovery method

}
