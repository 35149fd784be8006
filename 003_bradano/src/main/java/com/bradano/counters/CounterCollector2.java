/*
 * Reads a fixed set of SNMP counters from a device and stores each positive one through saveCount
 * under a numeric identifier and a tag, with every call sharing the counts map loaded at the
 * start. collectDefaultCounts first scans the table under baseOid, then runs collectOidCounts over
 * four channel OIDs and four port OIDs. If none of those saved anything, it tries a second OID
 * tree for C3100i/C3120i device types and returns false when that also yields nothing. Otherwise
 * it sums the error, summary and total OIDs through sumOidCounts and returns true. SNMP exceptions
 * are logged and swallowed, so a failing lookup only leaves its counters unsaved.
 */
package com.bradano.counters;

import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.snmp.SnmpSession;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

public class CounterCollector2 extends BaseCounter {
	/**
	 * All of these arrays share one prefix. The channel and port arrays differ only in the
	 * next-to-last element (5 or 7) and the last (1 to 4). baseOid has 14 elements, which matches
	 * the 14 passed to b in collectDefaultCounts.
	 */
	private final long[] baseOid = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 1};
	private final long[] channelOidOne = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 2, 1, 5, 1};
	private final long[] channelOidTwo = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 2, 1, 5, 2};
	private final long[] channelOidThree = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 2, 1, 5, 3};
	private final long[] channelOidFour = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 2, 1, 5, 4};
	private final long[] portOidOne = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 2, 1, 7, 1};
	private final long[] portOidTwo = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 2, 1, 7, 2};
	private final long[] portOidThree = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 2, 1, 7, 3};
	private final long[] portOidFour = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 2, 1, 7, 4};
	private final long[] totalOidA = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 3, 1, 5};
	private final long[] totalOidB = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 3, 1, 6};
	private final long[] errorOidA = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 3, 1, 11};
	private final long[] errorOidB = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 3, 1, 12};
	private final long[] errorOidC = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 3, 1, 13};
	private final long[] errorOidD = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 3, 1, 14};
	private final long[] summaryOidA = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 3, 1, 7};
	private final long[] summaryOidB = new long[]{1, 3, 6, 1, 4, 1, 18334, 1, 1, 1, 5, 7, 2, 3, 1, 8};
	private static final Logger log = LoggerFactory.getLogger(CounterCollector2.class);

	public CounterCollector2(LicenceManager licenceManager) {
		super(licenceManager);
	}

	@Override
	public final boolean collectDefaultCounts(MonitorDevice device, Statement statement, SnmpSession session) {
		// Loaded once and passed to every saveCount call below, so all writes in one collection go
		// through the same map.
		HashMap counts = this.loadCountsByType(device, statement);
		n baseRequest = new n(this.baseOid);

		try {
			W varbind = session.get(baseRequest);
			// The scan fetches at most 10 results: iterations is 1 after the first get, and the
			// loop ends when it reaches 10, when get returns null or when the check against
			// baseRequest fails. Each later request is built from the previous result.
			if(varbind != null && varbind.a().a(baseRequest)) {
				int iterations = 1;

				do {
					if(varbind.a().a() > 14) {
						long code = varbind.a().b(14);
						int value;
						// Only codes 3 and 9 are kept, and only with a positive value: code 3 is
						// saved under 72 and code 9 under 200, both tagged KMM.
						if(code == 3L) {
							value = this.readVarbindInt(varbind);
							if(value > 0) {
								this.saveCount(device.internalId, 72, value, counts, statement, "KMM");
							}
						} else if(code == 9L) {
							value = this.readVarbindInt(varbind);
							if(value > 0) {
								this.saveCount(device.internalId, 200, value, counts, statement, "KMM");
							}
						}
					}

					varbind = session.get(varbind.a());
					++iterations;
				} while(iterations < 10 && varbind != null && varbind.a().a(baseRequest));
			}
		} catch (Exception e) {
			log.error("getCounts for " + device.internalId, e);
		}

		int values = 0 + this.collectOidCounts(this.channelOidOne, '\u2710', session, device, false, counts, statement);
		values += this.collectOidCounts(this.channelOidTwo, '\u7530', session, device, false, counts, statement);
		values += this.collectOidCounts(this.channelOidThree, 15000, session, device, false, counts, statement);
		values += this.collectOidCounts(this.channelOidFour, '\u88b8', session, device, false, counts, statement);
		values += this.collectOidCounts(this.portOidOne, '\u2710', session, device, true, counts, statement);
		values += this.collectOidCounts(this.portOidTwo, '\u7530', session, device, true, counts, statement);
		values += this.collectOidCounts(this.portOidThree, 15000, session, device, true, counts, statement);
		values += this.collectOidCounts(this.portOidFour, '\u88b8', session, device, true, counts, statement);
		// values counts saved entries, not their sum, so zero means none of the eight lookups
		// stored anything.
		if(values == 0) {
			// C3100i/C3120i models report their counters under another OID tree
			if(device.type != null && (device.type.contains("C3100i") || device.type.contains("C3120i"))) {
				int fujiCount = 0;
				int fujiType = 0;
				int iterations = 0;
				n fujiOid = new n("1.3.6.1.4.1.297.1.111.1.41.1.1.2");

				int fujiValue;
				// The loop stops after nine results (iterations is pre-incremented from 0), on a
				// null result, when either check against fujiOid fails, or once a type of 2 or
				// more has been processed. Type 1 is saved under 30200 and type 2 under 10200,
				// both tagged FUJIB.
				for(W varbind = session.get(fujiOid); varbind != null && ++iterations < 10 && fujiType < 2 && varbind.a().a(fujiOid) && varbind.a().a() == fujiOid.a() + 1; varbind = session.get(varbind.a())) {
					fujiType = (int) varbind.a().i();
					fujiValue = this.readVarbindInt(varbind);
					if(fujiValue > 0) {
						switch(fujiType) {
						case 1:
							this.saveCount(device.internalId, 30200, fujiValue, counts, statement, "FUJIB");
							++fujiCount;
							break;
						case 2:
							this.saveCount(device.internalId, 10200, fujiValue, counts, statement, "FUJIB");
							++fujiCount;
							break;
						default:
							break;
						}
					}
				}

				values += fujiCount;
			}

			// Returning false here skips every error, summary and total counter below.
			if(values == 0) {
				return false;
			}
		}

		// found records whether either detailed error counter (errorOidB or errorOidA) was saved.
		// errorOidD and errorOidC do not set it.
		int found = 0;
		int total = this.sumOidCounts(this.errorOidB, session, device);
		if(total > 0) {
			this.saveCount(device.internalId, 3010200, total, counts, statement, "KMB");
			found = 1;
		}

		total = this.sumOidCounts(this.errorOidA, session, device);
		if(total > 0) {
			this.saveCount(device.internalId, 3030200, total, counts, statement, "KMB");
			found = 1;
		}

		total = this.sumOidCounts(this.errorOidD, session, device);
		if(total > 0) {
			this.saveCount(device.internalId, 136, total, counts, statement, "KMM");
		}

		total = this.sumOidCounts(this.errorOidC, session, device);
		if(total > 0) {
			this.saveCount(device.internalId, 137, total, counts, statement, "KMM");
		}

		// summary counters are only used when the detailed ones gave nothing
		if(found == 0) {
			// These reuse the identifiers 3010200 and 136 that errorOidB and errorOidD write
			// above.
			total = this.sumOidCounts(this.summaryOidA, session, device);
			if(total > 0) {
				this.saveCount(device.internalId, 3010200, total, counts, statement, "KMB");
			}

			total = this.sumOidCounts(this.summaryOidB, session, device);
			if(total > 0) {
				this.saveCount(device.internalId, 136, total, counts, statement, "KMM");
			}
		}

		total = this.sumOidCounts(this.totalOidA, session, device);
		if(total > 0) {
			this.saveCount(device.internalId, 100200, total, counts, statement, "KMB");
		}

		total = this.sumOidCounts(this.totalOidB, session, device);
		if(total > 0) {
			this.saveCount(device.internalId, 138, total, counts, statement, "KMM");
		}

		return true;
	}

	/**
	 * Returns how many values were saved, at most two. type is a base added to fixed offsets. For
	 * example, with type 10000, a result numbered 1 and adjust true, it saves the value under
	 * 10000 + 2000300 = 2010300 and the negated value under 2010101 with tag KMadjust. With adjust
	 * false it saves under 2010200. Number 2 uses offsets 300, 101 and 200 instead.
	 */
	private int collectOidCounts(long[] baseOid, int type, SnmpSession session, MonitorDevice device, boolean adjust, HashMap counts, Statement statement) {
		int fetchCount = 0;
		int valuesAdded = 0;
		long requestOid = 0L;
		n baseRequest = new n(baseOid);

		try {
			W varbind1 = session.get(new n(baseOid));
			++fetchCount;
			if(varbind1 != null && varbind1.a().a(baseRequest)) {
				do {
					requestOid = varbind1.a().i();
					// When the first lookup yields 0, the number comes from index baseOid.length
					// of the array from j(). This happens only if that array has at least two more
					// elements than baseOid; otherwise it stays 0 and nothing is saved.
					if(requestOid == 0L) {
						long[] oidParts = varbind1.a().j();
						if(oidParts.length >= baseOid.length + 2) {
							requestOid = oidParts[baseOid.length];
						}
					}

					int value = this.readVarbindInt(varbind1);
					if(requestOid > 0L && value > 0) {
						switch((int)requestOid) {
						case 1:
							if(adjust) {
								this.saveCount(device.internalId, type + 2000300, value, counts, statement, "KM");
								this.saveCount(device.internalId, type + 2000101, -value, counts, statement, "KMadjust");
							} else {
								this.saveCount(device.internalId, type + 2000200, value, counts, statement, "KM");
							}

							++valuesAdded;
							break;
						case 2:
							if(adjust) {
								this.saveCount(device.internalId, type + 300, value, counts, statement, "KM");
								this.saveCount(device.internalId, type + 101, -value, counts, statement, "KMadjust");
							} else {
								this.saveCount(device.internalId, type + 200, value, counts, statement, "KM");
							}

							++valuesAdded;
						}
					}

					// At most three gets are made: fetchCount is 1 after the first and must stay
					// below 3 after pre-increment, so at most two results are processed. The loop
					// also ends once a result numbered 2 or higher has been handled.
					varbind1 = session.get(varbind1.a());
				} while(requestOid < 2L && ++fetchCount < 3 && varbind1 != null && varbind1.a().a(baseRequest));
			}
		} catch (Exception e) {
			log.error("getCounts for " + device.internalId, e);
		}

		return valuesAdded;
	}

	/**
	 * Adds the non-negative values of results whose b(baseOid.length) is 1 or 2, over at most 10
	 * fetches. It returns -1 when none qualified, so callers testing total > 0 skip both that case
	 * and a sum of zero.
	 */
	private static int sumOidCounts(long[] baseOid, SnmpSession session, MonitorDevice device) {
		int sub = 0;
		boolean hit = false;
		n baseRequest = new n(baseOid);

		try {
			W varbind = session.get(baseRequest);
			if(varbind != null && varbind.a().a(baseRequest)) {
				int iterations = 1;

				do {
					if(varbind.a().a() > baseOid.length) {
						long value = varbind.a().b(baseOid.length);
						if(value == 1L || value == 2L) {
							int count = readVarbindInt(varbind);
							if(count >= 0) {
								sub += count;
								hit = true;
							}
						}
					}

					varbind = session.get(varbind.a());
					++iterations;
				} while(iterations < 10 && varbind != null && varbind.a().a(baseRequest));
			}
		} catch (Exception e) {
			// An exception keeps whatever was summed before it, and that partial sum is still
			// returned if hit was set.
			log.error("getTotalCount for " + device.internalId, e);
		}

		if(hit) {
			return sub;
		} else {
			return -1;
		}
	}
}
