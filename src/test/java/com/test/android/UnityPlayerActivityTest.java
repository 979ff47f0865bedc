/*
 * Drives UnityPlayerActivity through Robolectric lifecycles and checks its effects by reading the
 * lines that the stub UnityPlayer, Mobage and TrackingReceiver log under their own tags. The log
 * is shared static state, so its order stands for the order of calls, and launch clears it first
 * so that indices count from the new activity's creation. OldStyleActivity replaces the reflective
 * lookup of tracking methods with OldTrackingReceiver, whose static call list must also be cleared
 * before use.
 */
package com.test.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.mobage.global.android.Mobage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * Keeps only the message text of a tag's entries, in logging order, so that assertions can
     * compare plain string lists.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Clearing first matters because the index-based assertions assume entry 0 is this launch's
     * init line; setup runs create, start, postCreate, resume and visible.
     */
    private static ActivityController<UnityPlayerActivity> launch() {
        ShadowLog.clear();
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /**
     * Passes only when the FLAG_FULLSCREEN bit matches the expected setting, the player logged the
     * given init line, and the content frame holds exactly one child, which has focus.
     */
    private static void assertLaunched(Activity activity, boolean fullscreen, String init) {
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(fullscreen, (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(logs("UnityPlayer").contains(init));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0).isFocused());
    }

    @Test
    public void launchHidesTheStatusBarAndInitsThePlayerUnlessTheSettingsSayOtherwise() {
        // With no meta-data, the stub's getSettings returns an empty Bundle, and the expected
        // result is fullscreen with init mode 1 and false.
        assertLaunched(launch().get(), true, "init 1 false");

        Bundle metaData = new Bundle();
        metaData.putBoolean("hide_status_bar", false);
        metaData.putInt("gles_mode", 2);
        Context app = RuntimeEnvironment.getApplication();
        // Meta-data written into the shadow package info is what getApplicationInfo with
        // GET_META_DATA returns on the second launch, so hide_status_bar false should clear
        // fullscreen and gles_mode 2 should reach init.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        assertLaunched(launch().get(), false, "init 2 false");
    }

    @Test
    public void lifecycleRotationAndFocusReachThePlayer() {
        ActivityController<UnityPlayerActivity> controller = launch();
        UnityPlayerActivity activity = controller.get();
        controller.windowFocusChanged(true);
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(rotated);
        // This holds only if Robolectric handed the change to the running activity instead of
        // recreating it.
        assertSame(activity, controller.get());
        controller.pause().stop().destroy();
        // Entry 0 is the init line, so the expected order is resume, focus, then configuration;
        // pause and quit must be the last two entries, with nothing logged for stop or destroy.
        List<String> player = logs("UnityPlayer");
        assertEquals("resume", player.get(1));
        assertEquals("windowFocusChanged true", player.get(2));
        assertTrue(player.get(3).startsWith("configurationChanged"));
        assertTrue(player.get(3).contains("land"));
        assertEquals(List.of("pause", "quit"), player.subList(4, player.size()));

        // On a second launch, a finish before pause should make pause alone yield quit, at entries
        // 2 and 3 after init and resume.
        controller = launch();
        controller.get().finish();
        controller.pause();
        assertEquals(List.of("pause", "quit"), logs("UnityPlayer").subList(2, 4));
    }

    @Test
    public void keysReachThePlayerAndBackDoesNotFinish() {
        UnityPlayerActivity activity = launch().get();
        // Back must be consumed on both down and up and must not finish the activity; the multiple
        // event has key code 29 (KEYCODE_A) and repeat count 3, which is logged as "onKeyMultiple
        // 29 3".
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3)));
        assertFalse(activity.isFinishing());
        assertEquals(List.of("onKeyDown 4", "onKeyUp 4", "onKeyMultiple 29 3"), logs("UnityPlayer").subList(2, 5));
    }

    @Test
    public void mobageGetsTheLifecycleOnlyOnceInitialized() {
        ActivityController<UnityPlayerActivity> controller = launch();
        // A full pause-to-resume cycle before initialize must leave the Mobage log empty.
        controller.pause().stop().restart().resume();
        assertTrue(logs("Mobage").isEmpty());

        Mobage.initialize(controller.get());
        controller.pause().stop().restart().resume().pause().stop().destroy();
        // Entry 0 is initialize's own line, so entries 1 to 8 are the forwarded calls in order,
        // with onRestart followed by onStart.
        assertEquals(List.of("onPause", "onStop", "onRestart", "onStart", "onResume", "onPause", "onStop", "onDestroy"),
                logs("Mobage").subList(1, 9));
    }

    @Test
    public void everyActivityResultIsOfferedToMobageFirst() {
        UnityPlayerActivity activity = launch().get();
        Intent request = new Intent("pick");
        // The shadow records this request so that receiveResult can match it and deliver request
        // code 7 with RESULT_OK, which is -1.
        activity.startActivityForResult(request, 7);
        Intent data = new Intent("picked");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        assertTrue(logs("Mobage").contains("handleActivityResult 7 -1 " + data));
    }

    @Test
    public void theTrackingLibraryGetsEveryLifecycleEvent() {
        ActivityController<UnityPlayerActivity> controller = launch();
        controller.pause().stop().restart().resume().pause().stop().destroy();
        // Each stub line ends with the activity's toString. The expected list must equal the whole
        // tag log: three calls from setup, then the explicit cycle.
        String activity = " " + controller.get();
        assertEquals(List.of("onCreate", "onStart", "onResume", "onPause", "onStop", "onRestart", "onStart",
                        "onResume", "onPause", "onStop", "onDestroy").stream().map(call -> call + activity)
                        .collect(Collectors.toList()),
                logs("TrackingReceiver"));
    }

    /** An old-style tracking library; its startSession fails after it is called. */
    public static class OldTrackingReceiver {
        /**
         * Static, so it persists across tests; the test that reads it clears it first.
         */
        static final List<List<Object>> calls = new ArrayList<>();

        public static void configure(Context context, boolean a, boolean b) {
            calls.add(List.of("configure", context, a, b));
        }

        public static void sendTrackingOnLaunch(Context context, Intent intent) {
            calls.add(List.of("sendTrackingOnLaunch", context, intent));
        }

        /**
         * Recording before the throw lets the test check that a failing call is logged and that
         * later calls such as stopSession still happen.
         */
        public static void startSession(Context context, Intent intent) {
            calls.add(List.of("startSession", context, intent));
            throw new IllegalStateException("no session");
        }

        public static void stopSession(Context context) {
            calls.add(List.of("stopSession", context));
        }
    }

    public static class OldStyleActivity extends UnityPlayerActivity {
        /**
         * A null for onCreate hides the new-style entry point, and the test then expects the
         * old-style sequence; other names resolve against OldTrackingReceiver with exact parameter
         * types, and a name that is not found also gives null.
         */
        @Override protected Method findTrackingReceiverMethod(String methodName, Class<?>... parameterTypes) {
            if (methodName.equals("onCreate")) return null;
            try {
                return OldTrackingReceiver.class.getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
    }

    @Test
    public void oldStyleTrackingRunsOnCreateAndDestroyAndItsFailuresAreLogged() {
        // This test builds its own activity instead of calling launch, so it clears the shared log
        // and the call list itself.
        ShadowLog.clear();
        OldTrackingReceiver.calls.clear();
        ActivityController<OldStyleActivity> controller = Robolectric.buildActivity(OldStyleActivity.class).setup();
        Activity activity = controller.get();
        Intent intent = activity.getIntent();
        controller.pause().stop().destroy();
        // Expected: configure with both flags false, sendTrackingOnLaunch and startSession with
        // the launch intent, then stopSession on the way down, and no calls for pause or stop.
        assertEquals(List.of(List.of("configure", activity, false, false),
                List.of("sendTrackingOnLaunch", activity, intent), List.of("startSession", activity, intent),
                List.of("stopSession", activity)), OldTrackingReceiver.calls);
        // Reflection wraps the thrown exception in InvocationTargetException, and the log line
        // names the class by its simple name.
        assertTrue(logs("Unity ATL").contains("InvocationTargetException when invoking OldTrackingReceiver.startSession"));
        // The whole player log is compared, so the tracking failure must neither add nor drop a
        // player call.
        assertEquals(List.of("init 1 false", "resume", "pause", "quit"), logs("UnityPlayer"));
    }
}
