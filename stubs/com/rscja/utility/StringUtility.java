/*
 * Stand-in for the Chainway SDK's string helpers: only the members this project calls, written from
 * its callers. Multi-byte numbers are big-endian, the order the other Chainway stand-ins write.
 */
package com.rscja.utility;

public class StringUtility {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** Upper-case hex, two digits a byte, no separators. */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /** One char per hex pair, holding that byte's value (0 to 255). */
    public static char[] hexString2Chars(String hex) {
        char[] chars = new char[hex.length() / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return chars;
    }

    /** The low byte of each of the first len chars. */
    public static byte[] charsTobytes(char[] chars, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
