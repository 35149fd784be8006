/*
 * Reads page, impression, scan and media-usage counters from HP printers over SNMP and the device
 * web services, and stores them as numbered count types through saveCount. collectDefaultCounts is
 * the entry point: it reads the lifetime page count, looks up or assesses a one-letter count model
 * kept per device in the hp_xlat table, and dispatches to the reader for that model, handing
 * DesignJet models to getDesignJetCounts. assessCountModel probes the sources in turn, partly by
 * reading counts and tallying them in the shared minedImpressions field, and writes its choice
 * back to hp_xlat so later runs reuse it. Count types are a block base plus an offset, so the
 * saving code recovers the block with countType % 1000000 - countType % 1000 to decide on halving,
 * skipping or the source tag.
 */
package com.bradano.counters;

import com.bradano.core.DeviceWebClient;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.jamc.JamcManager;
import com.bradano.jamc.JamcSetup;
import com.bradano.snmp.SnmpSession;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

/**
 * Keeps three pieces of instance state across calls: minedImpressions, which several readers add
 * to and assessCountModel resets and samples, plus wakeHours and fsAuthorized, both taken from
 * licence settings in the constructor. Persistence and value reading come from inherited methods
 * such as saveCount, loadCountsByType and readVarbindInt.
 */
public class HpCountReader extends BaseCounter {
	// HP usage and status OIDs
	private final static long scanTotalsOid[]   ={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,2,1,1}; // 100000 block
	private final static long flatbedTotalsOid[]={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,2,1,3}; // 130000 block
	private final static long mono10kOid[]      ={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,1,1}; // 10000 block
	private final static long color20kOid[]     ={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,1,3}; // 20000 block
	private final static long mono30kOid[]      ={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,3,1,1}; // 30000 block
	private final static long color40kOid[]     ={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,3,1,3}; // 40000 block
	private final static long copyCountsOid[]   ={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,1,10}; // 120000 block
	private final static long faxCountsOid[]    ={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,3,1,6}; // 140000 block

	// LEDM count blocks
	private final static long ledm50kOid[]		={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,14,4,1}; // 50000 block
	private final static long ledm55kOid[]		={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,14,4,2}; // 55000 block
	private final static long ledm70kOid[]		={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,14,4,3}; // 70000 block
	private final static long ledm75kOid[]		={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,14,4,4}; // 75000 block
	private final static long ledm60kOid[]		={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,14,5,1}; // 60000 block
	private final static long ledm65kOid[]		={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,14,5,2}; // 65000 block
	private final static long ledm80kOid[]		={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,14,5,3}; // 80000 block
	private final static long ledm85kOid[]		={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,14,5,4}; // 85000 block

	/**
	 * Walked by getReducedCounts, which maps a fixed set of rows to fixed count types instead of
	 * adding an index to a base.
	 */
	private final static long reducedCountsOid[]={1,3,6,1,4,1,11,2,3,9,4,2,1,4,1,2}; // reduced MIB counters
	/**
	 * Read once by isDuplexImpsEnabled; only a returned integer of 2 counts as duplex impressions
	 * being on.
	 */
	private final static long duplexEnabledOid[]={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,1,15};
	/**
	 * Root of the walk in getFsImpressionTotals, which reads two trailing elements of each row to
	 * pick the impression type and the scope.
	 */
	private final static long impressionTotalsOid[]={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,44}; // base OID: 1.3.6.1.4.1.11.2.3.9.4.2.1.1.16.1.44
	/**
	 * getFsScanTotal reads each of these two and adds whichever passes its checks, so either one
	 * alone still yields a total.
	 */
	private final static long fsScanTotalOid1[]={1,3,6,1,4,1,11,2,3,9,4,2,1,2,2,1,20};
	private final static long fsScanTotalOid2[]={1,3,6,1,4,1,11,2,3,9,4,2,1,2,2,1,21};

	// OIDs to query for FutureSmart Authorized Impressions detailed breakdowns
	private final static long categoryOid0[]={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,20};
	private final static long categoryOid2m[]={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,26};
	private final static long categoryOid3m[]={1,3,6,1,4,1,11,2,3,9,4,2,1,1,16,1,32};

	// impressions accumulated while probing the count sources
	private int minedImpressions = 0;

	private final static Logger LOG = LoggerFactory.getLogger(HpCountReader.class);
	/**
	 * Raw-typed maps filled once by the static blocks below; callers cast values to Integer, and
	 * peidCodes alone is keyed by String because its keys are compared with an XPath attribute
	 * string.
	 */
	private static final Map appCategoryCodes, mediaSizeCodes, peidCodes, countTypeMap;
	private static final Set mediaSizeNames;

	// Application Category base offsets for DesignJet open_usage.xml/json raw counts
	static {
		// Keys are lower-cased @category names from open usage data; the two open usage readers
		// add a measure suffix to the base, so color-lines in square feet becomes 11000 + 402 =
		// 11402, and saveRawCounts recovers the category from countType / 1000.
		appCategoryCodes = new HashMap();
		appCategoryCodes.put("monochrome-lines", 10000);
		appCategoryCodes.put("color-lines", 11000);
		appCategoryCodes.put("low-density-image", 12000);
		appCategoryCodes.put("high-density-image", 13000);
		appCategoryCodes.put("special-media", 14000);
		appCategoryCodes.put("blueprint-media", 15000);
		appCategoryCodes.put("rigid-media", 16000);
		appCategoryCodes.put("total", 19000);
	}

	// translate LEDM media size names to count type codes
	static {
		// getWsxmlLedmCounts looks up each MediaSizeName here for the offset placed under the
		// 10000 mono or 30000 colour base; a name missing from both this map and mediaSizeNames
		// falls back to 102, so an unrecognised size with 40 mono impressions lands at 10102.
		// Names sharing a code add up at one key.
		mediaSizeCodes = new HashMap();
		// North American size codes
		mediaSizeCodes.put("na_monarch_3.875x7.5in", 80);
		mediaSizeCodes.put("na_letter_8.5x11in", 2);
		mediaSizeCodes.put("na_legal_8.5x14in", 3);
		mediaSizeCodes.put("na_legal_216x340mm", 304);
		mediaSizeCodes.put("na_index-4x6_4x6in", 180);
		mediaSizeCodes.put("na_index-3x5_3x5in", 307);
		mediaSizeCodes.put("na_foolscap_8.5x13in", 10);
		mediaSizeCodes.put("na_executive_7.25x10.5in", 1);
		mediaSizeCodes.put("na_ledger_11x17in", 6);
		mediaSizeCodes.put("na_super-b_13x19in", 300);
		// Japanese size codes
		mediaSizeCodes.put("jpn_oufuku_148x200mm", 72);
		mediaSizeCodes.put("jpn_oufuku-rot_148x200mm", 72);
		mediaSizeCodes.put("jpn_hagaki_100x148mm", 71);
		// Chinese size codes
		mediaSizeCodes.put("prc_8k_270x390mm", 19);
		mediaSizeCodes.put("prc_8k_260x368mm", 19);
		mediaSizeCodes.put("prc_8k_273x394mm", 19);
		// JIS size codes
		mediaSizeCodes.put("jis_b6_128x182mm", 352);
		mediaSizeCodes.put("jis_b5_182x257mm", 45);
		mediaSizeCodes.put("jis_b4_257x364mm", 46);
		// ISO size codes
		mediaSizeCodes.put("iso_dl_110x220mm", 90);
		mediaSizeCodes.put("iso_c6_114x162mm", 14);
		mediaSizeCodes.put("iso_c5_162x229mm", 91);
		mediaSizeCodes.put("iso_b5_envelope_176x250mm", 32);
		mediaSizeCodes.put("iso_b5_176x250mm", 100);
		mediaSizeCodes.put("iso_a6_105x148mm", 24);
		mediaSizeCodes.put("iso_a5_148x210mm", 25);
		mediaSizeCodes.put("iso_a4_210x297mm", 26);
		mediaSizeCodes.put("iso_a3_297x420mm", 27);
		mediaSizeCodes.put("iso_ra3_305x430mm", 31);
		// other size codes, counted as Super-B
		mediaSizeCodes.put("architecture-b", 300);
		mediaSizeCodes.put("tabloid-plus_wide_11x17in", 300);
		// known size names that are ignored
		mediaSizeNames = new HashSet();
		mediaSizeNames.add("b5_or_executive");
		mediaSizeNames.add("b4_or_legal");
		mediaSizeNames.add("a4_or_letter");
		mediaSizeNames.add("a3_or_ledger");
		mediaSizeNames.add("a3_or_bsize");
		mediaSizeNames.add("custom_or_other");
		mediaSizeNames.add("unknownenvelope");
		mediaSizeNames.add("4x6");
		mediaSizeNames.add("5x7");
		mediaSizeNames.add("any");
	}

	// PEID codes to count type codes
	static {
		// When a usage row's TotalImpressions PEID attribute is a key here, the first such row
		// replaces its size code with this value and later rows with the same PEID are dropped; a
		// PEID of 5087 turns the row into code 26, once per document.
		peidCodes = new HashMap();
		peidCodes.put("5087", 26);
		peidCodes.put("5047", 27);
		peidCodes.put("5083", 90);
		peidCodes.put("5084", 180);
		peidCodes.put("5085", 102);
		peidCodes.put("5086", 102);
		peidCodes.put("5058", 102);
		peidCodes.put("5114", 102);
		peidCodes.put("5129", 102);
	}

	// FutureSmart authorized impressions size codes to countType offsets
	static {
		// Maps the index read in readFsDetailedBlock to a size offset added after the root and
		// colour base; an unlisted index falls back to 102 there, so index 9 under the colour base
		// of the 2000000 root gives 2030015, while an unlisted index 50 gives 2030102.
		countTypeMap = new HashMap();
		countTypeMap.put(1, 1);
		countTypeMap.put(2, 2);
		countTypeMap.put(3, 3);
		countTypeMap.put(9, 15);
		countTypeMap.put(10, 10);
		countTypeMap.put(11,11);
		countTypeMap.put(15, 17);
		countTypeMap.put(16, 105);
		countTypeMap.put(18, 18);
		countTypeMap.put(19, 19);
		countTypeMap.put(24, 24);
		countTypeMap.put(25, 25);
		countTypeMap.put(26, 26);
		countTypeMap.put(27, 27);
		countTypeMap.put(28, 105);
		countTypeMap.put(33, 19);
		countTypeMap.put(35, 19);
		countTypeMap.put(38, 227);
		countTypeMap.put(39, 227);
		countTypeMap.put(45, 45);
		countTypeMap.put(46, 46);
		countTypeMap.put(47, 105);
		countTypeMap.put(48, 105);
		countTypeMap.put(71, 71);
		countTypeMap.put(72, 72);
		countTypeMap.put(80, 80);
		countTypeMap.put(81, 81);
		countTypeMap.put(90, 90);
		countTypeMap.put(91, 91);
		countTypeMap.put(92, 14);
		countTypeMap.put(93, 161);
		countTypeMap.put(100, 100);
		countTypeMap.put(101, 101);
		countTypeMap.put(120, 105);
		countTypeMap.put(257, 1);
		countTypeMap.put(258, 2);
		countTypeMap.put(280, 24);
		countTypeMap.put(281, 25);
		countTypeMap.put(282, 26);
		countTypeMap.put(301, 100);
		countTypeMap.put(302, 17);
		countTypeMap.put(65509, 105);
	}

	/**
	 * Prepares the hp_xlat table that caches each device's count model, then reads the web-client
	 * timeouts and the two feature settings used by the rest of the class.
	 */
	public HpCountReader(LicenceManager licenceManager) {
		super(licenceManager);

		// support HP-specific count model translation
		Statement statement = licenceManager.getStatement();
		// The probe query doubles as an existence check: any failure, a missing table or a missing
		// epoch column alike, leads to dropping and recreating the table, which discards every
		// stored count model so each device gets assessed again.
		try {
			statement.execute("SELECT epoch FROM hp_xlat FETCH FIRST ROW ONLY");
		} catch (Exception e) {
			try {
				// The drop fails when no table exists; that failure is ignored so the create still
				// runs.
				statement.executeUpdate("DROP TABLE hp_xlat");
			} catch (Exception e2) {
			}
			try {
				// Rows default to mib_type 'H' and an epoch of the insert time; isParseCountsMode
				// compares against that epoch.
				statement.executeUpdate("CREATE TABLE hp_xlat("
										+ "internal_id INT NOT NULL DEFAULT 0,"
										+ "mib_type CHAR(1) NOT NULL DEFAULT 'H',"
										+ "comment VARCHAR(100),"
										+ "epoch TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
										+ ")");
			} catch (Exception e3) {
				LOG.error("Failed to create hp_xlat table", e3);
			}
		}
		// Set through static calls on DeviceWebClient rather than on an instance; the defaults
		// passed are 7000 ms to connect and 30000 ms to read.
		DeviceWebClient.setConnectTimeout(licenceManager.getWebinfInt("hp_wsxml_connect_timeout_ms", 7000));
		DeviceWebClient.setReadTimeout(licenceManager.getWebinfInt("hp_wsxml_read_timeout_ms", 30000));
		// When off, collectDefaultCounts never fetches the authorized detail counts, and a stored
		// T model is re-assessed once isParseCountsMode allows it.
		fsAuthorized = licenceManager.getWebinfBoolean("count_hp_fai_enabled", false);
		// The fallback is the field's current value, 72 from its initializer; field initializers
		// run before this constructor body even though the field is declared at the end of the
		// class.
		wakeHours = licenceManager.getWebinfInt("count_hp_dj_wake_hours", wakeHours);
		// A negative setting is clamped to zero, which makes getDesignJetCounts try a wakeup
		// whenever the last read is at least one whole hour old.
		if (wakeHours < 0) wakeHours = 0;
	}

	@Override
	@SneakyThrows
	public final boolean collectDefaultCounts(MonitorDevice printer, Statement statement, SnmpSession session) {
		// Discovery is reported to JamcManager before any count is read, whether or not the read
		// later succeeds.
		if(JamcSetup.isJamcEnabled()) JamcManager.notifyDiscovery(config, printer);

		// determine total page count
		int totalPages;
		// A negative result aborts before any model lookup or database write; zero is accepted and
		// saved as the lifetime count.
		if ((totalPages = MonitorUtils.getLifetimePageCount(printer, session)) < 0) return false;

		// 'X' matches no case below, so if the lookup throws, only the lifetime count is saved in
		// this pass.
		char mibType = 'X';

		try {
			// translate
			ResultSet rs;
			// A stored letter skips assessCountModel, which probes several SNMP and web sources.
			rs = statement.executeQuery("SELECT mib_type FROM hp_xlat WHERE internal_id=" + printer.internalId);
			// A null or empty mib_type is treated like a missing row and triggers assessment,
			// which also rewrites the row.
			if(rs.next() && rs.getString(1) != null && rs.getString(1).length() > 0) {
				mibType = rs.getString(1).charAt(0);
			} else {
				// no stored count model yet, assess it
				mibType = assessCountModel(printer, statement, session);
			}
		} catch (Exception e) {
			LOG.error("getCounts for " + printer.internalId, e);
		}

		// hand off DesignJets to their own handler
		if (mibType == 'O' || mibType == 'J' || mibType == 'P' || mibType == 'M') {
			// DesignJet models skip all the checks and saving below; getDesignJetCounts saves its
			// own lifetime count and supplies the return value.
			return getDesignJetCounts(printer, mibType, totalPages, statement, session);
		}
		else if (mibType == 'H' || mibType == 'E') {
			if (isDuplexImpsEnabled(session)) {
				LOG.info("HP ID {} has switched to Duplex Impressions mode.", printer.internalId);
				mibType = assessCountModel(printer, statement, session);
			}
		}

		// reassess the count model when FutureSmart authorized impression detail appears or the feature is switched off
		HashMap fsAuthorizedMap = null;
		if (fsAuthorized) {
			fsAuthorizedMap = getFsAuthorizedCounts(printer, session);
			// T already uses the authorized counts and L reads the web service, so both are left
			// alone. A reassessment rewrites hp_xlat with the current epoch, so isParseCountsMode
			// then returns false and the later checks in this call, and on the same day, do not
			// reassess again.
			if (!fsAuthorizedMap.isEmpty() && mibType != 'T' && mibType != 'L' && isParseCountsMode(printer.internalId, statement)) {
				LOG.info("HP ID {} with with mibType {} now has FutureSmart authorized impression detail counters.", printer.internalId, mibType);
				mibType = assessCountModel(printer, statement, session);
				// Detail counts, every type above 1, are dropped so the new model's count types
				// start fresh; the lifetime count at type 1 is kept.
				statement.executeUpdate("DELETE FROM current_counts WHERE internal_id=" + printer.internalId + " AND count_type > 1");
			}
		} else if (mibType == 'T' && isParseCountsMode(printer.internalId, statement)) {
			// With the feature off a stored T model is re-assessed; assessCountModel picks T only
			// when fsAuthorized is true, so a different letter results.
			mibType = assessCountModel(printer, statement, session);
			LOG.info("HP ID {} was using FutureSmart authorized impression detail counters but the feature has been disabled. Switched to mibType {}", printer.internalId, mibType);
			statement.executeUpdate("DELETE FROM current_counts WHERE internal_id=" + printer.internalId + " AND count_type > 1");
		}

		// reassess the count model when FutureSmart impression totals appear
		HashMap fsImpressionTotals = getFsImpressionTotals(printer, session);
		// Impression totals are read on every pass, both to detect this change and to feed the S,
		// T and L cases below; S, T and L are excluded from reassessment because they already use
		// these totals.
		if (!fsImpressionTotals.isEmpty() && mibType != 'T' && mibType != 'S' && mibType != 'L' && isParseCountsMode(printer.internalId, statement)) {
			LOG.info("HP ID {} with with mibType {} now has FutureSmart impression totals.", printer.internalId, mibType);
			mibType = assessCountModel(printer, statement, session);
			statement.executeUpdate("DELETE FROM current_counts WHERE internal_id=" + printer.internalId + " AND count_type > 1");
		}

		try {
			if(MonitorUtils.debugLevel > 2) LOG.info("Reading counts for HP device {} using count model {}", printer.internalId, mibType);

			// Stays null when the model matches no case, for T with the feature off, or when a
			// reader throws; a null map skips all detail saving, the reduced counts included.
			HashMap countMap = null;
			HashMap reducedCounts = null;
			try {
				// Read with freeze set for every model, so rows 6 and 7 use types 70 and 71 rather
				// than 10200 and 30200, and minedImpressions is not touched.
				reducedCounts = getReducedCounts(session, true);
				switch (mibType) {
					case 'H': case 'I':
						countMap = getPrintCounts(printer, session);
						break;
					case 'L':
						// Reads the LEDM product usage web document rather than SNMP; statement is
						// needed for its recent-counts check.
						countMap = getWsxmlLedmCounts(printer, statement);
						if (MonitorUtils.debugLevel > 2) LOG.info("HP ID {} LEDM countMap = {}", printer.internalId, new TreeMap(countMap));
						// Only tier codes are taken from the SNMP impression totals, overwriting
						// any same key from the web document.
						if (!fsImpressionTotals.isEmpty()) {
							// merge in the tier codes from the impression totals
							for (Map.Entry<Integer, Integer> me : (Set<Map.Entry<Integer, Integer>>) fsImpressionTotals.entrySet()) {
								if (CounterTables.isTierCode(me.getKey())) countMap.put(me.getKey(), me.getValue());
							}
						}
						break;
					case 'S':
					case 'T':
						// FutureSmart Impression Totals or FutureSmart Authorized Impressions
						countMap = (mibType == 'S' ? fsImpressionTotals : fsAuthorizedMap);
						// The S map is fsImpressionTotals itself and never null, so this only
						// stops T when fsAuthorized is off and fsAuthorizedMap was never fetched.
						if (countMap == null) break;

						// The scan total goes to key 100200, inside the 100000 block, so the
						// saving loop tags it HP3.
						int fsScanTotal = getFsScanTotal(printer, session);
						if (fsScanTotal > 0) countMap.put(100200, fsScanTotal);
						// The sum of every positive row in the 20000 and 40000 blocks is stored at
						// key 72, likewise tagged HP3 below.
						int fsCopyCountSum = getFsScanCountsSum(printer, session);
						if (fsCopyCountSum > 0) countMap.put(72, fsCopyCountSum);
						// for the authorized model, also apply the mono/color totals at keys 254/255
						if (fsAuthorized && mibType == 'T' && !fsImpressionTotals.isEmpty()) {
							// Authorized detail plus impression totals exist together only for T
							// with the feature on; the totals contribute tier codes directly, and
							// their mono and colour entries are summed across scopes.
							int authBwTotal = 0, authFcTotal = 0;
							for (Map.Entry<Integer, Integer> me : (Set<Map.Entry<Integer, Integer>>) fsImpressionTotals.entrySet()) {
								int code = me.getKey();
								int count = me.getValue();
								if (CounterTables.isTierCode(code)) {
									countMap.put(code, count);
								} else {
									// The block is the count type with its millions and last three
									// digits removed: 2030200 gives 30000 for colour and 10200
									// gives 10000 for mono, while a key like 240250 gives 240000
									// and is ignored.
									switch (code % 1000000 - code % 1000) {
										case 10000: authBwTotal += count; break; // mono
										case 30000: authFcTotal += count; break; // color
									}
								}
							}
							// For example 10200 = 400 and 2010200 = 100 give key 254 = 500; a zero
							// sum leaves the key out.
							if (authBwTotal > 0) countMap.put(254, authBwTotal);
							if (authFcTotal > 0) countMap.put(255, authFcTotal);
						}

						if (MonitorUtils.debugLevel > 2) LOG.info("HP ID {} FS impression counts = {}", printer.internalId, new TreeMap(countMap));

						break;
					case 'R':
						// reduced MIB
						countMap = getReducedCounts(session, false);
						break;
					// E and F read the LEDM blocks plus the standard print, copy, fax and scan
					// blocks, since useBase is true.
					case 'E': case 'F':
						// LEDM MIB
						countMap = getLedmBlockCounts(printer, session, true);
						break;
					// Unknown letters, 'X' included, leave countMap null.
					default:
						break;
				}
			} catch (Exception e) {
				LOG.error("getCounts for " + printer.internalId, e);
			}

			// save the lifetime count first, then the detail counts
			HashMap currentCounts = loadCountsByType(printer, statement);
			// The lifetime total is saved before the details, tagged HP, whatever the model or the
			// outcome of the detail read.
			saveCount(printer.internalId, 1, totalPages, currentCounts, statement, "HP");
			if (countMap != null) {
				int countType, count, sheetsize;
				// Each entry is routed by model and by its block; sheetsize strips the millions
				// and the last three digits, so 40026 gives 40000 and 2030015 gives 30000.
				for (Map.Entry<Integer, Integer> me : (Set<Map.Entry<Integer, Integer>>) countMap.entrySet()) {
					countType = me.getKey();
					count = me.getValue();
					sheetsize = countType % 1000000 - countType % 1000;
					// Duplex impression models halve the listed blocks, drop copy and fax, and tag
					// everything else HP3, the 10000 and 30000 blocks included at full value.
					if (mibType == 'I' || mibType == 'F') {
						// duplex impression blocks are halved, copy and fax blocks are skipped
						switch (sheetsize) {
							case 20000: case 40000: case 60000: case 65000: case 80000: case 85000:
								// Integer division rounds down, so 1001 is saved as 500.
								count = (count / 2);
								saveCount(printer.internalId, countType, count, currentCounts, statement, "HPDI");
								break;
							case 120000: case 140000:
								break;
							default:
								saveCount(printer.internalId, countType, count, currentCounts, statement, "HP3");
								break;
						}
					} else {
						if (mibType == 'L') {
							// CounterTables.isTierCode decides the tag only; the value is saved
							// either way.
							if (CounterTables.isTierCode(countType)) {
								saveCount(printer.internalId, countType, count, currentCounts, statement, "HPFI");
							} else {
								saveCount(printer.internalId, countType, count, currentCounts, statement, "HPL");
							}
						} else if (mibType == 'S' || mibType == 'T') {
							// Scan rows in the 100000 block, such as 100200, and key 72 are tagged
							// HP3 for both FutureSmart models.
							if (sheetsize == 100000 || countType == 72) {
								saveCount(printer.internalId, countType, count, currentCounts, statement, "HP3");
							} else if (countType == 254 || countType == 255 || CounterTables.isTierCode(countType)) {
								// The mono and colour totals at 254 and 255 and any tier code get
								// HPFI even under T.
								saveCount(printer.internalId, countType, count, currentCounts, statement, "HPFI");
							} else {
								// Remaining impression rows carry HPFI for S and HPFAI for T.
								saveCount(printer.internalId, countType, count, currentCounts, statement, (mibType == 'S' ? "HPFI" : "HPFAI"));
							}
						} else if (mibType == 'R') {
							saveCount(printer.internalId, countType, count, currentCounts, statement, "HPR");
						} else {
							saveCount(printer.internalId, countType, count, currentCounts, statement, "HP3");
						}
					}
				}

				// add reduced MIB counts that are not already in countMap
				if (reducedCounts != null && !reducedCounts.isEmpty()) {
					for (Map.Entry<Integer, Integer> me : (Set<Map.Entry<Integer, Integer>>) reducedCounts.entrySet()) {
						// Reduced-MIB rows only fill gaps; a key the model already supplied is not
						// overwritten. Under R the two maps differ on rows 6 and 7 (10200/30200
						// versus 70/71), so both forms get saved.
						if (!countMap.containsKey(me.getKey())) saveCount(printer.internalId, me.getKey(), me.getValue(), currentCounts, statement, "HPR");
					}
				}
			}
			return true;
		} catch (Exception e) {
			// Failures while loading or saving end the call with false; counts saved before the
			// failure stay saved.
			LOG.error("getCounts for " + printer.internalId, e);
			return false;
		}
	}

	/**
	 * Picks a one-letter count model: DesignJets by which usage source answers first (O, J, P,
	 * else M); other devices get L when the LEDM web document answers, and otherwise a letter
	 * chosen from SNMP probes and the impressions each yields. The letter and a description are
	 * written to hp_xlat and returned; a failing probe is logged and treated as yielding nothing.
	 */
	private char assessCountModel(MonitorDevice printer, Statement statement, SnmpSession session) {
		// probe the available count sources and pick a count model
		char mibType;
		String modelComment;

		if (MonitorUtils.isDesignJet(printer)) {
			// Wakes the device before probing; the probes run in order and the first non-null
			// response decides.
			DeviceWebClient.waitForWakeup(printer);
			if (DeviceWebClient.getOpenUsageXml(printer, statement) != null) {
				mibType = 'O';
				modelComment = "HP DesignJet Open Usage XML Web Service";
			} else if (DeviceWebClient.getOpenUsageJson(printer) != null) {
				mibType = 'J';
				modelComment = "HP DesignJet Open Usage JSON Web Service";
			} else if (DeviceWebClient.getProductUsageXml(printer) != null) {
				mibType = 'P';
				modelComment = "HP DesignJet LEDM Web Service";
			} else {
				mibType = 'M';
				modelComment = "HP DesignJet MIB";
			}
		} else {
			// Any LEDM web document wins outright for non-DesignJets, before any SNMP probing.
			if (DeviceWebClient.getProductUsageXml(printer) != null) {
				mibType = 'L';
				modelComment = "HP LEDM Web Service";
			} else {
				int reducedMined = 0;
				int ledmMined = 0;

				try {
					// minedImpressions is reset only before the first of the two getPrintCounts
					// passes, so pageCounts totals what both passes mined; it is only compared
					// with zero below.
					minedImpressions = 0;
					getPrintCounts(printer, session);
				} catch (Exception e) {
					LOG.error("minePrinter for " + printer.internalId, e);
				}
				try {
					getPrintCounts(printer, session);
				} catch (Exception e) {
					LOG.error("minePrinter for " + printer.internalId, e);
				}
				int pageCounts = minedImpressions;
				try {
					minedImpressions = 0;
					// Read unfrozen so rows 6 and 7 map to 10200 and 30200 and add to
					// minedImpressions.
					HashMap reducedCounts = getReducedCounts(session, false);
					// Those keys appear only for positive values, so reducedMined stays 0 unless
					// at least one of them was read.
					if (reducedCounts.containsKey(10200) || reducedCounts.containsKey(30200)) {
						reducedMined = minedImpressions;
					}
				} catch (Exception e) {
					LOG.error("minePrinter for " + printer.internalId, e);
				}
				try {
					minedImpressions = 0;
					// useBase false keeps the standard blocks out, so ledmMined counts only the
					// LEDM blocks.
					getLedmBlockCounts(printer, session, false);
					ledmMined = minedImpressions;
				} catch (Exception e) {
					LOG.error("minePrinter for " + printer.internalId, e);
				}
				// These three probes run for every non-LEDM device regardless of the mining
				// results; only their emptiness or flag value matters.
				boolean fsImpressionTotals = !getFsImpressionTotals(printer, session).isEmpty();
				boolean impressionsDuplex = isDuplexImpsEnabled(session);
				boolean fsAuthorizedImps = !getFsAuthorizedCounts(printer, session).isEmpty();
				// Rules apply in this order: Edgeline needs more than 20 mined LEDM impressions
				// and a non-null type ending in EDGE; T needs authorized detail with the feature
				// on; S needs impression totals; R needs more than 20 reduced impressions with
				// none from the standard blocks; everything else is H.
				if (ledmMined > 20 && printer.type != null && printer.type.endsWith("EDGE")) {
					modelComment = "Edgeline";
					mibType = 'E';
				} else if (fsAuthorizedImps && fsAuthorized) {
					modelComment = "HP FutureSmart Authorized Impressions";
					mibType = 'T';
				} else if (fsImpressionTotals) {
					modelComment = "HP FutureSmart Impression Totals";
					mibType = 'S';
				} else if (reducedMined > 20 && pageCounts == 0) {
					modelComment = "Reduced MIB data";
					mibType = 'R';
				} else {
					modelComment = "Standard HP";
					mibType = 'H';
				}
				if (impressionsDuplex) {
					if (mibType == 'H') {
						modelComment = "HP Duplex Impressions";
						mibType = 'I';
					} else if (mibType == 'E') {
						modelComment = "Edgeline Duplex Impressions";
						mibType = 'F';
					}
				}
			}
		}

		if(MonitorUtils.debugLevel > 2)
			LOG.info("Assessed count model as {} ({}) for HP device {}", mibType, modelComment, printer.internalId);

		// store the model so later runs can skip the assessment
		try {
			// Deleting first replaces the device's earlier row rather than adding another.
			statement.executeUpdate("DELETE FROM hp_xlat WHERE internal_id = " + printer.internalId);
			// epoch is left to its column default, the insert time, which restarts the day check
			// in isParseCountsMode; the letter and modelComment come from the fixed choices above.
			statement.executeUpdate("INSERT INTO hp_xlat(internal_id,mib_type,comment)VALUES(" + printer.internalId + ",'" + mibType + "','" + modelComment + "')");
		} catch (Exception e) {
			LOG.error("minePrinter for " + printer.internalId, e);
		}

		return mibType;
	}
	/**
	 * A stored count model may be re-assessed once it was assessed on an earlier day, so a
	 * model that keeps coming out the same is not re-assessed (and its detail counts dropped)
	 * on every pass.
	 */
	private static boolean isParseCountsMode(int internalId, Statement statement) {
		// Returns true only when the device has a row written before today; no row, a row written
		// today, or any SQL error gives false, which blocks the reassessments that depend on it.
		try (java.sql.PreparedStatement ps = statement.getConnection().prepareStatement(
				"SELECT epoch FROM hp_xlat WHERE internal_id = ? AND DATE(epoch) < CURRENT_DATE")) {
			ps.setInt(1, internalId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		} catch (Exception e) {
			LOG.error("isParseCountsMode for " + internalId, e);
			return false;
		}
	}

	/**
	 * Any exception, or a reply failing the checks on result.a(), leaves the flag false; only an
	 * integer value of 2 turns it on.
	 */
	private static boolean isDuplexImpsEnabled(SnmpSession session) {
		boolean enabled = false;
		try {
			n oid = new n(duplexEnabledOid);
			W result = session.get(oid);
			if (result != null && result.a().a(oid)) {
				if (result.a().a() == 19 && result.a().i() == 0 && readVarbindInt(result) == 2) enabled = true;
			}
		} catch (Exception e) {
			LOG.error("isDuplexImpsEnabled", e);
		}
		return enabled;
	}

	/**
	 * Walks the reduced counter table and maps a fixed set of rows, selected by walkOid.b(16), to
	 * count types; freeze switches rows 6 and 7 between types 70/71 and 10200/30200 and, when
	 * false, adds those two rows to minedImpressions.
	 */
	private HashMap getReducedCounts(SnmpSession session, boolean freeze) {
		// baseOid stays fixed as the bound while walkOid moves on to each returned row.
		n baseOid = new n(reducedCountsOid), walkOid = new n(reducedCountsOid);
		W result;
		HashMap map = new HashMap();
		long testNum = 0;
		int num, safety = 0, countType;

		while(true) {
			try {
				// The walk ends as soon as the session returns null or a result that falls outside
				// the root.
				if((result = session.get(walkOid)) != null && result.a().a(baseOid)) {
					walkOid = result.a();
					// testNum keeps the selector of the last row read; it also ends the walk once
					// it reaches 55, the highest selector mapped below.
					testNum = walkOid.b(16);
					num = readVarbindInt(result);
					// Selector 22 maps to 72 and 34 to 300 whatever freeze is; only 6 and 7 depend
					// on it.
					switch((int)testNum) {
						case 5:
							countType = 73;
							break;
						case 6:
							countType = (freeze ? 70 : 10200);
							// Only unfrozen reads mine impressions, so the per-pass read in
							// collectDefaultCounts leaves minedImpressions alone.
							if (!freeze) minedImpressions += num;
							break;
						case 7:
							countType = (freeze ? 71 : 30200);
							if (!freeze) minedImpressions += num;
							break;
						case 22:
							countType = 72;
							break;
						case 34:
							countType = 300;
							break;
						case 35:
							countType = 301;
							break;
						case 53:
							countType = 74;
							break;
						case 54:
							countType = 75;
							break;
						case 55:
							countType = 76;
							break;
						default:
							// Unlisted selectors get -1 and are skipped by the check below.
							countType = -1;
							break;
					}
					// Zero and negative values are not stored, so an absent key means no positive
					// reading.
					if (countType > 0 && num > 0) {
						map.put(countType, num);
					}
				} else {
					// A null or out-of-table reply ends the walk at once.
					break;
				}
			} catch (Exception e) {
				// An exception is logged and the loop goes on to the exit check; walkOid may be
				// unchanged then, so the limit of 100 passes bounds the retries.
				LOG.error("getReducedCounts", e);
			}
			// Three exits: walkOid leaves the root, the selector reaches 55, or 100 passes have
			// run.
			if(!walkOid.a(baseOid) || testNum >= 55 || ++safety >= 100) {
				break;
			}
		}
		return map;
	}

	/**
	 * Reads the four mono/colour print blocks plus copy, fax, scan and flatbed blocks into one
	 * map; only the four mono/colour blocks add to minedImpressions.
	 */
	private HashMap getPrintCounts(MonitorDevice printer, SnmpSession session) {
		HashMap map = new HashMap();
		// The 10000 block pauses before its second try when the first reply misses; the other
		// blocks here retry at once.
		readCountBlock(printer, new n(mono10kOid), session, 10000, map, true, true);
		readCountBlock(printer, new n(color20kOid), session, 20000, map, true, false);
		readCountBlock(printer, new n(copyCountsOid), session, 120000, map, false, false);
		readCountBlock(printer, new n(mono30kOid), session, 30000, map, true, false);
		readCountBlock(printer, new n(color40kOid), session, 40000, map, true, false);
		readCountBlock(printer, new n(faxCountsOid), session, 140000, map, false, false);
		readCountBlock(printer, new n(scanTotalsOid), session, 100000, map, false, false);
		readCountBlock(printer, new n(flatbedTotalsOid), session, 130000, map, false, false);
		return map;
	}

	/**
	 * useBase adds the standard print, copy, fax and scan blocks around the eight LEDM blocks;
	 * assessment passes false so only LEDM rows are mined, while the E/F count read passes true.
	 */
	private HashMap getLedmBlockCounts(MonitorDevice printer, SnmpSession session, boolean useBase) {
		HashMap map;
		map = new HashMap();
		if (useBase) {
			readCountBlock(printer, new n(mono10kOid), session, 10000, map, true, true);
			readCountBlock(printer, new n(color20kOid), session, 20000, map, true, false);
		}
		// The first LEDM block pauses before its retry, like the 10000 block.
		readCountBlock(printer, new n(ledm50kOid), session, 50000, map, true, true);
		readCountBlock(printer, new n(ledm55kOid), session, 55000, map, true, false);
		readCountBlock(printer, new n(ledm70kOid), session, 70000, map, true, false);
		readCountBlock(printer, new n(ledm75kOid), session, 75000, map, true, false);
		readCountBlock(printer, new n(ledm60kOid), session, 60000, map, true, false);
		readCountBlock(printer, new n(ledm65kOid), session, 65000, map, true, false);
		readCountBlock(printer, new n(ledm80kOid), session, 80000, map, true, false);
		readCountBlock(printer, new n(ledm85kOid), session, 85000, map, true, false);
		if (useBase) {
			readCountBlock(printer, new n(copyCountsOid), session, 120000, map, false, false);
			readCountBlock(printer, new n(faxCountsOid), session, 140000, map, false, false);
			readCountBlock(printer, new n(scanTotalsOid), session, 100000, map, false, false);
			readCountBlock(printer, new n(flatbedTotalsOid), session, 130000, map, false, false);
		}
		return map;
	}

	/**
	 * Safely read SNMP data for the block rooted at baseOid. Allows for instances in which the number of rows returned can vary.
	 *
	 * @param baseOid OID location to begin at, terminates when walking out of scope of this OID
	 * @param map the {@link HashMap} in which to save records
	 * @param baseCode a code to add to each record found
	 */
	private void readCountBlock(MonitorDevice printer, n baseOid, SnmpSession session, int baseCode, HashMap map, boolean minefirst, boolean retry) {
		// Stores each positive row under baseCode plus the row index; the walk stops at the first
		// null result, a result outside baseOid, or after 50 rows.
		n walkOid = new n(baseOid.j());
		n newOid;
		int keyCode, indexNum, num;
		W result;
		long testNum;
		int safety = 0;
		try {
			// A missing or out-of-block first reply gets one more attempt, after a 2000 ms pause
			// only when retry is set; a second miss logs at debug level 6 or above and returns
			// with the map unchanged.
			if ((result = session.get(walkOid)) == null || !result.a().a(baseOid)) {
				// wait once and try again
				if (retry) {
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
					}
				}
				if ((result = session.get(walkOid)) == null || !result.a().a(baseOid)) {
					if(MonitorUtils.debugLevel >= 6) LOG.info("HPC INFO 101: No OIDs at " + walkOid.toString() + " for " + printer.ipAddress + ", got " + (result == null ? "null" : result.a().toString()));
					return;
				}
			}
			do {
				indexNum = 0;
				newOid = result.a();
				// A last element of 26 under base 20000 gives key 20026.
				if ((testNum = newOid.i()) == 0) {
					// a zero last element takes the index from the element before the last one
					indexNum = (int) newOid.b(newOid.a() - 2);
				} else {
					indexNum = (int) testNum;
				}
				// Rows whose value is zero or negative are skipped but the walk continues.
				if ((num = readVarbindInt(result)) > 0) {
					try {
						// A repeated key within one walk overwrites rather than adds.
						keyCode = baseCode + indexNum;
						map.put(keyCode, Integer.valueOf(num));
						// Weight is 2 for blocks whose ten-thousands digit is even and 1 for odd:
						// key 20026 with 100 adds 200, while 10026 or 50026 with 100 adds 100.
						if (minefirst) minedImpressions += (2 - keyCode / 10000 % 2) * num;
					} catch (NumberFormatException e) {
						LOG.error("getCountBlock for " + printer.internalId, e);
					}
				}
				// Each request passes the last row's result.a(), and the loop ends once the reply
				// falls outside baseOid.
				result = session.get(newOid);
			} while(++safety < 50 && result != null && result.a().a(baseOid));
		} catch (Exception e) {
			LOG.error("getCountBlock for " + printer.internalId, e);
		}
	}

	/**
	 * Walks the impression totals, turning each four-byte value into a big-endian float truncated
	 * to int; mono and colour rows go to scope-based keys ending in 200, while copy, fax and scan
	 * rows feed the summary keys 240250, 260250 and 280250, plus 210250 for the print share.
	 */
	private HashMap getFsImpressionTotals(MonitorDevice printer, SnmpSession session) {
		// read the FutureSmart impression total elements
		HashMap map = new HashMap();
		n oid = new n(impressionTotalsOid);
		W result;
		// runningSafety counts requests including the first and caps the walk at 50.
		int runningSafety = 0;
		// Float accumulators; the summary keys are truncated from the sums, so two copy rows of
		// 2.6 store 5, not 4.
		float count, copyCount = 0, faxCount = 0, scanCount = 0, printCount = 0;

		try {
			result = session.getValueChecked(oid, false, false);
			runningSafety++;
			if (result != null && result.a().a(oid)) {
				do {
					n varNext = result.a();
					// Rows failing the varNext.a() >= 19 check are passed over and the walk
					// continues.
					if (varNext.a() >= 19) {
						int countType = 0, sheetsize = 0;
						long impressionType = varNext.b(17);
						long scopeType = varNext.b(18);
						byte[] value;
						uk.co.westhawk.snmp.c.o valueOctets;
						// Only values passing result.b().g() == 4, of the o type and exactly four
						// bytes long are read; others are skipped without error.
						if(result.b().g() == 4 && (result.b() instanceof uk.co.westhawk.snmp.c.o) && (value = (valueOctets = (uk.co.westhawk.snmp.c.o)result.b()).a()).length == 4) {
							// four bytes holding a big-endian float
							count = Float.intBitsToFloat((value[0] & 0xFF) << 24 | (value[1] & 0xFF) << 16 | (value[2] & 0xFF) << 8 | value[3] & 0xFF);
							// Scope 2 or 3 adds two or three million; any other scope leaves 0, so
							// the row lands at 10200 or 30200.
							switch((int)scopeType) {
								case 2: sheetsize = 2000000; break;
								case 3: sheetsize = 3000000; break;
							}
							switch((int)impressionType) {
								case 1: case 3: // mono
									// Impression types 1 and 3 share the mono key, so their counts
									// add up there; both also feed printCount whatever their sign.
									countType = sheetsize + 10000;
									printCount += count;
									break;
								case 2: // color
									// Colour rows do not feed printCount.
									countType = sheetsize + 30000;
									break;
								default:
									countType = 0;
									// Other impression types store nothing per scope; only
									// positive counts go into the copy, fax and scan sums, and
									// types outside the listed ones are dropped.
									if (count > 0) {
										switch((int)impressionType) {
											case 4: case 6: case 8: case 10:
												copyCount += count;
												break;
											case 5:
												faxCount += count;
												break;
											case 7: case 9: case 11:
												scanCount += count;
												break;
										}
									}
									break;
							}
							if (countType > 0 && count > 0) {
								// Scope 2 colour gives 2000000 + 30000 + 200 = 2030200.
								countType += 200;
								// Per-row counts are truncated before summing, so rows of 3.7 and
								// 1.7 store 4 at their key.
								if (!map.containsKey(countType)) map.put(countType, (int)count); else map.put(countType, ((Integer) map.get(countType)).intValue() + (int)count);
								// Each stored row adds its truncated count to minedImpressions.
								minedImpressions += (int)count;
							}
						}
					}
					result = session.getValueChecked(varNext, false, false);
				} while (++runningSafety < 50 && result != null && result.a().a(oid));
				// Summary keys are written only after the walk and only when positive.
				if (copyCount > 0) map.put(240250, (int)copyCount);
				if (faxCount > 0) map.put(260250, (int)faxCount);
				if (scanCount > 0) map.put(280250, (int)scanCount);
				// The print share is stored only alongside at least one copy, fax or scan sum.
				if (copyCount + faxCount + scanCount > 0 && printCount > 0) map.put(210250, (int)printCount);
			}
		} catch (Exception e) {
			LOG.error("getFSImpressionTotals for " + printer.internalId, e);
		}
		return map;
	}

	/**
	 * Merges the three detail roots into one fresh map; callers test its emptiness to see whether
	 * the device has authorized detail at all.
	 */
	private HashMap getFsAuthorizedCounts(MonitorDevice printer, SnmpSession session) {
		// FutureSmart authorized impressions detail counts
		HashMap map = new HashMap();
		// Root 0 gives codes like 10026 or 30026, the other roots the same codes plus two or three
		// million.
		readFsDetailedBlock(printer, new n(categoryOid0), session, 0, map);
		readFsDetailedBlock(printer, new n(categoryOid2m), session, 2000000, map);
		readFsDetailedBlock(printer, new n(categoryOid3m), session, 3000000, map);

		return map;
	}

	/**
	 * Stops at the first row whose colour selector is neither 1 nor 2, at a null result, at one
	 * outside the root, or after about a thousand requests; rows failing the length check are
	 * passed over.
	 */
	private static void readFsDetailedBlock(MonitorDevice printer, n baseOid, SnmpSession session, int baseCode, HashMap map) {
		try {
			W result = session.get(baseOid);
			// safetyCheck starts at 1 for the first request and rises with each further one,
			// ending the loop at 1000.
			int countType, index, safetyCheck = 1;
			if(result != null && result.a().a(baseOid)) {
				boolean done = false;
				do {
					n varNext = result.a();
					if (varNext.a() >= baseOid.a() + 2) {
						long val = varNext.b(baseOid.a());
						// The first row with any other selector ends the walk, rather than just
						// skipping that row.
						if (val != 1 && val != 2) { // 1=mono, 2=color
							done = true;
						} else {
							// val 1 takes the 10000 mono base and val 2 the 30000 colour base.
							countType = baseCode + (val == 1 ? 10000 : 30000);
							// index picks the size offset through countTypeMap.
							index = (int)varNext.b(baseOid.a() + 1);
							int safe = readVarbindInt(result);
							// merge with Integer::sum adds values that land on the same key, e.g.
							// indexes 16, 28 and 47 all map to offset 105; non-positive values are
							// skipped.
							if(safe > 0) map.merge(countType + ((Integer) countTypeMap.getOrDefault(index, 102)).intValue(), safe, (BiFunction<Integer, Integer, Integer>) Integer::sum);
						}
					}
					// Each request starts from the last row's result.a() whether or not that row
					// was used.
					result = session.get(varNext);
					safetyCheck++;
				} while(!done && safetyCheck < 1000 && result != null && result.a().a(baseOid));
			}
		} catch (Exception e) {
			LOG.error("readFSDetailedImpressionBlock for " + printer.internalId, e);
		}
	}
	/**
	 * Adds each counter only when its reply passes the a() == 18 and i() == 0 checks; an exception
	 * after the first read keeps the first value, and the caller stores nothing for a total of 0.
	 */
	private static int getFsScanTotal(MonitorDevice printer, SnmpSession session) {
		// sum of the two FutureSmart scan counters
		int total = 0;
		try {
			n oid = new n(fsScanTotalOid1);
			W result = session.get(oid);
			if (result != null && result.a().a(oid)) {
				if (result.a().a() == 18 && result.a().i() == 0) {
					total += readVarbindInt(result);
				}
			}
			oid = new n(fsScanTotalOid2);
			result = session.get(oid);
			if (result != null && result.a().a(oid)) {
				if (result.a().a() == 18 && result.a().i() == 0) {
					total += readVarbindInt(result);
				}
			}
		} catch (Exception e) {
			LOG.error("getFSScanTotal for {}", printer.internalId, e);
		}
		return total;
	}
	/**
	 * Sums every positive row of the 20000 and 40000 blocks; minefirst and retry are off, so
	 * minedImpressions is untouched and there is no pause.
	 */
	private int getFsScanCountsSum(MonitorDevice printer, SnmpSession session) {
		int sum = 0;
		HashMap colorMap = new HashMap();
		readCountBlock(printer, new n(color20kOid), session, 20000, colorMap, false, false);
		for (Integer val : (Collection<Integer>) colorMap.values()) {
			sum += val.intValue();
		}
		// Cleared so the 40000 pass sums only its own rows instead of counting the 20000 rows a
		// second time.
		colorMap.clear();
		readCountBlock(printer, new n(color40kOid), session, 40000, colorMap, false, false);
		for (Integer val : (Collection<Integer>) colorMap.values()) {
			sum += val.intValue();
		}
		return sum;
	}

	/**
	 * Builds counts from the LEDM product usage document in three tiers, per-size, A4-equivalent
	 * and plain totals, of which at most one is used, then always adds duplex, jam, mispick, scan
	 * and subunit impression totals. An unreadable document gives an empty map.
	 */
	private HashMap getWsxmlLedmCounts(MonitorDevice printer, Statement statement) {
		HashMap map = new HashMap();
		Document xmlDoc = DeviceWebClient.getProductUsageXml(printer);
		try {
			// A null document yields an empty map and the warning at the end of the method.
			if (xmlDoc != null) {
				logTrace("Processing LEDM counts for device " + printer.internalId + " at " + printer.ipAddress);

				XPathFactory xPathFactory = XPathFactory.newInstance();
				XPath xPath = xPathFactory.newXPath();

				// per-size counts are preferred; otherwise the A4-equivalent or the plain impression totals are used
				Map sizeTotals = new HashMap();
				Map a4Totals = new HashMap();
				Map allTotal = new HashMap();

				Set peidSetups = new HashSet();

				Node catNode;
				Double countVal1, countVal2, countVal3;
				int countType;

				// per-size usage
				NodeList catList = (NodeList) xPath.evaluate("/ProductUsageDyn/PrinterSubunit/UsageByMedia", xmlDoc, XPathConstants.NODESET);
				// Each UsageByMedia row is handled on its own; rows mapping to the same code add
				// together in sizeTotals.
				for (int i = 0; i < catList.getLength(); i++) {
					catNode = catList.item(i);
					String kind = xPath.evaluate("MediaSizeName", catNode);
					// A size known in mediaSizeCodes takes its code, a name in mediaSizeNames gets
					// -1 and is skipped, and any other name gets 102.
					if ((countType = (mediaSizeCodes.containsKey(kind) ? (Integer)mediaSizeCodes.get(kind) : (mediaSizeNames.contains(kind) ? -1 : 102))) > 0) {
						// PEID only matters for rows that passed the size lookup.
						String pid = xPath.evaluate("TotalImpressions/@PEID", catNode);
						if (peidCodes.containsKey(pid)) {
							// peidSetups remembers PEIDs already applied, so each PEID mapping is
							// used once per document.
							if (!peidSetups.contains(pid)) {
								countType = (Integer) peidCodes.get(pid);
								peidSetups.add(pid);
							} else {
								logTrace("ignoring repeat occurrence PEID " + pid + " for " + kind);
								// A repeated PEID sets -1, which drops the whole row.
								countType = -1;
							}
						}
					}
					if (countType > 0) {
						// Missing elements evaluate to NaN, which the next lines read as 0.
						countVal1 = evaluateDouble("TotalImpressions", xPath, catNode);
						countVal2 = evaluateDouble("MonochromeImpressions", xPath, catNode);
						countVal3 = evaluateDouble("ColorImpressions", xPath, catNode);

						// count1 is mono, count2 colour and count3 the row total.
						int count1 = countVal2.isNaN() ? 0 : countVal2.intValue();
						int count2 = countVal3.isNaN() ? 0 : countVal3.intValue();
						int count3 = countVal1.isNaN() ? 0 : countVal1.intValue();
						// Mono and colour are used when mono is positive or colour exceeds 0, and
						// a NaN colour never passes; letter with mono 500 and colour 20 adds 500
						// at 10002 and 20 at 30002.
						if (count1 > 0 || countVal3 > 0) {
							logTrace(kind + " mono = " + count1 + ", color = " + count2);
							addCount(sizeTotals, 10000, countType, count1);
							addCount(sizeTotals, 30000, countType, count2);
						} else if (count3 > 0) {
							// A lone total is taken as mono only when both the mono and colour
							// elements are absent; if either is present but zero, the total is
							// dropped.
							if (countVal2.isNaN() && countVal3.isNaN()) {
								logTrace(kind + " total (assumed mono) = " + count3);
								addCount(sizeTotals, 10000, countType, count3);
							} else {
								logTrace(kind + " total (ignored as suspect) = " + count3);
							}
						} else {
							logTrace("--- no counts for " + kind);
						}
					}
				}

				// A4-equivalent counts go to 10200 and 30200, or the total alone to 10200.
				catNode = (Node) xPath.evaluate("/ProductUsageDyn/PrinterSubunit/A4EquivalentImpressions", xmlDoc, XPathConstants.NODE);
				if (catNode != null) {
					countVal1 = evaluateDouble("TotalImpressions", xPath, catNode);
					countVal2 = evaluateDouble("MonochromeImpressions", xPath, catNode);
					countVal3 = evaluateDouble("ColorImpressions", xPath, catNode);

					// NaN fails both tests, so the total is used only when neither mono nor colour
					// is positive.
					if (countVal2 > 0 || countVal3 > 0) {
						logTrace("A4Equivalent mono = " + countVal2 + ", color = " + countVal3);
						addCount(a4Totals, 10000, 200, countVal2.intValue());
						addCount(a4Totals, 30000, 200, countVal3.intValue());
					} else if (countVal1 > 0) {
						logTrace("A4Equivalent total = " + countVal1);
						addCount(a4Totals, 10000, 200, countVal1.intValue());
					}
				}

				// Whole-device impressions likewise target 10200 and 30200, in a separate map used
				// only when the A4 map is empty.
				countVal1 = evaluateDouble("/ProductUsageDyn/PrinterSubunit/TotalImpressions", xPath, xmlDoc);
				countVal2 = evaluateDouble("/ProductUsageDyn/PrinterSubunit/MonochromeImpressions", xPath, xmlDoc);
				countVal3 = evaluateDouble("/ProductUsageDyn/PrinterSubunit/ColorImpressions", xPath, xmlDoc);

				if (countVal2 > 0 || countVal3 > 0) {
					logTrace("impressions mono = " + countVal2 + ", color = " + countVal3);
					addCount(allTotal, 10000, 200, countVal2.intValue());
					addCount(allTotal, 30000, 200, countVal3.intValue());
				} else if (countVal1 > 0) {
					logTrace("impressions total = " + countVal1);
					addCount(allTotal, 10000, 200, countVal1.intValue());
				}

				// duplex, jam and mispick counts
				HashMap misfeedTotals = new HashMap();
				// NaN fails >= 0, so absent elements are skipped; a present zero passes but
				// addCount stores nothing for it.
				if ((countVal1 = evaluateDouble("/ProductUsageDyn/PrinterSubunit/DuplexSheets", xPath, xmlDoc)) >= 0) {
					logTrace("duplex sheets = " + countVal1);
					// Keys are base plus offset: 72 for duplex sheets, 300 for jams, 301 for
					// mispicks.
					addCount(misfeedTotals, 0, 72, countVal1.intValue());
				}
				if ((countVal1 = evaluateDouble("/ProductUsageDyn/PrinterSubunit/JamEvents", xPath, xmlDoc)) >= 0) {
					logTrace("jams = " + countVal1);
					addCount(misfeedTotals, 0, 300, countVal1.intValue());
				}
				if ((countVal1 = evaluateDouble("/ProductUsageDyn/PrinterSubunit/MispickEvents", xPath, xmlDoc)) >= 0) {
					logTrace("mispicks = " + countVal1);
					addCount(misfeedTotals, 0, 301, countVal1.intValue());
				}

				// scan counts
				if ((countVal1 = evaluateDouble("/ProductUsageDyn/ScannerEngineSubunit/AdfImages", xPath, xmlDoc)) >= 0) {
					logTrace("scans (adf) = " + countVal1);
					// ADF and flatbed images add up at one key, 100200, so 300 and 200 give 500.
					addCount(misfeedTotals, 100000, 200, countVal1.intValue());
				}
				if ((countVal1 = evaluateDouble("/ProductUsageDyn/ScannerEngineSubunit/FlatbedImages", xPath, xmlDoc)) >= 0) {
					logTrace("scans (flatbed) = " + countVal1);
					addCount(misfeedTotals, 100000, 200, countVal1.intValue());
				}

				// print, copy and fax impression totals
				if ((countVal1 = evaluateDouble("/ProductUsageDyn/PrinterSubunit/TotalImpressions", xPath, xmlDoc)) >= 0) {
					logTrace("total impressions = " + countVal1);
					// Printer, copy and fax impression totals go to 250, 121 and 135.
					addCount(misfeedTotals, 0, 250, countVal1.intValue());
				}
				if ((countVal1 = evaluateDouble("/ProductUsageDyn/CopyApplicationSubunit/TotalImpressions", xPath, xmlDoc)) >= 0) {
					logTrace("copy impressions = " + countVal1);
					addCount(misfeedTotals, 0, 121, countVal1.intValue());
				}
				if ((countVal1 = evaluateDouble("/ProductUsageDyn/FaxApplicationSubunit/TotalImpressions", xPath, xmlDoc)) >= 0) {
					logTrace("fax impressions = " + countVal1);
					addCount(misfeedTotals, 0, 135, countVal1.intValue());
				}

				if (MonitorUtils.debugLevel > 3) {
					LOG.info("specific sizes: " + sizeTotals);
					LOG.info("A4-equiv totals: " + a4Totals);
					LOG.info("impression totals: " + allTotal);
					LOG.info("MI counts: " + misfeedTotals);
				}

				// Per-size counts win outright; A4-equivalent totals come next, then device
				// totals.
				if (!sizeTotals.isEmpty()) {
					map.putAll(sizeTotals);
				} else if (!a4Totals.isEmpty() || !allTotal.isEmpty()) {
					// totals are only used when no specific size counts were stored recently
					boolean validCheck = false;
					// Totals are trusted only when no recent stored count is a per-size mono or
					// colour type, one in the 10000 or 30000 block with an offset other than 200
					// or 300; loadRecentCounts is asked with 5.
					HashMap recentCounts = loadRecentCounts(printer, 5, statement);
					for (Object entry : recentCounts.keySet()) {
						countType = (Integer) entry;
						int len = countType % 1000;
						// 10026 gives len 26 and sheetIndex 10000, which sets validCheck; 30200
						// gives len 200 and does not.
						int sheetIndex = countType % 1000000 - len;
						if ((sheetIndex == 10000 || sheetIndex == 30000) && len != 200 && len != 200 && len != 300) {
							validCheck = true;
							break;
						}
					}
					// When validCheck is set the totals are dropped and only the duplex, jam, scan
					// and subunit counts below are returned.
					if (!validCheck) {
						// A4-equivalent totals take precedence over device totals.
						if (!a4Totals.isEmpty()) {
							map.putAll(a4Totals);
						} else if (!allTotal.isEmpty()) {
							map.putAll(allTotal);
						}
					} else {
						logTrace("expecting specific size counts but none found - ignoring totals");
					}
				}
				// Added regardless of which tier was chosen, or whether any was.
				map.putAll(misfeedTotals);
			}
		} catch (Exception e) {
			LOG.error("getLEDMCounts for {}", printer.internalId, e);
		}
		// The warning fires only when no document came back; a failure while parsing one is logged
		// by the catch instead.
		if (xmlDoc == null) LOG.warn("Failed to read expected WSXML response for device {} at {}", printer.internalId, printer.ipAddress);
		return map;
	}

	/**
	 * Adds val at base + add, creating the key on first use; zero or negative values are ignored,
	 * so addCount(m, 10000, 2, 500) twice leaves 10002 = 1000.
	 */
	private static void addCount(Map map, int base, int add, int val) {
		if (val > 0) {
			int key = base + add;
			if (map.containsKey(key)) map.put(key, ((Integer)map.get(key)).intValue() + val); else map.put(key, val);
		}
	}

	/**
	 * XPath NUMBER evaluation yields NaN when the node is missing or its text is not numeric, and
	 * NaN fails every > and >= comparison the callers make.
	 */
	private static Double evaluateDouble(String exp, XPath path, Node node) throws XPathExpressionException {
		return (Double) path.evaluate(exp, node, XPathConstants.NUMBER);
	}

	/**
	 * Reads a DesignJet through the source its model letter names and saves the results; returns
	 * false without saving anything, not even the lifetime count, when that source yields no
	 * counts.
	 */
	private boolean getDesignJetCounts(MonitorDevice printer, char mibType, int totalPages, Statement statement, SnmpSession session) {
		HashMap countMap = null;

		if(MonitorUtils.debugLevel > 2)
			LOG.info("Reading counts for HP DesignJet device {} using count model {}", printer.internalId, mibType);

		// try to wake the device if the last read is older than wakeHours
		try {
			ResultSet rs;
			// The M model reads SNMP only and is never woken.
			if (mibType != 'M') {
				rs = statement.executeQuery("SELECT last_update FROM current_counts WHERE count_type=1 AND internal_id=" + printer.internalId);
				if (rs.next()) {
					long updateTime = rs.getTimestamp(1).getTime();
					// Whole hours since the last saved lifetime count: 80 hours with wakeHours 72
					// triggers a wakeup, 72 does not.
					long timeDiff = (System.currentTimeMillis() - updateTime) / 3600000;
					if (timeDiff > wakeHours) {
						if (MonitorUtils.debugLevel > 2)
							LOG.info("Last read for DesignJet {} at {} was over {} hours ago, trying wakeup", printer.internalId, printer.ipAddress, wakeHours);
						DeviceWebClient.waitForWakeup(printer);
					}
				}
			}
		} catch (Exception e) {
			LOG.warn("Error querying current counts for DesignJet device {}", printer.internalId, e);
		}

		// Each letter has one reader; an unknown letter leaves countMap null and the call returns
		// false.
		if (mibType == 'O') {
			Document xmlUsage = DeviceWebClient.getOpenUsageXml(printer, statement);
			if (xmlUsage != null) countMap = getOpenUsageXmlCounts(printer, xmlUsage, statement);
			else if (MonitorUtils.debugLevel > 0) LOG.info("Failed to read expected XML usage response for device {} at {}", printer.internalId, printer.ipAddress);
		} else if (mibType == 'J') {
			JSONObject jsonUsage = DeviceWebClient.getOpenUsageJson(printer);
			if (jsonUsage != null) countMap = getOpenUsageJsonCounts(printer, jsonUsage, statement);
			else if (MonitorUtils.debugLevel > 0) LOG.info("Failed to read expected JSON usage response for device {} at {}", printer.internalId, printer.ipAddress);
		} else if (mibType == 'P') {
			Document xmlProdUsage = DeviceWebClient.getProductUsageXml(printer);
			if (xmlProdUsage != null) countMap = getDesignJetLedmCounts(printer, xmlProdUsage);
			else if (MonitorUtils.debugLevel > 0) LOG.info("Failed to read expected WSXML response for device {} at {}", printer.internalId, printer.ipAddress);
		} else if (mibType == 'M') {
			countMap = getDesignJetMibCounts(printer, session);
		} else {
			LOG.warn("getDesignJetCounts - unknown mibType {} for device {}", mibType, printer.internalId);
		}

		// An empty map is treated like a failed read.
		if (countMap != null && !countMap.isEmpty()) {
			if (MonitorUtils.debugLevel > 2) LOG.info("HP ID {} DesignJet countMap = {}", printer.internalId, new TreeMap(countMap));
			HashMap currentCounts = loadCountsByType(printer, statement);
			// pages stays 0 without a positive square-feet total, so the lifetime fallback below
			// cannot trigger then.
			int pages = 0;
			// pages derived from the paper area in square feet
			if (countMap.containsKey(500402) && (pages = (int)Math.floor((Integer) countMap.get(500402) * 1.540106952)) > 0) {
				// Type 10002 is derived from the square-feet total, e.g. 1000 sqft gives
				// floor(1540.1) = 1540; it is saved only when positive.
				saveCount(printer.internalId, 10002, pages, currentCounts, statement, "HPDJ");
			}
			// A zero lifetime count from SNMP is replaced by the derived pages when there are any.
			if (totalPages == 0 && pages > 0) {
				// no lifetime count, use the derived pages instead
				saveCount(printer.internalId, 1, pages, currentCounts, statement, "HPDJ");
			} else {
				// Otherwise the SNMP lifetime count is saved, a zero included when no pages were
				// derived.
				saveCount(printer.internalId, 1, totalPages, currentCounts, statement, "HP");
			}
			for (Map.Entry<Integer, Integer> me : (Set<Map.Entry<Integer, Integer>>) countMap.entrySet()) {
				// Every entry gets a tag ending in the model letter, e.g. HPDJO for the XML
				// source.
				saveCount(printer.internalId, me.getKey(), me.getValue(), currentCounts, statement, "HPDJ" + mibType);
			}
			return true;
		}
		return false;
	}

	/**
	 * Collects area and length totals, preferring Total_Media_Usage and otherwise summing
	 * per-media usage, then ink, then, when isAllCountCodesStale allows, a per-category breakdown
	 * saved through saveRawCounts.
	 */
	private HashMap getOpenUsageXmlCounts(MonitorDevice printer, Document xmlUsage, Statement statement) {
		HashMap map = new HashMap();
		Double areaCount, lengthCount;
		try {
			logTrace("Processing open_usage.xml counts for device " + printer.internalId + " at " + printer.ipAddress);

			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xPath = xPathFactory.newXPath();

			NodeList peidList;
			// Any Usage node under Total_Media_Usage selects this branch, even if none of them
			// yields a count.
			if ((peidList = (NodeList) xPath.evaluate("/Serviceability/Printer_Usage/Total_Media_Usage/Usage", xmlUsage, XPathConstants.NODESET)).getLength() > 0) {
				for (int i = 0; i < peidList.getLength(); i++) {
					String measure;
					Node peidNode = peidList.item(i);
					String countName = xPath.evaluate("@CounterName", peidNode);
					measure = xPath.evaluate("@units", peidNode);
					if ((areaCount = evaluateDouble(".", xPath, peidNode)) > 0) {
						// An absent CounterName attribute evaluates to an empty string and is
						// accepted like the named counter.
						if (measure.equals("sqi") && (countName.equals("UsedMediaArea") || countName.isEmpty())) {
							// Square inches to square feet (1/144) and square meters: 144000 sqi
							// gives 1000 sqft and 93 sqm.
							map.put( 500402, (int) Math.round(areaCount * 0.00694444444));
							map.put( 500400, (int) Math.round(areaCount * 0.00064516129));
						} else if (measure.equals("m") && (countName.equals("UsedMediaLength") || countName.isEmpty())) {
							// Meters are stored as is and converted to feet: 100 m gives 328 ft.
							map.put( 500410, (int) Math.round(areaCount));
							map.put( 500412, (int) Math.round(areaCount * 3.280839895));
						}
					}
				}
			} else {
				// no totals, sum up the per-media usage
				double totalArea = 0;
				double totalLength = 0;

				// Per-media usage nodes mix area and length units, so each is converted to square
				// meters or meters before summing.
				NodeList mediaList = (NodeList) xPath.evaluate("/Serviceability/Printer_Usage/Media_Usage/Media/Usage", xmlUsage, XPathConstants.NODESET);
				for (int i = 0; i < mediaList.getLength(); i++) {
					Node mediaNode = mediaList.item(i);
					String measure = xPath.evaluate("@units", mediaNode);
					if ((areaCount = evaluateDouble(".", xPath, mediaNode)) > 0) {
						// Units other than sqm, sqi, m and in are ignored.
						if ("sqm".equals(measure)) {
							totalArea += areaCount;
						} else if ("sqi".equals(measure)) {
							totalArea += areaCount * 0.00064516129;
						} else if ("m".equals(measure)) {
							totalLength += areaCount;
						} else if ("in".equals(measure)) {
							// Inches to meters: 1000 in adds 25.4 m.
							totalLength += areaCount * 0.0254;
						}
					}
				}
				// Totals are rounded once after summing, not per node.
				if (totalArea > 0) {
					// square meters and square feet
					map.put(500400, (int) Math.round(totalArea));
					// Square meters to square feet: 50 sqm gives 538 sqft.
					map.put(500402, (int) Math.round(totalArea * 10.76391042));
				}
				if (totalLength > 0) {
					// meters and feet
					map.put(500410, (int) Math.round(totalLength));
					map.put(500412, (int)Math.round(totalLength * 3.280839895));
				}
			}

			// Total_Ink_Usage, otherwise the sum over the cartridges
			Node inkNode;
			Double inkCount;
			String inkUnit;
			// A Total_Ink_Usage node, even one in a unit other than cc, stops the fallback to the
			// cartridge sum.
			if ((inkNode = (Node) xPath.evaluate("/Serviceability/Printer_Usage/Total_Ink_Usage", xmlUsage, XPathConstants.NODE)) != null) {
				inkCount = evaluateDouble("Total_Ink_Consumed", xPath, inkNode);
				inkUnit = xPath.evaluate("Ink_Consumed_Units", inkNode);
				if (inkCount > 0 && "cc".equals(inkUnit)) {
					map.put( 500421, (int) Math.round(inkCount));
				}
			} else {
				inkCount = 0.0;
				// Cartridge ink is summed only over entries measured in cc, and rounded once after
				// adding.
				peidList = (NodeList) xPath.evaluate("/Serviceability/Printer_Usage/Cartridges/Cartridge/Type", xmlUsage, XPathConstants.NODESET);
				for (int i = 0; i < peidList.getLength(); i++) {
					Node typeNode = peidList.item(i);
					areaCount = evaluateDouble("Total_Ink_Consumed", xPath, typeNode);
					inkUnit = xPath.evaluate("Ink_Consumed_Units", typeNode);
					if (areaCount > 0 && "cc".equals(inkUnit)) {
						inkCount += areaCount;
					}
				}
				if (inkCount > 0) map.put( 500421, (int) Math.round(inkCount));
			}

			// The category breakdown is parsed and saved only when isAllCountCodesStale returns
			// true for the device.
			if (isAllCountCodesStale(printer.internalId, statement)) {
				// TreeMap keeps the raw counts in key order for the trace log and the save loop.
				Map rawCounts = new TreeMap();
				// usage by application category
				peidList = (NodeList) xPath.evaluate("/Serviceability/Printer_Usage/Application_Category_Usage/Application_Category", xmlUsage, XPathConstants.NODESET);
				for (int i = 0; i < peidList.getLength(); i++) {
					Node peidNode = peidList.item(i);
					// Lower-cased before lookup so mixed-case category names still match the map
					// keys.
					String category = xPath.evaluate("@category", peidNode).toLowerCase();
					int countBase = 0;
					if (appCategoryCodes.containsKey(category)) {
						countBase = (int)appCategoryCodes.get(category);
						// Category area is accepted only in sqm, unlike the totals which come in
						// sqi; inkUnit is reused for whichever units attribute is being checked.
						if (!(areaCount = evaluateDouble("Usage", xPath, peidNode)).isNaN() && (inkUnit = xPath.evaluate("Usage/@units", peidNode)).equals("sqm")) {
							// 400 = sqm, 402 = sqft
							rawCounts.put(countBase + 400, (int)Math.round(areaCount));
							rawCounts.put(countBase + 402, (int)Math.round(areaCount * 10.76391042));
						}
						// Lengths in m or mtr are accepted: 12 m stores 12 at +410 and 39 at +412.
						if (!(lengthCount = evaluateDouble("Linear_Usage", xPath, peidNode)).isNaN() && ((inkUnit = xPath.evaluate("Linear_Usage/@units", peidNode)).equals("m") || inkUnit.equals("mtr"))) {
							// 410 = m, 412 = ft
							rawCounts.put(countBase + 410, (int)Math.round(lengthCount));
							rawCounts.put(countBase + 412, (int)Math.round(lengthCount * 3.280839895));
						}
						// Ink in ml or cc goes to +421.
						if (!(areaCount = evaluateDouble("Ink_Usage", xPath, peidNode)).isNaN() && ((inkUnit = xPath.evaluate("Ink_Usage/@units", peidNode)).equals("ml") || inkUnit.equals("cc"))) {
							// 421 = ml
							rawCounts.put(countBase + 421, (int)Math.round(areaCount));
						}
						// Pages carry no units check and go to +200.
						if (!(areaCount = evaluateDouble("Pages", xPath, peidNode)).isNaN()) {
							rawCounts.put(countBase + 200, (int)Math.round(areaCount));
						}
					} else {
						// Unknown categories are logged at debug level and contribute nothing.
						LOG.debug("Unhandled Application_Category '{}' for device {}", category, printer.internalId);
					}
				}
				LOG.trace("raw counts for {} = {}", printer.internalId, rawCounts);
				// saveRawCounts returns at once when no category produced a value.
				saveRawCounts(printer, rawCounts, statement);
			}
		} catch (Exception e) {
			LOG.error("getDesignJetOpenUsageXMLCounts for {}", printer.internalId, e);
		}
		return map;
	}

	/**
	 * Follows the XML reader for open_usage.json, reading attributes as @-prefixed keys and
	 * element text as #text; there is no per-media or per-cartridge fallback here.
	 */
	private HashMap getOpenUsageJsonCounts(MonitorDevice printer, JSONObject jsonUsage, Statement statement) {
		HashMap map = new HashMap();
		try {
			logTrace("Processing open_usage.json counts for device " + printer.internalId + " at " + printer.ipAddress);

			JSONObject serviceability, printerUsage, jsobNode;
			// Both Serviceability and Printer_Usage must be present or the map stays empty.
			if ((serviceability = jsonUsage.optJSONObject("Serviceability")) != null && ((printerUsage = serviceability.optJSONObject("Printer_Usage")) != null)) {
				JSONArray peidList;
				if ((jsobNode = printerUsage.optJSONObject("Total_Media_Usage")) != null && (peidList = jsobNode.optJSONArray("Usage")) != null) {
					for (int i = 0; i < peidList.length(); i++) {
						JSONObject peidNode = peidList.getJSONObject(i);
						String countName = peidNode.optString("@CounterName");
						String measure = peidNode.optString("@units");
						// optDouble yields NaN for a missing value, which fails the > 0 test.
						double areaCount = peidNode.optDouble("#text");
						if (areaCount > 0) {
							if (measure.equals("sqi") && (countName.equals("UsedMediaArea") || countName.isEmpty())) {
								map.put( 500402, (int) Math.round(areaCount * 0.00694444444));
								map.put( 500400, (int) Math.round(areaCount * 0.00064516129));
							} else if (measure.equals("m") && (countName.equals("UsedMediaLength") || countName.isEmpty())) {
								map.put( 500410, (int) Math.round(areaCount));
								map.put( 500412, (int) Math.round(areaCount * 3.280839895));
							}
						}
					}
				}

				if ((jsobNode = printerUsage.optJSONObject("Total_Ink_Usage")) != null) {
					double inkCount = jsobNode.optDouble("Total_Ink_Consumed");
					String inkUnit = jsobNode.optString("Ink_Consumed_Units");
					if (inkCount > 0 && "cc".equals(inkUnit)) {
						map.put( 500421, (int) Math.round(inkCount));
					}
				}

				// Application Category Usage
				JSONObject categoryUsage;
				// Category counts need both the Application_Category_Usage object and a true
				// isAllCountCodesStale.
				if ((categoryUsage = printerUsage.optJSONObject("Application_Category_Usage")) != null && isAllCountCodesStale(printer.internalId, statement)) {
					if ((peidList = categoryUsage.optJSONArray("Application_Category")) != null) {
						Map rawCounts = new TreeMap();
						for (int i = 0; i < peidList.length(); i++) {
							JSONObject categoryData = peidList.getJSONObject(i);
							// The category is lower-cased before lookup, as the XML path does.
							String category = categoryData.optString("@category").toLowerCase();

							// The same base offsets and suffixes as the XML reader, so both
							// sources produce the same codes.
							if (appCategoryCodes.containsKey(category)) {
								int countBase = (int) appCategoryCodes.get(category);
								JSONObject usage;
								if ((usage = categoryData.optJSONObject("Usage")) != null) {
									String measure = usage.optString("@units");
									double areaCount = usage.optDouble("#text");
									if (measure.equals("sqm")) {
										rawCounts.put(countBase + 400, (int) Math.round(areaCount));
										rawCounts.put(countBase + 402, (int) Math.round(areaCount * 10.76391042));
									}
								}
								JSONObject linearUsage;
								if ((linearUsage = categoryData.optJSONObject("Linear_Usage")) != null) {
									String measure = linearUsage.optString("@units");
									double lengthCount = linearUsage.optDouble("#text");
									if (measure.equals("m") || measure.equals("mtr")) {
										rawCounts.put(countBase + 410, (int) Math.round(lengthCount));
										rawCounts.put(countBase + 412, (int) Math.round(lengthCount * 3.280839895));
									}
								}
								JSONObject inkUsage;
								if ((inkUsage = categoryData.optJSONObject("Ink_Usage")) != null) {
									String measure = inkUsage.optString("@units");
									double inkCount = inkUsage.optDouble("#text");
									if (measure.equals("ml") || measure.equals("cc")) {
										rawCounts.put(countBase + 421, (int) Math.round(inkCount));
									}
								}
								// Pages is stored whenever the key exists; optInt gives 0 when the
								// value is not numeric.
								if (categoryData.has("Pages")) {
									int pages = categoryData.optInt("Pages");
									rawCounts.put(countBase + 200, pages);
								}
							} else {
								LOG.debug("Unhandled Application_Category '{}' for device {}", category, printer.internalId);
							}
						}
						LOG.trace("raw counts for {} = {}", printer.internalId, rawCounts);
						saveRawCounts(printer, rawCounts, statement);
					}
				}
			}
		} catch (Exception e) {
			LOG.error("getDesignJetOpenUsageJSONCounts for {}", printer.internalId, e);
		}
		return map;
	}

	/**
	 * Reads a DesignJet LEDM product usage document: area from per-media-key totals in square
	 * inches, else from summed impression totals, and ink from the first cumulative marking-agent
	 * entry.
	 */
	private HashMap getDesignJetLedmCounts(MonitorDevice printer, Document productUsageXml) {
		HashMap map = new HashMap();

		try {
			logTrace("Processing open_usage.xml counts for device " + printer.internalId + " at " + printer.ipAddress);

			double areaCount;
			Double inkCount;
			String inkUnit;
			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xPath = xPathFactory.newXPath();

			NodeList peidList;
			// Any TotalAreaUsed node selects this branch, even if none is in square inches, in
			// which case area stays 0.
			if ((peidList = (NodeList) xPath.evaluate("/ProductUsageDyn/PrinterSubunit/UsageByMediaKey/TotalAreaUsed", productUsageXml, XPathConstants.NODESET)).getLength() > 0) {
				areaCount = 0;
				for (int i = 0; i < peidList.getLength(); i++) {
					Node peidNode = peidList.item(i);
					String units = xPath.evaluate("Unit", peidNode);
					Double val;
					// Only entries with Unit squareInches and a numeric ValueFloat are summed.
					if (!(val = evaluateDouble("ValueFloat", xPath, peidNode)).isNaN() && "squareInches".equals(units)) {
						areaCount += val;
					}
				}
			} else {
				// otherwise sum the impression totals, taken as square inches
				peidList = (NodeList) xPath.evaluate("/ProductUsageDyn/PrinterSubunit/UsageByMediaSourceTypeAndPrintQuality/TotalImpressions", productUsageXml, XPathConstants.NODESET);
				// Positive TotalImpressions values are summed and converted as square inches
				// below.
				areaCount = 0;
				for (int i = 0; i < peidList.getLength(); i++) {
					Node peidNode = peidList.item(i);
					Double val;
					if ((val = evaluateDouble(".", xPath, peidNode)) > 0) {
						areaCount += val;
					}
				}
			}
			// convert square inches to both square feet and square meters
			if (areaCount > 0) {
				// 288000 in total gives 2000 sqft and 186 sqm.
				map.put( 500402, (int) Math.round(areaCount * 0.00694444444));
				map.put( 500400, (int) Math.round(areaCount * 0.00064516129));
			}

			if ((peidList = (NodeList) xPath.evaluate("/ProductUsageDyn/PrinterSubunit/UsageByMarkingAgent/CumulativeMarkingAgentUsed", productUsageXml, XPathConstants.NODESET)).getLength() > 0) {
				// Only the first CumulativeMarkingAgentUsed node is read, and only a value in
				// milliliters is kept.
				inkUnit = xPath.evaluate("Unit", peidList.item(0));
				if ((inkCount = evaluateDouble("ValueFloat", xPath, peidList.item(0))) > 0 && inkUnit.equals("milliliters")) {
					map.put( 500421, (int) Math.round(inkCount));
				}
			}
		} catch (Exception e) {
			LOG.error("getDesignJetLEDMCounts for {}", printer.internalId, e);
		}
		return map;
	}

	/**
	 * Reads ink and printed area over SNMP; ink is read before the identity check, so a device
	 * whose status ident cannot be read still returns its ink total.
	 */
	private static HashMap getDesignJetMibCounts(MonitorDevice printer, SnmpSession session) {
		HashMap map = new HashMap();
		// status ident, tells HP from non-HP manufacturer
		n identOid = new n("1.3.6.1.4.1.11.2.3.9.1.1.7");
		// area printed
		n listOid = new n("1.3.6.1.4.1.11.2.3.9.4.2.1.4.1.12.2.5");
		// ink consumed
		n inkTotalOid = new n("1.3.6.1.4.1.11.2.3.9.4.2.1.4.1.5.6.3");

		try {
			double total = 0;
			W result;
			int safety = 0;
			// Every reading under the ink root is added; the walk ends outside the root, on null,
			// or after 99 reads.
			for (result = session.get(inkTotalOid); ++safety < 100 && result != null && result.a().a(inkTotalOid); result = session.get(result.a())) {
				total += readVarbindInt(result);
				LOG.trace("total ink used running total = {}", total);
			}
			if (total > 0) {
				// Divides by 1000 before rounding, so 250400 gives 250 mL.
				map.put( 500421, (int) Math.round(total / 1000)); // mLs
			}

			boolean hp = false; // true when the device reports the HP manufacturer
			String desc;
			// A null ident ends the read and returns what was gathered so far.
			if ((desc = session.getValueString(identOid)) == null) {
				if(MonitorUtils.debugLevel > 1) LOG.info("Unable to read status ident for DesignJet ID {} at {}, skipping count read.", printer.internalId, printer.ipAddress);
				return map;
			}
			// The manufacturer string decides the area unit below: square inches when it matches,
			// square feet otherwise.
			if (desc.contains("MFG:Hewlett-Packard;")) hp = true;
			int sum;
			int listSafety = 0;
			// Readings are collected first so identical repeats can be told apart from distinct
			// ones.
			ArrayList<Integer> values = new ArrayList<>();
			for (result = session.get(listOid); ++listSafety < 100 && result != null && result.a().a(listOid); result = session.get(result.a())) {
				values.add(readVarbindInt(result));
			}
			// Readings 500, 500, 500 give 500, while 500 and 300 give 800.
			if (!values.isEmpty()) {
				// identical values count once, otherwise they are summed
				if (values.stream().distinct().count() == 1)
					sum = values.get(0);
				else
					sum = values.stream().reduce(0, Integer::sum);
				// A zero or negative sum stores no area.
				if (sum > 0) {
					// 144000 square inches give 1000 sqft and 93 sqm.
					if (hp) {
						// square inches to square feet and square meters
						map.put( 500402, (int) Math.round(sum * 0.00694444444));
						map.put( 500400, (int) Math.round(sum * 0.00064516129));
					} else {
						// square feet to square meters
						map.put( 500402, sum);
						// 1076 sqft gives 100 sqm.
						map.put( 500400, (int) Math.round(sum / 10.76391042));
					}
				}
			}
		} catch (Exception e) {
			LOG.error("getDesignJetMIBCounts for {}", printer.internalId, e);
		}
		return map;
	}

	/**
	 * Replaces the device's raw category counts wholesale: both tables are cleared, then each
	 * entry gets a description row and a value saved through saveAllCount.
	 */
	private void saveRawCounts(MonitorDevice printer, Map rawCounts, Statement statement) {
		// An empty map returns before the deletes, so previously stored raw counts stay.
		if (rawCounts.isEmpty()) return;
		try {
			// full refresh of the raw counts
			statement.executeUpdate("DELETE FROM all_count_codes WHERE internal_id=" + printer.internalId);
			statement.executeUpdate("DELETE FROM all_count_ids WHERE internal_id=" + printer.internalId);

			// Taken once before the loop, so every entry is saved with the same timestamp.
			String now = LicenceManager.currentTimestamp();
			for (Map.Entry<Integer, Integer> me : (Set<Map.Entry<Integer, Integer>>)rawCounts.entrySet()) {
				Map.Entry<Integer, Integer> me2;
				int countType = (me2 = me).getKey();
				String catName = null;
				// The thousands pick the category and the last three digits the measure: 13402
				// becomes High density image: Paper area (sqft).
				switch (countType / 1000) {
					case 10: catName = "Mono lines"; break;
					case 11: catName = "Color lines"; break;
					case 12: catName = "Low density image"; break;
					case 13: catName = "High density image"; break;
					case 14: catName = "Premium quality image"; break;
					case 15: catName = "Blueprint"; break;
					case 16: catName = "Rigid"; break;
					case 19: catName = "Print categories total"; break;
				}
				String typeName = null;
				switch (countType % 1000) {
					case 200: typeName = "Page count"; break;
					case 400: typeName = "Paper area (sqm)"; break;
					case 402: typeName = "Paper area (sqft)"; break;
					case 410: typeName = "Paper length (m)"; break;
					case 412: typeName = "Paper length (ft)"; break;
					case 421: typeName = "Ink (ml)"; break;
				}

				String dbValue;
				if (catName != null && typeName != null) {
					dbValue = catName + ": " + typeName;
				} else {
					// When either part is unknown, the description is the bare number.
					dbValue = String.valueOf(countType);
				}
				try {
					// Each entry has its own try, so one failing insert is logged and the rest
					// still save.
					statement.executeUpdate("INSERT INTO all_count_ids(internal_id,count_type,description) VALUES("
											+ printer.internalId + "," + countType + ",'" + dbValue + "')");
					this.saveAllCount(printer.internalId, now, me2.getValue(), countType, statement);
				} catch (Exception e) {
					LOG.warn("DB error storing raw count {}, {}, {} for device {}", countType, dbValue, me.getValue(), printer.internalId, e);
				}
			}
		} catch (Exception e) {
			LOG.error("Error saving DesignJet raw counts for device {}", printer.internalId, e);
		}
	}

	private static void logTrace(String val) {
		// Trace output goes through LOG.info only above debug level 3.
		if (MonitorUtils.debugLevel > 3) LOG.info(val);
	}

	/**
	 * Compared with whole hours since the last read in getDesignJetCounts; the initial 72 serves
	 * as the fallback for the licence setting.
	 */
	private int wakeHours = 72; // hours since the last read before a DesignJet wakeup is attempted
	/**
	 * Gates both the use of authorized detail counts in collectDefaultCounts and the T choice in
	 * assessCountModel.
	 */
	private final boolean fsAuthorized; // FutureSmart Authorized Impressions enabled
}
