/*
 * Collects page, print, scan and billing counts for one device over SNMP and stores them through
 * saveCount. collectDefaultCounts first saves the lifetime page count as type 1. It then walks
 * four tables in turn: copy counters, a status pair, colour billing counters and scan counters.
 * Boolean flags record which counts a table supplied, and a last walk of a numbered count map
 * fills only the counts still missing.
 */
package com.bradano.counters;

import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;
import lombok.SneakyThrows;
import uk.co.westhawk.snmp.c.W;

public class OceCounter extends BaseCounter 
{

private static final Logger log = LoggerFactory.getLogger(OceCounter.class);

private static final uk.co.westhawk.snmp.c.n colorCounterOid=
      new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.1552.21.3.1.1");

private static final uk.co.westhawk.snmp.c.n scanCounterOid=
      new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.1552.21.3.1.3");

private static final uk.co.westhawk.snmp.c.n copyCounterOid=
      new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.1552.21.3.1.1.5");

private static final uk.co.westhawk.snmp.c.n statusOid=
      new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.1552.21.3.1.8");

private static final uk.co.westhawk.snmp.c.n mapOid=
      new uk.co.westhawk.snmp.c.n("1.3.6.1.4.1.1552.21.4.1.4.1.4");

public OceCounter(LicenceManager lMan)
{
  super(lMan);
}

@Override
@SneakyThrows
public final boolean collectDefaultCounts(MonitorDevice dev,Statement st,SnmpSession sess)
{
  int pageCount=MonitorUtils.getLifetimePageCount(dev,sess);
  if (pageCount<0)
  {
    return(false);
  }
  HashMap<Integer,Integer> cmap=loadCountsByType(dev,st);    
  saveCount(dev.internalId,1,pageCount,cmap,st,"OCE");  
  
  // Each flag is set once a table has saved that count, so later tables and the fallback map do
  // not save it a second time.
  boolean fullPrintFound=false;
  boolean reprintFound=false;
  boolean sheetCountFound=false;
  boolean pageBillFound=false;
  
  
  boolean scanCountFound=false;
  
  uk.co.westhawk.snmp.c.n pdt;
  W resp;
  
  int pdus=0;
  int devID=0;
  int typeID=0;
  int count=0;
  
  pdt=new uk.co.westhawk.snmp.c.n(copyCounterOid.j());
  // devID is the position in each reply that holds the counter type.
  devID=pdt.a();
  typeID=0;
  pdt.a("6.0");
  // At most four replies are read, since ++pdus reaches 5 on the fifth test. The typeID test uses
  // the previous row, so a type 8 row is still saved before the loop ends.
  for (resp=sess.get(pdt);(resp!=null)&&(++pdus<5)&&(typeID<8)&&(resp.a().a(copyCounterOid))&&(resp.a().a()>devID);resp=sess.get(resp.a()))
  {
    typeID=(int)resp.a().b(devID);
    count=this.readVarbindInt(resp);
    // continue still runs the for update, so the walk advances.
    if (count<=0)
    {
      continue;
    }
    if (typeID==7)
    {
      fullPrintFound=true;
      saveCount(dev.internalId,500400,count,cmap,st,"OCEW");      
    }
    else if (typeID==8)
    {
      reprintFound=true;
      saveCount(dev.internalId,500410,count,cmap,st,"OCEW");      
    }
  }      
  
  devID=statusOid.a();
  pdus=0;
  typeID=0;
  count=0;
  resp=sess.get(statusOid);
  // At most two replies are read: the row with index 1 supplies the count and the row with index 2
  // its type code. The count must come first, or the type is skipped while count is still 0.
  while ((resp!=null)&&(++pdus<3)&&(resp.a().a(statusOid))&&(resp.a().a()>devID))
  {
    int oid2=(int)resp.a().b(devID);
    if (oid2==1)
    {
      count=readVarbindInt(resp);
    }
    else if ((oid2==2)&&(count>0))
    {
      typeID=readVarbindInt(resp);
      // Type codes 1 to 4 map to sheet count 500402, full print 500400, 500412 and reprint 500410.
      // Types 2 and 4 give way to values already taken from the copy table.
      switch (typeID)
      {
        case 1:
          sheetCountFound=true;
          saveCount(dev.internalId,500402,count,cmap,st,"OCEWT");
        break;
          
        case 2:
          if (!fullPrintFound)
          {
            fullPrintFound=true;
            saveCount(dev.internalId,500400,count,cmap,st,"OCEWT");              
          }
        break;
          
        case 3:
          saveCount(dev.internalId,500412,count,cmap,st,"OCEWT");
        break;
          
        case 4:
          if (!reprintFound)
          {
            reprintFound=true;
            saveCount(dev.internalId,500410,count,cmap,st,"OCEWT");
          }           
        break;
        
        default:
        break;
      }
    }

    resp=sess.get(resp.a());
  }  
  
  //colour code and counter type follow the table OID in the index
  devID=colorCounterOid.a();
  typeID=colorCounterOid.a()+1;
  pdus=0;
  
  resp=sess.get(colorCounterOid);
  while ((resp!=null)&&(++pdus<10)&&(resp.a().a(colorCounterOid))&&(resp.a().a()>typeID))
  {
    int colID=(int)resp.a().b(devID);
    int opID=(int)resp.a().b(typeID);
    count=readVarbindInt(resp);
    if (count>0)
    {
      switch (colID)
      {
        case 1:
        case 2:
          switch (opID)
          {
            case 1:
              // Colour 1 uses the 10000 and 20000 bases and colour 2 the 30000 and 40000 bases.
              // Types 1 and 3 add 200 and types 2 and 4 add 300, so colour 2 type 3 is saved as
              // 40200. At most nine replies are read.
              saveCount(dev.internalId,(((colID==1)?10000:30000)+200),count,cmap,st,"OCEB");
              pageBillFound=true;
            break;
              
            case 2:
              saveCount(dev.internalId,(((colID==1)?10000:30000)+300),count,cmap,st,"OCEB");
              pageBillFound=true;
            break;
              
            case 3:
              saveCount(dev.internalId,(((colID==1)?20000:40000)+200),count,cmap,st,"OCEB");
              pageBillFound=true;
            break;
              
            case 4:
              saveCount(dev.internalId,(((colID==1)?20000:40000)+300),count,cmap,st,"OCEB");
              pageBillFound=true;
            break;
              
            default:
               log.debug("Unknown counter type code {} for Oce ID {} at {}",opID,dev.internalId,resp.toString());
            break;
          } 
        break;
          
        default:  
          log.debug("Unknown counter colour code {} for Oce ID {} at {}",colID,dev.internalId,resp.toString());
        break;
      }
    }
    resp=sess.get(resp.a());
  }
  
  devID=scanCounterOid.a();
  typeID=scanCounterOid.a()+1;
  pdus=0;
  
  resp=sess.get(scanCounterOid);
  while ((resp!=null)&&(++pdus<10)&&(resp.a().a(scanCounterOid))&&(resp.a().a()>typeID))
  {
    int colID=(int)resp.a().b(devID);
    int opID=(int)resp.a().b(typeID);
    count=readVarbindInt(resp);
    if (count>0)
    {
      if ((colID==1)||(colID==2))
      {
        if ((opID==1)||(opID==2))
        {
          // Colour 1 uses base 90000 and colour 2 base 100000, plus 200 for type 1 or 300 for type
          // 2; for example, colour 2 type 1 is saved as 100200.
          saveCount(dev.internalId,(((colID==1)?90000:100000)+((opID==1)?200:300)),count,cmap,st,"OCES");
          scanCountFound=true;
        }
        else
        {
          log.debug("Unknown scan counter type code {} for Oce ID {} at {}",opID,dev.internalId,resp.toString());
        }
      }
      else
      {
        log.debug("Unknown scan counter colour code {} for Oce ID {} at {}",colID,dev.internalId,resp.toString());
      }
    }
    resp=sess.get(resp.a());
  }
  
  //fall back to the count map for anything not found above
  if ((!fullPrintFound)||(!sheetCountFound)||
      (!pageBillFound)||(!scanCountFound))
  {
    // countMap keys each row by its index at devID and keeps only positive values, from at most
    // 998 replies.
    HashMap<Integer,Integer> countMap=new HashMap<Integer,Integer>();
    pdt=new uk.co.westhawk.snmp.c.n(mapOid.j());
    devID=pdt.a();
    pdus=0;
    for (resp=sess.get(pdt);(resp!=null)&&(++pdus<999)&&(resp.a().a(mapOid))&&(resp.a().a()>devID);resp=sess.get(resp.a()))
    {
      int oid2=(int)resp.a().b(devID);
      count=readVarbindInt(resp);
      if (count>0)
      {
        countMap.put(oid2,count);
      }
    }
    // Keys 972 and 971 fill sheet count and full print; reprint has no fallback.
    if ((!sheetCountFound)&&(countMap.containsKey(972)))
    {
      saveCount(dev.internalId,500402,countMap.get(972),cmap,st,"OCEWC");
    }
    if ((!fullPrintFound)&&countMap.containsKey(971))
    {
      saveCount(dev.internalId,500400,countMap.get(971),cmap,st,"OCEWC");
    }
    // The billing fallback also requires that current_counts hold no OCEB row for this device from
    // an earlier run. Keys 112, 113, 122 and 123 map to types 10300, 10200, 30300 and 30200.
    if ((!pageBillFound)&&(!st.executeQuery("SELECT 1 FROM current_counts WHERE internal_id="+dev.internalId
        +" AND base_oid = 'OCEB' FETCH FIRST ROW ONLY").next()))
    {
      if (countMap.containsKey(112))
      {
        saveCount(dev.internalId,10300,countMap.get(112),cmap,st,"OCEC_112");
      }
      if (countMap.containsKey(113))
      {
        saveCount(dev.internalId,10200,countMap.get(113),cmap,st,"OCEC_113");
      }
      if (countMap.containsKey(122))
      {
        saveCount(dev.internalId,30300,countMap.get(122),cmap,st,"OCEC_122");
      }
      if (countMap.containsKey(123))
      {
        saveCount(dev.internalId,30200,countMap.get(123),cmap,st,"OCEC_123");
      }
    }
    // The scan fallback likewise needs no stored OCES row; key 503 maps to 100300 and key 504 to
    // 100200.
    if ((!scanCountFound)&&(!st.executeQuery("SELECT 1 FROM current_counts WHERE internal_id="+dev.internalId
        +" AND base_oid = 'OCES' FETCH FIRST ROW ONLY").next()))
    {
      if (countMap.containsKey(503))
      {
        saveCount(dev.internalId,100300,countMap.get(503),cmap,st,"OCEC_503");
      }
      if (countMap.containsKey(504))
      {
        saveCount(dev.internalId,100200,countMap.get(504),cmap,st,"OCEC_504");
      }      
    }
  }
  return(true);
}


}
