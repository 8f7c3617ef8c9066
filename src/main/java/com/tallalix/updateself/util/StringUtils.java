/*
 * String helpers that accept null: isEmpty, stripToEmpty and a replace that returns text unchanged
 * on null or empty arguments.
 */
package com.tallalix.updateself.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String stripToEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    public static String replace(String text, String search, String replacement) {
        if (isEmpty(text) || isEmpty(search) || replacement == null) {
            return text;
        }
        return text.replace(search, replacement);
    }
}
