/*
 * Static lookup tables for SNMP printer queries: OIDs stored as arrays of arcs, name arrays read
 * by position, and groups of integer codes. The OIDs mix the standard 1.3.6.1.2.1 tree (system
 * group, interfaces, host resources and the printer subtree at .43) with private-enterprise
 * 1.3.6.1.4.1 arcs for serial numbers and one consumable column. enterpriseNumbers holds 25
 * enterprise arcs, and every private OID here but one takes its seventh arc from it. The code
 * arrays split the values of allKnownCodes into categories. Nothing is computed; the fields are
 * public static final, which fixes each reference but not the array elements.
 */
package com.bradano.command;

/** This class holds definitions for various MIB (Management Information Base) values */
public final class MibConstants
{
  /* OID Constants for various values and sub-values */
  public static final long[]   sysDescrOid           = new long[] { 1,3,6,1,2,1,1,1 };
  /**
   * This is a column of the printer general table (prefix 1.3.6.1.2.1.43.5.1.1), so one concrete
   * variable needs a row index after its last arc; from the next line on, the serial OIDs use the
   * private 1.3.6.1.4.1 prefix followed by an enterprise arc.
   */
  public static final long[]   prtGeneralSerialNumberOid = new long[] { 1,3,6,1,2,1,43,5,1,1,17 };
  public static final long[]   hpSerialOid           = new long[] { 1,3,6,1,4,1,11,2,3,9,4,2,1,1,3,3 };

  /**
   * Each private OID here has the form 1.3.6.1.4.1, then the enterprise arc, then a
   * vendor-specific path, so two OIDs with the same seventh arc share one private subtree.
   */
  public static final long[]   ricohSerialOid        = new long[] { 1,3,6,1,4,1,367,3,2,1,2,1,4 };
  public static final long[]   okiSerialOid          = new long[] { 1,3,6,1,4,1,2001,1,1,1,1,11,1,10,45 };
  public static final long[]   okiSerialAltOid       = new long[] { 1,3,6,1,4,1,2001,1,1,1,1,11,1,10,46 };

  public static final long[]   kyoceraSerialOid      = new long[] { 1,3,6,1,4,1,1347,43,5,1,1,28 };
  public static final long[]   konicaMinoltaSerialOid = new long[] { 1,3,6,1,4,1,18334,1,1,1,5,2,7 };

  public static final long[]   hpConsumableOid       = new long[] { 1,3,6,1,4,1,258,405,1,1,1,5 };

  public static final long[]   toshibaSerialOid      = new long[] { 1,3,6,1,4,1,1129,2,3,50,1,2,4,1,8,1 };
  public static final long[]   memjetSerialOid       = new long[] { 1,3,6,1,4,1,38191,1,1,5 };
  public static final long[]   canonSerialOid        = new long[] { 1,3,6,1,4,1,1602,1,2,1,4 };
  public static final long[]   canonSerialAltOid     = new long[] { 1,3,6,1,4,1,1602,1,2,1,8,1,3,1 };
  public static final long[]   brotherSerialNumberOid = new long[] { 1,3,6,1,4,1,2435,2,3,9,4,2,1,5,5,1 };

  public static final long[]   epsonSerialOid        = new long[] { 1,3,6,1,4,1,1248,1,2,2,1,1,1,5 };
  public static final long[]   lexmarkSerialOid      = new long[] { 1,3,6,1,4,1,641,6,2,3,1,5 };
  public static final long[]   lexmarkSerialAltOid   = new long[] { 1,3,6,1,4,1,641,2,1,2,1,6 };
  public static final long[]   dellSerialOid         = new long[] { 1,3,6,1,4,1,674,10898,100,2,1,2,1,6 };
  public static final long[]   xeroxSerialNumberOid  = new long[] { 1,3,6,1,4,1,253,8,53,3,2,1,3 };
  public static final long[]   zebraSerialOid        = new long[] { 1,3,6,1,4,1,10642,1,9 };
  /**
   * Only seven arcs long and a prefix of zebraSerialOid, so it names a whole private subtree
   * rather than one variable.
   */
  public static final long[]   zebraEnterpriseOid    = new long[] { 1,3,6,1,4,1,10642 };

  /**
   * Prefix of every 1.3.6.1.2.1.43 constant in this class; an OID that starts with these six arcs
   * lies in the printer subtree.
   */
  public static final long[]   prtMibOid             = new long[] { 1,3,6,1,2,1,43 };
  /**
   * These two aliases hold the same array object as the fields they name, so a write to an element
   * through either name shows through both; every array here has to be treated as read-only.
   */
  public static final long[]   xeroxSerialOid        = xeroxSerialNumberOid;
  public static final long[]   brotherSerialOid      = brotherSerialNumberOid;
  public static final long[]   sysNameOid            = new long[] { 1,3,6,1,2,1,1,5 };
  /**
   * Carries the same arcs as prtMarkerLifeCountOid, but in a separate array, so the two compare
   * equal with Arrays.equals and not with ==.
   */
  public static final long[]   lifetimeCountOid      = new long[] { 1,3,6,1,2,1,43,10,2,1,4 };

  /**
   * All four alert columns share the table prefix 1.3.6.1.2.1.43.18.1.1 and differ only in the
   * last arc (7, 8, 2, 3); like the other table columns here, they need a row index appended to
   * address one entry.
   */
  public static final long[]   prtAlertCodeOid       = new long[] { 1,3,6,1,2,1,43,18,1,1,7 };
  public static final long[]   prtAlertDescriptionOid = new long[] { 1,3,6,1,2,1,43,18,1,1,8 };
  public static final long[]   prtAlertSeverityOid   = new long[] { 1,3,6,1,2,1,43,18,1,1,2 };
  public static final long[]   prtAlertTrainingOid   = new long[] { 1,3,6,1,2,1,43,18,1,1,3 };

  public static final long[]   prtMarkerLifeCountOid = new long[] { 1,3,6,1,2,1,43,10,2,1,4 };
  /**
   * The supplies columns share the prefix 1.3.6.1.2.1.43.11.1.1, and their last arcs run 3 through
   * 9 in the order listed, from colorant index to current level.
   */
  public static final long[]   prtMarkerSuppliesColorantIndexOid = new long[] { 1,3,6,1,2,1,43,11,1,1,3 };
  public static final long[]   prtMarkerSuppliesClassOid = new long[] { 1,3,6,1,2,1,43,11,1,1,4 };

  public static final long[]   prtMarkerSuppliesTypeOid = new long[] { 1,3,6,1,2,1,43,11,1,1,5 };
  public static final long[]   prtMarkerSuppliesDescriptionOid = new long[] { 1,3,6,1,2,1,43,11,1,1,6 };
  public static final long[]   prtMarkerSuppliesSupplyUnitOid = new long[] { 1,3,6,1,2,1,43,11,1,1,7 };
  public static final long[]   prtMarkerSuppliesMaxCapacityOid = new long[] { 1,3,6,1,2,1,43,11,1,1,8 };
  public static final long[]   prtMarkerSuppliesLevelOid = new long[] { 1,3,6,1,2,1,43,11,1,1,9 };

  /**
   * Colorant value sits in its own table, 1.3.6.1.2.1.43.12.1.1, so its row index is independent
   * of the supplies rows above.
   */
  public static final long[]   prtMarkerColorantValueOid = new long[] { 1,3,6,1,2,1,43,12,1,1,4 };

  /**
   * Column of the interfaces table 1.3.6.1.2.1.2.2.1, indexed by interface number.
   */
  public static final long[]   ifPhysAddressOid      = new long[] { 1,3,6,1,2,1,2,2,1,6 };

  public static final long[]   ifTypeOid             = new long[] { 1,3,6,1,2,1,1,1 };
  /**
   * System-group scalars like this one are stored without the trailing .0 instance arc that a get
   * on a scalar uses.
   */
  public static final long[]   sysContactOid         = new long[] { 1,3,6,1,2,1,1,4 };
  public static final long[]   ifOperStatusOid       = new long[] { 1,3,6,1,2,1,1,5 };
  public static final long[]   sysLocationOid        = new long[] { 1,3,6,1,2,1,1,6 };


  /**
   * Input-tray columns share the prefix 1.3.6.1.2.1.43.8.2.1, and the output-tray columns further
   * down share 1.3.6.1.2.1.43.9.2.1; in both, the last arc selects the column.
   */
  public static final long[]   prtInputCapacityUnitOid = new long[] { 1,3,6,1,2,1,43,8,2,1,8 };
  public static final long[]   prtInputMaxCapacityOid = new long[] { 1,3,6,1,2,1,43,8,2,1,9 };
  public static final long[]   prtInputCurrentLevelOid = new long[] { 1,3,6,1,2,1,43,8,2,1,10 };
  public static final long[]   prtInputStatusOid     = new long[] { 1,3,6,1,2,1,43,8,2,1,11 };
  public static final long[]   prtInputMediaNameOid  = new long[] { 1,3,6,1,2,1,43,8,2,1,12 };

  public static final long[]   prtInputModelOid      = new long[] { 1,3,6,1,2,1,43,8,2,1,15 };
  public static final long[]   prtInputDescriptionOid = new long[] { 1,3,6,1,2,1,43,8,2,1,18 };
  public static final long[]   prtInputMediaWeightOid = new long[] { 1,3,6,1,2,1,43,8,2,1,20 };
  public static final long[]   prtInputMediaTypeOid  = new long[] { 1,3,6,1,2,1,43,8,2,1,21 };
  public static final long[]   prtOutputMaxCapacityOid = new long[] { 1,3,6,1,2,1,43,9,2,1,4 };

  public static final long[]   prtOutputModelOid     = new long[] { 1,3,6,1,2,1,43,9,2,1,9 };
  public static final long[]   prtOutputDescriptionOid =new long[] { 1,3,6,1,2,1,43,9,2,1,12 };
  /**
   * Column of the host-resources device table under 1.3.6.1.2.1.25, outside the printer subtree.
   */
  public static final long[]   hrDeviceDescrOid      = new long[] { 1,3,6,1,2,1,25,3,2,1,3 };

  /* Enterprise numbers used in the private OID branches (1.3.6.1.4.1.x) */
  public static final long[]   enterpriseNumbers = new long[] { 18334, 2590, 2435, 2385, 2364, 2001, 1602, 1347,
                                                                1552, 367, 258, 253, 236, 1129, 279, 22163, 38191,
                                                                1248, 10642, 21687, 297, 40093, 641, 11, 2136 };


  /**
   * Eleven upper-case words at positions 0 to 10, a plain word list with no numeric key.
   */
  public static final String [] supplyTypeNames =
  {
    "TRAY", "MEDIA", "PAPER", "TONER", "CARTRIDGE", "INK",
    "BLACK", "CYAN", "MAGENTA", "YELLOW", "DRUM"
  };

  /* Names for various severity and alert values */
  public static final String[] alertSeverityNames =
  {
    "Ignore",
    "Cons out",
    "Cons low",
    "Sys fail",
    "Sys warning",

    "User intervention", // 05
    "System changed",
    "Jam",
    "Media out",
    "Media low",

    "User problem", // 10
    "Print info",
    "Other info",
    "Printer ready",
    "ID changed",

    "Availability", // 15
    "Subunit low",
    "Subunit out",
    "Open",
    "Other"
  };
  /**
   * Same array object as alertSeverityNames, which has 20 entries at positions 0 to 19; the
   * trailing comments in that list mark positions 5, 10 and 15.
   */
  public static final String[] ALERT_CLASS_NAMES = alertSeverityNames;

  /**
   * There are 96 entries at positions 0 to 95, with "Unknown" at both 0 and 2. The array is
   * positional, so code values such as 501 or 1801 from the tables below are past its end and
   * cannot index it directly. allKnownCodes also has 96 entries.
   */
  public static final String[] alertDescriptionNames =
  {
    "Unknown",
    "Other",
    "Unknown",
    "Cover Open",
    "Cover Closed",

    "Interlock Open",
    "Interlock Closed",
    "Configuration Change",
    "Jam",
    "Subunit Missing",

    "Subunit Life Almost Over",
    "Subunit Life Over",
    "Subunit Almost Empty",
    "Subunit Empty",
    "Subunit Almost Full",

    "Subunit Full",
    "Subunit Near Limit",
    "Subunit At Limit",
    "Subunit Opened",
    "Subunit Closed",

    "Subunit Turned On",
    "Subunit Turned Off",
    "Subunit Offline",
    "Subunit Power Saver",
    "Subunit Warming Up",

    "Subunit Added",
    "Subunit Removed",
    "Subunit Resource Added",
    "Subunit Resource Removed",
    "Subunit Recoverable Failure",

    "Subunit Unrecoverable Failure",
    "Subunit Recoverable Storage Error",
    "Subunit Unrecoverable Storage Error",
    "Subunit Motor Failure",
    "Subunit Memory Exhausted",

    "Subunit Under Temperature",
    "Subunit Over Temperature",
    "Subunit Timing Failure",
    "Subunit Thermistor Failure",
    "Door Open",

    "Door Closed",
    "Power Up",
    "Power Down",
    "Printer NMS Reset",
    "Printer Manual Reset",

    "Printer Ready To Print",
    "Input Media Tray Missing",
    "Input Media Size Change",
    "Input Media Weight Change",
    "Input Media Type Change",

    "Input Media Color Change",
    "Input Media Form Parts Change",
    "Input Media Supply Low",
    "Input Media Supply Empty",
    "Input Media Change Request",

    "Input Manual Input Request",
    "Input Tray Position Failure",
    "Input Tray Elevation Failure",
    "Input Cannot Feed Size Selected",
    "Output Media Tray Missing",

    "Output Media Tray Almost Full",
    "Output Media Tray Full",
    "Output Mailbox Select Failure",
    "Marker Fuser Under Temperature",
    "Marker Fuser Over Temperature",

    "Marker Fuser Timing Failure",
    "Marker Fuser Thermistor Failure",
    "Marker Adjusting Print Quality",
    "Marker Toner Empty",
    "Marker Ink Empty",

    "Marker Print Ribbon Empty",
    "Marker Toner Almost Empty",
    "Marker Ink Almost Empty",
    "Marker Print Ribbon Almost Empty",
    "Marker Waste Toner Receptacle Almost Full",

    "Marker Waste Ink Receptacle Almost Full",
    "Marker Waste Toner Receptacle Full",
    "Marker Waste Ink Receptacle Full",
    "Marker Opc Life Almost Over",
    "Marker Opc Life Over",

    "Marker Developer Almost Empty",
    "Marker Developer Empty",
    "Marker Toner Cartridge Missing",
    "Media Path Media Tray Missing",
    "Media Path Media Tray Almost Full",

    "Media Path Media Tray Full",
    "Media Path Cannot Duplex Media Selected",
    "Interpreter Memory Increase",
    "Interpreter Memory Decrease",
    "Interpreter Cartridge Added",

    "Interpreter Cartridge Deleted",
    "Interpreter Resource Added",
    "Interpreter Resource Deleted",
    "Interpreter Resource Unavailable",
    "Interpreter Complex Page Encountered",

    "Alert Removal Of Binary Change Entry"
  };

  /**
   * Every value in these category arrays also appears in allKnownCodes, and each code in
   * allKnownCodes falls in at least one category. The value 1507 is in both inputStatusCodes and
   * mediaPathStatusCodes, so a search that tries every category can match it twice.
   */
  public static final int [] statusCodes     = new int[] { 0, 2, 1801 };
  public static final int [] pendingStatusCodes = new int[] { 1101, 1102, 1103, 1109,
                                                       1110, 1112, 1114 };
  public static final int [] activeStatusCodes  = new int[] { 1104, 1105, 1106, 1107,
                                                       1108, 1111, 1113 } ;
  public static final int [] coverStatusCodes = new int[] { 30, 32, 33, 38, 811, 812, 1004 } ;
  /**
   * The category arrays are not sorted (this one has 904 after 1003), so Arrays.binarySearch on
   * them would need a sorted copy first, while a linear scan works as they are.
   */
  public static final int [] doorStatusCodes     = new int[] { 21, 22, 29, 31, 34, 36, 37,
                                                       1002, 1003, 904 };
  public static final int [] powerStatusCodes = new int[] { 7, 9, 25, 26, 28, 1115 } ;
  public static final int [] inputStatusCodes = new int[] { 27, 1501, 1502, 1503, 1504, 1505,
                                                            1506, 1507 } ;
  public static final int [] resetStatusCodes = new int[] { 8 } ;
  public static final int [] trayStatusCodes = new int[] { 808, 903, 1303 } ;
  public static final int [] outputStatusCodes = new int[] { 807, 1302, 902 } ;
  public static final int [] markerStatusCodes = new int[] { 11, 13, 15, 17 } ;
  public static final int [] markerLevelCodes = new int[] { 10, 12, 14, 16 } ;
  public static final int [] mediaPathStatusCodes = new int [] { 1304, 1507, 1509, 809,
                                                                 810, 813 } ;

  public static final int [] interpreterStatusCodes = new int [] { 504, 505, 506 } ;
  public static final int [] subunitStatusCodes = new int [] { 20, 35, 801, 802, 803, 804, 805,
                                                        806, 901, 1001, 1005, 1301 } ;
  public static final int [] consumableStatusCodes = new int [] { 23, 24, 503, 507 } ;

  public static final int [] subunitFailureCodes = new int [] { 3, 4, 5, 6, 18, 19, 501, 502 } ;

  /**
   * Written with the bare array-initializer form, but still a one-element int array holding 1,
   * which sits in no other category.
   */
  public static final int [] genericStatusCode = { 1 };

  /**
   * 96 values in strictly ascending order with no duplicates, so Arrays.binarySearch can be used
   * on it directly; the run 0 to 38 is contiguous, and above that the values jump in blocks such
   * as 501 to 507 and 801 to 813.
   */
  public static final int [] allKnownCodes = new int [] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                                          10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                                                          20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
                                                          30, 31, 32, 33, 34, 35, 36, 37, 38, 501,
                                                          502, 503, 504, 505, 506, 507, 801, 802, 803, 804,
                                                          805, 806, 807, 808, 809, 810, 811, 812, 813, 901,
                                                          902, 903, 904, 1001, 1002, 1003, 1004, 1005, 1101, 1102,
                                                          1103, 1104, 1105, 1106, 1107, 1108, 1109, 1110, 1111, 1112,
                                                          1113, 1114, 1115, 1301, 1302, 1303, 1304, 1501, 1502, 1503,
                                                          1504, 1505, 1506, 1507, 1509, 1801 } ;
}
