/*
 * Converts between bytes and standard Base64 text, using the A-Z, a-z, 0-9, '+', '/' alphabet with
 * '=' padding. A static block fills two lookup tables that both directions read: ENCODE_TABLE maps
 * each 6-bit value to its character, and DECODE_TABLE maps each ASCII code to its value or to -1.
 * encode turns every 3 bytes into 4 characters and pads the last group. decode strips whitespace,
 * reverses the packing and returns null for malformed input instead of throwing.
 */
package unnamed;

public final class Base64
{

    private static final int ASCII_SIZE = 128;

    private static final int ALPHABET_SIZE = 64;

    private static final int BITS_PER_GROUP = 24;

    private static final int BYTE_BITS = 8;

    private static final int DOUBLE_BYTE_BITS = 16;

    private static final int CHARS_PER_GROUP = 4;

    private static final int SIGN_BIT_MASK = -128;

    private static final char PAD_CHAR = '=';

    /**
     * Indexed by character code below 128; an entry stays -1 unless its character is in the
     * alphabet, which isBase64Char relies on.
     */
    private static final byte[] DECODE_TABLE = new byte[ASCII_SIZE];
    private static final char[] ENCODE_TABLE = new char[ALPHABET_SIZE];

    static
    {
        for ( int i = 0; i < ASCII_SIZE; i++ )
        {
            DECODE_TABLE[i] = -1;
        }

        for ( int ch = 'A'; ch <= 'Z'; ch++ )
        {
            DECODE_TABLE[ch] = (byte)( ch - 'A' );
        }

        for ( int ch = 'a'; ch <= 'z'; ch++ )
        {
            DECODE_TABLE[ch] = (byte)( ch - 'a' + 26 );
        }

        for ( int ch = '0'; ch <= '9'; ch++ )
        {
            DECODE_TABLE[ch] = (byte)( ch - '0' + 52 );
        }

        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        for ( int i = 0; i <= 25; i++ )
        {
            ENCODE_TABLE[i] = (char)( 'A' + i );
        }

        for ( int i = 26, j = 0; i <= 51; i++, j++ )
        {
            ENCODE_TABLE[i] = (char)( 'a' + j );
        }

        for ( int i = 52, j = 0; i <= 61; i++, j++ )
        {
            ENCODE_TABLE[i] = (char)( '0' + j );
        }

        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    private static boolean isBase64Char( char c )
    {
        // The bound check comes first, so a character of 128 or above never indexes the 128-entry
        // table.
        return c < ASCII_SIZE && DECODE_TABLE[c] != -1;
    }

    public static String encode( byte[] binaryData )
    {
        if ( binaryData == null )
        {
            return null;
        }

        // Each 24-bit group of three bytes gives four characters, and trailingBits is 0, 8 or 16.
        // For 5 bytes there are 40 bits: one full group plus 16 trailing bits, so 2 groups and 8
        // characters ending in one '='.
        int totalBits = binaryData.length * BYTE_BITS;
        if ( totalBits == 0 )
        {
            return "";
        }

        int trailingBits = totalBits % BITS_PER_GROUP;
        int bytePos = totalBits / BITS_PER_GROUP;
        int base64Len = bytePos + ( trailingBits != 0 ? 1 : 0 );
        char[] output = new char[base64Len * CHARS_PER_GROUP];

        int position = 0;
        int encodedIndex = 0;
        for ( int k = 0; k < bytePos; k++ )
        {
            byte byte1 = binaryData[position++];
            byte byte2 = binaryData[position++];
            byte byte3 = binaryData[position++];

            // For 77, 97, 110 ("Man"): high6Bits is 19, low2Bits 1 with high4Bits 6 gives 22,
            // nibbleFromByte2 1 with high2Bits 1 gives 5, and the last six bits are 46, so the
            // output is "TWFu".
            byte low2Bits = (byte)( byte1 & 0x03 );
            // Java shifts bytes as signed values, so a byte with its top bit set would bring in
            // sign copies. The mask test detects that bit and the XOR clears the extended bits,
            // which keeps the index in 0..63: for 0xFF, >> 2 gives -1 and the XOR leaves 63.
            byte high6Bits = (byte)( byte1 & ~0x7F ) == 0 ? (byte)( byte1 >> 2 ) : (byte)( ( byte1 >> 2 ) ^ 0xC0 );
            byte nibbleFromByte2 = (byte)( byte2 & 0x0F );
            byte high4Bits = (byte)( byte2 & ~0x7F ) == 0 ? (byte)( byte2 >> 4 ) : (byte)( ( byte2 >> 4 ) ^ 0xF0 );
            byte high2Bits = (byte)( byte3 & ~0x7F ) == 0 ? (byte)( byte3 >> 6 ) : (byte)( ( byte3 >> 6 ) ^ 0xFC );

            output[encodedIndex++] = ENCODE_TABLE[high6Bits];
            output[encodedIndex++] = ENCODE_TABLE[low2Bits << 4 | high4Bits];
            output[encodedIndex++] = ENCODE_TABLE[nibbleFromByte2 << 2 | high2Bits];
            output[encodedIndex++] = ENCODE_TABLE[byte3 & 0x3F];
        }

        // One leftover byte gives two characters, the second holding its low two bits followed by
        // four zero bits, then two pads; 0xFF becomes "/w==".
        if ( trailingBits == BYTE_BITS )
        {
            byte b = binaryData[position];
            byte low = (byte)( b & 0x03 );
            byte high = (byte)( b & ~0x7F ) == 0 ? (byte)( b >> 2 ) : (byte)( ( b >> 2 ) ^ 0xC0 );
            output[encodedIndex++] = ENCODE_TABLE[high];
            output[encodedIndex++] = ENCODE_TABLE[low << 4];
            output[encodedIndex++] = PAD_CHAR;
            output[encodedIndex++] = PAD_CHAR;
        }
        else if ( trailingBits == DOUBLE_BYTE_BITS )
        {
            // Two leftover bytes fill three characters, the third holding b2's low nibble followed
            // by two zero bits.
            byte b1 = binaryData[position++];
            byte b2 = binaryData[position];
            byte low = (byte)( b2 & 0x0F );
            byte mid = (byte)( b1 & 0x03 );
            byte high1 = (byte)( b1 & ~0x7F ) == 0 ? (byte)( b1 >> 2 ) : (byte)( ( b1 >> 2 ) ^ 0xC0 );
            byte high2 = (byte)( b2 & ~0x7F ) == 0 ? (byte)( b2 >> 4 ) : (byte)( ( b2 >> 4 ) ^ 0xF0 );
            output[encodedIndex++] = ENCODE_TABLE[high1];
            output[encodedIndex++] = ENCODE_TABLE[high2 | mid << 4];
            output[encodedIndex++] = ENCODE_TABLE[low << 2];
            output[encodedIndex++] = PAD_CHAR;
        }

        return new String( output );
    }

    public static byte[] decode( String base64Str )
    {
        if ( base64Str == null )
        {
            return null;
        }

        char[] inputChars = base64Str.toCharArray();
        // Whitespace is removed in place, so only the first len characters of inputChars count
        // from here on.
        int len = stripWhitespace( inputChars );
        if ( len % CHARS_PER_GROUP != 0 )
        {
            return null;
        }

        int numberQuadruples = len / CHARS_PER_GROUP;
        if ( numberQuadruples == 0 )
        {
            return new byte[0];
        }

        byte[] decodedData = new byte[numberQuadruples * 3];
        byte d1;
        byte d2;
        byte d3;
        byte d4;

        int i = 0;
        int p = 0;
        int j = 0;
        // Every group but the last is decoded here, where '=' is not allowed, so any non-alphabet
        // character makes the whole result null.
        for ( ; i < numberQuadruples - 1; i++ )
        {
            char ch0 = inputChars[p++];
            char ch1 = inputChars[p++];
            char ch2 = inputChars[p++];
            char ch3 = inputChars[p++];
            if ( !isBase64Char( ch0 ) || !isBase64Char( ch1 ) || !isBase64Char( ch2 ) || !isBase64Char( ch3 ) )
            {
                return null;
            }
            d1 = DECODE_TABLE[ch0];
            d2 = DECODE_TABLE[ch1];
            d3 = DECODE_TABLE[ch2];
            d4 = DECODE_TABLE[ch3];
            // The four 6-bit values are repacked as 6+2, 4+4 and 2+6 bits, and the cast drops
            // anything shifted above the low eight bits.
            decodedData[j++] = (byte)( d1 << 2 | d2 >> 4 );
            decodedData[j++] = (byte)( ( d2 & 0x0F ) << 4 | ( d3 >> 2 & 0x0F ) );
            decodedData[j++] = (byte)( d3 << 6 | d4 );
        }

        // Only the last group may end in "=" or "=="; at this point i is numberQuadruples - 1 and
        // j is i * 3.
        char char0 = inputChars[p++];
        char char1 = inputChars[p++];
        if ( !isBase64Char( char0 ) || !isBase64Char( char1 ) )
        {
            return null;
        }

        d1 = DECODE_TABLE[char0];
        d2 = DECODE_TABLE[char1];

        char char2 = inputChars[p++];
        char char3 = inputChars[p++];

        if ( !isBase64Char( char2 ) || !isBase64Char( char3 ) )
        {
            // With "==" only one byte is encoded, so the low four bits of the second value must be
            // zero or the text is rejected.
            if ( isPadChar( char2 ) && isPadChar( char3 ) )
            {
                if ( ( d2 & 0x0F ) != 0 )
                {
                    return null;
                }
                byte[] tmp = new byte[i * 3 + 1];
                System.arraycopy( decodedData, 0, tmp, 0, i * 3 );
                tmp[j] = (byte)( d1 << 2 | d2 >> 4 );
                return tmp;
            }
            else if ( !isPadChar( char2 ) && isPadChar( char3 ) )
            {
                // With one '=', two bytes are encoded and the third value's low two bits must be
                // zero; "TWE=" gives 19, 22 and 4, hence bytes 77 and 97.
                d3 = DECODE_TABLE[char2];
                if ( ( d3 & 0x03 ) != 0 )
                {
                    return null;
                }
                byte[] tmp = new byte[i * 3 + 2];
                System.arraycopy( decodedData, 0, tmp, 0, i * 3 );
                tmp[j] = (byte)( d1 << 2 | d2 >> 4 );
                tmp[j + 1] = (byte)( d3 >> 2 & 0x0F | ( d2 & 0x0F ) << 4 );
                return tmp;
            }
            else
            {
                return null;
            }
        }
        else
        {
            d3 = DECODE_TABLE[char2];
            d4 = DECODE_TABLE[char3];
            decodedData[j++] = (byte)( d1 << 2 | d2 >> 4 );
            decodedData[j++] = (byte)( ( d2 & 0x0F ) << 4 | ( d3 >> 2 & 0x0F ) );
            decodedData[j] = (byte)( d4 | d3 << 6 );
        }
        return decodedData;
    }

    /**
     * Shifts each kept character down over the removed ones and returns how many were kept.
     */
    private static int stripWhitespace( char[] data )
    {
        if ( data == null )
        {
            return 0;
        }

        int bytes = data.length;
        int index = 0;
        int length = 0;
        while ( index < bytes )
        {
            if ( !isWhitespace( data[index] ) )
            {
                data[length++] = data[index];
            }
            index++;
        }
        return length;
    }

    private static boolean isWhitespace( char octet )
    {
        return octet == 0x20 || octet == 0xD || octet == 0xA || octet == 0x9;
    }

    private static boolean isPadChar( char octect )
    {
        return octect == PAD_CHAR;
    }
}
