package find.my.phone.by.clapping;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the job tests share: the app started from its launcher, and a user's taps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    /** Drives the shown activity's lifecycle, as the system does on leaving or rotating. */
    protected ActivityController<? extends Activity> screen;

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** MainActivity's own preferences, where the app keeps its state. */
    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Starts the app from its launcher, with its ad server (the stand-in) reachable; with consent
     * given on an earlier start if accepted.
     */
    protected MainActivity launch(boolean accepted) throws Exception {
        AdServerStandIn.start();
        if (accepted) {
            prefs().edit().putBoolean("PrivacyPoliticsApplied", true).commit();
        }
        screen = Host.launch();
        activity = (MainActivity) screen.get();
        return activity;
    }

    protected void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        View v = view(id);
        if (v == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " shown");
        }
        click(v);
    }

    protected void click(View v) {
        v.performClick();
        Host.idle();
    }

    protected static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
        Host.idle();
    }

    protected Fragment fragment(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() ? f : null;
    }

    /** The window content of the dialog shown under tag. */
    protected View dialogView(String tag) {
        return ((DialogFragment) fragment(tag)).getDialog().getWindow().getDecorView();
    }

    /** Opens the game screen as a user does, with the microphone allowed. */
    protected void openGame(boolean tutorialSeen) throws Exception {
        if (tutorialSeen) {
            prefs().edit().putInt("tutorialGame", -1).commit();
        }
        grant(Manifest.permission.RECORD_AUDIO);
        launch(true);
        click(R.id.buttonStart);
        assertNotNull(fragment("gameFragment"));
    }

    /** The last service start the app asked for since the previous call, or null. */
    protected Intent lastServiceStart() {
        Intent intent = null;
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            intent = next;
        }
        return intent;
    }

    protected Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Lines the stand-ins and the app logged under a tag. */
    protected static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }
}
