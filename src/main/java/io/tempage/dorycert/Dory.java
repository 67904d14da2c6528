/*
 * Writes error messages to the Android log under one tag, turning null into "null".
 */
package io.tempage.dorycert;

import android.util.Log;

/**
 * The app's log.
 */
public class Dory {
    private static final String TAG = "Dory";

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
