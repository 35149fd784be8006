/*
 * Parses chat commands that arrive as XMPP messages and answers them through a PagedMessage. Most
 * answers come from querying or changing the embedded database reached through LicenceManager.
 * handleMessage first decides whether the sender is an admin: either the tc_access value for the
 * local part of the sender's address is 'admin', or the bare address equals x_im_datadest. It then
 * hands '=EWS' bodies to the JSON EWS handler, maps the lower-cased text to an internal command
 * word, and dispatches on that word in one switch. Branches either append text directly or call
 * helpers that append to the same PagedMessage or return a CommandResult or String for it.
 * lstr.finish() runs in a finally block whatever the branch, and SNMP sessions opened by helpers
 * are reset in their own finally blocks.
 */
package com.bradano.command2;

import com.bradano.DiscoveryScheduler;
import com.bradano.UpdateChecker;
import com.bradano.XmlUtil;
import com.bradano.core.CommandResult;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.bradano.command.DatabaseUpgrader;
import com.bradano.jamc.JamcSetup;
import com.bradano.snmp.SnmpSession;
import com.bradano.snmp.monitor.SimpleStartup;
import com.bradano.e.scheduler.OperatingSystem;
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
import com.bradano.Base64Encoder;
import com.bradano.core.Discovery;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.HashSet;
import com.bradano.core.SnmpCredentials;
import com.bradano.core.IdentityData;
import com.bradano.core.MonitorDevice;
import com.bradano.core.SnmpDeviceDiscovery;
import com.bradano.core.DeviceWebClient;
import com.bradano.jamc.JamcApiClient;
import com.bradano.jamc.JamcManager;
import com.bradano.command.MibConstants;
import java.io.ByteArrayOutputStream;
import java.util.Queue;
import org.json.JSONObject;
import org.w3c.dom.Document;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;
import com.bradano.counters.CounterCollector;
import com.bradano.command.DbMessageCodec;
import com.bradano.command.SqlCondition;
import com.bradano.scheduler.web.ResponseFormatter;
import com.bradano.snmp.monitor.AssetDataLoopProcessor;
import com.bradano.snmp.monitor.ConsumableMonitor;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import org.json.JSONArray;
import com.bradano.core.HashAlgorithm;
import com.bradano.core.PrivacyAlgorithm;
import com.bradano.core.SnmpVersion;
import com.bradano.common.scheduler.TextUtils;
import com.install4j.api.launcher.Variables;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import com.bradano.f.reset.PortalReset;
import com.bradano.firmware.FirmwareUpdateTask;
import com.bradano.firmware.PrinterFirmware;
import com.install4j.api.launcher.ApplicationLauncher;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;

/**
 * One handler keeps two pieces of per-instance state, respondLevel and imFrom, between messages.
 * The lookup tables are static and shared by all instances, and the constructor refills them.
 */
public class CommandHandler {
    /**
     * Starts as the constructor's debugLevel. The "set x=N" command replaces it and also stores it
     * as xmpp_debug_level, reporting the old and the new value in the reply.
     */
    private int respondLevel = 0;

    /**
     * Holds the full sender address, including any resource part, of the message most recently
     * handled. The restart branch writes it into the SU log entry, and deleteUser writes it into
     * its wildcard warning.
     */
    private String imFrom = null;

    /**
     * Twenty labels indexed by alert class number 0 to 19. updateAlertHandle rejects a class of 20
     * or more, and getAlertHandles uses the class stored in alert_map as an index into this array.
     */
    private static String[] alertClassNames =     {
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
     * Paired by position with vendorIds: vendorNames[i] is the label for vendorIds[i]. Both arrays
     * hold 17 entries, and the constructor walks them together to fill cache.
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

    /**
     * Numeric keys paired by position with vendorNames. After construction they become the key set
     * of cache, so they are the only eoid values updateAlertHandle accepts.
     */
    private static final int vendorIds[] = {0, 11, 253, 641, 1602, 2001, 1347, 258, 2385, 2435, 674,
            18334, 1552, 367, 236, 2136, 1129};

    /**
     * Static, and refilled by every constructor. The same keys get the same values again, so
     * creating several handlers leaves the tables unchanged.
     *
     * Integer eoid to String name. Reads cast to these types, and updateAlertHandle accepts only
     * eoids present here.
     */
    private static HashMap<Integer, String> cache =
            new HashMap<Integer, String>();

    /**
     * Maps each handling code 0 to 4 to its label in handlingOptions. getAlertHandles prints this
     * map as a legend and uses it to name the handling value of each alert_map row.
     */
    private static HashMap<Integer, String> handlingNames =
            new HashMap<Integer, String>();

    /**
     * The position in this array is the level number, 0 to 4, used as the key in handlingNames.
     * Indexed by handling code; its length caps the codes updateAlertHandle accepts at 0 to 4.
     * Codes 3 and 4 have the same label.
     */
    private static String handlingOptions[] = {"IGNORE","RECORD","RECORD + MSG","DELAYED MSG","DELAYED MSG"};

    static final Logger log = LoggerFactory.getLogger(CommandHandler.class);
    /**
     * copyLogs joins the destination folder and the copied file name with this separator.
     */
    private static final String fileSeparator = System.getProperty("file.separator");
    /**
     * copyLogs takes its source directory from this value and looks there for installer log files.
     */
    private static final String tempDir = System.getProperty("java.io.tmpdir");


    /**
     * Replaces the instance's respondLevel and refills the static tables. Repeating the same puts
     * with the same keys and values leaves the maps as they were.
     */
    public CommandHandler(int debugLevel) {
        respondLevel = debugLevel;
        //populate the response level and vendor lookup tables
        for(int i=0; i<handlingOptions.length; i++)
            handlingNames.put(i, handlingOptions[i]);

        // The loop runs to vendorNames.length and reads vendorIds at the same index, so the two
        // arrays have to stay the same length.
        for(int i=0; i<vendorNames.length; i++)
            cache.put(vendorIds[i], vendorNames[i]);

    }

    /**
     * Runs one command from start to finish: works out the admin rights, maps the text to a
     * command word, runs the branch for that word, and delivers the collected reply in the finally
     * block.
     */
    public final void handleMessage(Message res, LicenceManager lm) {
        // The reply is built before the try block so that the finally block can finish it even
        // when the rest of the handling throws.
        String si = StringUtils.parseBareAddress(res.getFrom());
        PagedMessage lstr = new PagedMessage(si, LicenceManager.portalClient);
        try {
            // A message without a body throws a NullPointerException here. The outer catch then
            // logs it under "hasSystemStatusMessage" and appends an error line to the reply. ls is
            // the lower-cased copy used for matching, and ms keeps the original case for helpers
            // that need typed values.
            String ms = res.getBody().trim();
            String ls = ms.toLowerCase();
            String srt = null;
            String as = null;
            String adminEmail = null;
            // Holds the character code of a space. The "set mon" branch casts it to a char as the
            // monitor level, and it stays at this value when the level word after " to " is empty.
            int cr = 32; //for monitor changes
            boolean admin = false;
            CommandResult rsp = null;
            // take off user specific part
            imFrom = res.getFrom();
            String username = si;
            // Only a sender whose address has a local part (an '@' after position 0) is looked up
            // in tc_data. Otherwise username stays the full bare address and admin stays false.
            int ampPos = si.indexOf('@');
            if(ampPos > 0) {
                username = username.substring(0,username.indexOf('@'));
                // The local part of the address is matched against tc_id. An access value of
                // 'admin', in any case, grants admin rights for the rest of this message. A null
                // tc_access throws inside the try and is logged, which leaves admin false.
                try (PreparedStatement ps = lm.getConnection2().prepareStatement(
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
                    log.error("Failed checking tc_access for username "+username,e);
                }
                //Also, if we have a Portal re-direct of EKM4 command, check datadest
                if(!admin) {
                    // The sender is also admin when its bare address equals the bare address of
                    // x_im_datadest, compared ignoring case.
                    String ss = lm.getWebinfParam("x_im_datadest", null);
                    // The stored destination must contain '@' before its bare address is compared
                    // with the sender's.
                    if(ss!= null && ss.contains("@"))  {
                        if(si.equalsIgnoreCase(StringUtils.parseBareAddress(ss))) {
                            admin = true;
                            // This is from a Portal, but may be a command response rather than an actual web portal command
                            // look for 'IMIL:' in the subject line
                            String ts = res.getSubject();
                            log.trace("Message received from Portal with subject {}", ts);
                            if(ts != null && ts.startsWith("IMIL:"))
                            	lstr.setSource(ts);
                        }
                    }
                }
            }
            // EWS messages are handled separately
            if(ms.startsWith("=EWS")) {
            	handleEwsRequest(res, lm, lstr);
            	return;
            }
            //commands are matched on lower case prefixes, so get commands are not case sensitive
            if(ls.startsWith("alert")) {
                srt = "getalerts";
            } else if(ls.startsWith("monitor")) {
                srt = "getmonitor";
            } else if(ls.startsWith("cons") || ls.startsWith("toner") ||
                    ls.startsWith("level")) {
                srt = "getconsumables";
            } else if(ls.startsWith("status")) {
                srt = "getstatus";
            } else if (ls.startsWith("hello "+LicenceManager.contractNumber.toLowerCase())) {
                srt = "getsettings"; // hello command
            } else if( ls.startsWith("count") ||ls.startsWith("page")) {
                srt = "getcounts";
            } else if(admin && ls.startsWith("restart service ")) {
                //restart needs 'restart service ...', not just 'restart'
                srt = "restart";
            } else if(admin && ls.startsWith("restart discovery ")) {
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
                    // In "get value of snmp_timeout" the word "value" is removed and then the
                    // optional "of", which leaves "snmp_timeout" as the key.
                    srt = "getfieldvalue";
                    as = as.substring(5).trim(); //to leave field name
                    //take off of to allow 'get value of value'
                    if(as.startsWith("of")) {
                        as = as.substring(2).trim();
                    }
                } else {
                    lstr.append(LicenceManager.contractNumber+": unknown 'get' command.");
                    return;
                }
            } else if(ls.startsWith("list")) {
                //differentiate abbreviations and words
                as = ls;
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
                srt = "add";
                as = ls.substring(3).trim();
                if(!admin) {
                    lstr.append("Authentication failure: "+LicenceManager.contractNumber+
                            " must be contacted by an Admin level user to add objects to the database.");
                    return;
                }
            } else if(ls.startsWith("update")) {
                srt = "update";
                as = ls.substring(6).trim();
                if(!admin) {
                    lstr.append("Authentication failure: "+LicenceManager.contractNumber+
                            " must be contacted by an Admin level user to update database objects.");
                    return;
                }
            } else if(ls.startsWith("delete")) {
                srt = "delete";
                as = ls.substring(6).trim();
                if(!admin) {
                    lstr.append("Authentication failure: "+LicenceManager.contractNumber+
                            " must be contacted by an Admin level user to delete database objects.");
                    return;
                }
            } else if(ls.startsWith("set")) {
                srt = "set";
                as = ls.substring(3).trim();
                if(!admin) {
                    lstr.append("Authentication failure: "+LicenceManager.contractNumber+
                            " must be contacted by an Admin level user to set database entities.");
                    return;
                }
            } else if(ls.startsWith("dump threads") || ls.startsWith("dump stack")) {
                srt = "threads";
            } else if (ls.startsWith("dump env")) {
                srt = "showenv";
                if(!admin) {
                    lstr.append("Authentication failure: "+LicenceManager.contractNumber+
                            " must be contacted by an Admin level user to obtain environment info.");
                    return;
                }
            } else if (ls.startsWith("dump")) {
                // Any other text starting "dump" lists the stored parameters. Here as keeps
                // whatever follows the word.
                srt = "dump_params";
                as = ls.substring(4).trim();
            } else if (ls.startsWith("resend")) {
                // resend has no admin gate. reset, tested next, requires admin before it is
                // dispatched.
                srt = "resend";
                as = ls.substring(6).trim();
            } else if (ls.startsWith("reset")) {
                if(admin) {
                    srt = "reset";
                    as = ls.substring(5).trim();
                } else {
                    lstr.append("Authentication failure: "+LicenceManager.contractNumber+
                            " must be contacted by an Admin level user to clear device data.");
                    return;
                }
            } else if (ls.startsWith("doupdatecheck") || ls.startsWith("dobetaupdatecheck")) {
                //only an admin level user may force an update check
                if(admin) {
                    // Both update-check words are admin-only. The beta channel is chosen when the
                    // text contains "beta", which "dobetaupdatecheck" does.
                    if(ls.contains("beta")) srt = "doBetaUpdateCheck";
                    else srt = "doupdatecheck";
                } else {
                    lstr.append("Authentication failure: "+LicenceManager.contractNumber+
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
            // This is a guard: each branch above either sets srt or returns, so a null or empty
            // srt only ends the handling without a reply line.
            if(srt==null || srt.length()<=0 ) return;

            switch(srt) {
            case "zebra":
                handleZebraCommand(lm, ms, lstr);
                break;
            case "ews_pagelog":
                // The log path is relative to the process working directory. The line count comes
                // from a "using N" clause in as, if one is given.
                readLogTail(as, new File("log/ews-local-proxy.log"), lstr);
                break;
            case "ews_resource":
                probeWebService(lm, ms, lstr);
                break;
            case "ews_open_usage":
                fetchOpenUsage(lm, ms, lstr);
                break;
            case "copyi4jlogs":
                copyLogs(lstr);
                break;
            case "showenv":
                dumpEnvironment(lstr);
                break;
            // "get mac" and "get ip/host/root" share one reply: the local host name, the address
            // from LicenceManager, and the licence code when getAccountCode reports success.
            case "mac":
            case "getaddrs":
                try {
                    lstr.append(LicenceManager.contractNumber).appendLine(" finding addresses:");
                    lstr.appendLine("Host name = "+InetAddress.getLocalHost().getHostName());
                    lstr.appendLine("Address = "+LicenceManager.getLocalHostAddress());
                    rsp = LicenceManager.getAccountCode();
                    if (rsp.success)
                        lstr.appendLine("Licence code="+rsp.message);
                } catch (Exception e) {
                    log.error(ls,e);
                }
                break;
            case "hp_widescan":
                hpSwsXml(lm, ms, lstr);
                break;
            case "restart_proxy":
                // The admin test repeats the one made when the word was mapped. The restart is
                // also refused when the EWS proxy component is not active.
                if (admin && LicenceManager.isEwsProxyActive()) {
                    lstr.send(LicenceManager.contractNumber+" will attempt to restart the EWS Connector");
                    restartEwsConnector(lstr);
                } else {
                    lstr.append(LicenceManager.contractNumber+" command unavailable");
                }
                break;
            case "ewsstat":
                testSnmp(lm, ms, lstr);
                break;
            case "queuejamcupgrade":
                // Upgrading needs admin rights, Windows and an enabled JAMC. The two JAMC query
                // commands below need Windows and JAMC but not admin rights.
                if (admin && OperatingSystem.isWindows() && JamcSetup.isJamcEnabled()) {
                    requestJamcUpgrade(lm, ms, lstr);
                } else {
                    lstr.append(LicenceManager.contractNumber+" command unavailable");
                }
                break;
            case "jamcrespconfig":
                if (OperatingSystem.isWindows() && JamcSetup.isJamcEnabled()) {
                    invokeJamcApi(lm, ms, lstr);
                } else {
                    lstr.append(LicenceManager.contractNumber+" command unavailable");
                }
                break;
            case "jamcdevconfig":
                if (OperatingSystem.isWindows() && JamcSetup.isJamcEnabled()) {
                    fetchDeviceConfig(lm, ms, lstr);
                } else {
                    lstr.append(LicenceManager.contractNumber+" command unavailable");
                }
                break;
            case "restartjamc":
                if (admin && OperatingSystem.isWindows() && JamcSetup.isJamcEnabled()) {
                    lstr.send(LicenceManager.contractNumber+" will attempt to restart the HP JAMC service");
                    restartJamcService(lstr);
                } else {
                    lstr.append(LicenceManager.contractNumber+" command unavailable");
                }
                break;
            case "list logfile":
                readLogTail(as, new File("log/i2emfw.log"), lstr);
                break;
            case "list jamclogfile":
                if (OperatingSystem.isWindows() && JamcSetup.isJamcEnabled()) {
                    // The JAMC trace log is found under the Windows directory named by the windir
                    // environment variable. Without that variable the reply explains that the path
                    // cannot be worked out.
                    String windir = System.getenv("windir");
                    if (windir != null) {
                        readLogTail(as, new File(windir
                                + "\\ServiceProfiles\\NetworkService\\AppData\\Local\\HP\\JAMC\\tracing\\HP.JAMC.Service.log"),
                                lstr);
                    } else {
                        lstr.append(LicenceManager.contractNumber+" unable to determine Windows install path");
                    }
                } else {
                    lstr.append(LicenceManager.contractNumber+" command unavailable");
                }
                break;
            case"jamcstatus": {
                    // true asks jamcStatus for a live connection check. The status report further
                    // down passes false and uses the cached connection text.
                    lstr.append(jamcStatus(lm, true));
                }
                break;
            // Builds one report covering software versions, uptime, JVM and host resources,
            // licence, monitoring settings, XMPP/portal state and device counts. Each sub-query
            // that can fail has its own catch, so one failure drops only its section.
            case "getstatus": {
                    // do status reply
                    lstr.append(LicenceManager.contractNumber+" is running with version "+DatabaseUpgrader.getCurrentVersion()+
                            " at "+LicenceManager.currentLocalTimestamp());
                    String vs = getInstallerVersion();
                    // getInstallerVersion returns "" when not running under the installer
                    // launcher, and then the line is left out.
                    if(!vs.isEmpty()) {
                        lstr.append("\nInstaller version ").append(vs);
                    }
                    lstr.append("\nLast reboot at ").
                        append(LicenceManager.formatMillis(SimpleStartup.getStartTime()));
                    lstr.append(", ").append(LicenceManager.formatDaysHoursMinutes(SimpleStartup.getUptime()))
                        .append(" ago");
                    lstr.append(".\nJVM is ").append(System.getProperty("java.vm.name"));
                    lstr.append(", version ").append(System.getProperty("java.version"));
                    lstr.append(", OS ").append(System.getProperty("os.name")+
                                        " "+System.getProperty("os.arch"));
                    // Used heap is totalMemory minus freeMemory. Dividing by 1048576 gives MB, so
                    // 52428800 bytes prints as "50.0"; the maximum heap is formatted the same way.
                    lstr.append(".\nMem "+
                                        String.format("%.1f", (double)(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1048576.0));
                    lstr.append("/"+String.format("%.1f", (double)(Runtime.getRuntime().maxMemory())/1048576.0)+" MB, threads "+ManagementFactory.getThreadMXBean().getThreadCount());
                    try {
                        // CPU and physical-memory figures need the com.sun extension of the OS
                        // MXBean. The loads are fractions, so a process load of 0.123 prints as
                        // "12%".
                        if(ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
                            OperatingSystemMXBean os = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
                            lstr.append(", CPU usage ").append(String.format("%.0f%%, host %.0f%%",
                                                os.getProcessCpuLoad()*100.0,
                                                os.getSystemCpuLoad()*100.0));
                            lstr.append(".\nHost mem ").append(XmlUtil.formatBytes(os.getFreePhysicalMemorySize())).
                            append(" free of ").append(XmlUtil.formatBytes(os.getTotalPhysicalMemorySize()));
                        }
                    } catch (Exception e) {}
                    try {
                        // Disk figures are taken for the partition that holds
                        // LicenceManager.homeDir.
                        File f = new File(LicenceManager.homeDir);
                        lstr.append(".\nHost disk ").append(XmlUtil.formatBytes(f.getUsableSpace())).
                        append(" free of ").append(XmlUtil.formatBytes(f.getTotalSpace()));
                    } catch (Exception e) {}
                    lstr.append(".\nLicence: "+LicenceManager.getLicenceType()+", "+LicenceManager.getDeviceLimit()+" devs, expires "+
                            LicenceManager.getLicenceExpiry());
                    lstr.append("\nMonitoring hours: "+
                            lm.getWebinfParam("device_monitor_start",null)+" - "+
                            lm.getWebinfParam("device_monitor_stop",null)+".");
                    lstr.append("\nBase SNMP timeouts: "+
                            lm.getWebinfParam("snmp_timeout",null));
                    lstr.append("\nSNMP average retries = "+
                            lm.getWebinfParam("average_retries",null));
                    // Shows the timeout values the SNMP layer currently uses. The "Base" line
                    // above shows the stored snmp_timeout text, which may be different.
                    lstr.append("\nActive SNMP timeouts: "+
                            Arrays.toString(SnmpSession.timeouts));
                    // display message queuing status
                    try {
                        lstr.append("\n\nXMPP settings\n"+
                                LicenceManager.portalClient.getStatusText());
                        ResultSet rs = null;
                        // The roster row is found by matching the data destination with LIKE. A
                        // status beginning with 'Y' or 'y' is reported as available; any other
                        // non-null status as not available.
                        if(LicenceManager.portalClient.getDataDestination() != null && (rs = lm.getStatement().executeQuery("SELECT status FROM roster_status WHERE contract_number LIKE '"+
                                LicenceManager.portalClient.getDataDestination()+"'")).next()) {
                            String sr = rs.getString(1);
                            if(sr != null) {
                                lstr.append("Portal "+LicenceManager.portalClient.getDataDestination()+
                                        (sr.toUpperCase().charAt(0)=='Y'?
                                                " is available.\n":" is not available.\n"));
                            }
                        }
                        // A negative stored value means the portal has answered. Zero or a
                        // positive number is printed as the count of attempts so far.
                        int cnt = lm.getWebinfInt("portal_response_attempts", 0);
                        if(cnt<0) {
                            lstr.append("Portal has responded successfully.\n");
                        } else {
                            lstr.append("Portal response attempts "+cnt+"\n");
                        }
                        //find out status of any portal re-sync
                        if(MonitorUtils.isResyncEnabled(lm)) {
                            // getSyncSupported is tri-state: null means the check has not been
                            // answered yet, FALSE means the portal does not support re-sync, and
                            // TRUE leads on to the completion test.
                            Boolean lb = XmppReceiver.getSyncSupported();
                            if(lb==null) {
                                lstr.appendLine("Waiting for check response from Portal.");
                            } else if(lb == Boolean.FALSE) {
                                lstr.appendLine("Portal does not support re-sync.");
                            } else if (MonitorUtils.isResyncComplete(lm)) {
                                lstr.appendLine("Portal re-sync has completed.");
                            } else {
                                lstr.appendLine("Waiting for re-sync response from Portal.");
                            }
                        }
                        // sandf holds the queued outbound messages, and its row count is reported
                        // as the queue length.
                        rs = lm.getStatement().executeQuery("SELECT count(*) from sandf");
                        while(rs.next()) {
                            lstr.append("Queued message count = "+rs.getInt(1)+"\n");
                        }
                    } catch (Exception e) {
                        lstr.append("\nError checking portal status.");
                    }
                    //check number of monitored devices
                    try {
                        lstr.appendLine("\nMonitor activity");
                        int cnt = 0;
                        ResultSet rs = lm.getStatement().executeQuery(
                                "SELECT count(*) FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'Y'");
                        // The three counts split monitor_list by monitor_level and contactable.
                        // Excluded devices (level 'X') are only reported when there is at least
                        // one.
                        if (rs.next()) {
                            cnt = rs.getInt(1);
                            lstr.appendLine("Contactable devices: "+cnt);
                        }
                        rs = lm.getStatement().executeQuery(
                                "SELECT count(*) FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'N'");
                        if (rs.next()) {
                            cnt = rs.getInt(1);
                            lstr.appendLine("Non-contactable devices: "+cnt);
                        }
                        rs = lm.getStatement().executeQuery(
                                "SELECT count(*) FROM monitor_list WHERE monitor_level = 'X'");
                        if (rs.next() && (cnt = rs.getInt(1)) > 0) {
                            lstr.appendLine("Excluded devices: "+cnt);
                        }
                    } catch (Exception e) {
                        lstr.appendLine("Error checking monitored devices.");
                    }
                    if(JamcSetup.isJamcEnabled()) {
                        // check the JAMC service if it is enabled
                        lstr.appendLine(jamcStatus(lm, false));
                    }
                    if (LicenceManager.isEwsProxyActive()) {
                        lstr.appendLine("EWS connector component is installed.");
                    }
                } // end getstatus
                break;
            case "getactuals": {
                    // as looks like "values using ...". The text after "values" must begin with
                    // "using", and what follows that word is handed to parseListCommand.
                    String dpname = as.substring(as.indexOf("values")+6).trim();
                    lstr.append(LicenceManager.contractNumber);
                    if(dpname.startsWith("using")) {
                        lstr.append(" is looking for field values.\n");
                        lstr.append(parseListCommand(dpname.substring(dpname.indexOf("using")+5).trim(), lm));
                    } else {
                        lstr.append(" did not understand the message. 'values' needs a 'using' clause.");
                    }
                }
                break;
            case "getmonitor": {
                    lstr.append(LicenceManager.contractNumber);
                    // The non-contactable count decides the wording. Only when it is above zero is
                    // the one-hour query run to say how many have been unreachable for longer.
                    ResultSet rs = lm.getStatement().executeQuery(
                            "SELECT count(*) FROM monitor_list WHERE monitor_level <> 'X' AND contactable = 'N'");
                    int noc = 0;
                    if (rs.next() && (noc = rs.getInt(1)) > 0)
                        lstr.append(" found " + noc + " devices busy/unavailable at last request ");
                    if (noc > 0) {
                        try {
                            rs = lm.getStatement().executeQuery(
                                    "SELECT count(*) FROM alerts c LEFT JOIN (monitor_list a LEFT JOIN device_list b ON a.internal_id = b.internal_id) ON c.internal_id = a.internal_id WHERE c.ekm4_code<=-5 AND c.epoch < '"
                                            + LicenceManager.formatMillis(System.currentTimeMillis()-3600000L) + "' AND a.contactable='N'");
                            if (rs.next() && rs.getInt(1) > 0)
                                lstr.append("of which " + rs.getInt(1)
                                        + " have been unavailable for over 1 hour.\n");
                        } catch (Exception e) {
                            log.error(ls, e);
                        }
                    } else
                        lstr.append(" found NO busy/unavailable devices.\n");
                    rs = lm.getStatement().executeQuery(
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
                    lstr.append(LicenceManager.contractNumber);
                    ResultSet rs = lm.getStatement().executeQuery("SELECT count(*) FROM toner_monitor WHERE is_archived='N'");
                    if (rs.next() && (noc = rs.getInt(1)) > 0)
                        lstr.append(" found " + noc + " consumable(s) being currently monitored.\n");
                    else {
                        lstr.append(" found that there are NO consumables currently being monitored.\n");
                    }
                    if (noc > 0) {
                        int actionLevel = 1;
                        // A stored toner_action_level of 0 or less falls back to 10; a missing one
                        // defaults to 15.
                        if ((actionLevel = lm.getWebinfInt("toner_action_level", 15)) <= 0)
                            actionLevel = 10;
                        // The test is integer arithmetic. With toner_max 2000, toner_current 250
                        // and actionLevel 15, 25000 <= 30000, so that consumable (12.5%) is
                        // counted.
                        rs = lm.getStatement().executeQuery(
                                "SELECT count(*) FROM toner_monitor WHERE toner_max>0 AND toner_current>=0"+
                                            " AND (toner_current*100)<=(toner_max*"+actionLevel+") AND"+
                            									" is_archived='N'");
                        if (rs.next() && rs.getInt(1) > 0) {
                            lstr.append(" and found " + rs.getInt(1) + " consumable(s) with levels "
                                            + actionLevel + "% or below.");
                        } else
                            lstr.append(" of which none are at 10% or below.");
                    }
                } // end getconsumables
                break;
            case "getcounts": {
                    lstr.append(LicenceManager.contractNumber);
                    ResultSet rs = lm.getStatement().executeQuery(
                            "SELECT count(*) FROM current_counts WHERE count_type=1");
                    int dd = 0;
                    if (rs.next() && (dd = rs.getInt(1)) > 0) {
                        lstr.append(" found " + dd + " devices being currently monitored with lifetime page counts.\n");
                        rs = lm.getStatement().executeQuery("SELECT max(last_update) FROM current_counts");
                        if (rs.next()) {
                            // The max last_update is only read after at least one lifetime count
                            // exists. The age is passed to formatDuration in seconds, so 125000 ms
                            // prints as "2 minutes and 5 seconds".
                            long elapsed = System.currentTimeMillis() - rs.getTimestamp(1).getTime();
                            lstr.append(" The last count was taken " + formatDuration(elapsed / 1000L)+
                                            " ago.\n");
                        }
                    } else
                        lstr.append(" found that there are NO devices currently with lifetime page counts.");
                } // end getcounts
                break;
            case "getalerts": {
                    lstr.append(LicenceManager.contractNumber);
                    int noc = 0;
                    ResultSet rs;
                    try {
                        // With an empty alerts table, max(epoch) is null and
                        // getTimestamp(1).getTime() throws. The empty catch then leaves the
                        // most-recent sentence out.
                        rs = lm.getStatement().executeQuery("SELECT max(epoch) FROM alerts");
                        if (rs.next()) {
                            long ml = rs.getTimestamp(1).getTime();
                            String ts = LicenceManager.formatTimestamp(rs.getTimestamp(1));
                            lstr.append(" reported most recent alert at " + ts);
                            ml = System.currentTimeMillis() - ml;
                            ml = ml / 1000; // in seconds
                            lstr.append(" which is " + formatDuration(ml) + " ago, and ");
                        }
                    } catch (Exception e) {
                    }
                    // noc builds up across both queries. If a level 3/4 count was printed, the
                    // level 5 count is appended with "and"; otherwise the level 5 count starts its
                    // own sentence.
                    rs = lm.getStatement().executeQuery("SELECT count(*) FROM alerts WHERE criticality = 3 OR criticality = 4");
                    if (rs.next() && rs.getInt(1) > 0) {
                        noc += rs.getInt(1);
                        lstr.append(" found " + noc + " alert(s) of level 3 or 4 ");
                    }
                    rs = lm.getStatement().executeQuery("SELECT count(*) FROM alerts WHERE criticality = 5");
                    if (rs.next() && rs.getInt(1) > 0) {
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
                        lstr.send(LicenceManager.contractNumber+" will now attempt to restart its service.");
                        // The restart request is written to the monitor log with module code SU
                        // and the full sender address before restartDca is tried.
                        lm.logMessage("SU","Restart requested by IMIL user "+imFrom);
                        if(!MonitorUtils.restartDca(lm))
                            lstr.append(LicenceManager.contractNumber+" failed to restart service.");
                    } else
                        lstr.append("Authentication failure: "+LicenceManager.contractNumber+
                                    " must be contacted by an Admin level user to request restart.");
                } // end restart
                break;
            case "getsettings": {
                    // getStatusReply builds the whole "hello" greeting, including the time since
                    // the last monitor update.
                    lstr.append(getStatusReply(res, lm));
                } // end getsettings
                break;
            case "threads": {
                    listThreads(ms, lstr);
                } // end threads
                break;
            case "getdsrange": {
                    // The discovery commands need both a running discovery task object and licence
                    // feature 'D'; otherwise the reply says discovery is not allowed.
                    if (MonitorUtils.discoveryTask != null && LicenceManager.hasFeature('D')) {
                        try {
                            int total = 0;
                            // Each schedule adds 1 + end - start third-octet values, so a schedule
                            // from 1 to 254 adds 254. Only schedules not of type 'N', or marked
                            // running, are counted.
                            ResultSet rs = lm.getStatement().executeQuery(
                                    "SELECT SUM(1+end_octet_3-start_octet_3) FROM dschedule "
                                                + "WHERE (schedule_type<>'N' OR running='Y')");
                            if(rs.next())
                                total = rs.getInt(1);
                            lstr.append(LicenceManager.contractNumber + " Total IPs to scan in scheduled Discoveries: "+total);
                        } catch (Exception e) {
                            lstr.append(LicenceManager.contractNumber +  "was unable to read the Discovery range because "+e.toString()+".");
                        }
                    } else {
                        lstr.append(LicenceManager.contractNumber + " - discovery not allowed on this server\n.");
                        // no Discovery allowed on this server
                    }
                } // end getdsrange
                break;
            case "getlastds": {
                    if (MonitorUtils.discoveryTask != null && LicenceManager.hasFeature('D')) {
                        lstr.append(LicenceManager.contractNumber+"");
                        try {
                            if(MonitorUtils.discoveryTask != null && MonitorUtils.discoveryTask.isRunning()) {
                                lstr.append(" has a running Discovery supervisor.\n");
                            } else
                                lstr.append(" has a stopped Discovery supervisor.\n");
                            if(MonitorUtils.discoveryTask != null && MonitorUtils.discoveryTask.getRangeName()!=null)
                                lstr.append("Current Discovery is " + MonitorUtils.discoveryTask.getCurrentRowId()+","+MonitorUtils.discoveryTask.getRangeName()+".\n");
                            lstr.append("Discovery supervisor last updated " + formatDuration(MonitorUtils.discoveryTask.getIdleSeconds())
                            + " ago.\n");
                            // A null current address means discovery has finished or is idle. Text
                            // starting with "No" is already a message and is passed through
                            // unchanged.
                            String ic = MonitorUtils.discoveryTask.getCurrentIp();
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
                        lstr.append(LicenceManager.contractNumber + " does not have a Discovery supervisor.");
                    }
                } // end getlastds
                break;
            case "getlastlogs": {
                    lstr.append(LicenceManager.contractNumber);
                    ResultSet rs;
                    // Only text with "email" after position 0 mails the logs; any other text lists
                    // recent log rows in the reply. In both forms a "using" clause is needed to
                    // pass arguments.
                    if (as.indexOf("email") > 0) {
                        try {
                            int cnt = 0;
                            int tval = 1;
                            rs = lm.getStatement().executeQuery("SELECT max(row_id) FROM mon_log");
                            if (rs.next())
                                cnt = rs.getInt(1);
                            if (cnt > 0) {
                                if (as.indexOf("using") > 0) {
                                    String mns = as.substring(as.indexOf("using") + 5).trim();
                                    if (mns.indexOf(",") > 0) {
                                        String[] cms = mns.split("[,]");
                                        String module = null;
                                        String email = null;
                                        if (cms[0] != null) {
                                            try {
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
                                            // When no address is given, the tc_email in tc_data
                                            // for the sender's local part is used. A stored value
                                            // without '@' is dropped, so emailLogs then receives
                                            // null.
                                            if(email==null) {
                                                try (PreparedStatement ps = lm.getConnection2().prepareStatement(
                                                        "SELECT tc_email FROM tc_data WHERE tc_id = ?")) {
                                                    ps.setString(1, username);
                                                    if((rs = ps.executeQuery()).next()) {
                                                        email = rs.getString(1);
                                                        if(email.indexOf('@')<0) {
                                                            email = null;
                                                        }
                                                    }
                                                }
                                            }
                                        } catch(Exception e) {
                                            log.error("Failed to lookup email for "+username,e);
                                        }
                                        // The reply reports the address and day count that were
                                        // asked for, but success depends only on what sendLogMail
                                        // returns.
                                        if (MonitorUtils.sendLogMail(module, tval, lm, email)) {
                                            lstr.append( " sent message using logs to "+email+" for previous "+tval+" days.");
                                        } else {
                                            lstr.append( " was unable to send message, please request last log of type MU for information.");
                                        }
                                    } else {
                                        try {
                                            // Without a comma the "using" text is read only as a
                                            // day count, and the mail goes to the default
                                            // destination (a null address and module).
                                            tval = Integer.parseInt(mns);
                                        } catch (Exception e) {
                                        }
                                        if (MonitorUtils.sendLogMail(null, tval, lm, null)) {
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
                            // When listing, tval is the maximum number of rows to print and
                            // defaults to 50.
                            int tval = 50;
                            rs = lm.getStatement().executeQuery("SELECT max(row_id) FROM mon_log");
                            if (rs.next())
                                cnt = rs.getInt(1);
                            String module = "";
                            if (cnt > 0) {
                                if (as.indexOf("using") > 0) {
                                    String mns = as.substring(as.indexOf("using") + 5).trim();
                                    if (mns.indexOf(",") > 0) {
                                        try {
                                            // "using snmp,20" lists up to 20 rows whose mod_name
                                            // starts with "SNMP", newest first.
                                            tval = Integer.parseInt(mns.substring(mns.indexOf(",") + 1).trim());
                                            module = mns.substring(0, mns.indexOf(",")).trim().toUpperCase();
                                            PreparedStatement ps = lm.getConnection2().prepareStatement(
                                                    "SELECT * FROM mon_log WHERE mod_name LIKE ? ORDER BY row_id DESC");
                                            ps.setString(1, module + "%");
                                            rs = ps.executeQuery();
                                        } catch (Exception e) {
                                            lstr.append( " was not able to interpret your request after 'using'.");
                                        }
                                    } else {
                                        try {
                                            // "using 20" with a maximum row_id of 130 selects rows
                                            // above 110, newest first. lrc is clamped at 0 when
                                            // fewer rows exist.
                                            tval = Integer.parseInt(mns);
                                            int lrc = cnt - tval;
                                            if (lrc < 0)
                                                lrc = 0;
                                            rs = lm.getStatement().executeQuery(
                                                    "SELECT * FROM mon_log WHERE row_id > " + lrc
                                                            + " ORDER BY row_id DESC");
                                        } catch (Exception e) {
                                            // Text after "using" that is not a number is treated
                                            // as a module prefix, and tval stays at 50.
                                            PreparedStatement ps = lm.getConnection2().prepareStatement(
                                                    "SELECT * FROM mon_log WHERE  mod_name LIKE ? ORDER BY row_id DESC");
                                            ps.setString(1, mns.toUpperCase() + "%");
                                            rs = ps.executeQuery();
                                        }
                                    }
                                } else {
                                    int lrc = cnt - 50;
                                    if (lrc < 0)
                                        lrc = 0;
                                    rs = lm.getStatement()
                                            .executeQuery(
                                                    "SELECT * FROM mon_log WHERE row_id >" + lrc
                                                            + " ORDER BY row_id DESC");
                                }
                                // The do-while prints the first row and then stops once --tval
                                // reaches 0. With tval 3, it prints at most three rows.
                                if (rs.next()) {
                                    lstr.appendLine(" has the following most recent events in the monitor log:");
                                    lstr.setTitle("monitor log for " + LicenceManager.contractNumber);
                                    do {
                                        String ds = null;
                                        // Column 4 is the event time; rows without one print as
                                        // "Undated". The line shows row id, time and columns 2 and
                                        // 3, separated by semicolons.
                                        if (rs.getTimestamp(4) == null)
                                            ds = "Undated";
                                        else
                                            ds = LicenceManager.formatTimestamp(rs.getTimestamp(4));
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
                    lstr.append(getConfigValue(as, lm, admin));
                } // end getfieldvalue
                break;
            case "getlist": {
                    // ss is the text after "list", with a leading "of" removed, so "list of
                    // levels" and "list levels" are read the same way.
                    String ss = as.substring(as.indexOf("list")+4).trim();
                    //remove of ?
                    if(ss.startsWith("of")) {
                        ss = ss.substring(2).trim();
                    }
                    // what is being listed?
                    if(ss.startsWith("levels")) {
                        lstr.append(LicenceManager.contractNumber);
                        // getEmailAddress takes the address written after "email", or else the
                        // tc_email stored for the sender. A null address is passed on to the mail
                        // routine.
                        if(ss.indexOf("email")>0) {
                            try {
                                if (MonitorUtils.sendLevelMail(lm, getEmailAddress(ss, username, lm))) {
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
                                lstr.append(getLevels(ss, lm));
                            } else {
                                lstr.append(" did not understand the message. 'levels' needs a 'using' clause.");
                            }
                        }
                    } else if(ss.startsWith("summary")) {
                        lstr.append(LicenceManager.contractNumber);
                        if (ss.indexOf("using") > 0) {
                            ss = ss.substring(ss.indexOf("using")+5).trim();
                            if(ss.length()>0) {
                                lstr.append(" is looking for summary data for "+ss+"\n");
                                lstr.append(getSummary(ss, lm));
                            } else {
                                lstr.append(" did not understand the message. 'summary' needs a 'using' clause.");
                            }
                        }
                    } else if(ss.startsWith("counts")) {
                        if(ss.indexOf("email")>0) {
                            lstr.append(LicenceManager.contractNumber);
                            try {
                                if (MonitorUtils.sendCountMail(lm, getEmailAddress(ss, username, lm))) {
                                    lstr.append(" sent summary current count message.");
                                } else {
                                    lstr.append(" was unable to send message, please request last log of type MU for information.");
                                }
                            } catch (Exception ex) {
                                lstr.append(" is unable to read the counts because " + ex.toString() + ".");
                            }
                        } else {
                            // Without "email", the counts form lists one device's current counts.
                            // Its "using" clause takes the ID or serial.
                            listCounts(lm, ss, lstr, false); // false for non-detailed
                        }
                    } else if(ss.startsWith("all counts")||ss.startsWith("allcounts")) {
                        if(ss.indexOf("email")>0) {
                            lstr.append(LicenceManager.contractNumber);
                            try {
                                if (MonitorUtils.sendAllCountMail(lm, getEmailAddress(ss, username, lm))) {
                                    lstr.append(" sent detail current count message.");
                                } else {
                                    lstr.append(" was unable to send message, please request last log of type MU for information.");
                                }
                            } catch (Exception ex) {
                                lstr.append(" is unable to read the counts because " + ex.toString() + ".");
                            }
                        } else {
                            // "all counts" prints the current counts and then the raw counts for
                            // the same device. listCounts adds the contract number each time, so
                            // it appears twice.
                            listCounts(lm, ss, lstr, false); // false for non-detailed
                            lstr.appendLine("");
                            listCounts(lm, ss, lstr, true); // true for detailed
                        }
                    } else if (ss.startsWith("rawcounts") || ss.startsWith("raw counts")) {
                        listCounts(lm, ss, lstr, true); // Use raw
                    } else if (ss.startsWith("alerts")) {
                        lstr.append(LicenceManager.contractNumber);
                        if(ss.indexOf("email")>0) {
                            try {
                                if (MonitorUtils.sendAlertMail(lm, getEmailAddress(ss, username, lm))) {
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
                                lstr.append(listAlerts(ss, lm));
                            } else {
                                lstr.append(" did not understand the message. Require a 'using' clause.");
                            }
                        } else {
                            // With neither "email" nor "using", the reply shows the highest
                            // criticality per device instead of the individual alerts.
                            lstr.append(alertSeverities(lm));
                        }
                    } else if (ss.startsWith("disc")) {
                        // The discovery schedule list is shown even when discovery is not enabled.
                        // Adding or changing schedules is gated below.
                        listDiscoveries(lm, lstr);
                    } else if (ss.startsWith("devi")) {
                        if(ss.indexOf("email")>0) {
                            try {
                                if (MonitorUtils.sendDeviceMail(lm, getEmailAddress(ss, username, lm))) {
                                    lstr.append(" sent device list message.");
                                } else {
                                    lstr.append(" was unable to send message, please examine program log files for error information");
                                }
                            } catch(Exception e) {
                                lstr.append(" is unable to read the devices because " + e.toString() + ".");
                            }
                        } else {
                            // The rest of ss, such as "devices 14" or "devices cred 2", goes to
                            // listDevices, which reads its own arguments.
                            listDevices(lm, ss, lstr);
                        }
                    } else if(ss.startsWith("looku")) {
                        if (MonitorUtils.discoveryTask != null && LicenceManager.hasFeature('D')) {
                            // do lookups
                            listLookups(lm, lstr);
                        } else {
                            lstr.append("Lookups are not enabled on this server.");
                            // no Discovery allowed on this server
                        }
                    } else if(ss.startsWith("ah")) {
                        lstr.append(getAlertHandles(lm));
                    } else if(ss.startsWith("user")) {
                        lstr.append(LicenceManager.contractNumber);
                        if(admin) {
                            lstr.append(getUsers(lm, true));
                        } else {
                            lstr.append(getUsers(lm, false));
                        }
                    } else if(ss.startsWith("cred")) {
                        // list credentials
                        listSnmpCredentials(lm, lstr);
                    } else if(ss.startsWith("loop")) {
                        // snmpMonitor is null until the monitor loops have started, so the reply
                        // says so instead of asking for its status.
                        if (MonitorUtils.snmpMonitor != null) {
                            lstr.append(LicenceManager.contractNumber)
                                .append(" ")
                                .append(MonitorUtils.snmpMonitor.status());
                        } else {
                            lstr.append(LicenceManager.contractNumber).append(" Monitor loops not yet started.");
                        }
                    } else {
                        lstr.append(LicenceManager.contractNumber+" did not understand the request.");
                    }
                } // end getlist
                break;
            case "add": {
                    if(as.startsWith("disc")) {
                        if (MonitorUtils.discoveryTask != null && LicenceManager.hasFeature('D')) {
                            rsp = addDiscovery(as, lm);
                        } else {
                            rsp = new CommandResult(false, ": discoveries not currently enabled on this server");
                        }
                    } else if(as.startsWith("user")) {
                        rsp = addUser(as, lm);
                    } else if(as.startsWith("looku")) {
                        if (MonitorUtils.discoveryTask != null && LicenceManager.hasFeature('D')) {
                            // add lookups
                            int si1 = as.indexOf(' ');
                            if(si1 > 5 ) {
                                String sas = as.substring(si1+1);
                                si1 = sas.indexOf(',');
                                if(si1 > 0) {
                                    rsp = addLookup(lm, sas.substring(0,si1),sas.substring(si1+1));
                                }
                            }
                            if(rsp == null) {
                                rsp = new CommandResult(false, ": format add lookup zone,hostname_or_ip");
                            }
                        } else {
                            rsp = new CommandResult(false, ": discoveries not enabled on this server");
                            // no Discovery allowed on this server
                        }
                    } else if(as.startsWith("cred")) {
                        // add credentials
                        rsp = addCred(ms, lm);
                    } else {
                    	rsp = new CommandResult(false, " did not recognise the option.");
                    }
                    lstr.append(LicenceManager.contractNumber).append(" ").append(rsp.message);
                } // end add
                break;
            case "update": {
                	// The result starts as "did not recognise option." and is replaced only by a
                	// matched sub-command. sit is the first space, so as.substring(sit+1) drops
                	// the sub-command word.
                	rsp = new CommandResult(false, "did not recognise option.");
                    int sit = as.indexOf(' ');
                    if(as.startsWith("disc")) {
                        if (MonitorUtils.discoveryTask != null && LicenceManager.hasFeature('D')) {
                            rsp = updateDiscovery(as.substring(sit+1).trim(), lm);
                        } else {
                            rsp = new CommandResult(false, ": discoveries not enabled on this server");
                            // no Discovery allowed on this server
                        }
                    } else if(as.startsWith("user")) {
                        // update user
                        rsp = updateUser(as.substring(sit+1).trim(), lm);
                    } else if(as.startsWith("ah")) {
                        rsp = updateAlertHandle(as.substring(sit+1).trim(), lm);
                    } else if(as.startsWith("device")) {
                        // The position found in the lower-cased ls is used to cut ms, so device
                        // values such as a community or host name keep their typed case.
                        rsp = updateDevice(ms.substring(ls.indexOf("device ")+7).trim(), lm);
                    } else if(as.startsWith("v3creds")) {
                        rsp = updateV3Creds(ms, lm);
                    } else if(as.startsWith("cred")) {
                        rsp = updateCred(ms, lm);
                    }
                    lstr.append(LicenceManager.contractNumber).append(" ").append(rsp.message);
                } // end update
                break;
            case "delete": {
                    // Each delete sub-command gets the text after the first space, for example
                    // "12" from "device 12".
                    int si1 = as.indexOf(' ');
                    if(as.startsWith("disc")) {
                        if (MonitorUtils.discoveryTask != null && LicenceManager.hasFeature('D')) {
                            rsp = deleteDiscovery(as.substring(si1+1).trim(), lm);
                        } else {
                            rsp = new CommandResult(false, ": discoveries not enabled on this server");
                            // no Discovery allowed on this server
                        }
                    } else if(as.startsWith("user")) {
                        rsp = deleteUser(as.substring(si1+1).trim(), lm);
                    } else if(as.startsWith("alerts")) {
                        rsp = deleteAlerts(lm);
                    } else if(as.startsWith("device")) {
                        rsp = deleteDevice(as.substring(si1+1).trim(), lm);
                    } else if(as.startsWith("ah")) {
                        rsp = deleteAlertHandle(as.substring(si1+1).trim(), lm);
                    } else if(as.startsWith("lookup")) {
                        if (MonitorUtils.discoveryTask != null && LicenceManager.hasFeature('D')) {
                            rsp = deleteLookup(as.substring(si1+1).trim(), lm);
                        } else {
                            rsp = new CommandResult(false, ": discoveries not enabled on this server");
                            // no Discovery allowed on this server
                        }
                    } else if(as.startsWith("cred")) {
                        // Delete credentials
                        rsp = deleteCred(ms, lm);
                    } else if(as.startsWith("value")) {
                        // "delete value of my_param" removes the webinf row named my_param. The
                        // name is lower case because it was cut from ls.
                        String vs = as.substring(5).trim();
                        if(vs.startsWith("of ")) {
                            vs = vs.substring(3).trim();
                        }
                        if(!vs.isEmpty()) {
                            try (PreparedStatement st = lm.getConnection2()
                                .prepareStatement("DELETE from webinf WHERE field_name=?")) {
                                st.setString(1, vs);
                                if(st.executeUpdate() > 0) {
                                    rsp = new CommandResult(true, "deleted parameter "+vs);
                                } else {
                                    rsp = new CommandResult(false, "parameter not found");
                                }
                            } catch(Exception e) {
                                rsp = new CommandResult(false, "error deleting parameter");
                            }
                        } else {
                            rsp = new CommandResult(false, "parameter name missing");
                        }
                    } else {
                        rsp = new CommandResult(false, "did not recognise option.");
                    }
                    lstr.append(LicenceManager.contractNumber).append(" ").append(rsp.message);
                } // end delete
                break;
            case "set": {
                    if(as.startsWith("x=")) {
                        // set xmpp debug
                        try {
                            // Only the last character is read. For "x=3" it is '3' (code 51),
                            // which gives level 3, is stored as xmpp_debug_level and becomes this
                            // handler's respondLevel. A last character that is not a digit changes
                            // nothing and adds no reply.
                            char ac = as.charAt(as.length()-1);
                            if(ac>=48 && ac<=57) {
                                lstr.append(LicenceManager.contractNumber+" changed the xmpp debug level from "+respondLevel);
                                respondLevel = ac - 48;
                                lm.setWebinfInt("xmpp_debug_level", respondLevel);
                                lstr.append(" to "+respondLevel+".");
                            }
                        } catch(Exception e){
                        }
                    } else if(as.startsWith("s=")) {
                        try {
                            // The SNMP level is parsed the same way as the XMPP level, but it is
                            // only stored as snmp_debug_level; the "from" value is read from the
                            // database.
                            char ac = as.charAt(as.length()-1);
                            if(ac>=48 && ac<=57) {
                                lstr.append(LicenceManager.contractNumber+" changed the snmp debug level from "+lm.getWebinfInt("snmp_debug_level", 1));
                                int i = ac - 48;
                                lm.setWebinfInt("snmp_debug_level", i);
                                lstr.append(" to "+i+".");
                            }
                        } catch(Exception e){
                        }
                    } else if(as.startsWith("adm")) {
                        try {
                            // "admin email to ..." keeps the address as typed, in lower case.
                            // "adm=..." passes it through sanitize first. Either way it must
                            // contain '@' after position 0 before it is stored as the admin
                            // parameter.
                            if(as.startsWith("admin email to ")) {
                                adminEmail = as.substring(15).trim();
                            } else if(as.startsWith("adm=")){
                                adminEmail = sanitize(as.substring(4));
                            }
                            if(adminEmail != null &&adminEmail.indexOf("@")>0) {
                                lstr.append(LicenceManager.contractNumber+" changed the admin email account from "+lm.getWebinfParam("admin",null));
                                lm.setWebinfParam("admin", adminEmail);
                                lstr.append(" to "+adminEmail+".");
                            }
                        } catch(Exception e){
                        }
                    } else if(as.startsWith("mon")) {
                        // change monitor for a device ID
                        try {
                            // Expected form is "mon ... to <level> for <id>". For "mon to x for
                            // 12", " to " is at 3 and "for" at 9, so the level word is "x" and the
                            // id is 12. The first " to " must come after position 2, and "for" must
                            // come after it.
                            int vi = as.indexOf(" to ");
                            int vii;
                            if((vii = as.indexOf("for"))> vi && vi > 2) {
                                String ic = as.substring(vi+3,vii-1).trim();
                                int vin = Integer.parseInt(as.substring(vii+3).trim());
                                if (ic != null && vin >=0) {
                                    if(ic.length()>0) {
                                        // The first character of the level word picks the value:
                                        // x, X, n or N gives 'X' (code 88), anything else gives
                                        // 'Y' (code 89). The device ID must parse as a number of 0
                                        // or more.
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
                                    // The same level is written to device_list.monitored and to
                                    // monitor_list.monitor_level. The success message depends on
                                    // the sum of rows changed in both tables.
                                    vii = lm.getStatement().executeUpdate("UPDATE device_list SET monitored = '"+
                                                (char)cr+"' WHERE internal_id ="+vin);
                                    vii += lm.getStatement().executeUpdate("UPDATE monitor_list SET monitor_level = '"+
                                    (char)cr+"' WHERE internal_id ="+vin);
                                    if(vii>0) {
                                        lstr.append(LicenceManager.contractNumber+" changed the monitoring level for device "+
                                                vin+" to "+(char)cr+".");
                                    } else {
                                        lstr.append(LicenceManager.contractNumber+" device "+vin+" not found.");
                                    }
                                }

                            }
                        } catch(Exception e){
                        }
                    } else if(as.startsWith("help")) {
                        try {
                            // The help address is stored as receiver. "help email to" is sanitized
                            // and "help=" is taken as typed; both need '@' after position 0.
                            if(as.startsWith("help email to ")) {
                                adminEmail = sanitize(as.substring(14).trim());
                            } else if(as.startsWith("help=")){
                                adminEmail = as.substring(5);
                            }
                            if(adminEmail!= null && adminEmail.indexOf("@")>0) {
                                lstr.append(LicenceManager.contractNumber+" changed the help email account from "+lm.getWebinfParam("receiver",null));
                                lm.setWebinfParam("receiver", adminEmail);
                                lstr.append(" to "+adminEmail+".");
                            }
                        } catch(Exception e){
                        }
                    } else if(as.endsWith("ewsproxycomponent enabled")) {
                    	// The enabled/disabled words are matched at the end of the text, so any
                    	// text that ends with them after "set" reaches this branch.
                    	if(admin) {
                    		updateEwsComponentPref(true, lstr);
                    	}
                    } else if(as.endsWith("ewsproxycomponent disabled")) {
                    	if (admin) {
                    		updateEwsComponentPref(false, lstr);
                    	}
                    } else if(as.startsWith("value")) {
                        //look for set value of
                        String vs = as.substring(5).trim();
                        if(vs.startsWith("of ")) {
                            vs = vs.substring(3).trim();
                        }
                        String vn = null, vv=null;
                        int sit = vs.indexOf("=");
                        if(sit>0) {
                            vn = vs.substring(0, sit).trim();
                            // The name comes from the lower-cased text, but the value is cut from
                            // ms after the first "=" (or the last " to "), so the value keeps the
                            // case it was typed in.
                            vv = ms.substring(ms.indexOf("=")+1).trim();
                        } else if((sit=vs.indexOf(" to "))>0) {
                            vn = vs.substring(0, sit).trim();
                            vv = ms.substring(ms.lastIndexOf(" to ")+4).trim();
                        }
                        if(vn==null || vn.length()==0 || vv ==null) {
                            lstr.append(LicenceManager.contractNumber+" does not recognise that as a valid option.");
                            return;
                        }
                        if(vn.equals("snmp_timeout")||vn.startsWith("snmpt")) {
                            // check that the format is correct
                            if (vv.matches("^[0-9]+(?:[,][0-9]+){0,5}$")) {
                                lstr.append(LicenceManager.contractNumber+" changed the snmp timeout(s) from "+lm.getWebinfParam("snmp_timeout", null));
                                // make sure stored
                                lm.setWebinfParam("snmp_timeout", vv);
                                lstr.append(" to '"+vv+"'.");
                            } else {
                                lstr.append(LicenceManager.contractNumber+" "+ "SNMP timeouts must be specified as between 1 and 6 comma-separated values defining successive retry response timeouts in milliseconds. e.g. '500,1000,2000,8000'");
                            }
                        } else if(vn.equals("device_monitor_start")||vn.startsWith("startm")) {
                            try {
                                // The time is parsed as a whole number, so "0730" is stored as
                                // 730. Values outside 0 to 2359, and non-numbers, go to the catch
                                // and report the range.
                                int ts = Integer.parseInt(vv);
                                if(ts>=0 && ts<=2359) {
                                    lstr.append(LicenceManager.contractNumber+" changed the monitor start time from "+
                                            lm.getWebinfParam("device_monitor_start", null));
                                    lm.setWebinfInt("device_monitor_start", ts);
                                    lstr.append(" to "+ts+".");
                                } else
                                    throw new Exception();
                            } catch(Exception e){
                                lstr.append(LicenceManager.contractNumber+" read that you requested '"+
                                        ls+"' but start times must be between 0 and 2359.");
                            }
                        } else if(vn.equals("device_monitor_stop")||vn.startsWith("stopm")) {
                            try {
                                int ts = Integer.parseInt(vv);
                                if(ts>=0 && ts<=2359) {
                                    lstr.append(LicenceManager.contractNumber+" changed the monitor stop time from "+
                                            lm.getWebinfParam("device_monitor_stop", null));
                                    lm.setWebinfInt("device_monitor_stop", ts);
                                    lstr.append(" to "+ts+".");
                                } else
                                    throw new Exception();
                            } catch(Exception e){
                                lstr.append(LicenceManager.contractNumber+" read that you requested '"+
                                        ls+"' but stop times must be between 0 and 2359.");
                            }
                        } else if(vn.equalsIgnoreCase("critical_days")||vn.startsWith("cday")) {
                            try {
                                // Seven day flags are built from the first seven typed characters:
                                // '-' or a space gives '-', anything else gives 'X'. Missing
                                // positions become 'X'. For example, "--" becomes "--XXXXX". The
                                // switch has only a default branch, so its body runs for each j.
                                StringBuilder days = new StringBuilder();
                                for(int j=0; j<7; j++) {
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
                                lstr.append(LicenceManager.contractNumber+" changed the monitoring days from "+
                                        lm.getWebinfParam("critical_days", null));
                                lm.setWebinfParam("critical_days", days.toString());
                                lstr.append(" to "+days.toString()+". "+
                                        "NOTE - days start with Monday. Omitted days are "+
                                    "set to X (monitored). "+
                                    "Marking a day with - or a space sets it to not monitored, "+
                                    "anything else is monitored.");
                            } catch(Exception e){
                                lstr.append(LicenceManager.contractNumber+" read that you requested '"+
                                        ls+"' but your format for days monitored was incorrect.");
                            }
                        } else if(vn.startsWith("host")||vn.startsWith("mailhost")) {
                            // The mail host must be at least three characters long and is stored
                            // as host.name.
                            if(vv.length()>2) {
                                lstr.append(LicenceManager.contractNumber+" changed the mail host setting from "+
                                        lm.getWebinfParam("host.name", null));
                                lm.setWebinfParam("host.name", vv);
                                lstr.append(" to '"+vv+"'.");
                            } else {
                                lstr.append(LicenceManager.contractNumber+" read that you requested '"+
                                        ls+"' but host name must be at least 3 characters.");
                            }
                        } else if(vn.startsWith("send")) {
                            // The sender address only needs an '@' after position 0 and is stored
                            // as sender.
                            if(vv.indexOf('@')>0) {
                                lstr.append(LicenceManager.contractNumber+" changed the mail send account setting from "+
                                        lm.getWebinfParam("sender", null));
                                lm.setWebinfParam("sender", vv);
                                lstr.append(" to '"+vv+"'.");
                            } else {
                                lstr.append(LicenceManager.contractNumber+" read that you requested '"+
                                        ls+"' but sender must be in a valid email format.");
                            }
                        } else if(vn.startsWith("consxmpp")) {
                            //reject semicolons or single quotes and require an @
                            try {
                                // The destination is rejected when it contains ';' anywhere, a
                                // quote after position 0, or no '@'. The throw leads to the "not a
                                // valid address" reply.
                                if(vv.indexOf(';')>= 0 || vv.indexOf('\'')>0 ||vv.indexOf('@')<0)
                                    throw new Exception();
                                lstr.append(LicenceManager.contractNumber+" changed the consumable xmpp destination from "+
                                        lm.getWebinfParam("im_consdest", null));
                                lm.setWebinfParam("im_consdest", vv);
                                lstr.append(" to "+vv);
                            } catch(Exception e){
                                lstr.append(LicenceManager.contractNumber+" read that you requested '"+
                                        ls+"' but that is not a valid address.");
                            }
                        } else if(vn.startsWith("alertxmpp")) {
                            //reject semicolons or single quotes and require an @
                            try {
                                if(vv.indexOf(';')>= 0 || vv.indexOf('\'')>0 ||vv.indexOf('@')<0)
                                    throw new Exception();
                                lstr.append(LicenceManager.contractNumber+" changed the alert xmpp destination from "+
                                        lm.getWebinfParam("im_alertdest", null));
                                lm.setWebinfParam("im_alertdest", vv);
                                lstr.append(" to "+vv);
                            } catch(Exception e){
                                lstr.append(LicenceManager.contractNumber+" read that you requested '"+
                                        ls+"' but that is not a valid address.");
                            }
                        } else {
                            if(admin) {
                                try {
                                    // A single-letter value such as "y" is stored upper-cased as
                                    // "Y". The reply says "changed" or "added" depending on
                                    // whether the name already had a value.
                                    if(vv.length() == 1 && Character.isLetter(vv.charAt(0))) {
                                        vv = vv.toUpperCase();
                                    }
                                    String stp;
                                    if((stp=lm.getWebinfParam(vn,null))!=null) {
                                        lm.setWebinfParam(vn, vv);
                                        lstr.append(LicenceManager.contractNumber+" changed "+vn+" from "+stp+" to "+vv);
                                    } else {
                                        lm.setWebinfParam(vn, vv);
                                        lstr.append(LicenceManager.contractNumber+" added parameter "+vn+"="+vv);
                                    }
                                } catch(Exception e) {
                                    lstr.append(LicenceManager.contractNumber+" failed to set parameter.");
                                }
                            } else {
                                lstr.append(LicenceManager.contractNumber+" does not support that option for set value.");
                            }
                        }
                    } else {
                        lstr.append(LicenceManager.contractNumber+" does not support that option for set.");
                    }
                } // end set
                break;
            case "Clear Logs": {
                    lstr.append("'Clear logs','");
                    if (!admin) {
                        // check authentication
                        lstr.append(LicenceManager.contractNumber+
                                " must be contacted with an Admin level user or be given Admin credentials to clear logs.");
                    } else {
                        String prefix = null;
                        // The prefix is whatever follows "using" in the lower-cased text. Without
                        // "using" it stays null and every log row is deleted.
                        if (ls.indexOf("using") > 0)
                            prefix = ls.substring(ls.indexOf("using") + 5).trim();
                        // "using snmp" passes isSafeText and deletes only rows whose lower-cased
                        // module name starts with "snmp". A prefix such as "a%" is refused, and
                        // the branch returns before anything is deleted.
                        if (isSafeText(prefix)) {
                            lstr.append(LicenceManager.contractNumber+" will now clear out logs from module "+prefix+".");
                        } else {
                            if (prefix != null) {
                                lstr.append(LicenceManager.contractNumber+" cannot allow that prefix to be used when searching for log records.");
                                return;
                            }
                            lstr.append(LicenceManager.contractNumber+" will now clear out logs.");
                        }
                        try {
                            // clear out the logs
                            if (prefix == null) {
                                lm.getStatement().executeUpdate("DELETE FROM mon_log");
                            } else {
                                lm.getStatement().executeUpdate("DELETE FROM mon_log WHERE LCASE(mod_name) LIKE '" + prefix + "%'");
                            }
                            // now compress DB
                            String qs = "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)";
                            // After the delete, the table is compacted with the database's
                            // table-compress procedure, called for schema EMBEDDED and table
                            // MON_LOG. A failure is logged but does not change the reply.
                            try (CallableStatement cs = lm.getConnection2().prepareCall(qs)) {
                                cs.setString(1, "EMBEDDED");
                                cs.setString(2, "MON_LOG");
                                cs.setShort(3, (short)1);
                                cs.execute();
                            }
                        } catch (Exception e) {
                            log.error("Failed to compress MON_LOG table",e);
                        }
                    }
                } // end clear logs
                break;
            case "mibtest":
                try {
                    mibWalk(lm, ms, lstr);
                } catch (Exception e) {
                    log.error(ls,e);
                }
                break;
            case "hpwsxml":
                hpWsXml(lm, ms, lstr);
                break;
            case "dump_params":
                try {
                	lstr.appendLine("Parameter values for "+LicenceManager.contractNumber);
                	lstr.appendLine("Basic settings:");
                    ResultSet rs = lm.getStatement().executeQuery(
                            "SELECT field_name,field_value FROM webinf WHERE LCASE(field_name) NOT LIKE 'x%' AND field_name NOT LIKE '!%' "+
                                        "ORDER BY field_name");
                    while(rs.next()) {
                    	lstr.appendLine(rs.getString(1)+"="+rs.getString(2));
                    }
                    // Admins also see the 'x' parameters. Any whose name contains "pass" has its
                    // value replaced with asterisks.
                    if(admin) {
                    	lstr.appendLine("Administrator settings:");
                        rs = lm.getStatement().executeQuery(
                                "SELECT field_name,field_value FROM webinf WHERE LCASE(field_name) LIKE 'x%' ORDER BY field_name");
                        while(rs.next()) {
                        	if(rs.getString(1).contains("pass"))
                        		lstr.appendLine(rs.getString(1)+"=*****");
                        	else
                        		lstr.appendLine(rs.getString(1)+"="+rs.getString(2));
                        }
                    }
                } catch(Exception e) {
                    log.error(ls,e);
                }
                break;
            case "resend":
                if(as.startsWith("device")) {
                    // "resend device 12 cons" splits into "12" and "cons". A missing or
                    // non-numeric ID, or any failure inside, gives the syntax reply.
                    String[] subs = as.substring(as.indexOf("device")+6).trim().split("[ ]");
                    try {
                        resendDeviceData(lm, Integer.parseInt(subs[0]), (subs.length>1?subs[1]:null), lstr);
                    } catch(Exception e) {
                        lstr.append(LicenceManager.contractNumber+" 'resend device' requires an ID optionally followed by 'cons' or 'counts'.");
                    }
                } else {
                    lstr.append(LicenceManager.contractNumber+" 'resend' requires a 'device' argument identifying device ID, optionally followed by 'cons' or 'counts'.");
                }
                break;
            case "reset":
                if(as.startsWith("device")) {
                    // "reset device 12 counts" passes ID 12 and option "counts". A non-numeric ID
                    // gets its own reply, and other failures are printed to stderr with a short
                    // error line.
                    String[] subs = as.substring(as.indexOf("device")+6).trim().split("[ ]");
                    try {
                        resetDevice(lm, Integer.parseInt(subs[0]), (subs.length>1?subs[1]:null), lstr);
                    } catch(NumberFormatException e) {
                        lstr.append(LicenceManager.contractNumber+" invalid device ID.");
                    } catch(Exception e) {
                        e.printStackTrace();
                        lstr.append(LicenceManager.contractNumber+" an error occurred.");
                    }
                } else if(as.startsWith("portal")) {
                    resetPortal(lm, ms, lstr);
                } else {
                    lstr.append(LicenceManager.contractNumber+" reset syntax is 'reset device {id} [mon|cons|counts|alerts|all]'");
                }
                break;
            case "discover":
                discover(lm, ms, lstr);
                break;
            case "doupdatecheck":
            case "doBetaUpdateCheck":
                try {
                    lstr.send(LicenceManager.contractNumber+" An update check will now be performed"+
                        ((srt.equals("doBetaUpdateCheck")) ? " using the BETA channel." : ".")+
                        " If an update is available it will be automatically applied"+
                        " and the service will restart.");
                    // The third argument asks for the check to proceed even when already on the
                    // latest version; it is set when the text ends with " eveniflatest".
                    UpdateChecker.checkForUpdate(lm, srt.equals("doBetaUpdateCheck"), ls.endsWith(" eveniflatest"));
                } catch (Exception e) {
                    log.error(ls,e);
                }
                break;
            case "initialiseds":
                if(MonitorUtils.discoveryTask != null && LicenceManager.hasFeature('D')) {
                    try {
                        if(admin) {
                            try {
                                lstr.append(LicenceManager.contractNumber+" (re)initialising Discoveries.");
                                // Re-initialising clears current_discovery and moves each
                                // schedule's current octet back to its start, so the next scan
                                // begins again from the beginning of each range.
                                lm.getStatement().executeUpdate("DELETE FROM current_discovery");
                                //update any schedules so they start at the beginning
                                lm.getStatement().executeUpdate("UPDATE dschedule SET current_octet_3=start_octet_3");
                            } catch (Exception e) {
                                lstr.append("Attempt to restart Discovery supervisor was unsuccessful at "+
                                    LicenceManager.currentLocalTimestamp());
                            }
                        } else {
                            lstr.append("Authentication failure: "+LicenceManager.contractNumber+
                                " must have security credentials to initialise the Discoveries.");
                        }
                    } catch(Exception e) {
                        log.error(ls,e);
                        lstr.append("Error initialising Discoveries: "+e.toString()+".");
                    }
                } else {
                    lstr.append(LicenceManager.contractNumber+" does not have a Discovery supervisor.\n");
                }
                break;
            case "restartds":
                        if (MonitorUtils.discoveryTask != null && LicenceManager.hasFeature('D')) {
                    try {
                        if(admin) {
                            lstr.append(LicenceManager.contractNumber);
                            // The "interrupting" note is only written when the task is running,
                            // alive, not interrupted and not paused. The restart below happens in
                            // either case.
                            if(MonitorUtils.discoveryTask != null && MonitorUtils.discoveryTask.isRunning() && MonitorUtils.discoveryTask.isAlive()
                                    && !MonitorUtils.discoveryTask.isInterrupted() && !MonitorUtils.discoveryTask.isPaused()) {
                                lstr.append(" Interrupting running Discovery "+MonitorUtils.discoveryTask.getName()+" at "+MonitorUtils.discoveryTask.getCurrentIp()+".\n");
                                lstr.append("Discovery last updated " + formatDuration(MonitorUtils.discoveryTask.getIdleSeconds())
                                        + " ago.\n");
                            }
                            try {
                                lstr.append(" I am about to try to restart Discovery process. ");
                                // Shutdown and interrupt are tried on the old task, and their
                                // exceptions are ignored, so the reset and the new scheduler still
                                // go ahead.
                                MonitorUtils.discoveryTask.shutdown();
                                MonitorUtils.discoveryTask.interrupt();
                            } catch (Exception e) {
                            }
                            try {
                                lm.getStatement().executeUpdate("DELETE FROM current_discovery");
                                //update any schedules so they start at the beginning
                                lm.getStatement().executeUpdate("UPDATE dschedule SET current_octet_3=start_octet_3");
                                // The shared reference is replaced by a fresh DiscoveryScheduler
                                // that is started at once. Discovery state is cleared first, so
                                // the new task begins from the start of each range.
                                MonitorUtils.discoveryTask = new DiscoveryScheduler();
                                MonitorUtils.discoveryTask.start();
                                lstr.append("Discovery process is now restarting.");
                            } catch (Exception e) {
                                lstr.append("Attempt to restart Discovery supervisor was unsuccessful at "+
                                    LicenceManager.currentLocalTimestamp());
                            }
                        } else {
                            lstr.append("Authentication failure: "+LicenceManager.contractNumber+
                                " must be contacted by an Admin level user to restart Discovery supervisor.");
                        }
                    } catch(Exception e) {
                        log.error(ls,e);
                        lstr.append("Error restarting the Discovery supervisor: "+e.toString()+".");
                    }
                } else {
                    lstr.append(LicenceManager.contractNumber+" - discovery not allowed on this server\n.");
                        }
                break;
            }
		} catch (Exception e) {
			// the message body may be null
			if (res.getBody() != null) {
				String ds = res.getBody().toLowerCase().trim();
				// For add/update user commands the body, which carries passwords in those
				// commands' formats, is kept out of the log; other commands are logged with their
				// text.
				if (ds.contains("add user") || ds.contains("update user"))
					log.error("Error while processing command", e);
				else
					log.error("Error while processing command '" + ds + "'", e);
			} else
				log.error("hasSystemStatusMessage", e);
			lstr.appendLine("Error while processing command.");
		} finally {
			// Finishing here delivers the collected reply, including any error line added by the
			// catch.
			lstr.finish();
		}

	}

    // letters, digits, space, '-', '_' and ':' only
    private static boolean isSafeText(String str){
        // Accepts only letters, digits, space, '-', '_' and ':'. For example "snmp_mon:1" passes,
        // while "a%b", "" and null fail. Character.isLetterOrDigit also accepts non-ASCII letters.
        if(str==null||str.length()==0)
            return false;
        char ch;
        for(int i=0;i<str.length();i++){
             if(Character.isLetterOrDigit(ch = str.charAt(i))==false)
                switch(ch){
                    case '-':
                    case '_':
                    case ' ':
                    case ':':
                    break;
                    default:
                        return false;
                }     
        }
        return true;
    }
    
    private static void listDiscoveries(LicenceManager lm,PagedMessage buf){
        try{
            // Discovery.loadAll returns raw Discovery objects, and each is cast back while the
            // rows are written.
            List discoveries = Discovery.loadAll(lm.getStatement());
            if(discoveries.isEmpty()){
                buf.append(LicenceManager.contractNumber+" found no discovery schedules.");
                return;
            }
            Iterator itt = discoveries.iterator();
            Discovery disc;
            buf.appendLine(LicenceManager.contractNumber+" looked up Discoveries and found:\n"
                    +"Index,Name,Octet0,Octet1,Octet2,Start octet3,End octet 3,SNMPv,Current,Last updated,Status");
            while(itt.hasNext()){
                disc = (Discovery)itt.next();
                // Writes one CSV row per schedule in the header's column order. Octet 3 is the
                // start of the third-octet range and getSegmentEnd is its end.
                buf.appendLine(disc.getRowId()+","+
                                    disc.getRangeName()+","+
                                    disc.getOctet(0)+","+
                                    disc.getOctet(1)+","+
                                    disc.getOctet(2)+","+
                                    disc.getOctet(3)+","+
                                    disc.getSegmentEnd()+",v"+
                                    disc.getSnmpLevel()+","+
                                    disc.getCurrentOctet3()+","+
                                    LicenceManager.formatDate(disc.getLastUpdated())+","+
                                    disc.getScheduleType()
                                 );
              }
        }catch ( Exception sqle){
            log.error("getDiscoveries",sqle);
            buf.append(LicenceManager.contractNumber+" found no discovery schedules (an SQLException occurred).");
        }
    }
    
    private static CommandResult addLookup(LicenceManager lm,String zone,String hostname){
      CommandResult ret = new CommandResult(false," - data entry failed.");
      try{
          int upd;
          // The insert uses the connection behind lm.getStatement(), which is the same connection
          // the identity query below runs on.
          try (PreparedStatement insert = lm.getStatement().getConnection().prepareStatement("INSERT INTO disc_items(zone,hostname)VALUES(?,?)")) {
              insert.setString(1, zone);
              insert.setString(2, hostname);
              upd = insert.executeUpdate();
          }
          if(upd>0){
            ret.success=true;
             // IDENTITY_VAL_LOCAL returns the identity value produced by the most recent
             // single-row insert on this connection. That is why it must come directly after the
             // insert. It is read as a BigDecimal and cut to an int.
             ResultSet rs = lm.getStatement().executeQuery("SELECT IDENTITY_VAL_LOCAL() FROM disc_items");
             if(rs!=null&&rs.next()){
                 int i = rs.getBigDecimal(1).intValue();
                 ret.message=" added lookup "+zone+","+hostname+" with id="+i;
             }else ret.message=" added lookup but could not return id.";
          }else{ret.message=" was unable to enter data.";}
      }catch(Exception e){log.error("addLookup",e);}
      return ret;
    }
    
    private static void listLookups(LicenceManager lm,PagedMessage buf){
       try{
       ResultSet rs = lm.getStatement().executeQuery("SELECT row_id,zone,hostname,enabled,dated FROM disc_items ORDER BY row_id");
       if(rs.next()){
            buf.appendLine("Row,Zone,Host,Enabled,Updated");
            do{
                buf.appendLine(rs.getInt(1)+","+rs.getString(2)+","+rs.getString(3)+","+rs.getString(4)+","+LicenceManager.formatDate(rs.getTimestamp(5)));
            }while(rs.next());
        }else buf.append(" found no lookups.");
        }catch(Exception e){log.error("getLookups",e);}
    }    
    
    private static CommandResult updateAlertHandle(String command,LicenceManager lm){
        // Adds or changes the alert_map entry for one class and eoid. If a row exists it is
        // updated, otherwise a new one is inserted.
        StringBuilder sb = new StringBuilder();
        CommandResult ret = new CommandResult(false," received incorrect format, must be update ah [with] int(alertclass),int(eoid),int(handling).");
        try{
            int ind = command.indexOf("with ");
            // The word "with" is optional: "ah with 7,11,2" and "7,11,2" both leave "7,11,2".
            if(ind>=0){
                command = command.substring(ind+5).trim();
            }
            // Exactly three comma-separated numbers are needed. Two or four give the format
            // message. Spaces around each number are trimmed before parsing.
            String[] parms = command.split("[,]");
            if(parms.length!=3){
                return ret;
            }
            int _class = Integer.parseInt(parms[0].trim());
            int eoid = Integer.parseInt(parms[1].trim());
            int handling = Integer.parseInt(parms[2].trim());
            // The class must be below 20, the number of alertClassNames, and the handling code
            // below handlingOptions.length (5).
            if(!cache.containsKey(eoid)||_class>=20||handling>=handlingOptions.length){
                ret.message = "One or more invalid parameter values were specified.";
                return ret;
            }
            // For 7,11,2 the message reads class "Jam", the vendorNames entry paired with 11, and
            // "RECORD + MSG".
            sb.append(" trying to update alert handler class "+alertClassNames[_class]+" mfr "+(String)cache.get(eoid)+" to "+handlingOptions[handling]+".\n");
            ResultSet rs = lm.getStatement().executeQuery("SELECT handling FROM alert_map WHERE alertclass="+_class+" and eoid ="+eoid);
            if(rs.next()){
                lm.getStatement().executeUpdate( "UPDATE alert_map SET handling ="+handling+" WHERE alertclass="+_class+" and eoid ="+eoid);
                ret.success=true;
                sb.append("Handler updated.\n");
            }else{
                lm.getStatement().executeUpdate( "INSERT INTO alert_map (alertclass,eoid,handling)VALUES("+_class+","+eoid+","+handling+")");
                ret.success=true;
                sb.append("Handler inserted.\n");
            }
            ret.message = sb.toString();
        
        }catch(Exception e){log.error("updateAlertHandle",e);}
        return ret;
    }
    
    private static CommandResult deleteAlertHandle(String command,LicenceManager lm){
        StringBuilder sb = new StringBuilder();
        CommandResult ret = new CommandResult(false," received incorrect format, must be delete ah int(alertclass),int(eoid).");
        try{
            // The input must have a comma after position 0 and something after it, as in "7,11".
            int ind = command.indexOf(',');
            if(ind<=0)return ret;
            if(ind==command.length()-1)return ret;
            // The parts are parsed without trimming, so "7, 11" throws. It is caught and logged,
            // and the format message is returned.
            int _class = Integer.parseInt(command.substring(0,ind));
            int eoid = Integer.parseInt(command.substring(ind+1));
            sb.append(" trying to delete alert handler class "+_class+" eoid "+eoid+".\n");
            ResultSet rs = lm.getStatement().executeQuery("SELECT handling FROM alert_map WHERE alertclass="+_class+" and eoid ="+eoid);
            if(rs.next()){
                // The DELETE only runs after the SELECT finds a row. ind is reused to hold the
                // number of rows deleted.
                ind = lm.getStatement().executeUpdate( "DELETE FROM alert_map WHERE alertclass="+_class+" and eoid ="+eoid);
                if(ind>0){
                  ret.success=true;
                  sb.append(ind+" entries deleted.\n");
                }
            }else sb.append(" No corresponding entry.\n");
            ret.message = sb.toString();
        }catch(Exception e){log.error("deleteAlertHandle",e);}
        return ret;
    }

    private static String getAlertHandles(LicenceManager lm){
        try{
            ResultSet rs = lm.getStatement().executeQuery("SELECT alertclass,eoid,handling FROM alert_map ORDER BY alertclass, eoid");
            // An empty alert_map returns at once, without the legends.
            if(!rs.next()){
                return " found no handlers.";
            }
            StringBuilder sb = new StringBuilder(" Class,eoid,handling\n");
            sb.append("Enterprise codes\n");
            // Both legends are printed in the HashMaps' own iteration order, which may not be
            // numeric order.
            Iterator itt = cache.keySet().iterator();
            while(itt.hasNext()){
                int eoid = ((Integer)itt.next()).intValue();
                sb.append(eoid+"="+(String)cache.get(eoid)+"\n");
            }
            sb.append("\n");
            sb.append("Handling codes\n");
            itt = handlingNames.keySet().iterator();
            while(itt.hasNext()){
                int eoid = ((Integer)itt.next()).intValue();
                sb.append(eoid+"="+(String)handlingNames.get(eoid)+"\n");
            }
            sb.append("\n");
            do{
                sb.append(rs.getInt(1)+","+rs.getInt(2)+","+rs.getInt(3)+" = ");
                // Class values outside alertClassNames throw here. The catch then logs the error,
                // and the method returns " found no handlers." instead of a partial list.
                sb.append(alertClassNames[rs.getInt(1)]+","+(String)cache.get(rs.getInt(2))+","+(String)handlingNames.get(rs.getInt(3))+"\n");
            }while(rs.next());
            return sb.toString();
        }catch(Exception e){log.error("getAlertHandles",e);}
        return " found no handlers.";
    }
    
    private static String getEmailAddress(String cmd,String auth,LicenceManager lm){
        int ind = cmd.indexOf("email");
        if(ind>0){
            cmd = cmd.substring(ind+5).trim();
            ind = cmd.indexOf('@');
            if(ind>0)return cmd;
        }
        try{
            try (PreparedStatement stmt = lm.getStatement().getConnection().prepareStatement("SELECT tc_email FROM tc_data WHERE tc_id = ?")) {
                stmt.setString(1, auth);
                ResultSet rs = stmt.executeQuery();
                // A stored address without '@' after position 0 gives null. A null tc_email
                // throws, is logged, and also gives null.
                return (rs.next()&&rs.getString(1).indexOf('@')>0)?rs.getString(1):null;
            }
        }catch(Exception e){
            log.error("getEmailAddress for "+auth,e);
            return null;
        }
    }
    
    private static String getUsers(LicenceManager lm,boolean all){
        try{
            ResultSet rs = null;
            // The admin view hides only 'remoteadmin'. The other view hides any user whose ID or
            // access level contains "admin".
            if(all)
                rs = lm.getStatement().executeQuery("SELECT tc_id,tc_email,tc_xmpp,tc_access FROM tc_data WHERE tc_id NOT LIKE 'remoteadmin' ORDER BY tc_id");
            else
                rs = lm.getStatement().executeQuery("SELECT tc_id,tc_email,tc_xmpp,tc_access FROM tc_data WHERE tc_id NOT LIKE '%admin%' AND tc_access NOT LIKE '%admin%' ORDER BY tc_id");
            if(!rs.next())return " found no users, which is unlikely.";
            StringBuilder sb = new StringBuilder(" looked up ");
            if(all)sb.append(" all users ");
            else sb.append(" non-admin users ");
            sb.append("and found:\nUser,Email,Xmpp,Access\n");
            do{
                sb.append(rs.getString(1)+","+rs.getString(2)+","+rs.getString(3)+","+rs.getString(4)+"\n");
            }while(rs.next());            
            return sb.toString();
        }catch(Exception e){log.error("getUsers",e);}
        return " found no users, which is unlikely.";
    }
    
    private static String getConfigValue(String key,LicenceManager lm,boolean overXmpp){
        // An empty key gives the missing-value reply before any database lookup.
        if(key==null||key.length()==0) 
            return "You asked "+LicenceManager.contractNumber+" for a missing or unknown value.";
        // Unless the caller passes true, keys starting with 'x', or containing "passw" after the
        // first character (such as "smtp_password"), are refused.
        if(key.startsWith("x")&&!overXmpp) 
            return LicenceManager.contractNumber+" is sorry, but that value cannot be reported over xmpp.";
        if(key.indexOf("passw")>0&&!overXmpp) 
            return LicenceManager.contractNumber+" is sorry, but that value cannot be reported over xmpp.";
        try{
            String txt = lm.getWebinfParam(key, null);
            if(txt!=null)
                return "You asked "+LicenceManager.contractNumber+" for the value of "+key+". It is "+txt+".";
        }catch(Exception e){}
        // This reply covers both a missing parameter and a failed lookup.
        return LicenceManager.contractNumber+" is sorry, but I cannot find that configuration parameter in the database.";
    }
    
    private String getStatusReply(Message msg,LicenceManager lm){
        GregorianCalendar gc = new GregorianCalendar();            
        StringBuilder sb = new StringBuilder();
        long minutesSinceActivity = 0;
        long minutesSinceAlert = 0;
        sb.append("This is "+LicenceManager.contractNumber+". ");
        // The greeting follows the AM/PM field of the local calendar: before noon "Good morning",
        // otherwise "Good afternoon".
        if(gc.get(GregorianCalendar.AM_PM)== GregorianCalendar.AM)
          sb.append("Good morning ");
        else
          sb.append("Good afternoon ");
        // parseName gives the local part of the sender's address, so the greeting names the user
        // without the domain.
        sb.append(StringUtils.parseName(msg.getFrom())+".");
        sb.append(" My snmp monitoring is enabled and I am ready to receive instructions.");
        try{
            ResultSet rs = lm.getStatement().executeQuery("SELECT max(epoch) FROM alerts");
            if(rs.next()){
                // Despite their names, both variables end up holding seconds.
                minutesSinceAlert = System.currentTimeMillis()-rs.getTimestamp(1).getTime();
                // convert to seconds
                minutesSinceAlert = minutesSinceAlert/1000;
            }

            rs = lm.getStatement().executeQuery("SELECT max(last_update) FROM current_counts");
            if(rs.next()){
                minutesSinceActivity = System.currentTimeMillis()-rs.getTimestamp(1).getTime();
                // convert to seconds
                minutesSinceActivity = minutesSinceActivity / 1000;
            }
            // report the more recent of the two updates
            if(minutesSinceAlert>minutesSinceActivity) minutesSinceAlert = minutesSinceActivity;
            // For an alert 600 s ago and a count 120 s ago, 120 is kept and printed as "2 minutes
            // and 0 seconds". A null max timestamp throws, and the reply ends with the problem
            // text.
            sb.append(" My last monitor update was "+formatDuration(minutesSinceAlert)+" ago.");
            return sb.toString();
        }catch(Exception e){sb.append(". I have a problem: "+e.toString()+".");return sb.toString();}
    }
    
    private static CommandResult deleteAlerts(LicenceManager lm){
        StringBuilder sb = new StringBuilder();
        CommandResult res = new CommandResult(false,"");
        try{
            sb.append(" deleting alerts from database.\n");
            ResultSet rs = lm.getStatement().executeQuery("SELECT count(*) FROM alerts");
            if(rs.next()){
                int vstat = rs.getInt(1);
                if(vstat>0){
                    // Only a non-empty table is cleared. An empty one returns success false with
                    // the "no alerts" note.
                    sb.append(vstat+" alert(s) found. They will be recreated if they still exist.\n");
                    lm.getStatement().executeUpdate( "DELETE FROM alerts" );
                    res.success = true;
                    sb.append(" Deleted alerts.");
                }else sb.append(" No alerts found in database.");
            }
            res.message = sb.toString();
        }catch( Exception sqle ){
            log.error("deleteAlerts",sqle);
        }
        return res;
    }

    private CommandResult updateDevice(String command,LicenceManager lm){
        CommandResult res = new CommandResult(false, "received incorrect format, must be 'update device {id} [set] { ip[address] | mac[address] | serial | hostname | snmp_level | community | adminpass | adminuser } [to] { XXXX | null }'.");
        String[] chunks = command.split("\\s+"); // regex matches any whitespace
        int id=-1;
        String field=null,value=null;
        // Reads words in any order. The first positive integer is the ID, the first recognised
        // field word is the field, and the first other word that is not "set" or "to" is the
        // value. For example "12 snmp_level 3" gives ID 12, field snmp_level and value 3.
        for(String word:chunks) {
            // While the ID is still unset, or a parsed ID was 0 or less, each word is tried as a
            // number, so "0" does not block a later ID.
            if(id<=0){
                try{
                    id=Integer.parseInt(word);
                    continue;
                }catch(Exception e){
                    // not a number, so the ID has not yet been set; simply continue processing
                }
            }
            String tmp;
            if(field==null&&
                    ((tmp=word.toLowerCase()).startsWith("ip")
                    ||tmp.startsWith("mac")
                    ||tmp.equals("serial")
                    ||tmp.startsWith("host")
                    ||tmp.equals("snmp_level")
                    ||tmp.equals("community")
                    ||tmp.equals("adminuser")
                    ||tmp.equals("adminpass"))) {
                field = tmp;
                continue;
            }
            if(value==null&&!word.equalsIgnoreCase("set")&&!word.equalsIgnoreCase("to")){
                value=word;
                continue;
            }
        }
        // Any missing part returns the usage text. The field word is lower-cased, but the value
        // keeps the case of ms.
        if(id<=0||field==null||value==null)
            return res;
        // All the fields from the command are present, but not necessarily valid.
        log.info("IMIL update device with ID "+id+" field "+field+" value "+value);
        try{
            if(field.startsWith("ip")){
               // IP addresses are written to device_list.ip_address and monitor_list.ipaddress.
               // The update counts as found if either table changed a row.
               if(MonitorUtils.isValidIpAddress(value)){
                    int upd = updateDeviceField(lm.getConnection2(), "ip_address", "ipaddress", id, value);
                    if(upd>0){
                        res.message="updated device "+id+" IP address to "+value;
                        res.success=true;
                    } else {
                        res.message="device "+id+" not found.";
                    }
               } else {
                    res.message="invalid IP address specified.";
               }
            } else if(field.startsWith("mac")){
                // The MAC is upper-cased before validation, so lower-case hex digits are accepted,
                // and it is stored upper-case in both tables.
                if(MonitorUtils.isMacAddress(value=value.toUpperCase())){
                    int upd = updateDeviceField(lm.getConnection2(), "mac_address", "mac_address", id, value);
                    if(upd>0){
                        res.message="updated device "+id+" MAC address to "+value;
                        res.success=true;
                    } else {
                        res.message="device "+id+" not found.";
                    }
                } else {
                    res.message="invalid MAC address specified.";
                }
            } else if(field.equals("serial")){
                // The serial is upper-cased first, so "null" in any case becomes "NULL" and is
                // stored as an empty string.
                if(MonitorUtils.isUsableName(value=value.toUpperCase())||value.equals("NULL")){
                    if(value.equals("NULL")) value="";
                    int upd = updateDeviceField(lm.getConnection2(), "mfr_serial", "mfr_serial",id, value);
                    if(upd>0){
                        res.message="updated device "+id+" serial to '"+value+"'";
                        res.success=true;
                    }else {
                        res.message="device "+id+" not found.";
                    }
                } else {
                    res.message="invalid serial specified.";
                }
            } else if(field.startsWith("host")){
                // Only the exact lower-case word "null" clears the host name. Other text is stored
                // as typed.
                if(value.equals("null")) value="";
                int upd = updateDeviceField(lm.getConnection2(), "hostname", "hostname", id, value);
                if(upd>0){
                    res.message="updated device "+id+" hostname to '"+value+"'";
                    res.success=true;
                }else {
                    res.message="device "+id+" not found.";
                }
            } else if(field.equals("snmp_level")){
                try{
                    // A non-numeric level throws NumberFormatException, which is an
                    // IllegalArgumentException, so it gets the same "valid snmp_levels" reply as 0
                    // or 4.
                    int snmp_level=Integer.parseInt(value);
                    if(snmp_level<=0||snmp_level>3)
                        throw new IllegalArgumentException();
                    int upd = lm.getStatement().executeUpdate("UPDATE device_list SET snmp_level = "+snmp_level+" WHERE internal_id = "+id);
                    if(upd>0){
                        res.message="updated device "+id+" snmp_level to "+snmp_level;
                        res.success=true;
                    } else {
                        res.message="device "+id+" not found.";
                    }
                } catch (IllegalArgumentException iae) {
                    res.message="valid snmp_levels are 1, 2, or 3";
                }
            } else if(field.equals("community")){
                if(value.equals("null")) value="";
                // The community is only stored in device_list, because the monitor_list column
                // name passed is null.
                int upd = updateDeviceField(lm.getConnection2(), "community", null, id, value);
                if(upd>0){
                    res.message="updated device "+id+" SNMP community to '"+value+"'";
                    res.success=true;
                }else {
                    res.message="device "+id+" not found.";
                }
            } else if(field.equals("adminpass")){
                String tmp;
                // A password is stored Base64-encoded. The word "null" stores a database NULL,
                // which clears it.
                if(value.equals("null")) {tmp=null;}
                else {tmp=Base64Encoder.encode(value).toString();}
                int upd = updateDeviceField(lm.getConnection2(), "admin_pass", null, id, tmp);
                if(upd>0){
                    res.success=true;
                    if(tmp!=null){res.message="set device "+id+" admin password";}
                    else {res.message="cleared device "+id+" admin password";}
                } else {
                    res.message="device "+id+" not found.";
                }
            } else if(field.equals("adminuser")){
                if(value.equals("null")) value=null;
                int upd = updateDeviceField(lm.getConnection2(), "admin_user", null, id, value);
                if(upd>0){
                    res.success=true;
                    if(value!=null){res.message="updated device "+id+" admin username to '"+value+"'";}
                    else {res.message="cleared device "+id+" admin username";}
                } else {
                    res.message="device "+id+" not found.";
                }
            }
        }catch( Exception sqle ){
            res.message = "encountered an error updating device "+id+ " in the database.";
            log.error("updateDevice with args "+command,sqle);
        }
        return res;
    }

    private static int updateDeviceField(Connection conn, String columnName, String mlColumnName, int id, String value) throws SQLException {
        int numAffectedRows=0;
        // The column names are fixed texts supplied by updateDevice; only the value and the ID are
        // bound as parameters. The result adds up the rows changed in both tables.
        try (PreparedStatement stmt = conn.prepareStatement("UPDATE device_list SET "+columnName+" = ? WHERE internal_id = ?")) {
            stmt.setString(1, value);
            stmt.setInt(2, id);
            numAffectedRows+=stmt.executeUpdate();
        }
        if(mlColumnName!=null){
            try (PreparedStatement stmt = conn.prepareStatement("UPDATE monitor_list SET "+mlColumnName+" = ? WHERE internal_id = ?")) {
                stmt.setString(1, value);
                stmt.setInt(2, id);
                numAffectedRows+=stmt.executeUpdate();
            }
        }
        return numAffectedRows;
    }  

	private static CommandResult deleteDevice(String params, LicenceManager controlManager) {

		StringBuilder sbReport = new StringBuilder();
		CommandResult result = new CommandResult(false," received incorrect format, must be 'delete device {internal_id}'.");


		try {
			int deviceID;

			try {
				// A non-numeric ID returns the format message at once.
				deviceID = Integer.parseInt(params.trim());
			}
			catch(Exception e) {
				return(result);
			}
			// An ID of 0 or less leaves the format message in place, because result.message is
			// only replaced for positive IDs.
			if(deviceID > 0) {
				sbReport.append(" trying to delete device " + deviceID + ".\n");

				ResultSet deviceSet = controlManager.getStatement().executeQuery("SELECT count(*) FROM device_list WHERE internal_id = " + deviceID);
				
				if(deviceSet.next() && deviceSet.getInt(1)>0) {
					sbReport.append("Device found, now deleting. The device may be rediscovered if it still exists.\n");

					// The monitor_list row is kept but marked excluded ('X') before the
					// device_list row is deleted. Success depends only on the delete; the first
					// count is overwritten.
					int changedRecs = controlManager.getStatement().executeUpdate("UPDATE monitor_list SET monitor_level = 'X' WHERE internal_id=" + deviceID);
				
					changedRecs = controlManager.getStatement().executeUpdate("DELETE FROM device_list WHERE internal_id=" + deviceID);
					if(changedRecs>0) {
						result.success = true;
						sbReport.append(" Deleted device.");						
					}
					
				}
				else sbReport.append(" No such device found in database.\n");
				result.message = sbReport.toString();
			}
		}
		catch(Exception e) {
			log.error("deleteDevice",e);
		}

		return(result);
	}

	private CommandResult deleteUser(String params, LicenceManager controlManager) {
	
		StringBuilder sbReport = new StringBuilder();
		CommandResult result = new CommandResult(false," received incorrect format, must be delete user username.");
		
		try {
			// "bob from server1" is cut to "bob". The " from" must come after position 3 to be
			// removed.
			if(params.indexOf(" from") > 3) {
				// drop the trailing " from ..." part
				params = params.substring(0,params.indexOf(" from")).trim();
			}
			// A '%' would act as a wildcard, so the request is refused. A message naming the
			// sender is written to the log under module HAL.
			if(params.indexOf('%') >= 0) {
				result.message = " blocked attempt to use a wildcard. This attempt has been logged.";
				controlManager.logMessage("HAL","HAL 1000: somebody tried to delete users with a wildcard: " + imFrom);
			}
			else {
			// Names shorter than three characters are refused.
			if(params.length() < 3)
				result.message = " No user name supplied.\n";
			else {
				sbReport.append(" trying to delete user " + params + ".\n");
				String quotedName = params.replace("'", "''"); // escaped for use inside SQL literals
				
				// clear this user from any devices that use it
				ResultSet deviceSet = controlManager.getStatement().executeQuery("SELECT count(*) FROM device_list WHERE tc_id = '" + quotedName + "'");
				// Devices assigned to this user have their tc_id emptied before the user row is
				// deleted. The reply reports how many devices were affected.
				if(deviceSet.next() && deviceSet.getInt(1)>0) {
					sbReport.append(deviceSet.getInt(1) + " device(s) are affected.\n");
					controlManager.getStatement().executeUpdate("UPDATE device_list SET tc_id='' WHERE tc_id='" + quotedName + "'");
				}
				else sbReport.append(" No devices affected.\n");
				
                int changedRecs = controlManager.getStatement().executeUpdate("DELETE FROM tc_data WHERE tc_id = '" + quotedName + "'");

				if(changedRecs > 0) { // check deleted
					result.success = true;
					sbReport.append(" deleted user name " + params + ".");						
				}
				else sbReport.append("No user records found to be deleted.\n");

				result.message = sbReport.toString();
			}		
		}			
				
		}
		catch(Exception e) {
			log.error("deleteUser",e);
		}

		return(result);
	}

	private static CommandResult deleteLookup(String params, LicenceManager controlManager) {

		CommandResult result = new CommandResult(false," received incorrect format, must be delete lookup rownumber");
		
		try {
			int deviceID;
			int p = params.indexOf("from");
			if(p > 0)
				params = params.substring(0, p);
			deviceID = Integer.parseInt(params.trim());
			ResultSet deviceSet = controlManager.getStatement().executeQuery("SELECT zone FROM disc_items WHERE row_id = " + deviceID);
			String zoneName;
			if(deviceSet.next()) {
				zoneName = deviceSet.getString(1);
				int changedRecs = controlManager.getStatement().executeUpdate("DELETE FROM disc_items WHERE row_id = " + deviceID);
				if(changedRecs>0) {
					result.success = true;
					result.message = " deleted lookup number " + deviceID + " in zone " + zoneName + ".";						
				}
			}
			else result.message = " could not find the lookup whose row number is " + deviceID;
		}
		catch(Exception e) {
			log.error("deleteLookup",e);
		}

		return(result);
	}

	private static CommandResult addUser(String params, LicenceManager controlManager) {
		
		StringBuilder sbReport = new StringBuilder();
		String access = "viewer";
		CommandResult result = new CommandResult(false," received incorrect format, must be username,password,email,xmpp,access where access=admin or left empty. Minimum username length is 3 characters, no spaces allowed.");
		
		try {
 			// split the comma separated fields after the first space

			int p = params.indexOf(' '); // space between "add user" and username
			if(p < 0 || params.indexOf(",") < p) throw new Exception();
			String[] names = params.substring(p+1).trim().split("[,]"); // substr after space

			// need at least four fields and a user name of 3 or more characters
			if(names == null || names.length < 4) throw new Exception();
			if(names[0] == null || names[0].length() < 3) throw new Exception();
			String quotedName = names[0].replace("'", "''"); // escaped for use inside SQL literals
			// check for duplicates
			ResultSet rightUser = controlManager.getStatement().executeQuery("SELECT tc_id FROM tc_data WHERE LCASE(tc_id) = LCASE('" + quotedName + "')");
			if(rightUser.next() && rightUser.getString(1) != null) {
				result.message = " received duplicate user name. Use 'update' instruction to update a user.";
				return result;
			}
			// The text reaching here was lower-cased by handleMessage, so the password is stored
			// lower-case. It must have at least five characters.
			if(names[1] == null || names[1].length() < 5) {
				result.message = " did not receive a valid password. Password must be minimum of 5 characters. Password will be converted to lower case if necessary.";
				return result;
			}
			if(names[2] == null || names[2].indexOf('@') <= 0) {
				names[2] = "";
				sbReport.append(" did not receive a usable email address. The email field will be left blank.\n");
			}
			if(names[3] == null || names[3].indexOf('@') <= 0) {
				names[3] = "";
				sbReport.append(" did not receive a usable xmpp address. The xmpp field will be left blank.\n");
			}
			// Access becomes "admin" only when a fifth field says admin; anything else leaves
			// "viewer".
			if(names.length > 4 && names[4] != null && names[4].equalsIgnoreCase("admin")) {
				access = "admin";
				sbReport.append(" is giving new user admin privileges.\n");
			}			

			// insert new user
			controlManager.getStatement().executeUpdate("INSERT INTO tc_data(tc_id,tc_password,tc_email,tc_xmpp,tc_access)VALUES('"+quotedName+"','"+names[1].replace("'", "''")+"','"+names[2].replace("'", "''")+"','"+names[3].replace("'", "''")+"','"+access+"')");
			sbReport.append(" New user " + names[0] + " was created with " + access + " privileges.\n");
			sbReport.append(" Email address is " + names[2] + " and xmpp address is " + names[3] + ".");
			sbReport.append(" To change these, use the 'update user' command. To delete, use 'delete user username'.");
			result.success = true;
			result.message = sbReport.toString();						
		}
		catch(Exception e) {
			log.error("addUser",e);
		}		
			
		return(result);
	}

	private static CommandResult updateUser(String params, LicenceManager controlManager) {
		
		StringBuilder sbReport = new StringBuilder();
		CommandResult result = new CommandResult(false," received incorrect format, must be update user username with p=password,e=email,x=xmpp,a=access where access=admin or left empty. Minimum username length is 3 characters, no spaces allowed.");
		
		try {
 			// split at " with " into user name and settings

			int p = params.indexOf(" with ");
			if(p < 0) return result;
			String userName = params.substring(0,p).trim();
			String setClause = params.substring(p+6).trim();
			String setType;
			
			// The name "remoteadmin" is refused, in any case, as are names under three characters.
			if(userName.length() <3 || userName.equalsIgnoreCase("remoteadmin")) {
				result.message = "Invalid user parameter. Min 3 characters.";
				return result;
			}
			String quotedUser = userName.replace("'", "''"); // escaped for use inside SQL literals
			
			ResultSet rightUser = controlManager.getStatement().executeQuery("SELECT tc_id FROM tc_data WHERE tc_id = '" + quotedUser + "'");
			// The stored ID must equal the given name exactly. Because the name arrives
			// lower-cased, an ID stored with capitals is reported as not found.
			if(!rightUser.next() || !rightUser.getString(1).equals(userName)) {
				result.message = "User not found.";
				result.success = false;
				return result;
			}

			String [] nameAL = setClause.split("[,]");
			if(nameAL == null || nameAL.length <= 0) throw new Exception();
			sbReport.append(" Trying to update user " + userName + ".\n");

			HashSet<String> pairSet = new HashSet<String>();
			for(int i=0;i<nameAL.length;i++) {
				setType = nameAL[i];
				// Each setting must be one letter, then '=', then the value. Items of other shapes
				// are skipped without a message.
				if(setType.length() < 2 || setType.indexOf('=') != 1) continue;
				switch(setType.charAt(0)) {
					case 'p' : { // password
						// "p=" plus at least five characters makes at least seven in total.
						// Shorter passwords add a warning and are not set.
						if(setType.length() < 7) // must be password len>=5
							sbReport.append(" Invalid password. Password must be minimum of 5 characters. Password will be converted to lower case if necessary.\n");
						else
							pairSet.add("tc_password='" + setType.substring(2).trim().replace("'", "''") + "'");
					} break;
					case 'e' : { // email
						// "e=" alone clears the email. Otherwise '@' must be at index 3 or later,
						// so at least one character comes before it.
						if(setType.length() < 3)
							pairSet.add("tc_email=''");
						else if(setType.indexOf('@') < 3)
							sbReport.append(" Invalid email. Address must be empty or in valid format xyz@abc.\n");
						else
							pairSet.add("tc_email='" + setType.substring(2).trim().replace("'", "''") + "'");
					} break;
					case 'x' : { // xmpp
						if(setType.length() < 3)
							pairSet.add("tc_xmpp=''");
						else if(setType.indexOf('@') < 3)
							sbReport.append(" Invalid xmpp account. Address must be empty or in valid format xyz@abc.\n");
						else
							pairSet.add("tc_xmpp='" + setType.substring(2).trim().replace("'", "''") + "'");
					} break;
					case 'a' : 
						// "a=" alone sets access to viewer. Text containing "admin" sets admin.
						// Anything else adds a warning.
						if(setType.length() < 3) // length must be just > 2
							pairSet.add("tc_access='viewer'");
						else if(setType.indexOf("admin") >= 2) {
							pairSet.add("tc_access='admin'");
							sbReport.append("User set as admin.\n");
						}
						else sbReport.append(" Invalid access. Access must be blank or admin.\n");
					break;
				}
			}
			// The HashSet merges identical assignments, and their order in the SET clause does not
			// change the result.
			if(pairSet.size() > 0) {
				StringBuilder sql=new StringBuilder("UPDATE tc_data SET ");
				Iterator<String> it = pairSet.iterator();
				if(it != null && it.hasNext()) {
					sql.append(it.next());
				
					while(it.hasNext())
						sql.append(","+it.next());
					
					sql.append(" WHERE tc_id = '" + quotedUser + "'");
					
					controlManager.getStatement().executeUpdate(sql.toString());
					sbReport.append("Updated.");
				}
			}
			// Success is reported even when no setting was valid; the messages collected above say
			// which were skipped.
			result.success = true;
			result.message = sbReport.toString();						
		}
		catch(Exception e) {
			log.error("updateUser",e);
		}		
			
		return(result);
	}

	private static CommandResult updateDiscovery(String params, LicenceManager controlManager) {
		
		StringBuilder sbReport = new StringBuilder();
		CommandResult result = new CommandResult(false," received incorrect format, must be 'update disc[overy] index_num with n=name,s=start_octet_3,f=end_octet_3,r=runstatus,l=snmpver' where runstatus=R(epeat), F(ast), or N(one); snmpver=0 (auto), 1 or 3");
		
		try {
			// split at " with " into row number and settings

			int p = params.indexOf(" with ");
			if(p < 0) return result;
			// In "5 with n=office,s=10,f=20,r=f,l=1" the row is 5. Each setting is applied only
			// after the row is found in dschedule.
			int rowNumber = Integer.parseInt(params.substring(0,p).trim());
			String setClause = params.substring(p+6).trim();
			String setType;
			
			ResultSet rsDiscovery = controlManager.getStatement().executeQuery("SELECT row_id FROM dschedule WHERE row_id = " + rowNumber);
			if(rsDiscovery.next() && rsDiscovery.getInt(1) == rowNumber) {
				String [] nameAL = setClause.split("[,]");
				if(nameAL == null || nameAL.length <= 0) throw new Exception();
                				
				int octet;
				String id = "";
				sbReport.append(" trying to update Discovery " + rowNumber + ".\n");
				HashSet<String> pairSet = new HashSet<String>();
				for(int i=0;i<nameAL.length;i++) {
					setType = nameAL[i].trim();
					// Items of two characters or fewer are completed: "r" becomes "r=r" and a lone
					// "n" becomes "r=n", which sets schedule type 'N' rather than a name. Empty
					// items and other short items are skipped.
					if(setType.length() <= 2) {
						// allow blank schedule to be defined as none .. others are errors
						if(setType.length() <= 0) continue;
						else if(setType.charAt(0) == 'r')
							setType = "r=r"; // complete the declaration if types are missing
						else if(setType.charAt(0) == 'n') // do same for schedule 'none'
							setType = "r=n"; // complete the declaration if types are missing
						else continue; // ignore other short values
					}
					if(setType.indexOf('=') != 1) continue;
					switch(setType.charAt(0)) {
						case 'n' : // name
							if(setType.length() < 3)
								sbReport.append(" Range name must have at least one character.\n");
							else
								pairSet.add("range_name='" + setType.substring(2).trim().replace("'", "''") + "'");
						break;
						case 's' : // start octet 
							try { 
								// A new start octet also resets current_octet_3, so the next scan
								// starts there. Values outside 0 to 254 are dropped without a
								// message.
								octet = Integer.parseInt(setType.substring(2).trim());
								if(octet >= 0 && octet <= 254)
									pairSet.add("start_octet_3=" + octet +",current_octet_3=" + octet);
							}
							catch(Exception e) {
								sbReport.append(" Start octet 3 not a valid number.\n");
							}
						break;
						case 'l' : // level 
							if(setType.length() < 3)
								continue;
							// Only the first character after "l=" counts, and it must be 0, 1 or
							// 3.
							id = String.valueOf(setType.charAt(2));
							if(id.matches("[013]"))
								pairSet.add("snmp_level=" + id);
							else sbReport.append("Allowed SNMP versions are 0 (auto), 1 or 3");
						break;
						case 'r' :
							if(setType.length() < 3)
								continue;
							// The schedule letter after "r=" must be r, f or n (lower case, as the
							// text arrives) and is stored upper-case.
							if(setType.charAt(2) == 'r')
								pairSet.add("schedule_type='R'");
							else if(setType.charAt(2) == 'f')
								pairSet.add("schedule_type='F'");
							else if(setType.charAt(2) == 'n')
								pairSet.add("schedule_type='N'");
							else sbReport.append("Only allowed schedule types are R(epeat), F(ast), or N(one).");
						break;
						case 'f' :
							try {
								octet = Integer.parseInt(setType.substring(2).trim());
								if(octet >= 0 && octet <= 254)
									pairSet.add("end_octet_3=" + octet);
							}
							catch(Exception e) {
								sbReport.append(" End octet 3 not a valid number.\n");
							}
						break;
					}
				}
				if(pairSet.size() > 0) {
					// The source column is set to 'I' only when there is something to update. The
					// Discovery is then reloaded so the reply shows the stored values.
					pairSet.add("source='I'"); // mark as altered by user interface
					StringBuilder sql=new StringBuilder("UPDATE dschedule SET ");
					Iterator<String> it = pairSet.iterator();
					if(it != null && it.hasNext()) {
						sql.append(it.next());
					
						while(it.hasNext())
							sql.append(","+it.next());
						
						sql.append(" WHERE row_id = " + rowNumber);
						
						controlManager.getStatement().executeUpdate(sql.toString());
						Discovery disc = new Discovery(rowNumber, controlManager);
						sbReport.append("Updated ").append(disc.toString());
					}
				}
				result.success = true;
				result.message = sbReport.toString();						
			}
			else {
				result.success = false;
				result.message = "Discovery number " + rowNumber + " does not exist.";
			}				
		}
		catch(Exception e) {
			log.error("updateDiscovery",e);
		}		
			
		return(result);
	}
	
	private static CommandResult deleteDiscovery(String params, LicenceManager controlManager) {
		
		CommandResult result = new CommandResult(false," received incorrect format, must be delete disc[overy] rownumber from servername.");
		
		try {
			int p = params.indexOf("from");
			if(p > 0)
				params = params.substring(0, p);
			// "7 from server1" is cut at "from" to "7". The row must load through
			// Discovery.loadDetails before it is marked deleted.
			int rowNumber = Integer.parseInt(params.trim());
			Discovery disc = new Discovery(rowNumber);
			if(disc.loadDetails(controlManager)) {
				String rangeName = disc.getRangeName();
				// The row stays in dschedule, renamed "(*DELETED*)", with schedule 'N' and source
				// 'I'.
				controlManager.getStatement().executeUpdate("UPDATE dschedule SET range_name='(*DELETED*)',schedule_type='N', source='I' WHERE row_id = " + rowNumber);
				result.success = true;
				result.message = " deleted Discovery number " + rowNumber + " named " + rangeName + ".";						
			}
			else result.message = " could not find the Discovery whose row number is " + rowNumber;
				
		}
		catch(Exception e) {
			log.error("deleteDiscovery",e);
			// On failure the reply shows the exception class and message instead of the format
			// text.
			result.message = e.getClass().getSimpleName() + ": " + e.getMessage();
		}
		
		return(result);
	}
	
	private static CommandResult addDiscovery(String params, LicenceManager controlManager) {
		
		CommandResult result = new CommandResult(false," received incorrect format, must be discovery name,oct0,oct1,oct2,start_oct3,end_oct3 where octets in range 0-255.");
		
		// split the comma separated fields after the first space
		
		int p = params.indexOf(' '); // space before the discovery name
		// In "discovery office,10,0,5,1,254" the first space comes before the first comma; the
		// name and five numbers follow it.
		if(p < 0 || params.indexOf(",") < p) return result;
		String[] names = params.substring(p+1).trim().split("[,]"); // substr after space

		// need name and five octet values
		if(names == null || names.length < 6) return result;
		
		try {
			Discovery disc = new Discovery();
			// The name is stored upper-case. The first four numbers fill octets 0 to 3, octet 3
			// being the start of the range, and the last number is the end of the range.
			disc.setRangeName(names[0].toUpperCase());
			disc.setOctet(0,Integer.parseInt(names[1]));
			disc.setOctet(1,Integer.parseInt(names[2]));
			disc.setOctet(2,Integer.parseInt(names[3]));
			disc.setOctet(3,Integer.parseInt(names[4]));
			disc.setSegmentEnd(Integer.parseInt(names[5]));
			disc.setSource('I'); // mark to show added since last sync
			
			// insert assigns the row ID that the reply shows. A failed insert reports the ID that
			// came back.
			if(disc.insert(controlManager)) {
				result.message = " created new Discovery with name " + disc.getRangeName() + " and index number " + disc.getRowId();
				result.success = true;
			}
			else result.message = " failed to create new Discovery with name " + disc.getRangeName() + ", as the returned index was " + disc.getRowId();
					
		}
		catch(Exception e) {
			log.error("addDiscovery",e);
		}
		
		return(result);
	}
	
	
	private static String formatDuration(long s) {
		StringBuilder sb = new StringBuilder();
		
		boolean moreThanMinute = false;
		
		// Builds text from a number of seconds: 0 gives "no time", 45 gives "45 seconds", and 3725
		// gives "1 hours 2 minutes and 5 seconds".
		if(s == 0) return("no time");
		
		// The tests are strict, so exactly 3600 gives "60 minutes and 0 seconds" and exactly 60
		// gives "60 seconds".
		if(s > 60*60) {
			sb.append(s / 3600).append(" hours ");
			s = s % 3600;
			moreThanMinute = true;
		}
		if(s > 60) {
			sb.append(s / 60).append(" minutes ");
			s = s % 60;
			moreThanMinute = true;
		}
		if(moreThanMinute)
			sb.append("and ");
		sb.append(s).append(" seconds");
		return(sb.toString());
	}

	private static String sanitize(String s) {

        if(s == null || s.length() == 0) return("");

        // insert only valid chars
        StringBuilder sb = new StringBuilder();
        char c;
        for(int i=0;i<s.length();i++)
                if(Character.isLetterOrDigit(c = s.charAt(i)))
                        sb.append(c);
                else switch(c) {
                        case '@' :
                        case '=' :
                        case '_' :
                        case '/' :
                        case '\\' :
                        case '-' :
                        case '.' :
                        case ',' :
                        case ':' :
                                sb.append(c);
                }
        return(sb.toString());
	}

    /**
     * See how to list the data in one field in the tables.
     * <p>
     * @param command string of arguments
     * @param licences the LicenceManager containing a DB Statement
     * <p>
     * @return string of results
     */
    private String parseListCommand(String command, LicenceManager licences) {
        // Reads "field[,start[,end]]" or "field=value". It renames the field to a column and picks
        // monitor_list or device_list. For example "mac,5,12" lists mac_address rows 5 to 12.
        int monitorFlag = 0;
        int deviceFlag = 0;
        int start = 1;
        int end = 10;
        String orig, s;
        String table = null;
        String[] arguments;
        // A command of nothing but commas splits to an empty array and gets the usage reply.
        if ((arguments = command.split("[,]")) == null || arguments.length == 0) {
            return "I need at least a field name, with optional start and finish cursor.\n";
        }
        s = orig = arguments[0].trim();
        // Each test sees the name as renamed by the tests before it, so "id" becomes internal_id
        // and is then matched as the internal_id field.
        if (s.indexOf("id") >= 0) {
            s = "internal_id";
        }
        if (s.equals("internal_id")) {
            monitorFlag = 1;
            table = "monitor_list";
        }
        if (s.indexOf("host") >= 0) {
            s = "hostname";
        }
        if (s.equals("hostname")) {
            monitorFlag = 1;
            table = "monitor_list";
        }
        if (s.indexOf("ip") >= 0) {
            s = "ipaddress";
        }
        if (s.equals("ipaddress")) {
            monitorFlag = 1;
            table = "monitor_list";
        }
        if (s.indexOf("mac") >= 0) {
            s = "mac_address";
        }
        if (s.equals("mac_address")) {
            monitorFlag = 1;
            table = "monitor_list";
        }
        if (s.indexOf("serial") >= 0) {
            s = "mfr_serial";
        }
        if (s.equals("mfr_serial")) {
            monitorFlag = 1;
            table = "monitor_list";
        }
        if (s.indexOf("asset") >= 0) {
            s = "barcode";
        }
        // Asset and barcode fields set monitorFlag but point at device_list, so they are listed
        // with their internal IDs like the monitor fields.
        if (s.startsWith("barcode")) {
            s = "barcode";
            monitorFlag = 1;
            table = "device_list";
        }
        if (s.startsWith("zone")) {
            s = "zone";
            deviceFlag = 1;
            table = "device_list";
        }
        if (s.startsWith("model") || s.startsWith("type")) {
            s = "type";
        }
        if (s.equals("type")) {
            deviceFlag = 1;
            table = "device_list";
        }
        if (s.startsWith("man")) {
            s = "manufacturer";
        }
        if (s.equals("manufacturer")) {
            deviceFlag = 1;
            table = "device_list";
        }
        if (monitorFlag == 0 && deviceFlag == 0) {
            return "Command option not recognised.\n";
        }
        // An end that does not parse stays 10. If end ends up below start it becomes start + 10,
        // so "host,20,5" lists rows 20 to 30.
        if (arguments.length > 1) {
            try {
                start = Integer.parseInt(arguments[1].trim());
                if (arguments.length > 2) {
                    try {
                        end = Integer.parseInt(arguments[2].trim());
                    } catch (Exception x) {
                    }
                }
                if (end < start) {
                    end = start + 10;
                }
            } catch (Exception x) {
            }
        } else if (monitorFlag != 0 && !s.equals("internal_id") && orig.indexOf("=") > 0) {
            // field=value given: look up serial numbers and ids matching the value
            return lookupSerials(s, orig, table, licences);
        }
        if (monitorFlag != 0) {
            return listFieldRange(s, table, start, end, licences, s.equals("internal_id"));
        } else {
            // has to be a device_list field then
            return listDistinctRange(s, table, start, end, licences);
        }
    }

    /**
     * List a range of device serial numbers that qualify by an attribute in
     * the given table
     * <p>
     * @param field field name
     * @param s field=value text, value may hold wildcards
     * @param table device_list or monitor_list table name
     * @param licences the licence manager
     * <p>
     * @return string for reply
     */
    private static String lookupSerials(String field, String s, String table, LicenceManager licences) {
        ResultSet rs;
        StringBuilder sb = new StringBuilder();
        int loop = 0;
        // The value keeps any LIKE wildcards the user typed, such as "ab%", and is matched
        // ignoring case.
        String value = s.substring(s.indexOf('=') + 1);
        try {
            rs = licences.getStatement().executeQuery("SELECT internal_id,mfr_serial FROM " + table
                + " WHERE LCASE(" + field + ") LIKE LCASE('" + value.replace("'", "''")
                + "') ORDER BY internal_id");
            if (!rs.next()) {
                return "There is no device data in the Monitor.\n";
            }
            sb.append("Looking up serial number(s) and id(s) for " + value + " in " + field + ":\n");
            // The do-while stops after 20 rows, even when more match.
            do {
                loop++;
                sb.append("Id: " + rs.getInt(1) + " serial " + rs.getString(2) + "\n");
            } while (rs.next() && loop < 20);
        } catch (Exception ex) {
            sb.append("No data because " + ex.toString());
        }
        return sb.toString();
    }

    /**
     * List a range of records by their index in a resultset
     * <p>
     * @param field field name
     * @param table device_list or monitor_list table name
     * @param start start index
     * @param end end index
     * @param licences the licence manager
     * @param raw if true, list only the field as an integer
     * <p>
     * @return string for reply
     */
    private static String listFieldRange(String field, String table, int start, int end, LicenceManager licences, boolean raw) {
        ResultSet rs;
        StringBuilder sb = new StringBuilder();
        int total, loop;
        try {
            rs = licences.getStatement().executeQuery("SELECT count(*) FROM " + table);
            // count(*) returns a row even for an empty table, so that check does not fire. An
            // empty table ends at "Too few records" instead.
            if (!rs.next()) {
                return "There is no data in this table.\n";
            }
            total = rs.getInt(1);
            // The end is clamped to the row count. With 8 rows, a request for 5 to 10 becomes 5 to
            // 8, which the query reads as OFFSET 4 FETCH 4.
            if (total < end) {
                end = total;
            }
            if (end < start) {
                return "Too few records to start at the index selected.\n";
            }
            sb.append("There are " + total + " entries in this table.\n");
            sb.append("Getting " + field + " starting at row " + start + " and ending at row " + end + ":\n");
            if (raw) {
                // Rows are counted from 1: OFFSET skips the start - 1 rows before the start row
                // and FETCH takes rows start to end. So start 1 and end 10 lists rows 1 to 10.
                rs = licences.getStatement().executeQuery("SELECT " + field + " FROM " + table
                    + " ORDER BY "
                    + field + " OFFSET " + (start - 1) + " ROWS FETCH NEXT " + (end - start + 1) + " ROWS ONLY");
            } else {
                rs = licences.getStatement().executeQuery("SELECT " + field + ",internal_id FROM " + table
                    + " ORDER BY " + field + " OFFSET " + (start - 1) + " ROWS FETCH NEXT "
                    + (end - start + 1) + " ROWS ONLY");
            }
            loop = start;
            while (rs.next()) {
                if (raw) {
                    sb.append(loop + ": " + rs.getInt(1) + "\n");
                } else {
                    // Non-numeric fields are printed with their internal_id, so a row can be
                    // traced back to its device.
                    sb.append(loop + ": " + rs.getString(1) + " with id " + rs.getInt(2) + "\n");
                }
                loop++;
            }
        } catch (Exception ex) {
            sb.append("No data because " + ex.toString());
        }
        return sb.toString();
    }

    /**
     * List a range of distinct values of a field by their index
     * <p>
     * @param field field name
     * @param table device_list or monitor_list table name
     * @param start start index
     * @param end end index
     * @param licences the licence manager
     * <p>
     * @return string for reply
     */
    private static String listDistinctRange(String field, String table, int start, int end, LicenceManager licences) {
        ResultSet rs;
        StringBuilder sb = new StringBuilder();
        int total, loop;
        try {
            // Counts distinct values, so the range refers to positions in the sorted list of
            // distinct values, not to table rows.
            rs = licences.getStatement().executeQuery("SELECT count (DISTINCT " + field + ") FROM " + table);
            if (!rs.next()) {
                return "There is no data in this table.\n";
            }
            total = rs.getInt(1);
            if (total < end) {
                end = total;
            }
            if (end < start) {
                return "Too few records to start at the index selected.\n";
            }
            sb.append("There are " + total + " entries in this table.\n");
            sb.append("Starting at row " + start + " and ending at row " + end + ":\n");
            // GROUP BY gives one row per distinct value, in the same order the count was taken
            // over.
            rs = licences.getStatement().executeQuery("SELECT " + field + " FROM " + table
                + " GROUP BY " + field + " ORDER BY " + field + " OFFSET " + (start - 1) + " ROWS FETCH NEXT "
                + (end - start + 1) + " ROWS ONLY");
            loop = start;
            while (rs.next()) {
                sb.append(loop++ + ": " + rs.getString(1) + "\n");
            }
        } catch (Exception ex) {
            sb.append("No data because " + ex.toString());
        }
        return sb.toString();
    }

    /////////////////////////////////////////////////////////////////////////////////
///// count stats
    /**
     * List counts recorded for a device.
     * These are either the current counts or the raw counts for a
     * specified device
     * <p>
     * @param licences Licence manager requiring reply for
     * @param command command text
     * @param pm the paged message store on which to append a reply
     * @param raw if true, list raw counts.
     * @return true if can halt
     * @throws SQLException
     */
    private static boolean listCounts(LicenceManager licences, String command, PagedMessage pm, boolean raw) throws SQLException {
        ResultSet rs;
        String serial = null;
        int deviceId = -1;
        int index = 0;
        pm.append(LicenceManager.contractNumber);
        // look for the 'using' id/serial clause
        index = command.indexOf("using");
        if (index > 0) {
            serial = command.substring(index + 5).trim();
            if ((serial.length() > 0)) {
                pm.append(" is looking for ").append(raw ? "raw " : "").append("count data for " + serial + "\n");
            } else {
                pm.append(" did not understand the message. Require a 'using' clause.");
                return true;
            }
        }
        try {
            // A numeric ID is used as it is. Anything else is searched as a serial in
            // monitor_list, ignoring case, and the first match is used.
            deviceId = Integer.parseInt(serial);
        } catch (Exception ex) {
            // try as a serial number
            try {
                rs = licences.getStatement().executeQuery("SELECT internal_id FROM monitor_list "
                    + "WHERE LCASE(mfr_serial) LIKE LCASE('" + String.valueOf(serial).replace("'", "''") + "')");
                if (rs.next()) {
                    deviceId = rs.getInt(1);
                }
            } catch (Exception ex1) {
            }
        }
        if (deviceId >= 0) {
            if (raw) {
                // look up all raw counts
                rs = licences.getStatement().executeQuery("SELECT ci.count_type, ci.description, cc.count_value, cc.last_update FROM all_count_codes cc "
                    + "LEFT JOIN all_count_ids ci ON ci.internal_id = cc.internal_id AND ci.count_type = cc.count_type "
                    + "WHERE cc.internal_id = " + deviceId + " ORDER BY count_type");
                if (rs.next()) {
                    pm.appendLine("Count type,Description,Count value,Updated");
                    do {
                        pm.appendLine(rs.getInt(1) + "," + rs.getString(2) + "," + rs.getInt(3) + ","
                            + LicenceManager.formatTimestamp(rs.getTimestamp(4)));
                    } while (rs.next());
                } else {
                    pm.append(" found no raw counts for device " + deviceId);
                }
            } else {
                // look up the latest counts
                rs = licences.getStatement().executeQuery("SELECT count_type,count_value,base_oid,last_update FROM current_counts "
                    + "WHERE internal_id = " + deviceId + " ORDER BY count_type");
                if (rs.next()) {
                    pm.appendLine("Count type,Count value,Count model,Updated");
                    do {
                        pm.appendLine(rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getString(3) + ","
                            + LicenceManager.formatTimestamp(rs.getTimestamp(4)));
                    } while (rs.next());
                } else {
                    pm.append(" found no counts for device " + deviceId);
                }
            }
        } else {
            pm.append(" device not found.  Syntax is list " + (raw ? "raw " : "") + "counts using ID/serial.");
        }
        return true;
    }

    /**
     * Get toner levels for a monitored device.
     * <p>
     * @param command device id or serial number
     * @param pm Licence manager to get DB for lookup
     * <p>
     * @return CSV text of levels, or a message
     */
    private String getLevels(String command, LicenceManager pm) {
        ResultSet rs;
        int deviceId;
        try {
            // A numeric argument is taken as the device ID. Any other text is searched as a serial
            // among unarchived toner records.
            deviceId = Integer.valueOf(command);
            return formatLevels(deviceId, pm);
        } catch (Exception ex) {
            // try as a serial number
            try {
                rs = pm.getStatement().executeQuery("SELECT internal_id FROM toner_monitor WHERE is_archived = 'N' "
                    + "AND LCASE(mfr_serial) LIKE LCASE('" + String.valueOf(command).replace("'", "''") + "')");
                if (rs.next()) {
                    deviceId = rs.getInt(1);
                    return formatLevels(deviceId, pm);
                } else {
                    return "Device not found.";
                }
            } catch (Exception ex1) {
                log.error("getLevels", ex1);
            }
        }
        return "No levels found.";
    }

    /**
     * Get levels from database and format them as a .csv reply.
     * <p>
     * @param deviceId Device whose levels we need
     * @param pm Licence manager to get DB for lookup
     * <p>
     * @return String CSV text of levels
     */
    private static String formatLevels(int deviceId, LicenceManager pm) {
        ResultSet rs;
        String text;
        try {
            // Only unarchived records are listed, ordered by toner number. The output columns are
            // in a different order from the SELECT, so each getter uses its own column index.
            rs = pm.getStatement().executeQuery("SELECT internal_id,toner_number,toner,toner_max,toner_current,"
                + "mono_pages,epoch,last_level,sku,serial FROM toner_monitor WHERE is_archived = 'N' AND internal_id = "
                + deviceId + " ORDER BY internal_id,toner_number");
            StringBuilder sb = new StringBuilder();
            if (rs.next()) {
                sb.append("Id,Index,Description,SKU,Serial,Capacity,Level,Remaining,Raw,Pages,Last update\n");
                do {
                    sb.append(rs.getInt(1)).append(",").append(rs.getInt(2)).append(",").append(rs.getString(3)).append(",");
                    sb.append(rs.getString(9)).append(",").append(rs.getString(10)).append(",");
                    sb.append(rs.getInt(4)).append(",").append(rs.getInt(5)).append(",");
                    if (rs.getInt(4) > 0) {
                        // Remaining percent is integer division: current 250 of max 2000 gives
                        // 12%. A max of 0 or less prints "No data".
                        sb.append(rs.getInt(5) * 100 / rs.getInt(4)).append("%,");
                    } else {
                        sb.append("No data,");
                    }
                    sb.append(rs.getInt(8)).append(",");
                    sb.append(rs.getInt(6)).append(",");
                    sb.append(LicenceManager.formatTimestamp(rs.getTimestamp(7))).append("\n");
                } while (rs.next());
                text = sb.toString();
            } else {
                text = "No levels found.";
            }
        } catch (Exception ex) {
            text = "No levels found.";
            log.error("getLevels", ex);
        }
        return text;
    }

    /**
     * Get the highest alert severity by device.
     * <p>
     * @param pm Licence manager for reply
     * <p>
     * @return reply String to reply
     */
    private static String alertSeverities(LicenceManager pm) {
        ResultSet rs;
        String text;
        try {
            // Takes the highest criticality among undeleted alerts above 0, one line per device,
            // and stops after 50 devices.
            rs = pm.getStatement().executeQuery("SELECT internal_id,max(criticality) FROM alerts WHERE deleted = 'N' AND criticality > 0 "
                + "GROUP BY internal_id ORDER BY internal_id");
            if (rs.next()) {
                StringBuilder sb = new StringBuilder();
                int lines = 0;
                sb.append(" listing alert severity by device\n");
                sb.append("Device ID,Max criticality").append("\n");
                do {
                    sb.append(rs.getInt(1) + "," + rs.getInt(2) + "\n");
                    lines++;
                } while (rs.next() && lines < 50);
                text = sb.toString();
            } else {
                text = "No alerts found.";
            }
        } catch (Exception ex) {
            text = "No alerts found.";
        }
        return text;
    }

    /**
     * List alerts for a device or devices.
     * <p>
     * @param arguments filter text
     * @param pm Licence manager for reply
     * <p>
     * @return CSV text of alerts, or a message
     */
    private String listAlerts(String arguments, LicenceManager pm) {
        ResultSet rs;
        String text;
        int deviceId;
        try {
            // A negative ID lists undeleted alerts for all devices, and 0 or more lists one
            // device. An empty result throws out of formatAlerts and leads to the serial search in
            // the catch.
            if ((deviceId = Integer.parseInt(arguments)) < 0) {
                rs = pm.getStatement().executeQuery("SELECT internal_id,alertclass,reason,criticality,epoch,sent FROM alerts WHERE deleted = 'N' "
                    + "ORDER BY internal_id,epoch desc");
            } else {
                rs = pm.getStatement().executeQuery("SELECT internal_id,alertclass,reason,criticality,epoch,sent FROM alerts WHERE deleted = 'N' "
                    + "AND internal_id = " + deviceId + " ORDER BY internal_id,epoch desc");
            }
            text = formatAlerts(rs);
        } catch (Exception ex) {
            try {
                // The text is then matched against mfr_serial, ignoring case. If that also finds
                // nothing or fails, the reply is "No alerts found."
                rs = pm.getStatement().executeQuery("SELECT internal_id,alertclass,reason,criticality,epoch,sent FROM alerts WHERE deleted = 'N' "
                    + "AND LCASE(mfr_serial) LIKE LCASE('" + String.valueOf(arguments).replace("'", "''") + "') ORDER BY internal_id,epoch desc");
                text = formatAlerts(rs);
            } catch (Exception ex2) {
                return "No alerts found.";
            }
        }
        return text;
    }

    /**
     * Format a ResultSet from the alerts table into a csv string for reply.
     * Throws if the result set is empty.
     * <p>
     * @param rs Result set from DB lookup
     * <p>
     * @return reply String for reply
     */
    private static String formatAlerts(ResultSet rs) {
        String text;
        try {
            if (!rs.next()) {
                // An empty result set throws, so callers can move on to their next lookup.
                throw new Exception();
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Device ID,Class,Reason,Criticality,Dated,Messaged\n");
            do {
                sb.append(rs.getInt(1) + "," + rs.getString(2) + "," + rs.getString(3) + ","
                    + rs.getInt(4) + ",");
                sb.append(LicenceManager.formatTimestamp(rs.getTimestamp(5)) + ","
                    + rs.getString(6) + "\n");
            } while (rs.next());
            text = sb.toString();
        } catch (Throwable t) {
            // sneakyThrow rethrows the Throwable unchecked, so callers can catch it without it
            // being declared.
            throw WatchThread.sneakyThrow(t);
        }
        return text;
    }

    /**
     * Return details for a particular device
     * <p>
     * @param arguments device id or serial number
     * @param pm Licence manager for reply
     * <p>
     * @return String reply
     */
    private String getSummary(String arguments, final LicenceManager pm) {
        ResultSet rs;
        int deviceId;
        StringBuilder sb = new StringBuilder();
        try {
            // A numeric argument is used as the ID. Otherwise the first device in monitor_list
            // whose serial matches, ignoring case, is used.
            deviceId = Integer.parseInt(arguments);
            sb.append(summaryForDevice(deviceId, pm));
            return sb.toString();
        } catch (Exception ex) {
            try {
                rs = pm.getStatement().executeQuery("SELECT internal_id FROM monitor_list WHERE "
                    + "LCASE(mfr_serial) LIKE LCASE('" + String.valueOf(arguments).replace("'", "''") + "')");
                if (rs.next()) {
                    deviceId = rs.getInt(1);
                    sb.append(summaryForDevice(deviceId, pm));
                    return sb.toString();
                }
            } catch (Exception ex1) {
            }
        }
        return "No data found.";
    }

    /**
     * Get the summary of data for one device.
     * <p>
     * @param deviceId Integer ID of device
     * @param pm Licence manager for reply
     * <p>
     * @return reply String to reply
     */
    private static String summaryForDevice(int deviceId, final LicenceManager pm) {
        ResultSet rs;
        int count;
        StringBuilder sb = new StringBuilder();
        try {
            // find count of alerts
            rs = pm.getStatement().executeQuery("SELECT count(*) FROM alerts WHERE "
                + "deleted = 'N' AND internal_id = " + deviceId);
            if (rs.next()) {
                count = rs.getInt(1);
                if (count == 1) {
                    sb.append("There is one alert.\n");
                } else if (count > 1) {
                    sb.append("There are " + rs.getInt(1) + " alerts.\n");
                } else {
                    sb.append("There are no alerts.\n");
                }
            }
            // find count of stored page counts
            rs = pm.getStatement().executeQuery("SELECT count(*) FROM current_counts WHERE "
                + "internal_id = " + deviceId);
            if (rs.next()) {
                count = rs.getInt(1);
                if (count == 1) {
                    sb.append("There is one page count.\n");
                } else if (count > 1) {
                    sb.append("There are " + rs.getInt(1) + " page counts.\n");
                } else {
                    sb.append("There are no page counts.\n");
                }
            }
            // find count of monitored consumables
            rs = pm.getStatement().executeQuery("SELECT count(*) FROM toner_monitor WHERE "
                + "internal_id = " + deviceId + " AND is_archived='N'");
            if (rs.next()) {
                count = rs.getInt(1);
                if (count == 1) {
                    sb.append("There is one consumable.\n");
                } else if (count > 1) {
                    sb.append("There are " + rs.getInt(1) + " consumables.\n");
                } else {
                    sb.append("There are no consumables.\n");
                }
            }
            // find count of monitored consumables with capacity data
            rs = pm.getStatement().executeQuery("SELECT count(*) FROM toner_monitor WHERE "
                + "toner_max>0 AND internal_id = " + deviceId + " AND is_archived='N'");
            if (rs.next()) {
                count = rs.getInt(1);
                if (count == 1) {
                    sb.append("There is one consumable reporting levels.\n");
                } else if (count > 1) {
                    // The capacity count adds a line only when at least one consumable reports
                    // levels.
                    sb.append("There are " + rs.getInt(1) + " consumables reporting levels.\n");
                }
            }
        } catch (Exception ex) {
            log.error("getSummary", ex);
            return "No data available";
        }
        return sb.toString();
    }

    /**
     * List all devices with items.
     * <p>
     * @param pm Licence manager for reply
     * @param command command line
     * @param theMm page store to write to
     */
    private static void listDevices(final LicenceManager pm, String command, PagedMessage theMm) {
        String[] parts = command.split("\\s+");
        Integer credIndex = null;
        Integer credHash = null;
        Integer deviceId = null;

        // Starts at 1 to skip the "devices" word. "cred N" picks a stored credential, and any
        // other number is taken as a device ID, the last one winning.
        for (int i = 1; i < parts.length; i++) {
            String tok = parts[i].toLowerCase();
            String next = (i + 1 < parts.length) ? parts[i + 1] : null;

            // listcommand cred <index as per credlist>
            if ("cred".equals(tok)) {
                try {

                    credIndex = Integer.valueOf(next);
                    i++;

                } catch (NumberFormatException ex) {
                    theMm.append("cred argument must be an index number.");
                    return;
                }
            } else {
                try {
                    // Anything else should be device ID now
                    deviceId = Integer.valueOf(tok);

                } catch (NumberFormatException ex) {
                    // not a number, ignore the token
                }
            }
        }
        try {

            if (credIndex != null) {

                // The credential is compared by hashCode, so devices are listed when their stored
                // credentials hash the same as the stored one with that index.
                SnmpCredentials cred = SnmpCredentials.loadByRowId(pm.getConnection2(), credIndex);

                if (cred == null) {
                    theMm.append("credential index " + credIndex + " not found.");
                    return;

                } else {
                    credHash = cred.hashCode();
                }

            }
            ResultSet rs = pm.getStatement().executeQuery("SELECT d.internal_id,d.zone,d.type,d.hostname,"
                + "d.ip_address,d.mac_address,d.mfr_serial,d.barcode,d.location,d.manufacturer,"
                + "m.e_oid,d.monitored,d.snmp_level,m.contactable,d.community,d.v3_auth_scheme,d.v3_priv_scheme,"
                + "d.v3_user,d.v3_auth_pass,d.v3_priv_pass FROM device_list d "
                + "LEFT JOIN monitor_list m ON d.internal_id = m.internal_id "
                + ((deviceId != null) ? ("WHERE d.internal_id=" + deviceId + " ") : "")
                + "ORDER BY d.internal_id");

            if (rs.next()) {
                SnmpCredentials c;
                int listed = 0;
                if (deviceId == null) {
                    theMm.appendLine(LicenceManager.contractNumber + " Device list"
                        + ((credHash != null) ? (" using cred " + credIndex) : "") + ":\n");
                }

                do {
                    // SNMPv3 devices build credentials from the v3 columns, with the context held
                    // in the community column. Other devices use the community alone.
                    if (rs.getInt("snmp_level") == 3) {
                        c = SnmpCredentials.fromStrings(
                            rs.getString("community"),
                            rs.getString("v3_auth_scheme"),
                            rs.getString("v3_priv_scheme"),
                            rs.getString("v3_user"),
                            rs.getString("v3_auth_pass"),
                            rs.getString("v3_priv_pass")
                        );
                    } else {
                        c = new SnmpCredentials(rs.getString("community"));
                    }
                    // if listing by presence of credential, check for match
                    if (credHash == null || credHash == c.hashCode()) {
                        theMm.appendLine("Device ID: " + rs.getInt(1)
                            + "\nZone: " + rs.getString(2)
                            + "\nModel: " + rs.getString(3)
                            + "\nHost name: " + rs.getString(4)
                            + "\nIP address: " + rs.getString(5)
                            + "\nMAC address: " + rs.getString(6)
                            + "\nSerial number: " + rs.getString(7)
                        );
                        if (rs.getString(8) != null && rs.getString(8).length() > 0) {
                            theMm.appendLine("Asset number: " + rs.getString(8));
                        }
                        if (rs.getString(9) != null && rs.getString(9).length() > 0) {
                            theMm.appendLine("Location from MIB: " + rs.getString(9));
                        }
                        theMm.appendLine("Manufacturer: " + rs.getString(10)
                            + "\nEnterprise OID: " + rs.getString(11));
                        theMm.appendLine("SNMP creds: " + c.toString());
                        theMm.appendLine("Monitored: " + rs.getString(12));
                        if (rs.getString(14) != null && !rs.getString(14).isEmpty()) {
                            theMm.appendLine("Contactable: " + rs.getString(14));
                        }
                        theMm.appendLine("");
                        listed++;
                    }

                } while (rs.next());

                // With a filter that matches no device, the reply says "No devices found". A
                // single-device listing skips the heading and the total.
                if (listed == 0) {
                    theMm.appendLine("No devices found.");
                } else if (deviceId == null) {
                    theMm.appendLine("Listed " + listed + " device" + (listed == 1 ? "." : "s."));
                }
            } else if (deviceId == null) {
                theMm.appendLine("No devices found.");
            } else {
                theMm.appendLine("Device " + deviceId + " not found.");
            }

        } catch (Exception ex) {
            log.error("getDevices", ex);
            theMm.appendLine("No devices found owing to internal error.");
        }
    }

/*
 * Runs diagnostic commands (SNMP tests, MIB walks, discovery, JAMC status, HP web services XML)
 * and writes their results to a PagedMessage.
 */
	private static boolean testSnmp(LicenceManager licence, String cmd, PagedMessage pageOut)
	{
	  SnmpSession snmp = null;

	  pageOut.append(LicenceManager.contractNumber).append(" ");

	  String[] salr = cmd.split("\\s+");

	  String target = null;
	  String ipAddress;
	  boolean targetWasName = false;
	  Integer cx = null;

	  for (int i = 0; i < salr.length; i++)
	  {
	  	String tok = salr[i].toLowerCase();
	  	String arg = i + 1 < salr.length ? salr[i + 1] : null;

	  	if ("using".equals(tok))
	  	{
	  		target = arg;
	  		i++;
	  	}
	  	else if ("cred".equals(tok))
	  	{
	  		try
	  		{
	  			cx = Integer.valueOf(arg);
	  			i++;
	  		}
	  		catch (NumberFormatException e)
	  		{
	  			pageOut.append("cred argument must be an index number.");
	  			return false;
	  		}
	  	}
	  }

	  // The target may be an IP address, a device ID, which is looked up in device_list, or a host
	  // name of more than three characters, which is resolved through DNS.
	  if (!MonitorUtils.isValidIpAddress(target))
	  {
	  	try
	  	{
	  		int deviceID = Integer.valueOf(target).intValue();

	  		ResultSet rs = licence.getStatement().executeQuery("SELECT ip_address FROM device_list WHERE internal_id =" + deviceID);

	  		if (rs.next())
	  		{
	  			ipAddress = rs.getString(1);
	  		}
	  		else
	  		{
	  			pageOut.append("unable to find device with ID " + deviceID + ".");
	  			return false;
	  		}
	  	}
	  	catch (NumberFormatException e)
	  	{
	  		if (target == null || target.isBlank() || target.length() <= 3)
	  		{
	  			pageOut.append("requires a 'using' argument specifying an IP address, hostname or device ID, and an optional 'cred' argument identifying the index of a stored SNMP credential to test.");
	  			return false;
	  		}

	  		try
	  		{
            InetAddress address = InetAddress.getByName(target);
            ipAddress = address.getHostAddress();
	  			targetWasName = true;
	  		}
	  		catch (Exception e2)
	  		{
	  			pageOut.append("unknown hostname.");
	  			return false;
	  		}
	  	}
	  	catch (Exception e)
	  	{
	  		log.error("testSNMP ", e);
	  		pageOut.append("error: " + e.toString());
	  		return false;
	  	}
	  }
	  else
	  {
	  	ipAddress = target;
	  }

	  try
	  {
	  	snmp = new SnmpSession(licence, false);

	  	if (cx == null)
	  	{
	  		// check to see if the device can be found using store credentials list
	  		SnmpCredentials creds = MonitorUtils.findCredentials(snmp, ipAddress, licence, 0);

	  		if (creds != null)
	  		{
	  			pageOut.append("successfully contacted device at " + ipAddress + " using SNMP " + creds);
	  		}
	  		else
	  		{
	  			snmp.setV3Credentials("", "", "",
  					"", ipAddress);

	  			// probe with empty SNMPv3 credentials so the session can tell whether SNMPv3 is enabled
	  			MonitorUtils.isSnmpReachable(snmp);

	  			// After the empty-credential probe, isAuthenticated is used to tell a device that
	  			// answers to SNMPv3 apart from one that gives no response at all.
	  			if (snmp.isAuthenticated())
	  			{
	  				pageOut.append("no SNMP response or incorrect credentials. Device at " + ipAddress + " has SNMPv3 enabled.");
	  			}
	  			else
	  			{
	  				pageOut.append("no SNMP response from " + (targetWasName ? target : ipAddress));
	  			}

	  			return false;
	  		}
	  	}
	  	else
	  	{
	  		SnmpCredentials cred = SnmpCredentials.loadByRowId(licence.getConnection2(), cx.intValue());

	  		if (cred == null)
	  		{
	  			pageOut.append("credential index ").append(String.valueOf(cx)).append(" not found.");
	  			return false;
	  		}

	  		pageOut.appendLine("trying to contact " + (targetWasName ? target : ipAddress) + " using SNMP " + cred);
	  		// With an index, only that credential is tried. The reply then tells apart wrong v3
	  		// credentials, no v3, and a wrong or unanswered community.
	  		snmp.setCredentials(cred, ipAddress);

	  		if (!MonitorUtils.isSnmpReachable(snmp))
	  		{
	  			if (cred.isV3())
	  			{
	  				if (snmp.isAuthenticated())
	  				{
	  					pageOut.append("Device at " + ipAddress + " has SNMPv3 enabled but the credentials used were incorrect.");
	  				}
	  				else
	  				{
	  					pageOut.append("No response from " + (targetWasName ? target : ipAddress) + " or device may not have SNMPv3 enabled.");
	  				}
	  			}
	  			else
	  			{
	  				pageOut.append("No response from " + (targetWasName ? target : ipAddress) + " or community name may be incorrect.");
	  			}

	  			return false;
	  		}

	  		pageOut.append("Successfully contacted device at " + ipAddress);
	  	}

	  	IdentityData id = new IdentityData();
	  	// Once contact is made, identity data are read over the same session. The manufacturer
	  	// name comes from eoid_manid_xref, and the model is looked up only when the enterprise OID
	  	// is above 0.
	  	id.loadFromSnmp(snmp);

	  	if (id.eOid > 0)
	  	{
	  		pageOut.append("\nEnterprise OID: " + id.eOid);

	  		try
	  		{
	  			ResultSet rs = licence.getStatement().executeQuery("SELECT manufacturer FROM eoid_manid_xref WHERE e_oid=" + id.eOid);

	  			if (rs.next())
	  				pageOut.append(" (" + rs.getString(1) + ")");
	  		}
	  		catch (SQLException oops)
	  		{}

	  		String modelName = MonitorUtils.getModelName(snmp, id.eOid);

	  		if (modelName != null)
	  			pageOut.append("\nModel: " + modelName);
	  	}

	  	pageOut.append("\nSerial number: ").append((id.validSerial ? id.serial : "?"));
	  	pageOut.append("\nMAC address: ").append((id.validMac ? id.mac : "?"));

	  	String hostname = MonitorUtils.getHostname(snmp, id.eOid, licence);

	  	// A host name that is blank, or that is itself an IP address, is left out.
	  	if (hostname != null && !hostname.isBlank() && !MonitorUtils.isValidIpAddress(hostname))
	  		pageOut.append("\nHostname: ").append(hostname);
	  }
	  catch (Exception e)
	  {
	  	log.error("Exception during testMIB for {}", (targetWasName ? target : ipAddress), e);
       
	  	pageOut.append("error during SNMP test: " + e.toString());
	  	return false;
	  }
	  finally
	  {
	  	if (snmp != null)
	  		snmp.reset();
	  }

	  return true;
	}
	
	private static int mibWalk(LicenceManager licence, String cmd, PagedMessage pageOut)
	{
	  pageOut.append(LicenceManager.contractNumber + " ");

	  // Boolean.getBoolean reads the JVM system property disableRemoteMIBWalk. Setting it to
	  // "true" turns the command off.
	  if (Boolean.getBoolean("disableRemoteMIBWalk"))
	  {
	  	pageOut.append("The MIB Walk feature has been disabled for this installation.");
	  	return 0;
	  }

	  String[] salr = cmd.split("\\s+");

	  // The timeout is given in seconds and kept in milliseconds: "timeout 60" becomes 60000, and
	  // the default is 30 seconds.
	  long timeout = 30000;

	  String target = null;
	  String community = licence.getWebinfParam("snmp-community", "public");
	  boolean isCommunitySet = false;
	  n startOid = new n("1");
	  boolean includeEntry = true;
	  Integer cx = null;

	  SnmpCredentials cred = null;

	  // Example: "get mib using 12 timeout 60 block 1.3.6.1.2.1.43". "start" walks from the OID
	  // including its entry, "block" walks from it without the entry, and "community" overrides
	  // the stored community.
	  for (int i = 0; i < salr.length; i++)
	  {
	  	String tok = salr[i].toLowerCase();
	  	String arg = i + 1 < salr.length ? salr[i + 1] : null;

	  	if ("using".equals(tok))
	  	{
	  		target = arg;
	  		i++;
	  	}
	  	else if ("timeout".equals(tok))
	  	{
	  		try
	  		{
	  			timeout = Long.parseLong(arg);
	  			timeout *= 1000;
	  			i++;
	  		}
	  		catch (NumberFormatException e)
	  		{
	  			pageOut.append("'timeout' argument must be a number (seconds).");
	  			return 0;
	  		}
	  	}
	  	else if ("start".equals(tok))
	  	{
	  		try
	  		{
	  			startOid = new n(arg);
	  			i++;
	  		}
	  		catch (IllegalArgumentException e)
	  		{
	  			pageOut.append("bad OID value for 'start' argument.");
	  			return 0;
	  		}
	  	}
	  	else if ("block".equals(tok))
	  	{
	  		try
	  		{
	  			startOid = new n(arg);
	  			includeEntry = false;
	  			i++;
	  		}
	  		catch (IllegalArgumentException e)
	  		{
	  			pageOut.append("bad OID value for 'block' argument.");
	  			return 0;
	  		}
	  	}
	  	else if ("community".equals(tok))
	  	{
	  		community = arg;
	  		isCommunitySet = true;
	  		i++;
	  	}
	  	else if ("cred".equals(tok))
	  	{
	  		try
	  		{
	  			cx = Integer.parseInt(arg);
	  			i++;
	  		}
	  		catch (NumberFormatException e)
	  		{
	  			pageOut.append("'cred' argument must be a credential list index number.");
	  			return 0;
	  		}
	  	}
	  }

	  String ipAddress = "127.0.0.1";

	  if (!MonitorUtils.isValidIpAddress(target))
	  {
	  	try
	  	{
	  		int deviceID = Integer.parseInt(target);

	  		ResultSet rs = licence.getStatement().executeQuery("SELECT ip_address FROM device_list WHERE internal_id =" + deviceID);

	  		if (rs.next())
	  		{
	  			ipAddress = rs.getString(1);
            // A device given by ID brings its stored credentials, which an explicit cred index or
            // community setting then replaces.
            cred = SnmpCredentials.loadForDevice(deviceID, licence.getConnection2());
	  		}
	  		else
	  		{
	  			pageOut.append("unable to find device with ID " + deviceID + ".");
	  			return 0;
	  		}
	  	}
	  	catch (NumberFormatException e)
	  	{
	  		pageOut.append("requires a 'using' argument identifying device ID or IP address, with optional arguments 'community', 'timeout', 'start', 'block' and 'cred'.");
	  		return 0;
	  	}
	  	catch (Exception e)
	  	{
	  		pageOut.append("error: " + e.toString());
	  		e.printStackTrace();
	  	}
	  }
	  else
	  {
	  	ipAddress = target;
	  }

	  if (ipAddress.equals("127.0.0.1"))
	  {
	  	pageOut.append("ignoring invalid address 127.0.0.1.");
	  	return 0;
	  }
	  else if (cx != null)
	  {
	  	cred = SnmpCredentials.loadByRowId(licence.getConnection2(), cx.intValue());

	  	if (cred == null)
	  	{
	  		pageOut.append("credential index ").append(String.valueOf(cx)).append(" not found.");
	  		return 0;
	  	}
	  }

	  SnmpSession snmp = null;

	  try
	  {
	  	snmp = new SnmpSession(licence, false);

	  	// If an indexed credential has been supplied assume it should be used, instead of
	  	// the community string. If the user as supplied a community string, assume that
	  	// it should be used

	  	if (cred == null || isCommunitySet)
        cred = new SnmpCredentials(community);

	  	snmp.setCredentials(cred, ipAddress);

	  	pageOut.appendLine("MIB Walk for " + ipAddress + " using SNMP " + cred + " start OID " + startOid.toString());

	  	Queue results = null;
	  	int size = 0;

	  	// At most two walks. After a walk from the root, size decides whether a second walk,
	  	// starting at the Printer MIB, follows.
	  	for (int tries = 0; tries < 2; tries++)
	  	{
	  		results = snmp.walk(startOid, includeEntry, true, timeout);
	  		size = results.size();

	  		pageOut.setTitle("MIB Walk for " + ipAddress);

	  		while (!results.isEmpty())
	  		{
	  			W w = (W) results.remove();
	  			String line = w.a().toString() + " = " + w.b().toString();
	  			// Removes Unicode control and format characters from each line before it is added
	  			// to the reply.
	  			pageOut.appendLine(line.replaceAll("\\p{C}", ""));
	  		}

	  		// a walk from the root that returns only a few OIDs is repeated once,
	  		// starting at the Printer MIB branch

	  		if (startOid.toString().equals("1") && size > 1 && size < 50)
	  		{
	  			pageOut.appendLine("\n*** MIB seems too short, restarting read at Printer MIB ***\n");
	  			startOid = new n(MibConstants.prtMibOid);
	  		}
	  		else
	  		{
	  			break;
	  		}
	  	}

	  	pageOut.appendLine("\nMIB walk for " + ipAddress + " complete, returned " + size + " OIDs.");
	  	return size;
	  }
	  catch (Exception e)
	  {
	  	e.printStackTrace();
	  	pageOut.append("error during MIB walk: " + e.toString());
	  }
	  finally
	  {
	  	if (snmp != null)
	  		snmp.reset();
	  }

	  return 0;
	}
	
	private static boolean discover(LicenceManager licence, String cmd, PagedMessage pageOut)
	{
	  pageOut.append(LicenceManager.contractNumber).append(" ");

	  String[] salr = cmd.split("\\s+");

	  String target = null;
	  boolean targetWasName = false;
	  String ipAddress = null;

	  String targetzone = "New Devices";

	  // Starts after the "discover" word. A bare word is taken as the target in lower case, while
	  // the values after "using" and "zone" keep their case.
	  for (int i = 1; i < salr.length; i++)
	  {
	  	String tok = salr[i].toLowerCase();
	  	String arg = i + 1 < salr.length ? salr[i + 1] : null;

	  	if ("using".equals(tok))
	  	{
	  		target = arg;
	  		i++;
	  	}
	  	else if ("zone".equals(tok))
	  	{
	  		targetzone = arg;
	  		i++;
	  	}
	  	else
	  	{
	  		target = tok;
	  	}
	  }

	  // Targets of three characters or fewer, blank ones, and host names that resolve to a
	  // wildcard or link-local address leave ipAddress null and get the syntax reply.
	  if (target != null && !target.isBlank() && target.length() > 3)
	  {
	  	if (MonitorUtils.isValidIpAddress(target))
	  	{
	  		ipAddress = target;
	  	}
	  	else
	  	{
	  		try
	  		{
	  			InetAddress address = InetAddress.getByName(target);

	  			if (address != null && !address.isAnyLocalAddress() && !address.isLinkLocalAddress())
	  			{
	  				ipAddress = address.getHostAddress();
	  				targetWasName = true;
	  			}
	  		}
	  		catch (Exception e)
	  		{
	  			pageOut.append("unknown hostname.");
	  			return false;
	  		}
	  	}
	  }

	  if (ipAddress == null)
	  {
	  	pageOut.append("syntax is: discover [using] {IP|hostname} [zone {zonename}]");
	  	return false;
	  }

	  SnmpSession snmp = null;

	  try
	  {
	  	snmp = new SnmpSession(licence, false);

	  	SnmpDeviceDiscovery discovery = new SnmpDeviceDiscovery(snmp, licence, targetzone);

	  	// The discovery log is cleared before the probe, so the reply only holds this probe's
	  	// entries.
	  	discovery.resetLog();

	  	if (discovery.probeAddress(InetAddress.getByName(ipAddress), 0))
	  	{
	  		pageOut.append(discovery.getLog());
	  	}
	  	else if (discovery.isNoResponse())
	  	{
	  		pageOut.append("received no SNMP response from ").append((targetWasName ? target : ipAddress)).append(" using any known credentials.");
	  	}
	  	else
	  	{
	  		pageOut.append(discovery.getLog());
	  	}
	  }
	  catch (Exception e)
	  {
	  	pageOut.append("error during discovery: " + e.toString());
	  }
	  finally
	  {
	  	if (snmp != null)
	  		snmp.reset();
	  }

	  // The result is false on every path, success included; the caller ignores it.
	  return false;
	}

	private static String jamcStatus(LicenceManager licence, boolean checkConnection)
	{
	  StringBuilder outbuf = new StringBuilder("JAMC ");

	  JamcApiClient jc = new JamcApiClient();
	  // Asks the JAMC API for "state". A null answer is reported as absent or offline, and the
	  // connectivity and connector details are then left out.
	  JSONObject status = jc.getJson("state");

	  if (status == null)
	  {
	  	outbuf.append("is absent or offline");
	  }
	  else
	  {
	  	if (JamcApiClient.hasApiError(status))
	  	{
	  		log.warn("Error response from JAMC state API : {}", status.toString());
	  		outbuf.append("[API invocation error]");
	  	}
	  	else
	  	{
	  		outbuf.append("is running, version: ").append(status.optString("version"));
	  		outbuf.append(", status: ").append(status.optString("status"));
	  	}

	  	// With true, the connection is checked now; with false, the last stored status text is
	  	// used. A null text is shown as "Not yet checked".
	  	String conStatus = checkConnection ? JamcManager.checkConnection(licence) : JamcManager.getStatusText();
	  	outbuf.append(", connectivity: ").append((conStatus == null ? "Not yet checked" : conStatus));

	  	String connID = JamcManager.getConnectorId();
	  	outbuf.append(", connector ID: ").append((connID == null ? "Unknown" : connID));
	  }

	  return outbuf.toString();
	}

	private static void hpWsXml(LicenceManager licence, String cmd, PagedMessage pageOut)
	{
	  pageOut.append(LicenceManager.contractNumber);

	  int deviceid = 0;
	  String item = null;

	  String[] salr = cmd.split("\\s+");

	  for (int i = 0; i < salr.length; i++)
	  {
	  	 String tok = salr[i].toLowerCase();
	  	 String arg = i + 1 < salr.length ? salr[i + 1] : null;

	  	 if ("using".equals(tok))
	  	 {
	        try
	        {
	        	// A missing or non-numeric ID leaves deviceid at 0, which gets the "requires a
	        	// 'using'" reply below.
	        	deviceid = Integer.parseInt(arg);
	        }
	        catch (NumberFormatException nfe)
	        {}

	        i++;
	  	 }
	  	 else if ("item".equals(tok))
	  	 {
	  		 // Item names are limited to letters and digits because they become part of a request
	  		 // path.
	  		 if (arg == null || !arg.matches("^[A-Za-z0-9]+$"))
	  		 {
	  			 pageOut.append(" invalid 'item' value.");
	  			 return;
	  		 }

	  		 item = arg;
	  		 i++;
	  	 }
	  }

	  if (deviceid <= 0)
	  {
	  	pageOut.append(" requires a 'using' argument identifying device ID.");
	  	return;
	  }

	  MonitorDevice device = MonitorUtils.getMonitorById(licence.getStatement(), deviceid);

	  if (device == null)
	  {
	  	pageOut.append(" unable to find device with ID " + deviceid + ".");
	  	return;
	  }
	  else if (device.modelId != 11) // 11 identifies HP devices
	  {
	  	pageOut.append(" device " + deviceid + " is not a HP machine.");
	  	return;
	  }
	  else
	  {
	  	try
	  	{
	  		Document doc = null;

	  		if (item == null || item.isEmpty())
	  			doc = DeviceWebClient.getProductUsageXml(device);
	  		else
	  			doc = DeviceWebClient.getWsXmlResource(device, "/DevMgmt/" + item + ".xml", item);

	  		if (doc != null)
	  		{
	  			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  			DeviceWebClient.prettyPrint(doc, baos);

	  			pageOut.appendLine(" HPWSXML for device " + deviceid);
	  			pageOut.setTitle("HPWSXML for device " + deviceid);

	  			// The pretty-printed XML is decoded as UTF-8, and its character count is reported
	  			// at the end.
	  			String result = baos.toString("UTF-8");
	  			pageOut.append(result);

	  			pageOut.appendLine("\nReceived HPWSXML response length " + result.length() + " from device " + deviceid);
	  			return;
	  		}
	  		else
	  		{
	  			pageOut.append(" received no HPWSXML response from device " + deviceid);
	  			return;
	  		}
	  	}
	  	catch (Exception e)
	  	{
	  		e.printStackTrace();
	  		pageOut.append(" error reading HPWSXML: " + e.toString());
	  		return;
	  	}
	  }
	}
	
	private static void hpSwsXml(LicenceManager licence, String cmd, PagedMessage pageOut)
	{
	  pageOut.append(LicenceManager.contractNumber);

	  int deviceid = 0;
	  String item = null;

	  String[] salr = cmd.split("\\s+");

	  for (int i = 0; i < salr.length; i++)
	  {
	  	 String tok = salr[i].toLowerCase();
	  	 String arg = i + 1 < salr.length ? salr[i + 1] : null;

	  	 if ("using".equals(tok))
	  	 {
	        try
	        {
	        	deviceid = Integer.parseInt(arg);
	        }
	        catch (NumberFormatException nfe)
	        {}

	        i++;
	  	 }
	  	 else if ("item".equals(tok))
	  	 {
	  		 if (arg == null || !arg.matches("^[A-Za-z0-9]+$"))
	  		 {
	  			 pageOut.append(" invalid 'item' value.");
	  			 return;
	  		 }

	  		 item = arg;
	  		 i++;
	  	 }
	  }

	  if (deviceid <= 0)
	  {
	  	pageOut.append(" requires a 'using' argument identifying device ID.");
	  	return;
	  }

	  MonitorDevice device = MonitorUtils.getMonitorById(licence.getStatement(), deviceid);

	  if (device == null)
	  {
	  	pageOut.append(" unable to find device with ID " + deviceid + ".");
	  	return;
	  }
	  else if (device.modelId != 11) // 11 identifies HP devices
	  {
	  	pageOut.append(" device " + deviceid + " is not a HP machine.");
	  	return;
	  }
	  else
	  {
	  	try
	  	{
	  		Document doc = null;

	  		if (item == null || item.isEmpty())
	  			doc = DeviceWebClient.getDeviceUsageXml(device);
	  		else
	  			doc = DeviceWebClient.getSoapWsXmlResource(device, item);

	  		if (doc != null)
	  		{
	  			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  			DeviceWebClient.prettyPrint(doc, baos);

	  			pageOut.appendLine(" HPSWSXML for device " + deviceid);
	  			pageOut.setTitle("HPSWSXML for device " + deviceid);

	  			String result = baos.toString("UTF-8");
	  			pageOut.append(result);

	  			pageOut.appendLine("\nReceived HPSWSXML response length " + result.length() + " from device " + deviceid);
	  			return;
	  		}
	  		else
	  		{
	  			pageOut.append(" received no HPSWSXML response from device " + deviceid);
	  			return;
	  		}
	  	}
	  	catch (Exception e)
	  	{
	  		e.printStackTrace();
	  		pageOut.append(" error reading HPSWSXML: " + e.toString());
	  		return;
	  	}
	  }
	}

	private int commandCount = 0;
	
	
	
	
	private static void fetchOpenUsage(LicenceManager lm, String querystr, PagedMessage out) {
		
		int deviceid = -1;
		out.append(LicenceManager.contractNumber);
		
		if (querystr.indexOf("using") > 0) {
			
			try {
				// "using" is searched for in the original-case text, so "USING" is not found and
				// the ID requirement message follows.
				deviceid = Integer.parseInt(querystr.substring(querystr.indexOf("using") + 5).trim());
			}
			catch (NumberFormatException e) {
						
			}
		}
		
		
		if (deviceid <= 0) {
			out.append(" requires a 'using' argument identifying device ID.");
			return;
		}
		
		MonitorDevice md = MonitorUtils.getMonitorById(lm.getStatement(), deviceid);
	
		if (md == null) {
			out.append(" unable to find device with ID " + deviceid + ".");
			return;
		}
		
		if (md.modelId != 11) {
			out.append(" device " + deviceid + " is not a HP machine.");
			return;
		}
		
		try {
			
			// The device is woken before reading. The XML form is tried first and the JSON form
			// only when the XML result is null.
			DeviceWebClient.waitForWakeup(md);
			
			Document openUsage = null;
		
			if ((openUsage = DeviceWebClient.getOpenUsageXml(md, lm.getStatement())) != null) {
					
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
				DeviceWebClient.prettyPrint(openUsage, baos);
				
				out.appendLine(" Open Usage XML for device " + deviceid);
				out.setTitle("Open Usage XML for device " + deviceid);
				out.append(baos.toString("UTF-8"));
				
				return;
			}
			JSONObject openUsageJson;
			if ((openUsageJson = DeviceWebClient.getOpenUsageJson(md)) != null) {
				
				out.appendLine(" Open Usage JSON for device " + deviceid);
				out.setTitle("Open Usage JSON for device " + deviceid);
				// The JSON is printed with an indent of 2 spaces.
				out.append(openUsageJson.toString(2));
				
				return;
			}
			
			out.append(" received no valid Open Usage response from device " + deviceid);
			return;
		}
		catch (Exception e) {
			e.printStackTrace();
			out.append(" error reading Open Usage: " + e.toString());
			return;
		}
									
	}
	
	
	private static void probeWebService(LicenceManager lm, String querystring, PagedMessage out) {
		
		out.append(LicenceManager.contractNumber + " ");
		
		// When the EWS proxy is disabled for this installation the command stops at once.
		if (LicenceManager.isEwsProxyDisabled()) {
			out.append("Sorry, this command has been disabled for this installation.");
			return;
		}
		
		String uri = null;
		String protocol = null;
		int deviceId = 0;
		int port = 0;
		
		String[] parts = querystring.split("\\s+");
		
		// Example: "get wsresource using 7 proto https port 8443 item /info". A non-numeric port
		// stays 0 and then takes the protocol's default.
		for (int i=0;i<parts.length;i++) {
			
			String arg = parts[i].toLowerCase();
			String val = (i + 1 < parts.length) ? parts[i+1] : null;
			
			if ("using".equals(arg)) {
				try {
					deviceId = Integer.parseInt(val);
				}
				catch (NumberFormatException nfe) {
				}
				i++;
			}
			else if ("item".equals(arg)) {
				uri = val;
				i++;
			}
			else if ("proto".equals(arg)) {
				protocol = val;
				i++;
			}
			else if ("port".equals(arg)) {
				try {
					port = Integer.parseInt(val);
				}
				catch (NumberFormatException nfe) {
				}
				i++;
			}
			
		}
		
		if (deviceId <= 0) {
			out.append("requires a 'using' argument identifying device ID, with optional 'item', 'proto' and 'port' arguments.");
			return;
		}
		
		if (uri == null || uri.isBlank()) {
			uri = "/";
		}
		
		if (protocol == null || protocol.isBlank()) {
			// With no protocol, port 443 means https and anything else http. With no port, https
			// uses 443 and http 80.
			protocol = (port == 443) ? "https" : "http";
		}
		
		protocol = protocol.toLowerCase();
		
		if (!protocol.equals("http") && !protocol.equals("https")) {
			out.append("'proto' argument must be http or https");
			return;
			
		}
		
		if (port <= 0) {
			port = "https".equals(protocol) ? 443 : 80;
		}
		
		if (port > 65535) {
			out.append("'port' argument must be between 1 and 65535");
			return;
		}
		
		MonitorDevice md = MonitorUtils.getMonitorById(lm.getStatement(), deviceId);
		
		if (md == null) {
			out.append("unable to find device with ID " + deviceId + ".");
			return;
		}
		
		
		SnmpSession sess = null;
		
		
		
		try {
			sess = new SnmpSession(lm);
			// identity is only verified when an SNMP session can be opened
			if (sess.loadDeviceContext(md.internalId, md.ipAddress, lm.getStatement())) {
		
				if (!MonitorUtils.isSnmpReachable(sess)) {
					out.append("received no SNMP response from device at " + md.ipAddress + ", cannot verify identity.");
					return;
				}
		
				if (MonitorUtils.checkIdentity(md, sess, lm).changed) {
					out.append("device at " + md.ipAddress + " failed identity verification.");
					return;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			out.append("error while confirming device identity: " + e.toString());
			return;
		}
		finally {
			if (sess != null) {
				sess.reset();
			}
		}
		
		
		try {
				
			out.appendLine("WS response for device " + deviceId + " at " + md.ipAddress);
			// The final true is passed to DeviceWebClient.requestText, and the response text goes
			// through ResponseFormatter before it is added.
			String rsl = ResponseFormatter.format(DeviceWebClient.requestText(md, protocol, port, uri, true));
			out.append(rsl);
		}
		catch (Exception e) {
			e.printStackTrace();
			out.append("error reading WS resource: " + e.toString());
			return;
		}
	}
	
	private static void fetchDeviceConfig(LicenceManager lm, String querystr, PagedMessage out) {
		
		out.append(LicenceManager.contractNumber + " ");
		
		String deviceArgument = null;
		String itemArgument = null;
	
		String[] parts = querystr.split("\\s+");
		
		for (int i=0;i<parts.length;i++) {
			
			String arg = parts[i].toLowerCase();
			String val = (i + 1 < parts.length) ? parts[i+1] : null;
			
			if ("using".equals(arg)) {
				deviceArgument = val;
				i++;
			}
			else if ("item".equals(arg)) {
				// The index does not move past the item value here, so the next pass reads that
				// value as a token. This does no harm unless the value is "using" or "item".
				itemArgument = val;
			}
		}
		
		
		if (deviceArgument == null || itemArgument == null) {
			out.append("'using' and 'item' arguments are required.");
			return;
		}
		
		String ipArg = null;
		boolean isUsb = false;
		
		// The device may be an IP address, a "usb." host name, or a numeric ID looked up in
		// monitor_list.
		if (MonitorUtils.isValidIpAddress(deviceArgument)) {
			ipArg = deviceArgument;
		}
		else if (deviceArgument.toLowerCase().startsWith("usb.")) {
			ipArg = deviceArgument;
			isUsb = true;
		}
		else {
			
			try {
				Integer didx = Integer.valueOf(deviceArgument);
				
				ResultSet rs = lm.getStatement().executeQuery("SELECT ipaddress FROM monitor_list WHERE internal_id =" + didx);
				
				if (rs.next()) {
					ipArg = rs.getString(1);
				}
				else {
					out.append("unable to find device with ID " + didx + ".");
					return;
				}
			}
			catch (NumberFormatException nfe) {
				// not a device ID, handled below
			}
			catch (Exception e) {
				out.append("Error looking up device record.");
				log.warn("Error looking up IP for device {}", deviceArgument, e);
				return;
			}
		}
		
		if (ipArg == null) {
			out.append("the 'using' argument must identify a device ID, IP address or usb.hostname.");
			return;
		}
		
		
		try {
			
			JamcApiClient client = JamcManager.createClient(lm);
			
			JSONObject result = null;
			
			if (isUsb) {
				JSONArray parms = new JSONArray();
				// For USB devices the body is built by hand: an array holding one object with
				// deviceIdentifier.addressing.hostname and a configItems array. JSONObject.append
				// creates that array with the single item name.
				parms.put(new JSONObject().put("deviceIdentifier", new JSONObject().put("addressing", new JSONObject().put("hostname", ipArg))));

				for (String item : new String[] {itemArgument}) {
					parms.getJSONObject(0).append("configItems", new JSONObject().put("name", item));
				}

				result = client.postJsonArray("deviceConfigData", parms);
			}
			else {
				result = client.applyDeviceConfig(ipArg, new String[] {itemArgument });
			}
			
			
			
			
			if (result != null) {
				
				out.append(result.toString(2));

				return;
			}
			
			
			
			out.append("No response or request timeout.");
		}
		catch (Exception e) {
			log.warn("Error requesting device config item {} from JAMC for device {}", itemArgument, ipArg, e);
			out.append("error requesting info from JAMC.");
		}
		
		
	}
	
	
	private static void invokeJamcApi(LicenceManager lm, String querystr, PagedMessage out) {
		
		out.append(LicenceManager.contractNumber + " ");
		// Takes the text after "using " as the API name. For "get jamcapiresp using state",
		// "using" is at 16, so idx is 22 and api is "state". "using" at position 0 or missing
		// fails the idx > 6 test.
		int idx = querystr.indexOf("using") + 6;
		String api = null;
		
		if (idx > 6 && querystr.length() > idx) {
			
			api = querystr.substring(idx).trim();
		}
		
		if (api == null || api.isEmpty()) {
			out.append("require a 'using' argument identifying the API to invoke.");
			return;
		}

		JamcApiClient client = null;
		
		try {

			client = JamcManager.createClient(lm);

			JSONObject res = null;

			if ((res = client.getJson(api)) != null) {

				out.appendLine("JAMC response:").append(res.toString(2));
			}
			else {
				out.append("no response from JAMC API.");
			}
		}
		catch (Exception e) {
			log.warn("Error invoking JAMC API method '{}'", api, e);
			out.append("error invoking JAMC API.");
		}
	}
	
	
	private static void requestJamcUpgrade(LicenceManager lm, String querystr, PagedMessage out) {
		
		out.append(LicenceManager.contractNumber + " ");
		int idx = querystr.indexOf("using") + 6;
		String version = null;
		
		if (idx > 6 && querystr.length() > idx) version = querystr.substring(idx).trim();
		
		
		if (version == null || version.isEmpty()) {
			out.append("require a 'using' argument identifying the version to upgrade to.");
			return;
		}

		
		try {

			JamcApiClient client = JamcManager.createClient(lm);

			JSONObject parms = new JSONObject().put("version", version);
		
			JSONObject res = client.postJson("queueUpgradeConnector", parms);
			
			if (res != null) {
				
				int resCode = res.optInt("responseCode", 0);
				
				// Integer division keeps the hundreds digit, so 200 and 202 count as accepted. A
				// missing responseCode defaults to 0 and counts as rejected.
				if (resCode / 100 == 2) {
					out.append("JAMC upgrade request submitted with response: ").append(res.toString(2));
				}
				else {
					out.appendLine("JAMC upgrade request rejected with response: ").append(res.toString(2));
				}
			}
			else {
				out.append("unable to contact JAMC.");
			}
		}
		catch (Exception e) {
			log.warn("Error invoking JAMC API requesting upgrade to {}", version, e);
			out.append("error invoking JAMC API.");
		}
	}
	
	
	private static void resendDeviceData(LicenceManager lm, int deviceid, String querystr, PagedMessage out) {
		
	
		try {
			
			// Without an option, the device_list record is queued again as one wan_device message.
			// The text fields are cleaned and cut to 100 or 255 characters, and the serial to 40.
			if (querystr == null || querystr.trim().length() == 0) {
				
				ResultSet rs = lm.getStatement().executeQuery(
						"SELECT zone, type, hostname, ip_address, mac_address, mfr_serial, manufacturer, man_id, "
								+ "disc_date, location, firmware "
								+ "FROM device_list WHERE internal_id = " + deviceid);
								
				if (rs.next()) {
					
					ArrayList<SqlCondition> fields = new ArrayList<SqlCondition>();
					
					fields.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
					fields.add(new SqlCondition("internal_id", deviceid, true));
					fields.add(new SqlCondition("user_id", "Auto", false));
					fields.add(new SqlCondition("project", "Main", false));
					fields.add(new SqlCondition("tool_id", deviceid, false));
					fields.add(new SqlCondition("tool", "emb", false));
					
					fields.add(new SqlCondition("zone", XmlUtil.truncate(CommandResult.cleanString(rs.getString(1)),100),false));
					fields.add(new SqlCondition("type", XmlUtil.truncate(CommandResult.cleanString(rs.getString(2)),255),false));
					fields.add(new SqlCondition("identifier", XmlUtil.truncate(CommandResult.cleanString(rs.getString(3)),100),false));
					fields.add(new SqlCondition("url", rs.getString(4), false));
					fields.add(new SqlCondition("mac_address", rs.getString(5), false));
					fields.add(new SqlCondition("mfr_serial", XmlUtil.truncate(rs.getString(6), 40), false));
					fields.add(new SqlCondition("manufacturer", rs.getString(7), false));
					fields.add(new SqlCondition("man_id",rs.getInt(8), false));
					fields.add(new SqlCondition("dated", LicenceManager.formatTimestamp(rs.getTimestamp(9)),false));
					
					// Location and firmware are only added in full-record mode.
					if (AssetDataLoopProcessor.getFullRecordMode()) {
						fields.add(new SqlCondition("location",XmlUtil.truncate(CommandResult.cleanString(rs.getString(10)),255),false));
						fields.add(new SqlCondition("firmware",XmlUtil.truncate(CommandResult.cleanString(rs.getString(11)),255),false));
					}
					
					LicenceManager.portalClient.queueBuilderMessage(DbMessageCodec.encodeMessage(true, true, "wan_device", fields, true), "Device", 3);
					
					out.append(LicenceManager.contractNumber + " resending device data for " + deviceid + ".");
					
				}
				else {
					out.append(LicenceManager.contractNumber + " device " + deviceid + " not found.");
				}
				
				return;			
			}

			
			if (querystr.startsWith("cons")) {
				
				// Selects the device's unarchived records plus the record whose ID follows each of
				// them. Each row found is queued as its own wan_toner_monitor message.
				ResultSet rs = lm.getStatement().executeQuery("SELECT record_id, mfr_serial, toner, toner_number, uom, "
						+ "toner_max, toner_current, mono_pages, color_pages, epoch, is_archived,sku, serial FROM toner_monitor "
						+ "WHERE record_id IN (SELECT record_id FROM toner_monitor WHERE internal_id=" + deviceid + " AND is_archived='N') "
						+ "OR record_id IN (SELECT record_id+1 FROM toner_monitor WHERE internal_id=" + deviceid + " AND is_archived='N')");
				
				
				int cnt = 0;
				
				while (rs.next()) {
					
					ArrayList<SqlCondition> fields = new ArrayList<SqlCondition>();
					
					fields.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
					fields.add(new SqlCondition("internal_id", deviceid, true));
					fields.add(new SqlCondition("record_id", rs.getInt(1), true));
					
					fields.add(new SqlCondition("mfr_serial", rs.getString(2),false));
					fields.add(new SqlCondition("toner", rs.getString(3),false));
					fields.add(new SqlCondition("toner_number", rs.getInt(4),true));
					fields.add(new SqlCondition("uom", rs.getString(5),false));
					fields.add(new SqlCondition("toner_max", rs.getInt(6),false));
					fields.add(new SqlCondition("toner_current", rs.getInt(7),false));
					fields.add(new SqlCondition("mono_pages", rs.getInt(8),false));
					fields.add(new SqlCondition("color_pages",  rs.getInt(9),false));
					fields.add(new SqlCondition(true, "epoch", LicenceManager.formatTimestamp(rs.getTimestamp(10)), false));
					fields.add(new SqlCondition("is_archived",rs.getString(11), false));
					
					if (ConsumableMonitor.sendRawLevels) {
						fields.add(new SqlCondition("cons_sku", rs.getString(12), false));
						fields.add(new SqlCondition("cons_serial",rs.getString(13), false));
					}
					
					LicenceManager.portalClient.queueBuilderMessage(DbMessageCodec.encodeMessage(true, true, "wan_toner_monitor", fields,true), "Consumable", 3);
					cnt++;
				}
				
				if (cnt > 0) {
					
					out.append(LicenceManager.contractNumber + " resending " + cnt + " current consumable records for device " + deviceid + ".");
				}
				else {
					out.append(LicenceManager.contractNumber + " found no consumable records for device " + deviceid + ".");
				}
				
				return;
			}
			else  if (querystr.startsWith("count")) {
				
				Timestamp latest = null;
				ResultSet rs = lm.getStatement().executeQuery("SELECT MAX(last_update) FROM current_counts WHERE internal_id=" + deviceid);
				
				if (rs.next()) {
					latest = rs.getTimestamp(1);
				}
				
				int cnt = 0;
				
				if (latest != null) {
					
					// The window runs from midnight of the latest count's day to midnight of the
					// next day. With the latest count at 14:30 on some day, it covers the whole of
					// that day.
					LocalDateTime latestDateTime = latest.toLocalDateTime().toLocalDate().atStartOfDay();
					LocalDateTime nextDateTime = latest.toLocalDateTime().toLocalDate().plusDays(1).atStartOfDay();
					
					
					ResultSet rs2 = lm.getStatement().executeQuery("SELECT count_type, count_value, base_oid, last_update "
							+ "FROM current_counts WHERE internal_id = " + deviceid + " AND last_update BETWEEN '" + LicenceManager.formatDateTime(latestDateTime) + "' AND '" + LicenceManager.formatDateTime(nextDateTime) + "'");
					
					while (rs2.next()){
						
						ArrayList<SqlCondition> fields = new ArrayList<SqlCondition>();
						
						fields.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
						fields.add(new SqlCondition("internal_id", deviceid, true));
						fields.add(new SqlCondition("count_type", rs2.getInt(1), true));
						fields.add(new SqlCondition("count_value", rs2.getInt(2),false));
						fields.add(new SqlCondition("base_oid",rs2.getString(3),false));
						fields.add(new SqlCondition("dated", LicenceManager.formatTimestamp(rs2.getTimestamp(4)),false));
						
						// Each count row in the window is queued as a wan_daily_count message and
						// counted for the reply.
						LicenceManager.portalClient.queueBuilderMessage(DbMessageCodec.encodeMessage(true, false, "wan_daily_count", fields,true), "Bill", 3);
						cnt++;
					}
								
				}
				
				if (cnt > 0) {
					out.append(LicenceManager.contractNumber + " resending " + cnt + " latest count records for device " + deviceid + ".");
				}
				else {
					out.append(LicenceManager.contractNumber + " found no count records for device " + deviceid + ".");
				}						
						
				return;							
			}
			else {
				
				out.append(LicenceManager.contractNumber + " valid resend device options are 'cons' or 'counts'.");
			}
		}
		catch (Exception e) {
			
			log.error("resendDeviceData for " + deviceid, e);
			out.append(LicenceManager.contractNumber + " failed to resend data for device " + deviceid + ".");
		}	
		
	}
	
	
	private static void resetDevice(LicenceManager lm, int deviceid, String querystr, PagedMessage out) {
	
		try {
			
			ResultSet rs = lm.getStatement().executeQuery("SELECT internal_id FROM device_list WHERE internal_id=" + deviceid);
			
			if (rs.next() == false) {
				out.append(LicenceManager.contractNumber + " device " + deviceid + " not found.");
				return;
			}
			StringBuilder sb = new StringBuilder();
			int alt = 0;
			
			if (querystr == null || querystr.length() == 0) {
				// With no option, only the monitor_list row is cleared.
				querystr = "mon";
			}
			
			// "all" matches every option below, while "mon", "cons", "count" and "alert" are
			// matched as prefixes, so "counts" and "alerts" also work.
			if (querystr.startsWith("mon") || querystr.equals("all")) {
				
				alt = lm.getStatement().executeUpdate("DELETE FROM monitor_list WHERE internal_id=" + deviceid);
								
				if (alt > 0) {
					sb.append("Cleared monitoring status. ");
				}
				

			}
			if (querystr.startsWith("cons") || querystr.equals("all")){

				int altc = lm.getStatement().executeUpdate("DELETE FROM toner_monitor WHERE internal_id=" + deviceid);
				lm.getStatement().executeUpdate("DELETE FROM cons_confirm_2 WHERE internal_id=" + deviceid);
				lm.getStatement().executeUpdate("DELETE FROM cons_model WHERE internal_id=" + deviceid);				
				sb.append("Deleted " + altc + " consumable records. ");
			}
			
			if (querystr.startsWith("count") || querystr.equals("all")) {
				
				String[] countTables = CounterCollector.vendorXlatKeys;
				int altc;
				
				// The first four tables named in vendorXlatKeys are cleared. A table that fails to
				// clear is skipped.
				for (int i=0;i<4;i++) {
					
					String tn = countTables[i];
					
					try {
						altc = lm.getStatement().executeUpdate("DELETE FROM " + tn + " WHERE internal_id=" + deviceid);
					}
					catch (Exception e) {
						
					}
				}
				
				altc = lm.getStatement().executeUpdate("DELETE FROM all_count_codes WHERE internal_id=" + deviceid);
				altc = lm.getStatement().executeUpdate("DELETE FROM all_count_ids WHERE internal_id=" + deviceid);				
						
				altc = lm.getStatement().executeUpdate("DELETE FROM current_counts WHERE internal_id=" + deviceid);
				// The number reported is the current_counts deletions only; the earlier counts are
				// overwritten.
				sb.append("Deleted " + altc + " count records. ");
			}
			
			if (querystr.startsWith("alert") || querystr.equals("all")) {
				
				alt = lm.getStatement().executeUpdate("DELETE FROM alerts WHERE internal_id=" + deviceid);
				sb.append("Removed " + alt + " alerts. ");
			}
			
			if (sb.length() > 0) {
				out.append(LicenceManager.contractNumber + " reset device " + deviceid + ": ").append(sb);
			}
			else {
				out.append(LicenceManager.contractNumber + " reset syntax is 'reset device {id} [mon|cons|counts|alerts|all]'");
			}
			
		}
		catch (Exception e) {
			
			log.error("resetDevice for " + deviceid, e);
			out.append(LicenceManager.contractNumber + " error resetting data for device " + deviceid + ".");
		}			



	}

    private static void readLogTail( String command, File logFile, PagedMessage reply )
    {
        // One requested line allows 4000 bytes, and the default is one line's worth.
        long readBytes = 1000 * 4;
        if (command.indexOf("using") > 0)
        {
            String lineCount = command.substring(command.indexOf("using") + 5).trim();
            try
            {
                int numLines = Integer.parseInt(lineCount);
                // "using 5" reads up to 20000 bytes from the end of the file.
                readBytes = numLines * 4 * 1000;
            }
            catch (NumberFormatException e)
            {
                // no line count number supplied, use the default
            }
        }

        if (logFile.canRead())
        {
            long filePos;
            RandomAccessFile raf = null;
            try
            {
                raf = new RandomAccessFile(logFile, "r");
                // (try to) go back 4000 bytes for each requested line
                filePos = raf.length() - readBytes;
                if (filePos < 0)
                    filePos = 0;
                // The seek can land in the middle of a line, so the first line returned may be
                // partial.
                raf.seek(filePos);
                long linesRead = 0;
                String line;
                while ((line = raf.readLine()) != null)
                {
                    // linesRead adds up characters, not lines, so reading stops once about
                    // readBytes characters have been appended.
                    if (linesRead < readBytes)
                    {
                        reply.appendLine(line);
                        linesRead += line.length();
                    }
                    else
                        break;
                }
            }
            catch (IOException e)
            {
                reply.appendLine(LicenceManager.contractNumber + " error reading application log file " + e.toString());
            }
            finally
            {
                if (raf != null)
                {
                    try
                    {
                        raf.close();
                    }
                    catch (IOException closing)
                    {
                    }
                }
            }
        }
        else
            reply.appendLine(LicenceManager.contractNumber + " unable to read application log file " + logFile.toString());
    }

    private static String getInstallerVersion()
    {
        try
        {
            String installerVersion = "";
            if (LicenceManager.runningUnderInstall4j)
            {
                try
                {
                    // Builds "media version": the media name, or the set name when the media name
                    // is blank, then the version. When both names are blank, only the version is
                    // shown.
                    String mediaName = Variables.getCompilerVariable("sys.mediaName");
                    if (TextUtils.isBlank( mediaName ))
                        mediaName = Variables.getCompilerVariable("sys.setName");
                    if (!TextUtils.isBlank( mediaName ))
                        installerVersion = mediaName + " ";
                    String version = Variables.getCompilerVariable("sys.version");
                    if (!TextUtils.isBlank(version))
                        installerVersion += version;
                }
                catch (Exception e)
                {
                    log.error("Problem retrieving installer version", e);
                }
            }
            // Throwable is caught so that a missing installer runtime yields "" instead of ending
            // the status report.
            return (TextUtils.isBlank( installerVersion ))? "" : installerVersion;
        }
        catch (Throwable ignore)
        {
            log.error("Error retrieving installer version", ignore );
            return "";
        }
    }

    private static void listSnmpCredentials( LicenceManager forAccount, PagedMessage reply )
    {
        List<SnmpCredentials> creds = SnmpCredentials.loadAll( forAccount.getConnection2() );
        if (creds.isEmpty())
            reply.appendLine( LicenceManager.contractNumber + " found no configured SNMP credentials." );
        else
        {
            reply.appendLine( LicenceManager.contractNumber + " SNMP credentials:\nIndex,SNMPv,Community/Context,Username,AuthScheme,PrivScheme,AuthPass,PrivPass,Label" );
            StringBuilder sb = new StringBuilder();
            for (SnmpCredentials cred : creds)
            {
                sb.append( cred.getRowId() );
                // v1/v2 rows show the community or "(blank)". v3 rows show context, user and
                // schemes, and only "(yes)" or "(no)" for the passwords.
                if (cred.isV1V2())
                    sb.append( ",V1," ).append( (cred.hasCommunity())? cred.getCommunity(): "(blank)" );
                else
                    sb.append( ",V3," ).append( (cred.hasContext())? cred.getContext(): "(blank)" ).append( "," )
                            .append( (cred.hasUsername())? cred.getUsername(): "(blank)" ).append( "," )
                            .append( cred.getAuthProtocol().toString() ).append( "," )
                            .append( cred.getPrivProtocol().toString() ).append( "," )
                            .append( (cred.hasAuthPass())? "(yes)" : "(no)" ).append( "," )
                            .append( (cred.hasPrivPass())? "(yes)" : "(no)" );
                if (cred.hasLabel())
                    sb.append( "," ).append( cred.getLabel() );
                reply.appendLine( sb );
                // The builder is reused for each row, so it is cleared after its line is appended.
                sb.setLength(0);
            }
        }
        // The default community is listed last, with "public" shown when none is stored.
        reply.append( "snmp-community: " + forAccount.getWebinfParam( "snmp-community", "public" ) );
    }

    private static Map parseParams( String parameters )
    {
        // Text without '=' returns an immutable empty map, so lookups on it find nothing.
        if (parameters == null || parameters.trim().isEmpty() || !parameters.contains( "=" ))
            return (Collections.emptyMap());
        else
        {
            Map<String,String> params = new LinkedHashMap<>();
            String space = "\u001A";
            String comma = "\u001B";
            // Escaped spaces and commas are swapped for placeholder characters before splitting
            // and put back in names and values. So "context=a\,b" keeps "a,b" as its value.
            parameters = parameters.replace( "\\ ", space ).replace( "\\,", comma ); // encode escaped spaces and commas, restored in the resulting params
            // When there is no comma but more than one '=', whitespace is taken as the separator,
            // so "community=abc label=x" is read as two pairs.
            if (!parameters.contains( "," ) && parameters.lastIndexOf( "=" ) > parameters.indexOf( "=" ))
                parameters = parameters.replaceAll( "\\s+", "," ); // replace all whitespace separators with comma separators, probably easier for user
            for (String pair : parameters.split( "," ))
            {
                // Only the first '=' splits a pair, so values may contain '='. Items without '='
                // are dropped, and keys are lower-cased.
                String[] pieces = pair.split( "=", 2 );
                if (pieces.length == 2)
                {
                    String name = pieces[0].replace( space, " " ).replace( comma, "," ).trim();
                    params.put( name.toLowerCase(), pieces[1].replace( space, " " ).replace( comma, "," ).trim() );
                }
            }
            return (params);
        }
    }

    private static boolean hasCommunity( Map params )
    {
        return (params.keySet().contains( "community" ));
    }

    private static boolean hasV3Params( Map params )
    {
        Set keys = params.keySet();
        return (keys.contains( "context" ) || keys.contains( "username" ) ||
                keys.contains( "authpass" ) || keys.contains( "privpass" ) ||
                keys.contains( "authscheme" ) || keys.contains( "privscheme" ));
    }

    private CommandResult addCred( String addCommand, LicenceManager connAccount )
    {
        CommandResult result = new CommandResult( false, "received incorrect format, must be " +
            "'add cred with community=X' for SNMP v1/v2, or 'add cred with context=X, username=X, authpass=X, privpass=X, " +
            "authscheme=MD5|SHA1|SHA224|SHA256|SHA384|SHA512, privscheme=DES|AES' for SNMP v3. X must be a textual value " +
            "or a blank. Omitted parameters are left unset or at default. Commas within values must be preceded " +
            "by a backslash (\\). List position can be specified with 'index=N', an optional description with 'label=X'" );
        Integer index = null;
        int i = addCommand.indexOf( " with ");
        // Reads parameters after " with " from the original-case text, so values keep their case.
        if (i >= 0 && i + 6 <= addCommand.length())
        {
            Map params = parseParams( addCommand.substring( i + 6 ) );
            SnmpCredentials creds = null;
            if (params.containsKey( "index" ))
            {
                try
                {
                    index = Integer.valueOf( (String) params.get( "index" ) );
                }
                catch (NumberFormatException e)
                {
                    // unable to parse, use default
                }
                // An index must be 1 to 999999. A value that does not parse leaves index null, and
                // the row ID assigned on insert is used.
                if (index != null && (index <= 0 || index > 999999))
                {
                    result.message = "Invalid value for index";
                    return (result);
                }
            }
            // When community and v3 parameters are both given, community wins and a v1/v2
            // credential is built.
            if (hasCommunity( params ))
                creds = new SnmpCredentials( (String) params.get( "community" ));
            else if (hasV3Params( params ))
            {
                // v3 credentials default to MD5 and DES unless authscheme or privscheme name a
                // value of those enums, in any case.
                HashAlgorithm authAlg = HashAlgorithm.MD5;
                if (params.containsKey( "authscheme" ))
                {
                    try
                    {
                        authAlg = HashAlgorithm.valueOf( ((String) params.get( "authscheme" )).toUpperCase() );
                    }
                    catch (IllegalArgumentException e)
                    {
                        result.message = "Invalid authscheme value: must be one of " + Arrays.toString(HashAlgorithm.values());
                        return (result);
                    }
                }
                PrivacyAlgorithm privAlg = PrivacyAlgorithm.DES;
                if (params.containsKey( "privscheme" ))
                {
                    try
                    {
                        privAlg = PrivacyAlgorithm.valueOf( ((String) params.get( "privscheme" )).toUpperCase() );
                    }
                    catch (IllegalArgumentException e)
                    {
                        result.message = "Invalid privscheme value: must be one of " + Arrays.toString(PrivacyAlgorithm.values());
                        return (result);
                    }
                }
                creds = new SnmpCredentials( (String) params.get( "context" ),
                        (String) params.get( "username" ),
                        (String) params.get( "authpass" ),
                        (String) params.get( "privpass" ),
                        authAlg, privAlg );
            }
            // Text with neither community nor v3 parameters builds nothing, and the format message
            // is returned.
            if (creds != null)
            {
                if (params.containsKey( "label" ))
                    creds.setLabel( XmlUtil.truncate( (String) params.get( "label" ), 100 ) );
                try
                {
                    if (creds.insert( connAccount.getConnection2() ))
                    {
                        // see if user asked to put the credentials at a specific index
                        if (index != null && index.intValue() != creds.getRowId())
                        {
                            // attempt to renumber; if that fails, keep the index assigned on insert
                            if (SnmpCredentials.renumberRows( connAccount.getConnection2(), creds.getRowId(), index.intValue() ))
                                creds.setRowId( index.intValue() );
                        }
                        result.success = true;
                        result.message = "Added credential with index " + creds.getRowId();
                    }
                    else
                    {
                        // duplicate credential
                        result.success = true;
                        result.message = "Not added - duplicate credential already exists.";
                    }
                }
                catch (Exception ex)
                {
                    log.error( "Exception adding new SNMP credential {}", creds, ex );
                    result.message = "Unexpected error while saving credential.";
                    result.success = false;
                }
            }
        }
        return (result);
    }

    private CommandResult updateCred( String command, LicenceManager connAccount )
    {
        CommandResult result = new CommandResult( false, "received incorrect format, must be " +
            "'update cred N with param=X [,param=X]...' where N is the credential index number, " +
            "param may be community, context, username, authpass, privpass, authscheme, privscheme, label or index. " +
            "X is a textual/numeric value or blank to unset. Commas within values must be preceded by a backslash (\\)." );
        Integer index = null;
        int i = command.indexOf( " with " );
        if (i < 0)
            return (result);
        int i2 = command.indexOf( " cred " );
        if (i2 > 0 && i2 + 6 < i)
        {
            // "update cred 3 with label=office" gives index 3. The index must appear between "
            // cred " and " with ".
            String indexStr = command.substring( i2+6, i ).trim();
            try
            {
                index = Integer.valueOf( indexStr );
            }
            catch (NumberFormatException e)
            {
                // no index number supplied
            }
        }
        if (index != null)
        {
            SnmpCredentials creds = SnmpCredentials.loadByRowId( connAccount.getConnection2(), index );
            if (creds != null)
            {
                // The hash taken before the changes is compared afterwards to decide whether the
                // credential needs writing back.
                int oldHash = creds.hashCode();
                Map params = parseParams( command.substring( i + 6 ) );
                Integer newIndex = null;
                if (params.containsKey( "index" ))
                {
                    try
                    {
                        newIndex = Integer.valueOf( (String) params.get( "index" ) );
                    }
                    catch (NumberFormatException e)
                    {
                        // parameter value not valid, use default
                    }
                    if (newIndex != null && (newIndex <= 0 || newIndex > 999999))
                    {
                        result.message = "Invalid value for index";
                        return (result);
                    }
                }
                if (hasCommunity( params ))
                {
                    // A community switches the credential to v1/v2. v3 parameters switch it to v3,
                    // changing only the fields named.
                    creds.setCommunity( (String) params.get( "community" ) );
                    creds.setVersion( SnmpVersion.V1V2 );
                }
                else if (hasV3Params( params ))
                {
                    // [context=X][,username=X][,authpass=X][,privpass=X][,authscheme=X][,privscheme=X]
                    if (params.containsKey( "context" ))
                        creds.setContext( (String) params.get( "context" ) );
                    if (params.containsKey( "username" ))
                        creds.setUsername( (String) params.get( "username" ) );
                    if (params.containsKey( "authpass" ))
                        creds.setAuthPass( (String) params.get( "authpass" ) );
                    if (params.containsKey( "privpass" ))
                        creds.setPrivPass( (String) params.get( "privpass" ) );
                    if (params.containsKey( "authscheme" ))
                    {
                        try
                        {
                            creds.setAuthProtocol( HashAlgorithm.valueOf( ((String) params.get( "authscheme" )).toUpperCase() ) );
                        }
                        catch (IllegalArgumentException e)
                        {
                            result.message = "Invalid authscheme value: must be one of " + Arrays.toString(HashAlgorithm.values());
                            return (result);
                        }
                    }
                    if (params.containsKey( "privscheme" ))
                    {
                        try
                        {
                            creds.setPrivProtocol( PrivacyAlgorithm.valueOf( ((String) params.get( "privscheme" )).toUpperCase() ) );
                        }
                        catch (IllegalArgumentException e)
                        {
                            result.message = "Invalid privscheme value: must be one of " + Arrays.toString(PrivacyAlgorithm.values());
                            return (result);
                        }
                    }
                    creds.setVersion( SnmpVersion.V3 );
                }
                else if (newIndex == null && !params.containsKey( "label" ))
                    return (result);
                boolean changed = false;
                result.message = "";
                // Only a changed hash leads to update. A false return means the result would
                // duplicate an existing credential.
                if (oldHash != creds.hashCode())
                {
                    try
                    {
                        if (creds.update( connAccount.getConnection2() ))
                        {
                            result.message = "Updated credential " + index;
                            result.success = true;
                        }
                        else
                            result.message = "Not updated - duplicate credential already exists.";
                    }
                    catch (Exception ex)
                    {
                        log.error( "Exception while updating credential {}", creds, ex );
                        result.message = "Unexpected error while updating credential.";
                    }
                    changed = true;
                }
                // The label is saved separately through updateLabel, and its message is joined to
                // the earlier one with a newline.
                if (params.containsKey( "label" ))
                {
                    if (changed)
                        result.message += "\n";
                    try
                    {
                        creds.setLabel( XmlUtil.truncate( (String) params.get( "label" ), 100 ) );
                        creds.updateLabel( connAccount.getConnection2() );
                        result.message += "Updated credential " + index + " label.";
                        result.success = true;
                    }
                    catch (Exception ex)
                    {
                        log.error( "Exception while updating credential {} label", index, ex );
                        result.message += "Unexpected error while updating credential label.";
                    }
                    changed = true;
                }
                if (newIndex != null && newIndex.intValue() != index.intValue())
                {
                    if (changed)
                        result.message += "\n";
                    try
                    {
                        // Renumbering moves the credential from index to newIndex when
                        // renumberRows succeeds. A false return adds no message.
                        if (SnmpCredentials.renumberRows( connAccount.getConnection2(), index, newIndex ))
                        {
                            creds.setRowId( newIndex );
                            result.message += "Changed credential index from " + index + " to " + newIndex;
                            result.success = true;
                        }
                    }
                    catch (Exception ex)
                    {
                        log.error( "Exception while changing credential {} index to {}", index, newIndex, ex );
                        result.message += "Unexpected error while changing credential index.";
                    }
                    changed = true;
                }
                if (!changed)
                    result.message = "No changes made.";
            }
            else
                result.message = "Credential " + index + " not found.";
        }
        return (result);
    }

    private static CommandResult deleteCred( String deleteCommand, LicenceManager connAccount )
    {
        CommandResult result = new CommandResult( false, "received incorrect format, must be " +
            "'delete cred N' where N is the credential index number." );
        Integer index = null;
        // "delete cred 4" has " cred " at 6, so the number is read from 12 on.
        int i = deleteCommand.indexOf( " cred " ) + 6;
        if (i > 0 && i < deleteCommand.length())
        {
            try
            {
                index = Integer.valueOf( deleteCommand.substring( i ).trim() );
            }
            catch (NumberFormatException e)
            {
                // no index number supplied
            }
        }
        if (index != null)
        {
            try
            {
                if (SnmpCredentials.deleteByRowId( connAccount.getConnection2(), index ))
                {
                    result.message = "Deleted credential " + index;
                    result.success = true;
                }
                else
                    result.message = "Credential " + index + " not found.";
            }
            catch (Exception ex)
            {
                log.error( "Exception while deleting credential {}", index, ex );
                result.message = "Unexpected error while deleting credential.";
            }
        }
        return (result);
    }

    private static CommandResult updateV3Creds( String command, LicenceManager forAccount )
    {
        CommandResult result = new CommandResult( false, "received incorrect format, must be " +
            "'update v3creds using N with param=value [, param=value]...' where N is a device ID " +
            "and param is context, username, authpass, privpass, authscheme (MD5|SHA1|SHA224|SHA256|SHA384|SHA512) or privscheme (DES|AES). " +
            "Any commas within values must be preceded by a backslash (\\)." );
        Integer deviceId = null;
        StringBuilder message = new StringBuilder();
        int params = command.indexOf( " with " );
        if (params >= 0)
        {
            int d = command.indexOf( " using " );
            // Needs " using N with ...", as in "update v3creds using 12 with
            // username=u,authpass=p". A non-numeric ID returns the format message.
            if (d > 0 && (d + 7 < params))
            {
                String deviceIdStr = command.substring( d + 7, params ).trim();
                try
                {
                    deviceId = Integer.valueOf( deviceIdStr );
                }
                catch (NumberFormatException e)
                {
                    return (result);
                }
            }
        }
        else
            return (result);
        if (deviceId != null)
        {
            // column name -> value, bound as statement parameters
            Map<String,String> updateCols = new HashMap<>();
            // The text from the space after " with" onwards is parsed into parameters.
            Map deviceParams = parseParams( command.substring( params + 5 ) );
            for (Map.Entry<String,String> param : (Set<Map.Entry<String,String>>) deviceParams.entrySet())
            {
                String key = param.getKey().toLowerCase();
                String value = param.getValue();
                switch (key)
                {
                    case "context":
                        // The v3 context is stored in the community column, where listDevices also
                        // reads it for v3 devices.
                        updateCols.put("community", value);
                        break;
                    case "username":
                        updateCols.put("v3_user", value);
                        break;
                    case "authpass":
                        // Both passwords are stored Base64-encoded, as updateDevice does for the
                        // admin password.
                        value = Base64Encoder.encode(value).toString();
                        updateCols.put("v3_auth_pass", value);
                        break;
                    case "privpass":
                        value = Base64Encoder.encode(value).toString();
                        updateCols.put("v3_priv_pass", value);
                        break;
                    case "authscheme":
                        HashAlgorithm authAlg = null;
                        if (value != null)
                        {
                            try
                            {
                                authAlg = HashAlgorithm.valueOf( value.toUpperCase() );
                            }
                            catch (IllegalArgumentException e)
                            {
                                message.append( "Invalid authscheme value: must be one of " )
                                    .append( Arrays.toString(HashAlgorithm.values()) ).append( ".\n" );
                            }
                        }
                        if (authAlg != null)
                            updateCols.put("v3_auth_scheme", authAlg.toString());
                        break;
                    case "privscheme":
                        PrivacyAlgorithm privAlg = null;
                        if (value != null)
                        {
                            try
                            {
                                privAlg = PrivacyAlgorithm.valueOf( value.toUpperCase() );
                            }
                            catch (IllegalArgumentException e)
                            {
                                message.append( "Invalid privscheme value: must be one of " )
                                   .append( Arrays.toString(PrivacyAlgorithm.values()) ).append( ".\n" );
                            }
                        }
                        if (privAlg != null)
                            updateCols.put("v3_priv_scheme", privAlg.toString());
                        break;
                    default:
                        break;
                }
            }
            if (!updateCols.isEmpty())
            {
                // The same HashMap supplies the column names and the values, and it is not changed
                // between the two loops. That keeps each "?" lined up with its value.
                StringBuilder statement = new StringBuilder( "UPDATE device_list SET snmp_level=3" );
                for (Map.Entry<String,String> col : updateCols.entrySet())
                    statement.append(",").append(col.getKey()).append("=?");
                statement.append(" WHERE internal_id=").append(deviceId);
                try (PreparedStatement update = forAccount.getStatement().getConnection().prepareStatement( statement.toString() ))
                {
                    int paramIndex = 1;
                    for (String colValue : updateCols.values())
                        update.setString( paramIndex++, colValue );
                    int changed = update.executeUpdate();
                    // When no row matches, message stays empty, so the not-found text is returned
                    // with success false.
                    if (changed > 0)
                        message.append( "Updated device " ).append( deviceId ).append( " v3 credentials." );
                    else
                        result.message = "device " + deviceId + " not found.";
                }
                catch (SQLException e)
                {
                    log.error( "updateV3Creds with SQL " + statement.toString(), e );
                    result.message = "encountered an error updating device " + deviceId + " in the database.";
                    return (result);
                }
            }
        }
        if (message.length() > 0)
        {
            result.success = true;
            result.message = message.toString();
        }
        return (result);
    }

    private static void listThreads( String listCommand, PagedMessage reply )
    {
            // "dump threads" and "dump stack" contain "dump" and get stack frames. "list threads"
            // only names the threads.
            boolean dumpStacks = listCommand.contains( "dump" );
            try
            {
                Map<Thread,StackTraceElement[]> allThreads = Thread.getAllStackTraces();
                reply.appendLine(LicenceManager.contractNumber + (dumpStacks ? " dumping " : " listing ") + allThreads.size() + " live threads:");
                // Threads are sorted by ID so the listing comes out in a stable order.
                List<Thread> threadList = allThreads.keySet().stream()
                        .sorted(Comparator.comparing(Thread::getId))
                        .collect(Collectors.toList());
                for (Thread thread : threadList)
                {
                    ThreadGroup tg = thread.getThreadGroup();
                    String tName = thread.getName() + (tg != null ? " [" + tg.getName() + "]" : "");
                    reply.appendLine(thread.getId() + ": " + tName + " " + thread.getState().toString());
                    if (dumpStacks)
                    {
                        for (StackTraceElement ste : allThreads.get(thread))
                            reply.appendLine("\tat " + ste);
                    }
                }
            }
            catch (Throwable t)
            {
                log.error("Error obtaining thread stack traces", t);
                reply.append("Error obtaining thread information: " + t.toString());
            }
    }

	private static void dumpEnvironment(PagedMessage reply) throws IOException {
		reply.appendLine(LicenceManager.contractNumber + " dumping environment variables:\n");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Lists the JVM system properties through Properties.list, captured in a byte buffer.
		System.getProperties().list(new PrintStream(output));
		reply.appendLine(output.toString());
		
		// Installer and compiler variables are only listed when running under the installer
		// launcher.
		if (LicenceManager.runningUnderInstall4j) {
			reply.appendLine("--- listing i4j variables ---");
			// View the list of available variables.
			Map<String, Object> installerVariables = Variables.getInstallerVariables();
			for (String name : installerVariables.keySet()) {
				reply.appendLine(name + " value:" + Arrays.asList(installerVariables.get(name)));
			}
			reply.appendLine("####");
			try {
				reply.appendLine("sys.setName value:" + Variables.getCompilerVariable("sys.setName"));
				reply.appendLine("sys.mediaName value:" + Variables.getCompilerVariable("sys.mediaName"));
				reply.appendLine("sys.mediaId value:" + Variables.getCompilerVariable("sys.mediaId"));
				reply.appendLine("sys.version value:" + Variables.getCompilerVariable("sys.version"));
				reply.appendLine("sys.fullName value:" + Variables.getCompilerVariable("sys.fullName"));
				reply.appendLine("appTitle value:" + Variables.getCompilerVariable("appTitle"));
				reply.appendLine("shortAppTitle value:" + Variables.getCompilerVariable("shortAppTitle"));
				reply.appendLine("platform_architecture value:" + Variables.getCompilerVariable("platform_architecture"));
				reply.appendLine("installer_type value:" + Variables.getCompilerVariable("installer_type"));
			} catch (Exception e) {
				reply.appendLine("#### Error: " + e.getMessage());
			}
		}
	}

	private void copyLogs(PagedMessage reply) {
		try {
			// Copy any logs in the i4j temp folder to our own log folder
        	File destFolder = new File("./log");
        	String destPath = destFolder.getPath();
        	log.info("destPath: " + destPath);
        	
			File sourceFolder = new File(tempDir);
        	String sourcePath = sourceFolder.getPath();
        	log.info("sourcePath: " + sourcePath);
        	
        	// The files in the temporary directory accepted by LogFileFilter are copied to ./log,
        	// replacing files of the same name.
        	if (sourceFolder.isDirectory()) {
        		File[] sources = sourceFolder.listFiles(new LogFileFilter(this));
        		log.info("Found " + sources.length + " i4j log files");
		        for (File source : sources) {
		        	// Each copy is named with the source's last-modified time in milliseconds, an
		        	// underscore and the original name, so files with the same name from different
		        	// runs do not collide.
		        	File dest = new File(destPath + fileSeparator + source.lastModified() + "_" + source.getName());
		        	Files.copy(source.toPath(), dest.toPath(),StandardCopyOption.REPLACE_EXISTING);
		        }
		        reply.appendLine(LicenceManager.contractNumber + " copied " + sources.length + " i4j log files");
	        }
	        else {
	        	reply.appendLine(LicenceManager.contractNumber + " could not read temp folder");	        
	        }
		} catch (Throwable t) {
			reply.appendLine(LicenceManager.contractNumber + " was unable to copy i4j log files");
			log.error("Error copying i4j log files from temp folder to app log folder",t);
        }
	}

	private boolean handleZebraCommand(LicenceManager licence, String message, PagedMessage reply) {
		boolean replyWithStatus = false;
		try {
			// "zebra status using 12" must be exactly four words. "zebra firmware update using 12
			// file.zpl 0123456789" must be seven, with a file name of at least 6 characters and a
			// checksum of at least 10.
			String[] parts = message.trim().split("\\s+");
			if (parts.length < 2) {
				reply.append("'status' or 'firmware' arguments are required.");
			}
			else if (parts[1].equalsIgnoreCase("status")) {
				if (parts.length == 4) {
					replyWithStatus = queryDeviceStatus(parts, licence, reply);
				}
				else {
					reply.append("invalid command, expected format 'zebra status using {N|IP}'");
				}
			}
			else if (parts[1].equalsIgnoreCase("firmware")) {
				if (parts.length == 7) {
					if (parts[5].length() < 6) {
						reply.append("filename parameter invalid");
					}
					else if (parts[6].length() < 10) {
						reply.append("checksum parameter invalid");
					}
					else {
						replyWithStatus = startFirmwareUpdate(parts[4], parts[5], parts[6], licence, reply);
					}
				}
				else {
					reply.append("invalid command, expected format 'zebra firmware update using {N|IP} {filename} {checksum}'");
				}
			}
			else {
				reply.append("Unknown command.");
			}
		}
		catch (Throwable t) {
			log.error("Error obtaining zebra status",t);
			reply.append("Error obtaining zebra status: "+ t.toString());
		}
		return replyWithStatus;
	}

	private boolean startFirmwareUpdate(String deviceRef, String fileName, String fileChecksum, LicenceManager licence, PagedMessage reply) {
		try {
			MonitorDevice device = null;
			// The device may be an IP address or a numeric ID. A non-numeric, non-IP reference
			// throws NumberFormatException and gets the usage reply.
			if (MonitorUtils.isValidIpAddress(deviceRef)) {
				device = MonitorUtils.getMonitorByIp(licence.getStatement(), deviceRef);
			}
			else {
				int deviceId = Integer.valueOf(deviceRef);
				device = MonitorUtils.getMonitorById(licence.getStatement(), deviceId);
			}
			if (device != null) {
				if (PrinterFirmware.isPrinterReachable(device.ipAddress)) {
					if (!PrinterFirmware.isRegistered(device.internalId)) {
						// The update runs on its own thread. A device already registered with an
						// update in progress is refused, and that is written to the firmware
						// status log.
						FirmwareUpdateTask fwUpdate = new FirmwareUpdateTask(fileName, fileChecksum, device);
						(new Thread(fwUpdate)).start();
					}
					else {
						reply.append("update for device " + device.internalId + " is already in progress.");
						PrinterFirmware.logFirmwareStatus(device, fileName, "message.firmware.update.in.progress");
					}
				}
				else {
					reply.append("device " + device.internalId + " is not contactable.");
					PrinterFirmware.logFirmwareStatus(device, fileName, "message.firmware.not.contactable");
				}
			}
			else {
				reply.append("unable to find device " + deviceRef);
			}
			return true;
		}
		catch (NumberFormatException nfe) {
			reply.append("requires a 'using' argument specifying an IP address or device ID.");
			return false;
		}
	}

	private boolean queryDeviceStatus(String[] arguments, LicenceManager licence, PagedMessage reply) {
		try {
			String deviceIp = null;
			// arguments[3] is the word after "using". An ID is turned into an address through
			// monitor_list.
			if (MonitorUtils.isValidIpAddress(arguments[3])) {
				deviceIp = arguments[3];
			}
			else {
				int deviceId = Integer.valueOf(arguments[3]);
				ResultSet rs = licence.getStatement().executeQuery("SELECT ipaddress FROM monitor_list WHERE internal_id =" + deviceId);
				if (rs.next()) {
					deviceIp = rs.getString(1);
				}
			}
			if (deviceIp != null) {
				PrinterFirmware.reportPrinterStatus(deviceIp, reply);
			}
			else {
				reply.append("unable to find device " + arguments[3]);
			}
			return true;
		}
		catch (NumberFormatException nfe) {
			reply.append("requires a 'using' argument specifying an IP address or device ID.");
			return false;
		}
		catch (SQLException e) {
			reply.append("DB error unable to lookup device.");
			return false;
		}
	}

	private static boolean resetPortal(LicenceManager licence, String message, PagedMessage reply) {
		try {
			boolean test = false;
			boolean isValid = true;
			// " test " anywhere in the text marks a test run. The parameters follow " with ", as
			// in "reset portal test with lpc=X, lk=Y".
			if (message.contains(" test ")) {
				test = true;
			}
			int withIdx = message.indexOf(" with ");
			if ((withIdx < 0) || ((withIdx + 6) > message.length())) {
				reply.append("invalid command, expected: reset portal [test] with [ls=licensing.ekmglobal.com,] lpc=provcode, lk=112233aabbcc");
				isValid = false;
			}
			// Parsing goes ahead even after a missing " with ", so all missing-parameter messages
			// are added before the method returns false.
			Map params = parseParams(message.substring(withIdx + 6));
			if (!params.containsKey("lpc")) {
				reply.append("invalid command, lpc is a required parameter");
				isValid = false;
			}
			if (!params.containsKey("lk")) {
				reply.append("invalid command, lk is a required parameter");
				isValid = false;
			}
			if (!isValid) {
				return false;
			}
			PortalReset reset = new PortalReset();
			return reset.reset(licence, reply, params, test);
		}
		catch (Throwable t) {
			log.error("Error attempting portal reset",t);
			reply.append("Error attempting portal reset: " + t.toString());
			return false;
		}
	}
	
	/**
	 * Try to restart the JetAdvantage Management Connector (JAMC) using the
	 * install4j application.
	 */
	private void restartJamcService(PagedMessage reply) {

		// The restart goes through the installer's restart-jamc application. If launching it
		// throws, the net.exe fallback below is used instead.
		log.info("Trying to restart the HP JAMC service");		
		try{
			// Try the install4j application first, fall back to the net command.
			String[] argv = new String[] { "-q" };
			// The third argument asks the launcher to wait for the application. RestartCallback
			// receives the outcome and the reply.
			ApplicationLauncher.launchApplication("restart-jamc", argv, true, new RestartCallback(this, reply)); 
		}
		catch(Exception ex) {
			log.error("Error launching i4j JAMC restart", ex);
			restartJamcServiceLegacy(reply);
		}
		return;
	}

	
	/**
	 * Use the native Windows 'net' command to restart the JetAdvantage 
	 * Management Connector (JAMC) service.
	 */
	static void restartJamcServiceLegacy(PagedMessage reply) {

		log.info("Trying to restart the HP JAMC service (old method)");

		try{
			// Do this piece-meal and just ignore the exit code of the stop
			// command, so that the start command is always attempted.
			MonitorUtils.runShellCommand(new String[]{"net.exe","stop", "HP JetAdvantage Management Connector"}, true, true);

			// A five-second pause separates stop from start. The stop command's exit code is not
			// checked, so start is always tried.
			Thread.sleep(5*1000);

			// Try to start, and note whether successful.
			int exitCode = MonitorUtils.runShellCommand(new String[]{"net.exe","start", "HP JetAdvantage Management Connector"}, true, true);
			// Only a non-zero exit code from start adds a failure line to the reply.
			if (exitCode != 0) {
				reply.append(LicenceManager.contractNumber + " failed to invoke JAMC service restart command.");
			}
		}
		catch(Exception ex){
			log.error("Error restarting JAMC service", ex);
		}
		return;
	}

	/**
	 * Request the restart-ewsproxy application.
	 */
	private void restartEwsConnector(PagedMessage reply) {

		log.info("Trying to restart the EWS Connector service");
		try {
			String[] argv = new String[] { "-q" };
			// Unlike the JAMC restart, a failed launch here is only logged, with no fallback.
			ApplicationLauncher.launchApplication("restart-ewsproxy", argv, true, new EwsRestartCallback(this, reply));
		} catch (Exception ex) {
			log.error("Error launching i4j restart-ewsproxy", ex);
		}
		return;
	}

	/**
	 * Request the start-ewsproxy application.
	 */
	private boolean startEwsConnector(PagedMessage reply) {

		log.info("Trying to start the EWS Connector service");
		// The flag starts false and is handed to EwsStartCallback. It is read after the launch
		// call returns, so it stays false if the launch throws.
		AtomicBoolean serviceStatus = new AtomicBoolean(false);
		try {
			String[] argv = new String[] { "-q" };
			ApplicationLauncher.launchApplication("start-ewsproxy", argv, true, new EwsStartCallback(this, serviceStatus, reply));
		} catch (Exception ex) {
			log.error("Error launching i4j start-ewsproxy-app", ex);
		}
		return serviceStatus.get();
	}

	/**
	 * Update the preference setting within the i4j installation application.
	 */
	private void updateEwsComponentPref(boolean newState, PagedMessage reply) {
		
		// A disabled proxy stops the change before any launcher call is made.
		if (LicenceManager.isEwsProxyDisabled()) {
			reply.append("EWS feature disabled by noewsproxy.txt file.");
			return;
		}

		try {
			// The state becomes a launcher flag. InstallPrefCallback receives the requested state
			// and the reply.
			String arg = newState ? "-enableEWSComponent" : "-disableEWSComponent";
			String[] argv = new String[] { "-q", arg };
			ApplicationLauncher.launchApplication("update-ews-component-pref", argv, true, new InstallPrefCallback(this, newState, reply));
		}
		catch (Exception ex) {
			log.error("Error launching i4j update-ews-component-pref", ex);
		}
		return;
	}

	/**
	 * Handle an EWS request whose body carries a JSON object after a
	 * 4 character prefix. A JSON reply is appended to the reply.
	 */
	private void handleEwsRequest(org.jivesoftware.smack.packet.Message msgIn, LicenceManager licence, PagedMessage reply) {
		// The reply opens with the same "=EWS" marker that the request carried.
		reply.append("=EWS");

		JSONObject triggerPayload = null;
		JSONObject messageResponse = null;		// build the response to the triggerPayload
		int deviceId = -1;
		
		try {
			// The JSON starts after the four-character "=EWS" prefix. Bad JSON or a missing
			// DeviceId gives an InternalError response naming the JSONException.
			triggerPayload = new JSONObject(msgIn.getBody().substring(4));

			deviceId = triggerPayload.getInt("DeviceId");
			messageResponse = buildEwsResponse(licence, deviceId, triggerPayload);

			log.info("Sending EWS session response: {}", messageResponse.toString());
		}
		catch (JSONException jex) {
			log.error("JSON error handling EWS request message for device {} : {}", deviceId, jex.getMessage());
			messageResponse = buildErrorResponse(deviceId, false, ErrorCode.InternalError, "JSONException: " + jex.getMessage());
		}
		catch (Exception ex) {
			log.error("Error handling EWS request message for device {}", deviceId, ex);
			// Any other failure also gives an InternalError response, so the reply always carries
			// a JSON object after the marker.
			messageResponse = buildErrorResponse(deviceId, false, ErrorCode.InternalError, "Unexpected Error: " + ex.getMessage());
		}
		reply.append(messageResponse.toString());
	}

	private static JSONObject buildErrorResponse(int deviceId, boolean isOk, ErrorCode errorCode, String errorDescription) {
		JSONObject response = new JSONObject();
		// Error replies carry Status "NOK" and the error code name as StatusReason. ReasonDetail
		// is added only when a description is given.
		response.put("DeviceId", deviceId);
		response.put("Status", "NOK");
		response.put("StatusReason", errorCode.name());
		if (errorDescription != null) {
			response.put("ReasonDetail", errorDescription);
		}
		return response;
	}

	/**
	 * Check the parameters in the request, make sure that we have the device
	 * information, then perform SNMP connectivity tests to verify that the
	 * device is still reachable and that it can be identified.
	 * 
	 * Assuming these basic tests pass, ask the EWS connector to start.
	 */
	private JSONObject buildEwsResponse(LicenceManager licence, int deviceId, JSONObject payload) {
		// Check that the local proxy is capable to running
		if (!LicenceManager.isEwsProxyActive()) {
			// Checks run in order, and the first failure returns: proxy installed, device known,
			// IP and serial as sent, manufacturer, SNMP reachability, identity, then start.
			return buildErrorResponse(deviceId, false, ErrorCode.LocalProxyNotInstalled, null);
		}

		// Find the device specified in the command
		MonitorDevice device = MonitorUtils.getMonitorById(licence.getStatement(), deviceId);
		if (device == null) {
			return buildErrorResponse(deviceId, false, ErrorCode.DeviceDetailsMismatch, "Device with ID " + deviceId + " not found");
		}

		// Verify that the device's IP address matches the CMS device data
		if (!payload.optString("IpAddress", "").equals(device.ipAddress)) {
			// IP and serial must match the stored values exactly. A missing field is compared as
			// "" and so fails unless the stored value is empty.
			return buildErrorResponse(deviceId, false, ErrorCode.DeviceDetailsMismatch, "Device IP address mismatch. Requested="
					+ payload.optString("IpAddress", "") + ", actual=" + device.ipAddress);
		}
		
		// Verify that the device's serial number matches the CMS device data
		if (!payload.optString("Serial", "").equals(device.mfrSerial)) {
			return buildErrorResponse(deviceId, false, ErrorCode.DeviceDetailsMismatch, "Device serial number mismatch. Requested="
					+ payload.optString("Serial", "") + ", actual=" + device.mfrSerial);
		}
		
		// The pairs are only matched in the order written: device 9 with payload 5 passes, and so
		// do 12/108, 35/109 and 112/28. A missing ManId reads as -1.
		int payloadManId = payload.optInt("ManId", -1);
		int deviceManId = device.getManId();
		// Some manufacturer IDs are treated as equivalent; 92 and 0 on either side match anything
		boolean manIdsDiffer =
				deviceManId != payloadManId
				&& !(deviceManId == 9 && payloadManId == 5)
				&& !(deviceManId == 12 && payloadManId == 108)
				&& !(deviceManId == 35 && payloadManId == 109)
				&& !(deviceManId == 112 && payloadManId == 28)
				&& deviceManId != 92 && payloadManId != 92
				&& deviceManId != 0 && payloadManId != 0;
		if (manIdsDiffer) {
			return buildErrorResponse(deviceId, false, ErrorCode.DeviceDetailsMismatch, "Device manufacturer mismatch. Requested="
					+ payload.optInt("ManId", -1) + ", actual=" + device.getManId());
		}

		// Get a SNMP session and perform checks. The checks are skipped if the
		// device context cannot be loaded.
		SnmpSession session = null;
		try {
			session = new SnmpSession(licence);
			// SNMP checks only run when the device context loads. If it does not, the device
			// passes on the earlier checks alone.
			if (session.loadDeviceContext(device.internalId, device.ipAddress, licence.getStatement())) {
				//
				// 1) Verify SNMP connectivity
				if (!MonitorUtils.isSnmpReachable(session)) {
					return buildErrorResponse(deviceId, false, ErrorCode.DeviceNotReachable,
							"No SNMP response from device at " + device.ipAddress);
				}
				//
				// 2) Verify that the device still has the same identity
				if (MonitorUtils.checkIdentity(device, session, licence).changed) {
					return buildErrorResponse(deviceId, false, ErrorCode.DeviceDetailsMismatch,
						"Device at " + device.ipAddress + " failed identity verification");
				}
			}
		}
		finally {
			if (session != null) {
				session.reset();
			}
		}
		
		// All tests passed, update the persistent value that indicates that the EWS connector app should be run
		licence.setWebinfBoolean("ewsproxy_run_enabled", true);
		
		// Start the proxy app
		if (!startEwsConnector(null)) {
			// The run-enabled flag is stored before the connector is started, and
			// startEwsConnector is given no reply to write to. A failed start returns
			// LocalProxyNotAvailable.
			return buildErrorResponse(deviceId, false, ErrorCode.LocalProxyNotAvailable, "Failed to start the EWS proxy application");
		}

		// No errors during SNMP jobs and new App starting
		return new JSONObject()
			.put("DeviceId", deviceId)
			.put("Status", "OK");
	}
}
