/*
 * Dispatches page-counter collection to a reader for each printer vendor, which stores results
 * through BaseCounter's helpers. Each collect method creates its vendor reader on first use and
 * keeps it in this instance, so the reader keeps the configManager from that first call and is
 * reused for every later device. Many vendors first record the lifetime page count through
 * saveCurrentPageCount and run the vendor reader only if that succeeds; the others call the reader
 * directly. When countCollectAll is on, some vendors also run a secondary reader whose result is
 * ignored. countCollectAll and debugMode are static, shared by all instances and read by
 * BaseCounter.
 */
package com.bradano.counters;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.command.MibConstants;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;
import com.bradano.snmp.VarBind;

public class CounterCollector {

	/**
	 * Each primary reader stays null until its vendor's collect method first runs, then is reused
	 * for all later devices of that vendor.
	 */
	private RicohCounter ricohCounter = null;
	private XeroxCounter xeroxCounter = null;
	private SamsungCountReader samsungCounter = null;
	private HpCountReader hpCounter = null;
	private SharpCountReader sharpCounter = null;
    private CounterCollector2 konicaCounter = null;
    private BrotherCountCollector brotherCounter = null;
    private SnmpLifetimeCounter panaCounter = null;
    private KyoceraCounterReader kyoCounter = null;
    private EfiCounter efiCounter = null;
    private CanonCountCollector canonCounter = null;
    private LexmarkCountReader lexmarkCounter = null;
    private MemoryCounter memjetCounter = null;
    private OkiCounter2 okiCounter = null;
    private ToshibaCountReader toshibaCounter = null;
    private EpsonCounter epsonCounter = null;
    private ZebraCounter zebraCounter = null;
    private KipCounterCollector kipCounter = null;
    private DellCounter dellCounter = null;
    private FujifilmCounter fujifilmCounter = null;
    private OceCounter oceCounter = null;
    // secondary counters, only used when all counts are collected
    private TimedCounter sharpSecondaryCounter = null;
    private RicohCounter2 ricohSecondaryCounter = null;
	private CountTypeCollector xeroxSecondaryCounter = null;
	private ExtendedCounter panaSecondaryCounter = null;
	private CountIdCollector canonSecondaryCounter = null;
	private DescribedCounter oceSecondaryCounter = null;
   	private CanonDutyCounter canonDutyCounter = null;

    /**
     * Because this is static, each new CounterCollector overwrites it for every instance and for
     * BaseCounter.isAllCountCodesStale.
     */
    private static boolean countCollectAll = true;
   	/**
   	 * Changed only through setDebugMode. BaseCounter.saveAllCount queues WAN messages only while
   	 * it is true.
   	 */
   	private static boolean debugMode = false;
    public static final String [] vendorXlatKeys = { "ricoh_xlat", "oki_xlat", "kyo_xlat", "hp_xlat" };

   private static final Logger logger = LoggerFactory.getLogger(CounterCollector.class);


	/**
	 * Reads "count_collect_all" using the current static value as the default. A missing key
	 * therefore keeps whatever an earlier instance set, which is initially true.
	 */
	public CounterCollector(LicenceManager configManager) {
		countCollectAll = configManager.getWebinfBoolean("count_collect_all", countCollectAll);
		// flag to allow email on bad reads
		BaseCounter.sendEmails = configManager.getWebinfBoolean("count_send_emails", false);
	}

	public static void setDebugMode(boolean enabled) {
		debugMode = enabled;
	}

	public static boolean getCountCollectAll() {
		return countCollectAll;
	}

	public static boolean getDebugMode() {
		return debugMode;
	}

    /**
     * Issues one SNMP get on the lifetime marker count OID and returns its value as an int.
     * Returns -999999 when no value comes back or when the returned OID does not start with the
     * requested one.
     */
    public static int readSnmpCount(SnmpSession mySnmp) {
        uk.co.westhawk.snmp.c.n vcBaseOid = new uk.co.westhawk.snmp.c.n(MibConstants.prtMarkerLifeCountOid);
        VarBind vc = new VarBind(mySnmp.get(vcBaseOid));
        if (vc.getVarBindValue()==null)
            return -999999;
        if (vc.startsWith(vcBaseOid))
            return vc.getIntValue();
        return -999999;
    }


	// save current value of pagecount OID 1 
	public static boolean saveCurrentPageCount(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, String vendorTrace) {
        try {
            // count type 1 is overall life page count
            int totalPageCount = MonitorUtils.getLifetimePageCount(myDev, mySnmp);
            if (totalPageCount < 0)
                return false;

            String nowStr = LicenceManager.currentTimestamp();
            // now either create or set current_count rows
            try {
                String SQL = "SELECT count_value,last_update FROM current_counts WHERE internal_id = " + myDev.internalId + " and count_type = 1";
                int currentDbValue;
                ResultSet crs = myStmt.executeQuery(SQL);
                if (crs != null && crs.next()) {
                    currentDbValue = crs.getInt(1);
                    // Any increase over the stored value is written as the new count.
                    if (currentDbValue < totalPageCount) {
                        // overall pagecount has increased. Save current value
                        SQL = "UPDATE current_counts SET updated = 'N',count_value = " + totalPageCount +
                                ",last_update = '" + nowStr + "' " +
                                "WHERE internal_id = " + myDev.internalId + " and count_type = 1";
                        myStmt.executeUpdate(SQL);
                    }
                    else {
                        // A reading is treated as plausible when it is at least half the stored
                        // value and no more than 1000 below it. In that case only the timestamp is
                        // refreshed and the higher stored count is kept. With 10000 stored, 9500
                        // passes both tests and only touches last_update, 8000 fails the 1000
                        // test, and 4000 fails both. An equal reading also takes this branch.
                        if (totalPageCount >= (currentDbValue/2) && (totalPageCount >= (currentDbValue-1000))) {
                            // current reading seems close enough to what it should be
                            // don't update the count value
                            SQL = "UPDATE current_counts SET updated = 'N',last_update = '" + nowStr + "' " +
                                    "WHERE internal_id = " + myDev.internalId + " and count_type = 1";
                            myStmt.executeUpdate(SQL);
                        } else {
                            // reading dropped too far: save the new count and mark it as a reset
                            SQL = "UPDATE current_counts SET updated = 'N',base_oid='RESET',count_value = " + totalPageCount + ",last_update = '" +
                                    nowStr + "' " +
                                    "WHERE internal_id = " + myDev.internalId + " and count_type = 1";
                            myStmt.executeUpdate(SQL);
                        }
                    }
                } else {
                    // This is the first reading for the device. vendorTrace is written to base_oid
                    // only here. Later updates leave base_oid unchanged unless a reset overwrites
                    // it.
                    SQL = "INSERT INTO current_counts(internal_id,count_type,count_value," +
                            "last_update,base_oid)VALUES(" +
                            myDev.internalId + ",1," + totalPageCount + ",'" +
                            nowStr + "','" + vendorTrace + "')";
                    myStmt.executeUpdate(SQL);
                }
            } catch (Exception ex) {
                logger.error("getLifePages for device " + myDev.internalId, ex);
            }
            return true;
        } catch (Exception ex) {
            logger.error("getLifePages for device " + myDev.internalId, ex);
            return false;
        }
	}

    // one method per manufacturer

    // EFI
    public final boolean collectEfiCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        boolean hasCollectedBasic = saveCurrentPageCount(myDev, myStmt, mySnmp, "Efi");
        if (hasCollectedBasic) {
            if (efiCounter == null)
                efiCounter = new EfiCounter(configManager);
            try {
                efiCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getEfiCounts for device " + myDev.internalId, ex);
            }
            return true;
        }
        return false;
    }

    /**
     * Follows the EFI pattern, with the "Mem" trace and the MemoryCounter reader.
     */
    public final boolean collectMemjetCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        boolean hasCollectedBasic = saveCurrentPageCount(myDev, myStmt, mySnmp, "Mem");
        if (hasCollectedBasic) {
            // Memjet
            if (memjetCounter == null)
                memjetCounter = new MemoryCounter(configManager);
            try {
                memjetCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getMemjetCounts for device " + myDev.internalId, ex);
            }
            return true;
        }
        return false;
    }

    // Lexmark
    public final boolean collectLexmarkCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        if (lexmarkCounter == null)
            lexmarkCounter = new LexmarkCountReader(configManager);
        try {
            lexmarkCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
        } catch (Exception ex) {
            logger.error("Error in getLexmarkCounts for device " + myDev.internalId, ex);
        }
        return true;
    }

    // Kyocera
    public final boolean collectKyoCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        if (kyoCounter == null)
            kyoCounter = new KyoceraCounterReader(configManager);
        try {
            kyoCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
        } catch (Exception ex) {
            logger.error("Error in getKyoCounts for device " + myDev.internalId, ex);
        }
        return true;
    }

    // Panasonic
    public final boolean collectPanaCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        boolean retval = false;
        boolean hasCollectedBasic = saveCurrentPageCount(myDev, myStmt, mySnmp, "Pana");
        if (hasCollectedBasic) {
            if (panaCounter == null)
                panaCounter = new SnmpLifetimeCounter(configManager);
            try {
                retval = panaCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getPanaCounts for device " + myDev.internalId, ex);
            }
        }
        // secondary counts wanted?
        if (CounterCollector.countCollectAll) {
            if (panaSecondaryCounter == null)
                panaSecondaryCounter = new ExtendedCounter(configManager);
            try {
                // return value does not affect things
                panaSecondaryCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getPanaCounts for device " + myDev.internalId, ex);
            }
        }
        return retval;
    }

    // Brother
    public final boolean collectBrotherCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        boolean hasCollectedBasic = saveCurrentPageCount(myDev, myStmt, mySnmp, "Brother");
        if (hasCollectedBasic) {
            if (brotherCounter == null)
                brotherCounter = new BrotherCountCollector(configManager);
            try {
                brotherCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getBrotherCounts for device " + myDev.internalId, ex);
            }
            return true;
        }
        return false;
    }

    // Konica Minolta
    public final boolean collectKonicaCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        boolean hasCollectedBasic = saveCurrentPageCount(myDev, myStmt, mySnmp, "Konica");
        if (hasCollectedBasic) {
            if (konicaCounter == null)
                konicaCounter = new CounterCollector2(configManager);
            try {
                konicaCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getKonicaCounts for device " + myDev.internalId, ex);
            }
            return true;
        }
        return false;
    }

    // Sharp code
    public final boolean collectSharpCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        boolean retval = false;
        boolean hasCollectedBasic = saveCurrentPageCount(myDev, myStmt, mySnmp, "Sharp");
        if (hasCollectedBasic) {
            if (sharpCounter == null)
                sharpCounter = new SharpCountReader(configManager);
            try {
                retval = sharpCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getSharpCounts for device " + myDev.internalId, ex);
            }
        }
        // secondary counts wanted?
        if (CounterCollector.countCollectAll) {
            if (sharpSecondaryCounter == null)
                sharpSecondaryCounter = new TimedCounter(configManager);
            try {
                // return value does not affect things
                sharpSecondaryCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getSharpCounts for device " + myDev.internalId, ex);
            }
        }
        return retval;
    }

    // Canon
    public final boolean collectCanonCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        boolean retval = false;
        boolean hasCollectedBasic = saveCurrentPageCount(myDev, myStmt, mySnmp, "Canon");
        if (hasCollectedBasic) {
            if (canonCounter == null)
                canonCounter = new CanonCountCollector(configManager);
            try {
                retval = canonCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getCanonCounts for device " + myDev.internalId, ex);
            }
        }
        // Stays an empty map when the duty counter is unavailable, so CountIdCollector.collect
        // receives an empty map rather than null.
        Map namedInstances = Collections.emptyMap();
        if (com.bradano.counters.CanonDutyCounter.isAvailable(myDev)) {
            // The limits are read from configuration only when the duty counter is first built,
            // with defaults of 10 and 200. A later change to canon_duty_counter_timeout or
            // canon_duty_counter_max_lines takes effect only in a new CounterCollector.
            if (canonDutyCounter == null) {
                // configurable reader limits
                int readTimeout = 10;
                int readMaxLines = 200;
                readTimeout = configManager.getWebinfInt("canon_duty_counter_timeout", readTimeout);
                readMaxLines = configManager.getWebinfInt("canon_duty_counter_max_lines", readMaxLines);
                canonDutyCounter = new com.bradano.counters.CanonDutyCounter(configManager, readTimeout, readMaxLines);
            }
            // This call is not inside a try block, so an exception from readCounters leaves the
            // method before the secondary collection runs.
            namedInstances = canonDutyCounter.readCounters(myDev, myStmt);
        }
        if (CounterCollector.countCollectAll) {
            if (canonSecondaryCounter == null) {
                canonSecondaryCounter = new CountIdCollector(configManager);
            }
            try {
                // return value does not affect things
                canonSecondaryCounter.collect(myDev, myStmt, mySnmp, namedInstances);
            } catch (Exception ex) {
                logger.error("Error in getCanonCounts for device " + myDev.internalId, ex);
            }
        }
        return retval;
    }

    // Oki
    public final boolean collectOkiCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        boolean retval = false;
        if (okiCounter == null) {
            okiCounter = new OkiCounter2(configManager);
        }
        try {
            retval = okiCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
        } catch (Exception ex) {
            logger.error("Error in getOkiCounts for device " + myDev.internalId, ex);
        }
        return retval;
    }

    // Ricoh
    public final boolean collectRicohCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        boolean retval = false;
        if (ricohCounter == null) {
            ricohCounter = new  RicohCounter(configManager);
        }
        try {
            retval = ricohCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
        } catch (Exception ex) {
            logger.error("Error in getRicohCounts for device " + myDev.internalId, ex);
        }
        // secondary counts
        if (CounterCollector.countCollectAll) {
            if (ricohSecondaryCounter == null) {
                ricohSecondaryCounter = new RicohCounter2(configManager);
            }
            try {
                // retval does not affect things
                ricohSecondaryCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getRicohCounts for device " + myDev.internalId, ex);
            }
        }
        return retval;
    }

    // Samsung
    public final boolean collectSamsungCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        boolean hasCollectedBasic = saveCurrentPageCount(myDev, myStmt, mySnmp, "Samsung");
        if (hasCollectedBasic) {
            if (samsungCounter == null)
                samsungCounter = new SamsungCountReader(configManager);
            try {
                return samsungCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getSamsungCounts for device " + myDev.internalId, ex);
            }
        }
        return false;
    }

    // Toshiba
    public final boolean collectToshibaCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        // Follows the EFI pattern with the "TOSH" trace. A saved basic count gives true regardless
        // of the Toshiba reader.
        boolean hasCollectedBasic = saveCurrentPageCount(myDev, myStmt, mySnmp, "TOSH");
        if (hasCollectedBasic) {
            if (toshibaCounter == null)
                toshibaCounter = new ToshibaCountReader(configManager);
            try {
                toshibaCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getToshCounts for device " + myDev.internalId, ex);
            }
            return true;
        }
        return false;
    }

    /**
     * Reverses the usual order: the vendor reader runs first through getCounts, which takes the
     * session before the statement.
     */
    public final boolean collectXeroxCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        boolean retval = false;
        if (xeroxCounter == null)
            xeroxCounter = new XeroxCounter(configManager);
        try {
            retval = xeroxCounter.getCounts(myDev, mySnmp, myStmt);
        } catch (Exception ex) {
            logger.error("Error in getXeroxCounts for device " + myDev.internalId, ex);
        }
        // Runs when getCounts returns false or throws. retval is returned unchanged, so the caller
        // sees false even when this fallback stores a page count.
        if (!retval) {
            // fall back to the lifetime page count; the result is not reported
            saveCurrentPageCount(myDev, myStmt, mySnmp, "Xerox");
        }
        // secondary counts wanted?
        if (CounterCollector.countCollectAll) {
            if (xeroxSecondaryCounter == null)
                xeroxSecondaryCounter = new CountTypeCollector(configManager);
            try {
                // return value does not affect things
                xeroxSecondaryCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getXeroxCounts for device " + myDev.internalId, ex);
            }
        }
        return retval;
    }


    // HP
    public final boolean collectHPCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        boolean retval = false;
        if (hpCounter == null)
            hpCounter = new HpCountReader(configManager);
        try {
            retval = hpCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
        } catch (Exception ex) {
            logger.error("Error in getHPCounts for device " + myDev.internalId, ex);
        }
        return retval;
    }

    /**
     * Follows the Samsung pattern: false unless the basic count was saved and the Epson reader
     * itself returns true.
     */
    public final boolean collectEpsonCounts(MonitorDevice myDev, Statement myStmt, SnmpSession mySnmp, LicenceManager configManager) {
        boolean hasCollectedBasic = saveCurrentPageCount(myDev, myStmt, mySnmp, "Epson");
        if (hasCollectedBasic) {
            if (epsonCounter == null)
                epsonCounter = new EpsonCounter(configManager);
            try {
                return epsonCounter.collectDefaultCounts(myDev, myStmt, mySnmp);
            } catch (Exception ex) {
                logger.error("Error in getEpsonCounts for device " + myDev.internalId, ex);
            }
        }
        return false;
    }


    /**
     * Zebra, KIP, Dell and Fujifilm hand the call straight to their reader, with no lifetime
     * page-count step and no secondary reader. An exception is logged and returned as false.
     */
    public final boolean collectZebraCounts(MonitorDevice dev, Statement conn, SnmpSession snmp, LicenceManager cfgMgr) {
        if (zebraCounter == null) {
            zebraCounter = new ZebraCounter(cfgMgr);
        }

        try {
            return zebraCounter.collectDefaultCounts(dev, conn, snmp);
        } catch (Exception ex) {
            logger.error("Error in getZebraCounts for device {}", dev.internalId, ex);
            return false;
        }
    }

    public final boolean collectKipCounts(MonitorDevice dev, Statement conn, SnmpSession snmp, LicenceManager cfgMgr) {
        if (kipCounter == null) {
            kipCounter = new KipCounterCollector(cfgMgr);
        }

        try {
            return kipCounter.collectDefaultCounts(dev, conn, snmp);
        } catch (Exception ex) {
            logger.error("Error in getKipCounts for device {}", dev.internalId, ex);
            return false;
        }
    }

    public final boolean collectDellCounts(MonitorDevice dev, Statement conn, SnmpSession snmp, LicenceManager cfgMgr) {
        if(dellCounter == null) {
            dellCounter = new DellCounter(cfgMgr);
        }

        try {
            return dellCounter.collectDefaultCounts(dev, conn, snmp);
        } catch(Exception ex) {
            logger.error("Error in getDellCounts for device {}", dev.internalId, ex);
            return false;
        }
    }

    public final boolean collectFujifilmCounts(MonitorDevice dev, Statement conn, SnmpSession snmp, LicenceManager cfgMgr) {
        if(fujifilmCounter == null) {
            fujifilmCounter = new FujifilmCounter(cfgMgr);
        }

        try {
            return fujifilmCounter.collectDefaultCounts(dev, conn, snmp);
        } catch(Exception ex) {
            logger.error("Error in getFujifilmCounts for device {}", dev.internalId, ex);
            return false;
        }
    }

    /**
     * Returns the primary OceCounter result. The DescribedCounter secondary runs regardless of
     * that result whenever countCollectAll is on.
     */
    public final boolean collectOceCounts(MonitorDevice dev, Statement conn, SnmpSession snmp, LicenceManager cfgMgr) {
        boolean retval = false;
        if(oceCounter == null) {
            oceCounter = new OceCounter(cfgMgr);
        }

        try {
            retval = oceCounter.collectDefaultCounts(dev, conn, snmp);
        } catch(Exception ex) {
            logger.error("Error in getOceCounts for device {}", dev.internalId, ex);
        }
        if (CounterCollector.countCollectAll) {
            if (oceSecondaryCounter == null)
                oceSecondaryCounter = new DescribedCounter(cfgMgr);
            try {
                // return value does not affect things
                oceSecondaryCounter.collectDefaultCounts(dev, conn, snmp);
            } catch (Exception ex) {
                logger.error("Error in getOceCounts for device " + dev.internalId, ex);
            }
        }
        return retval;
    }

}
