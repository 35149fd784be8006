package com.bradano.command;

import com.bradano.Base64Encoder;
import com.bradano.CustomBase64InputStream;
import com.bradano.XmlUtil;
import com.bradano.core.LicenceManager;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbMessageCodec
{
	private static boolean verbose = false;

    private static final String[] tableNames = {"webinf2",
												"tc_data",
												"user_roles",
												"deny_list",
												"license",
												"license_track",
												"logins"};
    private static final String[] osNames = {"W2000",
											 "XP2",
											 "UBU",
											 "BSD",
											 "SOL9",
											 "RHEL",
											 "SuSE"};
    private static TreeMap tableToOs = new TreeMap();
    private static TreeMap osToTable = new TreeMap();

    private String lastError = null;
    private LicenceManager connection = null;
    
    private static boolean mapsInitialized = false;
    
    private static final Logger log = LoggerFactory.getLogger(DbMessageCodec.class);

    public DbMessageCodec()
    {
        connection = new LicenceManager();
        if (tableToOs.isEmpty())
        {
            for (int i = 0; i < 7; i++)
            {
                tableToOs.put(tableNames[i], osNames[i]);
                osToTable.put(osNames[i], tableNames[i]);
            }
            mapsInitialized = true;
        }
    }

    /**
     * Builds the &lt;db&gt; element of a database change message.
     *
     * @param insert        Whether it's an insert (vs. an update) => <t2>I</t2> vs. <t2>U</t2>
     * @param enable        With insert, whether the row may be inserted or updated => <t2>A</t2>
     * @param tableName     Name of the table, such as "tc_data"
     * @param columnValues  Column conditions; keys identify the rows to update, the others hold the values
     * @return  The xml string, or null if it could not be built
     */
	public static StringBuilder buildDbXml(boolean insert, boolean enable, String tableName, List columnValues)
	{
		if ((tableName == null) || (tableName.length() == 0) ||(columnValues == null) || (columnValues.size() <= 0))
		{
			return null;
		}
		
        if (!mapsInitialized)
        {
            for (int i = 0; i < 7; i++)
            {
                tableToOs.put(tableNames[i], osNames[i]);
                osToTable.put(osNames[i], tableNames[i]);
            }
        }

		StringBuilder dbXml = new StringBuilder("<db type='Main'>");

		String table = tableName;
		if (tableToOs.containsKey(table))
		{
			table = (String)tableToOs.get(table);
		}
		dbXml.append("<t1>" + table + "</t1>"); // <t1>tablename</t1>

		// "t2" indicates whether it's an insert (a new record, so <t2>I</t2>) or an update ( <t2>U</t2>)
		if (insert)
		{
			if (enable) { dbXml.append("<t2>A</t2>"); } else { dbXml.append("<t2>I</t2>"); }			
		}
		else
		{
			dbXml.append("<t2>U</t2>");
		}

		Iterator it = columnValues.iterator();
		SqlCondition vp = null;
		StringBuilder valuesXml = new StringBuilder(); // Column and value(s) for data being inserted or updated
		StringBuilder keysXml = new StringBuilder();        // Column and value(s) to identify data being updated (inserts have <row> instead of <key>)
		while (it.hasNext())
		{
			vp = (SqlCondition) it.next();

			if ((vp.column == null) || (vp.column.length() <= 0))
			{
				continue;
			}
			
					// Disposition of the value: 'Y' = like, 'D' = literal, 'N' = neither
					char t3 = 'N';
					if (vp.useLike) { t3 = 'Y';}
					else if (vp.literal) { t3 = 'D'; }
			
					// "keys" identify a row for update. The value is needed and the disposition is needed.
					if (vp.negated) // Key (identifies the rows to update)
					{
						keysXml.append("<key>" + "<f>" + vp.column + "</f>" + "<v>" + vp.getValue() + "</v>" + "<e>" + t3 + "</e></key>");
					}
			
					// "rows" for inserts are items with a column name that is not an "update key".
					else // Row (value to update)
					{
						valuesXml.append("<row>" + "<f>" + vp.column + "</f>" + "<v>" + vp.getValue() + "</v>" + "<e>" + t3 + "</e></row>");
					}
		}
		dbXml.append(keysXml);
		dbXml.append(valuesXml);
		dbXml.append("</db>");
		return dbXml;
	}
	
	/** 
	 * Builds an encoded insert message for the table. The insert, enable and useBase64
	 * arguments are ignored: the message is always an encoded plain insert.
	 */
	public static StringBuilder buildMessage(boolean insert, boolean enable, String tableName, List columnValues, boolean useBase64)
	{
		return encodeMessage(true, false, tableName, columnValues, true);
	}
	
	/**
	 * Builds a complete database change message, XML declaration included.
	 *
	 * @param insert True if this is an insert operation (new data, no key) or an update (identify data set with a key condition)
	 * @param enable with insert, true allows either an insert or an update of the record
	 * @param tableName the table
	 * @param columnValues values representing an insert or an update scenario
	 * @param useBase64 if true then encode the message, else escape it
	 * @return the string of the XML message, or null indicating an impossible
	 * task.
	 */
	public static StringBuilder encodeMessage(boolean insert, boolean enable, String tableName, List columnValues, boolean useBase64)
	{
		if ((tableName == null) || (tableName.length() == 0) ||(columnValues == null) || (columnValues.size() <= 0))
		{
			return null;
		}
		
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append(buildDbXml(insert, enable, tableName, columnValues));

		if (useBase64)
		{
			return new StringBuilder("=mdbxc=" + Base64Encoder.encode(xml));
		}
		else
		{
			return new StringBuilder("=mdbxn=" + XmlUtil.escapeSql(xml.toString()));
		}
	}

    public final String applyXmlMessage(String remoteXml, boolean decode, boolean logDecoded)
    {
        StringBuilder reply = new StringBuilder();

	    Statement stmt = connection.getStatement();

        String data = remoteXml.trim();
		String lowerData = data.substring(0, Math.min(8, data.length())).toLowerCase();
		
		if (lowerData.startsWith("=adbxc="))  // Encoded message
		{	
			decode = true;
			data = data.substring(7);
		}
		else if (lowerData.startsWith("=adbxn=")) // Plain message
		{
			decode = false;
			data = data.substring(7);
		}
		else if (lowerData.startsWith("=qdb=")) // Skip everything before the XML declaration
		{
			decode = false;
			if (data.indexOf("<?") >= 0)
			{
				data = data.substring(data.indexOf("<?"));
			}
		}
		else if (lowerData.startsWith("<?xml") || lowerData.startsWith("<db"))
		{
		    decode = false;
		}

	        try
	        {
				if (decode)
				{
					data = CustomBase64InputStream.decode(data).toString().trim();
					if (logDecoded) { log.info("Decrypted message {}", data); }
				}
				
				if ((data.substring(0, 5).equalsIgnoreCase("<?xml")) || (data.substring(0, 3).equalsIgnoreCase("<db")))
				{
					/*
					 * Strip out everything except the <db ... </db> section
					 */
					data = data.substring(data.indexOf("<db"));
					data = XmlUtil.unescapeEntities(data, null);

					// Split message into input blocks
					ArrayList insertBlocks = new ArrayList();
					
					int startScan = 0;
					while (startScan >= 0)
					{
						int startPos = data.indexOf("<db", startScan);
						if (startPos < 0)
						{
							break;
						}
						if (startPos < startScan)
						{
							continue;
						}
						int endPos = data.indexOf("</db>", startPos  + 10); // Look for the end tag past the opening tag
						if (endPos <= (startPos + 10))
						{
							break;
						}
						else
						{
							startScan = endPos;
						}
						
						insertBlocks.add(data.substring(startPos, startScan + 5));
					}

					// Error handling
					if (insertBlocks.isEmpty())
					{
						return "No database changes in the message\n";
					}

					for (String iBlock : (ArrayList<String>)insertBlocks)
					{
						// Each block starts with its own columns, keys and row count
						ArrayList updateClause = new ArrayList();
						ArrayList whereClause = new ArrayList();
						int rows = 0;
						// Find sections in block
						int scan = 0;
						NamedItem tablePair = this.findElement(new NamedItem(iBlock, scan), "t1");
						String tableName = tablePair.label;
						scan = tablePair.index;

						boolean insert = true;
						boolean update = false;
						try
						{
							NamedItem rwPair = this.findElement(new NamedItem(iBlock, scan), "t2");
							char rw = rwPair.initialLetter();
							insert = ((rw == 'I') || (rw == 'A'));
							update = ((rw == 'U') || (rw == 'A'));
						}
						catch (Exception e)
						{
							log.error("", e);
							insert = true;
						}

						if (tableName == null)
						{
							continue;
						}
						else if (osToTable.containsKey(tableName))
						{
							tableName = (String)osToTable.get(tableName);
						}
						tableName = quoteName(tableName);

						// Look for column names and values to be put into the output
						NamedItem keyPair = null;
						NamedItem colPair = null;
						NamedItem dispPair = null;
						while (iBlock.indexOf("<row>", scan) >= 0)
						{
							// Find a complete row
							keyPair = this.findElement(new NamedItem(iBlock, scan), "row");
							String row = keyPair.toString();
							scan = keyPair.index;

							if (row == null)
							{
								continue;
							}

							// Column (field) characteristics
							colPair = this.findElement(new NamedItem(row, 0), "f"); 				// e.g. <f>user</f>
							String columnName = colPair.toString();
							if ((columnName == null) || (columnName.length() == 0) || (columnName.toUpperCase().startsWith("NULL")))
							{
								continue;
							}

							SqlCondition valPairs = new SqlCondition();
							valPairs.negated = false;
							valPairs.column = quoteName(columnName);
							try
							{
								dispPair = this.findElement(new NamedItem(row, 0), "e"); 		// e.g. <e>Y</e>. Y = like.
								char disp = dispPair.initialLetter();
								valPairs.literal = disp == 'D'; 									// Data = literal
								valPairs.useLike = disp == 'Y'; 									// Y = like (else, equals)
							}
							catch (Exception e) // Likely a NullPointerException
							{
								valPairs.useLike = true;
								valPairs.literal = false;
							}
							NamedItem valPair2  = this.findElement(new NamedItem(row, 0), "v"); 	// The value.
							valPairs.setValue(valPair2.toString());
							updateClause.add(valPairs);
						}

						scan = 0;
						while (iBlock.indexOf("<key>", scan) >= 0)
						{
							// Find a complete key
							keyPair = this.findElement(new NamedItem(iBlock, scan), "key");
							String key = keyPair.toString();
							scan = keyPair.index;
	
							if (key == null)
							{
								continue;
							}
	
							// Column (field) characteristics
							colPair = this.findElement(new NamedItem(key, 0), "f"); // <f>
							String columnName = colPair.toString();
							if ((columnName == null) || (columnName.length() == 0) || (columnName.toUpperCase().startsWith("NULL")))
							{
								continue;
							}
	
							SqlCondition valPairs = new SqlCondition();
							valPairs.negated = true;
							valPairs.column = quoteName(columnName);
							/*
							* 	<e> can be the following:
							*		<e>Y</e> = equality check should use "like" instead of "=".
							* 		<e>D</e> = equality check should use literal= instead of "="
							*		<e>N</e> = neither of the above
							*/
							try
							{
								dispPair = this.findElement(new NamedItem(key, 0), "e"); // <e>
								char disp = dispPair.initialLetter();
								valPairs.literal = disp == 'D'; 	// Data = literal
								valPairs.useLike = disp == 'Y'; 	// Y = like (else, equals)
							}
							catch (Exception e) // Likely a NullPointerException
							{
								valPairs.useLike = true;
								valPairs.literal = false;
							}
							
							NamedItem valPair2 = this.findElement(new NamedItem(key, 0), "v"); // <v> attribute
							valPairs.setValue(valPair2.toString());
							whereClause.add(valPairs);
						}
	
						if (updateClause.size() == 0)
						{
							reply.append("FAIL No data\n");
							continue;
						}
	
						if (update && (whereClause.size() == 0))
						{
							update = false;
							if (!insert)
							{
								reply.append("FAIL no key for an update\n");
								continue;
							}
						}
	
						Iterator vals = null;
						Iterator keys = null;
	
						// Try to update...
						if (update)
						{
							// E.g. "UPDATE tablename SET jobnum = 4, description = 'xxxx'"
	
							StringBuilder updStmt = new StringBuilder("UPDATE " + tableName + " SET ");
							vals = updateClause.iterator();
							while (vals.hasNext())
							{
								SqlCondition valPairs = (SqlCondition) vals.next();
								updStmt.append(valPairs.column + " = " + valPairs.toSqlValue());
								if (vals.hasNext())
								{
									updStmt.append(",");
								}
							}
							updStmt.append(" WHERE ");
	
							// ...and attach the "key" clause that identifies the
							// rows to be updated
							keys = whereClause.iterator();
	
							while (keys.hasNext())
							{
								SqlCondition valPairs = (SqlCondition) keys.next();
								updStmt.append(valPairs.toSqlClause());
								if (keys.hasNext())
								{
									updStmt.append(" AND ");
								}
							}
							try
							{
								rows = stmt.executeUpdate(updStmt.toString());
							}
							catch (Exception e)
							{
								log.error("Error executing " + updStmt.toString(), e);
								if (!insert)
								{
									reply.append("FAIL update error, see program log files.\n");
								}
								rows = 0;
							}
						}
	
						// Try to insert...
						if ((rows == 0) && insert)
						{
							StringBuilder insStmt = new StringBuilder("INSERT INTO " + tableName + " (");
							StringBuilder insVals = new StringBuilder("VALUES(");
	
							if (!whereClause.isEmpty())
							{
								updateClause.addAll(whereClause);
							}
	
							vals = updateClause.iterator();
							while (vals.hasNext())
							{
								SqlCondition valPairs = (SqlCondition) vals.next();
								insStmt.append(valPairs.column);
								insVals.append(valPairs.toSqlValue());
								if (vals.hasNext())
								{
									insStmt.append(",");
									insVals.append(",");
								}
								else
								{
									insStmt.append(")");
									insVals.append(")");
								}
							}
							insStmt.append(insVals);
							try
							{
								rows = stmt.executeUpdate(insStmt.toString());
							}
							catch (Exception e)
							{
								log.error("Error executing " + insStmt.toString(), e);
								reply.append("FAIL insert error, see program log files.\n");
								rows = 0;
							}
						}
					} // end loop thru all iBlocks (one data update instance per block).
				}
				else
				{
					return data;
				}
		} // end try
        catch (Exception e)
        {
            log.error("xmlDecode", e);
            return "FAIL unknown cause, see program log files.\n" + reply.toString();
        }
        
        return reply.toString();
    }

/*
 * Quotes a table or column name from a message as a Derby delimited identifier, upper-cased as
 * Derby stores plain names, so the name can only ever name a table or column.
 */
    private static String quoteName(String name)
	{
		return "\"" + name.trim().toUpperCase(Locale.ENGLISH).replace("\"", "\"\"") + "\"";
	}

/*
 * Finds the next <name>...</name> element at or after the item's index. Returns the element's
 * content together with the index just past its end tag, or null if there is none.
 */
    private static NamedItem findElement(NamedItem item, String name)
	{
		final int start = item.label.indexOf("<" + name + ">", item.index); // Search forwards from the index
		final int end = item.label.indexOf("</" + name + ">", start + name.length() + 2);
		if ((start >= 0) && (end > start))
		{
			return new NamedItem(item.label.substring(start + 2 + name.length(), end), // Returned string excludes < >
									end + name.length() + 3);
		}
		else
		{
			return null;
		}
	}
}
