/*
 * Works out, per device, which set of SNMP counters a printer offers, and writes counts for it.
 * The constructor fills a shared size-name map once and reloads the model saved in oki_xlat. It
 * probes the device through mineCountModel only when nothing usable is saved, and then loads the
 * count types already stored in current_counts. sendCount then inserts the first value of each
 * count type and updates later ones, while sizeCodeFor turns a device size index into a size code.
 * Instances order by device id.
 */
package com.bradano.counters;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.MonitorUtils;
import com.bradano.core.Alert;
import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;

class OkiCounter implements Comparable 
{

private static uk.co.westhawk.snmp.c.n sizeNameOid=
  new uk.co.westhawk.snmp.c.n(new long[] {1,3,6,1,4,1,2001,1,1,1,1,11,1,10,150,1,2});

static final uk.co.westhawk.snmp.c.n countTypeOid=
  new uk.co.westhawk.snmp.c.n(new long[] {1,3,6,1,4,1,2001,1,1,1,1,11,1,10,150,1,3});

static final uk.co.westhawk.snmp.c.n sizeXlatOid=
new uk.co.westhawk.snmp.c.n(new long[] {1,3,6,1,4,1,2001,1,1,1,1,11,1,10,150,1,4});
      
/**
 * Position of the size index in replies from the three 150-table columns, which all have the same
 * 17 arcs.
 */
static final int baseOidLength=sizeNameOid.a();

static final uk.co.westhawk.snmp.c.n totalsBaseOid=
  new uk.co.westhawk.snmp.c.n(new long[] {1,3,6,1,4,1,2001,1,1,1,1,11,1,10,170,1});

static final uk.co.westhawk.snmp.c.n impressionCountOid=
   new uk.co.westhawk.snmp.c.n(new long[] {1,3,6,1,4,1,2001,1,1,1,1,11,1,10,170,1,2});

static final uk.co.westhawk.snmp.c.n colorCountOid=
   new uk.co.westhawk.snmp.c.n(new long[] {1,3,6,1,4,1,2001,1,1,1,1,11,1,10,170,1,3});

static final uk.co.westhawk.snmp.c.n printCountOid=
   new uk.co.westhawk.snmp.c.n(new long[] {1,3,6,1,4,1,2001,1,1,1,1,11,1,10,170,1,4});

static final uk.co.westhawk.snmp.c.n scanCountOid=
  new uk.co.westhawk.snmp.c.n(new long[] {1,3,6,1,4,1,2001,1,1,1,1,11,1,10,170,1,5});

static final uk.co.westhawk.snmp.c.n extraCountsBaseOid=
  new uk.co.westhawk.snmp.c.n(new long[] {1,3,6,1,4,1,2001,1,1,1,1,11,1,10});

static final uk.co.westhawk.snmp.c.n basicTotalsOidA=
  new uk.co.westhawk.snmp.c.n(new long[] {1,3,6,1,4,1,2001,1,1,1,1,11,1,10,130});

static final uk.co.westhawk.snmp.c.n basicTotalsOidB=
  new uk.co.westhawk.snmp.c.n(new long[] {1,3,6,1,4,1,2001,1,1,1,1,11,1,10,140});

/**
 * Stays NONE when neither oki_xlat nor any probe yields a model.
 */
private CountModel countModel=CountModel.NONE;

/**
 * Static and shared by every instance; keys are upper-case names, matched against trimmed,
 * upper-cased names read from the device.
 */
private static final HashMap<String,Integer>sizeNameToCode=new HashMap<String,Integer>();

/**
 * Maps a device size index to a size code, filled from a saved "OKIB_" string or during the name
 * walk in mineCountModel.
 */
private HashMap<Integer,Integer>detailSizeMap=new HashMap<Integer,Integer>();

/**
 * Count types already stored for this device; sendCount adds each new type, so the next value for
 * it becomes an update.
 */
private HashSet<Integer> countTypesSeen=new HashSet<Integer>();

private int internalId=0;

/**
 * Paired by position with sizeCodes; both arrays have 41 entries. The fill loop indexes both by
 * sizeCount, so a shorter sizeNames would throw. The three 8K names share code 19.
 */
private static final String[] sizeNames={
      "A3NOBI",
      "A3WIDE",
      "A3",
      "A4",
      "A5",
      "A6",
      "B4",
      "B5",
      "LEGAL",
      "LEGAL135",
      "LEGAL13",
      "TABLOIDEXTRA",
      "TABLOID",
      "LETTER",
      "EXECUTIVE",
      "CUSTOM",
      "COM9",
      "COM10",
      "MONARCH",
      "DL",
      "C5",
      "C4",
      "JPOST",
      "JPOSTD",
      "ENVELOPE1",
      "ENVELOPE2",
      "ENVELOPE3",
      "ENVELOPE4",
      "ENVELOPE5",
      "ENVELOPE6",
      "ENVELOPE7",
      "ENVELOPE8",
      "ENVELOPECUSTOM",
      "INDEXCARD",
      "CONTINUOUSFORM",
      "CUSTOM210",
      "CUSTOM900",
      "8K(260X368MM)",
      "8K(270X390MM)",
      "8K(273X394MM)",
      "TOTAL"
};

//size codes, in the same order as sizeNames
private static final int[] sizeCodes={
      122,
      128,
      27,
      26,
      25,
      24,
      127,
      100,
      3,
      123,
      124,
      130,
      129,
      2,
      1,
      101,
      131,
      132,
      80,
      90,
      91,
      161,
      22,
      23,
      171,
      172,
      173,
      174,
      175,
      176,
      177,
      178,
      179,
      180,
      181,
      182,
      183,
      19,
      19,
      19,
      0
      
};

private static final int sizeCount=sizeCodes.length;

/**
 * Set after the first construction fills sizeNameToCode, so later instances skip the fill.
 */
private static boolean initialized=false;

private static final Logger log = LoggerFactory.getLogger(OkiCounter.class);

OkiCounter(int devID,Statement st,SnmpSession sess)
{
  internalId=devID;
  if (!initialized)
  {
    for (int si=0;si<sizeCount;si++)
    {
      sizeNameToCode.put(sizeNames[si],sizeCodes[si]);
    }
    initialized=true;
  }
  
  // A saved model skips probing; only a NONE result sends requests to the device.
  countModel=loadSizeTranslation(st);
  if (countModel==CountModel.NONE)
  {
    countModel=this.mineCountModel(st,sess);
    if (MonitorUtils.debugLevel>1)
    {
      log.info("minePrinter for OKI device {} returned count model {}",internalId,countModel);
    }
  }
  // Runs after the model is settled. If the query fails, the set keeps whatever was read so far,
  // and sendCount then inserts any type it has not seen.
  this.readCountTypes(st);
}

final CountModel getCountModel()
{
  return(countModel);
}

private boolean readCountTypes(Statement st)
{
  try
  {
    ResultSet rs=st.executeQuery("SELECT count_type FROM current_counts WHERE internal_id="+internalId);
    while (rs.next())
    {
      countTypesSeen.add(rs.getInt(1));
    }
    return(true);
  }
  catch (Exception e)
  {
    log.error("Error reading previous count types for OKI device "+internalId,e);
    return(false);
  }
}

/**
 * "OKIBI" gives impression totals, "OKIBB" basic totals, and "OKIB_" followed by index:code pairs
 * gives detail totals. For example, "OKIB_3:26|5:2|" splits into "3:26" and "5:2", puts 3→26 and
 * 5→2 in the map and returns DETAIL_TOTALS. Pieces that do not split into two parts are skipped. A
 * non-numeric piece throws and is logged; earlier pairs stay in the map while NONE is returned.
 */
private CountModel loadSizeTranslation(Statement st)
{
  try
  {
    ResultSet rs=st.executeQuery("SELECT size_xlat FROM oki_xlat WHERE internal_id="+internalId);
    if (rs.next())
    {
      String xlatVal=rs.getString(1);
      if ("OKIBI".equals(xlatVal))
      {
        return(CountModel.IMPRESSION_TOTALS);
      }
      if ("OKIBB".equals(xlatVal))
      {
        return(CountModel.BASIC_TOTALS);
      }      
      if ((xlatVal!=null)&&(xlatVal.startsWith("OKIB_")))
      {
        try
        {
          xlatVal=xlatVal.substring(5);
          String[] xlatSpl=xlatVal.split("[|]");
          for (String pairVal:xlatSpl)
          {
            String[] pairSpl=pairVal.split("[:]");
            if (pairSpl.length==2)
            {
              detailSizeMap.put(Integer.parseInt(pairSpl[0]), Integer.parseInt(pairSpl[1]));
            }
          }
          if (!detailSizeMap.isEmpty())
          {
            return(CountModel.DETAIL_TOTALS);
          }
        }
        catch (Exception e)
        {
          log.error("Error decoding size mappings from oki_xlat for device "+internalId+" with value "+xlatVal,e);
        }
      }
    }
  }
  catch (Exception e)
  {
    log.error("Error reading oki_xlat for OKI device "+internalId,e);
  }
  return(CountModel.NONE);
}

/**
 * The first value of a type inserts a row and later values update it, which relies on
 * countTypesSeen having been loaded by the constructor.
 */
final void sendCount(BaseCounter bc,Statement st,int ctype,int count,String baseOid)
{
  if (!countTypesSeen.contains(ctype))
  {
    countTypesSeen.add(ctype);
    BaseCounter.insertCount(internalId,ctype,count,st,baseOid);
  }
  else
  {
    BaseCounter.updateCount(internalId,ctype,count,st,baseOid);    
  }  
}

/**
 * The long index is cast to int before lookup; with 3→26 in the map, index 3 gives 26, and an
 * index with no entry gives 200.
 */
final int sizeCodeFor(long ename)
{
  int iname=(int)ename;
  if (detailSizeMap.containsKey(iname))
  {
    return(detailSizeMap.get(iname));
  }
  return(200);
}

/**
 * Tries three probes in order: detail size counts, then four impression totals, then two basic
 * totals. The first probe giving a positive sum is saved to oki_xlat and returned. Each probe has
 * its own catch, so a failure moves on to the next.
 */
private CountModel mineCountModel(Statement st,SnmpSession sess)
{
  try
  {
    try
    {
      StringBuilder xlatBuf=new StringBuilder("OKIB_");
      int pdus=0;
      long nmInd=0;
      boolean known=false;
      W resp=sess.get(sizeNameOid);
      if (resp!=null)
      {
        if (resp.a().a(sizeNameOid))
        {
          // The walk stops once a row with index 100 or more has been handled, after 100 passes,
          // or when a reply leaves the size-name column.
          do
          {
            nmInd=resp.a().b(baseOidLength);
            if (nmInd>0)
            {
              // Names are upper-cased and trimmed before lookup, so " a4" matches A4 and maps to
              // code 26.
              String name=Alert.macFromSnmpValue(resp);
              name=name.toUpperCase().trim();
              if (sizeNameToCode.containsKey(name))
              {
                known=true;
                detailSizeMap.put((int)nmInd,sizeNameToCode.get(name));
                // Builds the same "index:code|" form that loadSizeTranslation parses; for example,
                // index 3 named A4 adds "3:26|".
                xlatBuf.append(nmInd).append(":")
                  .append(sizeNameToCode.get(name)).append("|");
              }
            }
            resp=sess.get(resp.a());
          }
          while ((nmInd<100)&&(++pdus<100)&&(resp!=null)&&(resp.a().a(sizeNameOid)));
        
          // The detail model is checked only when at least one device size name matched a known
          // name.
          if (known)
          {
            //do we have good size-specific counts?

            int cTotal=0;
            // cTotal sums positive counts from the count-type and size-translation columns. A zero
            // total rejects the detail model even though detailSizeMap was already filled.
            int pdus0=0;
            resp=sess.get(countTypeOid);
            if (resp!=null)
            {
              if (resp.a().a(countTypeOid))
              {
                while ((resp!=null)&&(resp.a().a()>=baseOidLength+1))
                {
                  long rCode=resp.a().b(baseOidLength);
                  int count=BaseCounter.readVarbindInt(resp);
                  if (count>0)
                  {
                    cTotal+=count;
                  }
                  resp=sess.get(resp.a());
                  // Carries on while the index read is under 100, for up to 100 rows, and while
                  // the reply stays in the same column; the size-translation walk below uses the
                  // same rule.
                  if ((rCode<100)&&(++pdus0<100)&&(resp!=null)&&(resp.a().a(countTypeOid)))
                  {
                    continue;
                  }
                  break;
                }                
              }
            }
            int pdus1=0;
            resp=sess.get(sizeXlatOid);
            if (resp!=null)
            {
              if (resp.a().a(sizeXlatOid))
              {
                while ((resp!=null)&&(resp.a().a()>=baseOidLength+1))
                {
                  long rCode=resp.a().b(baseOidLength);
                  int count=BaseCounter.readVarbindInt(resp);
                  if (count>0)
                  {
                    cTotal+=count;
                  }
                  resp=sess.get(resp.a());
                  if ((rCode<100)&&(++pdus1<100)&&(resp!=null)&&(resp.a().a(sizeXlatOid)))
                  {
                    continue;
                  }
                  break;
                }
              }
            }
            if (cTotal>0)
            {
              //if we get here, the detail code mappings will work
              saveSizeTranslation(st,this.internalId,xlatBuf.toString());
              return(CountModel.DETAIL_TOTALS);
            }            
          }         
        } 
      }
    }
    catch (Exception e)
    {
      log.error("minePrinter for {}",internalId,e);
    }    
    
    try
    {
      //next try the total OIDs
      int impressions=0;
      int count=0;    
      // Each of the four 170-table columns adds its value only when the reply matches that column
      // and passes the further check on it; a positive sum saves "OKIBI".
      W resp=sess.get(impressionCountOid);
      if (resp!=null)
      {
        if ((resp.a().a(impressionCountOid))&&(resp.a().i()==1))
        {
          count=BaseCounter.readVarbindInt(resp);
          if (count>0)
          {
            impressions+=count;
          }
        }
      }
      resp=sess.get(colorCountOid);
      if (resp!=null)
      {
        if ((resp.a().a(colorCountOid))&&(resp.a().i()==1))
        {
          count=BaseCounter.readVarbindInt(resp);
          if (count>0)
          {
            impressions+=count;
          }
        } 
      }
      resp=sess.get(printCountOid);
      if (resp!=null)
      {
        if ((resp.a().a(printCountOid))&&(resp.a().i()==1))
        {
          count=BaseCounter.readVarbindInt(resp);
          if (count>0)
          {
            impressions+=count;
          }
        } 
      } 
      resp=sess.get(scanCountOid);
      if (resp!=null)
      {
        if ((resp.a().a(scanCountOid))&&(resp.a().i()==1))
        {
          count=BaseCounter.readVarbindInt(resp);
          if (count>0)
          {
            impressions+=count;
          }
        } 
      } 
      if (impressions>0)
      {
        saveSizeTranslation(st,this.internalId,"OKIBI");
        return(CountModel.IMPRESSION_TOTALS);
      }
    }
    catch (Exception e)
    {
      log.error("minePrinter for {}",internalId,e);
    }
    
    try
    {
      //finally try the two basic totals OIDs
      int impressions=0;
      int count=0;    
      W resp=sess.get(basicTotalsOidA);
      if (resp!=null&&resp.a().a(basicTotalsOidA))
      {
        count=BaseCounter.readVarbindInt(resp);
        if (count>0)
        {
          impressions+=count;
        }
      }
      
      resp=sess.get(basicTotalsOidB);
      if (resp!=null&&resp.a().a(basicTotalsOidB))
      {
        count=BaseCounter.readVarbindInt(resp);
        if (count>0)
        {
          impressions+=count;
        }
      }      
      if (impressions>0)
      {
        saveSizeTranslation(st,this.internalId,"OKIBB");
        return(CountModel.BASIC_TOTALS);
      }      
    }
    catch (Exception e)
    {
      log.error("minePrinter for {}",internalId,e);
    }    
  }
  catch (Exception e)
  {
    log.error("minePrinter for {}",internalId,e);
  }  
  // Nothing is saved on this path, so the next construction probes the device again.
  return(CountModel.NONE);
}

/**
 * Deletes before inserting, so at most one oki_xlat row per device remains. A failure is only
 * logged, and the caller still returns its model.
 */
private static void saveSizeTranslation(Statement st,int devID,String xlat)
{
  try
  {
    st.executeUpdate("DELETE FROM oki_xlat WHERE internal_id ="+devID);
    st.executeUpdate("INSERT INTO oki_xlat(internal_id,size_xlat)VALUES("+devID+",'"+xlat+"')");
  }
  catch (Exception e)
  {
    log.error("Error updating oki_xlat for {}",devID,e);
  }
}

/**
 * Orders by the difference of internalId, so device 12 compared with device 5 gives 7. Anything
 * that is not an OkiCounter gives -1.
 */
@Override
public int compareTo(Object o)
{
  try
  {
    if (!(o instanceof OkiCounter))
    {
      return(-1);
    }
    OkiCounter oc1=(OkiCounter)o;
    return(this.internalId-oc1.internalId);
  }
  catch (Exception e)
  {
    return(-1);
  }
}

}
