/*
 * Writes info-level log lines under one fixed tag.
 */
package com.velverel.plugin.helper;

import android.util.Log;

public class MoYuLog {
    private static final String TAG = "MoYuLog";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
