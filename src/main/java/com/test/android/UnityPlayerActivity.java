/*
 * Hosts a Unity player view in an Android activity and forwards lifecycle, configuration, focus
 * and key events to it. Lifecycle callbacks also go to the Mobage SDK when it reports itself
 * initialized, and to an optional ad tracking library reached only by reflection. During onCreate,
 * atl_initialize looks for the TrackingReceiver class by name and picks one of two IAtlIntegration
 * adapters, depending on whether TrackingReceiver.onCreate(Activity) exists. The adapters resolve
 * their methods once, through findTrackingReceiverMethod, and call them through invokeMethod,
 * which logs reflection failures instead of throwing them.
 */
package com.test.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mobage.global.android.Mobage;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnityPlayerActivity extends Activity {
    private static final String ATL_TAG = "Unity ATL";

    /**
     * Common shape for both tracking adapters, so the activity's lifecycle methods can forward to
     * whichever one atl_initialize chose.
     */
    private interface IAtlIntegration {
        void onCreate();

        void onStart();

        void onRestart();

        void onResume();

        void onPause();

        void onStop();

        void onDestroy();
    }

    /**
     * Adapter used when TrackingReceiver has no onCreate(Activity). It runs its setup calls on
     * create and stopSession on destroy, and the other five callbacks do nothing.
     */
    private class ATLObsoleteIntegration implements IAtlIntegration {
        private Method mMethod_configure = null;
        private Method mMethod_sendTrackingOnLaunch = null;
        private Method mMethod_startSession = null;
        private Method mMethod_stopSession = null;

        /**
         * Each lookup fails independently and returns null, so any subset of the four calls may be
         * present. The null checks in the callbacks skip the missing ones. This relies on
         * mAtlClass_TrackingReceiver already being set, which atl_initialize ensures before
         * constructing this.
         */
        public ATLObsoleteIntegration() {
            Log.i(ATL_TAG, "Old-style integration");

            mMethod_configure = findTrackingReceiverMethod("configure", Context.class, boolean.class, boolean.class);
            mMethod_sendTrackingOnLaunch = findTrackingReceiverMethod("sendTrackingOnLaunch", Context.class, Intent.class);
            mMethod_startSession = findTrackingReceiverMethod("startSession", Context.class, Intent.class);
            mMethod_stopSession = findTrackingReceiverMethod("stopSession", Context.class);
        }

        public void onCreate() {
            // The calls run in this order: configure with this activity as Context and two false
            // flags, then sendTrackingOnLaunch and startSession, each with the intent that
            // launched the activity.
            if (mMethod_configure != null)
                invokeMethod(null, mMethod_configure, UnityPlayerActivity.this, false, false);

            if (mMethod_sendTrackingOnLaunch != null)
                invokeMethod(null, mMethod_sendTrackingOnLaunch, UnityPlayerActivity.this, getIntent());

            if (mMethod_startSession != null)
                invokeMethod(null, mMethod_startSession, UnityPlayerActivity.this, getIntent());
        }

        public void onStart() { }

        public void onRestart() { }

        public void onResume() { }

        public void onPause() { }

        public void onStop() { }

        public void onDestroy() {
            if (mMethod_stopSession != null)
                invokeMethod(null, mMethod_stopSession, UnityPlayerActivity.this);
        }
    }

    /**
     * Adapter used when TrackingReceiver exposes onCreate(Activity). Each lifecycle callback maps
     * one-to-one onto the TrackingReceiver method of the same name and passes this activity.
     */
    private class ATLLifecycleIntegration implements IAtlIntegration {
        private Method mMethod_onCreate = null;
        private Method mMethod_onStart = null;
        private Method mMethod_onRestart = null;
        private Method mMethod_onResume = null;
        private Method mMethod_onPause = null;
        private Method mMethod_onStop = null;
        private Method mMethod_onDestroy = null;

        /**
         * All seven lookups run here, and any that is missing stays null and is skipped when its
         * callback fires.
         */
        public ATLLifecycleIntegration() {
            Log.i(ATL_TAG, "Lifecycle integration");

            mMethod_onCreate = findTrackingReceiverMethod("onCreate", Activity.class);
            mMethod_onStart = findTrackingReceiverMethod("onStart", Activity.class);
            mMethod_onRestart = findTrackingReceiverMethod("onRestart", Activity.class);
            mMethod_onResume = findTrackingReceiverMethod("onResume", Activity.class);
            mMethod_onPause = findTrackingReceiverMethod("onPause", Activity.class);
            mMethod_onStop = findTrackingReceiverMethod("onStop", Activity.class);
            mMethod_onDestroy = findTrackingReceiverMethod("onDestroy", Activity.class);
        }

        public void onCreate() {
            if (mMethod_onCreate != null)
                invokeMethod(null, mMethod_onCreate, UnityPlayerActivity.this);
        }

        public void onStart() {
            if (mMethod_onStart != null)
                invokeMethod(null, mMethod_onStart, UnityPlayerActivity.this);
        }

        public void onRestart() {
            if (mMethod_onRestart != null)
                invokeMethod(null, mMethod_onRestart, UnityPlayerActivity.this);
        }

        public void onResume() {
            if (mMethod_onResume != null)
                invokeMethod(null, mMethod_onResume, UnityPlayerActivity.this);
        }

        public void onPause() {
            if (mMethod_onPause != null)
                invokeMethod(null, mMethod_onPause, UnityPlayerActivity.this);
        }

        public void onStop() {
            if (mMethod_onStop != null)
                invokeMethod(null, mMethod_onStop, UnityPlayerActivity.this);
        }

        public void onDestroy() {
            if (mMethod_onDestroy != null)
                invokeMethod(null, mMethod_onDestroy, UnityPlayerActivity.this);
        }
    }

    /**
     * Created in onCreate. The other callbacks dereference it without a null check, so they rely
     * on onCreate having run first.
     */
    private UnityPlayer mUnityPlayer;

    /**
     * Both stay null when the tracking class is not on the classpath. A null mAdTrackingLibrary
     * makes every tracking forward below a no-op.
     */
    private Class<?> mAtlClass_TrackingReceiver = null;
    private IAtlIntegration mAdTrackingLibrary = null;

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mUnityPlayer = new UnityPlayer(this);
        View playerView = mUnityPlayer.getView();

        // Android only accepts requestWindowFeature before content is added, so this must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fullscreen is the default when the player settings have no hide_status_bar entry.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The values are passed to init unchanged: gles_mode falls back to 1 when absent, and the
        // 8888 flag is always false.
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean trueColor8888 = false;

        mUnityPlayer.init(glesMode, trueColor8888);

        setContentView(playerView);
        // mAdTrackingLibrary is assigned only inside atl_initialize, so this call must come before
        // the tracking onCreate forward just below.
        atl_initialize();

        if (mAdTrackingLibrary != null)
            mAdTrackingLibrary.onCreate();

        // The player view takes focus so that key events reach it.
        playerView.requestFocus();
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        if (mAdTrackingLibrary != null)
            mAdTrackingLibrary.onDestroy();

        if (Mobage.isInitialized()) {
            Mobage.getInstance().onDestroy();
        }

        // The player is torn down last, after tracking and Mobage have been notified.
        mUnityPlayer.quit();
    }

    @Override protected void onPause() {
        super.onPause();

        if (mAdTrackingLibrary != null)
            mAdTrackingLibrary.onPause();

        if (Mobage.isInitialized()) {
            Mobage.getInstance().onPause();
        }

        mUnityPlayer.pause();

        // When the activity is finishing, the player is quit here in onPause instead of waiting
        // for onDestroy.
        if (isFinishing())
            mUnityPlayer.quit();
    }

    @Override protected void onResume() {
        super.onResume();

        if (mAdTrackingLibrary != null)
            mAdTrackingLibrary.onResume();

        if (Mobage.isInitialized()) {
            Mobage.getInstance().onResume();
        }

        mUnityPlayer.resume();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * The key handlers never call super, so the Activity's default key handling is bypassed. The
     * player's result becomes the consumed flag.
     */
    @Override public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return mUnityPlayer.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.onKeyUp(keyCode, event);
    }

    @Override protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Mobage gets the first chance at the result, and super runs only when Mobage reports that
        // it did not handle it.
        if (!Mobage.handleActivityResult(requestCode, responseCode, intent)) {
            super.onActivityResult(requestCode, responseCode, intent);
        }
    }

    /**
     * onStart, onRestart and onStop notify only tracking and Mobage, while the player is driven by
     * resume and pause.
     */
    @Override protected void onStart() {
        super.onStart();

        if (mAdTrackingLibrary != null)
            mAdTrackingLibrary.onStart();

        if (Mobage.isInitialized()) {
            Mobage.getInstance().onStart();
        }
    }

    @Override protected void onRestart() {
        super.onRestart();

        if (mAdTrackingLibrary != null)
            mAdTrackingLibrary.onRestart();

        if (Mobage.isInitialized()) {
            Mobage.getInstance().onRestart();
        }
    }

    @Override protected void onStop() {
        super.onStop();

        if (mAdTrackingLibrary != null)
            mAdTrackingLibrary.onStop();

        if (Mobage.isInitialized()) {
            Mobage.getInstance().onStop();
        }
    }

    /**
     * A ClassNotFoundException leaves the class field null and only the else branch logs it. When
     * the class exists but lacks onCreate(Activity), the probe logs a not-found error before the
     * code falls back to the old-style adapter.
     */
    protected void atl_initialize() {
        try {
            mAtlClass_TrackingReceiver = Class.forName("com.mobage.android.ads.TrackingReceiver");
        } catch (ClassNotFoundException e) { }

        if (mAtlClass_TrackingReceiver != null) {
            Method atlOnCreateMethod = findTrackingReceiverMethod("onCreate", Activity.class);

            if (atlOnCreateMethod == null) {
                // no onCreate(Activity): fall back to the old-style calls
                mAdTrackingLibrary = new ATLObsoleteIntegration();
            }
            else {
                // Activity-based lifecycle calls
                mAdTrackingLibrary = new ATLLifecycleIntegration();
            }
        }
        else {
            Log.i(ATL_TAG, "ATL not integrated.");
        }
    }

    /**
     * A null method does nothing. Methods are invoked with the given receiver, and callers pass
     * null, which reflection accepts only for static methods. The three checked reflection
     * exceptions are logged and swallowed, including exceptions thrown inside the target, which
     * arrive wrapped as InvocationTargetException. Unchecked exceptions still propagate.
     */
    protected void invokeMethod(Object object, Method method, Object ... parameters) {
        if (method != null) {
            try {
                Log.i(ATL_TAG, String.format("Invoking method %s.%s", method.getDeclaringClass().getSimpleName(), method.getName()));
                method.invoke(object, parameters);
            } catch (IllegalAccessException e) {
                Log.e(ATL_TAG, String.format("IllegalAccessException when invoking %s.%s", method.getDeclaringClass().getSimpleName(), method.getName()), e);
            } catch (IllegalArgumentException e) {
                Log.e(ATL_TAG, String.format("IllegalArgumentException when invoking %s.%s", method.getDeclaringClass().getSimpleName(), method.getName()), e);
            } catch (InvocationTargetException e) {
                Log.e(ATL_TAG, String.format("InvocationTargetException when invoking %s.%s", method.getDeclaringClass().getSimpleName(), method.getName()), e);
            }
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included, and the parameter types must
     * match exactly: boolean.class does not match a Boolean parameter. A missing or inaccessible
     * method is logged and yields null. The caller must set mAtlClass_TrackingReceiver first,
     * otherwise the NullPointerException is not caught here.
     */
    protected Method findTrackingReceiverMethod(String methodName, Class<?> ... parameterTypes) {
        Method methodFound = null;

        try {
            methodFound = mAtlClass_TrackingReceiver.getMethod(methodName, parameterTypes);
        } catch (SecurityException e) {
            Log.e(ATL_TAG, String.format("Obtaining TrackingReceiver.%s caused SecurityException!", methodName));
        } catch (NoSuchMethodException e) {
            Log.e(ATL_TAG, String.format("TrackingReceiver.%s method not found!", methodName));
        }

        return methodFound;
    }
}
