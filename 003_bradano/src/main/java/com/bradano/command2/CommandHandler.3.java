package com.bradano.command2;

import com.bradano.core.CommandResult;
import com.bradano.core.Discovery;
import com.bradano.core.LicenceManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandHandler {

		private String lastSender = null;
		private static final int [] lookupTable = {
		/*  0 */	   0, 11,253,641,1602,2001,1347, 258,2385,
		/*  9 */	2435,674,18334,1552, 367, 236,2136,1129};
        private static HashMap cache = new HashMap();
        static final Logger log = LoggerFactory.getLogger(com.bradano.command2.CommandHandler.class);
        private static final String fileSeparator = System.getProperty("file.separator");

	private static CommandResult deleteDevice(String params, LicenceManager controlManager) {

		StringBuilder sbReport = new StringBuilder();
		CommandResult result = new CommandResult(false," received incorrect format, must be 'delete device {internal_id}'.");


		try {
			int deviceID;

			try {
				deviceID = Integer.parseInt(params.trim());
			}
			catch(Exception e) {
				return(result);
			}
			if(deviceID > 0) {
				sbReport.append(" trying to delete device " + deviceID + ".\n");

				ResultSet deviceSet = controlManager.getStatement().executeQuery("SELECT count(*) FROM device_list WHERE internal_id = " + deviceID);
				
				if(deviceSet.next() && deviceSet.getInt(1)>0) {
					sbReport.append("Device found, now deleting. The device may be rediscovered if it still exists.\n");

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
			if(params.indexOf(" from") > 3) {
				// drop the trailing " from ..." part
				params = params.substring(0,params.indexOf(" from")).trim();
			}
			if(params.indexOf('%') >= 0) {
				result.message = " blocked attempt to use a wildcard. This attempt has been logged.";
				controlManager.logMessage("HAL","HAL 1000: somebody tried to delete users with a wildcard: " + lastSender);
			}
			else {
			if(params.length() < 3)
				result.message = " No user name supplied.\n";
			else {
				sbReport.append(" trying to delete user " + params + ".\n");
				String quotedName = params.replace("'", "''"); // escaped for use inside SQL literals
				
				// clear this user from any devices that use it
				ResultSet deviceSet = controlManager.getStatement().executeQuery("SELECT count(*) FROM device_list WHERE tc_id LIKE '" + quotedName + "'");
				if(deviceSet.next() && deviceSet.getInt(1)>0) {
					sbReport.append(deviceSet.getInt(1) + " device(s) are affected.\n");
					controlManager.getStatement().executeUpdate("UPDATE device_list SET tc_id='' WHERE tc_id='" + quotedName + "'");
				}
				else sbReport.append(" No devices affected.\n");
				
                int changedRecs = controlManager.getStatement().executeUpdate("DELETE FROM tc_data WHERE tc_id LIKE '" + quotedName + "'");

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
			
			if(userName.length() <3 || userName.equalsIgnoreCase("remoteadmin")) {
				result.message = "Invalid user parameter. Min 3 characters.";
				return result;
			}
			String quotedUser = userName.replace("'", "''"); // escaped for use inside SQL literals
			
			ResultSet rightUser = controlManager.getStatement().executeQuery("SELECT tc_id FROM tc_data WHERE tc_id = '" + quotedUser + "'");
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
				if(setType.length() < 2 || setType.indexOf('=') != 1) continue;
				switch(setType.charAt(0)) {
					case 'p' : { // password
						if(setType.length() < 7) // must be password len>=5
							sbReport.append(" Invalid password. Password must be minimum of 5 characters. Password will be converted to lower case if necessary.\n");
						else
							pairSet.add("tc_password='" + setType.substring(2).trim().replace("'", "''") + "'");
					} break;
					case 'e' : { // email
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
							id = String.valueOf(setType.charAt(2));
							if(id.matches("[013]"))
								pairSet.add("snmp_level=" + id);
							else sbReport.append("Allowed SNMP versions are 0 (auto), 1 or 3");
						break;
						case 'r' :
							if(setType.length() < 3)
								continue;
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
			int rowNumber = Integer.parseInt(params.trim());
			Discovery disc = new Discovery(rowNumber);
			if(disc.loadDetails(controlManager)) {
				String rangeName = disc.getRangeName();
				controlManager.getStatement().executeUpdate("UPDATE dschedule SET range_name='(*DELETED*)',schedule_type='N', source='I' WHERE row_id = " + rowNumber);
				result.success = true;
				result.message = " deleted Discovery number " + rowNumber + " named " + rangeName + ".";						
			}
			else result.message = " could not find the Discovery whose row number is " + rowNumber;
				
		}
		catch(Exception e) {
			log.error("deleteDiscovery",e);
			result.message = e.getClass().getSimpleName() + ": " + e.getMessage();
		}
		
		return(result);
	}
	
	private static CommandResult addDiscovery(String params, LicenceManager controlManager) {
		
		CommandResult result = new CommandResult(false," received incorrect format, must be discovery name,oct0,oct1,oct2,start_oct3,end_oct3 where octets in range 0-255.");
		
		// split the comma separated fields after the first space
		
		int p = params.indexOf(' '); // space before the discovery name
		if(p < 0 || params.indexOf(",") < p) return result;
		String[] names = params.substring(p+1).trim().split("[,]"); // substr after space

		// need name and five octet values
		if(names == null || names.length < 6) return result;
		
		try {
			Discovery disc = new Discovery();
			disc.setRangeName(names[0].toUpperCase());
			disc.setOctet(0,Integer.parseInt(names[1]));
			disc.setOctet(1,Integer.parseInt(names[2]));
			disc.setOctet(2,Integer.parseInt(names[3]));
			disc.setOctet(3,Integer.parseInt(names[4]));
			disc.setSegmentEnd(Integer.parseInt(names[5]));
			disc.setSource('I'); // mark to show added since last sync
			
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
		
		if(s == 0) return("no time");
		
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
}
