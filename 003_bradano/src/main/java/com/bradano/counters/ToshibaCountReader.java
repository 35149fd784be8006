/*
 * Collects counters from one device table whose sub-tables are chosen by writing a prefix into
 * element 15 of baseOid. readPrintCounts, readScanCounts and readTierCounts each walk one
 * sub-table, bucket the values by the i() of each entry and save the bucket sums under codes
 * derived from codeMap or fixed codes. collectDefaultCounts tries the prefixes in a fixed priority
 * order and falls back to other prefixes only when the preferred ones yield nothing. Because every
 * reader writes into the same baseOid array of the instance, calls on one instance must not
 * overlap. codeMap is static and is filled by the first constructor call.
 */
package com.bradano.counters;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.snmp.SnmpSession;

import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public class ToshibaCountReader extends BaseCounter {

    public ToshibaCountReader(LicenceManager config) {
        super(config);
        // Later instances find the map non-empty and skip the fill; codeKeys and codeValues are
        // parallel with 18 entries each, and the long keys are boxed as Long.
        if (codeMap.isEmpty()) {
            for (int i = 0; i < codeKeys.length; i++) {
                codeMap.put(codeKeys[i], codeValues[i]);
            }
        }
    }
    // element 15 is replaced with the counter prefix before each walk
    private long[] baseOid = {1, 3, 6, 1, 4, 1, 1129, 2, 3, 50, 1, 3, 21, 6, 1, 0, 1};
    private static final long[] codeKeys = {207L, 208L, 209L, 210L, 211L, 212L, 219L, 220L, 221L, 222L, 226L, 2L, 3L, 4L, 7L, 8L, 9L, 11L};
    private static final int[] codeValues = {300, 200, 300, 200, 2000300, 2000200, 90300, 90200, 2090300, 2090200, 1000200, 200, 200, 2000200, 3000200, 90200, 2090200, 1000200};
    private static HashMap codeMap = new HashMap();
    private static final Logger log = LoggerFactory.getLogger(ToshibaCountReader.class);

    @Override
    public final boolean collectDefaultCounts(MonitorDevice device, Statement cf_conn,
            SnmpSession snmp) {
        HashMap countMap = loadCountsByType(device, cf_conn);
        boolean foundRecords = false;
        boolean seenNC207Plus = false;
        boolean seenNC4 = false;
        // Print prefixes 209 to 212 are tried first; if any of them saves something, 207, 208 and
        // prefixes 2 to 4 are never read.
        if (readPrintCounts(209,device.internalId,snmp,countMap,cf_conn)) {
            foundRecords = true;
        }
        if (readPrintCounts(210,device.internalId,snmp,countMap,cf_conn)) {
            foundRecords = true;
        }
        if (readPrintCounts(211,device.internalId,snmp,countMap,cf_conn)) {
            foundRecords = true;
        }
        if (readPrintCounts(212,device.internalId,snmp,countMap,cf_conn)) {
            foundRecords = true;
        }
        // 207 and 208 are the first fallback, and either one finding records marks seenNC207Plus.
        if (!foundRecords) {
            seenNC207Plus = readPrintCounts(207,device.internalId,snmp,countMap,cf_conn);

            if (readPrintCounts(208, device.internalId, snmp, countMap, cf_conn)) {
                seenNC207Plus = true;
            }
        }
        // 3 and 4 are read only if both earlier groups found nothing, and 2 only if 3 and 4 also
        // found nothing; the inner test adds only !seenNC4, as the other two conditions already
        // hold here.
        if (!foundRecords && !seenNC207Plus) {
            seenNC4 = readPrintCounts(3, device.internalId, snmp, countMap, cf_conn);

            if (readPrintCounts(4, device.internalId, snmp, countMap, cf_conn)) {
                seenNC4 = true;
            }
            if (!foundRecords && !seenNC207Plus && !seenNC4 ) {
                readPrintCounts(2,device.internalId,snmp,countMap,cf_conn);
            }
        }
        // foundRecords is reused for the scan group and overwritten here, so print results do not
        // affect the scan fallback to 8 and 9.
        foundRecords = readScanCounts(219,device.internalId,snmp,countMap,cf_conn);
        if (readScanCounts(220,device.internalId,snmp,countMap,cf_conn)) {
            foundRecords = true;
        }
        if (readScanCounts(221,device.internalId,snmp,countMap,cf_conn)) {
            foundRecords = true;
        }
        if (readScanCounts(222,device.internalId,snmp,countMap,cf_conn)) {
            foundRecords = true;
        }
        if (!foundRecords) {
            readScanCounts(8,device.internalId,snmp,countMap,cf_conn);
            readScanCounts(9,device.internalId,snmp,countMap,cf_conn);
        }
        // 11 is read only when 226 saved nothing; 7 and the tier counts are read on every call.
        if (!readPrintCounts(226,device.internalId,snmp,countMap,cf_conn)) {
            readPrintCounts(11,device.internalId,snmp,countMap,cf_conn);
        }
        readPrintCounts(7,device.internalId,snmp,countMap,cf_conn);
        readTierCounts(device.internalId,snmp,countMap,cf_conn);
        
        return true;
    }
    
    private boolean readPrintCounts(long prefix, int nDeviceID, SnmpSession snmp,HashMap countMap,Statement cf_conn) {
        int localWalkCount = 0;
        // prefix must be one of codeKeys: this lookup sits outside the try, and a null result
        // would throw on unboxing.
        int code = (Integer)codeMap.get(prefix);
        W wValue = null;
        boolean foundRecords = false;
        // Set before building baseOidn so the walk starts at this prefix's sub-table.
        baseOid[15] = prefix;
        n baseOidn = new n(baseOid);
        try {
            wValue = snmp.get(baseOidn);
            // localWalkCount is 1 after this get and rises with each further get, so the loop body
            // runs at most 9 times.
            localWalkCount++;
            if (wValue != null && wValue.a().a(baseOidn)) {
        
                int color_sum = 0;
                int mono_sum = 0;
                int scan_sum = 0;
                int plus_sum = 0;
                int sc = 0;
                int iCount = 0;

                do {
                    // sc picks the bucket below, and an sc of 8 or more also ends the loop after
                    // this entry is counted.
                    sc = (int)wValue.a().i();
                    iCount = readVarbindInt(wValue);
                    if (sc > 0 && iCount > 0) {
                        switch (sc) {
                            case 1:
                            case 5:
                            case 6:
                            case 7:
                                mono_sum += iCount;
                                break;
                            case 2:
                                color_sum += iCount;
                                break;
                            case 8:
                            case 3:
                                scan_sum += iCount;
                                break;
                            case 4:
                                plus_sum += iCount;
                                break;
                        }
                    }
                    wValue = snmp.get(wValue.a());
                    localWalkCount++;
                } while (sc < 8 && localWalkCount < 10 && wValue != null && wValue.a().a(baseOidn));
                // plus_sum is saved only when the other three sums are all zero, under the same
                // 10000 + code as scan; for prefix 209 (code 300) that means scan 10300, mono
                // 30300 and colour 35300.
                if (scan_sum > 0 || color_sum > 0 || mono_sum > 0) {
                    foundRecords = true;
                    if (scan_sum > 0) {
                        saveCount(nDeviceID,10000 + code,scan_sum,countMap,cf_conn,"TOSP");
                    }
                    if (mono_sum > 0) {
                        saveCount(nDeviceID,30000 + code,mono_sum,countMap,cf_conn,"TOSP");
                    }
                    if (color_sum > 0) {
                        saveCount(nDeviceID,35000 + code,color_sum,countMap,cf_conn,"TOSP");
                    }
                } else if(plus_sum > 0) {
                    foundRecords = true;
                    saveCount(nDeviceID,10000 + code,plus_sum,countMap,cf_conn,"TOSP");
                }
            }
        } catch (Exception exs) {
            // An exception ends the walk; the returned flag reflects only the saves reached before
            // it.
            log.error("getCounts for " + nDeviceID, exs);
        }
        return foundRecords;
    }
    
    private boolean readScanCounts(long prefix,int nDeviceID,SnmpSession snmp,HashMap countMap,Statement cf_conn) { 
        int localWalkCount = 0;
        int code = (Integer)codeMap.get(prefix);
        W wValue = null;
        boolean foundRecords = false;
        baseOid[15] = prefix;
        n baseOidn = new n(baseOid);
        try {
            wValue = snmp.get(baseOidn);
            localWalkCount++;
            if (wValue != null && wValue.a().a(baseOidn)) {
        
                int mono_sum = 0;
                int scan_sum = 0;
                int plus_sum = 0;
                int sc = 0;
                int iCount = 0;

                do {
                    // Here 1 and 2 are mono, 3 is scan and 4 is plus; an sc of 4 or more ends the
                    // loop, which runs at most 9 times as in readPrintCounts.
                    sc = (int)wValue.a().i();
                    iCount = readVarbindInt(wValue);
                    if (sc > 0 && iCount > 0) {
                        switch (sc) {
                            case 1:
                            case 2:
                                mono_sum += iCount;
                                break;
                            case 3:
                                scan_sum += iCount;
                                break;
                            case 4:
                                plus_sum += iCount;
                                break;
                        }
                    }
                    wValue = snmp.get(wValue.a());
                    localWalkCount++;
                } while (sc < 4 && localWalkCount < 10 && wValue != null && wValue.a().a(baseOidn));
                // Unlike readPrintCounts, scan is saved under code itself and mono under 10000 +
                // code: prefix 219 (code 90300) gives scan 90300 and mono 100300; plus_sum is
                // used, under code, only when both are zero.
                if (scan_sum > 0 || mono_sum > 0) {
                    foundRecords = true;
                    if (scan_sum > 0) {
                        saveCount(nDeviceID,code,scan_sum,countMap,cf_conn,"TOSS");
                    }
                    if (mono_sum > 0) {
                        saveCount(nDeviceID,10000 + code,mono_sum,countMap,cf_conn,"TOSS");
                    }
                } else if(plus_sum > 0) {
                    foundRecords = true;
                    saveCount(nDeviceID,code,plus_sum,countMap,cf_conn,"TOSS");
                }
            }
        } catch (Exception exs) {
            log.error("getScans for " + nDeviceID, exs);
        }
        return foundRecords;
    }
    
    private boolean readTierCounts(int nDeviceID,SnmpSession snmp,HashMap countMap, Statement cf_conn) {
        int localWalkCount = 0;
        W wValue = null;
        boolean foundRecords = false;
        // Reads the same prefix-2 sub-table that readPrintCounts(2) uses, but with fixed codes and
        // a bucketing that ignores sc 1, 2 and 4.
        baseOid[15] = 2;
        n baseOidn = new n(baseOid);
        try {
            wValue = snmp.get(baseOidn);
            localWalkCount++;
            if (wValue != null && wValue.a().a(baseOidn)) {
        
                int color_sum = 0;
                int mono_sum = 0;
                int scan_sum = 0;
                int fax_sum = 0;
                int sc = 0;
                int iCount = 0;
    
                do {
                    // 3 and 8 are scan, 5 mono, 6 colour and 7 fax; the loop ends at sc 8 or after
                    // 9 entries.
                    sc = (int)wValue.a().i();
                    iCount = readVarbindInt(wValue);
                    if (sc > 0 && iCount > 0) {
                        switch (sc) {
                            case 3:
                            case 8:
                                scan_sum += iCount;
                                break;
                            case 5:
                                mono_sum += iCount;
                                break;
                            case 6:
                                color_sum += iCount;
                                break;
                            case 7:
                                fax_sum += iCount;
                                break;
                        }
                    }
                    wValue = snmp.get(wValue.a());
                    localWalkCount++;
                } while (sc < 8 && localWalkCount < 10 && wValue != null && wValue.a().a(baseOidn));
                // scan counts alone are not stored
                if (color_sum > 0 || mono_sum > 0 || fax_sum > 0) {
                    foundRecords = true;
                    if (mono_sum > 0) {
                        saveCount(nDeviceID,250250,mono_sum,countMap,cf_conn,"TOST");
                    }
                    if (color_sum > 0) {
                        saveCount(nDeviceID,270250,color_sum,countMap,cf_conn,"TOST");
                    }
                    if (fax_sum > 0) {
                        saveCount(nDeviceID,290250,fax_sum,countMap,cf_conn,"TOST");
                    }
                    if (scan_sum > 0) {
                        saveCount(nDeviceID,210250,scan_sum,countMap,cf_conn,"TOST");
                    }
                    
                }
                
            }
        } catch (Exception exs) {
            log.error("getTiers for " + nDeviceID, exs);
        }
        return foundRecords;
    }    
}
