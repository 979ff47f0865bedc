/*
 * Logs each call under one tag with its arguments, returns true from every key handler, and builds
 * one focusable view. getSettings reads the application meta-data and gives an empty Bundle when
 * there is none or the package lookup fails.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/**
 * Stand-in for the Unity engine's player: it draws nothing and runs no game. It gives a plain view
 * for the game's surface and the player settings from the manifest's meta-data, and logs each call
 * the activity hands it.
 */
public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    private final Activity mActivity;
    private final View mView;

    public UnityPlayer(Activity activity) {
        mActivity = activity;
        mView = new View(activity);
        mView.setFocusable(true);
        mView.setFocusableInTouchMode(true);
    }

    public View getView() {
        return mView;
    }

    public Bundle getSettings() {
        try {
            Bundle metaData = mActivity.getPackageManager()
                    .getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public void init(int glesMode, boolean trueColor8888) {
        Log.i(TAG, "init " + glesMode + " " + trueColor8888);
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void quit() {
        Log.i(TAG, "quit");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown " + keyCode);
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyUp " + keyCode);
        return true;
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        Log.i(TAG, "onKeyMultiple " + keyCode + " " + repeatCount);
        return true;
    }
}
