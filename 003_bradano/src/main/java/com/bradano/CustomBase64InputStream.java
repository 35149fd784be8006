package com.bradano;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Instances of this class decode Base 64 encoded input into binary form.
 */
public final class CustomBase64InputStream extends FilterInputStream {
    /**
     * Custom Base64 alphabet; the index of each character is its 6-bit value.
     */
    private static final char[] alphabet =
    { 
            'r', 's', 't', 'O', 'P', 'v', 'w', 'S',
            'T', '7', 'E', 'F', 'Z', 'y', 'z', '0',
            '1', 'N', 'A', '2', 'k', '5', '/', 'G',
            'J', 'U', 'X', '9', 'Y', 'a', 'b', 'c',
            'd', 'C', '8', 'D', 'o', 'p', 'q', 'e',
            'f', 'g', 'K', 'L', 'h', '6', 'i', 'j',
            'l', 'm', 'n', 'u', 'x',  'M', 'B', '+',
            'Q', 'R', 'V', 'W', '3', '4', 'H', 'I' 
    };
    
    /**
     * This map builds a reverse structure to the alphabet array. It can be used
     * quickly to convert a character into its equivalent bit pattern
     */
    private static final int[] decodeTable = new int[128];
    
    /**
     * The number of significant characters decoded thus far.
     */
    private int charCount = 0;
    
    /**
     * Bits left over from the previous character, combined with the next one.
     */
    private int pendingBits = 0;

    static {
        // Characters outside the alphabet keep table value 0, the same value as the first alphabet
        // entry, so they decode without error.
        for (int i = 0; i < 64; i++)
            decodeTable[alphabet[i]] = i;
    }
    
    /**
     * Constructor.
     * @param in An InputStream containing Base64 encoded data.
     */
    private CustomBase64InputStream(final InputStream in) {
        super(in);
    }

    /**
     * Decodes a String consisting of the Base64 encoding of some binary stream.
     * @param encoded The Base 64 encoded string.
     * @return The decoded data, or null if reading the data failed.
     */
    public static StringBuilder decode(final String encoded) {
        byte[] data = null;
        StringBuilder buffer = new StringBuilder();
        
        try {
            // ISO-8859-1 maps each char below 256 to exactly one byte, so each input character
            // becomes one stream byte.
            data = encoded.getBytes("8859_1");
        } catch (UnsupportedEncodingException uee) {}
        CustomBase64InputStream stream = new CustomBase64InputStream(new ByteArrayInputStream(data));
        try {
            stream.readInto(buffer);
            return buffer;
        } catch (IOException ioe) {}
        return null;
    }

    /**
     * Reads the stream up to its end or the first '=' padding character, skipping whitespace,
     * and appends each decoded byte, shifted down by 128, to the buffer as a char.
     * 
     * @param buffer The buffer into which data will be poured.
     * @return Always -1.
     * @throws IOException On stream access error.
     */
    private int readInto(final StringBuilder buffer) throws IOException {
        int charValue;

        // Input after the first '=' is never read.
        while ((charValue = in.read()) != -1 && charValue != '=') {
            if (Character.isWhitespace((char)charValue))
                continue;
            // Input characters must be below 128. Higher ones index past decodeTable and throw out
            // of decode.
            int value = decodeTable[charValue];
            // Only significant characters are counted, so whitespace does not shift the position
            // within a group of four.
            ++charCount;
            
            // Each group of four 6-bit values yields three bytes. For example, values 1,2,3,4 give
            // bytes 4, 32 and 196 before the shift.
            switch ((charCount - 1) % 4) {
            case 0:
                pendingBits = (value & 63);
                break;
            case 1: {
                int dataByte = ((pendingBits << 2) + (value >> 4)) & 255;
                pendingBits = (value & 15);
                // Byte 200 becomes char 72. Byte 4 becomes -124, which the cast wraps to char
                // 0xFF84.
                buffer.append((char)(dataByte - 128));
                break;
            }
            case 2: {
                int dataByte = ((pendingBits << 4) + (value >> 2)) & 255;
                pendingBits = (value & 3);
                buffer.append((char)(dataByte - 128));
                break;
            }
            case 3: {
                int dataByte = ((pendingBits << 6) + value) & 255;
                pendingBits = 0;
                buffer.append((char)(dataByte - 128));
                break;
            }
            }
        }

        return -1;
    }
}
