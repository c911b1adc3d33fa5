package unnamed;

import java.util.Hashtable;

/**
 * Byte and hex helpers of the reader library. Hex is upper case (TlvParser's coder) and read in
 * either case (RsaUtil's); numbers are unsigned and big-endian.
 */
public class ByteUtil {

    public static String bytesToHex(byte[] bytes) {
        return TlvParser.bytesToHexString(bytes);
    }

    public static String toHex(byte[] bytes) {
        return bytesToHex(bytes);
    }

    public static String toHexString(byte[] bytes) {
        return bytesToHex(bytes);
    }

    /** Two hex digits a byte; "" gives no bytes. */
    public static byte[] hexToBytes(String hex) {
        return "".equals(hex) ? new byte[0] : RsaUtil.hexToBytesUpper(hex);
    }

    /** The ASCII text that the hex digits encode. */
    public static String hexToText(String hex) {
        return new String(hexToBytes(hex));
    }

    /** The unsigned big-endian value of the bytes (a length of 1 to 4 bytes). */
    public static int bytesToInt(byte[] bytes) {
        return new TlvParser().getLengthValue(bytes, 0, bytes.length);
    }

    public static int toUnsignedInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static int toInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    /** The shortest big-endian form of a non-negative value: one byte below 256. */
    public static byte[] intToBytes(int value) {
        int size = 1;
        while (size < 4 && (value >>> (8 * size)) != 0) {
            size++;
        }
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (value >>> (8 * (size - 1 - i)));
        }
        return bytes;
    }

    public static byte[] intToHexBytes(int value) {
        return intToBytes(value);
    }

    /** A two-byte length field. */
    public static byte[] lengthToBytes(int length) {
        return new byte[]{(byte) (length >> 8), (byte) length};
    }

    public static byte[] toByteArray(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * The bytes that end a card reply: a length byte and the POS id, returned as hex under "posID"
     * (the encryption mode doesn't change this layout). No bytes give an empty table.
     */
    public static Hashtable<String, String> parseResponse(int encryMode, byte[] rest) {
        Hashtable<String, String> table = new Hashtable<>();
        if (rest.length > 0) {
            int length = Math.min(rest[0] & 0xFF, rest.length - 1);
            byte[] posId = new byte[length];
            System.arraycopy(rest, 1, posId, 0, length);
            table.put("posID", bytesToHex(posId));
        }
        return table;
    }
}
