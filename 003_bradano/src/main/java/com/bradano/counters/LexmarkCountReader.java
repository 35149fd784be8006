/*
 * Reads usage counts from devices over SNMP and stores them per count type. collectDefaultCounts
 * keeps one DeviceCounters per device id across calls and lets it re-probe which tables the device
 * answers. It then walks each available table with getNextValues, sums rows into maps keyed by
 * count code, and passes sums above scanThreshold to reportCountOnce. When no page-table pair is
 * known, it falls back to CounterCollector.saveCurrentPageCount and a short walk under
 * legacyRootOid. The return value is true only when page-table maps were filled or a fallback
 * count was stored.
 */
package com.bradano.counters;

import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public class LexmarkCountReader extends BaseCounter {
	/**
	 * A count must be strictly greater than this to be stored, so with the default of 0, zero
	 * counts are never reported.
	 */
	private int		scanThreshold	= 0;

	/**
	 * One DeviceCounters per cp.internalId, kept for the reader's lifetime so that probe results
	 * and known count types survive between calls.
	 */
	private HashMap	deviceCounters	= new HashMap();
	
	private final static Logger log = LoggerFactory.getLogger(LexmarkCountReader.class);
	
	public LexmarkCountReader(LicenceManager licMan) {
		super(licMan);
		if (licMan != null) {
			scanThreshold = licMan.getWebinfInt("lexmark_count_threshold", 0);
			// logJobCounts is static, so this setting applies to every DeviceCounters, and the
			// last reader constructed decides it.
			DeviceCounters.logJobCounts = licMan.getWebinfBoolean("lex_log_jobcounts", false);
		}
	}
	
	@Override
	public final boolean collectDefaultCounts( MonitorDevice cp, Statement stmt, SnmpSession snmpHandler ) {
		int scanCount = 0;
		DeviceCounters counters = null;
		int lexMapReads = 0;
		boolean countsSaved = false;
		
		if (MonitorUtils.debugLevel > 2) {
			log.info("Starting read for Lexmark ID " + cp.internalId);
		}

		// A new device loads its stored count types from the database here, so stmt must be open
		// on the first call for each id.
		if (deviceCounters.containsKey( cp.internalId)) {
			counters = (DeviceCounters)deviceCounters.get( cp.internalId);
		} else {
			counters = new DeviceCounters( cp.internalId, stmt);
			deviceCounters.put( cp.internalId, counters);
		}
		
		// poll runs before any has/lacks check so that the capability flags are current for this
		// call.
		counters.poll(snmpHandler);
		
		if (counters.hasPageCounts()) {
			int pageCount = 0;
			int pageKey = 0;
			int colorCount = 0;
			int bwCount = 0;
			HashMap countContainer = new HashMap();
			HashMap countContainerB = new HashMap();
			HashMap countContainerP = new HashMap();
			lexMapReads = 0;

			W[] results = null;
			try {
				// The four columns are walked in step. The walk starts only when the first reply
				// passes every column check and the greater-than-14 test, and a row is used only
				// when b(14) agrees across all four columns.
				results = snmpHandler.getNextValues( new n[] { DeviceCounters.pageIndexOid,
						DeviceCounters.pageKeyOid, counters.activeCountOid, counters.activeTypeOid });
				if (results != null && results.length == 4 && results[0].a().a( DeviceCounters.pageIndexOid)) {
					if (results[0].a().a() > 14 && results[1].a().a( DeviceCounters.pageKeyOid)
							&& results[2].a().a( counters.activeCountOid) && results[3].a().a( counters.activeTypeOid)) {
						while (true) {
							long exIndex = results[0].a().b( 14);
							if (results[1].a().b( 14) == exIndex && results[2].a().b( 14) == exIndex
									&& results[3].a().b( 14) == exIndex) {
								// By position: pageKey comes from the index column, pageCount from
								// the key column, colorCount from the active count column and
								// bwCount from the active type column.
								pageKey = readVarbindInt( results[0]);
								pageCount = readVarbindInt( results[1]);
								colorCount = readVarbindInt( results[2]);
								bwCount = readVarbindInt( results[3]);
								scanCount += colorCount + bwCount;

								// Rows sharing a key are summed. Two rows with pageKey 4 and
								// colorCount 10 and 5 leave 15 under key 4, which is later stored
								// as type 10000 + 101 = 10101.
								if (countContainer.containsKey( pageKey)) {
									countContainer.put( pageKey, ((Integer)countContainer.get( pageKey)).intValue()
											+ colorCount);
								} else {
									countContainer.put( pageKey, colorCount);
								}

								if (countContainerB.containsKey( pageKey)) {
									countContainerB.put( pageKey, ((Integer)countContainerB.get( pageKey)).intValue()
											+ bwCount);
								} else {
									countContainerB.put( pageKey, bwCount);
								}

								// countContainerP is keyed by pageCount instead and sums both
								// counts. Its keys go through scanMap, so key 32 becomes type 17.
								if (countContainerP.containsKey( pageCount)) {
									countContainerP.put( pageCount, ((Integer)countContainerP.get( pageCount)).intValue()
											+ colorCount + bwCount);
								} else {
									countContainerP.put( pageCount, colorCount + bwCount);
								}

							}
							// Each step is built from the previous replies. The walk ends after 80
							// steps or once the first column leaves pageIndexOid, so longer tables
							// are cut short.
							results = snmpHandler.getNextValues( new n[] { results[0].a(), results[1].a(),
									results[2].a(), results[3].a() });

							if (++lexMapReads >= 80
									|| results == null || results.length != 4 || results[0] == null || !results[0].a()
											.a( DeviceCounters.pageIndexOid)) {
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				log.error("getCounts for " + cp.internalId, e);
			}
			if (MonitorUtils.debugLevel > 2) {
				log.info("Read page size counts for " + cp.internalId + ", reads = " + lexMapReads);
			}

			if (!countContainer.isEmpty()) {
				// countsSaved is set whenever the map has entries, even if none of them passes the
				// threshold or appears in the size map.
				countsSaved = true;
				Iterator counterIterator = countContainer.keySet().iterator();
				while (counterIterator.hasNext()) {
					int pageIndex = ((Integer)counterIterator.next()).intValue();
					// pageCount and colorCount are reused here as temporaries for the summed
					// value.
					if ((pageCount = ((Integer)countContainer.get( pageIndex)).intValue()) > scanThreshold) {

						if (DeviceCounters.pageSizeMap.containsKey( pageIndex)) {
							counters.reportCountOnce( this, stmt, 10000
									+ ((Integer)DeviceCounters.pageSizeMap.get( pageIndex)).intValue(), pageCount,
									"LEXB");
						}
					}
				}
			}
			if (!countContainerB.isEmpty()) {
				countsSaved = true;
				Iterator counterIterator = countContainerB.keySet().iterator();
				while (counterIterator.hasNext()) {
					int pageIndex = ((Integer)counterIterator.next()).intValue();
					if ((colorCount = ((Integer)countContainerB.get( pageIndex)).intValue()) > scanThreshold) {

						if (DeviceCounters.pageSizeMap.containsKey( pageIndex)) {
							// Same rule as above, with base 30000 for sums from the active type
							// column.
							counters.reportCountOnce( this, stmt, 30000
									+ ((Integer)DeviceCounters.pageSizeMap.get( pageIndex)).intValue(), colorCount, "LEXB");
						}
					}
				}
			}
			// Unlike the two maps above, this map does not set countsSaved.
			if (!countContainerP.isEmpty()) {
				Iterator counterIterator = countContainerP.keySet().iterator();
				while (counterIterator.hasNext()) {
					int pageIndex = ((Integer)counterIterator.next()).intValue();
					if ((colorCount = ((Integer)countContainerP.get( pageIndex)).intValue()) > scanThreshold) {

						if (DeviceCounters.scanMap.containsKey( pageIndex)) {
							counters.reportCountOnce( this, stmt,
									((Integer)DeviceCounters.scanMap.get( pageIndex)).intValue(), colorCount, "LEXM");
						}
					}
				}
			}
			int count;
			// A value from readSnmpCount takes priority for type 1; the summed scanCount is used
			// only when that call returns a negative value.
			if ((count = CounterCollector.readSnmpCount( snmpHandler)) >= 0) {
				counters.reportCountOnce( this, stmt, 1, count, "Lexmark");
			} else  if (scanCount > scanThreshold) {
				counters.reportCountOnce( this, stmt, 1, scanCount, "LEXM");
			}
		}
		
		if (counters.hasScanCounts()) {
			// scanCount is reset so that the page-table total does not carry into this section.
			scanCount = 0;
			lexMapReads = 0;
			HashMap scanCountContainer = new HashMap();
			W[] results = null;
			try {
				int scanType = 0;
				int scanKey = 0;
				int scanCount2 = 0;
				int convKey = 0;
				results = snmpHandler.getNextValues( new n[] { DeviceCounters.scanTableOid,
						DeviceCounters.scanCountOid, DeviceCounters.scanTypeOid });
				if (results != null && results.length == 3 && results[0].a().a( DeviceCounters.scanTableOid)) {
					if (results[0].a().a() > 14 && results[1].a().a( DeviceCounters.scanCountOid)
							&& results[2].a().a( DeviceCounters.scanTypeOid)) {
						while (true) {
							long exIndex = results[0].a().b( 14);
							if (results[1].a().b( 14) == exIndex && results[2].a().b( 14) == exIndex) {
								// Rows whose key has no entry in pageSizeMap are skipped, and the
								// key is replaced by its mapped value before a base is added.
								scanKey = readVarbindInt( results[1]);
								if (DeviceCounters.pageSizeMap.containsKey( scanKey)) {
									scanKey = ((Integer)DeviceCounters.pageSizeMap.get( scanKey)).intValue();
									scanType = readVarbindInt( results[0]);
									scanCount2 = readVarbindInt( results[2]);

									// The low three bits of the scan type select the count code range
									switch (scanType % 8) {
										case 2:
											convKey = scanKey + 3090000;
											break;
										case 1:
											convKey = scanKey + 2090000;
											break;
										default:
											convKey = scanKey + 90000;

									}
									if (scanCountContainer.containsKey( convKey)) {
										scanCountContainer.put( convKey, ((Integer)scanCountContainer.get( convKey))
												.intValue()
												+ scanCount2);
									} else {
										scanCountContainer.put( convKey, scanCount2);
									}

								}
							}
							results = snmpHandler.getNextValues( new n[] { results[0].a(), results[1].a(),
									results[2].a() });
							// The same limit of 80 steps applies, and the walk ends once the first
							// column leaves scanTableOid.
							if (++lexMapReads >= 80
									|| results == null || results.length != 3 || results[0] == null || !results[0].a()
											.a( DeviceCounters.scanTableOid)) {
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				log.error("getCounts for " + cp.internalId, e);
			}
			if (MonitorUtils.debugLevel > 2) {
				log.info("Read scan counts for " + cp.internalId + ", reads = " + lexMapReads);
			}
			if (!scanCountContainer.isEmpty()) {
				Iterator counterIterator = scanCountContainer.keySet().iterator();
				while (counterIterator.hasNext()) {
					int scanCode = ((Integer)counterIterator.next()).intValue();
					if ((scanCount = ((Integer)scanCountContainer.get( scanCode)).intValue()) > scanThreshold) {
						counters.reportCountOnce( this, stmt, scanCode, scanCount, "LEXM");
					}
				}
			}
		}
		if (counters.hasLegacyCounts()) {
			try {
				lexMapReads = 0;
				W[] results;
				results = null;
				int totalBW = 0;
				int totalColor = 0;
				int totalDuplex = 0;
				int totalScans = 0;
	
				results = snmpHandler.getNextValues( new n[] { DeviceCounters.legacyIdOid,
						DeviceCounters.legacyTypeOid, DeviceCounters.legacyCountOid });

				// The pre-increment caps the walk at 99 rows, and all three columns must still
				// pass their checks for a row to be read.
				while (++lexMapReads < 100 && results != null && results.length == 3
						&& results[0].a().a( DeviceCounters.legacyIdOid)
						&& results[1].a().a( DeviceCounters.legacyTypeOid)
						&& results[2].a().a( DeviceCounters.legacyCountOid)) {

					int id = readVarbindInt( results[0]);
					int type = readVarbindInt( results[1]);
					int count = readVarbindInt( results[2]);
					// Only rows of type 4 carry the totals, keyed by row id
					if (type == 4) {
						// A later row with the same id overwrites the earlier value instead of
						// adding to it.
						if (id == 90) {
							totalBW = count;
						} else if (id == 91) {
							totalColor = count;
						} else if (id == 92) {
							totalDuplex = count;
						} else if (id == 3) {
							totalScans = count;
						}

					}
					results = snmpHandler.getNextValues( new n[] { results[0].a(), results[1].a(), results[2].a() });
				}
				if (totalBW > scanThreshold) {
					counters.reportCountOnce( this, stmt, 250250, totalBW, "LEXT");
				}
				if (totalColor > scanThreshold) {
					counters.reportCountOnce( this, stmt, 270250, totalColor, "LEXT");
				}
				if (totalDuplex > scanThreshold) {
					counters.reportCountOnce( this, stmt, 290250, totalDuplex, "LEXT");
				}
				// The scan total is stored only when the sum of the three page totals also passes
				// the threshold.
				if (totalBW + totalColor + totalDuplex > scanThreshold) {
	
					if (totalScans > scanThreshold) {
						counters.reportCountOnce( this, stmt, 210250, totalScans, "LEXT");
					}
				}
			} catch (Exception e) {
				log.error("getCounts for " + cp.internalId, e);
			}
		}
		// Job rows are read only when logging is on; they feed the summary that poll prints on the
		// call after each probe.
		if (DeviceCounters.logJobCounts && counters.hasJobCounts()) {
			lexMapReads = 0;
			W[] results = null;
			try {
				results = snmpHandler.getNextValues(new n[] { DeviceCounters.jobIdOid,
						DeviceCounters.jobUserOid, DeviceCounters.jobStatusOid, DeviceCounters.jobSizeOid});
				if (results != null && results.length == 4 && results[0].a().a( DeviceCounters.jobIdOid)) {
					if (results[0].a().a() > 14 && results[1].a().a( DeviceCounters.jobUserOid)
							&& results[2].a().a( DeviceCounters.jobStatusOid) && results[3].a().a( DeviceCounters.jobSizeOid)) {
						while (true) {
							long exIndex = results[0].a().b( 14);
							if (results[1].a().b( 14) == exIndex && results[2].a().b( 14) == exIndex
									&& results[3].a().b( 14) == exIndex) {
							
								int id = readVarbindInt( results[0]);
								int user = readVarbindInt( results[1]);
								int status = readVarbindInt( results[2]);
								int size = readVarbindInt( results[3]);
								counters.addJobRecord(new JobRange(id, user, status, size));
							}
							results = snmpHandler.getNextValues( new n[] { results[0].a(), results[1].a(),
									results[2].a(), results[3].a()});

							// At most 11 steps, so only the first rows of the job table are
							// collected.
							if (++lexMapReads >= 11
									|| results == null || results.length != 4 || results[0] == null || !results[0].a()
											.a( DeviceCounters.jobIdOid)) {
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				log.error("getCounts for " + cp.internalId, e);
			}
			if (MonitorUtils.debugLevel > 2) {
				log.info("Read jobs for " + cp.internalId + ", reads = " + lexMapReads);
			}
		}

		// Runs whenever no page-table pair has been found, which includes every call before a page
		// probe succeeds.
		if (counters.lacksPageCounts()) {
			int count = 0;
			long legacyItem = 0;
			// The general page count is saved first, whatever the walk below finds.
			CounterCollector.saveCurrentPageCount(cp, stmt, snmpHandler, "Lexmark");
			n legacyTray = new n(DeviceCounters.legacyRootOid);

			W value = null;
			try {
				value = snmpHandler.get( legacyTray);
				lexMapReads = 0;
				int total = 0;
				if (value != null && value.a().a( legacyTray)) {
					do {
						// Replies that fail the at-least-10 test on a().a() are skipped but still
						// move the walk forward.
						int side = value.a().a();
						if (side >= 10) {
							// legacyItem picks the code: 2 gives 10200, 3 gives 30200, and 11 to
							// 13 are summed into 100200; other items are ignored.
							legacyItem = value.a().b( DeviceCounters.legacyRootOid.length);
							count = readVarbindInt( value );
							if (legacyItem > 0 && count > scanThreshold) {
								switch ((int)legacyItem) {
									case 2: {
										counters.reportCountOnce( this, stmt, 10200, count, "LEX");
										countsSaved = true;
										break;
									}
									case 3: {
										counters.reportCountOnce( this, stmt, 30200, count, "LEX");
										countsSaved = true;
										break;
									}
									case 11:
									case 12:
									case 13:
										// Only items that individually pass the threshold are
										// added to total.
										total += count;
										break;
								}
							}
						}
						// Each request is built from the previous reply. The loop stops after 20
						// requests, once item 13 has been seen, or when the reply leaves
						// legacyRootOid.
						value = snmpHandler.get( value.a());
					} while (++lexMapReads < 20 && legacyItem < 13 && value != null && value.a().a( legacyTray));
					if (total > scanThreshold) {
						counters.reportCountOnce( this, stmt, 100200, total, "LEX");
						countsSaved = true;
					}
				}
			} catch (Exception e) {
				log.error("getCounts for " + cp.internalId, e);
			}
			if (MonitorUtils.debugLevel > 2) {
				log.info("Read legacy counts for " + cp.internalId + ", reads = " + lexMapReads);
			}
		}
		// The scan, legacy-table and job sections never set this flag.
		return countsSaved;
	}
};
