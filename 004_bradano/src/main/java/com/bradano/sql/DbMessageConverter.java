/*
 * Translates a transmission of XML-style transactions into SQL text, with one statement group per
 * transaction. convert trims leading blanks and uses the first character to decide whether to
 * search the raw text for "<db" or to decode a shifted Base64 body first. It then copies
 * characters into a buffer while undoing grave-accent quoting and a few entities, and hands the
 * buffer to buildSql at each "</db>". buildSql uses findTag to pull out the t1 table name, the t2
 * operation letter and the row and key records, turns each record into a SqlCondition, and
 * assembles UPDATE and/or INSERT text.
 */
package com.bradano.sql;

import com.bradano.ShiftedBase64InputStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public final class DbMessageConverter {

    private static final String[] dbTableNames = {           "webinf2",       "tc_data",     "user_roles",       "deny_list",  "license",      "license_track",   "logins"
                                                    };

    private static final String[] osNames = {                 "W2000",         "XP2",           "UBU",             "BSD",        "SOL9",               "RHEL",       "SuSE"
                                            };
    /**
     * Some names appear in both arrays, so a lookup takes one step only: a t1 of "dev" becomes
     * "device", while a t1 of "device" becomes "wan_device".
     */
    private static final String[] wanTableNames = { "wan_device",         "wan_disc_device",   "wan_toner_action",     "wan_toner_monitor",  "wan_toner_requests",  "wan_zone",  "device",  "zone",  "printer_cost"
                                                                            };
    private static final String[] shortTableNames = { "device",           "disc_device",       "toner_action",         "toner_monitor",      "toner_requests",      "zone",       "dev",     "zo",    "printer_cost"
                                                    };

    private static TreeMap longToShort = new TreeMap();
    private static TreeMap shortToLong  = new TreeMap();
    private static boolean initialized = false;
    /**
     * There is no guard flag, so every convert call repeats the puts; equal keys replace their own
     * entries, which leaves the map contents unchanged.
     */
    private static void initMaps(){
        for(int i=0;i<7;++i){
            longToShort.put(dbTableNames[i],osNames[i]);
            shortToLong.put(osNames[i],dbTableNames[i]);
        }
        for(int i=0;i<9;++i){
            longToShort.put(wanTableNames[i],shortTableNames[i]);
            shortToLong.put(shortTableNames[i],wanTableNames[i]);
        }//done
    }

    public static String convert(String message) {
        StringBuilder out = new StringBuilder();
        initMaps();
        // A message starts with '<' (XML) or '=' (possibly encoded XML);
        // the SQL transactions are enclosed in <db...>...</db>

        int mStart = 0;    // first non-blank char, then start of "<db"
        char c = '\0';

        try {
            // An empty, all-blank or null message throws here and is caught, so convert returns
            // "".
            while(Character.isWhitespace(
                    message.charAt(mStart))){++mStart;} // trim leading space
            c = message.charAt(mStart);
        }
        catch(Exception e){
            e.printStackTrace();
            return "";
        }
        switch(c)
        {
            case '=' : // possible encoded transmission
                // In the '=' form, the character five places past the start decides: 'c' in either
                // case means everything from seven places past the start is decoded, and "<db" is
                // then searched from index 0 of the decoded text.
                if(Character.toLowerCase(message.charAt(mStart+5)) == 'c'){
                    String decoded = ShiftedBase64InputStream.decode(message.substring(mStart+7)).toString();
                    message = decoded;     // the real dbXML is encoded, not the whole transmission
                    mStart = message.indexOf("<db");  // begin looking at the decoded string now
                }
                else {
                    mStart = message.indexOf("<db", mStart);
                }
                break;
            case '<' : // XML transmission, possible
                mStart = message.indexOf("<db");
                break;
            default:   // unrecognized leading char
                mStart = -1;
                break;
        }
        if(mStart < 0 ){
            // With no "<db", or with an unrecognized first character, the message is returned as
            // it stands (the decoded text in the encoded case); it can be empty only when decoding
            // produced an empty string.
            if( message.length() > 0 ){
                return message;
            }
            else {
                return "Empty message";
            }
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Everything from the first "<db" onward is treated as data, including the opening tag
            // itself; buildSql passes over that tag because findTag only looks for the tags it is
            // asked for.
            for(int i=mStart; i<message.length(); ++i){
                char m = message.charAt(i);
                if(m == '<'){
                    // A lookahead past the end of the message throws, and the catch below then
                    // ends the scan while keeping the statements already in out.
                    if( message.charAt(i+1) == '/' && message.charAt(i+2) == 'd' &&  message.charAt(i+3) == 'b' && message.charAt(i+4) == '>') {
                         // transaction end reached
                        if (sb.length()>0) { out.append(buildSql(sb.toString())+"\n"); }
                        sb.setLength(0);
                        // Together with the loop's own increment, scanning resumes six characters
                        // past the '<', one beyond the five-character "</db>", so the character
                        // right after each closing tag is not copied.
                        i += 5;
                    }
                    else {
                        sb.append(m);
                    }
                }
                else if(m == '`'){
                    if(message.charAt(i+1) == '`'){ // double-grave accent is used for double quote character
                        sb.append('"');
                        ++i;
                    }
                    else {
                        // A single grave accent stands for an apostrophe, reversing encodeQuotes.
                        sb.append('\'');
                    }
                } // end grave accent test
                else if(m == '&'){// a sanitized character is dereferenced
                    // The semicolon must lie three to five characters past the '&', so the name
                    // between them is two to four characters long; in "&amp;" the ';' is four
                    // places along, which yields the tag "amp".
                    int j = message.indexOf(';',i+2);
                    if(j > i+2 && j < i+6){
                        String tag = message.substring(i+1,j);
                        if(tag.equals("gt")) {sb.append('>');}
                        else if(tag.equals("lt")) {sb.append('<');}
                        else if(tag.equals("amp")) {sb.append('&');}
                        else if(tag.equals("quot")) {sb.append('"');}
                        else if(tag.equals("apos")) {sb.append('\'');}
                        else if(tag.charAt(0)=='#') {
                            if(tag.equals("#37")) {sb.append('%');}
                            else if(tag.equals("#64")) {sb.append('@');}
                            else if(tag.equals("#35")) {sb.append('#');}
                        }
                        // Names of valid length that match none of the cases, such as "#163", are
                        // consumed and add nothing to the buffer.
                        i = j;      // jump to end of sequence
                    }
                    else
                    {
                        sb.append(m);
                    }
                }
                else // any other character is regarded as data
                {
                    sb.append(m);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Text after the last "</db>" is never passed to buildSql.
        return out.toString();
    }

    /**
     * Returns the SQL for one transaction, or a "FAIL ..." line when there is no usable data or an
     * update has no key. When an exception is caught it returns whatever sql holds at that point,
     * which is "" if no statement had begun.
     */
    private static String buildSql(String xmlData)
    {
            StringBuilder sql=null;
            StringBuilder values = null;
            ArrayList conditions = new ArrayList();    // of SqlCondition
            ArrayList keys = new ArrayList();
            boolean hasInsert = false;
            boolean hasUpdate = false;
        // <t1> $table </t1><t2> [tu?] </t2>(repeat 0+) <row><f><fName></f><v>FvalUnencoded</v></row>
        // <key><f>..</f><v>...</v></key>  ((repeat 0+) key is required for updates (also in the data tag)
            try {
                if(!conditions.isEmpty()){conditions.clear();}
                if(!keys.isEmpty()){keys.clear();}

                TagMatch htm = new TagMatch(xmlData,0);
                // If t1 is missing, findTag returns null and the field read below throws into the
                // outer catch, which leads to "".
                htm = findTag(htm,"t1");
                String tableName = htm.text;
                // searchStart is the index just past "</t1>"; both the t2 search and the row loop
                // start from there.
                int searchStart = htm.end;
                htm = null;
                try{
                    char c = 'X';
                    htm = new TagMatch(xmlData,searchStart);
                    htm = findTag(htm,"t2");
                    // initialLetter upper-cases, so "u" acts like "U". 'A' sets both flags, and
                    // any other letter sets neither, which returns "" once rows exist. A missing
                    // t2 throws and falls back to insert-only.
                    c = htm.initialLetter();
                    hasInsert = (c == 'I' || c == 'A');
                    hasUpdate = (c == 'U' || c == 'A');
                }
                catch(Exception e){
                    e.printStackTrace();
                    hasInsert = true;
                    hasUpdate = false;
                }
                if(tableName == null) {return "";} //punt if table is missing
                if( shortToLong.containsKey(tableName) ){
                    tableName = (String)(shortToLong.get(tableName));
                }
                // Each pass moves searchStart past the row just read; a "<row>" without its
                // closing tag makes findTag return null, which aborts the transaction through the
                // outer catch.
                while( xmlData.indexOf("<row>", searchStart) >= 0 ){
                    htm = findTag(new TagMatch(xmlData,searchStart),"row");
                    String dataRecord = htm.toString();
                    searchStart = htm.end;
                    if(dataRecord != null){
                        String name = findTag(new TagMatch(dataRecord,0),"f").toString();
                        if(name != null && name.length()!=0 && !name.toUpperCase().startsWith("NULL"))
                        { // SCAN A DATA RECORD HERE
                            SqlCondition sqc = new SqlCondition();
                            sqc.column = name;
                            char c = 'A';
                            try{
                                    // The flags are set before setValue because it stores the
                                    // value differently for each flag. A letter other than 'Y' or
                                    // 'D' clears both flags, so the value is used raw; a missing
                                    // <e> tag throws and keeps LIKE.
                                    c = findTag(new TagMatch(dataRecord,0),"e").initialLetter();
                                    sqc.useLike = c=='Y'; // 'Y': LIKE match
                                    sqc.literal = c=='D'; // 'D': quoted literal
                            }
                            catch(Exception e){         // assume tag not present
                                sqc.useLike = true;
                                sqc.literal = false;
                            }
                            sqc.setValue(findTag(new TagMatch(dataRecord,0),"v").toString());
                            conditions.add(sqc);
                            sqc = null;
                        }
                    }
                } // end each condition scan loop
                searchStart = 0;
                // now scan for keys
                while( xmlData.indexOf("<key>", searchStart) >= 0 ){
                    htm = findTag(new TagMatch(xmlData,searchStart),"key");
                    String dataRecord = htm.toString();
                    searchStart = htm.end;
                    if(dataRecord != null){
                        String name = findTag(new TagMatch(dataRecord,0),"f").toString();
                        if(name != null && name.length()!=0 && !name.toUpperCase().startsWith("NULL"))
                        { // SCAN A KEY RECORD HERE
                            SqlCondition sqc = new SqlCondition();
                            sqc.column = name;
                            char c = 'A';
                                try{
                                        c = findTag(new TagMatch(dataRecord,0),"e").initialLetter();
                                        sqc.useLike = c=='Y'; // 'Y': LIKE match
                                        sqc.literal = c=='D'; // 'D': quoted literal
                                }
                                catch(Exception e){         // assume tag not present
                                    sqc.useLike = true;
                                    sqc.literal = false;
                                }
                            sqc.setValue(findTag(new TagMatch(dataRecord,0),"v").toString());
                            keys.add(sqc);
                            sqc = null;
                        }
                    }
                } // end each key scan loop

                // now construct a SQL query from the collected fields
                if(conditions.size() == 0){return "FAIL No data\n";} // empty dataset
                boolean isUpdate = false;
                // For example, a t2 of "U" with no key fails, while "A" with no key falls through
                // to insert only.
                if(hasUpdate && keys.size() == 0){    // updates can only occur if the transaction contains a key
                    isUpdate = false;                  // else treat update as insert
                    if(!hasInsert){
                       return "FAIL no key for an update\n";
                    }
                }
                else {
                    isUpdate = hasUpdate;
                }
                if (isUpdate){
                    sql = new StringBuilder("UPDATE "+tableName+" SET ");
                    Iterator itr = conditions.iterator();
                    while(itr.hasNext()){
                        SqlCondition sqc = (SqlCondition) itr.next();
                        sql.append(sqc.column+" = "+sqc.quotedValue());
                        if(itr.hasNext()){sql.append(",");} // we don't do commas without elements
                    }
                    sql.append(" WHERE ");
                    itr = keys.iterator();
                    while(itr.hasNext()){
                        sql.append(((SqlCondition) itr.next()).toClause());
                        if(itr.hasNext()){sql.append(" AND ");}
                    }
                    sql.append("\n");
                }
                if (hasInsert){
                    // For 'A' with keys, both statements share one string separated by a newline,
                    // and key columns follow the data columns, for example INSERT INTO t
                    // (name,id)VALUES('x',5), with VALUES placed directly after the column list.
                    sql = (sql == null ? new StringBuilder() : sql).append("INSERT INTO "+tableName+" (");
                    values = new StringBuilder("VALUES(");
                    if(!keys.isEmpty()) {
                       conditions.addAll(keys);
                    }
                    Iterator itr = conditions.iterator();
                    while(itr.hasNext()){
                        SqlCondition sqc = (SqlCondition) itr.next();
                        sql.append(sqc.column);
                        values.append(sqc.quotedValue());
                        if(itr.hasNext()){ sql.append(","); values.append(",");}
                        else { sql.append(")"); values.append(")");}
                    }
                    sql.append(values);
                }
            } // end message to SQL transformation try block
            catch(Exception e){
                e.printStackTrace();
            }
            finally {
                if( values != null){ values.delete(0, values.length());}
                conditions.clear();
                keys.clear();
            }
            return sql == null ? "" : sql.toString();   // will return an empty string unless the entire transaction processed successfully
        }  // end XML -> SQL translation method

        /**
         * Searches text from end for "<name>" and then for the first "</name>" after it, and
         * returns null if either is missing. It returns the inner text with end set just past the
         * closing tag, as an index into the searched string rather than into the new text; for
         * example "<t1>ab</t1>" gives text "ab" and end 11.
         */
        private static TagMatch findTag(TagMatch htm, String tagName) {
            int iStart = htm.text.indexOf("<"+tagName+">", htm.end);
            int iEnd = htm.text.indexOf("</"+tagName+">", iStart+tagName.length()+2);
            if(iStart < 0 || iEnd <= iStart) {return null;}
            htm = new TagMatch(
            htm.text.substring(iStart+tagName.length()+2, iEnd),
            iEnd+tagName.length()+3  );
            return htm;
        }
}
