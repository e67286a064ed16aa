package com.sonyericsson.j2;

import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Formats like String.format, with a null Locale so numbers are never localized.
     *
     * @param format the format string
     * @param args the arguments used in the format
     * @return the formatted string
     */
    public static String format(String format, Object... args) {
        return String.format((Locale) null, format, args);
    }
}
