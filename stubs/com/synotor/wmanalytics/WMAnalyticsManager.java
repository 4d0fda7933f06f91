/*
 * Stand-in for the separate analytics module, which can't be had here: it records each event
 * in the Android log, one line with its category, action and label.
 */
package com.synotor.wmanalytics;

import android.util.Log;

public class WMAnalyticsManager {

    public static final String TAG = "WMAnalyticsManager";

    public static void sendEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
