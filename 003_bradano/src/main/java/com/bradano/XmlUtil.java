package com.bradano;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
* This class is used to handle xml string such as replacing the xml-entities with real chars during conversions.
*/
public final class XmlUtil {

    /**
     * The xml entities, matched by index with xmlChars
     */
    private final static String [] xmlEntities=new String[]{
        "&quot;",
        "&gt;",
        "&lt;",
        "&amp;",
        "&apos;"
    };

    /**
     * Must keep the same order and length as xmlEntities, because the static block pairs them by
     * index.
     */
    private final static char [] xmlChars=new char[]{
        '\"',
        '>',
        '<',
        '&',
        '\''
    };

    private final static HashMap entityToChar;
    private final static HashMap charToEntity;

    static{

        entityToChar=new HashMap();
        charToEntity=new HashMap();

        // The bound 5 matches both arrays. The char keys are boxed to Character, so lookups must
        // pass char values.
        for(int i=0;i<5;++i){
            entityToChar.put(xmlEntities[i],xmlChars[i]);
            charToEntity.put(xmlChars[i],xmlEntities[i]);
        }
    }

    /**
     * This static wrapper method replaces quotes and semicolons in the string form of an object.
     * @param o The object to be cleaned
     * @return The cleaned string, or an empty string for null
     */
    public static String toSqlSafe(Object o){

        if (o==null)
            return "";

        return escapeSql(o.toString());
    }

    /**
     * This static method replaces quotes and semicolons with backticks and carets.
     * @param value The string to be cleaned
     * @return The cleaned string, or an empty string for null
     */
    public static String escapeSql(String value){

        if (value==null)
            return "";

        char c;
        StringBuilder sb=new StringBuilder();
        int max=value.length();

        for(int v=0;v<max;++v)
        {
        	c=value.charAt(v);

            switch(c){

                case '\'':
                    /*
                    single quote becomes a backtick
                    */
                    sb.append("`");
                    break;

                case '\"':
                    /*
                    double quote becomes two backticks
                    */
                    sb.append("``");
                    break;    

                // The mapping is one-way: backticks and carets already in the input pass through
                // unchanged. For example, "a'b;" gives "a`b^".
                case ';':
                    sb.append("^");
                    break;   

                default:
                    sb.append(c);
            }
        }

        return sb.toString();
    }
    

    /**
     * This static method sanitizes a given string into safe 1-byte xml characters and sanitised entities.
     * @param value The input string
     * @return The sanitised xml string
     */
    public static String sanitize(String value){

        // Null and empty input both give an empty string.
        if (value==null || value.length()==0)
            return "";

        char c;
        StringBuilder sb=new StringBuilder();
        int max=value.length();

        for(int v=0;v<max;++v){

            c=value.charAt(v);

            // The entity check runs first, so '<', '&' and the quote chars become entities even
            // though they are below 0x80. For example, "a<b" gives "a&lt;b".
            if ( charToEntity.containsKey(c) ){
                sb.append(  (String)charToEntity.get(c));
            }else if (Character.isLetterOrDigit(c) ){
                sb.append(c);
            }else if(c<0x80){
                /*
                keep other characters below 0x80 and drop the rest
                */
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * This static method replaces known xml entities with their real characters.
     * Unrecognised entities become '?'.
     * @param sval The input string
     * @param replacement Not used
     * @return The unescaped string
     */
    public static String unescapeEntities(String sval,String replacement){

        StringBuilder ent=new StringBuilder();
        StringBuilder res=new StringBuilder();

        char c;

        // At most 6 chars between '&' and ';' are collected; when the limit is reached the next
        // char is consumed but not added. "&quot;" has 4, so it fits.
        final int maxEntityLen=7;
        final int maxLen=sval.length();

        for(int ii=0;ii<maxLen;++ii){
            c=sval.charAt(ii);

            if (c=='&'){
                ent.delete(0,ent.length());
                int iEntLen=0;

                ent.append('&');

                do{
                    if (ii+1>=maxLen){
                        break;
                    }
                    c=sval.charAt(++ii);

                    if (c==';' || ++iEntLen>=maxEntityLen){
                        break;
                    }
                    ent.append(c);
                }while(true);
                // ';' is always appended so the key has the table's form; an entity cut off by the
                // limit finds no match and becomes '?'.
                ent.append(';');
                                
                if ( entityToChar.containsKey(ent.toString()) )
                    res.append( entityToChar.get(ent.toString()) );
                else 
                    res.append('?');
            }else
                res.append(c);
                            
        }
            return res.toString();
    }

    /**
     * This static method truncates a string nicely at up to maxLen chars
     * @param value The input string
     * @param maxlen The max length of the string
     * @return A string no-longer than maxLen chars
     */
    public static String truncate(String value,int maxlen){
        return truncate(value,maxlen,true);
    }

    public static String truncate(String value,int maxlen,boolean ellipsis){
        if (value==null)
            return "";

        // A value exactly maxlen long is still cut. "abcde" with maxlen 5 and an ellipsis gives
        // "ab...", so the result never exceeds maxlen.
        if (value.length()<maxlen){
            return value;
        }else{
            // Below 3 there is no room for "...", so a plain cut is made.
            return ellipsis==true && maxlen>=3 ?
                value.substring(0, maxlen-3)+"...":
                value.substring(0, maxlen);
        }
    }

    public static String formatBytes(long bytes) {

        // Zero and negative sizes both give "0" with no unit.
        if (bytes<=0L)
            return "0";

        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB", "PB" };
        // digitGroups is the whole part of log base 1024, so 1536 gives 1 and "1.5 KB", and 1023
        // gives 0 and "1,023 B".
        int digitGroups = (int) (Math.log10(bytes)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
