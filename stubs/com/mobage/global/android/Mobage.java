/*
 * Keeps one static instance, set by initialize and reported by isInitialized and getInstance;
 * every other call only logs, and handleActivityResult always returns false.
 */
package com.mobage.global.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Mobage platform SDK, a sign-in and social service that is not rebuilt here. It
 * is initialized once the game signs in through initialize, logs the lifecycle events handed to it
 * and opens no screens of its own.
 */
public class Mobage {
    private static final String TAG = "Mobage";

    private static Mobage sInstance = null;

    /** The sign-in the game's own scripts make; nothing in this project calls it. */
    public static void initialize(Activity activity) {
        Log.i(TAG, "initialize " + activity);
        sInstance = new Mobage();
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    public static Mobage getInstance() {
        return sInstance;
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "handleActivityResult " + requestCode + " " + resultCode + " " + data);
        return false;
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onRestart() {
        Log.i(TAG, "onRestart");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }
}
