/*
 * Lenient int parsing: " 42 " gives 42, while null, "4.5" or 2147483648 give 0.
 */
package com.syvitia.android.util;

public class TypeUtil {
    /**
     * The value as an int, 0 when it is not a number.
     */
    public static int parseInt(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
