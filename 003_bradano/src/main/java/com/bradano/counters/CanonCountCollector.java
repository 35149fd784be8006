/*
 * Gathers device counters over SNMP into canonCountMap and saves the ones that map to a count
 * code. Two index-based tables are walked first, each entry stored under its index. Only if both
 * leave the map empty is the label and value table walked, where recognised labels become keys
 * through nameToCode. countCodeMap and typeCodeMap use the same numbers as nameToCode for keys, so
 * either source feeds the same lookup when saving. Returns false when nothing was gathered,
 * otherwise true after saving every positive mapped count.
 */
package com.bradano.counters;

import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;

import uk.co.westhawk.snmp.c.W;

/**
 * Canon counts support.<br/>
 * Counts are read from the classic index based counter tables and, when those are empty,
 * from the table of count labels and values, where known labels are mapped to count codes.
 *
 */
public class CanonCountCollector extends BaseCounter
{
  /**
   * Both tables are walked the same way into one map, so an index found in both keeps the value
   * from counterOid, which is read second.
   */
  private static final long[] classicCounterOid = new long[] { 1,3,6,1,4,1,0x642,1,0xb,1,3,1,4 };
  private static final long[] counterOid = new long[] { 1,3,6,1,4,1,0x642,1,0xb,1,4,1,4 };
  private static final int expectedEntryType = 14; // expected OID length of the table entries

  private static final uk.co.westhawk.snmp.c.n newLabelOid = new uk.co.westhawk.snmp.c.n( new long[] { 1,3,6,1,4,1,0x642,1,0xb,2,1,1,2 } );
  private static final uk.co.westhawk.snmp.c.n newValueOid = new uk.co.westhawk.snmp.c.n( new long[] { 1,3,6,1,4,1,0x642,1,0xb,2,1,1,3 } );
  /**
   * Keys are upper-case labels, because each label read from the device is upper-cased with
   * Locale.ROOT before lookup. A label that differs in wording or spacing is not matched.
   */
  private static final HashMap nameToCode;

  /**
   * Codes from countCodeMap are saved with a CANB_ type tag and codes from typeCodeMap with CANM_.
   * A gathered key found in neither map is never saved.
   */
  private static final HashMap countCodeMap;
  private static final HashMap typeCodeMap;

  private static final Logger log = LoggerFactory.getLogger(CanonCountCollector.class);

  static
  {
    nameToCode = new HashMap();
    nameToCode.put("TOTAL (BLACK/LARGE)", 0x70);
    nameToCode.put("TOTAL (BLACK/SMALL)", 0x71);
    nameToCode.put("TOTAL (FULL COLOR + SINGLE COLOR/LARGE)", 0x7a);
    nameToCode.put("TOTAL (FULL COLOR + SINGLE COLOR/SMALL)", 0x7b);
    nameToCode.put("TOTAL 1 (2-SIDED)", 0x72);
    nameToCode.put("COPY (TOTAL 1)", 0xc9);
    nameToCode.put("PRINT (TOTAL 1)", 0x12d);
    nameToCode.put("SCAN (TOTAL 1)", 0x1f5);
    nameToCode.put("RECEIVE PRINT (TOTAL 1)", 0x2bd);

    countCodeMap = new HashMap();
    typeCodeMap = new HashMap();
    countCodeMap.put( 0x71, 10200 );
    countCodeMap.put( 0x70, 10300 );
    countCodeMap.put( 0x7b, 30200 );
    countCodeMap.put( 0x7a, 30300 );
    countCodeMap.put( 0x1f5, 100200 );
    typeCodeMap.put( 0x72, 72 );
    typeCodeMap.put( 0xc9, 121 );
    typeCodeMap.put( 0x12d, 120 );
    typeCodeMap.put( 0x2bd, 135 );
  }

  /**
   * Constructor.<br/>
   * @param licenceManager Type Licence manager.
   */
  public CanonCountCollector(LicenceManager licenceManager)
  {
    super(licenceManager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean collectDefaultCounts(MonitorDevice device, Statement statement, SnmpSession session)
  {
    int c = 0;
    boolean usedNewCounts = false;
    final HashMap canonCountMap = new HashMap();

    uk.co.westhawk.snmp.c.n oid = new uk.co.westhawk.snmp.c.n( classicCounterOid );
    uk.co.westhawk.snmp.c.n nextOid = new uk.co.westhawk.snmp.c.n( oid.j() );

    try
    {
      // An exception here only abandons the first table; the second walk still runs.
      W gotVar = session.get(nextOid);

      if ((gotVar != null) && gotVar.a().a( oid ) &&
          (gotVar.a().a() == expectedEntryType))
      {
        // At most 999 entries are read per table. The walk stops at the first reply that fails the
        // check against the base or whose a() differs from expectedEntryType.
        do
        {
          canonCountMap.put( (int)gotVar.a().i(), this.readVarbindInt(gotVar));  // index instead of count code
          gotVar = session.get(gotVar.a());
        } while((++c < 999) && (gotVar != null) && gotVar.a().a( oid ) &&
                (gotVar.a().a() == expectedEntryType));
      }
    }
    catch(Exception e)
    {
      CanonCountCollector.log.error("getCounts for " + device.internalId, e);
    }

    oid = new uk.co.westhawk.snmp.c.n( counterOid );
    nextOid = new uk.co.westhawk.snmp.c.n( oid.j() );

    // c is reset so each walk gets its own limit. After the last walk it holds that walk's read
    // count, which the debug log reports.
    c = 0;

    try
    {
      W gotVar = session.get(nextOid);

      if ((gotVar != null) && gotVar.a().a( oid ) &&
           (gotVar.a().a() == expectedEntryType))
      {
        do
        {
          canonCountMap.put( (int)gotVar.a().i(), this.readVarbindInt(gotVar));  // index instead of count code
          gotVar = session.get(gotVar.a());
        } while((++c < 999) && (gotVar != null) && gotVar.a().a( oid ) &&
                (gotVar.a().a() == expectedEntryType));
      }
    }
    catch(Exception e)
    {
      CanonCountCollector.log.error("CanonCounter.getCounts (classic) for " + device.internalId, e);
    }

    // The label table is only read when both index tables gave nothing.
    if(canonCountMap.isEmpty())
    {
      // newer devices provide a table of count labels and values
      final uk.co.westhawk.snmp.c.n[] oids = new uk.co.westhawk.snmp.c.n[] { newLabelOid, newValueOid };

      // Each label row must have an a() one greater than newLabelOid's, and each value row one
      // greater than newValueOid's; any other reply ends the walk.
      final int rsIndex = newLabelOid.a();
      final int rspIndex = rsIndex + 1;
      final int rspValIndex = newValueOid.a();
      final int rspValIndexPlus1 = rspValIndex + 1;

      try
      {
        c = 0;
        W[] responses = session.getNextValues(oids);

        // Because c is pre-incremented, at most 499 rows are read.
        while((++c < 500) && (responses != null) && (responses.length == 2) &&
              responses[0].a().a( newLabelOid ) &&
              (responses[0].a().a() == rspIndex) &&
              responses[1].a().a( newValueOid ) &&
              (responses[1].a().a() == rspValIndexPlus1))
        {
          final String label = MonitorUtils.snmpOctetToString(responses[0]);
          final int value = MonitorUtils.getIntValue(responses[1]);

          // Rows with a missing or blank label, or a negative value, are skipped, but the walk
          // still moves on to the next row.
          if((label == null) || label.isBlank() || (value < 0))
          {
              // invalid label and/or value
          }
          else
          {
            final String rawLabel = label.toUpperCase(Locale.ROOT);
            // For example, a label read as Total (Black/Small) becomes TOTAL (BLACK/SMALL) and
            // maps to 0x71 (113). It is later saved under code 10200 with type CANB_X113.
            if(CanonCountCollector.nameToCode.containsKey( rawLabel ))
            {
              canonCountMap.put( CanonCountCollector.nameToCode.get(rawLabel), value ); // count code instead of index
              CanonCountCollector.log.trace( "{} => {} = {}", rawLabel, CanonCountCollector.nameToCode.get(rawLabel), value );
            }
          }
          responses = session.getNextValues(new uk.co.westhawk.snmp.c.n[]{ responses[0].a(), responses[1].a() } );
        }

        // Since the map was empty before this walk, usedNewCounts is true only when this table
        // supplied at least one count.
        usedNewCounts = !canonCountMap.isEmpty();
      }
      catch(Exception e)
      {
        CanonCountCollector.log.error( "CanonCounter.getCounts (new) for " + device.internalId, e );
      }
    }

    // When no table yielded anything, the method returns false before loading old counts or using
    // the statement.
    if(canonCountMap.isEmpty())
    {
      return false;
    }
    if(MonitorUtils.debugLevel > 2)
    {
      CanonCountCollector.log.info("Canon ID {} reads={}, usedNewCounts={}, cm={}",
                                   device.internalId, c, usedNewCounts, new TreeMap(canonCountMap));
    }
    final HashMap oldCounts = this.loadCountsByType(device, statement);
    Set cmSet = CanonCountCollector.countCodeMap.entrySet();
    int count;
    int code;
    String type;

    for(Map.Entry pair : (Set<Map.Entry>)cmSet)
    {
      // Missing keys default to 0 and are skipped, like non-positive values. With the index
      // tables, an entry at index 113 holding 5000 is saved under code 10200 as CANB_113.
      count = (Integer)canonCountMap.getOrDefault( pair.getKey(), 0 );
      if(count <= 0)
      {
        continue;
      }
      code = (Integer)pair.getValue();
      // X prefix helps to identify codes which came from the new table
      type = "CANB_" + (usedNewCounts ? "X" : "") + pair.getKey();
      this.saveCount(device.internalId, code, count, oldCounts, statement, type);
    }
    cmSet = CanonCountCollector.typeCodeMap.entrySet();

    // The two maps' key sets do not overlap, so no gathered value is saved under two codes.
    for(Map.Entry pair : (Set<Map.Entry>)cmSet)
    {
      count = (Integer)canonCountMap.getOrDefault( pair.getKey(), 0 );
      if(count <= 0)
      {
        continue;
      }
      code = (Integer)pair.getValue();
      // X prefix helps to identify codes which came from the new table
      type = "CANM_" + (usedNewCounts ? "X" : "") + pair.getKey();
      this.saveCount(device.internalId, code, count, oldCounts, statement, type);
    }
    oldCounts.clear();
    return true;
  }
}
