package com.bradano.core;

import ch.qos.logback.classic.Level;

import com.bradano.DiscoveryScheduler;
import com.bradano.PointDiscoveryThread;
import com.bradano.XmlUtil;
import com.bradano.command.DbWatcher;
import com.bradano.command.MibConstants;
import com.bradano.command2.WatchThread;
import com.bradano.e.scheduler.OperatingSystem;
import com.bradano.snmp.SnmpSession;
import com.bradano.snmp.VarBind;
import com.install4j.api.launcher.ApplicationLauncher;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.westhawk.snmp.c.W;

/**
 * A collection of shared routines called from different modules
 *
 */
public final class MonitorUtils {


    public static final HashMap typeByOid = new HashMap();
    public static final HashMap <Integer, String> modelNameCodes = new HashMap <>();

    public static final HashMap hrLabels = new HashMap();


    // SNMP debug logging level; 0 means no extra logging
    public static int debugLevel = 0;

    public static int serialMaxLength = 8;
    public static int serialMinChecks = 0;

    public static int macMaxLength = 18;

    public static int hostnameMinChecks = 0;

    public static String unknownPrefix = "XXXXX--";

    public static boolean discoveryStarted = false;

    public static boolean watchStarted = false;

    // status messages
    public static String lastStatus = null;
    public static String lastError = null;

    // the task for running the discovery phase
    public static DiscoveryScheduler discoveryTask = null;
    private static PointDiscoveryThread pointDiscoveryTask = null;
    // the SNMP monitor thread
    public static SnmpMonitor snmpMonitor = null;
    // the thread for running the console monitoring phase
    private static DbWatcher consoleWatcher = null;

    /**
     * This single instance is created at class load, and every startMemoryMonitor call schedules
     * sampling on it.
     */
    private static CpuLoadMonitor memoryMonitor = new CpuLoadMonitor();

    public static boolean monitorEnabled = true;

    public static boolean debugEnabled = false;

    public static boolean verboseEnabled = false;

    // token identifying the current portal resync run
    private static String resyncToken = null;

    private static final Logger log = LoggerFactory.getLogger(MonitorUtils.class);

    // cached copy of the "identity_use_dns" WEBINF setting, read on first use
    private static Boolean useDnsIdentity = null;

    // Epson firmware table: value and label columns
    private static final uk.co.westhawk.snmp.c.n epsonValueOid = new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.1248.1.2.2.2.1.1.3.1");
    private static final uk.co.westhawk.snmp.c.n epsonKeyOid = new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.1248.1.2.2.2.1.1.2.1");

    // labels of the Epson firmware entries, in order of preference
    private static final String[] firmwareLabels = new String[] {"FW Package", "Firmware", "Main FW", "Printer FW"};


    public static boolean isResyncEnabled(LicenceManager lm) {
        return lm.getWebinfBoolean("portal_resync_enabled", true);
    }

    /**
     * Starts a new portal resync run: clears any prior run's state then writes
     * a new token and the starting high-water marks.
     *
     * @param lm
     *            current licence manager
     * @return the token string
     * @throws SQLException
     */
    public static String startResync(LicenceManager lm) throws SQLException {
        // expire all prior resync state, then stamp a fresh run
        lm.getStatement().executeUpdate("DELETE FROM WEBINF WHERE field_name LIKE 'portal_resync_complete_%'");
        lm.getStatement().executeUpdate("DELETE FROM WEBINF WHERE field_name LIKE 'portal_resync_next_deviceid_%'");

        // The token is the current time in milliseconds written in hex; 4096 ms, for example,
        // gives "1000". The token lives only in memory. After a restart, isResyncComplete returns
        // false and getResyncNextDeviceId returns -1 until startResync runs again.
        resyncToken = Long.toString(System.currentTimeMillis(), 16);
        lm.setWebinfBoolean("portal_resync_complete_" + resyncToken, false);

        // capture high-water marks (max device ID and max count date)
        StringBuilder tksb = new StringBuilder("=//rs//").append(resyncToken).append("//");

        try (
                ResultSet rs = lm.getStatement().executeQuery("SELECT MAX(internal_id) FROM DEVICE_LIST"))
        {
            // An aggregate query always yields one row. On an empty DEVICE_LIST, MAX is NULL and
            // getInt returns 0.
            rs.next();
            tksb.append(rs.getInt(1)).append("//");
        }

        try (
                ResultSet rs = lm.getStatement().executeQuery("SELECT MAX(epoch) FROM TONER_MONITOR"))
        {
            rs.next();
            // With no TONER_MONITOR rows the timestamp is null, and "-" is written in its place.
            Timestamp edt = rs.getTimestamp(1);
            tksb.append(edt == null ? "-" : LicenceManager.formatTimestamp(edt));
        }
        tksb.append("//");

        return tksb.toString();
    }

    /**
     * Returns whether the current portal resync run has completed.
     * Always returns false if no resync has been started.
     *
     * @param lm
     *            current licence manager
     * @return true if complete, false if in progress or not started
     */
    public static boolean isResyncComplete(LicenceManager lm) {
        if (resyncToken == null) {
            return false;
        }
        return lm.getWebinfBoolean("portal_resync_complete_" + resyncToken, false);
    }

    /**
     * Returns the next device ID to push during a resync pass, or -1 if
     * no resync has been started.
     *
     * @param lm
     *            current licence manager
     * @return next device ID to push, or -1
     */
    public static int getResyncNextDeviceId(LicenceManager lm) {
        if (resyncToken == null) {
            return -1;
        }
        return lm.getWebinfInt("portal_resync_next_deviceid_" + resyncToken, -1);
    }


    // attempts to restart DCA service so there is no manual step required
    public static boolean restartDca(LicenceManager licMan)
    {
    	log.info("Trying to restart the DCA service");

		// on Windows, fall back on restarting the service with `net stop` and `net start`
		if(OperatingSystem.isWindows())
		{
			if (restartI4jService(licMan)) {
				return true;
			}
			log.warn("i4j service restart failed, trying old method");

			try {
				int exit = runShellCommand(new String [] {"cmd.exe","/c","net stop i2emfw & net start i2emfw"},false,true);
		
		        if(exit != 0)
		        {
		        	log.warn("Restart service command failed with exit code {}",exit);
		        	return false;
		        }
			}
			catch(Exception e) {
				log.error("Failed to run shell command to restart service",e);
				return false; 
			}
			
			
			return true;
		}
		return restartI4jService(licMan);
    	
    }

	private static boolean restartI4jService(LicenceManager licMan) {
		try
		{
			log.info("Launching i4j service restart");
			String params = "-q -Dinstall4j.logToStderr=true";
			// True means only that launchApplication returned without an exception.
			ApplicationLauncher.launchApplication("restart-mon", params.split(" "), true, new MonitorRestartCallback(licMan));
			return true;
		}
		catch(Exception ee)
		{
			log.error("Error launching i4j service restart", ee);
		}
		return false;
	}

	public static int runShellCommand(String [] command, boolean getStdout, boolean getStderr) throws IOException
	{
		Process p = Runtime.getRuntime().exec(command);
		int exit = waitForProcess(p,getStdout,true);
		return exit;
	}

	// logs the process output and waits up to two minutes for it to end; -1 on timeout
	@SneakyThrows
	private static int waitForProcess(Process p, boolean getStdout, boolean getStderr) {
		if(getStderr)
		{
			BufferedReader bri = new BufferedReader(new InputStreamReader(p.getErrorStream()));
	        String line = null;
	        while ((line = bri.readLine()) != null) {
	        	if(!line.trim().isEmpty())
	        	{
	            	log.info("Stderr from shell command: " + line);
	        	}
	        }
		}
		if(getStdout)
		{
			BufferedReader bri = new BufferedReader(new InputStreamReader(p.getInputStream()));
	        String line = null;
	        while ((line = bri.readLine()) != null) {
	        	if(!line.trim().isEmpty())
	        	{
	            	log.info("Stdout from shell command: " + line);
	        	}
	        }
		}
		
        // The 120-second wait starts only after the selected streams have been read to their end.
        boolean doneIt = p.waitFor(120, TimeUnit.SECONDS);
        return doneIt ? p.exitValue() : -1;
	}

    
    // static class, should never be instantiated
    private MonitorUtils() {
	throw new RuntimeException("Do not instantiate MonitorUtils.");
    }

    /****
     * Starts the discovery phase if it isn't already running
     *
     * @return status message
     */
    public static String initialiseDiscovery() {
	try {

	    // schedulers
	   
	    if (discoveryTask == null || !discoveryTask.isRunning()) {
		discoveryTask = new DiscoveryScheduler();
	    }
	    if (pointDiscoveryTask == null || !pointDiscoveryTask.isRunning()) {
		pointDiscoveryTask = new PointDiscoveryThread();
	    }

	    return "Discovery scheduler initialised";

	}

	// log and return bad news
	catch (Exception ee) {
	    log.error("initialiseDiscovery", ee);
	    return "Discovery scheduler failed to initialise";
	}

    }

    /****
     * Starts the discovery phase with unconditional overwrites
     *
     * @return status message
     */
    public static String startDiscovery() {
	String result = "";

	if (discoveryTask != null) {

	    try {
		// Each call starts a new thread over the same runnable, even if an earlier thread for it
		// is still running.
		SnmpMonitor.discoveryThread = new Thread(discoveryTask, "Discovery Monitor");
		SnmpMonitor.discoveryThread.start();
	    }

	    // log and return bad news
	    catch (Exception ee) {
		log.error("startDiscovery", ee);
		result = "Startup: WARNING: 426: The device discovery scheduler failed to start: ";
	    }

	}
	if (pointDiscoveryTask != null) {
	    try {
			SnmpMonitor.pointDiscoveryThread = new Thread(pointDiscoveryTask, "Point Discovery Monitor");
			SnmpMonitor.pointDiscoveryThread.start();
	    	result += " Point Device discovery scheduler process has been started";
	    }

	    // log and return bad news
	    catch (Exception ee) {
		log.error("startDiscovery", ee);
		result += " Startup: WARNING: 426: The point device discovery scheduler failed to start: ";
	    }
	}
	return (result);
    }

    /****
     * Starts the licence watcher if necessary - if its already running no huhu.
     *
     * @return status message
     */
    public static String startWatch() {

	// start watch
	try {
	    if (LicenceManager.portalClient == null) {
		LicenceManager.portalClient = new WatchThread();
	    }
	    // A thread that has already finished is not alive, and Thread.start on it throws
	    // IllegalThreadStateException, which ends in the catch below.
	    if (!LicenceManager.portalClient.isAlive()) {
		LicenceManager.portalClient.start();
	    }

	    return "Startup process: INFO: 370: Watch manager has been started";
	}

	// log and return bad news
	catch (Exception ee) {
	    log.error("startWatch", ee);
	    return "Startup: WARNING: 370: The Watch manager did not start: ";
	}

    }

    public static String startConsoleWatcher() {

	try {

	    // Each call replaces consoleWatcher with a new instance. An earlier instance is not
	    // stopped here.
	    consoleWatcher = new DbWatcher();
	    consoleWatcher.start();
	    return "Startup process: INFO: 370: Console manager has been started";
	}

	// log and return bad news
	catch (Exception ee) {
	    log.error("startConsoleWatcher", ee);
	    return "The Console Watch manager has failed to start because of an Exception";
	}

    }

    public static String startSnmpMonitor() {

	try {

	    // Each call replaces snmpMonitor with a new instance. An earlier instance is not stopped
	    // here.
	    snmpMonitor = new SnmpMonitor();
	    snmpMonitor.start();
	    return ("Monitor started");
	} catch (Exception ee) {
	    return "Startup: WARNING: 390: SNMP monitor error: ";
	}

    }

    public static String startMemoryMonitor() {

	try {

	    memoryMonitor.scheduleSampling();

	    return "Startup process: INFO: Memory monitor started";
	} catch (Exception ee) {
	    return "Startup process: INFO: Memory monitor error: ";
	}

    }

    private static boolean isIpv4Address(String ip) 
    {
		if (ip == null || ip.length() == 0) {
			return false;
		}
	
		String parts[] = ip.toUpperCase().split("[.]");
		if ((parts.length > 4) || (parts.length < 4)) {
			return false;
		}
		
		try {
		    for (String part : parts) { //validate the string octets 0 to 255
			    if (part == null || part.length() == 0 || part.length() > 3) {
			    	return false;
			    }
				for (int ee=0; ee<part.length(); ee++){
					char c =part.charAt(ee);
				    if (c < 48 || c > 57) { // 48 to 57 is char '0' to '9'
				    		return false;
				    }
				}			
				short oct = Short.parseShort(part, 10); //convert the string into octets to numbers
				if ((oct > 255) || (oct < 0)) {				
				    return false;
				}
		    }
		    
	    } catch (NumberFormatException ex) {
	    	return false;
	    }
	
		return true;
	}

    public static boolean isIpv6Address(String ipv6) 
    {
    	if (ipv6 == null || ipv6.length() == 0) {
			return false;
		}

		// A zone index after the last '%' is removed first, so "fe80::1%eth0" is checked as
		// "fe80::1".
		int prcPos = ipv6.lastIndexOf('%');
		if (prcPos >= 0) {
			ipv6 = ipv6.substring(0,prcPos);
		}
    	
		boolean compresses = ipv6.contains("::");
		if (compresses) {
			if  (ipv6.indexOf("::") != ipv6.lastIndexOf("::")) {
				return false;
			}
		}
		// colon at start or at end means must be "::" in expanded form
		if (ipv6.startsWith(":") && ! ipv6.startsWith("::")) {
			return false;
		}
		if (ipv6.endsWith(":") && ! ipv6.endsWith("::")) {
			return false;
		}

		// With limit 9, at most nine parts come back and trailing empties are kept. So "::" gives
		// three empty parts and passes, while "1:2" gives two and fails.
		String parts[] = ipv6.split(":",9);
		if ((parts.length > 8) || (parts.length < 3)) {
			return false;
		}
		int len = 0;
		
	    for (String part : parts) { //validate the string hex digits 0 to 9, a to f, A to F
	    	if (part.length() > 4) {
	    		return false;
	    	} else if (part.length() > 0) {
				for (int ee=0; ee<part.length(); ee++){
					char c =part.charAt(ee);
				    if (c < '0' || c > '9') { // 48 to 57 is char '0' to '9'
				    	if (c < 65 || c > 70) { //A-F
				    		if (c < 97 || c > 102) { //a-f
					    		return false;
				    		}
				    	}
				    }
		    	}
			    len++;
	    	}
	    }
	    if (len < 8 && ! compresses) {
    		return false;
	    }
	    
		return true;
	}
	
    public static boolean isValidIpAddress(String ip) 
    {
		return  (isIpv4Address(ip) || isIpv6Address(ip));
    }
    
    
    /****
     * Returns the serial number, or a failed result if no serial can be read.
     *
     * @param sess
     *            the session for the device
     * @param eoid
     *            the device's enterprise OID
     * @return CommandResult containing serial and success/fail flags
     */
    public static CommandResult getSerial(SnmpSession sess, int eoid) {

	CommandResult cr = null;
	try {
	    // decide how to get the serial, based on the manufacturer
	    switch (eoid) {

	    case 38191:
		cr = getSerialByOid(MibConstants.memjetSerialOid, sess);
		break;

	    case 367:
		cr = getSerialByOid(MibConstants.okiSerialOid, sess);
		break;

	    case 297:
		cr = getSerialByOid(MibConstants.ricohSerialOid, sess);
		
		// only the last six characters are kept
		if (isValidSerial(cr)) {
			// For example, "ABC1234567" becomes "234567". The six-character result still passes
			// isValidSerial below.
			if (cr.message.length() > 6) {
				cr.message = cr.message.substring(cr.message.length() - 6);
			}
		}
		break;

	case 1602:
		cr = getSerialByOid(MibConstants.canonSerialOid, sess); 
		if (isValidSerial(cr)) {
			break;
		}
		cr = getSerialByOid(MibConstants.canonSerialAltOid, sess);
		break;		

	case 2001:
		cr = getSerialByOid(MibConstants.okiSerialAltOid, sess); 
		if (isValidSerial(cr)) {
			break;
		}
		cr = getSerialByOid(MibConstants.brotherSerialNumberOid, sess); 
		break;
		
	case 11:
		cr = getSerialByOid(MibConstants.hpSerialOid, sess);
		break;

	case 253:
		cr = getSerialByOid(MibConstants.xeroxSerialOid, sess);
		break;

	case 258:
		cr = getSerialByOid(MibConstants.xeroxSerialNumberOid, sess);
		break;

	case 641:
		cr = getSerialByOid(MibConstants.lexmarkSerialOid, sess);
		if (isValidSerial(cr)) {
		    break;
		}
		cr = getSerialByOid(MibConstants.lexmarkSerialAltOid, sess);
		break;

	case 674:	
		cr = getSerialByOid(MibConstants.dellSerialOid, sess);
		if (isValidSerial(cr)) {
		    break;
		}
		
	    cr = getSerialByOid(MibConstants.lexmarkSerialOid, sess);
	    if (isValidSerial(cr)) {
		break;
	    }
		cr = getSerialByOid(MibConstants.lexmarkSerialAltOid, sess);
	    break;
	    
	case 1248:
		cr = getSerialByOid(MibConstants.epsonSerialOid, sess); 
	    break;
		
	case 1347:

	    cr = getSerialByOid(MibConstants.kyoceraSerialOid, sess);
	    break;

	case 2435:
	    cr = getSerialByOid(MibConstants.brotherSerialOid, sess);
	    break;

	    // label printer
	case 10642:
	    cr = getSerialByOid(MibConstants.zebraSerialOid, sess);
	    break;

	case 18334:
	    cr = getSerialByOid(MibConstants.konicaMinoltaSerialOid, sess);
	    break;

	case 21687:
	    VarBind confData = findKipEntry(sess, "SerialNumber");

		if ((confData == null) || (confData.getVarBindValue() == null) || (confData.getOid()== null) || (confData.getStringValue() == null)) {
	    	cr = new CommandResult( false, null);
		}
		else {
		    if (confData.startsWith(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.21687.1.1.1.13.1.1"))) {
	    		cr = new CommandResult( true, cleanModelName(confData.getStringValue()));
		    }
		    else {
	    		cr = new CommandResult( true, null);
		    }
		}
	    break;

	    default:
		break;

	    // finish case
	    }

	    // if a valid value has been read, return it.
	    if (isValidSerial(cr)) {
		return cr;
	    }

	    // Every manufacturer, including those handled above, gets this generic read when its own
	    // OIDs gave no valid serial.
	    cr = getSerialByOid(MibConstants.prtGeneralSerialNumberOid, sess);
	    if (isValidSerial(cr)) {
		return cr;
	    }
	    // A failed read of the Printer-MIB serial ends the search here. A null result, which means the read
	    // threw, goes on to the remaining OIDs. So does a successful read with no usable serial.
	    if ((cr != null && cr.success == false)) {
	    	return cr;
	    }
            // else, continue trying other fallback mechanisms
		
	    // now fall back on other OIDs
	    cr = getSerialByOid(MibConstants.toshibaSerialOid, sess);
	    if (isValidSerial(cr)) {
		return cr;
	    }

	    cr = getSerialByOid(MibConstants.okiSerialOid, sess);
	    if (isValidSerial(cr)) {
		return cr;
	    }

	    cr = getSerialByOid(MibConstants.okiSerialAltOid, sess);
	    if (isValidSerial(cr)) {
		return cr;
	    }

	    cr = getSerialByOid(MibConstants.brotherSerialNumberOid, sess);
	    if (isValidSerial(cr)) {
		return cr;
	    }

	    cr = getSerialByOid(MibConstants.kyoceraSerialOid, sess);
	    if (isValidSerial(cr)) {
		return cr;
	    }

	    cr = getSerialByOid(MibConstants.xeroxSerialNumberOid, sess);
	    if (isValidSerial(cr)) {
		return cr;
	    }

	} catch (Exception ee) {
	    log.error("getSerial", ee);
	}

	// failed to find 
	return new CommandResult(false, null);

    }

    
    // walks the KIP name/value table and returns the value entry for the given name
    private static VarBind findKipEntry(SnmpSession sess, String msgItem) {
        // icoid holds the names compared with msgItem and ivoid the values returned. Both columns
        // are walked in step, one row at a time.
        uk.co.westhawk.snmp.c.n icoid = new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.21687.1.1.1.13.1.1.2");
        uk.co.westhawk.snmp.c.n ivoid = new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.21687.1.1.1.13.1.1.3");
        
        uk.co.westhawk.snmp.c.n[] inputs = new uk.co.westhawk.snmp.c.n[] {icoid,ivoid};
        W [] row;
        try {
		    row = sess.getNextValues(inputs);
	        int tries = 0;
	        // tries is incremented before the test, so at most 19 rows are compared before null is
	        // returned. The name is matched exactly and case-sensitively against msgItem.
	        while (++tries < 20 && row != null && row.length == 2 && row[0].a().a(icoid) && row[1].a().a(ivoid)) 
	        {
	        		VarBind current = new VarBind(row[0]);
	        		if (current.getStringValue().equals(msgItem)) {
	        			VarBind wanted = new VarBind(row[1]);	
	        			return wanted;	
	        		}
	        		// get the next value
	        		inputs = new uk.co.westhawk.snmp.c.n[]{row[0].a(), row[1].a()};
	    	        row = sess.getNextValues(inputs);
	        }
	    	return null;
	    }
	    catch (Exception e)
	    {
	    	log.error("Error while reading KIP table entry for {}",msgItem,e);
	    	return null;
	    }
	}

	/**
     * Returns the serial or other idenfication number if available
     *
     * @param oid
     *            the MIB OID of the serial
     * @param sess
     *            the session for the device
     * @return the result, or null if the read failed
     */
    private static CommandResult getSerialByOid(long oid[], SnmpSession sess) {

	CommandResult sr = null;
	uk.co.westhawk.snmp.c.n serial = new uk.co.westhawk.snmp.c.n(oid);

	try {
	    VarBind r = new VarBind(sess.getValue(serial, true));

	    // if no octet string, report as such rather than reporting
	    // that it is a valid serial
	    if (r.getVarBindValue() == null || r.getOid() == null || r.getStringValue() == null) {
	    	sr = new CommandResult( false, null);
	    }
	    
	    // otherwise if the value returned looks OK use it
	    else if (r.startsWith(serial)) {
	    	sr = new CommandResult( true, cleanModelName(r.getStringValue()));
	    }
	    
	    // return the alternative default if not
	    else {
	    	sr = new CommandResult( true, null);
	    }
	}

	// return null if something broke
	catch (Exception ee) {
	    log.error("getSerial", ee);
	}

	return sr;

    }

    private static boolean isValidSerial(CommandResult cr) {
    	// A serial needs at least four characters. cleanModelName already returns null below four,
    	// so this mainly rejects null and failed results.
    	return (cr != null && cr.success == true && cr.message != null &&  cr.message.length() > 3);
    }
    
    /**
     * Attempts to read a friendly device model name from the manufacturer's
     * tree, falling back on hrDeviceDescr.
     *
     * @param sess
     *            the session for the device under test
     * @param manId
     *            the device's enterprise OID
     * @return the model name, or null
     */
    public static String getModelName(SnmpSession sess, int manId) {

	String newVal = null;
	String stmp;
	
	switch (manId) {
		
	// HP
	case 11:
		// Get the real model name from manufacturer dependent tree
		stmp = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.2"));
		if (stmp != null) {
		    // Values starting "01:15" or "FD:E8" are passed through Alert.hexToAscii; all others
		    // are only trimmed.
		    if (stmp.startsWith("01:15") || stmp.startsWith("FD:E8")) {
			newVal = Alert.hexToAscii(stmp);
		    } 
		    else newVal = stmp.trim();
		}
	    break;

	// Lexmark
	case 641:
		// Get the real model name from manufacturer dependent tree
		stmp = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.641.2.1.2.1.2"));	
		if (stmp != null) {
			newVal = stmp.trim();
		}
	    break;

	// Fuji
	case 297:
		stmp = sess.getValueString(MibConstants.ifTypeOid);	
		if ((stmp != null) && (!stmp.isBlank())) {
			newVal = stmp.trim();
		}
	    break;

	// Dell
	case 674:
		stmp = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.674.10898.100.2.1.2.1.2"));
		if (stmp != null && !stmp.isEmpty()) {
			newVal = stmp.trim();
		}
		String altmdl = null;
		if (newVal == null) {
			altmdl = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.641.2.1.2.1.2"));
		}
		if (newVal == null && altmdl != null && !altmdl.isEmpty()) {
			newVal = altmdl.trim();
		}
		if (newVal == null) {
			stmp = sess.getValueString(MibConstants.ifTypeOid);	
			// The text before the first ';' is taken, so "Model X;1.2;abc" gives "Model X". The
			// hrDeviceDescrOid fallback splits the same way but takes a value with no ';' whole.
			if ((stmp != null) && (stmp.contains(";"))) {
				String [] parts = stmp.split("[;]",2);
				newVal = parts[0].trim();
		    } else {
			    stmp = sess.getValueString(MibConstants.hrDeviceDescrOid);	
			    if (stmp != null) {
				    String [] parts = stmp.split("[;]",2);
				    newVal = parts[0].trim();
			    }
		    }
		}
	    break;

	// Samsung
	case 236:
		stmp = sess.getValueString(MibConstants.ifTypeOid);	

		if (stmp != null && stmp.contains(";")) {
		    String[] parts = stmp.split("[;]", 2);
		    newVal = parts[0].trim();
		}
	    break;
		
	case 253:
		stmp = sess.getValueString(MibConstants.ifTypeOid);	

		if (stmp != null && stmp.contains(";")) {
		    String[] parts = stmp.split("[;]", 2);
		    newVal = parts[0].trim();
		}
	    break;

	case 1602:
		// Get the real model name from manufacturer dependent tree
		stmp = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.1602.1.1.1.1"));
		if (stmp != null) {
			newVal = stmp.trim();
		}
	    break;
	// Zebra
	case 10642:
		// Get the real model name from manufacturer dependent tree
		stmp = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.10642.1.1"));
		if (stmp != null) {
			newVal = stmp.trim();
		}
	    break;
	    
	default:

	    break;
	}
	
	// For every manufacturer, a null or empty result falls back on MibConstants.hrDeviceDescrOid. That
	// read may itself return null.
	if ((newVal == null) || (newVal.isEmpty())) {
		newVal = sess.getValueString(MibConstants.hrDeviceDescrOid);
		log.trace("Read hrDeviceDescr for {}, got {}", sess.getTarget().b(), newVal);
	}
	else {
		log.trace("Read man-specific model name for {} eoid {}, got {}", sess.getTarget().b(), manId, newVal);
	}
	return newVal;

    }

    /**
     * Readies the session for the identity reads after the MAC address. The session keeps its
     * target and credentials, so there is nothing to change.
     *
     * @param sess
     *            the session for the device
     */
    public static void prepareSession(SnmpSession sess) {
    }

    /**
     * Attempts to read the MAC address from the given device.
     *
     * If successful, the MAC is canonicalised into upper case hexadecimal
     * digits with no separators. If not, null is returned.
     *
     * @return the MAC address, or null
     */
    public static String getMacAddress(SnmpSession sess, long manOid) {

	try {

	    // Zebra keeps the MAC in its own tree
	    uk.co.westhawk.snmp.c.n nOid = manOid == 10642
		    ? new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.10642.20.10.20.5.2.1.2")
		    : new uk.co.westhawk.snmp.c.n(MibConstants.ifPhysAddressOid);

	    W val = sess.getValueChecked(nOid, false, false);
	    // At most four entries are examined (nr_tries 1 to 4). The walk stops at the first entry
	    // that fails the check against nOid.
	    for (int nr_tries = 1; nr_tries < 5 && val != null && val.a().a(nOid); val = sess.getValueChecked(val.a(), false, false), nr_tries++) {

		if (val.b() instanceof uk.co.westhawk.snmp.c.o) {
		    uk.co.westhawk.snmp.c.o netData = (uk.co.westhawk.snmp.c.o) val.b();

		    String rawStr = netData.j();
		    // Seventeen characters is the separated form of six hex pairs, such as
		    // 00:1A:2B:3C:4D:5E. Any other length switches to the second text form.
		    if (rawStr.length() !=17) {
		    	rawStr = netData.k();
		    }

		    String macAddress;
		    // Only hex digits survive, upper-cased, and every separator or other character is
		    // dropped. So "00-1a-2b-3c-4d-5e" becomes "001A2B3C4D5E". Text of 11 characters or
		    // fewer is not tried at all.
		    if (rawStr != null && rawStr.length() >11) {
			StringBuilder sb = new StringBuilder();

			for (int ee = 0; ee < rawStr.length(); ee++) {
				char cc = rawStr.charAt(ee);
				if ((cc >= '0') && (cc <= '9')) {
					sb.append(cc);
				} else {
					switch (cc) {
						case 'a':
						case 'A': {
							sb.append('A');
							break;
						}
						case 'b':
						case 'B': {
							sb.append('B');
							break;
						}
						case 'c':
						case 'C': {
							sb.append('C');
							break;
						}
						case 'd':
						case 'D': {
							sb.append('D');
							break;
						}
						case 'e':
						case 'E': {
							sb.append('E');
							break;
						}
						case 'F':
						case 'f': {
							sb.append('F');
							break;
						}
					}
				}
			}
			macAddress = sb.toString();
		    } else {
			macAddress = null;
		    }

		    // isMacAddress demands exactly 12 hex digits. An entry that has more or fewer after
		    // stripping is skipped, and the next entry is read.
		    boolean isOk = isMacAddress(macAddress);
		    if (isOk) {
			// a Zebra MAC starting with 000000 is not accepted
			if (manOid != 10642 || ! macAddress.startsWith("000000")) {
			    return macAddress;
			}
		    }
		}
	    }
	    return null;

	} catch (Exception ee) {
	    log.error("getMac", ee);
	    return null;
	}
    }

    /**
     * Returns the serial number or other id of the device from SNMP, using
     * the HP tree for HP devices and a standard OID otherwise.
     *
     * @param sess
     *            the session for the device
     * @return the serial number, or null
     */
    public static String getSerialFallback(SnmpSession sess, int manOid) {

	String v = null;

	// HP
	if (manOid == 11) {
		v = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.11"));
		if (v != null) {
		    // The same prefix rule as in getModelName decides whether hexToAscii is applied.
		    if (v.startsWith("01:15") || v.startsWith("FD:E8")) {
			v = Alert.hexToAscii(v);
		    } 
		    else v = v.trim();
		}
	}
	// A blank HP value falls back as well, just like a missing value from any other manufacturer.
	if ((v == null) || (v.isBlank())) {
		v = sess.getValueString(MibConstants.sysLocationOid);	
	}
	
	return v;

    }

    public static String getFirmwareVersion(SnmpSession sess, int manOid) {

	String v = null;
	try {

	    switch (manOid) {

		case 674: {
			String ver = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.674.10898.100.1.1.1"));

			if (ver==null || ver.isBlank()) {
				// try for an alternate
				ver = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.641.1.1.1"));

				if (ver==null || ver.isBlank()) {
				    String descr = sess.getValueString(MibConstants.sysDescrOid);
				    if (descr != null && descr.contains(";")) {
					// The limit of 3 keeps any trailing remainder together, so "A;B;C;D" gives "B"
					// as the version.
					String[] component = descr.split(";", 3);
					if (component.length > 1) {
					    ver = component[1];
					}
				    }
				}
			}

			if (ver != null && !ver.isBlank()) {
				v = ver;
			}
			break;
		}

		// HP
		case 11: {
		    String v1 = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.5"));
		    String v2 = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.6"));

		    // When both are present, v2 leads with v1 in brackets, e.g. "2405 [5.6]". When v2 is
		    // blank, v1 is used alone, even if it is null.
		    if (v2 == null || v2.isBlank()) {
		    	v = v1;
		    }
		    else {
		    	v = v2;

		    	if (v1 != null && !v1.isBlank()) {
				    v += " [" + v1 + "]";
		    	}
		    }
			
		    break;
		}

		// Lexmark
		case 641: {
		    v = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.641.2.1.2.1.4"));
		    break;
		}
		// Zebra
		case 10642: {
			uk.co.westhawk.snmp.c.n oid = new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.10642.1.2");
			v= sess.getValueString(oid);

			uk.co.westhawk.snmp.c.n oid2 = new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.10642.1.18");
			String w= sess.getValueString(oid2);
			
			StringBuilder swv = new StringBuilder();
			if (v!=null) {
				swv.append(v);
			}
			// For example, v "V85.20.01" and w "6.3" give "V85.20.01, Link-OS 6.3". With only w
			// set, the result is "Link-OS 6.3".
			if (w!=null && !w.isEmpty()) {
				if (swv.length() > 0) {
					swv.append(", ");
				}
				swv.append("Link-OS ").append(w);
			}
			
			if (swv.length() > 0) {
				v = swv.toString();
			}
			break;
		}
		
		case 21687 : { // KIP
		    VarBind confData = findKipEntry(sess, "PrinterFirmwareVersion");
			if ((confData == null) || (confData.getVarBindValue() == null)){
				v = null;
			}
			else {
					if (confData.startsWith(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.21687.1.1.1.13.1.1"))) {
						v = confData.getStringValue();
				    }
			}
			break;
		}
		    
		case 18334: {
			v = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.18334.1.1.1.5.5.1.1.3"));
		    break;
		}
	
		case 236: {
		    v = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.236.11.5.11.53.31.1.7"));
		    break;
		}

		case 253: {
		    String descr = sess.getValueString(MibConstants.sysDescrOid);
		    if (descr != null && descr.contains(";")) {
			String[] component = descr.split(";", 3);
			if (component.length > 1) {
			    v = component[1];
			}
		    }
		    break;
		}
		
		case 367: 
		{
			v = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.367.3.2.1.2.20.1.2.1.1"));
	    	break;
		}
		
		case 297: {
			v = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.297.1.111.1.31.10"));
			break;
		}
		
		case 1347: {
			v = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.1347.42.5.4.1.5"));
			break;
		}
		
		case 1602: {
			v = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.1602.1.1.1.4"));
			break;
		}
	
		case 2001: {
			v = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.2001.1.1.1.1.1.3160"));
			break;
		}
		
		case 2385: {
			v = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.2.1.43.15.1.1.6.1"));
			break;
		}
	
		case 2435: {
			v = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.2435.2.4.3.1240.6.5"));
			break;
		}
		
		// Epson: walk the label/value table and pick the first known firmware label
		case 1248: {
		    HashMap data = new HashMap();
		    uk.co.westhawk.snmp.c.n ecoid = epsonKeyOid;
		    uk.co.westhawk.snmp.c.n evoid = epsonValueOid;
	
		    uk.co.westhawk.snmp.c.n[] inputs = new uk.co.westhawk.snmp.c.n[] { ecoid, evoid };
		    W[] row = sess.getNextValues(inputs);
		    int tries = 1;
		    // tries starts at 1 and is compared before it is incremented, so at most 19 rows are
		    // read. The walk also ends at the first row that fails the check against both column
		    // OIDs.
		    while (tries++ < 20 && row != null && row.length == 2 && row[0].a().a(ecoid) && row[1].a().a(evoid)) {
			// The map is keyed by the column read from epsonValueOid and holds the column read
			// from epsonKeyOid, because the firmware labels are looked up as keys below. A later
			// row with the same key replaces an earlier one.
			data.put(snmpOctetToString(row[1]), snmpOctetToString(row[0]));
	
			// get the next value
			inputs = new uk.co.westhawk.snmp.c.n[] { row[0].a(), row[1].a() };
			row = sess.getNextValues(inputs);
		    }
	
		    if (!data.isEmpty()) {
			String[] firmwarefields = firmwareLabels;
			// The first label in firmwareLabels order with a non-blank value wins. If none has
			// one, v keeps the last lookup, which may be null or blank. A blank value is trimmed
			// to "" at the end.
			for (int ff = 0; ff < firmwarefields.length; ff++) {
			    v = (String) data.get(firmwarefields[ff]);
			    if (v != null && !v.isBlank()) {
				break;
			    }
			}
		    }
	
		    break;
		}		
		default:
	    }
	} catch (Exception ee) {
	    log.warn("Error while reading firmware info for {}",sess.getTarget()== null?null:sess.getTarget().b(),ee);
	}

	// Trimming happens after the catch, so a value read before an exception is still returned.
	if (v != null)
	    v = v.trim();
	return v;
    }

    /**
     * Obtains the hostname or null if no hostname can be assigned
     *
     * @param sess
     *            the session for the device
     * @return the hostname of the device
     */
    public static String getHostname(SnmpSession sess, int manOid, LicenceManager lmgr) {

	String hostName = null;
	
	try {
	    // set when sysName must not be used as a fallback
	    boolean realHostnameOnly = false;
	    boolean dnsLookup = false;

	    // The setting is read once and cached for the life of the process. A later change to
	    // identity_use_dns takes effect only after a restart.
	    if (useDnsIdentity == null) {
	    	useDnsIdentity = lmgr.getWebinfBoolean("identity_use_dns", false);
	    }

	    // With DNS identity on, no manufacturer OID and no sysName are read; the name comes only
	    // from reverse DNS.
	    if (useDnsIdentity) {
	    	realHostnameOnly = true;
	    	dnsLookup = true;
	    } else {
	    switch (manOid) {

	    case 253:
	    	realHostnameOnly = true;
	    	dnsLookup = true;
	    	break;

	    case 297:
	    	realHostnameOnly = true;
	    	dnsLookup = true;
	    	break;

	    // RICOH
	    case 367: 
	    	realHostnameOnly = true;
		    hostName = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.367.3.2.1.7.3.5.1.1.3"));
		    break;

	    case 1129:
			realHostnameOnly = true;
		    hostName = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.1129.2.3.50.1.2.3.1.2.1"));
	    	break;
	    	
	    case 1347:
		    hostName = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.1347.40.10.1.1.5"));
		    break;
		    
	    case 1602:
	    	realHostnameOnly = true;
		    hostName = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.2699.1.2.1.2.1.1.2"));
		    if (hostName == null || hostName.isBlank()) {
			    hostName = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.1602.1.3.3.1.1.5.1.2"));
		    }
		    break;
		    
	    case 2001:
	    	realHostnameOnly = true;
	    	hostName = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.2001.1.1.1.1.11.1.10.26"));
	    	break;

	    case 2385:
	    	realHostnameOnly = true;
		    hostName = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.2385.2.1.3.2.1.4.13501.1301"));
		    if (hostName == null || hostName.isBlank()) {
		    	hostName = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.641.1.5.7.6"));
		    }
	    	break;	    	
	    	
	    case 10642:
			realHostnameOnly = true;
		    hostName = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.10642.1.4"));
	    	break;	    

	    case 18334:
		    hostName = sess.getValueString(new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.18334.1.1.2.1.5.7.1.1.1.12"));
	    	break;

	    default:
	    	break;
	    }
	    }

	    if (hostName != null) {
	    	log.trace("Read man-specific hostname for {} eoid {}, got {}", sess.getTarget().b(), manOid, hostName);
	    }
	    // realHostnameOnly blocks the sysName fallback. A device of those manufacturers with no
	    // value of its own ends with null unless dnsLookup is also set. A blank but non-null value
	    // stops both fallbacks and is returned trimmed as "".
	    if (hostName == null && !realHostnameOnly) {
	    	hostName = sess.getValueString(new uk.co.westhawk.snmp.c.n(MibConstants.sysNameOid));
	    	log.trace("Read sysName for {}, got {}", sess.getTarget().b(), hostName);
	    }
	    if (hostName == null && dnsLookup) {
	    	try {
	    	    InetAddress addr = InetAddress.getByName(sess.getTarget().b());
	    	    String rhn = addr.getCanonicalHostName();
	    	    log.trace("Performed DNS lookup for {}, got {}", sess.getTarget().b(), rhn);
	    	    // an IP address back means there was no name to find
	    	    if (!isValidIpAddress(rhn)) {
	    	    	hostName = rhn;
	    	    }
	    	} catch (Exception ee) {
	    	    log.debug("Error performing reverse DNS lookup on IP address {}", sess.getTarget().b(), ee);
	    	}
	    }
	    
	    // Remove leading and trailing white space characters
	    if (hostName != null)
	    {
	    	hostName = hostName.trim();
	    }
		} catch (Exception ee) {
		    log.warn("Error obtaining hostname for device at {}", sess.getTarget().b(), ee);
		}
	
	    return hostName;
    }

    
    public static boolean isUsableName(String hostName) {
    	if (hostName==null) {
    		return false;
    	}
    	
    	// Remove leading and trailing white space characters
    	hostName = hostName.trim();

    	// All checks run on the trimmed text. A name is unusable if it has fewer than four
    	// characters, starts with "?", is all X in either case ("xXxX") or is all zeroes ("0000").
    	// "00A0" passes.
    	if (hostName.length() < 4) {
			return false;
		}

    	if (hostName.startsWith("?")) {
			return false;
		}

		// all X
		if (hostName.toUpperCase().matches("^[X]+$")) {
			return false;
		}
		
		// all zeroes
		if (hostName.matches("^[0]+$")) {
			return false;
		}
		    	
    	return true;
    }
    
    public static boolean isMacAddress(String macIn) {
    	
		// check we have 12 exactly
		if (macIn == null) {
		    return false;
		}
	    if (macIn.length() != 12) {
	        return false;
	    }
	    macIn = macIn.toUpperCase().trim();
	    boolean isOk = true;
		for (int ee=0; ee<macIn.length(); ee++){
			char c =macIn.charAt(ee);	            
		    if (c < '0' || c > '9') {  // 48 = char '0'
		        if (c < 'A' || c > 'F') { // A-F, 10-15
		        	isOk = false;
		        	break;
		        }
		    }
	    }

		return isOk;
	}

    /**
     * Checks whether the device answers under the hinted enterprise OID,
     * otherwise determines it with {@link #findManOid(SnmpSession)}.
     *
     * @param sess
     *            invokes the request on this device
     * @param hint
     *            the expected enterprise OID
     * @return the enterprise OID, or -1 if not found or an error occurs
     */
    public static long findManOidWithHint(SnmpSession sess, long hint) {

	// shortcut
	
	if(hint > 0 && hint!=674) {
		try {
			uk.co.westhawk.snmp.c.n hpmib = new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1."+hint);
			W hpoid;
			// When the device does not answer under the hinted OID, or the read throws, the full
			// search runs as if there were no hint.
			if (((hpoid = sess.get(hpmib)) != null) && (hpoid.a().a(hpmib))) {
	    		return hint;
			}		
		} catch (Exception ee) {
		    log.error("findManOidWithHint", ee);
		}	
	}

	return(findManOid(sess));
    }

    /**
     * Determines the device's enterprise OID from sysDescr and the private
     * OID tree.
     * 
     * @param sess
     * @return the enterprise OID, or -1
     */
    public static long findManOid(SnmpSession sess) {

		// try quick way - Dell names itself in sysDescr
		try {
		    uk.co.westhawk.snmp.c.n pscoid = new uk.co.westhawk.snmp.c.n(MibConstants.sysDescrOid);
		    VarBind serv = new VarBind(sess.get(pscoid));
	
		    // A sysDescr starting with "Dell" in any case returns 674 before any other probe.
		    if (serv.startsWith(pscoid) && serv.getOidArray().length >= 8
		    		&& serv.getStringValue().toUpperCase().startsWith("DELL")) {
		    	return(674); // dell
		    }
	    } catch (Exception ee) {
		log.error("findManOid", ee);
	    }

	    // probe the known enterprise OIDs in turn
	    VarBind info;
	    try {
		    uk.co.westhawk.snmp.c.n svoid = new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1");
		    
		    int attempt = 0;
		    // Only the first 25 entries of MibConstants.enterpriseNumbers are tried, in array order.
		    // The first whose reply OID carries that same number at position 6 wins.
		    while (attempt <25) {
		    	
		    	String oidGuess = Long.toString(MibConstants.enterpriseNumbers[attempt]);
	
			    uk.co.westhawk.snmp.c.n disco =  new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1." + oidGuess);
			    
				info =  new VarBind(sess.get(disco));
				if (info.startsWith(svoid)) {
					long[] oidExpanded =  info.getOidArray();
					if (oidExpanded.length >=8) {
						// Index 6 is the element after 1.3.6.1.4.1, so a reply of
						// 1.3.6.1.4.1.641.2.1 gives 641. At least eight elements are required, so
						// the bare 1.3.6.1.4.1.641 is not accepted.
						long infoOid = info.getOidLong(6);
						if ( infoOid == MibConstants.enterpriseNumbers[attempt]) {
							return(infoOid);
						}
					}
				}
				attempt++;
		    }
	    } catch (Exception ex) {
	    	// Any exception in the probe returns -1 at once, so the sysDescr first-word match
	    	// below is not reached in that case.
	    	log.error("findManOid",ex);
	        return -1;
	    }
    	
	    // otherwise go by the first word of sysDescr
		try {
		    uk.co.westhawk.snmp.c.n svoid = new uk.co.westhawk.snmp.c.n(MibConstants.sysDescrOid);
		    
		    info = new VarBind(sess.get(svoid));
			if (info.startsWith(svoid)) {
				String desc = info.getStringValue();
				// The first word must have at least two characters and is compared upper-cased. So
				// "Lexmark MS610" gives 641 and "HP LaserJet" gives 11. A sysDescr with no space
				// matches nothing.
				if (desc.indexOf(" ") > 1) {
				    String code = (desc.substring(0, desc.indexOf(" "))).trim().toUpperCase();
	                if ((code.equals("LEXMARK"))) {
		return(641);
		}
	                else if ((code.equals("RICOH"))) {
		return(367);
		}
	                else if ((code.equals("KONICA"))) {
			return(18334);
		}
	                else if ((code.equals("BROTHER"))) {
		return(2435);
		}
	                else if ((code.equals("SAMSUNG"))) {
		return(236);
		}
	                else if ((code.equals("OLIVETTI"))) {
		return(279);
		}
	                else if ((code.equals("OKI"))) {
			return(2001);
		}
	                else if ((code.equals("EPSON"))) {
		return(1248);
		}
	                else if ((code.equals("HP"))) {
		return(11);
		}
			else if ((code.equals("TOSHIBA"))) {
			return 1129;
	    	}
			else if ((code.equals("SHARP"))) {
			return 2385;
    		}
			else if ((code.equals("ZEBRA"))) {
			return 10642;
			}
			else if ((code.equals("FUJIFILM"))) {
			return 297;
			}
			else if ((code.equals("KIP"))) {
			return 21687;
			}
				}
			}
	    } catch (Exception ee) {
		log.error("findManOid", ee);
	    }
	
	    return -1;
	

    }

    /**
     * A routine to associate known critical OIDs with the alert type they
     * represent
     */
    static {
		new DecimalFormat("###;-###");

		int ff = 0;

		// model name
		for (ff = 0; ff < 96; ff++) {
		    modelNameCodes.put(MibConstants.allKnownCodes[ff], MibConstants.alertDescriptionNames[ff]);
		}
	
		for (ff = 0; ff < 3; ff++) {
		    // A code present in more than one array keeps the type from the last loop that puts
		    // it, since a later put replaces an earlier one.
		    typeByOid.put(MibConstants.statusCodes[ff], 0);
		}
	
		for (ff = 0; ff < 7; ff++) {
		    typeByOid.put(MibConstants.pendingStatusCodes[ff], 1);
		}
		for (ff = 0; ff < 7; ff++) {
		    typeByOid.put(MibConstants.activeStatusCodes[ff], 2);
		}
	
		for (ff = 0; ff < 4; ff++) {
		    typeByOid.put(MibConstants.markerStatusCodes[ff], 17);
		}
	
		for (ff = 0; ff < 4; ff++) {
		    typeByOid.put(MibConstants.markerLevelCodes[ff], 16);
		}
	
		for (ff = 0; ff < 7; ff++) {
		    typeByOid.put(MibConstants.coverStatusCodes[ff], 3);
		}
		for (ff = 0; ff < 10; ff++) {
		    typeByOid.put(MibConstants.doorStatusCodes[ff], 4);
		}
		for (ff = 0; ff < 6; ff++) {
		    typeByOid.put(MibConstants.powerStatusCodes[ff], 5);
		}
	
		for (ff = 0; ff < 8; ff++) {
		    typeByOid.put(MibConstants.inputStatusCodes[ff], 6);
		}
		for (ff = 0; ff < 1; ff++) {
		    typeByOid.put(MibConstants.resetStatusCodes[ff], 7);
		}
	
		// physical location work
		for (ff = 0; ff < 3; ff++) {
		    typeByOid.put(MibConstants.trayStatusCodes[ff], 8);
		}
		for (ff = 0; ff < 3; ff++) {
		    typeByOid.put(MibConstants.outputStatusCodes[ff], 9);
		}
	
		for (ff = 0; ff < 6; ff++) {
		    typeByOid.put(MibConstants.mediaPathStatusCodes[ff], 10);
		}
	
		for (ff = 0; ff < 3; ff++) {
		    typeByOid.put(MibConstants.interpreterStatusCodes[ff], 11);
		}

		for (ff = 0; ff < 12; ff++) {
		    typeByOid.put(MibConstants.subunitStatusCodes[ff], 12);
		}

		// consumable state
		for (ff = 0; ff < 4; ff++) {
		    typeByOid.put(MibConstants.consumableStatusCodes[ff], 13);
		}
	
		for (ff = 0; ff < 8; ff++) {
		    typeByOid.put(MibConstants.subunitFailureCodes[ff], 18);
		}
	
		// generic "status" flag
		for (ff = 0; ff < 1; ff++) {
		    typeByOid.put(MibConstants.genericStatusCode[ff], 19);
		}
	
		for (ff = 0; ff < 20; ff++) {
		    hrLabels.put(ff, MibConstants.alertSeverityNames[ff]);
		}
    }

    /**
     * Checks if a number is positive (greater than zero)
     *
     * @param s
     *            the value to check
     * @return true if positive, false if not
     */
    private static boolean isPositive(int s) {
		
	if (s > 0) {
	    return true;
	}

	return false;
    }

    /**
     * Returns a name with just letters, digits and a few punctuation
     * characters, cut to 36 characters, or null if it is not usable.
     *
     * @param raw
     *            a name perhaps with special characters
     * @return the cleaned name, or null
     */
    private static String cleanModelName(String raw) {

		if (raw == null) {
		    return null;
		}

		int ff = raw.length();
		// The raw length is checked before cleaning, and isUsableName checks the cleaned length
		// again. So "A!!!B" passes this test but its cleaned form "AB" is rejected.
		if (ff < 4) {
		    return null;
		}
	
		StringBuilder sb = new StringBuilder();
	
		// Letters and digits in any script, as Character.isLetterOrDigit sees them, are kept,
		// together with @ . : ( ) # space and comma. Everything else is dropped, so "HP#1234/A"
		// becomes "HP#1234A".
		for (int ee = 0; ee < ff; ee++) {
		    char cc = raw.charAt(ee);
		    if (Character.isLetterOrDigit(cc) ) {
		    	sb.append(cc);
		    } else {
				switch (cc) {
				case '@':
				case '.':
				case ':':
				case '(':
				case ')':
				case '#':
				case ' ':
				case ',': {
					sb.append(cc);
				}
				}
		    }
		}
	
		String newName = (sb.toString()).trim();
		
		// Truncation follows trimming, so a 40-character cleaned name keeps its first 36
		// characters.
		if (newName.length() > 36) {
			newName = newName.substring(0, 36);
		}
		

		boolean accepted = isUsableName(newName);
		if (accepted) {
			return(newName);
		}
		
		return(null);
    }



    /**
     * Returns the value of an octet string varbind passed through
     * {@link Alert#normalizeMac(String)}, or null for other types.
     */
    public static String snmpOctetToString(W vb) {
	if (vb == null) {
	    return null;
	}

	try {
	    uk.co.westhawk.snmp.c.m objI = vb.b();
	    // Any value that is not of this type, and any exception, gives null.
	    if (! (objI instanceof uk.co.westhawk.snmp.c.o)) {
		return null;
	    }
	    uk.co.westhawk.snmp.c.o obj = (uk.co.westhawk.snmp.c.o) objI;
	    return Alert.normalizeMac(obj.toString());
	} catch (Exception ee) {
	    return null;
	}
    }

    /**
     * Tries to set a device available, returning false if the mutex cannot be
     * set for any reason
     *
     * @param mondID
     *            the internal ID to mutex
     * @param statement
     *            a valid JDBC statement on any open connection (can be main
     *            program link or the dedicated monitor link)
     * @param mutext
     *            What should be the modifying username
     */
    public static boolean setDeviceAvailable(int mondID, Statement statement, char mutext) {
	try {
	    int k = statement
		    .executeUpdate("UPDATE monitor_list SET available='N',monitor_used = '" + mutext + "' WHERE (available='Y' OR monitor_used ='"+ mutext  + "') AND internal_id = " + mondID);
	    if (k <= 0) {
			ResultSet rs = statement
					.executeQuery("SELECT available FROM monitor_list WHERE available = 'N' AND monitor_used ='"+ mutext  + "' AND internal_id = " + mondID);
			if (!rs.next()) {
				return false;
			}
		}
		return true;
	} catch (Exception ee) {
	    log.error("isAvailable", ee);
	    return false;
	}
    }

    /**
     * Tries to release a device, returning false if the mutex cannot be removed
     * for any reason.
     *
     * @param mondID
     *            the internal ID to mutex
     * @param statement
     *            a valid JDBC statement on any open connection (can be main
     *            program link or the dedicated monitor link)
     */
    public static boolean releaseDevice(int mondID, Statement statement) {
	try {
	    int k = statement
		    .executeUpdate("UPDATE monitor_list SET available='Y',monitor_used='-' WHERE available='N' AND internal_id =" + mondID);
	    if (k <= 0) {
		return false;
	    }
	    return true;
	} catch (Exception ee) {
	    log.error("release", ee);
	    return false;
	}
    }

    /**
     * Logs a system module message.
     *
     * @param lm
     *            an attached {@link LicenceManager}
     * @param data
     *            message
     */
    public static void logSystemMessage(LicenceManager lm, String data) {
	logMessage(lm, "SU", data);
    }

    /**
     * Logs a monitor module message.
     *
     * @param lm
     *            an attached {@link LicenceManager}
     * @param data
     *            message
     */
    public static void logMonitorMessage(LicenceManager lm, String data) {
	logMessage(lm, "MU", data);
    }

    /**
     * Just logs a message.
     *
     * @param lm
     *            an attached {@link LicenceManager}
     * @param adj
     *            module code
     * @param data
     *            message
     */
    public static void logMessage(LicenceManager lm, String adj, String data) {
	// Without a licence manager the message is dropped.
	if (lm != null) {
	    lm.logMessage(adj, data);
	}
    }

    /**
     * Emails an extract of the monitor log.
     *
     * @param productFilter
     *            (may be null) limits content to entries for the given module
     *            name.
     * @param msgDepth
     *            how many days back to go - negative becomes 1, capped at 185
     * @param lm
     *            an attached {@link LicenceManager}
     * @return true if it works, false if it doesnt
     */
    public static boolean sendLogMail(String productFilter, int msgDepth, LicenceManager lm, String optionalAddress)

    {
	// A negative depth becomes 1 and anything above 185 becomes 185, so 200 reads 185 days back. A
	// depth of 0 is kept and puts the cut-off at the current time.
	if (msgDepth < 0) {
	    msgDepth = 1;
	} else if (msgDepth > 185) {
	    msgDepth = 185;
	}

	PreparedStatement ps = null;
	try {
	    GregorianCalendar gc_now = new GregorianCalendar();
	    gc_now.add(Calendar.DAY_OF_YEAR, 0 - msgDepth);

	    ResultSet rs = null;
	    if (productFilter == null) {
		rs = lm.getStatement()
			.executeQuery("SELECT row_id,mod_name,comment,updated FROM mon_log WHERE updated > \'"
				+ LicenceManager.formatCalendar(gc_now) + "\' ORDER BY row_id");
	    } else {
		// the filter is bound as a parameter so it cannot alter the query
		ps = lm.getStatement().getConnection()
			.prepareStatement("SELECT row_id,mod_name,comment,updated FROM mon_log WHERE updated > \'"
				+ LicenceManager.formatCalendar(gc_now)
				+ "\' AND LCASE(mod_name)LIKE LCASE(?) ORDER BY row_id");
		ps.setString(1, productFilter);
		rs = ps.executeQuery();
	    }

	    // No rows means no mail is sent and false is returned. Every report below follows the same
	    // rule.
	    if (!rs.next()) {
		return false;
	    }

	    StringBuilder ematter = new StringBuilder();

	    ematter.append("<html><head><body>");
	    ematter.append("<h5>Log extract from " + LicenceManager.formatCalendar(gc_now)
		    + "</h5>");
	    ematter.append("<table><tbody>");
	    ematter.append(
		    "<tr><th>Entry #</th><th>Module</th><th>Entry</th><th>Date</th></tr>\n");

	    do {
		ematter.append("<tr><td>" + rs.getInt(1) + "</td><td>" + rs.getString(2)
			+ "</td><td>" + rs.getString(3) + "</td><td>");
		if (rs.getTimestamp(4) != null) {
		    ematter.append(LicenceManager.formatTimestamp(rs.getTimestamp(4))
			    + "</td></tr>\n");
		} else {
		    ematter.append("-</td></tr>\n");
		}
	    } while (rs.next());

	    ematter.append("</tbody></table>");
	    ematter.append("</body></html>");

	    boolean mailOK = sendMailTo(ematter.toString(), lm, "Monitor Log Report", "text/html", optionalAddress);
	    return mailOK;
	}

	catch (Exception ee) {
	    log.error("sendLogMail", ee);
	    return false;
	}
	finally {
	    if (ps != null) {
		try {
		    ps.close();
		} catch (SQLException ce) {
		    log.debug("sendLogMail close", ce);
		}
	    }
	}
    }

    /**
     * Emails a report of the current devices.
     *
     * @param lm
     *            an attached {@link LicenceManager}
     * @return true if it works, false if it doesnt
     */
    public static boolean sendDeviceMail(LicenceManager lm, String optionalAddress) {
    	
	try {
	    ResultSet rs = lm.getStatement().executeQuery(
		    "SELECT internal_id,zone,type,hostname,ip_address,mac_address,mfr_serial,barcode,contact_name,location,tc_id,manufacturer,e_oid FROM device_list ORDER BY internal_id");

	    if (!rs.next()) {
		return false;
	    }
	    StringBuilder ematter = new StringBuilder();

	    ematter.append("<html><head><body>");
	    ematter.append("<h5>Current Devices</h5>");
	    do {
		ematter.append("<table><tbody>");
		ematter.append("<b><tr><td>Device ID</td><td>" + rs.getInt(1)
			+ "</td></tr></b><tr><td>Zone</td><td>" + rs.getString(2)
			+ "</td></tr><tr><td>Model</td><td>" + rs.getString(3)
			+ "</td></tr><tr><td>Host name</td><td>" + rs.getString(4)
			+ "</td></tr><tr><td>IP address</td><td>" + rs.getString(5)
			+ "</td></tr><tr><td>MAC address</td><td>" + rs.getString(6)
			+ "</td></tr><tr><td>Serial number</td><td>" + rs.getString(7));

		// The asset, contact, location and key-user rows appear only when their column is
		// non-empty. Each optional row first closes the previous cell.
		if (rs.getString(8) != null && rs.getString(8).length() > 0) {
		    ematter.append("</td></tr><tr><td>Asset number</td><td>" + rs.getString(8));
		}

		// Add MIB info only if present
		if (rs.getString(9) != null && rs.getString(9).length() > 0) {
		    ematter.append(
			    "</td></tr><tr><td>Contact name from MIB</td><td>" + rs.getString(9));
		}

		if (rs.getString(10) != null && rs.getString(10).length() > 0) {
		    ematter.append("</td></tr><tr><td>Location from MIB</td><td>" + rs.getString(10));
		}

		if (rs.getString(11) != null && rs.getString(11).length() > 0) {
		    ematter.append("</td></tr><tr><td>Key user</td><td>" + rs.getString(11));
		}

		ematter.append("</td></tr><tr><td>Manufacturer</td><td>" + rs.getString(12)
			+ "</td></tr><tr><td>Enterprise OID</td><td>" + rs.getString(13)
			+ "</td></tr></tbody></table>\n");
	    } while (rs.next());

	    ematter.append("</body></html>");
	    boolean mailOK = sendMailTo(ematter.toString(), lm, "Device Report", "text/html", optionalAddress);
	    return mailOK;
	}

	// return false on any unchecked exception but log the reason
	catch (Exception ee) {
	    log.error("sendDeviceMail", ee);
	    return false;
	}
    }

    public static boolean sendAlertMail(LicenceManager lm, String optionalAddress) {

	try {
	    // Within each device, the highest criticality comes first.
	    ResultSet rs = lm.getStatement().executeQuery(
		    "SELECT internal_id,mfr_serial,epoch,criticality,reason,alertclass FROM alerts ORDER BY internal_id,criticality desc");

	    if (!rs.next()) {
		return false;
	    }
	    StringBuilder ematter = new StringBuilder();

	    ematter.append("<html><head><body>");
	    ematter.append("<h5>Current alerts</h5>");
	    ematter.append("<table><tbody>");
	    ematter.append(
		    "<tr><th>Device ID</th><th>Serial</th><th>Dated</th><th>Level</th><th>Reason</th><th>Class</th></tr>\n");
	    do {
		ematter.append("<tr><td>" + rs.getInt(1) + "</td><td>" + rs.getString(2)
			+ "</td><td>" + LicenceManager.formatTimestamp(rs.getTimestamp(3))
			+ "</td><td>" + rs.getInt(4) + "</td><td>" + rs.getString(5)
			+ "</td><td>" + rs.getString(6) + "</td></tr>\n");
	    } while (rs.next());

	    ematter.append("</tbody></table>");
	    ematter.append("</body></html>");
	    boolean mailOK = sendMailTo(ematter.toString(), lm, "Alert Report", "text/html", optionalAddress);
	    return mailOK;
	}

	// return false on any unchecked exception but log the reason
	catch (Exception ee) {
	    log.error("sendAlertMail", ee);
	    return false;
	}
    }

    public static boolean sendAllCountMail(LicenceManager lm, String optionalAddress) {
    	
	try {
	    ResultSet rs = lm.getStatement().executeQuery(
		    "SELECT internal_id,count_type,count_value,last_update FROM current_counts ORDER BY internal_id,count_type");

	    if (!rs.next()) {
		return false;
	    }
	    StringBuilder ematter = new StringBuilder();

	    ematter.append("<html><head><body>");
	    ematter.append("<h5>Current count detail</h5>");
	    ematter.append("<table><tbody>");
	    ematter.append(
		    "<tr><th>Device ID</th><th>EKM4 code</th><th>Last value</th><th>Read at</th></tr>\n");
	    do {
		ematter.append("<tr><td>" + rs.getInt(1) + "</td><td>" + rs.getInt(2) + "</td><td>"
			+ rs.getInt(3) + "</td><td>"
			+ LicenceManager.formatTimestamp(rs.getTimestamp(4)) + "</td></tr>\n");
	    } while (rs.next());

	    ematter.append("</tbody></table>");
	    ematter.append("</body></html>");
	    boolean mailOK = sendMailTo(ematter.toString(), lm, "Detail Page Count report", "text/html", optionalAddress);
	    return mailOK;
	}

	// return false on any unchecked exception but log the reason
	catch (Exception ee) {
	    log.error("sendAllCountMail", ee);
	    return false;
	}
    }

    public static boolean sendCountMail(LicenceManager lm, String optionalAddress) {

	try {
	    // Each count_type is split into a thousands group and a three-digit item.
	    // MOD(count_type,100000)/1000 gives the group and MOD(count_type,1000) gives the item. So
	    // 10001 is group 10, item 1, and lands in SSM, while 20025 is group 20, item 25, and lands
	    // in SDM. Groups 20, 25, 40 and 45 are duplex, and their values are doubled. The
	    // large-page columns take only groups 10, 20, 30 and 40 with an item outside the standard
	    // list. count_type 139 is also added to SSM, and LPC is count_type 1 alone.
	    String sql = "SELECT internal_id,SUM(CASE WHEN count_type=1  THEN count_value ELSE 0 END) AS LPC,"
		    // SSM - standard page simplex mono
		    + "SUM(CASE WHEN ( MOD(count_type,100000)/1000 IN (10,15) AND MOD(count_type,1000) IN (1,2,3,25,26,28,29,30,45,46,71,72,81,90,91,101,200))THEN (count_value) WHEN count_type=139 THEN (count_value)  ELSE 0 END) AS SSM,"
		    // SSC - standard page simplex colour
		    + "SUM(CASE WHEN ( MOD(count_type,100000)/1000 IN (30,35) AND MOD(count_type,1000) IN (1,2,3,25,26,28,29,30,45,46,71,72,81,90,91,101,200))THEN (count_value) ELSE 0 END) AS SSC,"
		    // SDM - standard page duplex mono
		    + "SUM(CASE WHEN ( MOD(count_type,100000)/1000 IN (20,25) AND MOD(count_type,1000) IN (1,2,3,25,26,28,29,30,45,46,71,72,81,90,91,101,200))THEN (count_value)*2 ELSE 0 END) AS SDM,"
		    // SDC - standard page duplex colour
		    + "SUM(CASE WHEN ( MOD(count_type,100000)/1000 IN (40,45) AND MOD(count_type,1000) IN (1,2,3,25,26,28,29,30,45,46,71,72,81,90,91,101,200))THEN (count_value)*2 ELSE 0 END) AS SDC,"
		    // LSM - large page simplex mono
		    + "SUM(CASE WHEN count_type<>1 AND ( MOD(count_type,100000)/1000 = 10 AND MOD(count_type,1000) NOT IN (1,2,3,25,26,28,29,30,45,46,71,72,81,90,91,101,200))THEN (count_value) ELSE 0 END) AS LSM,"
		    // LSC - large page simplex colour
		    + "SUM(CASE WHEN count_type<>1 AND  ( MOD(count_type,100000)/1000 = 30 AND MOD(count_type,1000) NOT IN (1,2,3,25,26,28,29,30,45,46,71,72,81,90,91,101,200))THEN (count_value) ELSE 0 END) AS LSC,"
		    // LDM - large page duplex mono
		    + "SUM(CASE WHEN count_type<>1 AND  ( MOD(count_type,100000)/1000 = 20 AND MOD(count_type,1000) NOT IN (1,2,3,25,26,28,29,30,45,46,71,72,81,90,91,101,200))THEN (count_value)*2 ELSE 0 END) AS LDM,"
		    // LDC - large page duplex colour
		    + "SUM(CASE WHEN count_type<>1 AND  ( MOD(count_type,100000)/1000 = 40 AND MOD(count_type,1000) NOT IN (1,2,3,25,26,28,29,30,45,46,71,72,81,90,91,101,200))THEN (count_value)*2 ELSE 0 END) AS LDC"

		    + " FROM current_counts GROUP BY internal_id ORDER BY internal_id";

	    ResultSet rs = lm.getStatement().executeQuery(sql);

	    if (!rs.next()) {
		return false;
	    }
	    StringBuilder ematter = new StringBuilder();

	    ematter.append("<html><head><body>");
	    ematter.append("<h5>Current count summary</h5>");
	    ematter.append("<table><tbody>");
	    ematter.append(
		    "<tr><th>Device ID</th><th>LPC</th><th>SSM</th><th>SSC</th><th>SDM</th><th>SDC</th><th>LSM</th><th>LSC</th><th>LDM</th><th>LDC</th></tr>\n");

	    do {
		ematter.append("<tr><td>" + rs.getInt(1) + "</td><td>" + rs.getInt(2)
			+ "</td><td>" + rs.getInt(3)
			+ "</td><td>" + rs.getInt(4) + "</td><td>" + rs.getInt(5)
			+ "</td><td>" + rs.getInt(6) + "</td><td>" + rs.getInt(7)
			+ "</td><td>" + rs.getInt(8) + "</td><td>" + rs.getInt(9)
			+ "</td><td>" + rs.getInt(10)
			+ "</td></tr>\n");
	    } while (rs.next());

	    ematter.append("</tbody></table><blockquote>");
	    ematter.append(
		    "LPC=engine lifetime count, SSM=standard page simplex mono, SSC=standard page simplex colour, SDM=standard page duplex mono, SDC=standard page duplex colour, LSM=large page simplex mono and so on.");
	    ematter.append("</blockquote>");
	    ematter.append("</body></html>");

	    boolean mailOK = sendMailTo(ematter.toString(), lm, "Page Count Report", "text/html", optionalAddress);
	    return mailOK;
	}

	// return false on any unchecked exception but log the reason
	catch (Exception ee) {
	    log.error("sendCountMail", ee);
	    return false;
	}
    }

    public static boolean sendLevelMail(LicenceManager lm, String optionalAddress) {

	try {
	    // Each row is paired with the record whose record_id is one higher for the same device and
	    // toner position. The LEFT JOIN keeps rows that have no such partner.
	    String sql = "SELECT a.internal_id,a.mfr_serial,a.toner_number,a.toner,a.toner_max,b.toner_current,a.toner_current,"
		    + "(a.mono_pages-b.mono_pages),a.epoch,b.epoch FROM toner_monitor"
		    + " a LEFT JOIN toner_monitor b on a.internal_id=b.internal_id"
		    + " AND a.toner_number=b.toner_number AND b.record_id=a.record_id+1"
		    + " WHERE a.is_archived='N' ORDER BY a.internal_id,a.toner_number";

	    ResultSet rs = lm.getStatement().executeQuery(sql);

	    if (!rs.next()) {
		return false;
	    }
	    StringBuilder ematter = new StringBuilder();

	    ematter.append("<html><head><body>");
	    ematter.append("<h5>Current consumable status</h5>");
	    ematter.append("<table><tbody>");
	    ematter.append(
		    "<tr><th>Device ID</th><th>Serial</th><th>Cons.position</th><th>Cons name</th><th>Start level</th><th>Current level</th><th>Pages printed</th><th>Period</th></tr>\n");

	    int ldev = -1;
	    do {
		// Rows arrive ordered by internal_id. The device ID and serial are written only on the
		// first row of each device, and later rows for that device start with filler cells.
		if (rs.getInt(1) != ldev) {
		    ldev = rs.getInt(1);
		    ematter.append("<tr><td>" + ldev + "</td><td>" + rs.getString(2)
			    + "</td><td>" + rs.getInt(3) + "</td><td>" + rs.getString(4)
			    + "</td><td>");
		} else {
		    ematter.append("<tr><td></td><td></td><td>" + rs.getInt(3) + "</td><td>"
			    + rs.getString(4) + "</td><td>");
		}

		// represent as a percentage
		if (rs.getInt(5) > 0 && rs.getInt(6) > 0) {
		    // Both levels are shown as a percentage of toner_max using integer division. With a
		    // maximum of 2000, a level of 1500 shows as 75% and 1999 shows as 99%. When toner_max
		    // or column 6 is not positive, the raw numbers are shown instead.
		    ematter.append(rs.getInt(6) * 100 / rs.getInt(5) + "%</td><td>"
			    + rs.getInt(7) * 100 / rs.getInt(5) + "%</td><td>");
		} else {
		    ematter.append(rs.getInt(6) + "</td><td>" + rs.getInt(7) + "</td><td>");
		}

		ematter.append(rs.getInt(8) + "</td><td>");

		// handle hours or days; a row with no partner record has no period
		long elapsed = rs.getTimestamp(10) == null ? 0 : (rs.getTimestamp(9).getTime() - rs.getTimestamp(10).getTime())
			/ (1000 * 60 * 60);

		if (elapsed > 72) {
		    ematter.append((elapsed / 24) + " days");
		} else {
		    ematter.append(elapsed + " hours");
		}
		ematter.append("</td></tr>\n");
	    } while (rs.next());

	    ematter.append("</tbody></table></body></html>");
	    boolean mailOK = sendMailTo(ematter.toString(), lm, "Consumable Level Report", "text/html", optionalAddress);
	    return mailOK;
	}

	// return false on any unchecked exception but log the reason
	catch (Exception ee) {
	    log.error("sendLevelMail", ee);
	    return false;
	}
    }

    /**
     * Returns the integer value of a VB if it can be found. Returns a sentinel
     * of -999999 if not recognised.
     *
     * @param vb
     *            a {@link W}
     * @return the integer value of this, as a page count, % level etc
     */
    public static int getIntValue(W vb) {

	// A real reading of -999999 is indistinguishable from this sentinel.
	if (vb == null) {
	    return -999999;
	}

	try {

	    uk.co.westhawk.snmp.c.m value = vb.b();
	    if (value instanceof uk.co.westhawk.snmp.c.k) {
		return ((uk.co.westhawk.snmp.c.k) value).a();
	    } else if (value instanceof uk.co.westhawk.snmp.c.u) {
		return (int) ((uk.co.westhawk.snmp.c.u) value).a();
	    }
	    else if (value instanceof uk.co.westhawk.snmp.c.v) {
		// The cast keeps only the low 32 bits, so a value above Integer.MAX_VALUE comes back
		// wrapped.
		long lval = ((uk.co.westhawk.snmp.c.v) value).a();
		return (int) lval;
	    } else if (value instanceof uk.co.westhawk.snmp.c.o) {
			uk.co.westhawk.snmp.c.o octetString = (uk.co.westhawk.snmp.c.o) value;
			String str = octetString.toString().trim();

			// The text is trimmed first, so " 1234 " gives 1234. "12k" throws and yields the
			// sentinel.
			return Integer.parseInt(str);
	    	
	    }
	    else {
	    	// unknown
	    	return -999999;
	    }
	} 
	catch (Exception ee) {
	    // bad types give the sentinel
	}

	return -999999;
    }

    /**
     * Checks whether the device answers SNMP on either of two printer OIDs.
     *
     * @param sess
     *            an active session
     * @return true if the device answered, false if not or on any error
     */
    public static boolean isSnmpReachable(SnmpSession sess) 
    {
	try {

		// skip the local host
		if (sess.getTarget().b().equals("127.0.0.1")) {
			return false;
		}
	
		uk.co.westhawk.snmp.c.n paiManOid = new uk.co.westhawk.snmp.c.n(MibConstants.prtMibOid);
	
		W sdb = sess.get(paiManOid);
	
		// Test on the first value. If the device fails here, skip over.
		if (sdb == null) {
		    return false;
		}
		if (sdb.a().a(paiManOid)) {
		    return true;
		}

		// otherwise try the second OID
		uk.co.westhawk.snmp.c.n oidStruct = new uk.co.westhawk.snmp.c.n(MibConstants.zebraEnterpriseOid);
		W pdb = sess.get(oidStruct);

		if ((pdb!= null) && (pdb.a().a(oidStruct))) {
		    return true;
		}
	
	} // try
	catch (Exception ww) {

	}

	return false;
    }

    /**
     * Finds a working SNMP credential set for the given IP address.
     *
     * When {@code version} is 0, all stored credentials are tried.
     * When {@code version} is 3, only V3 credentials are tried.
     * Otherwise V1 and V2 credentials are tried.
     * Except for version 3, the configured default community is added if
     * not already present.
     *
     * @param sess
     *            SNMP session to attach credentials to
     * @param ip
     *            IP address to probe
     * @param lm
     *            licence manager — used for the default community fallback
     *            and to read the credentials table
     * @param version
     *            version filter
     * @return attached credentials, or null if nothing worked
     */
    public static SnmpCredentials findCredentials(SnmpSession sess, String ip, LicenceManager lm, int version) {
        if (ip == null || ip.isEmpty() || ip.trim().equals("127.0.0.1")) {
            return null;
        }

        List<SnmpCredentials> candidates;
        if (version == 0) {
            candidates = SnmpCredentials.loadAll(lm.getConnection2());
        } else if (version == 3) {
            candidates = SnmpCredentials.loadByVersion(lm.getConnection2(), SnmpVersion.V3);
        } else {
            candidates = SnmpCredentials.loadByVersion(lm.getConnection2(), SnmpVersion.V1V2);
        }

        // The default community goes last, after the stored credentials, and only when no stored
        // set already uses it. The loaded list must therefore accept add.
        if (version != 3) {
            // append the default community as final fallback for non-V3 discovery
            String community = lm.getWebinfParam("snmp-community", "public");
            boolean alreadyPresent = candidates.stream()
                    .anyMatch(c -> c.hasCommunity() && c.getCommunity().equals(community));
            if (!alreadyPresent) {
                candidates.add(new SnmpCredentials(community));
            }
        }

        return probeCredentials(sess, ip, candidates);
    }

    /**
     * Finds a working SNMP credential set for the given IP address,
     * excluding a specific set of credentials already tried.
     *
     * @param sess
     *            SNMP session to attach credentials to
     * @param ip
     *            IP address to probe
     * @param lm
     *            licence manager
     * @param exclude
     *            the credentials already used — skipped in the probe
     * @return attached credentials, or null if nothing worked
     */
    public static SnmpCredentials findCredentialsExcluding(SnmpSession sess, String ip, LicenceManager lm,
                                                           SnmpCredentials exclude) {
        // all stored credentials plus the default community
        List<SnmpCredentials> candidates = SnmpCredentials.loadAll(lm.getConnection2());

        String community = lm.getWebinfParam("snmp-community", "public");
        boolean alreadyPresent = candidates.stream()
                .anyMatch(c -> c.hasCommunity() && c.getCommunity().equals(community));
        if (!alreadyPresent) {
            candidates.add(new SnmpCredentials(community));
        }

        // The default community is added before the exclusion, so an excluded set equal to it is
        // removed too. remove drops only the first equal entry.
        if (exclude != null) {
            candidates.remove(exclude);
        }

        return probeCredentials(sess, ip, candidates);
    }

    /**
     * Probes a device at the given IP address using an ordered list of
     * credentials, and returns the first set that successfully responds.
     *
     * @param sess
     *            SNMP session to attach credentials to
     * @param ip
     *            IP address to probe
     * @param candidates
     *            ordered list of credentials to try
     * @return the first credential set that the device responded to, or null
     */
    private static SnmpCredentials probeCredentials(SnmpSession sess, String ip, List<SnmpCredentials> candidates) {
        if (ip == null || ip.isEmpty() || ip.trim().equals("127.0.0.1")) {
            return null;
        }

        boolean seenV3NoEngineId = false;
        for (SnmpCredentials c : candidates) {
            // after the first v3 engine ID failure, skip any further v3
            if (c.isV3() && seenV3NoEngineId) {
                continue;
            }

            sess.setCredentials(c, ip);

            if (debugLevel > 3) {
                log.info("Trying to reach {} using {}", ip, c);
            }

            if (isSnmpReachable(sess)) {
                if (debugLevel > 3) {
                    log.info("Got a response from {} using {}", ip, c);
                }
                return c; // first working wins
            }

            // if this was v3 and we failed during engine ID discovery, suppress further v3 attempts
            if (sess.getVersion() == 3 && !seenV3NoEngineId && !sess.isAuthenticated()) {
                seenV3NoEngineId = true;
                if (debugLevel > 3) {
                    log.info("No SNMPv3 engine ID - giving up on v3 for {}", ip);
                }
            }
        }

        if (debugLevel > 3) {
            log.info("Failed to reach {} using all creds", ip);
        }
        return null; // no credentials worked
    }
    
    
    /**
     * Returns the device lifetime page count.
     *
     * @param devIn
     *            the device to read from
     * @param sess
     *            a valid session
     * @return -999999 if we couldnt find a lifetime page count, or the number
     *         if we did
     */
    public static int getLifetimePageCount(MonitorDevice devIn, SnmpSession sess) {

	int lpc = -999999;

	// The local address is never read and always gives -999999.
	if (!devIn.ipAddress.equals("127.0.0.1")) {
	try {
	    uk.co.westhawk.snmp.c.n paiManOid = new uk.co.westhawk.snmp.c.n(MibConstants.lifetimeCountOid);
	    VarBind outVB = new VarBind(sess.get(paiManOid));

	    if (outVB.getVarBindValue() == null) {
		if (MonitorUtils.debugLevel > 1) {
		    log.info("Failed to read lifetime page count for device at " + devIn.ipAddress);
		}
	    }

	    else if (outVB.startsWith(paiManOid)) {
		lpc = outVB.getIntValue();
	    }

	    else if (MonitorUtils.debugLevel > 3) {
		uk.co.westhawk.snmp.c.n wOid = outVB.getOid();
		log.info("Returned oid " + wOid.toString() + " from lifetime page count query for " + devIn.ipAddress);
	    }

	    // HP: fall back on the total engine page count
	    if (lpc <= 0) {

		if (devIn.modelId == 11 || devIn.getManId() == 5) {
		    uk.co.westhawk.snmp.c.n lifeOid = new uk.co.westhawk.snmp.c.n(
			    new long[] { 1, 3, 6, 1, 4, 1, 11, 2, 3, 9, 4, 2, 1, 4, 1, 2, 5 });
		    VarBind count_vb = new VarBind(sess.get(lifeOid));

		    if ((count_vb.getVarBindValue() != null) && (count_vb.startsWith(lifeOid))) {
			lpc = count_vb.getIntValue();

			if (MonitorUtils.debugLevel > 2) {
			    log.info("Read total-engine-page-count as lifetime for HP at " + devIn.ipAddress
				    + " as " + lpc);
			}
		    }
		}
	    }

	    // large format HP devices count as zero when nothing was read
	    if (lpc < 0 && isDesignJet(devIn)) {
			lpc = 0;
	    }

	    // Zebra
		if (lpc < 0 && (devIn.modelId == 10642 || devIn.getManId() == 106)) {
		    paiManOid = new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.10642.3.1.7");
		    outVB = new VarBind(sess.get(paiManOid));
		    if ((outVB.getVarBindValue() != null) && (outVB.startsWith(paiManOid))) {
			lpc = outVB.getIntValue();
		    }
		}

	    // KIP
	    if (lpc <= 0 && (devIn.modelId == 21687 || devIn.getManId() == 111)) {
			paiManOid = new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.21687.1.1.1.4.4.1.3");
			outVB = new VarBind(sess.get(paiManOid));
			
			if ((outVB.getVarBindValue() != null) && (outVB.startsWith(paiManOid))) {			
			    lpc = outVB.getIntValue();
			}

	    }

	} catch (Exception ee) {
	    if (debugLevel > 0) {
		log.info("Error reading lifetime page count for device at " + devIn.ipAddress + ": " + ee.toString());
	    }
	}
	}

	return lpc;
    }


    
    /**
     * Checks summary information about a device result against the data
     * logged in the database.
     *
     * @param dev
     *            representative device result
     * @param sess
     *            an active SNMP session
     * @return IdentityChanges for differences between old and new (should not
     *         be used whilst a device is offline)
     */
    public static IdentityChanges checkIdentity(MonitorDevice dev, SnmpSession sess, LicenceManager cm) {

		// all will be false
		IdentityChanges res = new IdentityChanges();
	
		try {
		    IdentityData oldId = new IdentityData();
		    
		    // use the values in memory if present, otherwise read the db
		    if (dev.macAddress != null && dev.mfrSerial != null && dev.modelId >= 0) {
				oldId.assignValues(dev.macAddress,dev.mfrSerial, dev.modelId);
		    }
		    else {
				oldId.loadFromDb(cm,dev.internalId);
			}

		    IdentityData newId = new IdentityData();
		    newId.eOid = dev.modelId;
		    newId.loadFromSnmp(sess);
		    
		    if (oldId.eOidMismatch(newId.eOid) > 0) {
		    	res.changed = true;
		    	res.eoid.changed = true;
			    res.eoid.remoteValue = String.valueOf(newId.eOid);
			    res.eoid.dbValue =  String.valueOf(oldId.eOid);
		    }
		    
			if (oldId.compareMac(newId) > 0) {
			    res.changed = true;
			    res.mac.changed = true;
			    res.mac.remoteValue = newId.mac;
			    res.mac.dbValue = oldId.mac;
			}
	
			int cmp = oldId.compareSerial(newId);
		    if (cmp > 0) {	
		    		// Only a comparison result of exactly 2 with a 7-character serial on eoid 11
		    		// is ignored. Every other serial difference is reported.
		    		if ( (newId.eOid == 11) && (cmp == 2) && (newId.serial.length() == 7) ) {
	                    // a 7 character HP serial may be a formatter board number
		    			if (debugLevel > 1) {
	                    log.info("Ignoring suspicious serial for HP device " + dev.internalId + 
	                    		" (expected " + oldId.serial + " got " + newId.serial + " - possible formatter board number?)" );
		    		}
		    	}
	            else {
					res.changed = true;
					res.serial.changed = true;
					res.serial.remoteValue = newId.serial;
					res.serial.dbValue = oldId.serial;
				}
		    }
	
		}
	
		
	    // on any error the result is returned as far as filled
		catch (Exception ee) {
		    log.error("checkIdentity", ee);
		}
	
		// return the result
		return res;
    }

    /**
     * Returns a device identity built from the sysObjectID, truncated to 100
     * characters, or "X" if none is available.
     *
     * @param sess
     *            attached session
     * @return the identity, or "X"
     */
    public static String findDeviceIdentity(SnmpSession sess) {
	String devIdent = "X";
	try {
	    // read sysObjectID
	    uk.co.westhawk.snmp.c.n oidStruct = new uk.co.westhawk.snmp.c.n("1.3.6.1.2.1.1.2");
	    VarBind objId = new VarBind(sess.get(oidStruct));
	    if (objId.startsWith(oidStruct)) {
		try {
		    W tmpObj = objId.getVarBindValue();
		    uk.co.westhawk.snmp.c.m devObj = tmpObj.b();
		    if (devObj instanceof uk.co.westhawk.snmp.c.o) {
			uk.co.westhawk.snmp.c.o oo = (uk.co.westhawk.snmp.c.o) devObj;
			String rawMac = oo.toString();
			devIdent = Alert.normalizeMac(rawMac);
		    } else if (devObj instanceof uk.co.westhawk.snmp.c.n) {
				uk.co.westhawk.snmp.c.n noo = (uk.co.westhawk.snmp.c.n) devObj;
				String oidAsString = noo.toString();
		
				devIdent = oidAsString;
		    }
	
		} catch (Exception ee) {
		}
	    }
	} catch (Exception sse) {
	    log.error("findDevIdent", sse);
	}

	// only an OID is accepted, truncated to 100 characters
	if (devIdent.startsWith("1.3.6.")) {
	    devIdent = XmlUtil.truncate(devIdent, 100, false);
	    return devIdent;
	}

	return ("X");
    }

    /**
     * Ensures the passed device has a valid enterprise OID value, looking it up
     * first from the database and then directly from the device if the device
     * replies to SNMP.
     *
     * @param s
     *            the device under test/use
     * @param mondStatement
     *            a valid JDBC statement on any open connection (can be main
     *            program link or the dedicated monitor link)
     * @return true if a relevant e_oid can be determined, false if not. Callers
     *         should abort their operation in this situation.
     */
    public static boolean ensureEoid(MonitorDevice s, Statement mondStatement,SnmpSession sess) {

	// use quickly if there is a non-default positive value
	if (isPositive(s.modelId)) {
	    return true;
	}

	// A non-positive modelId is looked up again on every call, first in monitor_list and then from
	// the device.
	int getVal = lookupEoid(s.internalId, mondStatement, sess);
	if (isPositive(getVal)) {
	    s.modelId = getVal;
	    return true;
	}

	// if we can't obtain one we have to give up
	return false;
    }

    /**
     * Looks up the enterprise OID for the given device in monitor_list, or
     * reads it from the device and stores it there.
     *
     * @param lookupId
     *            device id to look up
     * @param mondStatement
     *            a valid JDBC statement on any open connection (can be main
     *            program link or the dedicated monitor link)
     * @param sess
     *            session for the device
     * @return -1 if the value could not be determined, or the e_oid
     *
     */
    private static int lookupEoid(int lookupId, Statement mondStatement, SnmpSession sess)
    {
		
	ResultSet rs = null;

	// read from monitor_list e_oid field first
	try {
	    rs = mondStatement.executeQuery("SELECT e_oid FROM monitor_list WHERE internal_id = " + lookupId);

	    // Zero or a negative e_oid, a missing row, or a failed query all fall through to reading
	    // the device.
	    if (rs.next()) {
		int rVal = rs.getInt(1);
		
		// found value is valid, use it and return
		if (isPositive(rVal)) {
		    return rVal;
		}

	    }
	} catch (SQLException ee) {
	    log.error("Error querying monitor_list.e_oid for device {}", lookupId, ee);
	}

	// otherwise obtain from the device directly and stash the value
	// back into the monitor_list
	if (isSnmpReachable(sess)) {
	    // findManOid gives -1 when nothing matches. isPositive rejects it, so nothing is written
	    // back in that case.
	    int enterOid = (int) findManOid(sess);

	    if (isPositive(enterOid)) {
		String upSql = "UPDATE monitor_list SET e_oid = " + enterOid + " WHERE internal_id = " + lookupId;
		try {
		    mondStatement.executeUpdate(upSql);
		    if (debugLevel > 2) {
			log.info("Setting e_oid for device {} to {}", lookupId, enterOid);

		    }
		} catch (SQLException ee) {
		    log.error("Error updating monitor_list.e_oid for device {} to {}", lookupId, enterOid, ee);
		}

		return enterOid;
	    }
	}
	return -1;
    }

    /**
     * Creates a MonitorDevice from the details of a device found in the
     * database.
     *
     * @param mondStat
     *            the existing JDBC connection
     * @param id
     *            internal ID to look up
     * @return a loaded {@link MonitorDevice} if found, or null if the
     *         monitor_list entry can't be found
     */

    public static MonitorDevice getMonitorById(Statement mondStat, int id) {

	MonitorDevice md = null;

	ResultSet rs = null;
	try {
	    rs = mondStat.executeQuery(
		    "SELECT ipaddress,mac_address,mfr_serial,hostname,e_oid FROM monitor_list WHERE internal_id =" + id);

	    if (rs.next()) {
		md = new MonitorDevice(id, rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
			rs.getInt(5));
	    }
	} catch (Exception ef) {
	    log.error("getMondById for " + id, ef);
	}

	if (md == null) {
	    return null;
	}

	try {

	    ResultSet drs = mondStat.executeQuery(
		    "SELECT col,barcode,manufacturer,type,zone,man_id FROM device_list WHERE internal_id = " + id);

	    // get key fields from device_list
	    if (drs.next()) {

		// col and barcode are read but not kept
		try {
		    drs.getString(1);
		} catch (Exception ex) {
		}

		if (drs.getString(2) != null) {
		    drs.getString(2);
		}

		md.setLabel((drs.getString(3) != null ? drs.getString(3) : "Unknown"));
		md.type = (drs.getString(4) != null ? drs.getString(4) : "Unknown");

		md.setDescription((drs.getString(5) != null ? drs.getString(5) : "Unknown"));
		md.setManId(drs.getInt(6));
	    }
	} catch (Exception ex) {
	    log.error("getMondById for " + id, ex);
	}

	return md;
    }

    /**
     * Creates a MonitorDevice from the details of a device found in the
     * database.
     *
     * @param ipVal
     *            IP address to look up
     * @param mondStat
     *            the existing JDBC connection
     * @return a loaded {@link MonitorDevice} if found, or null if no single
     *         monitor_list entry can be found
     */

    public static MonitorDevice getMonitorByIp(Statement mondStat, String ipVal) {

	MonitorDevice md = null;

	// the address is bound as a parameter so it cannot alter the query
	try (PreparedStatement ps = mondStat.getConnection().prepareStatement(
		    "SELECT internal_id,ipaddress,mac_address,mfr_serial,hostname,e_oid FROM monitor_list WHERE ipaddress = ?")) {
	    ps.setString(1, ipVal);
	    ResultSet rs = ps.executeQuery();

	    if (rs.next()) {
		md = new MonitorDevice(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4),
			rs.getString(5), rs.getInt(6));
	    }
	    // should be only one entry for singular query.
	    if (rs.next()) {
		md = null;
	    }
	} catch (Exception ef) {
	    log.error("getMondByIPAddress for " + ipVal, ef);
	}

	if (md == null) {
	    return null;
	}

	try {

	    ResultSet drs = mondStat.executeQuery(
		    "SELECT col,barcode,manufacturer,type,zone,man_id FROM device_list WHERE internal_id = " + md.internalId);

	    // get key fields from device_list
	    if (drs.next()) {

		// col and barcode are read but not kept
		try {
		    drs.getString(1);
		} catch (Exception ex) {
		}

		if (drs.getString(2) != null) {
		    drs.getString(2);
		}

		md.setLabel((drs.getString(3) != null ? drs.getString(3) : "Unknown"));
		md.type = (drs.getString(4) != null ? drs.getString(4) : "Unknown");

		md.setDescription((drs.getString(5) != null ? drs.getString(5) : "Unknown"));
		md.setManId(drs.getInt(6));
	    }
	} catch (Exception ex) {
	    log.error("getMondByIPAddress for " + ipVal, ex);
	}

	return md;
    }

    public static boolean isDesignJet(MonitorDevice s){

	    // Only eoid 11 counts, and only when type contains one of these phrases in any case.
	    if ( (s.modelId == 11) && (s.type!=null)) {
			String m = s.type.toUpperCase();
			if (m.contains("DESIGNJET") ||
					m.contains("PAGEWIDE XL") ||
					m.contains("HP LATEX") ||
					m.contains("HP STITCH")
					) {
		    		return true;
			}
		}
	    
	    return false;
    }

    public static boolean isSmartTank(MonitorDevice s){
	    if ( (s.modelId == 11) && (s.type!=null)) {
			String m = s.type.toUpperCase();
			if (m.contains("SMART TANK")) {
		    		return true;
			}
		}
	    
	    return false;
    }

    /**
     * Sends an email to the 'admin' and 'receiver' addresses from WEBINF.
     * 
     * @param body
     *            the complete text of the message
     * @param lm
     *            the database and program output provider
     * @param subject
     *            the header for this message
     * @return true if it was sent, false if not
     */

    public static boolean sendMail(String body, LicenceManager lm, String subject, String mimeType) 
    {
		String prim =   lm.getWebinfParam("admin", null);
		String secon =  lm.getWebinfParam("receiver", null);
		
		 
		HashSet toMail = new HashSet();
		if (prim != null) {
			// An address counts only if '@' appears after its first character, so "@host" is
			// dropped. The set removes exact duplicates but keeps ones that differ only in case.
			if (prim.indexOf('@') > 0) {
		    toMail.add(prim);
			}
		}
		if(secon != null) {
			if (secon.indexOf('@') > 0) {
		    toMail.add(secon);
			}
		}

		return (sendMailToSet(body, lm, subject, mimeType, toMail));
    }

    public static boolean sendMailTo(String body, LicenceManager lm, String subject, String mimeType, String optionalOverright) 
    {
		
		String prim =   lm.getWebinfParam("admin", null);
		HashSet toMail = new HashSet();
		if (prim != null) {
			if (prim.indexOf('@') > 0) {
		    toMail.add(prim);
			}
		}
		if(optionalOverright != null) {
			if (optionalOverright.indexOf('@') > 0) {
		    toMail.add(optionalOverright);
			}
		}
		// sendMailTo returns false itself when there are no recipients. sendMail leaves that check
		// to sendMailToSet.
		if (toMail.size() == 0) {
			return false;
		}
		return (sendMailToSet(body, lm, subject, mimeType, toMail));
    }
	
    private static boolean sendMailToSet(String body, LicenceManager lm, String subject, String mimeType, HashSet recipients) 
    {
    	if (recipients.size() == 0) {
			return false;
		}
		
		String smtpHost = lm.getWebinfParam("host.name", null);
		int smtpPort = lm.getWebinfInt("mail_port", 25);
		boolean smtpSsl = lm.getWebinfBoolean("mail_ssl", false);
		String fromMail = lm.getWebinfParam("sender", null);
		String authUser = lm.getWebinfParam("x_mail_auth_user", null);
		String password = lm.getWebinfParam("x_mail_password", null);
		int timeout = lm.getWebinfInt("mail_timeout", 20);
		 
		log.info("Trying to send " + mimeType + " email from " + fromMail + " to " + recipients.toString() + " using server " + smtpHost + ", port " + smtpPort 
				+ ", SSL " + smtpSsl + ", timeout " + timeout + ", subject " + subject);
	
		// required properties
		if (smtpHost == null || smtpHost.trim().length() == 0) {
		    log.warn("No mail server address set");
		    return false;
		}
	
		if (fromMail == null || fromMail.trim().length() == 0) {
		    log.warn("No sender address set for email sending");
		    return false;
		}
	
		// select the body type: 1 plain, 2 xml, 3 html; defaulting on plain text
		int bodyType = 0;
		if (mimeType == null) {
		    bodyType = 1;
			} else if(mimeType.toLowerCase().endsWith("html")) {
		    bodyType = 3;
			} else if(mimeType.toLowerCase().endsWith("xml")) {
		    bodyType = 2;
			} else {
		    bodyType = 1;
		}
	
		try{
	    Properties props = new Properties();
	    props.put("mail.transport.protocol", "smtp");
	    props.put("mail.smtp.host", smtpHost);
	
	    props.put("mail.smtp.port", Integer.toString(smtpPort));
	
	    // additional properties
	    props.put("mail.smtp.connectiontimeout", Integer.toString(timeout * 1000));
	    props.put("mail.smtp.timeout", Integer.toString(timeout * 1000));
	
	    if (smtpSsl) {
			props.put("mail.smtp.ssl.enable", "true");
			MailSSLSocketFactory sf = new MailSSLSocketFactory();
			props.put("mail.smtp.ssl.socketFactory", sf);
		    }

		    Session session;
		    
		    // Authentication is used only when both user and password are non-empty. Otherwise the
		    // session has no authenticator.
		    if (authUser != null && authUser.length() > 0 && password != null && password.length() > 0) {
		    		// This requires the custom authenticator which uses the passed credentials
				props.put("mail.smtp.auth", "true");
				SimpleAuthenticator simpleAuthenticator = new SimpleAuthenticator(authUser,password);
			session = Session.getInstance(props, simpleAuthenticator);
			    log.info("Using SMTP authentication.");
			} else 	{
		    		session = Session.getInstance(props);
		    }		    
	
		    Transport transport = session.getTransport();
	
		    MimeMessage msg = new MimeMessage(session);
		    msg.setFrom(new InternetAddress(fromMail));
	
	 	    InternetAddress[] address = new InternetAddress[recipients.size()];
		    int upTo = 0;
			Iterator dit = recipients.iterator();
			while (dit.hasNext()) {
				String oneMail = (String)dit.next();
			address[upTo++] = new InternetAddress((String) oneMail);
		    }

		    msg.setRecipients(Message.RecipientType.TO, address);
	
		    msg.setSubject(subject);
	
		    MimeBodyPart messagePart = new MimeBodyPart();
	
		    // render into the selected text format
		    if (bodyType == 1) {
			messagePart.setText(body);
		    } else if (bodyType == 3) {
			// Both the html and the xml bodies are declared as us-ascii.
			messagePart.setText(body, "us-ascii", "html");
		    } else if (bodyType == 2) {
			messagePart.setText(body, "us-ascii", "xml");
		    }

		    MimeMultipart multipart = new MimeMultipart();
		    multipart.addBodyPart(messagePart);
		    msg.setContent(multipart);
	
		    try
		    {
			transport.connect();
		    
		    msg.saveChanges();
		    transport.sendMessage(msg, msg.getAllRecipients());
	
		    log.info("Sent email OK");
		    
		    // no error
		    return true;
		    }
	
		    catch (SendFailedException se) {
			StringBuilder exceptionMessage = new StringBuilder();
			exceptionMessage.append("Sending email failed due to " + se.getMessage());
			
			Address[] invalid = se.getInvalidAddresses();
			if (invalid != null && invalid.length > 0) {
				exceptionMessage.append(" Invalid addresses: " + Arrays.toString(invalid));
			}
			Address[] validUnsent = se.getValidUnsentAddresses();
			if (validUnsent != null && validUnsent.length > 0) {
				exceptionMessage.append(" Failed addresses: " + Arrays.toString(validUnsent));
			}
			
			log.error(exceptionMessage.toString(),se);
		}
		    finally {
			try {
			    transport.close();
			} catch (Exception ce) {
			    log.debug("Closing mail transport", ce);
			}
		    }
	
		}
	
		catch (Exception ee) {
		    log.error("sendMail", ee);
		}
	
		// log any send failure
		log.warn("Sending email failed");
		
		// Every path that did not reach the success return ends here and reports false.
		return false;
    }

    /**
     * Applies the SNMP debug level and the logger level from WEBINF.
     * 
     * @param lm
     *            active licence manager
     */
    public static synchronized void applySnmpSettings(LicenceManager lm) {

		if (lm != null) {
		    // The level is re-read on every call. The static debugLevel also gates the extra
		    // logging in this class.
		    debugLevel = lm.getWebinfInt("snmp_debug_level", 0);
		
		    // Only a change is logged, so repeated calls with the same setting stay quiet.
		    if (uk.co.westhawk.snmp.c.m.a_3 != debugLevel) {
				logMessage(lm, "MU", "SNMP debug level changed to " + debugLevel);
				uk.co.westhawk.snmp.c.m.a_3 = debugLevel;
			    }

		    // work on logback logging level
		    if (lm.getWebinfParam("logger_level", null) != null) {
				String lvand = lm.getWebinfParam("logger_level", "INFO").toUpperCase();
		
				org.slf4j.Logger rooting = LoggerFactory.getLogger("ROOT");
				if (rooting instanceof ch.qos.logback.classic.Logger) {
					ch.qos.logback.classic.Logger furnace = (ch.qos.logback.classic.Logger) rooting;
					Level current = furnace.getLevel();
		
				// An unrecognised level name falls back on the current level, so nothing changes.
				// Only a real change is applied and logged.
				Level fired = Level.toLevel(lvand, current);
				if (fired.toInt() != current.toInt()) {

				    logMessage(lm, "MU", "Logger level changed to " + fired);
				    furnace.setLevel(fired);
				}
				}
		    }
		}
    }

    /**
     * Scheduled send times: up to 4 LocalTime values, sorted ascending.
     * Null means no scheduled times are set.
     */
    private static Set<LocalTime> scheduledSendTimes = null;

    /**
     * Parses a comma-separated list of times into a sorted set of LocalTime
     * values (at most 4). Values 0-23 are whole hours; values 24-2359 are
     * read as HHMM, with hours capped at 23 and minutes at 59.
     * Passing null or an empty string clears the set.
     * Other values and unparseable tokens are ignored.
     *
     * @param rawTimes comma-separated times, e.g. "2,14,2230"
     */
    public static void setScheduleTimes(String rawTimes) {
        if (rawTimes == null || rawTimes.trim().length() == 0) {
            scheduledSendTimes = null;
            return;
        }
        String[] tokens = rawTimes.split("[,]");
        TreeSet<LocalTime> parsed = new TreeSet<>();
        // At most four distinct times are kept. Duplicates collapse in the TreeSet and do not
        // count, and tokens after the fourth distinct time are not read.
        for (int ii = 0; ii < tokens.length && parsed.size() < 4; ii++) {
            try {
                int hr = Integer.parseInt(tokens[ii].trim());
                if (hr >= 0 && hr < 24) {
                    parsed.add(LocalTime.of(hr, 0));
                } else if (hr >= 24 && hr <= 2359) {
                    int hh = hr / 100;
                    int mm = hr % 100;
                    if (hh > 23) {
                        hh = 23;
                    }
                    if (mm > 59) {
                        mm = 59;
                    }
                    parsed.add(LocalTime.of(hh, mm));
                }
            } catch (Exception ex) {
                // discard bad values
            }
        }
        if (!parsed.isEmpty()) {
            // The set is replaced whole and never changed in place, so a reader holding the old
            // set still sees a consistent snapshot.
            scheduledSendTimes = Collections.unmodifiableSet(parsed);
        } else {
            scheduledSendTimes = null;
        }
    }

    /** Returns the current scheduled times, or an empty set if none are set. */
    public static Set<LocalTime> getScheduleTimes() {
        // The field is read once, so the null test and the returned value refer to the same set.
        Set<LocalTime> snap = scheduledSendTimes;
        return snap == null ? Collections.emptySet() : snap;
    }

    /**
     * Returns true if a scheduled send time falls due for the given count.
     *
     * Logic:
     *   - Returns false if no schedule is configured.
     *   - Returns true if any scheduled time on countTaken's day is strictly
     *     after lastSent and not after countTaken.
     *
     * @param countTaken epoch of the count being considered
     * @param lastSent   epoch of the most recent previous send
     * @return true if the count should be sent, false otherwise
     */
    public static boolean isSendDue(LocalDateTime countTaken, LocalDateTime lastSent) {

        Set<LocalTime> schedule = getScheduleTimes();
        if (schedule.isEmpty()) {
            return false;
        }

        for (LocalTime scheduledTime : schedule) {
            // Each time is placed on countTaken's own date, giving the window (lastSent,
            // countTaken]. With a 14:00 slot, lastSent at 13:50 and countTaken at 14:05 on the
            // same day, the send is due. If countTaken is at 01:00, that day's 14:00 lies after
            // it. A slot on lastSent's earlier day is never checked.
            LocalDateTime windowTime = countTaken.with(scheduledTime);
            if (windowTime.isAfter(lastSent) && !windowTime.isAfter(countTaken)) {
                if (debugLevel > 4) {
                    log.info("Send was due at {} for count taken {} last sent {}",
                        windowTime.toLocalTime(), countTaken, lastSent);
                }
                return true;
            }
        }

        return false;
    }

}
