package com.newland.mtype.util;

/** Stand-in for the Newland ME SDK's ISO 8583 helpers (a vendor jar no registry serves): the two BitmapPrinter calls. */
public final class ISOUtils {

    private ISOUtils() {
    }

    /** Packs decimal digits two to a byte; an odd count is padded with 0 on the right (leftAlign) or the left. */
    public static byte[] str2bcd(String digits, boolean leftAlign) {
        if (digits.length() % 2 != 0) {
            digits = leftAlign ? digits + "0" : "0" + digits;
        }
        byte[] bcd = new byte[digits.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            bcd[i] = (byte) (Character.digit(digits.charAt(2 * i), 10) << 4 | Character.digit(digits.charAt(2 * i + 1), 10));
        }
        return bcd;
    }

    public static String padleft(String s, int length, char pad) {
        StringBuilder padded = new StringBuilder();
        for (int i = s.length(); i < length; i++) {
            padded.append(pad);
        }
        return padded.append(s).toString();
    }
}
