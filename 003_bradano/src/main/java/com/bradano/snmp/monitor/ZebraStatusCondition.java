package com.bradano.snmp.monitor;

import java.util.EnumSet;
import java.util.Set;

/**
 * Status flags decoded from a printer status string. EnumSet iterates in declaration order, so
 * reordering these constants changes the order in which callers see parsed flags.
 */
public enum ZebraStatusCondition {

    /**
     * Codes are not unique (many constants use 1), so a code cannot be mapped back to one
     * constant. Position values are all distinct.
     */
    NEED_TO_CALIBRATE_MEDIA     ( 809,  "Need To Calibrate Media",  5, 4,    14 ),
    CLEAN_PRINTHEAD             (   7,  "Clean Printhead",          5, 4,    24 ),
    REPLACE_PRINTHEAD           (1101,  "Replace Printhead",        5, 4,    44 ),
    PAPER_NEAR_END_SENSOR       ( 807,  "Paper Near End Sensor",    4, 3,    84 ),
    PAPER_BEFORE_HEAD           (   1,  "Paper Before Head",        5, 7,   104 ),
    BLACK_MARK                  (   1,  "Black Mark",               5, 7,   204 ),
    PAPER_AFTER_HEAD            (   1,  "Paper After Head",         5, 7,   404 ),
    LOOP_READY                  (   1,  "Loop Ready",               4, 7,   804 ),
    PRESENTER                   (   1,  "Presenter",                4, 7,  1004 ),
    RETRACT_READY               (   1,  "Retract Ready",            4, 7,  2004 ),
    IN_RETRACT                  (   1,  "In Retract",               4, 7,  4004 ),
    AT_BIN                      (   1,  "At Bin",                   4, 7,  8004 ),
    HEAD_UNDER_TEMP             (1001,  "Head Under Temperature",   4, 7, 10004 ),    
    RIBBON_IN_DT_MODE           (   1,  "Ribbon In DT Mode",        4, 7, 20004 ),
    BATTERY_LOW                 (   1,  "Battery Low",              4, 7, 40004 ),
    RFID_ERROR                  (   1,  "RFID Error",               4, 7, 80004 ),
    RIBBON_LOW                  (1106,  "Ribbon Low",               5, 4, 100004 );

    private ZebraStatusCondition( int code, String description, int severity, int category, int position ) {
        this.code = code;
        this.description = description;
        this.severity = severity;
        this.category = category;
        this.position = position;
    }

    private int code;
    private String description;
    private int severity;
    private int category;
    private int position;

    public final int getCode() { return code; }
    public final String getDescription() { return description; }
    public final int getSeverity() { return severity; }
    public final int getTraining() { return category; }
    public final int getIndex() { return position; }

    // Each hex digit of the status block is a bit mask of up to four flags.
    public static Set<ZebraStatusCondition> parse( String printerStatus ) {

        // statusSet is the result and is never null. An input that fails the gate below yields an
        // empty set.
        EnumSet<ZebraStatusCondition> preliminaryList, statusSet = EnumSet.noneOf( ZebraStatusCondition.class );

        // A null input throws NullPointerException, and an input shorter than 23 characters throws
        // StringIndexOutOfBoundsException. If character 22 is not '1', no other character is read,
        // so a short string can still return empty here.
        if ( printerStatus.charAt( 22 ) != '1' ) return statusSet;

        // This needs at least 41 characters once the gate passes. The block is characters 33 to
        // 40: eight hex digits, most significant first. Block digits 0 to 2 are never read.
        String statusBlock = printerStatus.substring( 33, 41 );

        // The last block digit is the least significant one. Its weights are 1 =
        // NEED_TO_CALIBRATE_MEDIA, 2 = CLEAN_PRINTHEAD, 4 = REPLACE_PRINTHEAD and 8 =
        // PAPER_NEAR_END_SENSOR. For example, 'B' = 8+2+1 gives calibrate, clean and near-end.
        char someDigit = statusBlock.charAt( 7 );
        preliminaryList = EnumSet.noneOf( ZebraStatusCondition.class );
        // Only '1' to '9' and uppercase 'A' to 'F' match. '0', lowercase hex and any other
        // character fall to default and add no flags, without raising an error.
        switch ( someDigit ) {
            case '1':
                preliminaryList.add( NEED_TO_CALIBRATE_MEDIA );
                break;
            case '2':
                preliminaryList.add( CLEAN_PRINTHEAD );
                break;
            case '3':
                preliminaryList.add( NEED_TO_CALIBRATE_MEDIA );
                preliminaryList.add( CLEAN_PRINTHEAD );
                break;
            case '4':
                preliminaryList.add( REPLACE_PRINTHEAD );
                break;
            case '5':
                preliminaryList.add( NEED_TO_CALIBRATE_MEDIA );
                preliminaryList.add( REPLACE_PRINTHEAD );
                break;
            case '6':
                preliminaryList.add( CLEAN_PRINTHEAD );
                preliminaryList.add( REPLACE_PRINTHEAD );
                break;
            case '7':
                preliminaryList.add( NEED_TO_CALIBRATE_MEDIA );
                preliminaryList.add( CLEAN_PRINTHEAD );
                preliminaryList.add( REPLACE_PRINTHEAD );
                break;
            case '8':
                preliminaryList.add( PAPER_NEAR_END_SENSOR );
                break;
            case '9':
                preliminaryList.add( NEED_TO_CALIBRATE_MEDIA );
                preliminaryList.add( PAPER_NEAR_END_SENSOR );
                break;
            case 'A':
                preliminaryList.add( CLEAN_PRINTHEAD );
                preliminaryList.add( PAPER_NEAR_END_SENSOR );
                break;
            case 'B':
                preliminaryList.add( NEED_TO_CALIBRATE_MEDIA );
                preliminaryList.add( CLEAN_PRINTHEAD );
                preliminaryList.add( PAPER_NEAR_END_SENSOR );
                break;
            case 'C':
                preliminaryList.add( REPLACE_PRINTHEAD );
                preliminaryList.add( PAPER_NEAR_END_SENSOR );
                break;
            case 'D':
                preliminaryList.add( NEED_TO_CALIBRATE_MEDIA );
                preliminaryList.add( REPLACE_PRINTHEAD );
                preliminaryList.add( PAPER_NEAR_END_SENSOR );
                break;
            case 'E':
                preliminaryList.add( CLEAN_PRINTHEAD );
                preliminaryList.add( REPLACE_PRINTHEAD );
                preliminaryList.add( PAPER_NEAR_END_SENSOR );
                break;
            case 'F':
                preliminaryList.add( NEED_TO_CALIBRATE_MEDIA );
                preliminaryList.add( CLEAN_PRINTHEAD );
                preliminaryList.add( REPLACE_PRINTHEAD );
                preliminaryList.add( PAPER_NEAR_END_SENSOR );
                break;
            default:
                break;
        } // switch
        // Each flag belongs to exactly one digit's switch, so these unions never overlap, and the
        // order of the digit blocks does not affect the result.
        statusSet.addAll( preliminaryList );

        // Weights for block digit 6 are 1 = PAPER_BEFORE_HEAD, 2 = BLACK_MARK, 4 =
        // PAPER_AFTER_HEAD and 8 = LOOP_READY. For example, '6' = 4+2 gives black mark and paper
        // after head.
        someDigit = statusBlock.charAt( 6 );
        // A fresh set per digit keeps each switch self-contained. Only the merge into statusSet
        // accumulates flags.
        preliminaryList = EnumSet.noneOf( ZebraStatusCondition.class );
        switch ( someDigit ) {
            case '1':
                preliminaryList.add( PAPER_BEFORE_HEAD );
                break;
            case '2':
                preliminaryList.add( BLACK_MARK );
                break;
            case '3':
                preliminaryList.add( PAPER_BEFORE_HEAD );
                preliminaryList.add( BLACK_MARK );
                break;
            case '4':
                preliminaryList.add( PAPER_AFTER_HEAD );
                break;
            case '5':
                preliminaryList.add( PAPER_BEFORE_HEAD );
                preliminaryList.add( PAPER_AFTER_HEAD );
                break;
            case '6':
                preliminaryList.add( BLACK_MARK );
                preliminaryList.add( PAPER_AFTER_HEAD );
                break;
            case '7':
                preliminaryList.add( PAPER_BEFORE_HEAD );
                preliminaryList.add( BLACK_MARK );
                preliminaryList.add( PAPER_AFTER_HEAD );
                break;
            case '8':
                preliminaryList.add( LOOP_READY );
                break;
            case '9':
                preliminaryList.add( PAPER_BEFORE_HEAD );
                preliminaryList.add( LOOP_READY );
                break;
            case 'A':
                preliminaryList.add( BLACK_MARK );
                preliminaryList.add( LOOP_READY );
                break;
            case 'B':
                preliminaryList.add( PAPER_BEFORE_HEAD );
                preliminaryList.add( BLACK_MARK );
                preliminaryList.add( LOOP_READY );
                break;
            case 'C':
                preliminaryList.add( PAPER_AFTER_HEAD );
                preliminaryList.add( LOOP_READY );
                break;
            case 'D':
                preliminaryList.add( PAPER_BEFORE_HEAD );
                preliminaryList.add( PAPER_AFTER_HEAD );
                preliminaryList.add( LOOP_READY );
                break;
            case 'E':
                preliminaryList.add( BLACK_MARK );
                preliminaryList.add( PAPER_AFTER_HEAD );
                preliminaryList.add( LOOP_READY );
                break;
            case 'F':
                preliminaryList.add( PAPER_BEFORE_HEAD );
                preliminaryList.add( BLACK_MARK );
                preliminaryList.add( PAPER_AFTER_HEAD );
                preliminaryList.add( LOOP_READY );
                break;
            default:
                break;
        } // switch
        statusSet.addAll( preliminaryList );

        // Weights for block digit 5 are 1 = PRESENTER, 2 = RETRACT_READY, 4 = IN_RETRACT and 8 =
        // AT_BIN.
        someDigit = statusBlock.charAt( 5 );
        preliminaryList = EnumSet.noneOf( ZebraStatusCondition.class );
        switch ( someDigit ) {
            case '1':
                preliminaryList.add( PRESENTER );
                break;
            case '2':
                preliminaryList.add( RETRACT_READY );
                break;
            case '3':
                preliminaryList.add( PRESENTER );
                preliminaryList.add( RETRACT_READY );
                break;
            case '4':
                preliminaryList.add( IN_RETRACT );
                break;
            case '5':
                preliminaryList.add( PRESENTER );
                preliminaryList.add( IN_RETRACT );
                break;
            case '6':
                preliminaryList.add( RETRACT_READY );
                preliminaryList.add( IN_RETRACT );
                break;
            case '7':
                preliminaryList.add( PRESENTER );
                preliminaryList.add( RETRACT_READY );
                preliminaryList.add( IN_RETRACT );
                break;
            case '8':
                preliminaryList.add( AT_BIN );
                break;
            case '9':
                preliminaryList.add( PRESENTER );
                preliminaryList.add( AT_BIN );
                break;
            case 'A':
                preliminaryList.add( RETRACT_READY );
                preliminaryList.add( AT_BIN );
                break;
            case 'B':
                preliminaryList.add( PRESENTER );
                preliminaryList.add( RETRACT_READY );
                preliminaryList.add( AT_BIN );
                break;
            case 'C':
                preliminaryList.add( IN_RETRACT );
                preliminaryList.add( AT_BIN );
                break;
            case 'D':
                preliminaryList.add( PRESENTER );
                preliminaryList.add( IN_RETRACT );
                preliminaryList.add( AT_BIN );
                break;
            case 'E':
                preliminaryList.add( RETRACT_READY );
                preliminaryList.add( IN_RETRACT );
                preliminaryList.add( AT_BIN );
                break;
            case 'F':
                preliminaryList.add( PRESENTER );
                preliminaryList.add( RETRACT_READY );
                preliminaryList.add( IN_RETRACT );
                preliminaryList.add( AT_BIN );
                break;
            default:
                break;
        } // switch
        statusSet.addAll( preliminaryList );

        // Weights for block digit 4 are 1 = HEAD_UNDER_TEMP, 2 = RIBBON_IN_DT_MODE, 4 =
        // BATTERY_LOW and 8 = RFID_ERROR. For example, 'D' = 8+4+1 gives under temperature,
        // battery low and RFID error.
        someDigit = statusBlock.charAt( 4 );
        preliminaryList = EnumSet.noneOf( ZebraStatusCondition.class );
        switch ( someDigit ) {
            case '1':
                preliminaryList.add( HEAD_UNDER_TEMP );
                break;
            case '2':
                preliminaryList.add( RIBBON_IN_DT_MODE );
                break;
            case '3':
                preliminaryList.add( HEAD_UNDER_TEMP );
                preliminaryList.add( RIBBON_IN_DT_MODE );
                break;
            case '4':
                preliminaryList.add( BATTERY_LOW );
                break;
            case '5':
                preliminaryList.add( HEAD_UNDER_TEMP );
                preliminaryList.add( BATTERY_LOW );
                break;
            case '6':
                preliminaryList.add( RIBBON_IN_DT_MODE );
                preliminaryList.add( BATTERY_LOW );
                break;
            case '7':
                preliminaryList.add( HEAD_UNDER_TEMP );
                preliminaryList.add( RIBBON_IN_DT_MODE );
                preliminaryList.add( BATTERY_LOW );
                break;
            case '8':
                preliminaryList.add( RFID_ERROR );
                break;
            case '9':
                preliminaryList.add( HEAD_UNDER_TEMP );
                preliminaryList.add( RFID_ERROR );
                break;
            case 'A':
                preliminaryList.add( RIBBON_IN_DT_MODE );
                preliminaryList.add( RFID_ERROR );
                break;
            case 'B':
                preliminaryList.add( HEAD_UNDER_TEMP );
                preliminaryList.add( RIBBON_IN_DT_MODE );
                preliminaryList.add( RFID_ERROR );
                break;
            case 'C':
                preliminaryList.add( BATTERY_LOW );
                preliminaryList.add( RFID_ERROR );
                break;
            case 'D':
                preliminaryList.add( HEAD_UNDER_TEMP );
                preliminaryList.add( BATTERY_LOW );
                preliminaryList.add( RFID_ERROR );
                break;
            case 'E':
                preliminaryList.add( RIBBON_IN_DT_MODE );
                preliminaryList.add( BATTERY_LOW );
                preliminaryList.add( RFID_ERROR );
                break;
            case 'F':
                preliminaryList.add( HEAD_UNDER_TEMP );
                preliminaryList.add( RIBBON_IN_DT_MODE );
                preliminaryList.add( BATTERY_LOW );
                preliminaryList.add( RFID_ERROR );
                break;
            default:
                break;
        } // switch
        statusSet.addAll( preliminaryList );

        someDigit = statusBlock.charAt( 3 );
        preliminaryList = EnumSet.noneOf( ZebraStatusCondition.class );
        // Only an exact '1' sets RIBBON_LOW. A digit with the 1 bit plus other bits, such as '3'
        // or '9', adds nothing, unlike the full bit-mask decoding above.
        switch ( someDigit ) {
            case '1':
                preliminaryList.add( RIBBON_LOW );
                break;
            default:
                break;
        } // switch
        statusSet.addAll( preliminaryList );

        // The returned set can hold anywhere from zero to all seventeen flags. Its iteration order
        // is the enum's declaration order, not the order in which digits were read.
        return statusSet;
    }

}
