/*
 * Reads and writes typed values in one private preferences file, looked up on each call. Android
 * returns the same cached instance for a given name within a process.
 */
package com.syvitia.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one preferences file. Each set returns whether it was saved.
 */
public class SharedPreferencesUtils {
    private static final String NAME = "wegamers_sdk";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getStringPreference(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static int getIntPreference(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    /**
     * commit writes synchronously and returns false on failure, unlike apply. A key keeps the type
     * it was last written with, and reading it with the other getter throws ClassCastException.
     */
    public static boolean setEntryPreference(Context context, String key, String value) {
        return get(context).edit().putString(key, value).commit();
    }

    public static boolean setEntryPreference(Context context, String key, int value) {
        return get(context).edit().putInt(key, value).commit();
    }

    public static boolean remove(Context context, String key) {
        return get(context).edit().remove(key).commit();
    }
}
