package com.bradano.command2;

import com.bradano.Base64Encoder;
import com.bradano.core.CommandResult;
import com.bradano.core.Discovery;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandHandler{

    /**
     * Indexed by alert class. Its 20 entries are why updateAlertHandle rejects a class of 20 or
     * more.
     */
    private static String[] alertClassNames = new String[]{"Ignore","Cons out","Cons low","Sys fail","Sys warning","User intervention","System changed","Jam","Media out","Media low","User problem","Print info","Other info","Printer ready","ID changed","Availability","Subunit low","Subunit out","Open","Other"};
    private static final int[] lookupTable={0 , 11 , 253 , 641 , 1602 , 2001 , 1347 , 258 , 2385 , 2435 , 674 , 18334 , 1552 , 367 , 236 , 2136 , 1129};
    /**
     * Integer eoid to String name. Reads cast to these types, and updateAlertHandle accepts only
     * eoids present here.
     */
    private static HashMap cache = new HashMap();
    /**
     * Integer handling code to String name, used for the legend in getAlertHandles.
     */
    private static HashMap handlingNames = new HashMap();
    /**
     * Indexed by handling code; its length caps the codes updateAlertHandle accepts at 0 to 4.
     * Codes 3 and 4 have the same label.
     */
    private static String[] handlingOptions = {"IGNORE","RECORD","RECORD + MSG","DELAYED MSG","DELAYED MSG"};

    static final Logger log = LoggerFactory.getLogger(CommandHandler.class);

    // letters, digits, space, '-', '_' and ':' only
    private static boolean isSafeText(String str){
        if(str==null||str.length()==0)
            return false;
        char ch;
        for(int i=0;i<str.length();i++){
             // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII. The switch
             // runs only for other characters, and its break leaves the switch, not the loop.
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
    
    /**
     * The header's column order must match the fields appended for each row. An empty list or an
     * SQLException produces a single sentence instead.
     */
    private static void listDiscoveries(LicenceManager lm,PagedMessage buf){
        try{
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
        }catch ( SQLException sqle){
            log.error("getDiscoveries",sqle);
            buf.append(LicenceManager.contractNumber+" found no discovery schedules (an SQLException occurred).");
        }
    }
    
    private static CommandResult addLookup(LicenceManager lm,String zone,String hostname){
      CommandResult ret = new CommandResult(false," - data entry failed.");
      try{
          int upd;
          try (PreparedStatement insert = lm.getStatement().getConnection().prepareStatement("INSERT INTO disc_items(zone,hostname)VALUES(?,?)")) {
              insert.setString(1, zone);
              insert.setString(2, hostname);
              upd = insert.executeUpdate();
          }
          if(upd>0){
            ret.success=true;
             // IDENTITY_VAL_LOCAL() returns the last identity generated on this connection. The
             // insert above ran on the connection of this same statement. The value comes back
             // once per table row as a DECIMAL, and only the first row is read.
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
       // The header is written only when there is a first row, which is why a do-while follows.
       if(rs.next()){
            buf.appendLine("Row,Zone,Host,Enabled,Updated");
            do{
                buf.appendLine(rs.getInt(1)+","+rs.getString(2)+","+rs.getString(3)+","+rs.getString(4)+","+LicenceManager.formatDate(rs.getTimestamp(5)));
            }while(rs.next());
        }else buf.append(" found no lookups.");
        }catch(Exception e){log.error("getLookups",e);}
    }    
    
    /**
     * Takes the text after the first "with " if present, otherwise the whole command, and expects
     * three comma-separated integers: "with 3, 17, 1" gives class 3, eoid 17, handling 1. The eoid
     * must be a key in cache. Only one row is kept per alertclass and eoid: an existing row is
     * updated, otherwise one is inserted. A parse failure is caught and returns the format
     * message.
     */
    private static CommandResult updateAlertHandle(String command,LicenceManager lm){
        StringBuilder sb = new StringBuilder();
        CommandResult ret = new CommandResult(false," received incorrect format, must be update ah [with] int(alertclass),int(eoid),int(handling).");
        try{
            int ind = command.indexOf("with ");
            if(ind>=0){
                command = command.substring(ind+5).trim();
            }
            String[] parms = command.split("[,]");
            if(parms.length!=3){
                return ret;
            }
            int _class = Integer.parseInt(parms[0].trim());
            int eoid = Integer.parseInt(parms[1].trim());
            int handling = Integer.parseInt(parms[2].trim());
            if(!cache.containsKey(eoid)||_class>=20||handling>=handlingOptions.length){
                ret.message = "One or more invalid parameter values were specified.";
                return ret;
            }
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
    
    /**
     * Expects "class,eoid" with nothing around the numbers, because parseInt does not trim; "3,
     * 17" fails. Only the first comma splits, so "3,17,2" fails on "17,2". No or leading comma
     * (ind<=0) and a trailing comma are rejected before parsing.
     */
    private static CommandResult deleteAlertHandle(String command,LicenceManager lm){
        StringBuilder sb = new StringBuilder();
        CommandResult ret = new CommandResult(false," received incorrect format, must be delete ah int(alertclass),int(eoid).");
        try{
            int ind = command.indexOf(',');
            if(ind<=0)return ret;
            if(ind==command.length()-1)return ret;
            int _class = Integer.parseInt(command.substring(0,ind));
            int eoid = Integer.parseInt(command.substring(ind+1));
            sb.append(" trying to delete alert handler class "+_class+" eoid "+eoid+".\n");
            ResultSet rs = lm.getStatement().executeQuery("SELECT handling FROM alert_map WHERE alertclass="+_class+" and eoid ="+eoid);
            if(rs.next()){
                ind = lm.getStatement().executeUpdate( "DELETE FROM alert_map WHERE alertclass="+_class+" and eoid ="+eoid);
                // If the row exists but nothing is deleted, success stays false and the message
                // has no count.
                if(ind>0){
                  ret.success=true;
                  sb.append(ind+" entries deleted.\n");
                }
            }else sb.append(" No corresponding entry.\n");
            ret.message = sb.toString();
        }catch(Exception e){log.error("deleteAlertHandle",e);}
        return ret;
    }

    /**
     * The code legends are printed only when at least one handler row exists. HashMap iteration
     * order is unspecified, so legend order can vary. An eoid or handling code with no name prints
     * as "null".
     */
    private static String getAlertHandles(LicenceManager lm){
        try{
            ResultSet rs = lm.getStatement().executeQuery("SELECT alertclass,eoid,handling FROM alert_map ORDER BY alertclass, eoid");
            if(!rs.next()){
                return " found no handlers.";
            }
            StringBuilder sb = new StringBuilder(" Class,eoid,handling\n");
            sb.append("Enterprise codes\n");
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
            // do-while because the rs.next() above has already moved to the first row.
            do{
                sb.append(rs.getInt(1)+","+rs.getInt(2)+","+rs.getInt(3)+" = ");
                sb.append(alertClassNames[rs.getInt(1)]+","+(String)cache.get(rs.getInt(2))+","+(String)handlingNames.get(rs.getInt(3))+"\n");
            }while(rs.next());
            return sb.toString();
        }catch(Exception e){log.error("getAlertHandles",e);}
        return " found no handlers.";
    }
    
    private static String getEmailAddress(String cmd,String auth,LicenceManager lm){
        // An address typed after "email" takes priority over the stored one when it has '@' after
        // its first character.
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
                // A NULL tc_email makes indexOf throw, so the catch below returns null. A stored
                // value is accepted only if it has '@' after its first character.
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
            // In this branch only the exact id 'remoteadmin' is left out, because the pattern has
            // no wildcards. The other branch drops any row whose id or access contains "admin". It
            // also drops rows whose tc_access is NULL, since NOT LIKE on NULL is not true.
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
    
    /**
     * Keys starting with "x", or containing "passw" after the first character, are refused unless
     * overXmpp is true. A lookup error gets the same reply as a missing key.
     */
    private static String getConfigValue(String key,LicenceManager lm,boolean overXmpp){
        if(key==null||key.length()==0) 
            return "You asked "+LicenceManager.contractNumber+" for a missing or unknown value.";
        if(key.startsWith("x")&&!overXmpp) 
            return LicenceManager.contractNumber+" is sorry, but that value cannot be reported over xmpp.";
        if(key.indexOf("passw")>0&&!overXmpp) 
            return LicenceManager.contractNumber+" is sorry, but that value cannot be reported over xmpp.";
        try{
            String txt = lm.getWebinfParam(key, null);
            if(txt!=null)
                return "You asked "+LicenceManager.contractNumber+" for the value of "+key+". It is "+txt+".";
        }catch(Exception e){}
        return LicenceManager.contractNumber+" is sorry, but I cannot find that configuration parameter in the database.";
    }
    
    private String getStatusReply(Message msg,LicenceManager lm){
        // The greeting uses AM_PM in the default time zone.
        GregorianCalendar gc = new GregorianCalendar();            
        StringBuilder sb = new StringBuilder();
        long minutesSinceActivity = 0;
        long minutesSinceAlert = 0;
        sb.append("This is "+LicenceManager.contractNumber+". ");
        if(gc.get(GregorianCalendar.AM_PM)== GregorianCalendar.AM)
          sb.append("Good morning ");
        else
          sb.append("Good afternoon ");
        // parseName keeps only the user part of the sender's XMPP address.
        sb.append(StringUtils.parseName(msg.getFrom())+".");
        sb.append(" My snmp monitoring is enabled and I am ready to receive instructions.");
        try{
            ResultSet rs = lm.getStatement().executeQuery("SELECT max(epoch) FROM alerts");
            // max() always returns one row, but on an empty table its value is NULL. getTimestamp
            // then returns null and the call below throws, so the error reply is used.
            if(rs.next()){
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
            sb.append(" My last monitor update was "+formatDuration(minutesSinceAlert)+" ago.");
            return sb.toString();
        }catch(Exception e){sb.append(". I have a problem: "+sb.toString()+".");return sb.toString();}
    }
    
    /**
     * Counting first lets the reply say how many alerts there were and skips the delete when there
     * are none. success is set only after a delete has run. On an exception the message stays
     * empty.
     */
    private static CommandResult deleteAlerts(LicenceManager lm){
        StringBuilder sb = new StringBuilder();
        CommandResult res = new CommandResult(false,"");
        try{
            sb.append(" deleting alerts from database.\n");
            ResultSet rs = lm.getStatement().executeQuery("SELECT count(*) FROM alerts");
            if(rs.next()){
                int vstat = rs.getInt(1);
                if(vstat>0){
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
        for(String word:chunks) {
            // A number is taken as the id only while no positive id has been seen. The id must
            // therefore come before any numeric value: "snmp_level to 2 5" sets device 2 to level
            // 5, not device 5.
            if(id<=0){
                try{
                    id=Integer.parseInt(word);
                    continue;
                }catch(Exception e){
                    // not a number, so the ID has not yet been set; simply continue processing
                }
            }
            String tmp;
            // ip, mac and host match by prefix, so "ipaddress" and "hostname" also work; the rest
            // must match exactly. The field is kept in lower case, but the value keeps the case it
            // was typed in.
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
        if(id<=0||field==null||value==null)
            return res;
        // All the fields from the command are present, but not necessarily valid.
        log.info("IMIL update device with ID "+id+" field "+field+" value "+value);
        try{
            // ip, mac, serial and host update both tables; snmp_level, community, adminpass and
            // adminuser change only device_list.
            if(field.startsWith("ip")){
               if(MonitorUtils.isValidIpAddress(value)){
                    // The address is held in both tables, under different column names.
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
                // MAC addresses are upper-cased before they are checked and stored.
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
                // Upper-casing first means "null" in any case matches "NULL" and clears the serial
                // to an empty string. Any other value must pass isUsableName.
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
                // Only lower-case "null" clears the hostname. No other value is checked before it
                // is stored.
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
                    // NumberFormatException is a subclass of IllegalArgumentException, so a
                    // non-numeric value and an out-of-range one both reach the catch below and get
                    // the same reply.
                    int snmp_level=Integer.parseInt(value);
                    if(snmp_level<=0||snmp_level>3)
                        throw new IllegalArgumentException();
                    // snmp_level is already parsed as an int within 1 to 3 when it is put into the
                    // SQL.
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
                int upd = updateDeviceField(lm.getConnection2(), "community", null, id, value);
                if(upd>0){
                    res.message="updated device "+id+" SNMP community to '"+value+"'";
                    res.success=true;
                }else {
                    res.message="device "+id+" not found.";
                }
            } else if(field.equals("adminpass")){
                // The password is stored Base64-encoded. "null" clears the column instead of
                // storing an empty string, and so does "null" for adminuser. serial, hostname and
                // community store an empty string instead.
                String tmp;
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

    /**
     * Column names are joined into the SQL text, so callers pass only the fixed names written in
     * this class. The return value adds up the rows changed in both tables, so it is 2 when the
     * device is in device_list and monitor_list. A null mlColumnName leaves monitor_list
     * untouched.
     */
    private static int updateDeviceField(Connection conn, String columnName, String mlColumnName, int id, String value) throws SQLException {
        int numAffectedRows=0;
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
}
