package com.garbezo.cordova.plugin.exid;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Null-tolerant string helpers. The text "null", in any case, counts as empty everywhere
 * isNullOrEmpty is used.
 */
public class StringHelper {


    private static String TAG = "StringHelper";

    /**
     * Only exact String, Integer, Double and Float qualify. Long, Boolean and other boxed types
     * return false.
     */
    public static boolean isPrimitiveType(Object value) {
        if (value == null)
            return false;

        Class<? extends Object> classObj = value.getClass();
        return classObj.equals(String.class) || classObj.equals(Integer.class) || classObj.equals(Double.class) || classObj.equals(Float.class);
    }

    /**
     * Compares two strings. Null and Empty values are handled and are considered equal. Since upper and lower case are ignored.
     *
     * @param s1 Operands1.
     * @param s2 Operands2.
     * @return True if strings are equal and False if not.
     */
    public static boolean StringsAreEqualIgnoringCaseAndNull(String s1, String s2) {
        // Because "null" counts as empty, null, "" and "NULL" are all equal here.
        if (isNullOrEmpty(s1) && isNullOrEmpty(s2))
            return true;
        else if (!isNullOrEmpty(s1)) {
            return s1.equalsIgnoreCase(s2);
        } else if (!isNullOrEmpty(s2)) {
            return s2.equalsIgnoreCase(s1);
        } else
            return false;
    }

    /**
     * Split a string by a delimiter.
     */
    public static List<String> split(String value, String splitBy) {

        // Returns null, not an empty list, for null, empty or "null" input. splitBy is a regular
        // expression, so "." or "|" must be escaped. The returned list is fixed-size: add and
        // remove throw.
        if (StringHelper.isNullOrEmpty(value))
            return null;

        return Arrays.asList(value.split(splitBy));
    }

    /*
     *
     * Gets whether the string <code>str</code> is null, empty or the text "null".
     * @param str The string to test.
     * @return Returns true if the string is null or empty; otherwise, false.
     *
     * */
    public static boolean isNullOrEmpty(String str) {
        // "NULL" and "Null" also count as empty.
        if (str == null || str.length() == 0 || "null".equalsIgnoreCase(str))
            return true;
        return false;
    }

    /*
     * Gets whether the string <code>str</code> is null or empty or only has white space.
     * @param str The string to test.
     * @return Returns true if the string is null or empty or white space; otherwise, false.
     */
    public static boolean isNullOrWhitespace(String str) {
        // isWhitespace is reached only when isNullOrEmpty is false, so str is non-null there.
        return isNullOrEmpty(str) || isWhitespace(str);
    }

    /**
     * Throws NullPointerException on null and returns false for "". Example: " \t" returns true.
     */
    public static boolean isWhitespace(String str) {
        int nChars = str.length();
        if (nChars > 0) {
            for (int nIndex = 0; nIndex < nChars; nIndex++) {
                if (!Character.isWhitespace(str.charAt(nIndex)))
                    return false;
            }
            return true;
        }
        return false;
    }

    /*
     *
     * A case insensitive version of the standard String.contains method
     * @param sthis The text to search
     * @param sother The text to search for
     * @return true if the 'target' string contains the 'search' string, false otherwise.
     */
    public static boolean ContainsIgnoreCase(String sthis, String sother) {
        if (isNullOrEmpty(sthis) || isNullOrEmpty(sother))
            return false;

        // toLowerCase uses the default locale, so results can differ between device locales.
        return sthis.toLowerCase().contains(sother.toLowerCase());
    }

    /*
     *
     * Replaces the given string by its <b>new replacement string</b> instance over this instance.
     *
     * @param sthis Replacement string instance to be used for replacing operations over this instance.
     * @param oldstr The old value to be replaced.
     * @param newstr New replacement string instance.
     *
     * @return  New string which is obtained by replacing the string instance by an instance of replacement string for every occurrence of the oldstr.
     */
    public static String replace(String sthis, CharSequence oldstr, CharSequence newstr) {
        if (sthis == null)
            return sthis;

        return sthis.replace(oldstr, newstr);
    }

    /*
     * Replaces all instances of the space character (' ') with an empty string ("").
     * @param sthis The source string containing space characters.
     * @return The string from which all space characters have been removed.
     */
    public static String removeSpaces(String sthis) {
        // Removes only U+0020. Tabs and other whitespace are kept.
        return replace(sthis, " ", "");
    }

    /*
     *
     * Gets whether the list <code>list</code> is null or empty.
     * @param list The list to test.
     * @return Returns true if the list is null or empty; otherwise, false.
     *
     * */
    public static <T> boolean isNullOrEmpty(ArrayList<T> list) {
        return list == null || list.isEmpty();
    }

    /**
     * The decoder from newDecoder reports malformed input by throwing, which yields false. An
     * empty array is valid UTF-8.
     */
    public static boolean isValidUTF8(byte[] sequence) {
        boolean UTF8Flag = true;
        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
        ByteBuffer buffer = ByteBuffer.wrap(sequence);
        try {
            decoder.decode(buffer);
        } catch (CharacterCodingException ex) {
            UTF8Flag = false;
        }

        return UTF8Flag;
    }

    /*
     * Encodes a URL string.
     */
    public static String UTF8URLEncode(String encodeURL) {
        // Null, "" and "null" all encode to "". Spaces encode as "+".
        if (isNullOrEmpty(encodeURL))
            return "";

        try {
            return URLEncoder.encode(encodeURL, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            Log.e(TAG, "UnsupportedEncodingException", unsupportedEncodingException);
        }

        return "";
    }

    /*
     * Decodes a URL string.
     */
    public static String UTF8URLDecode(String decodeURL) {
        // Null, "" and "null" all decode to "". Malformed % escapes throw
        // IllegalArgumentException, which is not caught here.
        if (isNullOrEmpty(decodeURL))
            return "";

        try {
            return URLDecoder.decode(decodeURL, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            Log.e(TAG, "UnsupportedEncodingException", unsupportedEncodingException);
        }
        return "";
    }

    /*
    Compare 2 strings. Null and Empty values are handled and are considered equal. Trims white space and are not case sensitive.
    @param str1 The first string to test.
    @param str2 The second string to test.
    @return Returns true if the strings are equal otherwise false.
    */
    public static boolean isEqualsIgnoreCaseAndWhiteSpaceAndEncoding(String str1, String str2) {

        // Two empty values (including "null") are equal, and one empty value is unequal. Example:
        // " Foo" and "foo " both become "foo" and compare equal.
        if (isNullOrEmpty(str1) && isNullOrEmpty(str2))
            return true;
        else if (isNullOrEmpty(str1) || isNullOrEmpty(str2))
            return false;

        str1 = str1.trim().toLowerCase();
        str2 = str2.trim().toLowerCase();

        return UTF8URLEncode(str1).equals(UTF8URLEncode(str2));
    }

    public static boolean isRegExMatch(String pattern, String str) {
        if (isNullOrEmpty(pattern) || isNullOrEmpty(str))
            return false;

        // A case-insensitive literal match returns true before compiling, so "ABC" matches the
        // pattern "abc".
        if (pattern.equalsIgnoreCase(str))
            return true;

        // matches() must cover the whole string. Invalid pattern syntax yields false.
        try {
            return Pattern.compile(pattern).matcher(str).matches();
        } catch (Exception ex) {
        }

        return false;
    }
}
