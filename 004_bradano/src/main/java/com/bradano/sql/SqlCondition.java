/*
 * Holds one column and value from a row or key record. useLike and literal choose whether the
 * value is a LIKE pattern, a quoted literal or a raw SQL expression, and they must be set before
 * setValue, which decides how to store the value from them.
 */
package com.bradano.sql;

import com.bradano.HtmlEscaper;

public final class SqlCondition
{
    public String column = null;
    private String value = null;
    public boolean useLike = true;

    public boolean literal = false;

    public final void setValue( final String v ) {
        if(!useLike) {
            value = v;
        }
        else if( literal )
        {
            value = v;
        }
        else
        {
            // For example, "it's" is stored as "it`s"; quotedValue unescapes it and doubles the
            // quote, giving 'it''s'.
            value = HtmlEscaper.sanitize(HtmlEscaper.encodeQuotes(v));
        }
    }

    public final String quotedValue() {
        if( useLike ) {
            return "'" + escapeQuotes(HtmlEscaper.unescape(value,null)) + "'";
        }
        else if ( literal ){
            return "'" + escapeQuotes(value) + "'";
        }
        return value;   // value is used as a raw SQL expression
    }

    public final String toClause() {
        if( literal ){
            return " "+column + " = '"+escapeQuotes(value) +"'";
        }
        if( useLike ) {
            return " "+column + " LIKE '"+ escapeQuotes(HtmlEscaper.unescape(value,null)) +"'";
        }
        return " "+column + " = "+value;  // value is used as a raw SQL expression
    }

    private static String escapeQuotes( final String s ) {
        return s == null ? null : s.replace("'", "''");
    }

}
