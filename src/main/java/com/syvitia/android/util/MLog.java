/*
 * Logs under one fixed tag; String.valueOf makes a null message print as the text null.
 */
package com.syvitia.android.util;

import android.util.Log;

public class MLog {
    private static final String TAG = "WeGamersSDK";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
