/*
 * Holds fixed lookup tables that pair numeric codes with display names for tiers, counters,
 * thresholds and paper sizes. Each table is two parallel arrays matched by index. A static
 * initialiser copies each pair into a map keyed by the code, so the maps are filled once, when the
 * class first loads. The two static helpers work on a thousands scale: toThousands scales a unit
 * number up by 1000, and isTierCode checks whether a code's thousands part falls in the tier
 * range.
 */
package com.bradano.counters;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Lookup tables of count code names
 */
@SuppressWarnings("rawtypes")
public final class CounterTables {

  /**
   * Scales a unit number up to the scale that isTierCode divides back down, e.g. 215 gives 215000.
   * Int multiplication wraps silently, so any u outside plus or minus 2147483 gives a wrong
   * result.
   */
  public static int toThousands(int u) {
    return (u * 1000);
  }

  /** determine if the count code falls in the tier code range */
  static boolean isTierCode(int code) {
    // Integer division drops the last three digits, so the whole band from 200000 to 330999 counts
    // as a tier code. For example, 215678 gives 215 and passes, while 199999 gives 199 and fails;
    // negative codes always fail.
    int div = code / 1000;
    return (div >= 200 && div <= 330);
  }

  /**
   * Tier codes run from 200 to 330 in steps of 10, the same bounds isTierCode tests on the
   * thousands part, and each pairs with the name at the same index in tierNames.
   */
  private static final int[] tierCodes = { 200, 210, 220, 230, 240, 250, 260, 270, 280, 290, 300, 310, 320, 330 };
  private static String[] tierNames = { "Economy mono tier", "Mono tier", "Mono/tier 1 Colour", "Reserved", "Tier 1",
      "Tier 1 colour", "Tier 2", "Tier 2 colour", "Tier 3", "Tier 3 colour", "Tier 4", "Tier 4 colour", "Mono Photo",
      "Colour Photo" };

  /**
   * Each threshold pairs by position with thresholdNames, so the first value, 5000, maps to the
   * first name, and inserting a value means inserting its name at the same index.
   */
  private static final int[] thresholds = { 5000, 10000, 15000, 20000, 25000, 30000, 35000, 40000, 45000, 50000, 55000,
      60000, 65000, 70000, 75000, 80000, 85000, 90000, 95000, 100000, 110000, 120000, 130000, 140000, 500000, 510000,
      515000, 530000 };
  /**
   * These codes are not in ascending order; only the index match with paperSizeNames matters,
   * because the map built from them is a HashMap with no ordering.
   */
  private static int[] paperSizeCodes = { 1, 2, 3, 6, 10, 11, 14, 15, 17, 18, 19, 22, 23, 24, 25, 26, 27, 28, 29, 30,
      31, 32, 45, 46, 65, 71, 72, 80, 81, 90, 91, 100, 101, 125, 126, 127, 200, 300, 250, 251, 252, 253, 256, 227, 102,
      103, 104, 105, 122, 128, 123, 124, 130, 129, 131, 132, 161, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181,
      182, 183, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321, 322,
      323, 324, 325, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340, 341, 342, 343, 344, 345,
      346, 347, 348, 349, 350, 351, 352, 400, 401, 402, 403, 410, 411, 412, 413, 421, };
  private static final String[] paperSizeNames = { "Exec", "US Letter", "US Legal", "US Ledger", "Foolscap", "Ledger",
      "C6", "Folio", "Statement", "JISExec", "8K", "JPOST", "JPOSTD", "A6", "A5", "A4", "A3", "A5P", "EXECP", "STMTP",
      "A3Over", "B5ENV", "JIS B5", "JIS B4", "B5 Over", "Hagaki postcard", "Oufuku-Hagaki postcard", "Monarch",
      "Commercial env.", "DL", "C5", "B5", "Custom", "LetterP", "A4P", "B4", "Page", "Large page", "Impression",
      "Small impression", "Large impression", "A4-equivalent impression", "Size-independent impression", "SRA3",
      "Other", "Banner1", "Banner2", "Other Large", "A3 Nobi", "A3 Wide", "Legal 135", "Legal 13", "Tabloid Extra",
      "Tabloid", "Com 9", "Com 10", "C4", "OKI Envelope 1", "OKI Envelope 2", "OKI Envelope 3", "OKI Envelope 4",
      "OKI Envelope 5", "OKI Envelope 6", "OKI Envelope 7", "OKI Envelope 8", "OKI Envelope Custom", "4x6 Index Card",
      "OKI Continuous form", "OKI Custom 210", "OKI Custom 900", "Unknown", "Universal", "Oficio", "BusinessCard",
      "IdCard", "Card3x5", "BookOriginal", "Envelope7threequarters", "Envelope9", "Envelope10", "EnvelopeOther", "IsoA0",
      "IsoA1", "IsoA2", "IsoB0", "IsoB1", "IsoB2", "IsoB3", "IsoB5", "IsoB6", "IsoC0", "IsoC1", "IsoC2", "IsoC3",
      "IsoC4", "IsoC5", "IsoC6", "IsoEnvelopeA0", "IsoEnvelopeA1", "IsoEnvelopeA2", "IsoEnvelopeA3", "IsoEnvelopeA4",
      "IsoEnvelopeA5", "IsoEnvelopeA6", "IsoEnvelopeB0", "IsoEnvelopeB1", "IsoEnvelopeB2", "IsoEnvelopeB3",
      "IsoEnvelopeB4", "IsoEnvelopeB6", "IsoEnvelopeC0", "IsoEnvelopeC1", "IsoEnvelopeC2", "IsoEnvelopeC3",
      "IsoEnvelopeC4", "IsoEnvelopeC6", "JisB0", "JisB1", "JisB2", "JisB3", "JisB6", "Square metres", "Square millimetres",
      "Square feet", "Square inches", "Metres", "Millimetres", "Feet", "Inches", "Millilitres", };

  private static final String[] thresholdNames = { "MFR custom", "Mono", "Black/minimal colour", "Mono duplex",
      "Black/minimal colour duplex", "Colour", "Econ colour", "Colour duplex", "Econ colour duplex", "Pro colour",
      "Pro accent colour", "Pro colour duplex", "Pro accent colour duplex", "Bus colour", "Bus accent colour",
      "Bus colour duplex", "Bus accent colour duplex", "Scans mono", "Other/Misc", "Scans colour", "Scans mono duplex",
      "Missed mono duplex", "Scans colour duplex", "Missed colour duplex", "Total", "Total mono", "Total minimal colour",
      "Total colour" };

  /**
   * The static initialiser fills these maps with autoboxed Integer keys, so a lookup must use an
   * Integer code; a Long or other numeric key will not match.
   */
  private static HashMap thresholdNameMap = new HashMap();
  private static HashMap paperSizeNameMap = new HashMap();
  private static HashMap tierNameMap = new HashMap();

  /**
   * Each counter code pairs by position with the name at the same index in counterNames; the list
   * includes -1 and is not sorted.
   */
  private final static int[] counterCodes = { -1, 0, 1, 34, 33, 43, 44, 53, 55, 66, 67, 70, 71, 72, 73, 74, 75, 76, 120,
      121, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 170, 145, 146, 147, 148, 149, 150, 151, 152, 153, 158, 166,
      167, 168, 169, 200, 250, 251, 252, 253, 254, 255, 266, 267, 270, 271, 272, 273, 290, 291, 292, 293, 294, 300, 301,
      602, 603, 669, 670, 610, 671, 672, 700, 901, 902, 903, 904, 905, 906, 110, 111, 68, 101, 3, 4, 5, 6, 7, 8, 9, 10,
      11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 };
  private final static String[] counterNames = { "UNKNOWN", "REDUNDANT", "LIFETIME", "XEROX MONO", "XEROX COLOUR",
      "XEROXLARGECOLOR", "XEROXLARGEMONO", "XEROXMONOCOPY", "XEROXCOLORCOPY", "A4", "A3", "MONO CYCLES",
      "COLOUR CYCLES", "DUPLEX", "TOTAL CYCLES", "SERVICE COUNT", "MONO SERVICE COUNT", "COLOUR SERVICE COUNT",
      "PRINT IMPRESSIONS", "COPY IMPRESSIONS", "FAX IMPRESSIONS", "FAX MONO LARGE", "FAX COLOUR LARGE", "SCAN LARGE",
      "SCAN TO COPY", "SCAN TO FAX", "SCAN TO NETWORK", "SCAN TO OTHER", "SCAN TO EMAIL", "SCAN TO USB", "TOTAL SCANS",
      "SCAN MONO HDD", "SCAN COLOUR HDD", "SCAN TWOCOL HDD", "FILING MONO", "FILING ONECOL", "FILING TWOCOL",
      "FILING COLOUR", "FILING", "DOCUMENT FEEDER", "STAPLES", "FAX ONECOL", "FAX OUT MONO", "FAX OUT COLOUR", "FAX OUT",
      "SHEETS", "IMPRESSIONS", "SMALL IMPRESSIONS", "LARGE IMPRESSIONS", "STD IMPRESSIONS", "STD MONO IMPRESSIONS",
      "STD COLOUR IMPRESSIONS", "A4R", "B4", "TOTAL PRINT LENGTH", "TOTAL LABEL COUNT", "RIBBON USE LENGTH",
      "MEDIA USE LENGTH", "SHARP 3 COL PRINT", "SHARP 1 COL SCAN HDD", "SHARP SCAN TO EMAIL/FTP", "SHARP 2 COL SCAN",
      "SHARP 1 COL SCAN", "JAMS", "MISPICKS", "RICOH DEV COLOUR", "RICOH DEV MONO", "RICOH LRG DEV COL DLT",
      "RICOH LRG DEV MONO DLT", "RICOH A3 COLOUR", "RICOH LRG COLOUR DLT", "RICOH LRG MONO DLT", "RICOH LARGE PRINT",
      "COPIER JOBS", "FAX JOBS", "PRINT JOBS", "SCAN JOBS", "STORAGE JOBS", "OTHER JOBS", "INKJET NORMAL MODE",
      "INKJET BEST MODE", "US LEGAL", "CUSTOM SIZE", "PLAIN", "CARDSTOCK", "TRANSPARENCY", "RECYCLED", "LABELS",
      "VINYL LABELS", "BOND", "LETTERHEAD", "PREPRINTED", "COLORED", "LIGHT", "HEAVY", "ROUGH OR COTTON", "ENVELOPE",
      "CUSTOM PAPER TYPE 1", "CUSTOM PAPER TYPE 2", "CUSTOM PAPER TYPE 3", "CUSTOM PAPER TYPE 4", "CUSTOM PAPER TYPE 5",
      "CUSTOM PAPER TYPE 6", };
  /**
   * A TreeMap keeps its keys in ascending order, so iteration starts at -1 whatever order the code
   * array uses.
   */
  private final static TreeMap counterNameMap = new TreeMap();

  static {

    // the count maps have codes as keys and names as values
    for (int i = 0; i < 14; i++) {
      // This loop and the ones below use a fixed literal bound rather than the array length. An
      // entry added to both arrays is only mapped once the bound is raised, and a bound past
      // either array's end throws during class initialisation, which leaves the class unusable.
      tierNameMap.put(tierCodes[i], tierNames[i]);
    }

    for (int i = 0; i < 103; i++) {
      // If a code were repeated in an array, put would replace the earlier name, so only the later
      // name would stay in the map.
      counterNameMap.put(counterCodes[i], counterNames[i]);
    }

    for (int i = 0; i < 28; i++) {
      thresholdNameMap.put(thresholds[i], thresholdNames[i]);
    }

    for (int i = 0; i < 130; i++) {
      paperSizeNameMap.put(paperSizeCodes[i], paperSizeNames[i]);
    }
  }
}
