package com.bradano;

/*
 This class converts the text of a StringBuilder to a variation of BASE64 that uses its own
 character alphabet. Each character is treated as a single signed byte and shifted by 128
 before encoding.
*/ 

public final class Base64Encoder {

    /*
    The 64-character alphabet; its order differs from standard BASE64 and it is case sensitive.
    */
    private static final char[] alphabet=new char[]{
            'r','s','t','O','P','v','w','S','T','7','E','F','Z','y','z','0', //00..15
            '1','N','A','2','k','5','/','G','J','U','X','9','Y','a','b','c', //16..31
            'd','C','8','D','o','p','q','e','f','g','K','L','h','6','i','j', //32..47
            'l','m','n','u','x','M','B','+','Q','R','V','W','3','4','H','I', //48..63
    };

    /**
     * phase counts the input bytes encoded so far, and phase%3 is the position inside the current
     * 3-byte group. carry holds the low bits of the last byte that are not yet written.
     */
    private int phase=0;
    private int carry=0;

    /**
     * This private method writes the remaining carry bits followed by '=' padding.
     * @param builder
     */
    private void flush(StringBuilder builder){

        int index;

        switch(phase%3){
            case 0: break;

            case 1: 
                // One byte is pending with its low 2 bits in carry; shifting left by 4 puts them
                // at the top of a 6-bit index (carry 3 gives index 48). Two '=' then fill the
                // group to four chars.
                index = ( carry<<4 ) & 0x3f;
                builder.append( alphabet[ index ] );
                builder.append('=');
                builder.append('=');
                break;

            case 2:
                // Two bytes are pending with 4 low bits in carry, shifted left by 2 (carry 0x0F
                // gives index 60). One '=' fills the group.
                index = ( carry<<2 ) & 0x3f;
                builder.append( alphabet[ index ] );
                builder.append('=');
                break;
        }
    }

    /**
     * This static method generates a Base64-encoded string from the text of a StringBuilder.
     * @param builder The input builder containing the string to be converted
     * @return The Base64-encoded string
     */
    public static StringBuilder encode(final StringBuilder builder){
        final StringBuilder result=new StringBuilder();
        final int maxLen=builder.length();
        final Base64Encoder b64=new Base64Encoder();

        try{

            for(int i=0; i<maxLen; i++){
                // The cast keeps only the low 8 bits of each char, so the high byte of chars above
                // 0xFF is lost.
                b64.encodeByte( (byte) builder.charAt(i),result);
            }
        }catch(final Exception ex){
            LogUtil.logError(ex);
        }
        // Flush runs even after a logged exception, so a partial result is still padded.
        b64.flush( result );
        return result;
    }

    /**
     * This static method generates a Base64-encoded string.
     * @param str The input string to be converted
     * @return The Base64-encoded string
     */
    public static StringBuilder encode(final String str){
        final StringBuilder result=new StringBuilder();
        final int maxLen=str.length();
        final Base64Encoder b64=new Base64Encoder();

        try{

            for(int i=0; i<maxLen; i++){
                b64.encodeByte( (byte) str.charAt(i),result);
            }
        }catch(final Exception ex){
            LogUtil.logError(ex);
        }
        b64.flush( result );
        return result;
    }

    /**
     * This method encodes a single byte and appends the resulting chars to the result.
     * @param v The value to be encoded
     * @param result The builder receiving the encoded chars
     */
    private void encodeByte(int v, StringBuilder result){

        /*
        Convert the input to unsigned
        */
        v+=128;

        // After the shift v lies in 0..255, so v>>2 is at most 63 and always indexes the alphabet.
        // For example, 'A' (65) becomes 193.
        switch(phase%3){
            case 0:
    
                carry=v&3;
                result.append( alphabet[v>>2] );
                break;

            case 1:
                // The 2 carried bits join the top 4 bits of v; the low 4 bits of v are kept for
                // the next char.
                int b=((carry<<4)+(v>>4))&0x3f;
                carry=v&0x0F;
                result.append( alphabet[b] );
                break;

            case 2:
                // The 4 carried bits plus the top 2 bits of v form the third char and the low 6
                // bits form the fourth, so 3 bytes give 4 chars.
                int a=( (carry<<2) +(v>>6) )&0x3f;
                b=v&0x3f;
                result.append( alphabet[a] );
                result.append( alphabet[b] );
                carry=0;
                break;

            default:
                break;
        }

        /*
        Every 60 input bytes a line feed is appended to the result.
        */
        phase++;
        // 60 input bytes make 80 output chars. Because 60 is a multiple of 3, line feeds always
        // fall between whole groups.
        if( (phase%60)==0 )
            result.append('\n');
    }

}
