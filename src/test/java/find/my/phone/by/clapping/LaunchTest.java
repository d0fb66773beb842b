/*
 * Covers the splash screen and the privacy consent. The tests check when the interstitial is shown
 * before the menu, how a stored Premium flag skips all ads, and how the consent and review dialogs
 * store their answers in the default preferences. Ad activity is checked through log lines tagged
 * MobileAds, read back with log(...). The consent checkbox is driven by a touch release, not by a
 * click.
 */
package find.my.phone.by.clapping;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1-3: the splash, the first-start consent and its review. */
public class LaunchTest extends AppTestBase {

    @Test
    public void unpaidUserSeesAnInterstitialBeforeTheMenu() throws Exception {
        launch(false);
        assertTrue(log("MobileAds").contains("interstitial admob-interstitial-placeholder shown"));
        assertNotNull(fragment("startFragment"));
    }

    @Test
    public void anAdLoadedAfterTheCountdownIsNotShown() throws Exception {
        Host.newProcess();
        // The splash is only created, never resumed, and showForward is called before any ad can
        // load, so the forward happens with no loaded interstitial.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        assertFalse(splash.get().mInterstitialAd.isLoaded());
        splash.get().showForward();
        Host.idle();
        // The failure message prints the whole MobileAds log.
        assertFalse(log("MobileAds").toString(), log("MobileAds").contains("interstitial admob-interstitial-placeholder shown"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A second started activity would mean the forward ran twice.
        assertNull("one main screen only", nextStarted());
    }

    @Test
    public void paidUserGoesStraightToTheMenu() throws Exception {
        Host.newProcess();
        // Premium is stored as 1 before create, which makes the splash finish in onCreate and
        // start MainActivity without a single ad log line.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("Premium", 1).commit();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        assertTrue(splash.get().isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(log("MobileAds").isEmpty());
    }

    @Test
    public void consentIsGivenOnlyWithTheBoxTicked() throws Exception {
        launch(false);
        assertNotNull(fragment("privacy_fragment"));
        click(R.id.Accept);
        // Without the box ticked, Accept is disabled by the click and the consent dialog stays.
        assertFalse(view(R.id.Accept).isEnabled());
        assertNotNull(fragment("privacy_fragment"));

        click(R.id.PrivacyButton);
        assertEquals(View.VISIBLE, view(R.id.PrivacyView).getVisibility());

        // The checkbox reacts to a touch release, so an ACTION_UP touch ticks it.
        touch(view(R.id.CheckApplyPolicy), MotionEvent.ACTION_UP);
        assertTrue(((CheckBox) view(R.id.CheckApplyPolicy)).isChecked());
        click(R.id.Accept);
        assertNull(fragment("privacy_fragment"));
        assertTrue(prefs().getBoolean("PrivacyPoliticsApplied", false));
    }

    @Test
    public void untickingTheBoxDisablesAcceptAgain() throws Exception {
        launch(false);
        touch(view(R.id.CheckApplyPolicy), MotionEvent.ACTION_UP);
        // Two releases tick the box and then untick it.
        touch(view(R.id.CheckApplyPolicy), MotionEvent.ACTION_UP);
        assertFalse(((CheckBox) view(R.id.CheckApplyPolicy)).isChecked());
        assertFalse(view(R.id.Accept).isEnabled());
    }

    @Test
    public void reviewSavesNonPersonalisedAdsForEveryRequest() throws Exception {
        launch(true);
        click(R.id.buttonSettings);
        assertNotNull(fragment("privacy_fragment_look"));
        click(R.id.nonPersonal);
        assertFalse(prefs().getBoolean("Personal", true));
        click(R.id.Close0);
        assertNull(fragment("privacy_fragment_look"));

        // The activity is finished and the log cleared, then the app is launched again, so the
        // saved choice must be read back on the new start.
        activity.finish();
        ShadowLog.clear();
        launch(true);
        int loads = 0;
        // Every ad request logs a line containing " load "; each such line must end with npa=1,
        // and exactly four requests are expected on this path.
        for (String line : log("MobileAds")) {
            if (line.contains(" load ")) {
                loads++;
                assertTrue(line, line.endsWith("npa=1"));
            }
        }
        assertEquals(4, loads);
    }

    @Test
    public void reviewShowsThePolicyAndDeclineBringsTheConsentBack() throws Exception {
        launch(true);
        click(R.id.buttonSettings);
        click(R.id.Policy);
        assertEquals(View.VISIBLE, view(R.id.Page1).getVisibility());
        click(R.id.denied);
        assertEquals(View.VISIBLE, view(R.id.Page2).getVisibility());
        click(R.id.Decline);
        assertNull(fragment("privacy_fragment_look"));
        assertNotNull(fragment("privacy_fragment"));
        // Decline removes the consent key altogether rather than setting it false, so the check
        // uses contains.
        assertFalse(prefs().contains("PrivacyPoliticsApplied"));
    }
}
