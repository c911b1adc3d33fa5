/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.miura.emv.tlv;

/** EMV/ISO helpers. */
public class ISOUtil {
    /** The bytes as upper-case hex, two digits a byte. */
    public static String hexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
