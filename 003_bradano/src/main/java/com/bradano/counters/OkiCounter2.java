/*
 * Collects page counts from OKI devices over SNMP and passes each one to a per-device OkiCounter
 * state object through sendCount. The constructor reads a threshold and makes sure the oki_xlat
 * table exists. collectDefaultCounts first reads the lifetime count. Only if that read succeeds
 * does it read further counts, chosen by the count model the state object reports, and then a
 * fixed block of extra counts. The detailed walks collect their values into a map keyed by biased
 * codes, and that map is sent in one pass at the end. Every count except the lifetime one must be
 * strictly greater than the threshold to be sent.
 */
package com.bradano.counters;

import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public class OkiCounter2 extends BaseCounter {

   /**
    * Static, so each constructor call overwrites the value for every instance. A count must be
    * strictly greater than it, so the default of 0 lets only positive counts through.
    */
   private static int threshold = 0;
   /**
    * Holds an OkiCounter state per device internalId and is filled lazily on the first collection.
    * Each state is built with the statement and session of that first call.
    */
   private HashMap deviceStates = new HashMap();
   private static final Logger log = LoggerFactory.getLogger(OkiCounter2.class);

   public OkiCounter2(LicenceManager lm) {
      super(lm);
      Statement statement = lm.getStatement();
      threshold = lm.getWebinfInt("oki_count_threshold", 0);
      // Check for the presence of a table
      try {
         // Any exception from this probe, not only a missing table, leads to a drop and a
         // recreate. A failure to create the table is only logged, so construction still
         // completes.
         statement.execute("SELECT size_xlat FROM oki_xlat FETCH FIRST ROW ONLY");
      } catch (Exception se) {
         // Drop whatever is left of the table, ignoring any failure
         try { statement.executeUpdate("DROP TABLE oki_xlat"); } catch (Exception ignored) {}
         // And we just try and create it
         try {
            statement.executeUpdate("CREATE TABLE oki_xlat(internal_id INT NOT NULL DEFAULT 0,size_xlat VARCHAR(510) NOT NULL DEFAULT 'X')");
            log.info("Created on-demand table oki_xlat");
         } catch (Exception ce) {
            log.error("Error creating table oki_xlat", ce);
         }
      }
   }

   /**
    * Returns false only when the lifetime count cannot be read. Once that count has been sent the
    * result is true even if every later read throws, because each block catches and logs its own
    * exceptions.
    */
   @Override
   public final boolean collectDefaultCounts(MonitorDevice device, Statement statement, SnmpSession session) {
      OkiCounter state;
      if (deviceStates.containsKey(device.internalId))
         state = (OkiCounter)deviceStates.get(device.internalId);
      else {
         state = new OkiCounter(device.internalId, statement, session);
         deviceStates.put(device.internalId, state);
      }

      int lifetotal;
      // readSnmpCount reports failure with a negative value. The lifetime count goes out as code
      // 1, without the threshold check that every other count gets.
      if ((lifetotal = CounterCollector.readSnmpCount(session)) >= 0) {
         state.sendCount(this, statement, 1, lifetotal, "OKI");
         if (MonitorUtils.debugLevel > 2)
            log.info("Count model for OKI device {} is {}", device.internalId, state.getCountModel());
         // Runs two walks, colour then mono, mapping each walked index through state.sizeCodeFor.
         // Rows with size code 200 add to a subtotal, code 0 is the reported total row, and any
         // other code is summed and merged into counts under a bias.
         if (state.getCountModel() == CountModel.DETAIL_TOTALS) {
            W vb = null;
            int cLoops = 0;      // loops for getting colour counts
            int cTotal = 0;      // reported colour count total
            int cCount = 0;      // sum of detailed colour counts
            int cSubtotal = 0;   // if subtotal rows are reported, the total counts of colour subtotals
            int mLoops = 0;      // loops for getting mono counts
            int mTotal = 0;      // reported mono count total
            int mCount = 0;      // sum of detailed mono counts
            int mSubtotal = 0;   // if subtotal rows are reported, the total counts of mono subtotals
            HashMap<Integer, Integer> counts = new HashMap<>();
            try {
               vb = session.get(OkiCounter.countTypeOid);
               cLoops++;
               // The walk ends when the index reaches 100, after 100 gets, on a null reply, or
               // when a reply fails the check against countTypeOid. An exception ends the colour
               // walk but keeps what was already merged and still lets the mono walk run.
               if (vb != null && vb.a().a(OkiCounter.countTypeOid)) {
                  while (vb.a().a() >= (OkiCounter.baseOidLength + 1)) {
                     // Get the index for this getnext and the size code it maps to
                     long idx = vb.a().b(OkiCounter.baseOidLength);
                     int sicc = state.sizeCodeFor(idx);
                     // Get the count value
                     int iCount = readVarbindInt(vb);
                     if (sicc == 200) cSubtotal += iCount;
                     else if (sicc == 0) cTotal = iCount;
                     else {
                        // For example, size code 5 with 1200 pages adds 1200 to cCount and to key
                        // 30005. A second index that also maps to code 5 adds to the same key.
                        cCount += iCount;
                        // Log the enhanced colour counts with a bias of +30000
                        counts.merge(30000 + sicc, iCount, Integer::sum);
                     }
                     vb = session.get(vb.a());
                     cLoops++;
                     if (idx >= 100 || cLoops >= 100 || vb == null || !vb.a().a(OkiCounter.countTypeOid))
                        break;
                  }
                  // Subtotals are stored whole under 30200 and are also added to cCount before it
                  // is compared with cTotal. For example, subtotal rows of 400 and 600 give
                  // 30200=1000.
                  if (cSubtotal > 0) {
                     counts.put(30200, cSubtotal);
                     cCount += cSubtotal;
                  }
                  if (MonitorUtils.debugLevel > 3) {
                     if (cTotal > 0) log.info("Found colour counts for " + device.internalId + ", reads=" + cLoops + ", total=" + cTotal);
                     // A mismatch is only logged, and only at debug level above 3; the collected
                     // counts are still sent.
                     if (cCount != cTotal) log.warn("For OKI device " + device.internalId + ", sum of colour counts is " + cCount + " but the total row is " + cTotal);
                  }
               }
            } catch (Exception e) {
               log.error("getCounts for " + device.internalId, e);
            }
            try {
               vb = session.get(OkiCounter.totalsBaseOid);
               mLoops++;
               // The mono walk mirrors the colour walk, with a bias of 10000 and the subtotal key
               // 10200.
               if (vb != null && vb.a().a(OkiCounter.totalsBaseOid)) {
                  while (vb.a().a() >= (OkiCounter.baseOidLength + 1)) {
                     // Get the index for this getnext and the size code it maps to
                     long idx = vb.a().b(OkiCounter.baseOidLength);
                     int sicc = state.sizeCodeFor(idx);
                     // Get the count value
                     int iCount = readVarbindInt(vb);
                     if (sicc == 200) mSubtotal += iCount;
                     else if (sicc == 0) mTotal = iCount;
                     else {
                        mCount += iCount;
                        // Log the enhanced mono counts with a bias of +10000
                        counts.merge(10000 + sicc, iCount, Integer::sum);
                     }
                     vb = session.get(vb.a());
                     mLoops++;
                     if (idx >= 100 || mLoops >= 100 || vb == null || !vb.a().a(OkiCounter.totalsBaseOid))
                        break;
                  }
                  if (mSubtotal > 0) {
                     counts.put(10200, mSubtotal);
                     mCount += mSubtotal;
                  }
                  if (MonitorUtils.debugLevel > 3) {
                     if (mTotal > 0) log.info("Found mono counts for " + device.internalId + ", reads=" + mLoops + ", total=" + mTotal);
                     if (mCount != mTotal) log.warn("For OKI device " + device.internalId + ", sum of mono counts is " + mCount + " but the total row is " + mTotal);
                  }
               }
            } catch (Exception e) {
               log.error("getCounts for " + device.internalId, e);
            }
            // Each accumulated entry from both walks is sent with the label OKIB only when it is
            // above the threshold. HashMap iteration gives no fixed order of sending.
            for (Map.Entry<Integer, Integer> pairs : counts.entrySet()) {
               int realOid = pairs.getKey();
               int punkin = pairs.getValue();
               if (punkin > threshold) {
                  state.sendCount(this, statement, realOid, punkin, "OKIB");
                  if (MonitorUtils.debugLevel > 2)
                     log.info("OKIB " + device.internalId + ": " + realOid + "=" + punkin);
               }
            }
         }
         else if (state.getCountModel() == CountModel.IMPRESSION_TOTALS) {
            W vb;
            int oCount;
            try {
               // Each of the four reads is sent only when its reply passes both checks. The
               // impression, colour, print and scan values go to codes 30300, 30200, 10300 and
               // 10200, and one exception skips every read after it.
               if ((vb = session.get(OkiCounter.impressionCountOid)) != null && vb.a().a(OkiCounter.impressionCountOid) && vb.a().i() == 1) {
                  oCount = readVarbindInt(vb);
                  if (oCount > threshold)
                     state.sendCount(this, statement, 30300, oCount, "OKIBI");
               }
               if ((vb = session.get(OkiCounter.colorCountOid)) != null && vb.a().a(OkiCounter.colorCountOid) && vb.a().i() == 1) {
                  oCount = readVarbindInt(vb);
                  if (oCount > threshold)
                     state.sendCount(this, statement, 30200, oCount, "OKIBI");
               }
               if ((vb = session.get(OkiCounter.printCountOid)) != null && vb.a().a(OkiCounter.printCountOid) && vb.a().i() == 1) {
                  oCount = readVarbindInt(vb);
                  if (oCount > threshold)
                     state.sendCount(this, statement, 10300, oCount, "OKIBI");
               }
               if ((vb = session.get(OkiCounter.scanCountOid)) != null && vb.a().a(OkiCounter.scanCountOid) && vb.a().i() == 1) {
                  oCount = readVarbindInt(vb);
                  if (oCount > threshold)
                     state.sendCount(this, statement, 10200, oCount, "OKIBI");
               }
            } catch (Exception e) {
               log.error("getCounts for " + device.internalId, e);
            }
         }
         else if (state.getCountModel() == CountModel.BASIC_TOTALS) {
            W vb;
            int oCount;
            try {
               // basicTotalsOidA feeds code 10200 and basicTotalsOidB feeds code 30200, both
               // labelled OKIBB. An exception in the first read skips the second.
               if ((vb = session.get(OkiCounter.basicTotalsOidA)) != null && vb.a().a(OkiCounter.basicTotalsOidA)) {
                  oCount = readVarbindInt(vb);
                  if (oCount > threshold)
                     state.sendCount(this, statement, 10200, oCount, "OKIBB");
               }
               if ((vb = session.get(OkiCounter.basicTotalsOidB)) != null && vb.a().a(OkiCounter.basicTotalsOidB)) {
                  oCount = readVarbindInt(vb);
                  if (oCount > threshold)
                     state.sendCount(this, statement, 30200, oCount, "OKIBB");
               }
            } catch (Exception e) {
               log.error("getCounts for " + device.internalId, e);
            }
         }
         else if (MonitorUtils.debugLevel > 2)
            log.info("No count model for OKI device " + device.internalId);

         // This block runs for every count model, including when none was reported.
         W vb;
         int count;
         boolean got100200 = false;
         int testLength = OkiCounter.extraCountsBaseOid.a() + 2;
         int expCount = 0, copyCount = 0;
         // Read suboids 24 to 32 under the extra counts base OID
         for (int i1 = 24; i1 <= 32; i1++) {
            n copySize;
            (copySize = new n(OkiCounter.extraCountsBaseOid.j())).a(i1);
            try {
               if ((vb = session.get(copySize)) != null && vb.a().a(copySize) && vb.a().a() == testLength && vb.a().i() == 1) {
                  count = readVarbindInt(vb);
                  // Only values above the threshold enter the sums, and each sum is tested again.
                  // With threshold 0, suboid 27 = 5 and suboid 28 = 0, code 141 is sent as 5.
                  if (count > threshold) {
                     switch (i1) {
                        case 24:
                           state.sendCount(this, statement, 100200, count, "OKIBI");
                           got100200 = true;
                           break;
                        case 25:
                           state.sendCount(this, statement, 143, count, "OKIM");
                           break;
                        case 26:
                           state.sendCount(this, statement, 144, count, "OKIM");
                           break;
                        case 27:
                           copyCount += count;
                           break;
                        case 28:
                           copyCount += count;
                           break;
                        case 29:
                           state.sendCount(this, statement, 142, count, "OKIM");
                           break;
                        case 30:
                           expCount += count;
                           break;
                        case 31:
                           expCount += count;
                           break;
                        case 32:
                           expCount += count;
                           break;
                     }
                  }
               }
               // A non-null reply that fails the check against extraCountsBaseOid stops the loop.
               // An exception only skips the current suboid, and the loop goes on to the next one.
               if (vb != null && !vb.a().a(OkiCounter.extraCountsBaseOid))
                  break;
            } catch (Exception e) {
               log.error("getCounts for {}", device.internalId, e);
            }
         }
         if (expCount > threshold)
            state.sendCount(this, statement, 140, expCount, "OKIM");
         if (copyCount > threshold)
            state.sendCount(this, statement, 141, copyCount, "OKIM");
         // Without a count from suboid 24, read a fixed OID as count 100200
         if (!got100200) {
            // got100200 stays false when suboid 24 failed its checks or was not above the
            // threshold. In that case this single read supplies code 100200 under the label OKIBB.
            try {
               n copySize = new n("1.3.6.1.4.1.2001.1.1.4.2.1.3.10");
               if ((vb = session.get(copySize)) != null && vb.a().a(copySize)) {
                  count = readVarbindInt(vb);
                  if (count > threshold)
                     state.sendCount(this, statement, 100200, count, "OKIBB");
               }
            } catch (Exception e) {
               log.error("getCounts for {}", device.internalId, e);
            }
         }
      } else {
         if (MonitorUtils.debugLevel > 0)
            log.info("Failed to read lifetime count from OKI device " + device.internalId);
         return false;
      }
      return true;
   }

}
