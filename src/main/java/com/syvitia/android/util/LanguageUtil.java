/*
 * Reads the default locale's language on each call, so locale changes show at once.
 */
package com.syvitia.android.util;

import java.util.Locale;

public class LanguageUtil {
    /**
     * The language that the SDK shows: the device's, as an ISO 639 code.
     */
    public static String getShowLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
