/*
 * Sends every message at info level under the one tag VideoAd, so a single logcat filter finds
 * them all.
 */
package util;

import android.util.Log;

/**
 * Writes the library's messages to Android's log under one tag.
 */
public class Logger {
    private static final String TAG = "VideoAd";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
