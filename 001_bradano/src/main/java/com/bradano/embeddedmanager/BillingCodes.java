package com.bradano.embeddedmanager;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Assists in decoding Xerox billing codes.
 */
public final class BillingCodes {

   /**
    * Each tier code pairs by position with a name in tierNames. describe() compares these against
    * the thousands field of a long code, so 4240026 gives 240, which is "Tier 1". Both arrays must
    * stay the same length, or class loading fails.
    */
   private static final int[]  tierCodes = { 200, 210, 220, 230, 240, 250, 260, 270, 280, 290, 300, 310, 320, 330 };
   
   /**
    * Holds one name per tierCodes entry, in the same order.
    */
   private static String[]  tierNames = { 
                    "Economy mono tier", 
                    "Mono tier",
                    "Mono/tier 1 Colour",
                    "Reserved",
                    "Tier 1",
                    "Tier 1 colour",
                    "Tier 2",
                    "Tier 2 colour",
                    "Tier 3",
                    "Tier 3 colour",
                    "Tier 4",
                    "Tier 4 colour",
                    "Mono Photo",
                    "Colour Photo"
                    };
   
   /**
    * Each threshold pairs by position with modeNames, so 5000 gives "MFR custom" and 25000
    * (position 4) gives "Black/minimal colour duplex". modeNames needs at least as many entries as
    * this array. Tier codes times 1000 (200000 to 330000) never appear here, so a field can't
    * match both a volume and a tier.
    */
   private static final int[]  volumeThresholds = {
                   5000,
                   10000,
                   15000,
                   20000,
                   25000,
                   30000,
                   35000,
                   40000,
                   45000,
                   50000,
                   55000,
                   60000,
                   65000,
                   70000,
                   75000,
                   80000,
                   85000,
                   90000,
                   95000,
                   100000,
                   110000,
                   120000,
                   130000,
                   140000,
                   500000,
                   510000,
                   515000,
                   530000
                   };

   
   /**
    * Entries pair by position with sizeNames and are not in numeric order, so a new code needs its
    * name at the same position. describe() matches these against code % 1000, so only values below
    * 1000 can ever be found. If a code appears twice, the later entry's name wins.
    */
   private static int[]  sizeCodes = { 1,     // Exec 7.25x10.5
                   2,   // Letter 8.5x11 
                   3,   // Legal 8.5x14
                   6,  // Ledger
                   10,   // Foolscap    8.25x13
                   11,   // Ledger ellipse
                   14,   // C6
                   15,   // Folio
                   17,   // Statement  5.5x8.5
                   18,   // JIS Exec   8x13 (12x18 in short edge)
               	19,  // 8K           10.8x15.3
               	22,   // JPOST
               	23,   // JPOSTD
               	24,   // A6          105x148
               	25,   // A5	         148x210
               	26,   // A4          210x297; use in preference OKI magic 210 mm param
               	27,   // A3	         297x420; use in preference OKI magic 420 mm param
               	28,   // A5Pport    148x210
               	29,   // Exec Port
               	30,   // Stmt Port
               	31,   // A3 over  head
               	32,   // B5 Ober head
               	45,   // B5 env
               	46,   // JIS B5
               	65,   // JBZ  (JIS B5 for envelopes)
               	71,   // Hagaki postcard  148x100
               	72,   // Oufuku-Hagaki postcard 2x oversize
               	80,   // Monarch envelope   7.5x3.875
               	81,   // Commercial Envelope, foolscap short with flaps at 12 o'c  10x4.125
               	90,   // DL  220,    110
               	91,   // C5  229x162
               	100,   // B5   250x176
               	101,   // Custom
               	125,   // Legalport8.5x14
               	126,   // A4 port long edge
               	127,   // B4 long edge portrait
               	200,   // Page
               	300,   // Big page
               	250,   // Impressions
               	251,   // Small Impressions
               	252,   // Large Impressions
               	253,   // A4 equivalent Impressions
               	256,   // Size Indep Impression
               	227,   // SRA3
               	102,   // Other
               	103,   // Banner1
               	104,   // Banner2
               	105,   // Oth (Large)
               	122,   // A3-nobi
               	128,   // A3WIDE
               	123,   // LEG135
               	124,   // LEGAL13
               	130,   // T-EXTRA
               	129,   // TABLOID
               	131,   // COM9
               	132,   // COM10
               	161,   // C4
               	171,   // OKI 1
               	172,   // OKI 2
               	173,   // OKI 3
               	174,   // OKI 4
               	175,   // OKI 5
               	176,   // OKI 6
               	177,   // OKI 7
               	178,   // OKI 8
               	179,   // OKI CUSTOM
               	180,   // OKI 4x6 card
               	181,   // OKI MIXS continous
               	182,   // OKI Custom 210 (fml paper)
               	183,   // OKI Cus 900 ( explorer)
               	302,   // UNKNOWN (SharpScan)
               	303,   // UNIVERSAL SHARP 
               	304,   // OFICIO (LE14)
               	305,   // Business card
               	306,   // ID card
               	307,   // 3 x 5 "index" card
               	308,   // Book size original
               	309,   // Envelope-7thirds
               	310,   // Envelope-9
               	311,   // Envelope-10
               	312,   // Envelope Other (will be determined by envelope length)
               	313,   // A0				841x1189
               	314,   // A1				594x841
               	315,   // A2				420x594
               	316,   // B0				1030x1456
               	317,   // B1				728x1030
               	318,   // B2				515x728
               	319,   // B3				364x515
               	320,   // B5 LEF			176x250
               	321,   // B6 LEF				125x176
               	322,   // C0				917x1297
               	323,   // C1				648x917
               	324,   // C2				458x648
               	325,   // C3				324x458
               	326,   // C4				229x324
               	327,   // C5 LEF			162x229
               	328,   // C6 LEF				114x162
               	329,   // A0 envelop (embossed)841x1189
               	330,   // A1 envelop (embossed)
               	331,   // A2 envelop (embossed)
               	332,   // A3 envelop (embossed)
               	333,   // A4 envelop (embossed)
               	334,   // A5 envelop (embossed)
               	335,   // A6 envelop (embossed)
               	336,   // B0 envelop (embossed) 1030x1456
               	337,   // B1 envelp (embossed) 1456x1030
               	338,   // B2 envelp (embossed) 515x728
               	339,   // B3 envelop (embossed) 364x515
               	340,   // B4 envelop (embossed) 364x257
               	341,   // B6 envelop (embossed) 125x176
               	342,   // C0 envelope (embossed) 917x1297
               	343,   // C1 envelope (embossed) 917x648
               	344,   // C2 envelope (embossed) 648x458
               	345,   // C3 envelope (embossed) 458x324
               	346,   // C4 envelope (embossed) 324x229
               	347,   // C6 envelope (embossed) 162x114
               	348,   // ISO-JIZ0 at max print res 257x364
               	349,   // JIZ1 at max print res	182x257
               	350,   // JIZ2 at max print res	128x182
               	351,   // JIZ3 at max print res	91x128
               	352,   // JIZ6 at max print res 	45x62
               	400,   // Square Metres
               	401,   // Square mm
               	402,   // Square feet
               	403,   // Square inches
               	410,   // Metres
               	411,   // Millimetres
               	412,   // Feet
               	413,   // Inches
               	421 };  // Millilitres
   
   /**
    * Holds one name per sizeCodes entry, in the same order. The trailing number shows which code
    * each name pairs with.
    */
   private static final String[] sizeNames = {
        "Exec",                          // 00001
        "US Letter",                    // 00002   8.5x11 
        "US Legal",                     // 00003   8.5x14
        "US Ledger",                    // 00006  11x17(Ledger)
        "Foolscap",                        // 00010   8.25x13
        "Ledger",       // 00011   11x17 (Ledger ellipse)
        "C6",                               // 00014   C6
        "Folio",                            // 00015   Folio
        "Statement",                        // 00017   5.5x8.5
        "JISExec",                           // 00018   JIS Exec   8x13 (12x18 in short edge)
        "8K",                               //  00019 8K           10.8x15.3
        "JPOST",                         //  00022   JPOST
        "JPOSTD",                           //  00023   JPOSTD
        "A6",                               //  00024   A6          105x148
        "A5",                               //  00025   A5          148x210
        "A4",                               // 00026   A4          210x297; use in preference OKI magic 210 mm param
        "A3",                               // 00027  A3          297x420;  use in preference OKI magic 420 mm param
        "A5P",                           // 00028  A5Pport     148x210
        "EXECP",                         // 00029  Exec Port
        "STMTP",                         // 00030  Stmt Port
        "A3Over",                         // 00031 A3 over  head
        "B5ENV",                     // 00032  B5 Ober head
        "JIS B5",                     // 00045 B5env    7.17x10.11
        "JIS B4",                     // 00046  JIS B5
        "B5 Over",                        // 00065   JBZ  (JIS B5 for envelopes)
        "Hagaki postcard",                    // 00071  Hagaki postcard  14.8 by 10cm
        "Oufuku-Hagaki postcard",               // 00072 Oufuku-Hagaki oversize 2x
        "Monarch",                         // 00080  Monarch envelope   7.5x3.875
        "Commercial env.",                     // 00081  Commercial Envelope, foolscap short with flaps at 12 o'c  10x4.125
        "DL",                            // 00090  DL  220,    110
        "C5",                               // 00091  C5  229x162
        "B5",                               //  00100  B5   250x176
        "Custom",                              // 00101  Custom
        "LetterP",                           // 00125  Legal 8.5x14(old)  up shift, new is 8.5 by 11 in portrait
        "A4P",                            // 00126  A4
        "B4",                               // 00127  B4 long edge portrait
        "Page",                            // 00200  Page  *** probably should be sheets ***
        "Large page",                            // 00300  Long page
        "Impression",                           // 00250  Impressions                      twin page 2-colour long page
        "Small impression",                         // 00251  Small Impressions
        "Large impression",                        // 00252  Large Impressions
        "A4-equivalent impression",                     // 00253  A4 equivalent Impressions
        "Size-independent impression",                    // 00256  Size Indep Impression
        "SRA3",                               // 00227  SRA3
        "Other",                          // 00102  Other
        "Banner1",                              // 00103  Banner1
        "Banner2",                              // 00104  Banner2
        "Other Large",                      // 00105  invalid
        "A3 Nobi",                              // 00122  A3-NOBININDE  crop lines for binding printer
        "A3 Wide",                              // 00128  A3WIDE        used by C3 and C7
        "Legal 135",                           // 00123  LEG135        8.5x13.5 legal
        "Legal 13",                          // 00124  LEGAL13       8.5x13   (old legal)
        "Tabloid Extra",                           // 00130  T-EXTRA  12x18
        "Tabloid",                          // 00129  TABLOID       11x17 Tabloid
        "Com 9",                               // 00131  COM9         3.8" x 8.9" or 96 mm x 225 mm (US commercial)
        "Com 10",                              // 00132  COM10        4.1 x 9.5 (US 10 commercial)
        "C4",                               // 00161  C4
        "OKI Envelope 1",                            // 00171  OKI 1
        "OKI Envelope 2",                            // 00172  OKI 2
        "OKI Envelope 3",                            // 00173  OKI 3
        "OKI Envelope 4",                            // 00174  OKI 4
        "OKI Envelope 5",                            // 00175  OKI 5
        "OKI Envelope 6",                            // 00176  OKI 6
        "OKI Envelope 7",                            // 00177  OKI 7
        "OKI Envelope 8",                            // 00178  OKI 8
        "OKI Envelope Custom",                     // 00179  OKI CUSTOM
        "4x6 Index Card",                           // 00180  OKI 4x6 card
        "OKI Continuous form",                  // 00181 OKI MIXS continuous fan form
        "OKI Custom 210",              // 00182  OKIC210  MFL format
        "OKI Custom 900",             // 00183  OKIC900  Explorer Format
        "Unknown",      // 00302  UNKNOWN (SharpScan)
        "Universal",                     // 00303  UNIVERSAL SHARP
        "Oficio",                             // 00304  OFICIO (LE14 in portrait)
        "BusinessCard",                          // 00305
        "IdCard",                                // 00306
        "Card3x5",                               // 00307
        "BookOriginal",                          // 00308
        "Envelope7threequarters",                     // 00309
        "Envelope9",                             // 00310
        "Envelope10",                            // 00311
        "EnvelopeOther",                  // 00312
        "IsoA0",                            //00313 // A0
        "IsoA1",                            //00314 // A1
        "IsoA2",                            //00315 // A2
        "IsoB0",                            //00316 // B0
        "IsoB1",                            //00317 // B1
        "IsoB2",                            //00318 // B2
        "IsoB3",                            //00319 // B3
        "IsoB5",                            //00320 // B5 LEF
        "IsoB6",                            //00321 // B6 LEF
        "IsoC0",                            //00322 // C0
        "IsoC1",                            //00323 // C1
        "IsoC2",                            //00324 // C2
        "IsoC3",                            //00325 // C3
        "IsoC4",                            //00326 // C4
        "IsoC5",                            //00327 // C5 LEF
        "IsoC6",                            //00328 // C6 LEF
        "IsoEnvelopeA0",                            //00329  // A0 envlp
        "IsoEnvelopeA1",                            //00330 // A1 envlp
        "IsoEnvelopeA2",                            //00331 // A2 envlp
        "IsoEnvelopeA3",                            //00332 // A3 envlp
        "IsoEnvelopeA4",                            //00333 // A4 envlp
        "IsoEnvelopeA5",                            //00334 // A5 envlp
        "IsoEnvelopeA6",                            //00335 // A6 envlp
        "IsoEnvelopeB0",                            //00336 // B0 envlp
        "IsoEnvelopeB1",                            //00337 // B1 envlp
        "IsoEnvelopeB2",                            //00338 // B2 envlp
        "IsoEnvelopeB3",                            //00339 // B3 envlp
        "IsoEnvelopeB4",                            //00340 // B4 envlp
        "IsoEnvelopeB6",                            //00341// B6 envlp
        "IsoEnvelopeC0",                            //00342// C0 envlp
        "IsoEnvelopeC1",                            //00343// C1
        "IsoEnvelopeC2",                            //00344 // C2 envlp
        "IsoEnvelopeC3",                            //00345// C3 envlp
        "IsoEnvelopeC4",                            //00346// C4 envlp
        "IsoEnvelopeC6",                            //00347// C6 envlp
        "JisB0",                            //00348// ISO-JIZ0 at max print res
        "JisB1",                            //00349// JIZ1 at max print res
        "JisB2",                            //00350// JIZ2 at max print res
        "JisB3",                            //00351// JIZ3 at max print res
        "JisB6",                            //00352// JIZ6 at max print res
        "Square metres",                       //00400
        "Square millimetres",                         //00401
        "Square feet",                        //00402
        "Square inches",                       //00403
        "Metres",                          //00410
        "Millimetres",                        //00411
        "Feet",                           //00412
        "Inches",                            //00413
        "Millilitres" };          //00421
   
   /**
    * These are reached only through volumeThresholds: entry n names the threshold at position n.
    * The trailing number is therefore the position, not a code.
    */
   private static final String[]  modeNames = { "MFR custom",                     // 00000
                         "Mono",                         // 00001
                         "Black/minimal colour",                 // 00002
                         "Mono duplex",                              // 00003
                         "Black/minimal colour duplex",  // 00004
                         "Colour",                      // 00005
                         "Econ colour",                      // 00006
                         "Colour duplex",                      // 00007
                         "Econ colour duplex",                   // 00008
                         "Pro colour",                          // 00009
                         "Pro accent colour",                 // 00010
                         "Pro colour duplex",                  // 00011   pro 5c dlt
                         "Pro accent colour duplex",           // 00012 Pro 5C  SDG
                         "Bus colour",                      // 00013
                         "Bus accent colour",                    // 00014
                         "Bus colour duplex",                  // 00015 business colour size=ledger
                         "Bus accent colour duplex",          // 00016 business accent colour
                         "Scans mono",                         // 00017 612 ktd scans
                         "Other/Misc",                         // 00018
                         "Scans colour",                        // 00019 850 / 612-1272 ktd scans
                         "Scans mono duplex",                     // 00020 858 scans
                         "Missed mono duplex",               // 00021
                         "Scans colour duplex",               // 00022 958 ktd scans
                         "Missed colour duplex",             // 00023
                         "Total",               // 00024 631 ktd total
                         "Total mono",               // 00025 631 ktd mono total
                         "Total minimal colour",               // 00026 631 ktd 2-col total
                         "Total colour"};               // 00027 631 ktd colour total
   
   /**
    * These raw maps are keyed by boxed Integer and are filled once in the static block. Lookups
    * with an int box to Integer, so keys match by value.
    */
   private static HashMap  volumeNames = new HashMap();
   private static HashMap  sizeMap = new HashMap();
   private static HashMap  tierMap = new HashMap();
   
             
   /**
    * Codes below 10000 pair by position with codeLabels, and -1 pairs with "UNKNOWN". The order is
    * not numeric, so a new value needs its label inserted at the same position.
    */
   private static final int[] codeValues = { -1, 
                                    0, 1, 34, 33, 43, 44, 53, 55, 66, 67,
                                    70, 71, 72, 73, 74, 75, 76, 120, 121, 135,
                                    136, 137, 138, 139, 140, 141, 142, 143, 144, 170,
                                    145, 146, 147, 148, 149, 150, 151, 152, 153, 158,
                                    166, 167, 168, 169, 200, 250, 251, 252, 253, 254,
                                    255, 266, 267, 270, 271, 272, 273, 290, 291, 292,
                                    293, 294, 300, 301, 602, 603, 669, 670, 610, 671,
                                    672, 700, 901, 902, 903, 904, 905, 906, 110, 111,
                                    68, 101, 3, 4, 5, 6, 7, 8, 9, 10,
                                    11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
                                    21, 22
                                    };
  
  
  /**
   * Labels follow the order of codeValues, one each.
   */
  private static final String[]  codeLabels = { "UNKNOWN", 
                         "REDUNDANT",
                         "LIFETIME",
                         "XEROX MONO",
                         "XEROX COLOUR",
                         "XEROXLARGECOLOR",
                         "XEROXLARGEMONO",
                         "XEROXMONOCOPY",
                         "XEROXCOLORCOPY",
                         "A4",
                         "A3",
                         "MONO CYCLES",
                         "COLOUR CYCLES",
                         "DUPLEX",
                         "TOTAL CYCLES",
                         "SERVICE COUNT",
                         "MONO SERVICE COUNT",
                         "COLOUR SERVICE COUNT",
                         "PRINT IMPRESSIONS",
                         "COPY IMPRESSIONS",
                         "FAX IMPRESSIONS",
                         "FAX MONO LARGE",
                         "FAX COLOUR LARGE",
                         "SCAN LARGE",
                         "SCAN TO COPY",
                         "SCAN TO FAX",
                         "SCAN TO NETWORK",
                         "SCAN TO OTHER",
                         "SCAN TO EMAIL",
                         "SCAN TO USB",
                         "TOTAL SCANS",
                         "SCAN MONO HDD",
                         "SCAN COLOUR HDD",
                         "SCAN TWOCOL HDD",
                         "FILING MONO",
                         "FILING ONECOL",
                         "FILING TWOCOL",
                         "FILING COLOUR",
                         "FILING",
                         "DOCUMENT FEEDER",
                         "STAPLES", 
                         "FAX ONECOL",
                         "FAX OUT MONO",
                         "FAX OUT COLOUR",
                         "FAX OUT",
                         "SHEETS",
                         "IMPRESSIONS",
                         "SMALL IMPRESSIONS",
                         "LARGE IMPRESSIONS",
                         "STD IMPRESSIONS",
                         "STD MONO IMPRESSIONS",
                         "STD COLOUR IMPRESSIONS",
                         "A4R",
                         "B4",
                         "TOTAL PRINT LENGTH",
                         "TOTAL LABEL COUNT",
                         "RIBBON USE LENGTH",
                         "MEDIA USE LENGTH",
                         "SHARP 3 COL PRINT",
                         "SHARP 1 COL SCAN HDD",
                         "SHARP SCAN TO EMAIL/FTP",
                         "SHARP 2 COL SCAN",
                         "SHARP 1 COL SCAN",
                         "JAMS",
                         "MISPICKS",
                         "RICOH DEV COLOUR",
                         "RICOH DEV MONO",
                         "RICOH LRG DEV COL DLT",
                         "RICOH LRG DEV MONO DLT",
                         "RICOH A3 COLOUR",
                         "RICOH LRG COLOUR DLT",
                         "RICOH LRG MONO DLT",
                         "RICOH LARGE PRINT",
                         "COPIER JOBS",
                         "FAX JOBS",
                         "PRINT JOBS",
                         "SCAN JOBS",
                         "STORAGE JOBS",
                         "OTHER JOBS",
                         "INKJET NORMAL MODE",
                         "INKJET BEST MODE",
                         "US LEGAL",
                         "CUSTOM SIZE",
                         "PLAIN",
                         "CARDSTOCK",
                         "TRANSPARENCY",
                         "RECYCLED",
                         "LABELS",
                         "VINYL LABELS",
                         "BOND",
                         "LETTERHEAD",
                         "PREPRINTED",
                         "COLORED",
                         "LIGHT",
                         "HEAVY",
                         "ROUGH OR COTTON",
                         "ENVELOPE",
                         "CUSTOM PAPER TYPE 1",
                         "CUSTOM PAPER TYPE 2",
                         "CUSTOM PAPER TYPE 3",
                         "CUSTOM PAPER TYPE 4",
                         "CUSTOM PAPER TYPE 5",
                         "CUSTOM PAPER TYPE 6"
                        };
  
 /**
  * This TreeMap is keyed by Integer. Insertion order does not affect lookup.
  */
 private static final TreeMap  codeMap = new TreeMap();
   
   
   /**
    * Builds all four maps when the class loads. A name array shorter than its code array throws
    * here, and the class is then unusable. When a key repeats, the later put overwrites the
    * earlier one.
    */
   static
   {
      int   i;
      
      for ( i = 0 ; i < tierCodes.length ; i++ )
      {
         tierMap.put(tierCodes[i], tierNames[i] );
      }
      
      for( i = 0 ; i < codeValues.length ; i++ )
      {
         codeMap.put( codeValues[i] , codeLabels[i] );
      }
      for ( i = 0 ; i < volumeThresholds.length ; i++ )
      {
         volumeNames.put( volumeThresholds[i], modeNames[i]);
      }
      for( i = 0 ; i < sizeCodes.length ; i++ )
      {
         sizeMap.put( sizeCodes[i] , sizeNames[i] );
      }
      
   }
   
   /**
    * Try to create a useful description of a Xerox billing code.
    * 
    * @param code Integer Xerox billing code in range 0 - 9999 or 1000000 - 5999999
    * @return String english language name for the billed feature.
    */
   public static String describe( int code )
   {
      // Codes below 10000, negatives included, are looked up directly, so -1 gives "UNKNOWN".
      // Larger codes are decoded field by field.
      if ( code < 10000 )
      {
         if ( codeMap.containsKey(code))
         {
            return ((String)codeMap.get(code));
         }
         else
         {
            // Any other small code is reported with its number, so the caller still sees the
            // value.
            return "UNKNOWN NON-BILLING CODE " + code;
         }
      }
      // A long code builds up to three space-separated parts: function, volume or tier, and size.
      String   answer="";
      
      // The millions digit picks the function. Codes from 10000 to 999999, or 6000000 and above,
      // get no prefix and start with the volume part.
      switch( code / 1000000 )
      {
      case 1:
         answer += "Alt print ";
         break;
      case 2:
         answer += "Copy ";
         break;
      case 3:
         answer += "Fax ";
         break;
      case 4:
         answer += "Tiered ";
         break;
      case 5:
         answer += "All funcs ";
         break;
      }
      
      // Takes digits four to six from the right, e.g. 2025026 gives 25.
      int      high10s = ( code % 1000000 ) / 1000;
      
      // Volumes are checked before tiers, scaled back to thousands: 25 becomes 25000, which gives
      // "Black/minimal colour duplex".
      if ( volumeNames.containsKey(high10s * 1000 ))
      {
         answer += volumeNames.get(high10s * 1000) + " ";
      }
      else if ( tierMap.containsKey( high10s))
      {
         // Otherwise the raw field is treated as a tier code, e.g. 240 gives "Tier 1".
         answer += tierMap.get(high10s ) + " ";
      }
      else
      {
         // Even when neither table matches, the size is still decoded.
         answer += "Unknown ";
      }
      
      // The last three digits are the size code. For 2025026 that is 26, giving "A4", and the full
      // result is "Copy Black/minimal colour duplex A4".
      int      low1000 = code % 1000 ;
      
      if ( sizeMap.containsKey( low1000 ))
      {
         answer += sizeMap.get( low1000 );
      }
      else
      {
         // No trailing space is added, so the result always ends with the size part.
         answer += "Unknown size";
      }
      return answer;
   }
}
