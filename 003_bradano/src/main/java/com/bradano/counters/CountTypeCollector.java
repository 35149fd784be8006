/*
 * Refreshes a device's stored count types and counts when isAllCountCodesStale reports them stale.
 * replaceCounts deletes the device's rows in all_count_ids and inserts one row per qualifying
 * entry of the countTypeOid table, using its text value as the description. recordCounts then
 * walks the descriptionOid table and saves each qualifying integer value through saveAllCount, all
 * with one shared timestamp. Both walks use the same entry filter and countType formula, and both
 * write through DbConnections.getStatement() rather than the statement passed in.
 */
package com.bradano.counters;

import com.bradano.LogUtil;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;

import java.sql.PreparedStatement;
import java.sql.Statement;

import uk.co.westhawk.snmp.c.W;

/**
 * Reads count type descriptions and count values from an enterprise table and stores them
 * indexed by count type.<br/>
 *
 */
public final class CountTypeCollector extends BaseCounter
{
  /**
   * descriptionOid supplies the integer values saved by recordCounts, and countTypeOid supplies
   * the text descriptions inserted by replaceCounts.
   */
  private final long[] descriptionOid = new long[] { 1,3,6,1,4,1,0xfd,8,0x35,0xd,2,1,6 };
  private final long[] countTypeOid = new long[] { 1,3,6,1,4,1,0xfd,8,0x35,0xd,2,1,8 };

  /**
   * Constructor.<br/>
   * @param licenceManager Type Licence manager.
   */
  public CountTypeCollector(LicenceManager licenceManager)
  {
    super(licenceManager);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean collectDefaultCounts(MonitorDevice device, Statement statement,
                                            SnmpSession session)
  {
    // The delete-and-reinsert runs before counts are recorded. Nothing is read or written when the
    // codes are not stale, and true is returned whatever either walk returns.
    if(isAllCountCodesStale(device.internalId, statement))
    {
      // replace the types with the latest values
      replaceCounts(device, session);
      // record our counts separately from storing the counts indexed by type
      recordCounts(device, session);
    }
    return true;
  }
  
  private boolean recordCounts(MonitorDevice device, SnmpSession session)
  {
    int c = 0;
    try
    {
      final uk.co.westhawk.snmp.c.n tableOid = new uk.co.westhawk.snmp.c.n(this.descriptionOid);      
      uk.co.westhawk.snmp.c.n currentOid;
      // The walk starts at the table base and each step requests from the entry just returned, for
      // at most 999 entries.
      W gotVar = session.get(tableOid);
      
      if ((gotVar != null) && gotVar.a().a(tableOid))
      {        
        // The timestamp is taken once before the walk, so every count saved in this pass shares
        // it.
        final String timeStamp = LicenceManager.currentTimestamp();      
        
        do
        {
          ++c;
          currentOid = gotVar.a();
          // An entry whose a() is not 16, or whose b(15) exceeds 1000000, ends the walk with
          // false. Counts already saved stay in place.
          if(currentOid.a() != 16)
          {
            return false;
          }
          else if(currentOid.b( 15 ) > 1000000)
          {
            return false;
          }
          else if(currentOid.b( 14 ) == 0x14)
          {
            // Only entries with b(14) equal to 0x14 are saved; others are stepped over. For
            // example, b(13) = 3 and b(15) = 7 give countType 3007.
            final long countType = 1000 * currentOid.b(13) + currentOid.b( 15 ); // type x 1000 + index
            final int typeDescriptionVal = MonitorUtils.getIntValue(gotVar);
            saveAllCount(device.internalId, timeStamp, typeDescriptionVal, countType, DbConnections.getStatement());
          }
          gotVar = session.get(currentOid);
        } while((c < 999) && (gotVar != null) && gotVar.a().a(tableOid));
      }
    }
    catch(Exception e)
    {
      // Any exception ends the walk and is logged.
      LogUtil.logError(e);
      return false;
    }
    
    return true;
  }
  
  private boolean replaceCounts(MonitorDevice device, SnmpSession session)
  {
    int c = 0;
    try
    {
      // The old rows are deleted before the SNMP walk, so a walk that fails or stops early leaves
      // only the rows inserted up to that point.
      DbConnections.getStatement().executeUpdate( "DELETE FROM all_count_ids WHERE internal_id=" + device.internalId );      

      final uk.co.westhawk.snmp.c.n tableOid = new uk.co.westhawk.snmp.c.n(this.countTypeOid);      
      uk.co.westhawk.snmp.c.n currentOid;
      W gotVar = session.get(tableOid);
      
      if ((gotVar != null) && gotVar.a().a(tableOid))
      {
        do
        {
          ++c;
          currentOid = gotVar.a();
          if(currentOid.a() != 16)
          {
            return false;
          }
          else if(currentOid.b( 15 ) > 1000000)
          {
            return false;
          }
          else if(currentOid.b( 14 ) == 0x14)
          {
            // Null descriptions and entries whose countType is not positive are not inserted.
            final long countType = 1000 * currentOid.b(13) + currentOid.b( 15 ); // type x 1000 + index
            final String typeDescription = MonitorUtils.snmpOctetToString(gotVar);
            if(typeDescription != null)
            {
              if(countType > 0)
              {
                // A prepared statement is created and closed for each row, on the connection
                // behind DbConnections.getStatement().
                try(PreparedStatement insert = DbConnections.getStatement().getConnection().prepareStatement(
                      "INSERT INTO all_count_ids(internal_id,count_type,description)VALUES(?,?,?)"))
                {
                  insert.setInt(1, device.internalId);
                  insert.setInt(2, (int)countType);
                  insert.setString(3, typeDescription);
                  insert.executeUpdate();
                }
              }
            }
          }
          
          // The walk advances from every entry, including the ones skipped by the filter.
          gotVar = session.get(currentOid);
        } while((c < 999) && (gotVar != null) && gotVar.a().a(tableOid));
      }
    }
    catch(Exception e)
    {
      LogUtil.logError(e);
      return false;
    }
    
    return true;
  }
}
