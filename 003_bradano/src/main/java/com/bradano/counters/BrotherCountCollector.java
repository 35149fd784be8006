/*
 * Reads page and scan counts from a device over SNMP and saves the positive ones through
 * saveCount. It first fetches one value at totalCountsOid and parses it as a run of
 * type-length-value records into a TmcCounts, which yields the mono and colour entries. It then
 * walks the paired scan type and scan count columns and sums the scans. Both results go into
 * countMap, keyed by count code, and are written against the counts loaded before any SNMP read;
 * an exception stops collection, is logged, and the method still returns true.
 */
package com.bradano.counters;

import java.nio.ByteBuffer;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;

import uk.co.westhawk.snmp.c.W;

/**
 * Brother count support.<br/>
 *
 */
public class BrotherCountCollector extends BaseCounter
{
  /**
   * scanTypeOid and scanCountOid are always requested together, so each scan type lines up with
   * the count in the same row.
   */
  private final uk.co.westhawk.snmp.c.n totalCountsOid;
  private final uk.co.westhawk.snmp.c.n scanTypeOid;
  private final uk.co.westhawk.snmp.c.n scanCountOid;

  private static final Logger log = LoggerFactory.getLogger(BrotherCountCollector.class);

  /**
   * Constructor.<br/>
   * @param licenceManager Type Licence manager.
   */
  public BrotherCountCollector(LicenceManager licenceManager)
  {
    super(licenceManager);
    this.totalCountsOid = new uk.co.westhawk.snmp.c.n( new long[] { 1, 3, 6, 1, 4, 1, 2435, 2, 3, 9, 4, 2, 1, 5, 5, 10 } );
    this.scanTypeOid = new uk.co.westhawk.snmp.c.n( new long[] { 1, 3, 6, 1, 4, 1, 2435, 2, 3, 9, 4, 2, 1, 5, 5, 0x36, 2, 2, 1, 2 } );
    this.scanCountOid = new uk.co.westhawk.snmp.c.n( new long[] { 1, 3, 6, 1, 4, 1, 2435, 2, 3, 9, 4, 2, 1, 5, 5, 0x36, 2, 2, 1, 3 } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean collectDefaultCounts(MonitorDevice device, Statement statement, SnmpSession session)
  {
    // Loaded before any SNMP read and handed to every saveCount call; it is cleared before the
    // method returns.
    final HashMap oldCounts = this.loadCountsByType(device, statement);
    final HashMap countMap = new HashMap();
    try
    {
      W response = session.getValueChecked(this.totalCountsOid, false, false);

      if ((response != null) && response.a().a( this.totalCountsOid ))
      {
        if(response.b() instanceof uk.co.westhawk.snmp.c.o)
        {
          final uk.co.westhawk.snmp.c.o octRspString = (uk.co.westhawk.snmp.c.o)response.b();
          final byte[] responseBuf = octRspString.a();
          
          // Replies of three bytes or fewer add nothing to countMap, and the scan walk below still
          // runs.
          if(responseBuf.length > 3)
          {
            final ByteBuffer rspBuf = ByteBuffer.wrap(responseBuf);
            final TmcCounts totalCounts = new TmcCounts();
              
            // Each record is a type byte, a model byte and a length byte, then the value. For
            // example, bytes 00 01 04 00 00 01 00 give type 0, model 1, length 4 and the
            // big-endian int 256, stored as the total. The guard of more than two remaining bytes
            // keeps the three header reads inside the buffer.
            while (rspBuf.remaining() > 2)
            {
              final byte valueType = rspBuf.get();
              final byte tlvModel = rspBuf.get();

              if(tlvModel != 1)
              {
              // Enterprise-specific Type-Length-Value 
                break;
              }
              final byte valueLength = rspBuf.get();
                
              // Only four-byte values are read as counts. Any other length, or a four-byte record
              // cut short, goes to the skip branch.
              if(valueLength == 4 && rspBuf.remaining() >= 4)
              {
                final int valueCnt = rspBuf.getInt();
      
                switch(valueType)
                {
                  case 0:
                    log.trace("encoded totals: total = {}", valueCnt);
                    totalCounts.setTotal( valueCnt );
                    break;
                  case 1:
                    log.trace("encoded totals: mono = {}", valueCnt);
                    totalCounts.setMono( valueCnt );
                    break;
                  case 2:
                    log.trace("encoded totals: colour = {}", valueCnt);
                    totalCounts.setColour( valueCnt );
                    break;
                  default:
                    log.trace("encoded totals: {} = {}", String.format("0x%02X", (int)valueType), valueCnt);
                    break;
                }
              }
              else
              {
                // A value longer than what is left ends parsing instead of moving the position
                // past the limit.
                if(rspBuf.remaining() < valueLength)
                {
                  break;
                }
                rspBuf.position(rspBuf.position() + valueLength);
              }
            }
              
            // Mono is always put, even when getMonoCount yields -1, because the count > 0 filter
            // before saving drops it. For example, total 256 and colour 56 with no mono record
            // give a mono count of 200.
            countMap.put(10200, totalCounts.getMonoCount()); 
            final int colourCount = totalCounts.getColourCount(); 
            if(colourCount > 0)
            {
              countMap.put(30200, colourCount);
            }
          }
        }
      }

      int totalScans = 0;
      int c = 0;
      // The body runs at most three times, so at most three rows are summed. The walk also stops
      // as soon as either reply fails its check against its starting column.
      W[] scanResponses = session.getNextValues( new uk.co.westhawk.snmp.c.n[]{ this.scanTypeOid, this.scanCountOid } );

      if ((scanResponses != null) && (scanResponses.length == 2) &&
          scanResponses[0].a().a( this.scanTypeOid ) &&
          scanResponses[1].a().a( this.scanCountOid ))
      {
        do
        {
          // Types 1, 2 and 3 add to totalScans; any other type is read but ignored.
          final int scanType = readVarbindInt(scanResponses[0]);
          final int scanCount = readVarbindInt(scanResponses[1]);
          final int tmpTotalScans;
          switch(scanType)
          {
            case 1: // simplex ADF
              tmpTotalScans = scanCount;
              log.trace("adf simplex scans = {}", tmpTotalScans);
              totalScans += tmpTotalScans;
              break;
            case 2: // flatbed
              tmpTotalScans = scanCount;
              log.trace("flatbed scans = {}", tmpTotalScans);
              totalScans += tmpTotalScans;
              break;
            case 3: // duplex ADF
              tmpTotalScans = scanCount;
              log.trace("adf duplex scans = {}", tmpTotalScans);
              totalScans += tmpTotalScans;
              break;
            default:
              break;
          }
          // The next pair is requested from the replies just returned, so both columns step
          // forward together.
          scanResponses = session.getNextValues( new uk.co.westhawk.snmp.c.n[]{ scanResponses[0].a(), scanResponses[1].a() } );
          ++c;
        } while((c < 3) && (scanResponses != null) && (scanResponses.length == 2) && 
                scanResponses[0].a().a( this.scanTypeOid ) && scanResponses[1].a().a( this.scanCountOid ));
      }

      if(totalScans > 0)
      {
        countMap.put(100200, totalScans);
      }

      if(MonitorUtils.debugLevel > 2)
      {
        log.info("For Brother ID {} countMap={}", device.internalId, countMap);
      }
      // Each entry with a positive count is saved with type tag BRO3; zero or negative counts
      // never reach saveCount.
      final Set<Map.Entry> cmSet = countMap.entrySet();
      for(Map.Entry pair : cmSet)
      {
        final int code = (Integer)pair.getKey();
        final int count = (Integer)pair.getValue();

        if(count > 0)
        {
          this.saveCount(device.internalId, code, count, oldCounts, statement, "BRO3");
        }
      }
    }
    catch(Exception e)
    {
      log.error("getCounts for " + device.internalId, e);
    }

    // Returns true whether or not any count was read or an exception was logged.
    countMap.clear();
    oldCounts.clear();
    return true;
  }
}
