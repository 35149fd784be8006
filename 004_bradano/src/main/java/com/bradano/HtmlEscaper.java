/*
 * Converts characters to and from eight entity strings, which are kept in two parallel arrays that
 * initMaps loads once into shared lookup maps. sanitize swaps mapped characters for their entities
 * and drops any non-ASCII character that is neither a letter nor a digit. unescape reverses
 * entities and turns grave accents into apostrophes. encodeQuotes maps quotes and semicolons to
 * grave accents and carets.
 */
package com.bradano;

import java.util.HashMap;

public final class HtmlEscaper
{
  private static String[] entityNames = {
    "&quot;", "&gt;", "&lt;", "&#37;", "&#64;", "&#35;", "&amp;", "&#163;" };
  private static char[] entityChars   = {
    '"',      '>',    '<',    '\045',  '@',    '#',    '&',   '\243' };
  private static HashMap entityToChar = new HashMap();
  private static HashMap charToEntity = new HashMap();
  private static boolean initialized = false;
  
  public static String sanitize( String in )
  {
    initMaps();
    if( in == null || in.length() == 0) {return "";}
    StringBuilder out = new StringBuilder();
    char ch;
    int inLen = in.length();
    for( int i=0; i< inLen; ++i )
    {
      ch = in.charAt( i );
      // The map test runs first because mapped characters such as '<' are ASCII and would
      // otherwise be copied unchanged by the last branch; with this order '<' becomes "&lt;".
      if( charToEntity.containsKey( ch ) )
      {
        out.append((String)(charToEntity.get(ch)));
      }
      else if( Character.isLetterOrDigit( ch ) )
      {
        out.append( ch );
      }
      else if( ch < 128 ) // ASCII
      {
        out.append( ch );
      }
    }
    return out.toString();
  }
  
  public static String unescape( String html, String encoding )
  {
    initMaps();
    StringBuilder out = new StringBuilder();
    StringBuilder entity = new StringBuilder();
    char c=0;
    int len = html.length();
    for ( int i=0; i< len; ++i )
    {
      c = html.charAt( i );
      if( c == '&' ) // then we have an entity; scan for the terminating semicolon
      {
        entity.delete( 0, entity.length() );
        int j = 0;
        int start = i;
        entity.append('&');
        // Appends at most six characters after the ampersand and stops at ';' or at a seventh
        // character, so names of up to six characters such as "amp" are recognized; without a
        // terminating ';' the code below rewinds and copies the ampersand as text.
        while ( i+1 < len && (c = html.charAt(++i))!= ';'  && ++j < 7 )  // limit the entity length
        {
          entity.append(c);
        }
        if( c != ';' ) // no terminating semicolon: keep the ampersand as plain text
        {
          out.append('&');
          i = start;
          continue;
        }
        entity.append( ';');
        if( entityToChar.containsKey(entity.toString()) )
        {
          out.append( entityToChar.get(entity.toString()) );
        }
        else
        {
          // An entity that is terminated but unknown, such as "&nbsp;", becomes a single '?'.
          out.append( '?');
        }
      }
      else if ( c == '`')
      {
        out.append("'");
      }
      else
      {
        out.append(c);
      }
    }
    return out.toString();
  }

  private static synchronized void initMaps()
  {
    // The synchronized check-then-fill runs the fill loop only once; sanitize and unescape call
    // this method before every lookup.
    if( initialized ) {return;}
    for( int i=0; i< entityNames.length; ++i )
    {
      entityToChar.put( entityNames[i], entityChars[i] );
      charToEntity.put( entityChars[i], entityNames[i] );
    }
    initialized = true;
  }
  
  public static String encodeQuotes( String in )
  {
    if(in == null) {return "";}
    StringBuilder out = new StringBuilder();
    int len = in.length();
    char c;
    for (int i=0;i<len;i++)
    {
      switch (c = in.charAt(i) )
        {
          case '"' : out.append("``"); break;
          case '\'': out.append("`");  break;
          case ';' : out.append("^");  break;
          default  : out.append(c);            // all else
        } // end switch
    }
    return out.toString();
  }
}
