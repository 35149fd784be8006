/*
 * Walks one SNMP counter table, maps each row's index to a count code, and saves the results
 * through saveCount together with previously loaded counts. Rows fall into three groups. Codes in
 * prts take priority over those in nodes, which are saved only when prts is empty, while others
 * are always saved. Returns true only when at least one count was saved.
 */
package com.bradano.counters;

import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public class SnmpLifetimeCounter extends BaseCounter {

   /**
    * Starting point of the walk. Each reply is also checked against an n built from this array for
    * the walk to continue.
    */
   private final long[] lifetimeOid = new long[] { 1,3,6,1,4,1,258,402,1,4,2,1,7 };
   private static final Logger log = LoggerFactory.getLogger(SnmpLifetimeCounter.class);

   public SnmpLifetimeCounter(LicenceManager lm) {
      super(lm);
   }

   @Override
   public final boolean collectDefaultCounts(MonitorDevice device, Statement statement, SnmpSession session) {
      int count = 0;
      boolean countFound = false;
      HashMap nodes = new HashMap();
      HashMap prts = new HashMap();
      HashMap others = new HashMap();
      HashMap prevCounts;
      // Loaded before the walk, passed to every saveCount call, and cleared before returning.
      prevCounts = loadCountsByType(device, statement);

      W vb = null;
      n oid = new n(lifetimeOid);
      try {
         vb = session.get(new n(lifetimeOid));
         count++;
         if (vb != null) if (vb.a().a(oid)) {
            long ret;
            do {
               // When vb.a().i() gives 0, element 13 of the array from vb.a().j() is used as the
               // index instead, provided that array has at least 15 elements.
               if ((ret = vb.a().i()) == 0) {
                  // On 0, use suboid 13 of the full OID when it is long enough
                  long[] oids;
                  if ((oids = vb.a().j()).length >= 15) ret = oids[13];
               }
               int value = readVarbindInt(vb);
               // Rows with a non-positive index or value are skipped. Indexes without a case (3,
               // 4, 8 to 12 and 25) are read but ignored.
               if ((ret > 0) && (value > 0)) {
                  CountEntry ce = new CountEntry();
                  ce.value = value;
                  switch ((int)ret) {
                     case 1: ce.code = 10200;   nodes.put(ce.code, ce); break;
                     case 2: ce.code = 30200;   nodes.put(ce.code, ce); break;
                     case 5: ce.code = 2015200; nodes.put(ce.code, ce); break;
                     case 6: ce.code = 2035200; nodes.put(ce.code, ce); break;
                     case 7: ce.code = 100200;    others.put(ce.code, ce); break;
                     case 13: ce.code = 0x48;     others.put(ce.code, ce); break;
                     case 14: ce.code = 0x42;     others.put(ce.code, ce); break;
                     case 15: ce.code = 0x10a;    others.put(ce.code, ce); break;
                     case 16: ce.code = 0x43;     others.put(ce.code, ce); break;
                     case 17: ce.code = 0x10b;    others.put(ce.code, ce); break;
                     case 18: ce.code = 2010200;    prts.put(ce.code, ce); break;
                     // Index 19 stores one value under two codes. For example, 19 with 500 gives
                     // 2015200=500 and 2035200=500, and a later index 20 with 300 overwrites
                     // 2035200 with 300.
                     case 19: ce.code = 2015200;    prts.put(ce.code, ce); ce = new CountEntry(); ce.value = value; ce.code = 2035200; prts.put(ce.code, ce); break;
                     case 20: ce.code = 2035200;    prts.put(ce.code, ce); break;
                     case 21: ce.code = 2030200;    prts.put(ce.code, ce); break;
                     case 22: ce.code = 10200;      prts.put(ce.code, ce); break;
                     case 23: ce.code = 30200;      prts.put(ce.code, ce); break;
                     case 24: ce.code = 100026;     others.put(ce.code, ce); break;
                     case 26: ce.code = 0x87;       others.put(ce.code, ce); break;
                  }
               }
               // The walk stops after the index passes 26, after 30 gets counting the first, on a
               // null reply, or when a reply fails the check against oid.
               vb = session.get(vb.a());
               count++;
            } while (ret <= 26 && count < 30 && vb != null && vb.a().a(oid));
            // When any prts entry exists, nodes entries are never saved, even for codes that
            // appear only in nodes.
            if (prts.size() > 0) {
               Iterator iter = prts.keySet().iterator();
               while (iter.hasNext()) {
                  CountEntry ce;
                  if ((ce = (CountEntry)prts.get(iter.next())) != null) {
                     saveCount(device.internalId, ce.code, ce.value, prevCounts, statement, "PANAD");
                     countFound = true;
                  }
               }
            }
            else if (nodes.size() > 0) {
               Iterator iter = nodes.keySet().iterator();
               while (iter.hasNext()) {
                  CountEntry ce;
                  if ((ce = (CountEntry)nodes.get(iter.next())) != null) {
                     saveCount(device.internalId, ce.code, ce.value, prevCounts, statement, "PANAN");
                     countFound = true;
                  }
               }
            }
            if (others.size() > 0) {
                  Iterator iter = others.keySet().iterator();
                  while (iter.hasNext()) {
                     CountEntry ce;
                     if ((ce = (CountEntry)others.get(iter.next())) != null) {
                        saveCount(device.internalId, ce.code, ce.value, prevCounts, statement, "PANAO");
                        countFound = true;
                     }
                  }
               }
         }
      } catch (Exception e) {
         // An exception during the walk skips all saving, so false is returned. An exception
         // during saving keeps true if any earlier save succeeded.
         log.error("getCounts for " + device.internalId, e);
      }
      prevCounts.clear();
      return countFound;
   }

}
