package com.bradano;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ShiftedBase64InputStream extends FilterInputStream
{

  // Base64 variant with its own 64-character alphabet; every decoded byte
  // is shifted down by 128 before it is appended.
  private static final char[] alphabet = {
    'r','s','t','O','P','v','w','S','T','7',
    'E','F','Z','y','z','0','1','N','A','2',
    'k','5','/','G','J','U','X','9','Y','a',
    'b','c','d','C','8','D','o','p','q','e',
    'f','g','K','L','h','6','i','j','l','m',
    'n','u','x','M','B','+','Q','R','V','W',
    '3','4','H','I'};

  private static final int[] decodeTable = new int[128];
  static {
    for( int i=0; i<alphabet.length; i++ )
    {
      decodeTable[alphabet[i]] = i;
    }
  }
  
  private int charCount = 0;
  private int pendingBits = 0;
  private ShiftedBase64InputStream( InputStream in )
  {
    super( in );
  }

    
  // returns null if reading the input fails
  public static StringBuilder decode( String s )
  {
    byte[] buf = null;
    StringBuilder sb = new StringBuilder();
    try
    {
      buf = s.getBytes("8859_1");
    }
    catch ( UnsupportedEncodingException e )
    {
    }
    ShiftedBase64InputStream sbis = new ShiftedBase64InputStream(new
      ByteArrayInputStream(buf));
    try
    {
      sbis.decodeTo( sb );
    }
    catch ( IOException e )
    {
      return null;
    }
    return sb;
  }
    
  private int decodeTo( StringBuilder sb ) throws IOException
  {
    int charValueAscii = 0;
    int decodedByte = 0;
    boolean keepLooping = true;
    while( keepLooping )
    {
      charValueAscii = in.read();
      if( charValueAscii == -1 || charValueAscii == '=') {keepLooping = false; break;}
      if( Character.isWhitespace( (char)charValueAscii ) ) {continue;}
      charCount++;
      int charValue = decodeTable[charValueAscii];
      decodedByte = 0;
      switch ( (charCount-1) % 4 )
      {
        default: break;
        case 0: // keep the low six bits
          pendingBits = charValue & 0x3f;
          break;
        case 1: // append these six bits to the pending ones
          decodedByte = pendingBits << 2;
          decodedByte += (charValue >> 4);
          decodedByte &= 0xff;
          pendingBits = charValue & 0xf; // leftover bits in low nybble
          sb.append( (char)(decodedByte-128));
          break;
        case 2: // append six more bits to nybble
          decodedByte = pendingBits << 4;
          decodedByte += (charValue >> 2);
          decodedByte &= 0xff;
          pendingBits = charValue & 0x3; // leftover low two bits
          sb.append( (char)( decodedByte - 128));
          break;
        case 3: // append the last 6 bits of this charValue
          decodedByte = pendingBits << 6;
          decodedByte += charValue;
          decodedByte &= 0xff;
          pendingBits = 0; // zero out all the pending bits
          sb.append( (char)( decodedByte - 128));
        break;
      } // end switch
    } // end for each byte in
    return -1;
  } // end of decodeTo

}
