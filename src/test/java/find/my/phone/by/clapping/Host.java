package find.my.phone.by.clapping;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Does what the phone does for the app: creates the manifest's content providers, starts the
 * launcher activity and the activity it hands over to, and runs the main looper.
 */
public final class Host {
    private Host() {
    }

    /** Resets the app's process-wide state, as a new process would have it. */
    public static void newProcess() throws Exception {
        MainActivity.countADS = 0;
        StaticVar.isSearchOn = true;
        StaticVar.muteDetectorWhenAdsShow = false;
        StaticVar.actionActivity = MainActivity.ActionActivity.NONE;
        StaticVar.typeSubscription = find.my.phone.by.clapping.billing.BillingConstants.TypeSubscription.PREMIUM_2019;
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    /** Starts the launcher activity and, once it hands over, the activity it started. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        Intent next = null;
        for (int i = 0; i < 40 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the launcher activity handed over to no activity", next);
        ActivityController<? extends Activity> main = start(next);
        idle();
        return main;
    }

    /** Starts an activity as the system does: one that finishes in onCreate is not resumed. */
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper and the clock while other threads work, until the condition holds or
     * 10 s pass.
     */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
