package com.bradano.counters;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.XmlUtil;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;

import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public class KipCounterCollector extends BaseCounter {

  private static final Logger log = LoggerFactory.getLogger(KipCounterCollector.class);

  public KipCounterCollector(LicenceManager invTool) {
    super(invTool);
  }

  /** read the KIP count data set and store the counts */
  @Override
  public final boolean collectDefaultCounts(MonitorDevice device, Statement db, SnmpSession session) {

    // get existing count values from the counter history table
    HashMap prevMap = loadCountsByType(device, db);

    // The list is positional: index 0 must be the TotalCounter row, and any further rows are
    // CounterA, B and C in that order.
    List currCounts = readCounters(device, session);
    log.trace("CountList for KIP ID {} : {}", device.internalId, currCounts);

    if (!currCounts.isEmpty()) {
      boolean processCounts = false;

      // basic counter set is position 0 - total run for everything in linear
      // units, any further entries are the area counters
      KipCountEntry kae;

      // test for the top "TotalCounter" record as the basis for processing
      // values

      if (((KipCountEntry) currCounts.get(0)).getCountType().equals("TotalCounter")) {
        kae = (KipCountEntry) currCounts.get(0);
        // A zero or non-linear total saves nothing and leaves processCounts false, which also
        // skips every area counter below.
        if (kae.isLinearUnit()) {
          // only save if non-zero
          if (kae.getCountValue() > 0) {
            processCounts = true;

            // metric and imperial values
            saveCount(device.internalId, 1, kae.metresValue(), prevMap, db, "KIP");
            // Codes 1 and 500410 both receive the metres value, and 500412 receives feet.
            saveCount(device.internalId, 500410, kae.metresValue(), prevMap, db, "KIP");
            saveCount(device.internalId, 500412, kae.feetValue(), prevMap, db, "KIP");
          }
        } else { // another units type - log a message
          String units = kae.getUnits();
          log.debug("Unexpected units value for KIP total run {} on KIP device {}", units, device.internalId);
        }
      } else { // another type, log a message
        String oType = ((KipCountEntry) currCounts.get(0)).getCountType();
        log.debug("Unexpected type for total run counter {} on KIP device {}", oType, device.internalId);
      }

      // was the processing flag set for valid top-level data, continue with
      // area counters if appropriate to process
      if (processCounts) {
        // Only sets of exactly four or exactly two rows are saved. readCounters stops at four, so
        // a set of three is just logged.
        if (currCounts.size() == 4) {
          // got a full area count set of 4, check all counters are present
          if (((KipCountEntry) currCounts.get(1)).getCountType().equals("CounterA")
              && ((KipCountEntry) currCounts.get(2)).getCountType().equals("CounterB")
              && ((KipCountEntry) currCounts.get(3)).getCountType().equals("CounterC")) {
            KipCountEntry kaeKO = (KipCountEntry) currCounts.get(1);
            KipCountEntry kaeMO = (KipCountEntry) currCounts.get(2);
            KipCountEntry kaeIMG = (KipCountEntry) currCounts.get(3);

            // write area total counts for extra info if non-zero total (can
            // technically be all zero)
            if (kaeKO.getCountValue() > 0) {
              if (kaeKO.isAreaUnit()) {
                saveCount(device.internalId, 530400, kaeKO.squareMetresValue(), prevMap, db, "KIP");
                saveCount(device.internalId, 530402, kaeKO.squareFeetValue(), prevMap, db, "KIP");
                saveCount(device.internalId, 30026, kaeKO.inchesValue(), prevMap, db, "KIP");
              } else if (kaeKO.isLinearUnit()) {
                saveCount(device.internalId, 530410, kaeKO.metresValue(), prevMap, db, "KIP");
                saveCount(device.internalId, 530412, kaeKO.feetValue(), prevMap, db, "KIP");
              } else {
                String units = kaeKO.getUnits();
                log.debug("Unexpected units for meter A counter {} for device {}", units, device.internalId);
              }
            }
            if (kaeMO.getCountValue() > 0) {
              if (kaeMO.isAreaUnit()) {
                saveCount(device.internalId, 510400, kaeMO.squareMetresValue(), prevMap, db, "KIP");
                saveCount(device.internalId, 510402, kaeMO.squareFeetValue(), prevMap, db, "KIP");
                saveCount(device.internalId, 10026, kaeMO.inchesValue(), prevMap, db, "KIP");
              } else if (kaeMO.isLinearUnit()) {
                saveCount(device.internalId, 510410, kaeMO.metresValue(), prevMap, db, "KIP");
                saveCount(device.internalId, 510412, kaeMO.feetValue(), prevMap, db, "KIP");
              } else {
                String units = kaeMO.getUnits();
                log.debug("Unexpected units for meter B counter {} for device {}", units, device.internalId);
              }
            }
            if (kaeIMG.getCountValue() > 0) {
              if (kaeIMG.isAreaUnit()) {
                saveCount(device.internalId, 515400, kaeIMG.squareMetresValue(), prevMap, db, "KIP");
                saveCount(device.internalId, 515402, kaeIMG.squareFeetValue(), prevMap, db, "KIP");
                saveCount(device.internalId, 15026, kaeIMG.inchesValue(), prevMap, db, "KIP");
              } else if (kaeIMG.isLinearUnit()) {
                saveCount(device.internalId, 515410, kaeIMG.metresValue(), prevMap, db, "KIP");
                saveCount(device.internalId, 515412, kaeIMG.feetValue(), prevMap, db, "KIP");
              } else {
                String units = kaeIMG.getUnits();
                log.debug("Unexpected units for meter C counter {} for device {}", units, device.internalId);
              }
            }
          } else { // counter types do not match, log a message
            // An Object array is passed because the logger takes more than two arguments only as
            // varargs.
            Object sO[] = new Object[] { ((KipCountEntry) currCounts.get(1)).getCountType(),
                ((KipCountEntry) currCounts.get(2)).getCountType(), ((KipCountEntry) currCounts.get(3)).getCountType(),
                device.internalId };
            log.debug("Unexpected counter set for split colour area counters {} - {} - {} on KIP device {}", sO);
          }
        } else if (currCounts.size() == 2) {
          // else process the single meter A counter if possible
          if (((KipCountEntry) currCounts.get(1)).getCountType().equals("CounterA")) {
            // A lone CounterA is saved under the same codes as CounterB in the four-row set, and
            // units that are neither area nor linear are dropped without a log entry.
            kae = (KipCountEntry) currCounts.get(1);
            if (kae.getCountValue() > 0) {
              if (kae.isAreaUnit()) {
                saveCount(device.internalId, 510400, kae.squareMetresValue(), prevMap, db, "KIP");
                saveCount(device.internalId, 510402, kae.squareFeetValue(), prevMap, db, "KIP");
                saveCount(device.internalId, 10026, kae.inchesValue(), prevMap, db, "KIP");
              } else if (kae.isLinearUnit()) {
                saveCount(device.internalId, 510410, kae.metresValue(), prevMap, db, "KIP");
                saveCount(device.internalId, 510412, kae.feetValue(), prevMap, db, "KIP");
              }
            }
          } else {
            String counterType = ((KipCountEntry) currCounts.get(1)).getCountType();
            log.debug("Unexpected counter type for meter A counter {} for KIP device {}", counterType,
                device.internalId);
          }
        } else {
          Integer count = currCounts.size();
          log.debug("Unexpected number of counters ({}) for KIP device {}", count, device.internalId);
        }
      }

      // if the all count tables are due for replacement, replace each count
      // code entry then save all raw counts

      if (isAllCountCodesStale(device.internalId, db)) {

        // clear previous db counters
        if (!currCounts.isEmpty()) {
          try {
            // A failed delete is only logged, and the inserts below still run for every row.
            db.executeUpdate("DELETE FROM all_count_ids WHERE internal_id = " + device.internalId);
            db.executeUpdate("DELETE FROM all_count_codes WHERE internal_id = " + device.internalId);
          } catch (SQLException sE) {
            log.warn("Error deleting from all_count tables for device {}", device.internalId, sE);
          }
          // One timestamp is shared by all raw counts stored in this pass.
          String timeNow = LicenceManager.currentTimestamp();

          Iterator iter = currCounts.iterator();
          while (iter.hasNext()) {
            KipCountEntry currKCE = (KipCountEntry) iter.next();
            // store id, then the set of raw values for those ids
            try {
              // The label is escaped before being embedded, and the code and internal id are ints.
              // If this insert throws, saveAllCount is skipped for the row, and the catch lets the
              // remaining rows continue.
              db.executeUpdate("INSERT INTO all_count_ids(internal_id,count_type,description) VALUES ("
                  + device.internalId + "," + currKCE.getCountCode() + ",'"
                  + XmlUtil.escapeSql(currKCE.getLabelWithUnits()) + "')");
              saveAllCount(device.internalId, timeNow, currKCE.getCountValue(), currKCE.getCountCode(), db);

            } catch (SQLException sE) {
              Object sO[] = new Object[] { currKCE.getCountValue(), device.internalId, sE };
              log.warn("DB Error storing raw count {} for device {}", sO);
            }
          }
        }
      }
    }
    // Always true, including when the read returned no rows or nothing was saved.
    return true;
  }

  /**
   * Read the current KIP count data items from the device
   * 
   * @param device the device being read, used for error logging
   * @param sn SnmpSession instance to use
   * 
   * @return a list of the count entries read before the table walk ended or an
   * error occurred
   */
  private List readCounters(MonitorDevice device, SnmpSession sn) {
    List rValue = new ArrayList();
    n countCodeOID = new n("1.3.6.1.4.1.21687.1.1.1.4.4.1.1");
    n countLabelOID = new n("1.3.6.1.4.1.21687.1.1.1.4.4.1.2");
    n countValOID = new n("1.3.6.1.4.1.21687.1.1.1.4.4.1.3");
    n countUnitOID = new n("1.3.6.1.4.1.21687.1.1.1.4.4.1.4");
    n countTypeOID = new n("1.3.6.1.4.1.21687.1.1.1.4.4.1.5");

    try {
      W[] sParams = sn.getNextValues(new n[] { countCodeOID, countLabelOID, countValOID, countUnitOID, countTypeOID });
      int counter = 0;
      // counter is 1 before the first row, so the test below allows at most four rows, the largest
      // set collectDefaultCounts handles.
      counter++;
      // at most four entries are read, each column must stay within its table
      while (counter < 5 && sParams != null && sParams.length == 5 && sParams[0].a().a(countCodeOID)
          && sParams[1].a().a(countLabelOID) && sParams[2].a().a(countValOID) && sParams[3].a().a(countUnitOID)
          && sParams[4].a().a(countTypeOID)) {

        KipCountEntry currSet = new KipCountEntry(this);
        currSet.setCountCode(readVarbindInt(sParams[0]));

        String currOctet = MonitorUtils.snmpOctetToString(sParams[1]);
        currSet.setCountLabel(currOctet != null ? currOctet.trim() : "");
        currSet.setCountValue(readVarbindInt(sParams[2]));
        currOctet = MonitorUtils.snmpOctetToString(sParams[3]);
        currSet.setUnits(currOctet != null ? currOctet.trim() : "");
        currOctet = MonitorUtils.snmpOctetToString(sParams[4]);
        // Null octet strings become empty, so getCountType never returns null for entries built
        // here and the equals calls in collectDefaultCounts have a string to test.
        currSet.setCountType(currOctet != null ? currOctet.trim() : "");

        rValue.add(currSet);

        counter++;
        // get the next set of values
        sParams = sn.getNextValues(new n[] { sParams[0].a(), sParams[1].a(), sParams[2].a(), sParams[3].a(),
            sParams[4].a() });
      }
    } catch (Exception e) {
      // Any failure ends the walk, but rows read so far are still returned, so the caller may see
      // a short list.
      log.error("Error while reading KIP counters for device {}", device.internalId, e);
    }
    return rValue;
  }
}
