package com.bradano.command2;
import com.bradano.DiscoverySupervisor;
import com.bradano.UpdateChecker;
import com.bradano.XmlUtil;
import com.bradano.core.Result;
import com.bradano.core.Server;
import com.bradano.core.Services;
import com.bradano.command.DatabaseUpgrader;
import com.bradano.jamc.JamcSetup;
import com.bradano.snmp.SnmpSession;
import com.bradano.snmp.monitor.SimpleStartup;
import com.bradano.system.os.OsCheck;
import com.sun.management.OperatingSystemMXBean;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers chat commands sent to the server. Each instance holds respondLevel, which "set x=" can
 * change, and imFrom, which each message overwrites.
 */
public class CommandHandler {
    private int respondLevel = 0;

    private String imFrom = null;

    private static String[] alertTypes =     {
            "Ignore",
            "Cons out",
            "Cons low",
            "Sys fail",
            "Sys warning",
            "User intervention",
            "System changed",
            "Jam",
            "Media out",
            "Media low",
            "User problem",
            "Print info",
            "Other info",
            "Printer ready",
            "ID changed",
            "Availability",
            "Subunit low",
            "Subunit out",
            "Open",
            "Other"
        };

    /**
     * vendorNames and vendorIds are parallel arrays: the name at position i belongs to the id at
     * position i. Both must keep the same length and order.
     */
    private static String[] vendorNames =     {
            "GENERAL",
            "HP",
            "XEROX",
            "LEXMARK",
            "CANON",
            "OKI",
            "KYOCERA",
            "PANASONIC",
            "SHARP",
            "BROTHER",
            "DELL",
            "KONICA MINOLTA",
            "OCE",
            "RICOH",
            "SAMSUNG",
            "EFI",
            "TOSHIBA"
        };

    private static final int vendorIds[] = {0, 11, 253, 641, 1602, 2001, 1347, 258, 2385, 2435, 674,
            18334, 1552, 367, 236, 2136, 1129};

    /**
     * Static, and refilled by every constructor. The same keys get the same values again, so
     * creating several handlers leaves the tables unchanged.
     */
    private static HashMap<Integer, String> midLookup =
            new HashMap<Integer, String>();

    private static HashMap<Integer, String> respondLookup =
            new HashMap<Integer, String>();

    /**
     * The position in this array is the level number, 0 to 4, used as the key in respondLookup.
     */
    private static String respondLevelNames[] = {"IGNORE","RECORD","RECORD + MSG","DELAYED MSG","DELAYED MSG"};

    static final Logger logger = LoggerFactory.getLogger(CommandHandler.class);
    private static final String PS = System.getProperty("file.separator");
    private static final String TMPDIR = System.getProperty("java.io.tmpdir");


    /**
     * debugLevel becomes the starting respondLevel for this instance.
     */
    public CommandHandler(int debugLevel) {
        respondLevel = debugLevel;
        //populate the response level and vendor lookup tables
        for(int i=0; i<respondLevelNames.length; i++)
            respondLookup.put(i, respondLevelNames[i]);

        // Maps id to name, for example 11 to "HP". The loop runs over vendorNames' length, so
        // vendorIds must be at least as long.
        for(int i=0; i<vendorNames.length; i++)
            midLookup.put(vendorIds[i], vendorNames[i]);

    }

    /**
     * Turns one chat message into a command. It first decides whether the sender is an admin, then
     * maps the text to one internal key (srt) plus an argument string (as), then runs that key in
     * the switch. The reply is built up in lstr and sent once, in the finally block, so every
     * early return and every exception still sends whatever text was added.
     */
    public final void processCommand(Message res, Server eka) {
        // The bare address drops the resource part, so one user on several clients is treated as
        // one sender.
        String si = StringUtils.parseBareAddress(res.getFrom());
        // Created before the try so that the finally block can always send, even when the body is
        // null and trim() throws.
        ImResponse lstr = new ImResponse(si, Server.xmpp);
        try {
            // ms keeps the case as typed and is used where values are stored. ls is the
            // lower-cased copy that all command matching runs against.
            String ms = res.getBody().trim();
            String ls = ms.toLowerCase();
            String srt = null;
            String as = null;
            String adminEmail = null;
            // Only the "set mon" branch replaces this. An empty level word leaves it unchanged.
            int cr = 32; //for monitor changes
            boolean admin = false;
            Result rsp = null;
            // take off user specific part
            imFrom = res.getFrom();
            String username = si;
            int ampPos = si.indexOf('@');
            // Senders with no '@', or with '@' first, skip both admin checks and are never admin.
            if(ampPos > 0) {
                username = username.substring(0,username.indexOf('@'));
                // The sender is admin when a tc_data row for the local part of the address has
                // tc_access equal to "admin", compared ignoring case.
                try (PreparedStatement ps = eka.connection().prepareStatement(
                        "SELECT tc_access FROM tc_data WHERE tc_id = ?")) {
                    ps.setString(1, username);
                    ResultSet rs = ps.executeQuery();
                    if(rs.next()) {
                        String access = rs.getString(1);
                        if(access.equalsIgnoreCase("admin")) {
                            admin = true;
                        }
                    }
                } catch(Exception e) {
                    // A failed lookup is only logged, and the sender carries on as non-admin.
                    logger.error("Failed checking tc_access for username "+username,e);
                }
                //Also, if we have a Portal re-direct of EKM4 command, check datadest
                if(!admin) {
                    // The sender is also admin when its local part equals the local part of
                    // x_im_datadest. Only the text before '@' is compared, ignoring case, so the
                    // domains may differ.
                    String ss = eka.getParam("x_im_datadest", null);
                    if(ss!= null && ss.contains("@"))  {
                        if(username.equalsIgnoreCase(ss.substring(0,ss.indexOf('@')))) {
                            admin = true;
                            // This is from a Portal, but may be a command response rather than an actual web portal command
                            // look for 'IMIL:' in the subject line
                            String ts = res.getSubject();
                            logger.trace("Message received from Portal with subject {}", ts);
                            // Only a subject beginning "IMIL:" is copied onto the reply. Other
                            // subjects from this sender are ignored.
                            if(ts != null && ts.startsWith("IMIL:"))
                            	lstr.setSubject(ts);
                        }
                    }
                }
            }
            // EWS messages are handled separately
            if(ms.startsWith("=EWS")) {
            	// This is tested on the original-case text before any command matching, so "=EWS"
            	// is case-sensitive and these messages never reach the switch below.
            	handleEwsMessage(res, eka, lstr);
            	return;
            }
            //commands are matched on lower case prefixes, so get commands are not case sensitive
            if(ls.startsWith("alert")) {
                // Branches are tried top to bottom and the first matching prefix wins. So "dump
                // threads"/"dump stack" and "dump env" must stay above "dump", "values" above
                // "value", and "admin &&" branches above the general prefixes they share.
                srt = "getalerts";
            } else if(ls.startsWith("monitor")) {
                srt = "getmonitor";
            } else if(ls.startsWith("cons") || ls.startsWith("toner") ||
                    ls.startsWith("level")) {
                srt = "getconsumables";
            } else if(ls.startsWith("status")) {
                srt = "getstatus";
            } else if (ls.startsWith("hello "+Server.serverName.toLowerCase())) {
                // Matches only when the message names this server, in any case.
                srt = "getsettings"; // hello command
            } else if( ls.startsWith("count") ||ls.startsWith("page")) {
                srt = "getcounts";
            } else if(admin && ls.startsWith("restart service ")) {
                //restart needs 'restart service ...', not just 'restart'
                srt = "restart";
            } else if(admin && ls.startsWith("restart discovery ")) {
                // Admin-only prefixes put "admin &&" in the condition, so for a non-admin the
                // branch is skipped. The text then falls through to later branches, usually ending
                // at "Unknown command.". A non-admin "delete logs ..." lands in the "delete"
                // branch and is refused there. ls is trimmed, so a prefix ending in a space needs
                // at least one more word after it.
                srt = "restartds";
            } else if(admin && ls.startsWith("initialise discovery ")) {
                srt = "initialiseds";
            } else if(admin && ls.startsWith("delete logs ")) {
                srt = "Clear Logs"; // clear logs command
            } else if(ls.startsWith("get")) {
                as = ls.substring(3).trim();
                if(as.startsWith("alert")) {
                    srt = "getalerts";
                } else if(as.startsWith("monitor")) {
                    srt = "getmonitor";
                } else if(as.startsWith("cons") || as.startsWith("toner") ||
                        as.startsWith("level")) {
                    srt = "getconsumables";
                } else if(as.startsWith("status")) {
                    srt = "getstatus";
                } else if( as.startsWith("count") ||as.startsWith("page")) {
                    srt = "getcounts";
                } else if( as.startsWith("last discovery")||as.startsWith("lastds")) {
                    srt = "getlastds";
                } else if( as.startsWith("last logs")||as.startsWith("logs")) {
                    srt = "getlastlogs";
                } else if( as.startsWith("discovery range")||as.startsWith("rangeds")) {
                    srt = "getdsrange";
                } else if (as.startsWith("values")) {
                    srt = "getactuals";
                } else if (as.startsWith("list")) {
                    srt = "getlist";
                } else if (as.startsWith("root") || as.startsWith("ip") || as.startsWith("host")) {
                    srt = "getaddrs";
                } else if (as.startsWith("mac")) {
                    srt = "mac";
                } else if (as.startsWith("mib")) {
                    srt = "mibtest";
                } else if (as.startsWith("hpwsxml")) {
                    srt = "hpwsxml";
                } else if (as.startsWith("hpswsxml")) {
                    srt = "hp_widescan";
                } else if (as.startsWith("jamcdevconfig")) {
                    srt = "jamcdevconfig";
                } else if (as.startsWith("jamcapiresp")) {
                    srt = "jamcrespconfig";
                } else if (as.startsWith("hpwsopenusage")) {
                    srt = "ews_open_usage";
                } else if (as.startsWith("wsresource")) {
                    srt = "ews_resource";
                } else if (as.startsWith("value")) {
                    // Both "get value of X" and "get value X" leave only the field name X in as.
                    srt = "getfieldvalue";
                    as = as.substring(5).trim(); //to leave field name
                    //take off of to allow 'get value of value'
                    if(as.startsWith("of")) {
                        as = as.substring(2).trim();
                    }
                } else {
                    // Unknown "get" targets return here, and the finally block sends this text.
                    lstr.append(Server.serverName+": unknown 'get' command.");
                    return;
                }
            } else if(ls.startsWith("list")) {
                //differentiate abbreviations and words
                as = ls;
                // as holds the whole lower-cased message, so getlist later strips "list" itself.
                // Any "list ..." not matched below becomes getlist.
                if(ls.startsWith("list logs") || as.startsWith("list last logs"))
                    srt = "getlastlogs";
                else if(as.startsWith("list logfile"))
                    srt = "list logfile";
                else if(as.startsWith("list jamclogfile"))
                    srt = "list jamclogfile";
                else if(as.startsWith("list ewsplogfile"))
                    srt = "ews_pagelog";
                else if(as.startsWith("list threads"))
                    srt = "threads";
                else
                    srt = "getlist";
            } else if(ls.startsWith("add")) {
                // Every "add" is admin only. The rest after "add" is passed on trimmed, so "add
                // user bob" gives as = "user bob".
                srt = "add";
                as = ls.substring(3).trim();
                if(!admin) {
                    lstr.append("Authentication failure: "+Server.serverName+
                            " must be contacted by an Admin level user to add objects to the database.");
                    return;
                }
            } else if(ls.startsWith("update")) {
                srt = "update";
                as = ls.substring(6).trim();
                if(!admin) {
                    lstr.append("Authentication failure: "+Server.serverName+
                            " must be contacted by an Admin level user to update database objects.");
                    return;
                }
            } else if(ls.startsWith("delete")) {
                // An admin's "delete logs ..." was already taken above as "Clear Logs". Here
                // substring(6) drops "delete".
                srt = "delete";
                as = ls.substring(6).trim();
                if(!admin) {
                    lstr.append("Authentication failure: "+Server.serverName+
                            " must be contacted by an Admin level user to delete database objects.");
                    return;
                }
            } else if(ls.startsWith("set")) {
                srt = "set";
                as = ls.substring(3).trim();
                if(!admin) {
                    lstr.append("Authentication failure: "+Server.serverName+
                            " must be contacted by an Admin level user to set database entities.");
                    return;
                }
            } else if(ls.startsWith("dump threads") || ls.startsWith("dump stack")) {
                srt = "threads";
            } else if (ls.startsWith("dump env")) {
                srt = "showenv";
                if(!admin) {
                    lstr.append("Authentication failure: "+Server.serverName+
                            " must be contacted by an Admin level user to obtain environment info.");
                    return;
                }
            } else if (ls.startsWith("dump")) {
                // Any other "dump ..." lists the webinf parameters.
                srt = "dump_params";
                as = ls.substring(4).trim();
            } else if (ls.startsWith("resend")) {
                srt = "resend";
                as = ls.substring(6).trim();
            } else if (ls.startsWith("reset")) {
                if(admin) {
                    srt = "reset";
                    as = ls.substring(5).trim();
                } else {
                    lstr.append("Authentication failure: "+Server.serverName+
                            " must be contacted by an Admin level user to clear device data.");
                    return;
                }
            } else if (ls.startsWith("doupdatecheck") || ls.startsWith("dobetaupdatecheck")) {
                //only an admin level user may force an update check
                if(admin) {
                    // "dobetaupdatecheck" contains "beta" and selects the beta channel, while
                    // "doupdatecheck" does not.
                    if(ls.contains("beta")) srt = "doBetaUpdateCheck";
                    else srt = "doupdatecheck";
                } else {
                    lstr.append("Authentication failure: "+Server.serverName+
                            " must be contacted by an Admin level user to force update check.");
                    return;
                }
            } else if (admin && ls.startsWith("restart jamc ")) {
                srt = "restartjamc";
            } else if (ls.startsWith("queuejamcupgrade")) {
                srt = "queuejamcupgrade";
            } else if (ls.startsWith("jamcstatus")) {
                srt = "jamcstatus";
            } else if (ls.startsWith("test snmp") || ls.startsWith("test mib")) {
                srt = "ewsstat";
            } else if (ls.startsWith("copy i4jlogs")) {
                srt = "copyi4jlogs";
            } else if (ls.startsWith("zebra")) {
                srt = "zebra";
            } else if (ls.startsWith("disc")) {
                srt = "discover";
            } else if (admin && ls.startsWith("restart ewsproxy ")) {
                srt = "restart_proxy";
            } else {
                lstr.append("Unknown command.");
                return;
            }
            // Guard before the switch. An empty key ends processing, and the finally block still
            // sends.
            if(srt==null || srt.length()<=0 ) return;

            switch(srt) {
            case "zebra":
                handleZebra(eka, ms, lstr);
                break;
            case "ews_pagelog":
                // A relative File resolves against the process working directory.
                listLogFile(as, new File("log/ews-local-proxy.log"), lstr);
                break;
            case "ews_resource":
                wsResource(eka, ms, lstr);
                break;
            case "ews_open_usage":
                hpWsOpenUsage(eka, ms, lstr);
                break;
            case "copyi4jlogs":
                copyInstallerLogs(lstr);
                break;
            case "showenv":
                dumpEnvironment(lstr);
                break;
            case "mac":
            case "getaddrs":
                try {
                    // "mac" and "getaddrs" share this reply.
                    lstr.append(Server.serverName).appendLine(" finding addresses:");
                    lstr.appendLine("Host name = "+InetAddress.getLocalHost().getHostName());
                    lstr.appendLine("Address = "+Server.getAddress());
                    rsp = Server.getLicenceCode();
                    if (rsp.success)
                        lstr.appendLine("Licence code="+rsp.message);
                } catch (Exception e) {
                    logger.error(ls,e);
                }
                break;
            case "hp_widescan":
                hpWideScanXml(eka, ms, lstr);
                break;
            case "restart_proxy":
                if (admin && Server.isEwsConnectorInstalled()) {
                    // sendNow sends this line at once instead of with the final reply, so it goes
                    // out before the restart is attempted.
                    lstr.sendNow(Server.serverName+" will attempt to restart the EWS Connector");
                    restartEwsProxy(lstr);
                } else {
                    lstr.append(Server.serverName+" command unavailable");
                }
                break;
            case "ewsstat":
                testSnmp(eka, ms, lstr);
                break;
            case "queuejamcupgrade":
                // Admin is checked again here, together with Windows and JAMC being enabled.
                if (admin && OsCheck.isWindows() && JamcSetup.isJamcEnabled()) {
                    queueJamcUpgrade(eka, ms, lstr);
                } else {
                    lstr.append(Server.serverName+" command unavailable");
                }
                break;
            case "jamcrespconfig":
                if (OsCheck.isWindows() && JamcSetup.isJamcEnabled()) {
                    jamcApiResponse(eka, ms, lstr);
                } else {
                    lstr.append(Server.serverName+" command unavailable");
                }
                break;
            case "jamcdevconfig":
                if (OsCheck.isWindows() && JamcSetup.isJamcEnabled()) {
                    jamcDevConfig(eka, ms, lstr);
                } else {
                    lstr.append(Server.serverName+" command unavailable");
                }
                break;
            case "restartjamc":
                if (admin && OsCheck.isWindows() && JamcSetup.isJamcEnabled()) {
                    lstr.sendNow(Server.serverName+" will attempt to restart the HP JAMC service");
                    restartJamc(lstr);
                } else {
                    lstr.append(Server.serverName+" command unavailable");
                }
                break;
            case "list logfile":
                listLogFile(as, new File("log/i2emfw.log"), lstr);
                break;
            case "list jamclogfile":
                if (OsCheck.isWindows() && JamcSetup.isJamcEnabled()) {
                    // When windir is not set the log path cannot be built, and a message is sent
                    // instead.
                    String windir = System.getenv("windir");
                    if (windir != null) {
                        listLogFile(as, new File(windir
                                + "\\ServiceProfiles\\NetworkService\\AppData\\Local\\HP\\JAMC\\tracing\\HP.JAMC.Service.log"),
                                lstr);
                    } else {
                        lstr.append(Server.serverName+" unable to determine Windows install path");
                    }
                } else {
                    lstr.append(Server.serverName+" command unavailable");
                }
                break;
            case"jamcstatus": {
                    lstr.append(jamcStatus(eka, true));
                }
                break;
            case "getstatus": {
                    // do status reply
                    lstr.append(Server.serverName+" is running with version "+DatabaseUpgrader.getCurrentVersion()+
                            " at "+Server.currentTime());
                    // The installer line is left out when the version string is empty.
                    String vs = getInstallerVersion();
                    if(!vs.isEmpty()) {
                        lstr.append("\nInstaller version ").append(vs);
                    }
                    lstr.append("\nLast reboot at ").
                        append(Server.formatTimestamp(SimpleStartup.getStartTime()));
                    lstr.append(", ").append(Server.formatDuration(SimpleStartup.getUptime()))
                        .append(" ago");
                    lstr.append(".\nJVM is ").append(System.getProperty("java.vm.name"));
                    lstr.append(", version ").append(System.getProperty("java.version"));
                    lstr.append(", OS ").append(System.getProperty("os.name")+
                                        " "+System.getProperty("os.arch"));
                    lstr.append(".\nMem "+
                                        String.format("%.1f", (double)(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1048576.0));
                    lstr.append("/"+String.format("%.1f", (double)(Runtime.getRuntime().maxMemory())/1048576.0)+" MB, threads "+ManagementFactory.getThreadMXBean().getThreadCount());
                    try {
                        // CPU load and physical memory come only from the com.sun extension of the
                        // bean. On JVMs without it this part is skipped, and the empty catch below
                        // also skips it on any error.
                        if(ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
                            OperatingSystemMXBean os = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
                            // The loads are fractions of 1, scaled by 100, so 0.237 prints "24%".
                            lstr.append(", CPU usage ").append(String.format("%.0f%%, host %.0f%%",
                                                os.getProcessCpuLoad()*100.0,
                                                os.getSystemCpuLoad()*100.0));
                            lstr.append(".\nHost mem ").append(XmlUtil.formatBytes(os.getFreePhysicalMemorySize())).
                            append(" free of ").append(XmlUtil.formatBytes(os.getTotalPhysicalMemorySize()));
                        }
                    } catch (Exception e) {}
                    // Free and total space are for the file system that holds the install
                    // directory.
                    try {
                        File f = new File(Server.installDir);
                        lstr.append(".\nHost disk ").append(XmlUtil.formatBytes(f.getUsableSpace())).
                        append(" free of ").append(XmlUtil.formatBytes(f.getTotalSpace()));
                    } catch (Exception e) {}
                    lstr.append(".\nLicence: "+Server.licenceType()+", "+Server.licenceDevices()+" devs, expires "+
                            Server.licenceExpiry());
                    lstr.append("\nMonitoring hours: "+
                            eka.getParam("device_monitor_start",null)+" - "+
                            eka.getParam("device_monitor_stop",null)+".");
                    lstr.append("\nBase SNMP timeouts: "+
                            eka.getParam("snmp_timeout",null));
                    lstr.append("\nSNMP average retries = "+
                            eka.getParam("average_retries",null));
                    lstr.append("\nActive SNMP timeouts: "+
                            Arrays.toString(SnmpSession.timeouts));
                    // display message queuing status
                    try {
                        lstr.append("\n\nXMPP settings\n"+
                                Server.xmpp.describe());
                        ResultSet rs = null;
                        if(Server.xmpp.getPortalContract() != null && (rs = eka.statement().executeQuery("SELECT status FROM roster_status WHERE contract_number LIKE '"+
                                Server.xmpp.getPortalContract()+"'")).next()) {
                            String sr = rs.getString(1);
                            if(sr != null) {
                                lstr.append("Portal "+Server.xmpp.getPortalContract()+
                                        (sr.toUpperCase().charAt(0)=='Y'?
                                                " is available.\n":" is not available.\n"));
                            }
                        }
                        int cnt = eka.getIntParam("portal_response_attempts", 0);
                        // A negative attempt count marks a Portal that has already responded.
                        if(cnt<0) {
                            lstr.append("Portal has responded successfully.\n");
                        } else {
                            lstr.append("Portal response attempts "+cnt+"\n");
                        }
                        //find out status of any portal re-sync
                        if(Services.isResyncRequested(eka)) {
                            // null means the Portal has not yet answered the support check. FALSE
                            // means it answered that re-sync is not supported.
                            Boolean lb = PortalResync.isSupported();
                            if(lb==null) {
                                lstr.appendLine("Waiting for check response from Portal.");
                            } else if(lb == Boolean.FALSE) {
                                lstr.appendLine("Portal does not support re-sync.");
                            } else if (Services.isResyncComplete(eka)) {
                                lstr.appendLine("Portal re-sync has completed.");
                            } else {
                                lstr.appendLine("Waiting for re-sync response from Portal.");
                            }
                        }
                        // Each row of sandf counts as one queued message.
                        rs = eka.statement().executeQuery("SELECT count(*) from sandf");
                        while(rs.next()) {
                            lstr.append("Queued message count = "+rs.getInt(1)+"\n");
                        }
                    } catch (Exception e) {
                        // Any failure in the Portal section ends it with this single line, and the
                        // rest of the status report still follows.
                        lstr.append("\nError checking portal status.");
                    }
                    //check number of monitored devices
                    try {
                        lstr.appendLine("\nMonitor activity");
                        int cnt = 0;
                        ResultSet rs = eka.statement().executeQuery(
                                "SELECT count(*) FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'Y'");
                        if (rs.next()) {
                            cnt = rs.getInt(1);
                            lstr.appendLine("Contactable devices: "+cnt);
                        }
                        rs = eka.statement().executeQuery(
                                "SELECT count(*) FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'N'");
                        if (rs.next()) {
                            cnt = rs.getInt(1);
                            lstr.appendLine("Non-contactable devices: "+cnt);
                        }
                        rs = eka.statement().executeQuery(
                                "SELECT count(*) FROM monitor_list WHERE monitor_level = 'X'");
                        // Excluded devices are listed only when there are some, whereas the two
                        // contactable counts are printed even when zero.
                        if (rs.next() && (cnt = rs.getInt(1)) > 0) {
                            lstr.appendLine("Excluded devices: "+cnt);
                        }
                    } catch (Exception e) {
                        lstr.appendLine("Error checking monitored devices.");
                    }
                    if(JamcSetup.isJamcEnabled()) {
                        // check the JAMC service if it is enabled
                        lstr.appendLine(jamcStatus(eka, false));
                    }
                    if (Server.isEwsConnectorInstalled()) {
                        lstr.appendLine("EWS connector component is installed.");
                    }
                } // end getstatus
                break;
            case "getactuals": {
                    // as starts with "values" here, so the text after it is taken. For example,
                    // "values using abc" gives dpname "using abc".
                    String dpname = as.substring(as.indexOf("values")+6).trim();
                    lstr.append(Server.serverName);
                    if(dpname.startsWith("using")) {
                        lstr.append(" is looking for field values.\n");
                        lstr.append(listFieldValues(dpname.substring(dpname.indexOf("using")+5).trim(), eka));
                    } else {
                        lstr.append(" did not understand the message. 'values' needs a 'using' clause.");
                    }
                }
                break;
            case "getmonitor": {
                    lstr.append(Server.serverName);
                    ResultSet rs = eka.statement().executeQuery(
                            "SELECT count(*) FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'N'");
                    int noc = 0;
                    // noc stays 0 when the count is zero or absent, which leads to the "NO
                    // busy/unavailable" text below.
                    if (rs.next() && (noc = rs.getInt(1)) > 0)
                        lstr.append(" found " + noc + " devices busy/unavailable at last request ");
                    if (noc > 0) {
                        try {
                            // Counts alerts with ekm4_code <= -5 older than one hour whose device
                            // is still marked contactable 'N'.
                            rs = eka.statement().executeQuery(
                                    "SELECT count(*) FROM alerts c LEFT JOIN (monitor_list a LEFT JOIN device_list b ON a.internal_id = b.internal_id) ON c.internal_id = a.internal_id WHERE c.ekm4_code<=-5 AND c.epoch < '"
                                            + Server.oneHourAgo() + "' AND a.contactable='N'");
                            if (rs.next() && rs.getInt(1) > 0)
                                lstr.append("of which " + rs.getInt(1)
                                        + " have been unavailable for over 1 hour.\n");
                        } catch (Exception e) {
                            logger.error(ls, e);
                        }
                    } else
                        lstr.append(" found NO busy/unavailable devices.\n");
                    rs = eka.statement().executeQuery(
                            "SELECT count(*) FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'Y'");
                    if (rs.next() && (noc = rs.getInt(1)) > 0)
                        lstr.append(" There are " + noc
                                + " devices currently being monitored.");
                    else
                        lstr.append(" There are NO devices currently being monitored.");
                } // end getmonitor
                break;
            case "getconsumables": {
                    int noc = 0;
                    lstr.append(Server.serverName);
                    ResultSet rs = eka.statement().executeQuery("SELECT count(*) FROM toner_monitor WHERE is_archived='N'");
                    if (rs.next() && (noc = rs.getInt(1)) > 0)
                        lstr.append(" found " + noc + " consumable(s) being currently monitored.\n");
                    else {
                        lstr.append(" found that there are NO consumables currently being monitored.\n");
                    }
                    if (noc > 0) {
                        int ___chpcnt = 1;
                        // toner_action_level defaults to 15. A zero or negative setting is
                        // replaced by 10.
                        if ((___chpcnt = eka.getIntParam("toner_action_level", 15)) <= 0)
                            ___chpcnt = 10;
                        rs = eka.statement().executeQuery(
                                "SELECT count(*) FROM toner_monitor WHERE toner_max>0 AND toner_current>=0"+
                                            " AND toner_max>(toner_current*"+___chpcnt+") AND"+
                            									" is_archived='N'");
                        if (rs.next() && rs.getInt(1) > 0) {
                            lstr.append(" and found " + rs.getInt(1) + " consumable(s) with levels "
                                            + ___chpcnt + "% or below.");
                        } else
                            lstr.append(" of which none are at 10% or below.");
                    }
                } // end getconsumables
                break;
            case "getcounts": {
                    lstr.append(Server.serverName);
                    ResultSet rs = eka.statement().executeQuery(
                            "SELECT count(*) FROM current_counts WHERE count_type=1");
                    int dd = 0;
                    if (rs.next() && (dd = rs.getInt(1)) > 0) {
                        lstr.append(" found " + dd + " devices being currently monitored with lifetime page counts.\n");
                        rs = eka.statement().executeQuery("SELECT max(last_update) FROM current_counts");
                        if (rs.next()) {
                            // max() covers the whole table. This branch is reached only when at
                            // least one count_type 1 row exists. Milliseconds are divided into
                            // seconds, so 90000 ms is passed as 90.
                            long elapsed = System.currentTimeMillis() - rs.getTimestamp(1).getTime();
                            lstr.append(" The last count was taken " + formatSeconds(elapsed / 1000L)+
                                            " ago.\n");
                        }
                    } else
                        lstr.append(" found that there are NO devices currently with lifetime page counts.");
                } // end getcounts
                break;
            case "getalerts": {
                    lstr.append(Server.serverName);
                    int noc = 0;
                    ResultSet rs;
                    try {
                        // On an empty alerts table max() yields null, getTimestamp returns null
                        // and getTime throws. The empty catch swallows that, so the reply goes
                        // straight on to the counts.
                        rs = eka.statement().executeQuery("SELECT max(epoch) FROM alerts");
                        if (rs.next()) {
                            long ml = rs.getTimestamp(1).getTime();
                            String ts = Server.formatTimestamp(rs.getTimestamp(1));
                            lstr.append(" reported most recent alert at " + ts);
                            ml = System.currentTimeMillis() - ml;
                            ml = ml / 1000; // in seconds
                            lstr.append(" which is " + formatSeconds(ml) + " ago, and ");
                        }
                    } catch (Exception e) {
                    }
                    // noc sums the level 3/4 and level 5 counts, so "NO alerts" is reported only
                    // when both counts are zero.
                    rs = eka.statement().executeQuery("SELECT count(*) FROM alerts WHERE criticality = 3 OR criticality = 4");
                    if (rs.next() && rs.getInt(1) > 0) {
                        noc += rs.getInt(1);
                        lstr.append(" found " + noc + " alert(s) of level 3 or 4 ");
                    }
                    rs = eka.statement().executeQuery("SELECT count(*) FROM alerts WHERE criticality = 5");
                    if (rs.next() && rs.getInt(1) > 0) {
                        // The wording depends on whether a level 3/4 count was already printed.
                        if (noc > 0) {
                            lstr.append("and " + rs.getInt(1) + " alert(s) of level 5.");
                            noc += rs.getInt(1);
                        } else {
                            noc += rs.getInt(1);
                            lstr.append(" found " + noc + " alerts of level 5. ");
                        }
                    }
                    // send string if none found.
                    if (noc == 0) {
                        lstr.append(" found NO alerts of level 3 or higher.");
                    }
                } // end getalerts
                break;
            case "restart": {
                    if (admin) {
                        // Sent at once for the same reason, before restartService runs. A false
                        // result adds a failure line to the final reply.
                        lstr.sendNow(Server.serverName+" will now attempt to restart its service.");
                        // The log entry carries the full sender address, including its resource.
                        eka.log("SU","Restart requested by IMIL user "+imFrom);
                        if(!Services.restartService(eka))
                            lstr.append(Server.serverName+" failed to restart service.");
                    } else
                        lstr.append("Authentication failure: "+Server.serverName+
                                    " must be contacted by an Admin level user to request restart.");
                } // end restart
                break;
            case "getsettings": {
                    lstr.append(helloReply(res, eka));
                } // end getsettings
                break;
            case "threads": {
                    dumpThreads(ms, lstr);
                } // end threads
                break;
            case "getdsrange": {
                    // Discovery commands need both a supervisor object and feature 'D'.
                    if (Services.discoverySupervisor != null && Server.hasFeature('D')) {
                        try {
                            int total = 0;
                            // Each selected schedule adds end_octet_3 - start_octet_3 + 1, so
                            // octets 10 to 12 add 3. Schedules of type 'N' count only while
                            // running. The sum is null when no rows match, and getInt then returns
                            // 0.
                            ResultSet rs = eka.statement().executeQuery(
                                    "SELECT SUM(1+end_octet_3-start_octet_3) FROM dschedule "
                                                + "WHERE (schedule_type<>'N' OR running='Y')");
                            if(rs.next())
                                total = rs.getInt(1);
                            lstr.append(Server.serverName + " Total IPs to scan in scheduled Discoveries: "+total);
                        } catch (Exception e) {
                            lstr.append(Server.serverName +  "was unable to read the Discovery range because "+e.toString()+".");
                        }
                    } else {
                        lstr.append(Server.serverName + " - discovery not allowed on this server\n.");
                        // no Discovery allowed on this server
                    }
                } // end getdsrange
                break;
            case "getlastds": {
                    if (Services.discoverySupervisor != null && Server.hasFeature('D')) {
                        lstr.append(Server.serverName+"");
                        try {
                            if(Services.discoverySupervisor != null && Services.discoverySupervisor.isRunning()) {
                                lstr.append(" has a running Discovery supervisor.\n");
                            } else
                                lstr.append(" has a stopped Discovery supervisor.\n");
                            if(Services.discoverySupervisor != null && Services.discoverySupervisor.getCurrentName()!=null)
                                lstr.append("Current Discovery is " + Services.discoverySupervisor.getCurrentId()+","+Services.discoverySupervisor.getCurrentName()+".\n");
                            // getLastUpdate is passed straight to formatSeconds.
                            lstr.append("Discovery supervisor last updated " + formatSeconds(Services.discoverySupervisor.getLastUpdate())
                            + " ago.\n");
                            String ic = Services.discoverySupervisor.getLastCheckedIp();
                            if (ic == null)
                                lstr.append("Discovery has finished or is not currently checking a location.\n");
                            else if (ic.startsWith("No")) {
                                lstr.append(ic + "\n");
                            } else {
                                lstr.append("Discovery last checked IP address "+ic+".\n");
                            }
                        } catch (Exception e) {
                            lstr.append("Error reading the Discovery status: "+e.toString()+".");
                        }
                    } else {
                        lstr.append(Server.serverName + " does not have a Discovery supervisor.");
                    }
                } // end getlastds
                break;
            case "getlastlogs": {
                    lstr.append(Server.serverName);
                    ResultSet rs;
                    // "email" anywhere after the first character selects mailing the log instead
                    // of listing it. as always begins with "logs", "last logs" or "list", so the
                    // word is never at position 0.
                    if (as.indexOf("email") > 0) {
                        try {
                            int cnt = 0;
                            // In the email form the number means days, with a default of 1.
                            int tval = 1;
                            rs = eka.statement().executeQuery("SELECT max(row_id) FROM mon_log");
                            if (rs.next())
                                cnt = rs.getInt(1);
                            if (cnt > 0) {
                                if (as.indexOf("using") > 0) {
                                    // Accepted forms are "using N", "using N,module", "using
                                    // N,email" and "using N,module,email". A second field
                                    // containing '@' is treated as the address, otherwise as the
                                    // module.
                                    String mns = as.substring(as.indexOf("using") + 5).trim();
                                    if (mns.indexOf(",") > 0) {
                                        String[] cms = mns.split("[,]");
                                        String module = null;
                                        String email = null;
                                        if (cms[0] != null) {
                                            try {
                                                // A first field that is not a number leaves tval at
                                                // 1.
                                                tval = Integer.parseInt(cms[0]);
                                            } catch (Exception e) {
                                            }
                                        }
                                        if (cms.length > 1 && cms[1] != null) {
                                            if (cms[1].indexOf('@') > 0)
                                                email = cms[1];
                                            else
                                                module = cms[1]; // modular name
                                        }
                                        if(cms.length>2 &&cms[2] != null &&
                                                cms[2].indexOf('@')>0) {
                                            email = cms[2];
                                        }
                                        try {
                                            // When no address is given, the tc_email in key_user
                                            // for the sender's local part is used. A stored value
                                            // without '@' is dropped, so emailLogs then receives
                                            // null.
                                            if(email==null) {
                                                PreparedStatement ps = eka.connection().prepareStatement(
                                                        "SELECT tc_email FROM key_user WHERE tc_id = ?");
                                                ps.setString(1, username);
                                                if((rs = ps.executeQuery()).next()) {
                                                    email = rs.getString(1);
                                                    if(email.indexOf('@')<0) {
                                                        email = null;
                                                    }
                                                }
                                            }
                                        } catch(Exception e) {
                                            logger.error("Failed to lookup email for "+username,e);
                                        }
                                        if (Services.emailLogs(module, tval, eka, email)) {
                                            lstr.append( " sent message using logs to "+email+" for previous "+tval+" days.");
                                        } else {
                                            lstr.append( " was unable to send message, please request last log of type MU for information.");
                                        }
                                    } else {
                                        // Without a comma only the day count is read, and neither
                                        // module nor address is passed.
                                        try {
                                            tval = Integer.parseInt(mns);
                                        } catch (Exception e) {
                                        }
                                        if (Services.emailLogs(null, tval, eka, null)) {
                                            lstr.append( " sent message using logs for previous "+tval+" days.");
                                        } else {
                                            lstr.append( " was unable to send message, please request last log of type MU for information.");
                                        }
                                    }
                                } else {
                                    lstr.append( " needs a using word followed by hours,module(opt),emailaddress(opt).");
                                }
                            } else
                                lstr.append(" found the log file has not been started yet.");
                        } catch (Exception e) {
                            lstr.append(" is unable to read the log file because " + e.toString() + ".");
                        }
                    } else {
                        try {
                            int cnt = 0;
                            // In the listing form the number means rows, with a default of 50.
                            int tval = 50;
                            rs = eka.statement().executeQuery("SELECT max(row_id) FROM mon_log");
                            if (rs.next())
                                cnt = rs.getInt(1);
                            String module = "";
                            if (cnt > 0) {
                                if (as.indexOf("using") > 0) {
                                    String mns = as.substring(as.indexOf("using") + 5).trim();
                                    // With a comma the order is module first, then count. For
                                    // example, "using snmp,20" lists up to 20 rows whose mod_name
                                    // starts with "SNMP".
                                    if (mns.indexOf(",") > 0) {
                                        try {
                                            tval = Integer.parseInt(mns.substring(mns.indexOf(",") + 1).trim());
                                            module = mns.substring(0, mns.indexOf(",")).trim().toUpperCase();
                                            PreparedStatement ps = eka.connection().prepareStatement(
                                                    "SELECT * FROM mon_log WHERE mod_name LIKE ? ORDER BY row_id DESC");
                                            ps.setString(1, module + "%");
                                            rs = ps.executeQuery();
                                        } catch (Exception e) {
                                            lstr.append( " was not able to interpret your request after 'using'.");
                                        }
                                    } else {
                                        try {
                                            tval = Integer.parseInt(mns);
                                            // This selects the newest N rows by row_id. For
                                            // example, with a maximum row_id of 500 and N of 20 it
                                            // keeps row_id > 480. lrc is clamped at 0, so asking
                                            // for more rows than exist lists all of them.
                                            int lrc = cnt - tval;
                                            if (lrc < 0)
                                                lrc = 0;
                                            rs = eka.statement().executeQuery(
                                                    "SELECT * FROM mon_log WHERE row_id > " + lrc
                                                            + " ORDER BY row_id DESC");
                                        } catch (Exception e) {
                                            // A non-numeric argument is taken as a module prefix,
                                            // and the row limit stays at 50.
                                            PreparedStatement ps = eka.connection().prepareStatement(
                                                    "SELECT * FROM mon_log WHERE  mod_name LIKE ? ORDER BY row_id DESC");
                                            ps.setString(1, mns.toUpperCase() + "%");
                                            rs = ps.executeQuery();
                                        }
                                    }
                                } else {
                                    // With no "using" clause, the latest 50 rows are listed.
                                    int lrc = cnt - 50;
                                    if (lrc < 0)
                                        lrc = 0;
                                    rs = eka.statement()
                                            .executeQuery(
                                                    "SELECT * FROM mon_log WHERE row_id >" + lrc
                                                            + " ORDER BY row_id DESC");
                                }
                                // The do-while prints the current row before tval is decremented,
                                // so it prints at least one row and at most tval rows. For
                                // example, tval 3 prints three rows when there are enough.
                                if (rs.next()) {
                                    lstr.appendLine(" has the following most recent events in the monitor log:");
                                    lstr.setTitle("monitor log for " + Server.serverName);
                                    do {
                                        String ds = null;
                                        // Column 1 is the row id, columns 2 and 3 are text, and
                                        // column 4 is the timestamp. A null timestamp prints
                                        // "Undated".
                                        if (rs.getTimestamp(4) == null)
                                            ds = "Undated";
                                        else
                                            ds = Server.formatTimestamp(rs.getTimestamp(4));
                                        lstr.appendLine(rs.getInt(1) + ";" + ds + ";" + rs.getString(2) + ";"
                                                + rs.getString(3));
                                    } while (rs.next() && (--tval) > 0);
                                } else
                                    lstr.append( " cannot find any entries in the monitor log.");
                            } else
                                lstr.append( " found the log has not been started yet.");
                        } catch (Exception e) {
                            lstr.append( " is unable to read the monitor log because " + e.toString() + ".");
                        }
                    }
                } // end getlastlogs
                break;
            case "getfieldvalue": {
                    // find the field as given in 'as'
                    lstr.append(getFieldValue(as, eka, admin));
                } // end getfieldvalue
                break;
            case "getlist": {
                    // as still begins with "list", so that word is removed, along with an optional
                    // "of".
                    String ss = as.substring(as.indexOf("list")+4).trim();
                    //remove of ?
                    if(ss.startsWith("of")) {
                        ss = ss.substring(2).trim();
                    }
                    // what is being listed?
                    if(ss.startsWith("levels")) {
                        lstr.append(Server.serverName);
                        // "email" after the first character mails the summary to the address
                        // chosen by resolveEmailAddress instead of listing it.
                        if(ss.indexOf("email")>0) {
                            try {
                                if (Services.emailConsumableSummary(eka, resolveEmailAddress(ss, username, eka))) {
                                    lstr.append(" sent summary consumable usage message.");
                                } else {
                                    lstr.append(" was unable to send message, please request last log of type MU for information.");
                                }
                            } catch(Exception e) {
                                lstr.append(" is unable to read the consumables because "+e.toString()+".");
                            }
                        } else if (ss.indexOf("using") > 0) {
                            ss = ss.substring(ss.indexOf("using")+5).trim();
                            if(ss.length()>0) {
                                lstr.append(" is looking for levels for "+ss+"\n");
                                lstr.append(listLevels(ss, eka));
                            } else {
                                lstr.append(" did not understand the message. 'levels' needs a 'using' clause.");
                            }
                        }
                    } else if(ss.startsWith("summary")) {
                        lstr.append(Server.serverName);
                        if (ss.indexOf("using") > 0) {
                            ss = ss.substring(ss.indexOf("using")+5).trim();
                            if(ss.length()>0) {
                                lstr.append(" is looking for summary data for "+ss+"\n");
                                lstr.append(listSummary(ss, eka));
                            } else {
                                lstr.append(" did not understand the message. 'summary' needs a 'using' clause.");
                            }
                        }
                    } else if(ss.startsWith("counts")) {
                        if(ss.indexOf("email")>0) {
                            lstr.append(Server.serverName);
                            try {
                                if (Services.emailCountSummary(eka, resolveEmailAddress(ss, username, eka))) {
                                    lstr.append(" sent summary current count message.");
                                } else {
                                    lstr.append(" was unable to send message, please request last log of type MU for information.");
                                }
                            } catch (Exception ex) {
                                lstr.append(" is unable to read the counts because " + ex.toString() + ".");
                            }
                        } else {
                            listCounts(eka, ss, lstr, false); // false for non-detailed
                        }
                    } else if(ss.startsWith("all counts")||ss.startsWith("allcounts")) {
                        if(ss.indexOf("email")>0) {
                            lstr.append(Server.serverName);
                            try {
                                if (Services.emailCountDetail(eka, resolveEmailAddress(ss, username, eka))) {
                                    lstr.append(" sent detail current count message.");
                                } else {
                                    lstr.append(" was unable to send message, please request last log of type MU for information.");
                                }
                            } catch (Exception ex) {
                                lstr.append(" is unable to read the counts because " + ex.toString() + ".");
                            }
                        } else {
                            // "all counts" prints the summary, then a blank line, then the detail.
                            listCounts(eka, ss, lstr, false); // false for non-detailed
                            lstr.appendLine("");
                            listCounts(eka, ss, lstr, true); // true for detailed
                        }
                    } else if (ss.startsWith("rawcounts") || ss.startsWith("raw counts")) {
                        listCounts(eka, ss, lstr, true); // Use raw
                    } else if (ss.startsWith("alerts")) {
                        lstr.append(Server.serverName);
                        if(ss.indexOf("email")>0) {
                            try {
                                if (Services.emailAlertList(eka, resolveEmailAddress(ss, username, eka))) {
                                    lstr.append(" sent alert list message.");
                                } else {
                                    lstr.append(" was unable to send message, please request last log of type MU for information.");
                                }
                            } catch(Exception e) {
                                lstr.append(" is unable to read the alerts because " + e.toString() + ".");
                            }
                        } else if (ss.indexOf("using") > 0) {
                            ss = ss.substring(ss.indexOf("using")+5).trim();
                            if(ss.length()>0) {
                                lstr.append(" is looking for alerts for "+ss+"\n");
                                lstr.append(listAlertsUsing(ss, eka));
                            } else {
                                lstr.append(" did not understand the message. Require a 'using' clause.");
                            }
                        } else {
                            lstr.append(listAlerts(eka));
                        }
                    } else if (ss.startsWith("disc")) {
                        listDiscoveries(eka, lstr);
                    } else if (ss.startsWith("devi")) {
                        if(ss.indexOf("email")>0) {
                            try {
                                if (Services.emailDeviceList(eka, resolveEmailAddress(ss, username, eka))) {
                                    lstr.append(" sent device list message.");
                                } else {
                                    lstr.append(" was unable to send message, please examine program log files for error information");
                                }
                            } catch(Exception e) {
                                lstr.append(" is unable to read the devices because " + e.toString() + ".");
                            }
                        } else {
                            listDevices(eka, ss, lstr);
                        }
                    } else if(ss.startsWith("looku")) {
                        if (Services.discoverySupervisor != null && Server.hasFeature('D')) {
                            // do lookups
                            listLookups(eka, lstr);
                        } else {
                            lstr.append("Lookups are not enabled on this server.");
                            // no Discovery allowed on this server
                        }
                    } else if(ss.startsWith("ah")) {
                        lstr.append(listAhEntries(eka));
                    } else if(ss.startsWith("user")) {
                        lstr.append(Server.serverName);
                        // The admin flag is passed to listUsers, so non-admins get the other form
                        // of the list.
                        if(admin) {
                            lstr.append(listUsers(eka, true));
                        } else {
                            lstr.append(listUsers(eka, false));
                        }
                    } else if(ss.startsWith("cred")) {
                        // list credentials
                        listCredentials(eka, lstr);
                    } else if(ss.startsWith("loop")) {
                        // monitorLoop stays null until the monitor loops have started.
                        if (Services.monitorLoop != null) {
                            lstr.append(Server.serverName)
                                .append(" ")
                                .append(Services.monitorLoop.status());
                        } else {
                            lstr.append(Server.serverName).append(" Monitor loops not yet started.");
                        }
                    } else {
                        lstr.append(Server.serverName+" did not understand the request.");
                    }
                } // end getlist
                break;
            case "add": {
                    if(as.startsWith("disc")) {
                        if (Services.discoverySupervisor != null && Server.hasFeature('D')) {
                            rsp = addDiscovery(as, eka);
                        } else {
                            rsp = new Result(false, ": discoveries not currently enabled on this server");
                        }
                    } else if(as.startsWith("user")) {
                        rsp = addUser(as, eka);
                    } else if(as.startsWith("looku")) {
                        if (Services.discoverySupervisor != null && Server.hasFeature('D')) {
                            // add lookups
                            int si1 = as.indexOf(' ');
                            // Form is "lookup zone,host". "lookup" has six letters, so its
                            // following space is at index 6, which is why the index must be above
                            // 5. "lookup lan,printer1" gives zone "lan" and host "printer1".
                            if(si1 > 5 ) {
                                String sas = as.substring(si1+1);
                                si1 = sas.indexOf(',');
                                if(si1 > 0) {
                                    rsp = addLookup(eka, sas.substring(0,si1),sas.substring(si1+1));
                                }
                            }
                            // Any format problem (no space, no comma, or a comma first) leaves rsp
                            // null, so the usage text is returned instead.
                            if(rsp == null) {
                                rsp = new Result(false, ": format add lookup zone,hostname_or_ip");
                            }
                        } else {
                            rsp = new Result(false, ": discoveries not enabled on this server");
                            // no Discovery allowed on this server
                        }
                    } else if(as.startsWith("cred")) {
                        // add credentials
                        rsp = addCredentials(ms, eka);
                    } else {
                    	rsp = new Result(false, " did not recognise the option.");
                    }
                    // rsp is set on every path above, so message can be read.
                    lstr.append(Server.serverName).append(" ").append(rsp.message);
                } // end add
                break;
            case "update": {
                	// This default is kept when no option below matches.
                	rsp = new Result(false, "did not recognise option.");
                    // sit is the first space. When there is none it is -1, and substring(sit+1)
                    // passes the whole of as.
                    int sit = as.indexOf(' ');
                    if(as.startsWith("disc")) {
                        if (Services.discoverySupervisor != null && Server.hasFeature('D')) {
                            rsp = updateDiscovery(as.substring(sit+1).trim(), eka);
                        } else {
                            rsp = new Result(false, ": discoveries not enabled on this server");
                            // no Discovery allowed on this server
                        }
                    } else if(as.startsWith("user")) {
                        // update user
                        rsp = updateUser(as.substring(sit+1).trim(), eka);
                    } else if(as.startsWith("ah")) {
                        rsp = updateAhEntry(as.substring(sit+1).trim(), eka);
                    } else if(as.startsWith("device")) {
                        // Device and credential updates read ms, so the values keep their typed
                        // case.
                        rsp = updateDevice(ms.substring(ms.indexOf("device ")+7).trim(), eka);
                    } else if(as.startsWith("v3creds")) {
                        rsp = updateV3Credentials(ms, eka);
                    } else if(as.startsWith("cred")) {
                        rsp = updateCredentials(ms, eka);
                    }
                    lstr.append(Server.serverName).append(" ").append(rsp.message);
                } // end update
                break;
            case "delete": {
                    // Same first-space rule as update: without a space the whole of as is passed.
                    int si1 = as.indexOf(' ');
                    if(as.startsWith("disc")) {
                        if (Services.discoverySupervisor != null && Server.hasFeature('D')) {
                            rsp = deleteDiscovery(as.substring(si1+1).trim(), eka);
                        } else {
                            rsp = new Result(false, ": discoveries not enabled on this server");
                            // no Discovery allowed on this server
                        }
                    } else if(as.startsWith("user")) {
                        rsp = deleteUser(as.substring(si1+1).trim(), eka);
                    } else if(as.startsWith("alerts")) {
                        rsp = deleteAlerts(eka);
                    } else if(as.startsWith("device")) {
                        rsp = deleteDevice(as.substring(si1+1).trim(), eka);
                    } else if(as.startsWith("ah")) {
                        rsp = deleteAhEntry(as.substring(si1+1).trim(), eka);
                    } else if(as.startsWith("lookup")) {
                        if (Services.discoverySupervisor != null && Server.hasFeature('D')) {
                            rsp = deleteLookup(as.substring(si1+1).trim(), eka);
                        } else {
                            rsp = new Result(false, ": discoveries not enabled on this server");
                            // no Discovery allowed on this server
                        }
                    } else if(as.startsWith("cred")) {
                        // Delete credentials
                        rsp = deleteCredentials(ms, eka);
                    } else if(as.startsWith("value")) {
                        // Accepts "delete value of name" or "delete value name". as comes from the
                        // lower-cased text, so the name matched against field_name is lower case.
                        String vs = as.substring(5).trim();
                        if(vs.startsWith("of ")) {
                            vs = vs.substring(3).trim();
                        }
                        if(!vs.isEmpty()) {
                            try (PreparedStatement st = eka.connection()
                                .prepareStatement("DELETE from webinf WHERE field_name=?")) {
                                st.setString(1, vs);
                                if(st.executeUpdate() > 0) {
                                    rsp = new Result(true, "deleted parameter "+vs);
                                } else {
                                    rsp = new Result(false, "parameter not found");
                                }
                            } catch(Exception e) {
                                rsp = new Result(false, "error deleting parameter");
                            }
                        } else {
                            rsp = new Result(false, "parameter name missing");
                        }
                    } else {
                        rsp = new Result(false, "did not recognise option.");
                    }
                    lstr.append(Server.serverName).append(" ").append(rsp.message);
                } // end delete
                break;
            case "set": {
                    if(as.startsWith("x=")) {
                        // set xmpp debug
                        try {
                            // Only the last character is read, and it must be an ASCII digit (48
                            // to 57 are '0' to '9'). So "x=7" sets level 7 and "x=12" sets level
                            // 2. A message that does not end in a digit changes nothing and adds
                            // no text.
                            char ac = as.charAt(as.length()-1);
                            if(ac>=48 && ac<=57) {
                                lstr.append(Server.serverName+" changed the xmpp debug level from "+respondLevel);
                                // Kept in this instance and also stored as xmpp_debug_level.
                                respondLevel = ac - 48;
                                eka.setIntParam("xmpp_debug_level", respondLevel);
                                lstr.append(" to "+respondLevel+".");
                            }
                        } catch(Exception e){
                        }
                    } else if(as.startsWith("s=")) {
                        try {
                            char ac = as.charAt(as.length()-1);
                            if(ac>=48 && ac<=57) {
                                lstr.append(Server.serverName+" changed the snmp debug level from "+eka.getIntParam("snmp_debug_level", 1));
                                int i = ac - 48;
                                eka.setIntParam("snmp_debug_level", i);
                                lstr.append(" to "+i+".");
                            }
                        } catch(Exception e){
                        }
                    } else if(as.startsWith("adm")) {
                        try {
                            // "admin email to " is 15 characters long, so the address starts at
                            // index 15.
                            if(as.startsWith("admin email to ")) {
                                adminEmail = as.substring(15).trim();
                            } else if(as.startsWith("adm=")){
                                adminEmail = extractEmail(as.substring(4));
                            }
                            // The address is stored only when it contains '@' after the first
                            // character. Otherwise nothing changes and no text is added.
                            if(adminEmail != null &&adminEmail.indexOf("@")>0) {
                                lstr.append(Server.serverName+" changed the admin email account from "+eka.getParam("admin",null));
                                eka.setParam("admin", adminEmail);
                                lstr.append(" to "+adminEmail+".");
                            }
                        } catch(Exception e){
                        }
                    } else if(as.startsWith("mon")) {
                        // change monitor for a device ID
                        try {
                            // Expected form is "mon ... to <level> for <id>". For "mon to x for
                            // 12", "to" is at 4 and "for" at 9, so the level word is "x" and the
                            // id is 12. The first "to" must come after position 2, and "for" must
                            // come after it.
                            int vi = as.indexOf("to");
                            int vii;
                            if((vii = as.indexOf("for"))> vi && vi > 2) {
                                String ic = as.substring(vi+2,vii-1).trim();
                                int vin = Integer.parseInt(as.substring(vii+3).trim());
                                if (ic != null && vin >=0) {
                                    if(ic.length()>0) {
                                        // A level word starting with x or n (either case) stores
                                        // 'X' (88). Anything else stores 'Y' (89).
                                        switch (ic.charAt(0)) {
                                        case 'x':
                                        case 'X':
                                        case 'n':
                                        case 'N':
                                            cr = 88; // for X
                                            break;
                                        default:
                                            cr = 89;
                                            break;
                                        }
                                    }
                                    // vii is reused as the total number of rows changed across
                                    // both tables. Zero means the id was found in neither table.
                                    vii = eka.statement().executeUpdate("UPDATE device_list SET monitored = '"+
                                                (char)cr+"' WHERE internal_id ="+vin);
                                    vii += eka.statement().executeUpdate("UPDATE monitor_list SET monitor_level = '"+
                                    (char)cr+"' WHERE internal_id ="+vin);
                                    if(vii>0) {
                                        lstr.append(Server.serverName+" changed the monitoring level for device "+
                                                vin+" to "+(char)cr+".");
                                    } else {
                                        lstr.append(Server.serverName+" device "+vin+" not found.");
                                    }
                                }

                            }
                        } catch(Exception e){
                        }
                    } else if(as.startsWith("help")) {
                        try {
                            // "help email to " is 14 characters long.
                            if(as.startsWith("help email to ")) {
                                adminEmail = extractEmail(as.substring(14).trim());
                            } else if(as.startsWith("help=")){
                                adminEmail = as.substring(5);
                            }
                            if(adminEmail!= null && adminEmail.indexOf("@")>0) {
                                lstr.append(Server.serverName+" changed the help email account from "+eka.getParam("receiver",null));
                                eka.setParam("receiver", adminEmail);
                                lstr.append(" to "+adminEmail+".");
                            }
                        } catch(Exception e){
                        }
                    } else if(as.endsWith("ewsproxycomponent enabled")) {
                    	// These settings change only for an admin. A non-admin gets no text from
                    	// this branch.
                    	if(admin) {
                    		setEwsProxyComponent(true, lstr);
                    	}
                    } else if(as.endsWith("ewsproxycomponent disabled")) {
                    	if (admin) {
                    		setEwsProxyComponent(false, lstr);
                    	}
                    } else if(as.startsWith("value")) {
                        //look for set value of
                        String vs = as.substring(5).trim();
                        // Both "set value of name=value" and "set value name to value" are
                        // accepted.
                        if(vs.startsWith("of ")) {
                            vs = vs.substring(3).trim();
                        }
                        String vn = null, vv=null;
                        int sit = vs.indexOf("=");
                        if(sit>0) {
                            vn = vs.substring(0, sit).trim();
                            // The name comes from the lower-cased text, but the value is cut from
                            // ms after the last "=" (or the last " to "), so the value keeps the
                            // case it was typed in.
                            vv = ms.substring(ms.lastIndexOf("=")+1).trim();
                        } else if((sit=vs.indexOf(" to "))>0) {
                            vn = vs.substring(0, sit).trim();
                            vv = ms.substring(ms.lastIndexOf(" to ")+4).trim();
                        }
                        // A missing "=" or " to ", or an empty name, is refused before anything is
                        // stored.
                        if(vn==null || vn.length()==0 || vv ==null) {
                            lstr.append(Server.serverName+" does not recognise that as a valid option.");
                            return;
                        }
                        if(vn.equals("snmp_timeout")||vn.startsWith("snmpt")) {
                            // check that the format is correct
                            if (vv.matches("^[0-9]+(?:[,][0-9]+){0,5}$")) {
                                lstr.append(Server.serverName+" changed the snmp timeout(s) from "+eka.getParam("snmp_timeout", null));
                                // make sure stored
                                eka.setParam("snmp_timeout", vv);
                                lstr.append(" to '"+vv+"'.");
                            } else {
                                lstr.append(Server.serverName+" "+ "SNMP timeouts must be specified as between 1 and 6 comma-separated values defining successive retry response timeouts in milliseconds. e.g. '500,1000,2000,8000'");
                            }
                        } else if(vn.equals("device_monitor_start")||vn.startsWith("startm")) {
                            try {
                                int ts = Integer.parseInt(vv);
                                // Accepts 0 to 2359 inclusive. Anything outside that, or a
                                // non-number, goes to the catch and its message.
                                if(ts>=0 && ts<=2359) {
                                    lstr.append(Server.serverName+" changed the monitor start time from "+
                                            eka.getParam("device_monitor_start", null));
                                    eka.setIntParam("device_monitor_start", ts);
                                    lstr.append(" to "+ts+".");
                                } else
                                    throw new Exception();
                            } catch(Exception e){
                                lstr.append(Server.serverName+" read that you requested '"+
                                        ls+"' but start times must be between 0 and 2359.");
                            }
                        } else if(vn.equals("device_monitor_stop")||vn.startsWith("stopm")) {
                            try {
                                int ts = Integer.parseInt(vv);
                                // Same range rule as the start time.
                                if(ts>=0 && ts<=2359) {
                                    lstr.append(Server.serverName+" changed the monitor stop time from "+
                                            eka.getParam("device_monitor_stop", null));
                                    eka.setIntParam("device_monitor_stop", ts);
                                    lstr.append(" to "+ts+".");
                                } else
                                    throw new Exception();
                            } catch(Exception e){
                                lstr.append(Server.serverName+" read that you requested '"+
                                        ls+"' but stop times must be between 0 and 2359.");
                            }
                        } else if(vn.equalsIgnoreCase("critical_days")||vn.startsWith("cday")) {
                            try {
                                StringBuilder days = new StringBuilder();
                                // The result is always seven characters long. A '-' or a space
                                // gives '-', any other character gives 'X', and positions past the
                                // end of vv give 'X'. For example "--" is stored as "--XXXXX". vv
                                // was trimmed, so a leading space cannot mark the first day; '-'
                                // must be used instead.
                                for(int j=0; j<7; j++) {
                                    // The switch has only a default label, so its body runs for
                                    // every one of the seven positions.
                                    switch(j){
                                        default:
                                    if(vv.length()>j) {
                                    char ts = vv.charAt(j);
                                    if(ts=='-' || ts == ' ')
                                        days.append("-");
                                    else
                                        days.append("X");
                                        }
                                        else
                                            days.append("X");
                                }}
                                lstr.append(Server.serverName+" changed the monitoring days from "+
                                        eka.getParam("critical_days", null));
                                eka.setParam("critical_days", days.toString());
                                lstr.append(" to "+days.toString()+". "+
                                        "NOTE - days start with Monday. Omitted days are "+
                                    "set to X (monitored). "+
                                    "Marking a day with - or a space sets it to not monitored, "+
                                    "anything else is monitored.");
                            } catch(Exception e){
                                lstr.append(Server.serverName+" read that you requested '"+
                                        ls+"' but your format for days monitored was incorrect.");
                            }
                        } else if(vn.startsWith("host")||vn.startsWith("mailhost")) {
                            // The host name needs at least three characters.
                            if(vv.length()>2) {
                                lstr.append(Server.serverName+" changed the mail host setting from "+
                                        eka.getParam("host.name", null));
                                eka.setParam("host.name", vv);
                                lstr.append(" to '"+vv+"'.");
                            } else {
                                lstr.append(Server.serverName+" read that you requested '"+
                                        ls+"' but host name must be at least 3 characters.");
                            }
                        } else if(vn.startsWith("send")) {
                            if(vv.indexOf('@')>0) {
                                lstr.append(Server.serverName+" changed the mail send account setting from "+
                                        eka.getParam("sender", null));
                                eka.setParam("sender", vv);
                                lstr.append(" to '"+vv+"'.");
                            } else {
                                lstr.append(Server.serverName+" read that you requested '"+
                                        ls+"' but sender must be in a valid email format.");
                            }
                        } else if(vn.startsWith("consxmpp")) {
                            //reject semicolons or single quotes and require an @
                            try {
                                // The address must contain '@' and no ';'.
                                if(vv.indexOf(';')>= 0 || vv.indexOf('\'')>0 ||vv.indexOf('@')<0)
                                    throw new Exception();
                                lstr.append(Server.serverName+" changed the consumable xmpp destination from "+
                                        eka.getParam("im_consdest", null));
                                eka.setParam("im_consdest", vv);
                                lstr.append(" to "+vv);
                            } catch(Exception e){
                                lstr.append(Server.serverName+" read that you requested '"+
                                        ls+"' but that is not a valid address.");
                            }
                        } else if(vn.startsWith("alertxmpp")) {
                            //reject semicolons or single quotes and require an @
                            try {
                                if(vv.indexOf(';')>= 0 || vv.indexOf('\'')>0 ||vv.indexOf('@')<0)
                                    throw new Exception();
                                lstr.append(Server.serverName+" changed the alert xmpp destination from "+
                                        eka.getParam("im_alertdest", null));
                                eka.setParam("im_alertdest", vv);
                                lstr.append(" to "+vv);
                            } catch(Exception e){
                                lstr.append(Server.serverName+" read that you requested '"+
                                        ls+"' but that is not a valid address.");
                            }
                        } else {
                            // Any other name is accepted only from an admin, and it may create a
                            // parameter that did not exist before.
                            if(admin) {
                                try {
                                    // A single letter is stored upper-cased, so "y" becomes "Y".
                                    // Longer values are stored as typed.
                                    if(vv.length() == 1 && Character.isLetter(vv.charAt(0))) {
                                        vv = vv.toUpperCase();
                                    }
                                    String stp;
                                    if((stp=eka.getParam(vn,null))!=null) {
                                        eka.setParam(vn, vv);
                                        lstr.append(Server.serverName+" changed "+vn+" from "+stp+" to "+vv);
                                    } else {
                                        eka.setParam(vn, vv);
                                        lstr.append(Server.serverName+" added parameter "+vn+"="+vv);
                                    }
                                } catch(Exception e) {
                                    lstr.append(Server.serverName+" failed to set parameter.");
                                }
                            } else {
                                lstr.append(Server.serverName+" does not support that option for set value.");
                            }
                        }
                    } else {
                        lstr.append(Server.serverName+" does not support that option for set.");
                    }
                } // end set
                break;
            case "Clear Logs": {
                    // The reply always begins with this fixed text, before any other line.
                    lstr.append("'Clear logs','");
                    if (!admin) {
                        // check authentication
                        lstr.append(Server.serverName+
                                " must be contacted with an Admin level user or be given Admin credentials to clear logs.");
                    } else {
                        String prefix = null;
                        // The prefix is taken from the lower-cased text and compared with
                        // LCASE(mod_name) below.
                        if (ls.indexOf("using") > 0)
                            prefix = ls.substring(ls.indexOf("using") + 5).trim();
                        if (isValidLogPrefix(prefix)) {
                            lstr.append(Server.serverName+" will now clear out logs from module "+prefix+".");
                        } else {
                            // An explicit prefix that fails the check stops here without deleting
                            // anything. The finally block still sends the reply.
                            if (prefix != null) {
                                lstr.append(Server.serverName+" cannot allow that prefix to be used when searching for log records.");
                                return;
                            }
                            lstr.append(Server.serverName+" will now clear out logs.");
                        }
                        try {
                            // clear out the logs
                            if (prefix == null) {
                                // With no prefix the whole table is emptied.
                                eka.statement().executeUpdate("DELETE FROM mon_log");
                            } else {
                                eka.statement().executeUpdate("DELETE FROM mon_log WHERE LCASE(mod_name) LIKE '" + prefix + "%'");
                            }
                            // now compress DB
                            String qs = "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)";
                            // Derby's SYSCS_COMPRESS_TABLE takes schema, table and a sequential
                            // flag. Schema and table are given in upper case because Derby stores
                            // unquoted identifiers that way. A non-zero third argument selects
                            // sequential mode.
                            CallableStatement cs = eka.connection().prepareCall(qs);
                            cs.setString(1, "EMBEDDED");
                            cs.setString(2, "MON_LOG");
                            cs.setShort(3, (short)1);
                            cs.execute();
                            cs.close();
                        } catch (Exception e) {
                            // A failure in either the delete or the compress step is logged under
                            // this one message, and the reply text already added is still sent.
                            logger.error("Failed to compress MON_LOG table",e);
                        }
                    }
                } // end clear logs
                break;
            case "mibtest":
                try {
                    testMib(eka, ms, lstr);
                } catch (Exception e) {
                    logger.error(ls,e);
                }
                break;
            case "hpwsxml":
                hpWsXml(eka, ms, lstr);
                break;
            case "dump_params":
                try {
                	lstr.appendLine("Parameter values for "+Server.serverName);
                	lstr.appendLine("Basic settings:");
                    ResultSet rs = eka.statement().executeQuery(
                            "SELECT field_name,field_value FROM webinf WHERE LCASE(field_name) NOT LIKE 'x%' AND field_name NOT LIKE '!%' "+
                                        "ORDER BY field_name");
                    while(rs.next()) {
                    	lstr.appendLine(rs.getString(1)+"="+rs.getString(2));
                    }
                    // Names starting with 'x' are shown only to an admin, and any such name
                    // containing "pass" has its value masked.
                    if(admin) {
                    	lstr.appendLine("Administrator settings:");
                        rs = eka.statement().executeQuery(
                                "SELECT field_name,field_value FROM webinf WHERE LCASE(field_name) LIKE 'x%' ORDER BY field_name");
                        while(rs.next()) {
                        	if(rs.getString(1).contains("pass"))
                        		lstr.appendLine(rs.getString(1)+"=*****");
                        	else
                        		lstr.appendLine(rs.getString(1)+"="+rs.getString(2));
                        }
                    }
                } catch(Exception e) {
                    logger.error(ls,e);
                }
                break;
            case "resend":
                if(as.startsWith("device")) {
                    // "resend device 12 cons" gives id 12 and option "cons". A missing or
                    // non-numeric id throws and is answered with the usage text.
                    String[] subs = as.substring(as.indexOf("device")+6).trim().split("[ ]");
                    try {
                        resendDevice(eka, Integer.parseInt(subs[0]), (subs.length>1?subs[1]:null), lstr);
                    } catch(Exception e) {
                        lstr.append(Server.serverName+" 'resend device' requires an ID optionally followed by 'cons' or 'counts'.");
                    }
                } else {
                    lstr.append(Server.serverName+" 'resend' requires a 'device' argument identifying device ID, optionally followed by 'cons' or 'counts'.");
                }
                break;
            case "reset":
                if(as.startsWith("device")) {
                    String[] subs = as.substring(as.indexOf("device")+6).trim().split("[ ]");
                    try {
                        // A bad id gets its own message. Other failures give a general error.
                        resetDevice(eka, Integer.parseInt(subs[0]), (subs.length>1?subs[1]:null), lstr);
                    } catch(NumberFormatException e) {
                        lstr.append(Server.serverName+" invalid device ID.");
                    } catch(Exception e) {
                        e.printStackTrace();
                        lstr.append(Server.serverName+" an error occurred.");
                    }
                } else if(as.startsWith("portal")) {
                    resetPortal(eka, ms, lstr);
                } else {
                    lstr.append(Server.serverName+" reset syntax is 'reset device {id} [mon|cons|counts|alerts|all]'");
                }
                break;
            case "discover":
                discover(eka, ms, lstr);
                break;
            case "doupdatecheck":
            case "doBetaUpdateCheck":
                try {
                    lstr.sendNow(Server.serverName+" An update check will now be performed"+
                        ((srt.equals("doBetaUpdateCheck")) ? " using the BETA channel." : ".")+
                        " If an update is available it will be automatically applied"+
                        " and the service will restart.");
                    // Ending the command with " eveniflatest" sets the third argument. The beta
                    // flag comes from which key was chosen.
                    UpdateChecker.checkForUpdate(eka, srt.equals("doBetaUpdateCheck"), ls.endsWith(" eveniflatest"));
                } catch (Exception e) {
                    logger.error(ls,e);
                }
                break;
            case "initialiseds":
                if(Services.discoverySupervisor != null && Server.hasFeature('D')) {
                    try {
                        if(admin) {
                            try {
                                lstr.append(Server.serverName+" (re)initialising Discoveries.");
                                // This only clears current_discovery and rewinds dschedule. The
                                // supervisor itself is not restarted here.
                                eka.statement().executeUpdate("DELETE FROM current_discovery");
                                //update any schedules so they start at the beginning
                                eka.statement().executeUpdate("UPDATE dschedule SET current_octet_3=start_octet_3");
                            } catch (Exception e) {
                                lstr.append("Attempt to restart Discovery supervisor was unsuccessful at "+
                                    Server.currentTime());
                            }
                        } else {
                            lstr.append("Authentication failure: "+Server.serverName+
                                " must have security credentials to initialise the Discoveries.");
                        }
                    } catch(Exception e) {
                        logger.error(ls,e);
                        lstr.append("Error initialising Discoveries: "+e.toString()+".");
                    }
                } else {
                    lstr.append(Server.serverName+" does not have a Discovery supervisor.\n");
                }
                break;
            case "restartds":
                        if (Services.discoverySupervisor != null && Server.hasFeature('D')) {
                    try {
                        if(admin) {
                            lstr.append(Server.serverName);
                            // The interrupt notice is added only when the supervisor appears to be
                            // actively running.
                            if(Services.discoverySupervisor != null && Services.discoverySupervisor.isRunning() && Services.discoverySupervisor.isAlive()
                                    && !Services.discoverySupervisor.isInterrupted() && !Services.discoverySupervisor.isStopping()) {
                                lstr.append(" Interrupting running Discovery "+Services.discoverySupervisor.getName()+" at "+Services.discoverySupervisor.getLastCheckedIp()+".\n");
                                lstr.append("Discovery last updated " + formatSeconds(Services.discoverySupervisor.getLastUpdate())
                                        + " ago.\n");
                            }
                            try {
                                lstr.append(" I am about to try to restart Discovery process. ");
                                // The old supervisor is asked to stop and is then interrupted. Any
                                // failure here is ignored so that the restart below still runs.
                                Services.discoverySupervisor.requestStop();
                                Services.discoverySupervisor.interrupt();
                            } catch (Exception e) {
                            }
                            try {
                                // The tables are reset before the new supervisor starts, so it
                                // begins each schedule from start_octet_3.
                                eka.statement().executeUpdate("DELETE FROM current_discovery");
                                //update any schedules so they start at the beginning
                                eka.statement().executeUpdate("UPDATE dschedule SET current_octet_3=start_octet_3");
                                // The shared reference now points at the new supervisor. The old
                                // one only receives the stop request and interrupt sent above.
                                Services.discoverySupervisor = new DiscoverySupervisor();
                                Services.discoverySupervisor.start();
                                lstr.append("Discovery process is now restarting.");
                            } catch (Exception e) {
                                lstr.append("Attempt to restart Discovery supervisor was unsuccessful at "+
                                    Server.currentTime());
                            }
                        } else {
                            lstr.append("Authentication failure: "+Server.serverName+
                                " must be contacted by an Admin level user to restart Discovery supervisor.");
                        }
                    } catch(Exception e) {
                        logger.error(ls,e);
                        lstr.append("Error restarting the Discovery supervisor: "+e.toString()+".");
                    }
                } else {
                    lstr.append(Server.serverName+" - discovery not allowed on this server\n.");
                        }
                break;
            }
		} catch (Exception e) {
			// the message body may be null
			if (res.getBody() != null) {
				// A null body is why trim() threw above, so a fixed marker text is logged instead.
				String ds = res.getBody().toLowerCase().trim();
				// The text of "add user" and "update user" commands is not written to the log.
				// Other commands are logged with their text.
				if (ds.contains("add user") || ds.contains("update user"))
					logger.error("Error while processing command", e);
				else
					logger.error("Error while processing command '" + ds + "'", e);
			} else
				logger.error("hasSystemStatusMessage", e);
			// The error line is added after whatever text was already built.
			lstr.appendLine("Error while processing command.");
		} finally {
			// This is the single send point for every path through the method.
			lstr.send();
		}

	}


}
