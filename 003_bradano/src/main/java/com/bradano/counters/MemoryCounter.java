/*
 * Walks one SNMP counter table under a fixed prefix and stores each positive value as a device
 * count through saveCount. The code at position 11 of each reply picks the count type. Codes 3 to
 * 6 are also summed into two totals that are saved after the walk. The count map loaded first is
 * shared by every save and cleared when collection ends.
 */
package com.bradano.counters;

import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;

public class MemoryCounter extends BaseCounter {

private static final long []vendorOid = {1,3,6,1,4,1,38191,2,1,1,2};
private static final Logger log = LoggerFactory.getLogger(MemoryCounter.class);

public MemoryCounter(LicenceManager lm)
{
  super(lm);
}

@Override
public final boolean collectDefaultCounts(MonitorDevice dev,Statement st,SnmpSession sess)
{
  // pduCount counts every request, the first one included, and caps the walk at 15 requests.
  int pduCount=0,memCounter=0,memBytes=0;
  HashMap<Integer,Integer> cmap=loadCountsByType(dev,st);
  
  uk.co.westhawk.snmp.c.n baseReq=new uk.co.westhawk.snmp.c.n(vendorOid);
  try
  {
    W resp=sess.get(baseReq);
    pduCount++;

    if (resp!=null)
    {
      if (resp.a().a(baseReq))
      {
        //11 is the length of vendorOid, so the next element is the table code
        while ((resp!=null)&&(resp.a().a()>11))
        {
          long tblCode=resp.a().b(11);
          int count=readVarbindInt(resp);
          // Zero or negative readings are not saved, but the walk still moves on to the next row.
          if ((tblCode>0)&&(count>0))
          {
            switch ((int)tblCode)
            {
              case 1:
                saveCount(dev.internalId,111,count,cmap,st,"MEMM");
              break;
                
              case 2:
                saveCount(dev.internalId,110,count,cmap,st,"MEMM");
              break;
                
              case 3:
                // Codes 3 and 4 are stored on their own and also summed; for example, readings of
                // 40 and 60 give a memBytes total of 100, which is saved as type 10200 after the
                // loop.
                memBytes+=count;
                saveCount(dev.internalId,CounterTables.toThousands(210)+250,count,cmap,st,"MEMT");
              break;
               
              case 4:
                memBytes+=count;
                saveCount(dev.internalId,CounterTables.toThousands(200)+250,count,cmap,st,"MEMT");
              break;
               
              case 5:
                memCounter+=count;
                saveCount(dev.internalId,CounterTables.toThousands(280)+250,count,cmap,st,"MEMT");
              break;
               
              case 6:
                memCounter+=count;
                saveCount(dev.internalId,CounterTables.toThousands(260)+250,count,cmap,st,"MEMT");
              break;
                
              case 7:
                saveCount(dev.internalId,66,count,cmap,st,"MEMM");
              break;
                               
              case 8:
                saveCount(dev.internalId,68,count,cmap,st,"MEMM");
              break;
                
              case 9:
                saveCount(dev.internalId,101,count,cmap,st,"MEMM");
              break;
                
              case 10:
                saveCount(dev.internalId,72,count,cmap,st,"MEMM");
              break;               
              
              default:
              break;               
            }
          }
          resp=sess.get(resp.a());
          pduCount++;
          // Stops after code 10, the last mapped code, once 15 requests have been sent, when no
          // reply comes back, or when the reply no longer matches the table prefix.
          if ((tblCode>=10)||(pduCount>=15)||(resp==null)||(!resp.a().a(baseReq)))
          {
            break;
          } 
        }
        if (memBytes>0)
        {
          saveCount(dev.internalId,10200,memBytes,cmap,st,"MEMB"); 
        }
        if (memCounter>0)
        {
          saveCount(dev.internalId,30200,memCounter,cmap,st,"MEMB"); 
        }        
        return(true);
      }      
    }      
  } 
  catch (Exception ce)
  {
    log.error("getCounts for "+dev.internalId,ce);
  }  
  finally
  {
    cmap.clear();
  }
      
  return(true);
}

}
