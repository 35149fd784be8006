/*
 * Tracks, for one device identified by internalId, which counter tables the device answers and
 * which count types are already stored. poll probes the page, scan, job and legacy tables through
 * SnmpSession on its first call and every 64th call after that. It sets a flag once a table
 * answers, and no code clears a flag, so only tables still missing are probed again. The reader
 * checks the has/lacks methods to decide which tables to walk. It sends each value through
 * reportCountOnce, which inserts a count type the first time and updates it afterwards, using the
 * set loaded from current_counts at construction.
 */
package com.bradano.counters;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public final class DeviceCounters implements Comparable {
	private static uk.co.westhawk.snmp.c.n	primaryTypeOid		= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 2, 2, 1, 7, 1 });
	static final uk.co.westhawk.snmp.c.n	scanTypeOid			= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 3, 1, 1, 4, 1 });
	static final uk.co.westhawk.snmp.c.n	scanCountOid		= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 3, 1, 1, 3, 1 });
	static final uk.co.westhawk.snmp.c.n	scanTableOid		= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 3, 1, 1, 2, 1 });
	private static uk.co.westhawk.snmp.c.n	secondaryCountOid	= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 2, 2, 1, 4, 1 });
	static final uk.co.westhawk.snmp.c.n	pageKeyOid			= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 2, 2, 1, 3, 1 });
	private static uk.co.westhawk.snmp.c.n	primaryCountOid		= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 2, 2, 1, 6, 1 });
	private static uk.co.westhawk.snmp.c.n	secondaryTypeOid	= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 2, 2, 1, 5, 1 });
	static final uk.co.westhawk.snmp.c.n	pageIndexOid		= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 2, 2, 1, 2, 1 });
	static final uk.co.westhawk.snmp.c.n	jobIdOid			= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 2, 5, 1, 2, 1 });
	static final uk.co.westhawk.snmp.c.n	jobUserOid			= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 2, 5, 1, 3, 1 });
	static final uk.co.westhawk.snmp.c.n	jobStatusOid		= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 2, 5, 1, 4, 1 });
	static final uk.co.westhawk.snmp.c.n	jobSizeOid			= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 2, 5, 1, 5, 1 });
	static final uk.co.westhawk.snmp.c.n	legacyIdOid			= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 2, 1, 1, 2 });
	static final uk.co.westhawk.snmp.c.n	legacyTypeOid		= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 2, 1, 1, 3 });
	static final uk.co.westhawk.snmp.c.n	legacyCountOid		= new uk.co.westhawk.snmp.c.n(
																	new long[] { 1, 3, 6, 1, 4, 1, 641, 6, 4, 2, 1, 1, 4 });
	
	/**
	 * Set by poll to either the primary or the secondary count/type column pair. They stay null
	 * until a page probe succeeds, which is why the reader walks them only after hasPageCounts
	 * returns true.
	 */
	uk.co.westhawk.snmp.c.n	activeCountOid		= null;
	uk.co.westhawk.snmp.c.n	activeTypeOid		= null;
	/**
	 * Root of the subtree the reader walks when no page-table pair was found; its length is also
	 * the position the reader passes to b() to pick the item.
	 */
	static final  long[]  legacyRootOid			= { 1, 3, 6, 1, 4, 1, 641, 2, 1, 5 };
	/**
	 * Parallel arrays: pageSizeKeys[i] maps to pageSizeValues[i]. The static block copies exactly
	 * 71 pairs, so both arrays and the loop bound must change together. For example, key 4 maps to
	 * 101, and the reader adds that to a base such as 10000 to form count type 10101.
	 */
	private static int[]	pageSizeKeys		= {
			1, 2, 3, 4, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 32, 33, 34, 35, 36, 64, 65, 66, 67, 68, 69, 70, 72, 73, 74, 75,
			76, 77, 78, 80, 81, 82, 83, 84, 85, 86, 96, 97, 98, 99, 100, 101, 102, 104, 105, 106, 107, 108, 109, 110, 112, 113, 114, 115,
			116, 117, 118, 136, 137, 138, 139, 140, 141, 142 };
	private static int[]	pageSizeValues		= {
			302, 200, 303, 101, 2, 3, 1, 15, 17, 304, 129, 305, 306, 307, 180, 308, 71, 309, 310, 311, 90, 312, 313, 314, 315, 27, 26, 25,
			24, 316, 317, 318, 319, 127, 320, 321, 322, 323, 324, 325, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338,
			339, 340, 32, 341, 342, 343, 344, 345, 346, 91, 347, 348, 349, 350, 351, 46, 45, 352 };
	/**
	 * Keys 3 to 16 map to themselves, and keys 32 to 37 map to 17 to 22; the loop copies all 20
	 * pairs.
	 */
	private static int[]	scanKeys			= { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 32, 33, 34, 35, 36, 37 };
	private static int[]	scanValues			= { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 };
	/**
	 * Raw HashMaps with autoboxed Integer keys and values. Callers look up with int keys, which
	 * box to equal Integers, and cast the results back to Integer.
	 */
	static final HashMap	pageSizeMap			= new HashMap();
	static final HashMap	scanMap				= new HashMap();
	static {
		for (int i = 0; i < 71; i++) {
			pageSizeMap.put(pageSizeKeys[i], pageSizeValues[i]);
		}
		for (int i = 0; i < 20; i++) {
			scanMap.put(scanKeys[i], scanValues[i]);
		}
	}
	/**
	 * Count types already present in current_counts for this device. The set is seeded at
	 * construction and extended by reportCountOnce, and it decides between insert and update.
	 */
	private HashSet	seenCountTypes	= new HashSet();

	private int		internalId	= 0;
	/**
	 * Capability flags set by poll; each starts false and is only ever assigned true.
	 */
	private boolean	pageCountsDone = false; 
	private boolean	scanCountsDone = false;
	private boolean	jobCountsDone  = false;
	private boolean	legacyCountsDone = false;
	// Capabilities are re-probed every 64 polls; the high start value forces a probe on the first poll
	private int	pollCount	= 999;
	
	/**
	 * Created on the first addJobRecord, so null means no job row was ever read; the message poll
	 * prints depends on that distinction.
	 */
	private TreeSet jobRecords = null;
	static boolean logJobCounts = false;
	
	/**
	 * Stored count types are loaded right away, so the Statement must be usable when the reader
	 * first sees a device.
	 */
	DeviceCounters( int probeId, Statement stmt ) {
		internalId = probeId;
		loadSeenCountTypes( stmt );
	}
	
	final void poll( SnmpSession snmpHandler ) {
		// pollCount is 1 only on the call after a probe cycle. The job summary therefore prints at
		// most once per 64 polls, and only when the job columns were found and logging is enabled.
		if ((pollCount == 1) && jobCountsDone && logJobCounts) {
			System.out.println(jobRecords == null ? "No job table in MIB" : (jobRecords.isEmpty() ? 
					"Something wrong: job table but no jobs, which should be impossible" : report()));
		}
		// The start value of 999 passes this test at once. Resetting to 0 plus the increment at
		// the end puts the next probe 64 calls later.
		if (pollCount > 63) {
			pollCount = 0;
			if (!pageCountsDone) {

				try {
					// Each probe asks for a column once; on a null or failing reply it waits one
					// second and asks again. A second failure leaves the flag unset until the next
					// cycle.
					W tb = snmpHandler.get( pageIndexOid);

					if (tb == null || !tb.a().a( pageIndexOid)) {
						try {
							Thread.sleep( 1000);
						} catch (Exception e) {}
						tb = snmpHandler.get( pageIndexOid);

					}
					// The primary count column is tried only when the page index column answered.
					// If the index did not answer, tb still holds the index reply, the primary
					// check below fails, and the secondary pair is tried anyway.
					if (tb != null && tb.a().a( pageIndexOid)) {
						tb = snmpHandler.get( primaryCountOid);

						if (tb == null || !tb.a().a( primaryCountOid)) {
							try {
								Thread.sleep( 1000);
							} catch (Exception e) {}
							tb = snmpHandler.get( primaryCountOid);

						}
					}
					if (tb != null && tb.a().a( primaryCountOid)) {
						activeCountOid = primaryCountOid;
						activeTypeOid = primaryTypeOid;
						pageCountsDone = true;
					} else {
						// If neither the primary nor the secondary column answers, activeCountOid
						// and activeTypeOid keep their previous values and pageCountsDone stays
						// false.
						tb = snmpHandler.get( secondaryCountOid);

						if (tb == null || !tb.a().a( secondaryCountOid)) {
							try {
								Thread.sleep( 1000);
							} catch (Exception e) {}
							tb = snmpHandler.get( secondaryCountOid);

						}
						if (tb != null && tb.a().a( secondaryCountOid)) {
							activeCountOid = secondaryCountOid;
							activeTypeOid = secondaryTypeOid;
							pageCountsDone = true;
						}
					}
				} catch (Exception e) {
					// Exceptions are printed and swallowed so that a failure in one probe does not
					// stop the later ones; the flag simply stays false.
					e.printStackTrace();
				}
			}
			if (!scanCountsDone) {
				try {
					W tb = snmpHandler.get( scanTableOid);

					if (tb == null || !tb.a().a( scanTableOid)) {
						try {
							Thread.sleep( 1000);
						} catch (Exception e) {}
						tb = snmpHandler.get( scanTableOid);

					}
					// Scan counts need both the scan table column and the scan count column; the
					// scan type column the reader also walks is not probed.
					if (tb != null && tb.a().a( scanTableOid)) {
						tb = snmpHandler.get( scanCountOid);

						if (tb == null || !tb.a().a( scanCountOid)) {
							try {
								Thread.sleep( 1000);
							} catch (Exception e) {}
							tb = snmpHandler.get( scanCountOid);

						}
						if (tb != null && tb.a().a( scanCountOid)) {
							scanCountsDone = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!jobCountsDone) {
				try {
					W tb = snmpHandler.get( jobIdOid);

					if (tb == null || !tb.a().a( jobIdOid)) {
						try {
							Thread.sleep( 1000);
						} catch (Exception e) {}
						tb = snmpHandler.get( jobIdOid);

					}
					if (tb != null && tb.a().a( jobIdOid)) {
						tb = snmpHandler.get( jobSizeOid);

						if (tb == null || !tb.a().a( jobSizeOid)) {
							try {
								Thread.sleep( 1000);
							} catch (Exception e) {}
							tb = snmpHandler.get( jobSizeOid);

						}
					}
					// As in the page probe, a failed job id check leaves tb holding that reply,
					// which fails the jobSizeOid test, so jobCountsDone needs both columns.
					if (tb != null && tb.a().a( jobSizeOid)) {
						jobCountsDone = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (!legacyCountsDone) {
				try {
					// All three legacy table columns must answer before legacy counts are used
					W[] varbinds = snmpHandler.getNextValues(new n[]{legacyIdOid, legacyTypeOid, legacyCountOid});
					if (varbinds != null && varbinds.length == 3 && varbinds[0].a().a(legacyIdOid) && 
							varbinds[1].a().a(legacyTypeOid) && varbinds[2].a().a(legacyCountOid)) {
						legacyCountsDone = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		pollCount++;
	}
	
	/**
	 * Called from poll only when jobRecords is non-empty. Rows are appended in the TreeSet's
	 * order, with no separator beyond what JobRange.toString produces.
	 */
	private String report() {
		Iterator iterator = jobRecords.iterator();
		StringBuilder builder = new StringBuilder("Job report for " + internalId + "\n");
		while (iterator.hasNext()) {
			builder.append(((JobRange)iterator.next()).toString());
		}
		return builder.toString();
	}
	
	final boolean hasJobCounts() {
		return jobCountsDone;
	}
	
	final boolean hasPageCounts() {
		return pageCountsDone;
	}
	
	final boolean hasScanCounts() {
		return scanCountsDone;
	}
	
	final boolean hasLegacyCounts() {
		return legacyCountsDone;
	}
	
	final boolean lacksPageCounts() {
		return !pageCountsDone;
	}
	
	/**
	 * The query concatenates the numeric id. Try-with-resources closes the ResultSet but leaves
	 * the Statement to the caller. On failure the stack trace is printed and the set keeps only
	 * the rows read so far, so later reports for the missing types go to insertCount.
	 */
	private void loadSeenCountTypes( Statement stmt ) {
		try (ResultSet results = stmt
					.executeQuery( "SELECT count_type FROM current_counts WHERE internal_id=" + internalId)) {
			while (results.next()) {
				seenCountTypes.add( results.getInt( 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The TreeSet uses JobRange's ordering, so a record that compares equal to one already held is
	 * not added.
	 */
	final void addJobRecord(JobRange job) {
		if (jobRecords == null) {
			jobRecords = new TreeSet();
		}
		jobRecords.add(job);
	}
	
	/**
	 * The type is added to the set after insertCount returns, so a second report of the same type
	 * goes to updateCount; countSource is passed through unchanged.
	 */
	final void reportCountOnce( BaseCounter extensionCounts, Statement safeCPConnection, int countType, int count,
			String countSource ) {
		if (!seenCountTypes.contains( countType)) {
			BaseCounter.insertCount( internalId, countType, count, safeCPConnection, countSource);
			seenCountTypes.add( countType);
		} else {
			BaseCounter.updateCount( internalId, countType, count, safeCPConnection, countSource);
		}
	}

	@Override
	public final int compareTo(Object candidate) {
		if (candidate instanceof DeviceCounters) {
			return internalId - ((DeviceCounters)candidate).internalId;
		}
		return -1;
	}

}
