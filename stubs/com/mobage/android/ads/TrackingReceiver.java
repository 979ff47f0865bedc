/*
 * Logs each lifecycle call with its activity under one tag, which the tests read back, and does
 * nothing else.
 */
package com.mobage.android.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the current ad-tracking library, an ad service that is not rebuilt here: each
 * lifecycle call is logged with its activity and nothing is tracked.
 */
public class TrackingReceiver {
    private static final String TAG = "TrackingReceiver";

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate " + activity);
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "onStart " + activity);
    }

    public static void onRestart(Activity activity) {
        Log.i(TAG, "onRestart " + activity);
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume " + activity);
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause " + activity);
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop " + activity);
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy " + activity);
    }
}
