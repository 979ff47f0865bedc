/*
 * Resolves the manifest's launcher activity from the package's launch intent, checks that it is a
 * UnityPlayerActivity, and hands it and that intent to Robolectric, which runs one full cycle from
 * create through window focus to destroy.
 */
package com.test.android;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: Robolectric, as Android's host, launches the manifest's launcher activity
 * as Android does, then the user leaves it; the log goes to the console.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException when the launcher class is not a
        // UnityPlayerActivity, so the run stops before any lifecycle step.
        Class<? extends UnityPlayerActivity> activity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(UnityPlayerActivity.class);
        Robolectric.buildActivity(activity, launch)
                .create().start().resume().visible().windowFocusChanged(true)
                .pause().stop().destroy();
    }
}
