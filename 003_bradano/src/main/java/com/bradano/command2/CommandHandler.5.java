package com.bradano.command2;

import com.bradano.core.LicenceManager;
import com.bradano.core.IdentityData;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.core.SnmpCredentials;
import com.bradano.core.SnmpDeviceDiscovery;
import com.bradano.core.DeviceWebClient;
import com.bradano.jamc.JamcApiClient;
import com.bradano.jamc.JamcManager;
import com.bradano.command.MibConstants;
import com.bradano.snmp.SnmpSession;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Queue;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

/*
 * Runs diagnostic commands (SNMP tests, MIB walks, discovery, JAMC status, HP web services XML)
 * and writes their results to a PagedMessage.
 */

public class CommandHandler
{
	private static final int[] codes = { 0, 11, 253, 641, 1602, 2001, 1347, 258, 2385, 2435, 674, 18334, 1552, 367, 236, 2136, 1129 };

	private static HashMap cache = new HashMap<>();

	static final Logger log = LoggerFactory.getLogger(CommandHandler.class);

	/**
	 * Parses 'using <IP|hostname|device ID>' and an optional 'cred <index>'. Without an index, the
	 * stored credential list is searched; with one, only that credential is tried. Returns true
	 * only after the device answered and its identity was written.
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
	  	// arg is null when the keyword is the last token. A trailing 'cred' then reaches
	  	// Integer.valueOf(null), which throws NumberFormatException and gives the index message.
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

	  if (!MonitorUtils.isValidIpAddress(target))
	  {
	  	try
	  	{
	  		// Numeric targets are always treated as device IDs, so an all-digit value is never
	  		// resolved as a hostname.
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
	  		// Targets that are not numbers and are three characters or fewer are refused before
	  		// any DNS lookup.
	  		if (target == null || target.isBlank() || target.length() <= 3)
	  		{
	  			pageOut.append("requires a 'using' argument specifying an IP address, hostname or device ID, and an optional 'cred' argument identifying the index of a stored SNMP credential to test.");
	  			return false;
	  		}

	  		try
	  		{
            InetAddress address = InetAddress.getByName(target);
            ipAddress = address.getHostAddress();
	  			// Messages show the name as typed rather than the resolved address when this is
	  			// set.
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
	  	id.loadFromSnmp(snmp);

	  	// Manufacturer and model are looked up only when an enterprise number was read. A failed
	  	// manufacturer query just leaves the name out.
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

	  	// A hostname that is itself an IP address string is not shown.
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
	  	// Runs on every return inside the try, including the early failure returns, so the session
	  	// is always reset once created.
	  	if (snmp != null)
	  		snmp.reset();
	  }

	  return true;
	}
	
	/**
	 * Returns the number of entries from the last walk, or 0 when the command is refused, disabled
	 * or fails. The system property is checked before any argument is parsed.
	 */
	private static int mibWalk(LicenceManager licence, String cmd, PagedMessage pageOut)
	{
	  pageOut.append(LicenceManager.contractNumber + " ");

	  if (Boolean.getBoolean("disableRemoteMIBWalk"))
	  {
	  	pageOut.append("The MIB Walk feature has been disabled for this installation.");
	  	return 0;
	  }

	  String[] salr = cmd.split("\\s+");

	  // Milliseconds. 'timeout 45' gives 45 * 1000 = 45000.
	  long timeout = 30000;

	  String target = null;
	  String community = licence.getWebinfParam("snmp-community", "public");
	  // Records an explicit 'community' so that it can take precedence over any stored credential.
	  boolean isCommunitySet = false;
	  n startOid = new n("1");
	  // 'start' and 'block' both set the starting point, and the last one given wins. Only 'block'
	  // clears includeEntry, so 'block X start Y' walks from Y with includeEntry still false.
	  boolean includeEntry = true;
	  Integer cx = null;

	  SnmpCredentials cred = null;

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
            // The device's own stored credential is used unless 'cred' or 'community' replaces it
            // below.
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

	  	// At most two walks are made, and the second only after a walk from the root returned
	  	// between 2 and 49 entries. Lines from both walks are written, but size and the return
	  	// value count only the last walk.
	  	for (int tries = 0; tries < 2; tries++)
	  	{
	  		results = snmp.walk(startOid, includeEntry, true, timeout);
	  		size = results.size();

	  		pageOut.setTitle("MIB Walk for " + ipAddress);

	  		while (!results.isEmpty())
	  		{
	  			W w = (W) results.remove();
	  			String line = w.a().toString() + " = " + w.b().toString();
	  			// Strips control and other non-printing characters that raw values may contain.
	  			pageOut.appendLine(line.replaceAll("\\p{C}", ""));
	  		}

	  		// a walk from the root that returns only a few OIDs is repeated once,
	  		// starting at the Printer MIB branch

	  		if (startOid.toString().equals("1") && size > 1 && size < 50)
	  		{
	  			pageOut.appendLine("\n*** MIB seems too short, restarting read at Printer MIB ***\n");
	  			startOid = new n(MibConstants.PRINTER_MIB_OID);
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
	  		// Lowercased like the keywords; the original case of a bare target is not kept.
	  		target = tok;
	  	}
	  }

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

	  			// A wildcard or link-local result leaves ipAddress null, which leads to the syntax
	  			// message.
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

	  	discovery.resetLog();

	  	// The discovery log is shown both on success and on failures other than no response, so it
	  	// must be reset first.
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

	  return false;
	}

	/**
	 * Connectivity and connector ID are reported only when JAMC answered the state request. With
	 * checkConnection false, the last known status is shown and a null status reads 'Not yet
	 * checked'.
	 */
	private static String jamcStatus(LicenceManager licence, boolean checkConnection)
	{
	  StringBuilder outbuf = new StringBuilder("JAMC ");

	  JamcApiClient jc = new JamcApiClient();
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

	  	String conStatus = checkConnection ? JamcManager.checkConnection(licence) : JamcManager.getStatusText();
	  	outbuf.append(", connectivity: ").append((conStatus == null ? "Not yet checked" : conStatus));

	  	String connID = JamcManager.getConnectorId();
	  	outbuf.append(", connector ID: ").append((connID == null ? "Unknown" : connID));
	  }

	  return outbuf.toString();
	}

	/**
	 * Fetches an HP XML resource for the device given by 'using <ID>'. Without 'item', the product
	 * usage document is fetched. Messages here begin with a space because the contract number is
	 * appended without one.
	 */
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
	        	// A non-numeric ID leaves deviceid at 0, and the token is still skipped, so the
	        	// usage message follows.
	        	deviceid = Integer.parseInt(arg);
	        }
	        catch (NumberFormatException nfe)
	        {}

	        i++;
	  	 }
	  	 else if ("item".equals(tok))
	  	 {
	  		 // item is placed into the request path, so only letters and digits are accepted.
	  		 // 'item Abc' requests '/DevMgmt/Abc.xml'.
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

	  			// The reported length counts characters of the decoded text, not bytes received.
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
	
	/**
	 * Same syntax and checks as hpWsXml. The default document is device usage, and 'item' is
	 * fetched through the SOAP client.
	 */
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
	  		 // Only letters and digits are accepted; anything else ends the command before the
	  		 // device is looked up.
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
}
