package com.bradano.command2;

import com.bradano.core.CommandResult;
import com.bradano.core.HashAlgorithm;
import com.bradano.core.LicenceManager;
import com.bradano.core.PrivacyAlgorithm;
import com.bradano.core.SnmpCredentials;
import com.bradano.core.SnmpVersion;
import com.bradano.Base64Encoder;
import com.bradano.XmlUtil;
import com.bradano.util.text.TextUtil;
import com.install4j.api.launcher.Variables;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers behind text commands that manage SNMP credentials, show the application log tail, list
 * threads and report the installer version. Replies are either appended to a PagedMessage or
 * returned as a CommandResult.
 */
public class CommandHandler
{
    private static final int[] lookupTable = new int[] {
        0x00000000, 0x0000000B, 0x000000FD, 0x00000281, 0x00000642, 0x000007D1,
        0x00000543, 0x00000102, 0x00000951, 0x00000983, 0x000002A2, 0x0000479E,
        0x00000610, 0x0000016F, 0x000000EC, 0x00000858, 0x00000469,
    };

    static final Logger log = LoggerFactory.getLogger(CommandHandler.class);

    private static HashMap cache = new HashMap();

    private static void readLogTail( String command, File logFile, PagedMessage reply )
    {
        // Default budget of 4000 bytes, the allowance for one line. "using N" asks for N lines,
        // e.g. "using 5" gives 20000 bytes.
        long readBytes = 1000 * 4;
        // The "> 0" test means "using" at the very start of the command is not taken as a line
        // count.
        if (command.indexOf("using") > 0)
        {
            String lineCount = command.substring(command.indexOf("using") + 5).trim();
            try
            {
                int numLines = Integer.parseInt(lineCount);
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
                // For a file shorter than the budget, reading starts from the beginning.
                if (filePos < 0)
                    filePos = 0;
                // The seek can land mid-line, so the first line returned may be partial.
                // RandomAccessFile.readLine maps each byte to one char.
                raf.seek(filePos);
                long linesRead = 0;
                String line;
                while ((line = raf.readLine()) != null)
                {
                    // Stops once the total characters appended reaches the budget, so the last
                    // line added may run past it.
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
                // A read error goes into the reply instead of propagating to the caller.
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
        // The outer Throwable catch also covers Errors, which the inner Exception catch lets
        // through. The method never returns null.
        try
        {
            String installerVersion = "";
            if (LicenceManager.runningUnderInstall4j)
            {
                try
                {
                    String mediaName = Variables.getCompilerVariable("sys.mediaName");
                    // Falls back to the set name when no media name is defined.
                    if (TextUtil.isBlank( mediaName ))
                        mediaName = Variables.getCompilerVariable("sys.setName");
                    if (!TextUtil.isBlank( mediaName ))
                        installerVersion = mediaName + " ";
                    String version = Variables.getCompilerVariable("sys.version");
                    if (!TextUtil.isBlank(version))
                        installerVersion += version;
                }
                catch (Exception e)
                {
                    log.error("Problem retrieving installer version", e);
                }
            }
            // With a media name but no version the result keeps a trailing space, e.g. "name ".
            return (TextUtil.isBlank( installerVersion ))? "" : installerVersion;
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
            // The header lists every V3 column. V1/V2 rows stop after the community, so their
            // label falls in the fourth field.
            reply.appendLine( LicenceManager.contractNumber + " SNMP credentials:\nIndex,SNMPv,Community/Context,Username,AuthScheme,PrivScheme,AuthPass,PrivPass,Label" );
            StringBuilder sb = new StringBuilder();
            for (SnmpCredentials cred : creds)
            {
                sb.append( cred.getRowId() );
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
                // Clears the builder so each credential goes out as its own line.
                sb.setLength(0);
            }
        }
        // Reports "public" when the snmp-community parameter is not set.
        reply.append( "snmp-community: " + forAccount.getWebinfParam( "snmp-community", "public" ) );
    }

    private static Map parseParams( String parameters )
    {
        // Input that is null, blank or has no '=' gives an empty, unmodifiable map.
        if (parameters == null || parameters.trim().isEmpty() || !parameters.contains( "=" ))
            return (Collections.emptyMap());
        else
        {
            Map<String,String> params = new LinkedHashMap<>();
            // Control characters stand in for escaped spaces and commas while splitting. The same
            // characters in the raw input become a space or comma in the output too.
            String space = "\u001A";
            String comma = "\u001B";
            parameters = parameters.replace( "\\ ", space ).replace( "\\,", comma ); // encode escaped spaces and commas, restored in the resulting params
            // Whitespace counts as a separator only when there are no commas and more than one
            // '='. For example "community=a index=3" becomes "community=a,index=3". Escaped spaces
            // were already encoded, so they survive.
            if (!parameters.contains( "," ) && parameters.lastIndexOf( "=" ) > parameters.indexOf( "=" ))
                parameters = parameters.replaceAll( "\\s+", "," ); // replace all whitespace separators with comma separators, probably easier for user
            for (String pair : parameters.split( "," ))
            {
                // Splits on the first '=' only, so values may contain '=', e.g. "authpass=a=b"
                // gives "a=b". Pieces without '=' are dropped. Names are lower-cased and values
                // keep their case. A repeated name keeps its last value.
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
        // The key alone decides this, so "community=" with a blank value still selects v1/v2.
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
        // The text after " with " must be name=value pairs.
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
                // Valid indexes are 1 to 999999. A non-numeric index is ignored and the index
                // assigned on insert is kept.
                if (index != null && (index <= 0 || index > 999999))
                {
                    result.message = "Invalid value for index";
                    return (result);
                }
            }
            // Community takes precedence, so any V3 parameters given with it are ignored. With
            // neither, creds stays null and the format message is returned.
            if (hasCommunity( params ))
                creds = new SnmpCredentials( (String) params.get( "community" ));
            else if (hasV3Params( params ))
            {
                // Omitted schemes default to MD5 and DES.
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
            if (creds != null)
            {
                if (params.containsKey( "label" ))
                    creds.setLabel( XmlUtil.truncate( (String) params.get( "label" ), 100 ) );
                try
                {
                    // insert returns false when the same credential already exists. That is
                    // reported as a success with a "not added" message.
                    if (creds.insert( connAccount.getConnection2() ))
                    {
                        // see if user asked to put the credentials at a specific index
                        if (index != null && index.intValue() != creds.getRowId())
                        {
                            // attempt to renumber; if that fails, keep the index assigned on insert
                            if (SnmpCredentials.renumberRows( connAccount.getConnection2(), creds.getRowId(), index.intValue() ))
                                creds.setRowId( index.intValue() );
                        }
                        // Also reached when renumbering fails. The message then shows the index
                        // assigned on insert.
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
        // Needs text between " cred " and " with ", e.g. "update cred 3 with label=x" reads index
        // 3. Without a numeric index the format message is returned.
        if (i2 > 0 && i2 + 6 < i)
        {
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
                // Field changes are detected by comparing hashCode before and after the setters.
                // Setting identical values leads to no database write.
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
                    creds.setCommunity( (String) params.get( "community" ) );
                    // Switching to a community turns the entry into a V1/V2 credential, and the V3
                    // params are ignored.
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
                    // Any V3 parameter turns the entry into a V3 credential. Fields not named keep
                    // their stored values.
                    creds.setVersion( SnmpVersion.V3 );
                }
                else if (newIndex == null && !params.containsKey( "label" ))
                    return (result);
                boolean changed = false;
                // Cleared so each later step can append its own line. Steps after the first are
                // separated by newlines.
                result.message = "";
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
                    // Marked as changed even when the update failed or hit a duplicate, so the
                    // failure message is kept.
                    changed = true;
                }
                if (params.containsKey( "label" ))
                {
                    if (changed)
                        result.message += "\n";
                    try
                    {
                        // Labels are cut to 100 characters, the same as on add.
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
                // Renumbering runs last, after field and label changes were written under the old
                // index.
                if (newIndex != null && newIndex.intValue() != index.intValue())
                {
                    if (changed)
                        result.message += "\n";
                    try
                    {
                        // When renumbering returns false nothing is appended for this step.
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
        // The +6 skips " cred ". Everything after it must be the integer index alone.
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
                // A false return means no row had that index.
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
            // The device ID is the text between " using " and " with ". A non-numeric ID returns
            // the format message.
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
            // The substring starts with a space. In the whitespace-separated form that yields an
            // empty first piece, which has no '=' and is dropped.
            Map deviceParams = parseParams( command.substring( params + 5 ) );
            for (Map.Entry<String,String> param : (Set<Map.Entry<String,String>>) deviceParams.entrySet())
            {
                String key = param.getKey().toLowerCase();
                String value = param.getValue();
                switch (key)
                {
                    case "context":
                        // The V3 context is stored in the community column.
                        updateCols.put("community", value);
                        break;
                    case "username":
                        updateCols.put("v3_user", value);
                        break;
                    case "authpass":
                        // Passwords are stored Base64-encoded.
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
                    // Unknown parameter names are ignored without a message.
                    default:
                        break;
                }
            }
            if (!updateCols.isEmpty())
            {
                // snmp_level is set to 3 whenever any column is written.
                StringBuilder statement = new StringBuilder( "UPDATE device_list SET snmp_level=3" );
                for (Map.Entry<String,String> col : updateCols.entrySet())
                    statement.append(",").append(col.getKey()).append("=?");
                // deviceId is an Integer, so only its digits go into the SQL text.
                statement.append(" WHERE internal_id=").append(deviceId);
                try (PreparedStatement update = forAccount.getStatement().getConnection().prepareStatement( statement.toString() ))
                {
                    int paramIndex = 1;
                    for (String colValue : updateCols.values())
                        update.setString( paramIndex++, colValue );
                    int changed = update.executeUpdate();
                    // Zero rows affected means no device has that internal_id.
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
        // Any message text marks success. That includes a message made only of invalid-scheme
        // notes, when no row was written.
        if (message.length() > 0)
        {
            result.success = true;
            result.message = message.toString();
        }
        return (result);
    }

    private static void listThreads( String listCommand, PagedMessage reply )
    {
            boolean dumpStacks = listCommand.contains( "dump" );
            try
            {
                // A snapshot. Threads started or ended afterwards are not shown.
                Map<Thread,StackTraceElement[]> allThreads = Thread.getAllStackTraces();
                reply.appendLine(LicenceManager.contractNumber + (dumpStacks ? " dumping " : " listing ") + allThreads.size() + " live threads:");
                // Sorted by thread ID so the listing order is stable.
                List<Thread> threadList = allThreads.keySet().stream()
                        .sorted(Comparator.comparing(Thread::getId))
                        .collect(Collectors.toList());
                for (Thread thread : threadList)
                {
                    ThreadGroup tg = thread.getThreadGroup();
                    // getThreadGroup returns null once a thread has terminated, so the group is
                    // omitted then.
                    String tName = thread.getName() + (tg != null ? " [" + tg.getName() + "]" : "");
                    reply.appendLine(thread.getId() + ": " + tName + " " + thread.getState().toString());
                    if (dumpStacks)
                    {
                        // Looked up from the same snapshot, so it is present for every listed
                        // thread.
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

}
