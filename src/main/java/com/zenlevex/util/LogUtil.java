package com.zenlevex.util;

import android.util.Log;

/**
 * Logs under the ZENLEVEX tag only while DEBUG is true, which is fixed at true.
 */
public class LogUtil {

    private static final boolean DEBUG = true;
    private static final String TAG = "ZENLEVEX";

    public static void e(String msg) {
        if (DEBUG) {
            Log.e(TAG, msg);
        }
    }

}
