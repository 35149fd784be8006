package com.bradano.core;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import com.bradano.command.DbMessageCodec;
import com.bradano.command.SqlCondition;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class stores the parameters of a single discovery range, held in
 * the dschedule table of the database.
 */
public class Discovery implements Serializable, Comparable
{
  private static final Logger logger = LoggerFactory.getLogger(Discovery.class);
  /**
   * private static list of Discoveries to use during resync
   */
  private static List cachedDiscoveries;


  /**
   * Load all entries to cache, ready for resyncSchedules(), then delete
   * them from the database.
   *
   * @param licMan Object that will take charge of db.
   * @throws SQLException if the delete fails
   */
  public static void loadAndClear(LicenceManager licMan) throws SQLException
  {
    // preserve the discoveries for comparison with next time round
    cachedDiscoveries = loadAll(licMan.getStatement());

    // clear db
    licMan.getStatement().executeUpdate("DELETE FROM dschedule");
  }


  /**
   * Load all entries possible from db.
   *
   * @param statement Statement to use in lookup.
   * @return A list of Discovery objects, which might be zero length if
   *         nothing is found, but shouldn't be null.
   */
  public static List loadAll(Statement statement)
  {
    // Rows read before any failure are kept. The result is never null, only empty.
    List discoveries = new ArrayList();
    try
    {
      // The list comes back in row_id order, and resyncSchedules() walks it in that order.
      ResultSet rs = statement.executeQuery("SELECT * FROM dschedule ORDER BY row_id");
      while (rs.next())
        discoveries.add(new Discovery(rs));
    }
    catch (Exception ex)
    {
      logger.error("Failed to load discoveries", ex);
    }
    
    return discoveries;
  }


  /**
   * Restart the dschedule row_id sequence after the highest row_id
   * currently in use.
   *
   * @param licMan Object that will take charge of db.
   */
  @SneakyThrows
  public static void resetRowIdSequence(LicenceManager licMan)
  {
    try (ResultSet rs = licMan.getStatement().executeQuery("SELECT MAX(ROW_ID) FROM DSCHEDULE"))
    {
      // if some entries exist, number after highest will be next one issued
      rs.next();
      // MAX over an empty table is SQL NULL, which getInt reads as 0, so the restart value is 1. A
      // highest row_id of 41 gives 42.
      int newIndex = 1 + rs.getInt(1);
      
      // but do it anyway, even if there is no data!
      String query = "ALTER TABLE dschedule ALTER COLUMN row_id RESTART WITH " + newIndex;

      licMan.getStatement().executeUpdate(query);
    }
  }


  /**
   * Compare the current schedules with those cached by loadAndClear() and
   * adjust them.
   * <li>If no match was found in the cache, or the match was in Fast mode,
   * set the current entry to Fast mode.</li>
   * <li>If the match had an SNMP level and the current entry has none,
   * restore the level of the match.</li>
   *
   * @param licMan Object that will take charge of db queries.
   */
  public static void resyncSchedules(LicenceManager licMan)
  {
    // restart the row_id sequence first
    resetRowIdSequence(licMan);

    // These rows are read after the sequence restart. loadAndClear() must have run first, because
    // the inner loop walks cachedDiscoveries.
    List current      = loadAll(licMan.getStatement());
    Discovery prevDisc;
    // flags reset for each entry in list
    boolean found;
    boolean doFast;
    int previousSnmp;

    // Only the first cached entry that matches counts; the inner loop breaks on it.
    for (Iterator currentIterator = current.iterator(); currentIterator.hasNext();) 
    {
      Discovery currentDiscovery = (Discovery) currentIterator.next();
      // find new Discovery object in old cache, reset warning flags
      found = false;
      doFast = false;
      // 0 means there is no level to restore, since hasSnmpLevel() treats only values above 0 as
      // set.
      previousSnmp = 0;

      // With inner loop we can examine every element of cache:
      for (Iterator previousIterator = cachedDiscoveries.iterator(); previousIterator.hasNext();) 
      {
        prevDisc = (Discovery) previousIterator.next();
        if (! currentDiscovery.matches(prevDisc))
        {
          // just keep looking until match found
          continue;
        }

        found = true;
        // Only Fast mode carries over from the cache. A matched entry in any other mode keeps the
        // schedule_type it has in the table.
        if (prevDisc.getScheduleType() == 'F')
        {
          doFast = true;
        }

        // A level that the new row already holds always wins over the cached one.
        if ( prevDisc.hasSnmpLevel() && 
            !currentDiscovery.hasSnmpLevel())
        {
          // if new Discovery doesn't have an SNMP Level recorded,
          // and preceding one did, preserve it.
          previousSnmp = prevDisc.getSnmpLevel();
        }

        // with that match found, do not continue searching for any more
        break;
      }

      // set Fast mode where no match was found or the match was in Fast mode
      if (! found || doFast)
      {
        logger.debug("Discovery Resync: {} {} to Fast mode", doFast ? "Restoring" : "Setting", 
                                                             currentDiscovery.toString());
        try
        {
          // A failed update is logged, and the loop moves on to the next entry. The SNMP update
          // below runs regardless.
          licMan.getStatement().executeUpdate("UPDATE dschedule SET schedule_type='F' WHERE row_id=" + currentDiscovery.getRowId());
        }
        catch (SQLException ex)
        {
          logger.warn("Failed to update schedule_type for dschedule entry {}", currentDiscovery.getRowId(), ex);
        }
      }
      
      // restore the SNMP level of the matching cached entry
      if (previousSnmp > 0)
      {
        logger.debug("Discovery resync: Restoring SNMP level of {} to {}", currentDiscovery.toString(), previousSnmp);
        try
        {
          licMan.getStatement().executeUpdate("UPDATE dschedule SET snmp_level=" + previousSnmp + " WHERE row_id=" + currentDiscovery.getRowId());
        }
        catch (SQLException ex)
        {
          logger.warn("Failed to update snmp_level for dschedule entry {}", currentDiscovery.getRowId(), ex);
        }
      }
    }
  }


  /**
   * rowId 0 means the object was never loaded or inserted, and buildMessage() refuses that. A
   * failed insert leaves -1.
   */
  private int          rowId         = 0;
  private String       rangeName     = null;
  private GregorianCalendar lastUpdated = null;
  private char         scheduleType  = 'N';
  private int[]        octets        = new int[4];
  private int          segmentEnd    = 254;
  private int          currentOctet3 = 0;
  private int          snmpLevel     = 0;

  /**
   * Source of the discovery: 'P', 'C' or 'I'
   */
  private char source = 0;


  public Discovery()
  {
  }


  /**
   * populate() reads columns by position. The table's column order must therefore match the select
   * list in loadDetails().
   */
  private Discovery(ResultSet rs)
  {
    populate(rs);
  }


  /**
   * @param rowId_Needed    row_id value, for calls to loadDetails().
   */
  public Discovery(int rowId_Needed)
  {
    // Only rowId is set here; every other field keeps its default until loadDetails() runs.
    rowId = rowId_Needed;
  }


  /**
   * @param rowId_Needed    row_id value to load
   * @param licMan          Object that will take care of db queries.
   */
  public Discovery(int rowId_Needed, LicenceManager licMan)
  {
    rowId = rowId_Needed;
    loadDetails(licMan);
  }


  /**
   * Fetch details based on rowId field.
   *
   * @param licMan Object that will take care of db queries.
   * @return true if an entry was found and loaded
   */
  public final boolean loadDetails(LicenceManager licMan)
  {
    try
    {
      ResultSet rs = licMan.getStatement().executeQuery("SELECT ROW_ID "
        + ",RANGE_NAME "
        + ",LAST_UPDATED "
        + ",SNMP_LEVEL "
        + ",OCTET0 "
        + ",OCTET1 "
        + ",OCTET2 "
        + ",START_OCTET_3 "
        + ",END_OCTET_3 "
        + ",CURRENT_OCTET_3 "
        + ",SCHEDULE_TYPE "
        + ",RUNNING "
        + ",SOURCE "
        + "FROM dschedule "
        + "WHERE row_id = " + rowId);

      // When no row has that row_id, the result is false and the fields are left as they were.
      if (!rs.next())
        return false;

      populate(rs);
    } 
    catch (Exception ex)
    {
      logger.error("Error loading details for discovery rowId {}", rowId, ex);
      return false;
    }
    return true;
  }


    /**
     * Delete this Discovery entry from the DB.
     *
     * @param licMan Object that will take care of db queries.
     * @throws SQLException if the delete fails
     */
    public final void deleteFromDatabase(LicenceManager licMan) throws SQLException
    {
        licMan.getStatement().executeUpdate("DELETE FROM dschedule WHERE row_id = " + rowId);
    }


  /**
   * Columns 1 to 13 are read by position. An SQLException partway through keeps the values read so
   * far, and the rest stay as before.
   */
  private void populate(ResultSet rs)
  {
    // get and store the information 
    try
    {
      rowId   = rs.getInt(1);
      rangeName = rs.getString(2);
      lastUpdated = new GregorianCalendar();
      
      try
      {
        // A null timestamp throws here and is swallowed. lastUpdated then holds the time this
        // object was populated.
        lastUpdated.setTimeInMillis(rs.getTimestamp(3).getTime());
      }
      catch (Exception e)
      {
        // timestamps are not too important at the end of the day
      }
      
      snmpLevel = rs.getInt(4);
      octets[0] = rs.getInt(5);
      octets[1] = rs.getInt(6);
      octets[2] = rs.getInt(7);
      octets[3] = rs.getInt(8);
      segmentEnd    = rs.getInt(9);
      currentOctet3 = rs.getInt(10);

      try
      {
        // An empty schedule_type becomes 'N'.
        scheduleType = rs.getString(11).charAt(0);
      }
      catch (IndexOutOfBoundsException iobe)
      {
        // presume set to No
        scheduleType = 'N';
      }

      try
      {
        // The running column is read but never stored.
        rs.getString(12);
      }
      catch (IndexOutOfBoundsException iobe)
      {
        // not too important at the end of the day
      }

      try
      {
        // An empty source becomes 'C'.
        source = rs.getString(13).charAt(0);
      }
      catch (IndexOutOfBoundsException iobe)
      {
        // default to 'C'
        source = 'C';
      }

    }
    catch (SQLException ex)
    {
      logger.error("Error populating discovery details, rowId={}", rowId, ex);
      
    }
  }


  /**
   * Set scheduleType to No.
   *
   * @param alsoPermanent unused
   */
  public final void disable(boolean alsoPermanent)
  {
    // Only the in-memory value changes; the database row is not touched.
    scheduleType = 'N';
  }


  /**
   * Set the source character that insert() checks and stores.
   *
   * @param newSource 'P', 'C' or 'I'
   */
  public final void setSource(char newSource)
  {
    source = newSource;
  }


  /**
   * Create a new entry in the database from the existing object data,
   * in Fast mode, and store the generated row_id.
   *
   * @param licMan Object that will interrogate the database.
   * @return Status of method, true if insert succeeded.
   * @throws SQLException if the insert fails
   */
  public final boolean insert(LicenceManager licMan) throws SQLException 
  {
    // make sure that core fields have been filled in
    if (source != 'P' && source != 'C' && source != 'I')
    	return false;
    // Octets 0 to 2 are range-checked here. Octet 3 relies on the 0-255 check in setOctet().
    if (rangeName == null)
    	return false;
    if (octets == null)
      return false;

    // check fields for sane values
    for (int octetNumber = 0; octetNumber < 3; octetNumber++) 
    {
      if (octets[octetNumber] < 0 || octets[octetNumber] > 255) 
      {
        return false;
      }
    }

    // quotes in the range name are doubled so they stay inside the SQL literal
    String query = "INSERT INTO dschedule(" +
                   "range_name" +
                   ",last_updated" +
                   ",octet0,octet1,octet2" +
                   ",start_octet_3" +
                   ",end_octet_3" +
                   ",current_octet_3" +
                   ",schedule_type" +
                   ",running" +
                   ",source" +
                   ")VALUES('" +
                   rangeName.replace("'", "''") + "'" +
                   ",'" + LicenceManager.currentTimestamp()+ "'" +
                   "," + octets[0] +
                    "," + octets[1] +
                    "," + octets[2] +
                    "," + octets[3] +
                    "," + segmentEnd +
                    "," + octets[3] +
                    ",'" + 'F' + "'" +
                    ",'" + 'N' + "'" +
                    ",'" + source + "'" + 
                   ")";

    // The row is always written in Fast mode with running 'N', and current_octet_3 starts at
    // octets[3]. The in-memory scheduleType is not changed.
    Statement statement = licMan.getStatement();
    
    // execute the query, returning the generated keys
    statement.executeUpdate(query, Statement.RETURN_GENERATED_KEYS);
    
    // get the generated keys from the result set
    ResultSet generatedKeys = statement.getGeneratedKeys();
    
    if (generatedKeys.next())
    {
      // The generated keys contain the identity value 
      rowId = generatedKeys.getInt(1);
      return true;
    }
    else
    {
      // When no key comes back, -1 makes buildMessage() return null from then on.
      rowId = -1;
    }
    
    return false;
  }


  /**
   * Build the remote_discovery message for this discovery.
   *
   * @param sendLive passed on to the message encoder
   * @param sendDead passed on to the message encoder
   * @return Pointer to completed StringBuilder object that can be consumed,
   *         or null if no row id is set.
   */
  public final StringBuilder buildMessage(boolean sendLive, boolean sendDead)
  {
    // This returns null for objects that were never loaded or whose insert failed.
    if (rowId <= 0)
      return null;

    List sqlFilter = new ArrayList();
    sqlFilter.add(new SqlCondition("contract", LicenceManager.contractNumber, true));
    sqlFilter.add(new SqlCondition("row_number", rowId, true));
    sqlFilter.add(new SqlCondition("disc_name", rangeName, false));
    // segbase is the four octets joined with dots, for example 10.0.0.1. last_updated carries the
    // current time, not the stored lastUpdated.
    sqlFilter.add(new SqlCondition("segbase", octets[0] + "." + octets[1] + "." + octets[2] + "." + octets[3], false));
    sqlFilter.add(new SqlCondition("segend", segmentEnd, false));
    sqlFilter.add(new SqlCondition("schedule_type", String.valueOf(scheduleType), false));
    sqlFilter.add(new SqlCondition("last_updated", LicenceManager.currentTimestamp(), false));
    return DbMessageCodec.encodeMessage(true, sendLive, "remote_discovery", sqlFilter, sendDead);
  }


  /**
   * @param waitReply unused
   * @return false if no message could be built, true once it was handed
   *         to the portal client.
   */
  public final boolean send(boolean waitReply)
  {
    StringBuilder msg;
    if ((msg = buildMessage(true, true)) == null)
    {
      return false;
    }

    // The result is true once the message is handed over, not once it is delivered. waitReply is
    // ignored.
    LicenceManager.portalClient.queueBuilderMessage(msg, "Manager", 3);
    return true;
  }


  /**
   * @return Value associated with identity field of object when last retrieved from db.
   */
  public final int getRowId()
  {
    return rowId;
  }


  /**
   * @return Value to associate with discovery field name or equipment group name.
   */
  public final String getRangeName()
  {
    return rangeName;
  }


  /**
   * @return The last update time from the database, or null if not available.
   */
  public final Date getLastUpdated()
  {
    try
    {
      // This returns null when the object was never populated, because lastUpdated is still null
      // then.
      return lastUpdated.getTime();
    }
    catch (Exception e)
    {
      return null;
    }
  }


  /**
   * @param index a number from 0 up to and including 3.
   * @return The value for that octet, -1 if array problem.
   */
  public final int getOctet(int index)
  {
    try
    {
      // Out-of-range indexes get -1 instead of an exception.
      if (index < 0 || index > 3)
        return -1;
      
      return octets[index];
    }
    catch (Exception e)
    {
      return -1;
    }
  }


  /**
   * @return End of segment - which happens to be the highest index.
   */
  public final int getSegmentEnd()
  {
    return segmentEnd;
  }


  /**
   * @return The value held in database field current_octet_3.
   */
  public final int getCurrentOctet3()
  {
    return currentOctet3;
  }


  /**
   * @return Character value for mode of scan to perform.
   */
  public final char getScheduleType()
  {
    return scheduleType;
  }


  /**
   * Value is not integrity-checked.
   *
   * @param newRangeName Value to associate with discovery field name or equipment group name.
   * @return New value stored.
   */
  public final String setRangeName(String newRangeName)
  {
    // A null name is ignored, and the current value, which may be null, is returned.
    if (newRangeName != null)
      rangeName = newRangeName;
    return rangeName;
  }


  /**
   * @return the SNMP level.
   */
  public final int getSnmpLevel()
  {
    return snmpLevel;
  }


  /**
   * @return true, if snmpLevel field is valid, that is, greater than zero.
   */
  private boolean hasSnmpLevel()
  {
    if (snmpLevel > 0)
      return true;
    return false;
  }


  /**
   * @param index a number from 0 up to and including 3, representing the
   * octet in the range named for this Discovery object.
   * @param newOctet Number in dword that can be used for that octet.
   * @throws NumberFormatException
   */
  public final void setOctet(int index, int newOctet)
  {
    // Only the value is checked. An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
    if (newOctet > 255 || newOctet < 0)
      throw new NumberFormatException();

    octets[index] = newOctet;
  }


  /**
   * @param newEnd End of segment, from 0 up to and including 255.
   * @throws NumberFormatException
   */
  public final void setSegmentEnd(int newEnd)
  {
    if (newEnd > 255 || newEnd < 0)
      throw new NumberFormatException();

    segmentEnd = newEnd;
  }


  /**
   * @param obj Some other Discovery object, hopefully.
   * @return A number, the difference between row_id values.
   */
  @Override
  public int compareTo(Object obj)
  {
    // Row ids 5 and 9 give -4.
    if (obj instanceof Discovery)
      return rowId - ((Discovery) obj).rowId;
    // any other kind of object is treated as equal
    return 0;
  }


  /**
   * @param other Discovery to compare against.
   * @return True if range name, octets and segment end are the same.
   */
  private boolean matches(Discovery other)
  {
    try
    {
      // rowId, scheduleType, snmpLevel and source are ignored, so a renumbered row still matches.
      // A null rangeName never matches, not even another null.
      if (rangeName != null && rangeName.equals(other.rangeName))
        if (Arrays.equals(octets, other.octets))
          if (segmentEnd == other.segmentEnd)
            return true;
    }
    catch (Exception e)
    {
      // might have been null
    }

    // if anything went off the rails, it *might* as well be different
    return false;
  }


  /**
   * Produce an output string with the row_id, and any other identifying
   * details.
   *
   * @return String representation of object.
   */
  @Override
  public String toString()
  {
    try
    {
      return "Discovery number " + rowId + " named " + rangeName + " range "
             + octets[0] + "." + octets[1] + "." + octets[2] + "." + octets[3] + "-" + segmentEnd
             + ", v" + snmpLevel + ", " + scheduleType;
    }
    catch (Exception ex)
    {
      return "This Discovery is not yet populated with data.";
    }

  }


}
