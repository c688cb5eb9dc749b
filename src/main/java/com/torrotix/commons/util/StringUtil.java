package com.torrotix.commons.util;

public class StringUtil {

    /**
     * @return <code>true</code> if the string is null or has no characters
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * @return the trimmed string, or null if it is null or blank
     */
    public static String trimToNull(String str) {
        // Whitespace-only input trims to empty and becomes null. For example, "  a " gives "a" and
        // "   " gives null.
        String result = str == null ? null : str.trim();
        return isEmpty(result) ? null : result;
    }

    private StringUtil() {
    }
}
