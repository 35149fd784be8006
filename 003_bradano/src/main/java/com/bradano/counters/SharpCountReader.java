/*
 * Reads a device's counter table in two walks. The first reads label text under copyCountOid,
 * scores each label with scoreLabel and remembers which entries carry a score known to codeMap.
 * The second reads numbers under printCountOid and files each positive one in countMap under its
 * label's score. Each stored score is then dispatched on score / 100: it is saved through codeMap
 * with tag SHAM or SHAB, summed into one of three totals saved as SHAT, or held back depending on
 * flags set during the label walk and on the counts already held for the device. A separate walk
 * under totalScansOid adds a scan total saved as code 170, and the method returns true in every
 * case.
 */
package com.bradano.counters;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;

import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public class SharpCountReader extends BaseCounter {

    public SharpCountReader(LicenceManager config) {
        super(config);
    }
        
    /**
     * Filled once by the static block, which pairs countIds[i] with countCodes[i]; both arrays
     * hold 47 entries, so each key is a label score and each value is the code handed to
     * saveCount.
     */
    private static final HashMap codeMap = new HashMap();
    private static final Logger log = LoggerFactory.getLogger(SharpCountReader.class);
    private static final n printCountOid = new n(new long[]{1, 3, 6, 1, 4, 1, 2385, 1, 1, 19, 2, 1, 3});
    private static final n copyCountOid = new n(new long[]{1, 3, 6, 1, 4, 1, 2385, 1, 1, 19, 2, 1, 4});
    private static final n totalScansOid = new n("1.3.6.1.4.1.641.6.4.3.1.1.4");
    /**
     * Parallel to keywordWeights, with 24 entries each; matching is by substring, so "PRINT " with
     * its trailing space is not found inside "PRINTS".
     */
    private static final String[] keywordLabels = {"DUPLEX","TOTAL","PRINTS", "COPIES","PRINT ", "COPY ", "OTHER", "FAX", "SCAN","FEED","DOCUMENT","RECEIVE",  "HDD", "LOCAL DRIVE", "FILING", "FTP", "BLACK", "FULL", "THREE","TWO", "SINGLE", "LOW COVERAGE", "MIDDLE COVERAGE", "HIGH COVERAGE"};
    private static final int keywordCount = keywordLabels.length;
    private static final int[] keywordWeights = {72, 100, 200, 300, 400, 500, 800, 600, 700, 153, 0, 20, 70, 70, 50, 80, 5, 4, 3, 2, 1, 1000, 2000, 3000};
    /**
     * Any of these substrings makes scoreLabel return 0, which is not a codeMap key, so such
     * entries never receive a count.
     */
    private static final String[] skipLabels = {"POSTCARD","A3 OR ABOVE","I-FAX","NA COVERAGE"};
    private static final int[] countIds = {200,405,404,403,402,401,72,300,505,504,502,501,105,104,102,101,805,804,802,801,770,775,774,772,771,250,455,454,452,451,153,600, 620, 780, 705,704,702,701, 1104, 1102, 1101, 2104, 2102, 2101, 3104, 3102, 3101};
    private static final int[] countCodes = {10200,10200,30200,290, 35200,15200,72,  2010200,2010200,2030200,2035200,2015200,10200,30200,35200,15200,1010101,1030101,1035101,1015101, 90101, 90101, 100101, 147, 291, 1010200,1010200,1030200,1035200,1015200,153, 169, 3010200, 292, 90200, 100200, 293, 294, 250250, 250250, 250250, 270250, 270250, 270250, 290250, 290250, 290250};
    static {
        for (int i = 0; i < countIds.length; i++) {
            codeMap.put(countIds[i], countCodes[i]);
        }
    }
    
    @Override
    public final boolean collectDefaultCounts(MonitorDevice device, Statement cf_conn,
            SnmpSession snmp) {
        HashMap countMap = new HashMap();
        W wValue = null;
        HashMap oidMap = new HashMap();
        int code = 0;
        boolean seenNC201 = false;
        boolean seenNC101 = false;
        boolean seenNC701 = false;
        int score;
        try {
            // first walk: label each counter row, second walk: read the counts of the labelled rows
            wValue = snmp.get(copyCountOid);
            int maxWalk = 1;
            // At most 499 entries are visited; the walk also stops on null, on a failed check
            // against copyCountOid, or when a().a() is not 16.
            while (maxWalk < 500 && wValue != null && wValue.a().a(copyCountOid)
                    && wValue.a().a() == 16) {
                String s = MonitorUtils.snmpOctetToString(wValue);
                score = scoreLabel(s);
                // Flags are set for every scored label, even ones without a codeMap entry:
                // seenNC101 for 100 to 109, seenNC701 for 700 to 799 except 770 and 780, and
                // seenNC201 for the 400, 500 and 800 ranges.
                switch (score / 100) {
                    case 1:
                        if (score < 110) {
                            seenNC101 = true;
                        }
                        break;
                    case 7:
                        if (score != 770 && score != 780) {
                            seenNC701 = true;
                        }
                        break;
                    case 4:
                    case 5:
                    case 8:
                        seenNC201 = true;
                        break;
                }
                if (codeMap.containsKey(score)) {
                    // Both walks build the key from wValue.a().a(13, 16) in the same way, so a
                    // count is kept below only if this key was registered here.
                    oidMap.put(new n(wValue.a().a(13, 16)), score);
                }
                wValue = snmp.get(wValue.a());
                maxWalk++;
            }
            // This walk has the same limits as the first; zero and negative counts are dropped,
            // and a later count under the same score replaces an earlier one.
            wValue = snmp.get(printCountOid);
            maxWalk = 1;
            while (maxWalk < 500 && wValue != null && wValue.a().a(printCountOid)
                    && wValue.a().a() == 16) {
                int count = readVarbindInt(wValue);
                if (count > 0) {
                    Integer coder = (Integer) oidMap.get(new n(wValue.a().a(13, 16)));
                    if (coder != null) {
                        countMap.put(coder, count);
                    }
                }
                wValue = snmp.get(wValue.a());
                maxWalk++;
            }
        } catch (Exception exs) {
            // One try covers both walks, so a failure in the first skips the second, and whatever
            // countMap holds is still processed below.
            log.error("getCounts for " + device.internalId, exs);
        }
        if (MonitorUtils.debugLevel > 2) {
            log.info("Sharp ID {} countMap = {}", device.internalId, new TreeMap(countMap));
        }
        HashMap counts = loadCountsByType(device, cf_conn);
        int color_sum = 0;
        int mono_sum = 0;
        int imp_count = 0;
        int count;
        int size;
        for(Iterator it = countMap.entrySet().iterator(); it.hasNext();) { 
            Map.Entry me = (Map.Entry)it.next();
            code = (Integer)me.getKey();
            count = (Integer)me.getValue();
            if (codeMap.containsKey(code)) {
                // Example: the label "PRINT BLACK" scores 400 + 5 = 405, lands in case 4 and is
                // saved as code 10200 with tag SHAB.
                switch(code / 100) {
                    case 0:
                        saveCount(device.internalId,(Integer)codeMap.get(code),count,counts,cf_conn,"SHAM");
                        break;
                    case 1:
                        // Scores 101 to 105 are in codeMap but are never saved on their own; only
                        // 153 passes this test.
                        if (code > 150) {
                            saveCount(device.internalId,(Integer)codeMap.get(code),count,counts,cf_conn,"SHAM");
                        }
                        break;
                    // Scores 1101 to 1104, 2101 to 2104 and 3101 to 3104 are summed into three
                    // totals and saved after the loop.
                    case 11:
                        color_sum += count;
                        break;
                    case 4:
                    case 5:
                    case 8:
                        saveCount(device.internalId,(Integer)codeMap.get(code),count,counts,cf_conn,"SHAB");
                        break;
                    case 6:
                        if (code != 600) {
                            saveCount(device.internalId,(Integer)codeMap.get(code),count,counts,cf_conn,"SHAB");
                        } else {                    
                            saveCount(device.internalId,(Integer)codeMap.get(code),count,counts,cf_conn,"SHAM");
                        }
                        break;
                    case 7:                    
                        switch (code) {
                            case 770:
                                // 770 is saved only if the label walk found no other 7xx score
                                // apart from 780.
                                if (!seenNC701) {
                                    saveCount(device.internalId,(Integer)codeMap.get(code),count,counts,cf_conn,"SHAB");
                                }
                                break;
                            case 780:
                                saveCount(device.internalId,(Integer)codeMap.get(code),count,counts,cf_conn,"SHAM");
                                break;
                            default:
                                saveCount(device.internalId,(Integer)codeMap.get(code),count,counts,cf_conn,"SHAB");
                        }
                        break;
                    case 21:
                        mono_sum += count;
                        break;
                    case 31:
                        imp_count += count;
                        break;
                    case 2:
                    case 3:
                        // 200, 250 and 300 are saved only when no 1xx-below-110 label and no 4xx,
                        // 5xx or 8xx label was seen, and the existing counts hold no key with
                        // group 1 or a middle field from 11 to 89. For example, key 2030200 gives
                        // group 2 and type 30200 / 1000 = 30, which blocks the save.
                        if (!seenNC101 && !seenNC201) {
                            boolean seenNC1000 = false;
                            Iterator i;
                            i = counts.keySet().iterator();
                            int value;
                            int group;
                            int type;
                            while(i.hasNext()) {
                                value = (Integer)i.next();
                                group = value / 1000000;
                                // % and / bind left to right, so this is (value % 1000000) / 1000.
                                type = value % 1000000/1000;
                                if (group == 1 || (type > 10 && type < 90)) {
                                    seenNC1000 = true;
                                    break;
                                }
                            }
                            if (!seenNC1000) {
                                saveCount(device.internalId,(Integer)codeMap.get(code),count,counts,cf_conn,"SHAB");
                            }
                        }
                        break;
                }
            }
        }
        
        if (color_sum > 0) {
            size = 250250;
            saveCount(device.internalId,size,color_sum,counts,cf_conn,"SHAT");
        } 
        if (mono_sum > 0) {
            size = 270250;
            saveCount(device.internalId,size,mono_sum,counts,cf_conn,"SHAT");
        } 
        
        if (imp_count > 0) {
            size = 290250;
            saveCount(device.internalId,size,imp_count,counts,cf_conn,"SHAT");
        } 
        
        
        int aScanCount = 0;
        // Only a positive total from getLexmarkTotalScans is saved.
        if ((aScanCount = getLexmarkTotalScans(device,snmp)) > 0) {
            saveCount(device.internalId,170,aScanCount,counts,cf_conn,"SHAL"); // Lexmark Scans
        }
        counts.clear();
        countMap.clear();
        return true;
    }
    
    // code built from the keywords in a counter label: 0 for skipped labels, -1 for missing or short labels
    private static int scoreLabel(String s) {
        // A result of -1 for null or short labels is not a codeMap key either, so such entries are
        // ignored.
        if ((s == null) || (s.length() < 6)) {
            return -1;
        }
        s = s.toUpperCase();
        for (String skip : skipLabels) {
            if (s.contains(skip)) {
                return 0;
            }
        }
        int score = 0;
        for (int i = 0; i < keywordCount; i++) {
            String keyword = keywordLabels[i];
            if (s.contains(keyword)) {
                score += keywordWeights[i];
            }
        }
        return score;
    }
    
    private static int getLexmarkTotalScans(MonitorDevice device,SnmpSession snmp) {
        int aScanCount = 0;
        try {
            int count = 0;
            W wValue = null;
            wValue = snmp.get(totalScansOid);
            // count is pre-incremented, so at most 99 entries are summed; the walk stops on null
            // or on a failed check against totalScansOid, and non-positive values are skipped.
            for (;++count < 100 && wValue != null && wValue.a().a(totalScansOid);) {
                int iSize = readVarbindInt(wValue);
                if (iSize > 0)  {
                    aScanCount += iSize;
                }
                wValue = snmp.get(wValue.a());
            }
        } catch (Exception e) {
            // On an exception the partial sum gathered so far is returned.
            log.error("getLexmarkTotalScans for Sharp ID " + device.internalId,e);
        }        
        return aScanCount;
    }
}
