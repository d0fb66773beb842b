/*
 * Checks ad behaviour on the game screen through the lines the ad code logs under the MobileAds
 * tag and through the preference flags a finished video sets. Every test enters the game through
 * openGame, which clears the log just before the start tap, so counts from shown cover only what
 * happens from entering the game on.
 */
package find.my.phone.by.clapping;

import static org.junit.Assert.*;

import android.Manifest;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 13 and 14: rewarded videos, the interstitial gate and the banner. */
public class AdsTest extends AppTestBase {

    /**
     * Marks the tutorial as seen and sets each named key to 1 before launch, so those unlocks or
     * purchases are already in place when the activity reads its preferences.
     */
    private void openGame(String... keys) throws Exception {
        prefs().edit().putInt("tutorialGame", -1).commit();
        for (String key : keys) {
            prefs().edit().putInt(key, 1).commit();
        }
        grant(Manifest.permission.RECORD_AUDIO);
        launch(true);
        ShadowLog.clear();
        click(R.id.buttonStart);
    }

    /**
     * Counts the lines that begin with kind and end with "shown". For example, "interstitial"
     * matches every interstitial shown, whichever network showed it.
     */
    private int shown(String kind) {
        int n = 0;
        for (String line : log("MobileAds")) {
            if (line.startsWith(kind) && line.endsWith("shown")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aFinishedVideoUnlocksAdMobFirstThenUnityThenAToast() throws Exception {
        openGame();
        // The first unlock is paid by one network's video and the second by the other network
        // while the first reloads. The third request finds no video ready, so it shows a toast and
        // asks for a reload.
        view(R.id.buttonMusic).performClick();
        assertEquals(1, prefs().getInt("isOpendimmer", 0));
        view(R.id.buttonVibro).performClick();
        assertEquals("Unity serves while AdMob reloads", 1, prefs().getInt("isOpenVibro", 0));
        StaticVar.currentReward = MainActivity.TypeReward.CHANGE_MUSIC;
        StaticVar.indexForAdv = 3;
        activity.onDialogAdvFragment(ButtonsControl.TypeButtons.SIMPLE_ADV);
        assertEquals(activity.getString(R.string.adv_no_loaded), ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getInt("OpenSound_3", 0));
        List<String> loads = log("MobileAds");
        assertTrue(loads.get(loads.size() - 1).startsWith("rewarded admob-rewarded-placeholder load"));
        // Lets the queued reload finish, so the repeated request now plays a video and unlocks
        // track 3.
        Host.idle();
        activity.onDialogAdvFragment(ButtonsControl.TypeButtons.SIMPLE_ADV);
        assertEquals(1, prefs().getInt("OpenSound_3", 0));
    }

    @Test
    public void theOfferDialogShowsItsTextAndYesPlaysTheVideo() throws Exception {
        openGame();
        StaticVar.currentReward = MainActivity.TypeReward.OPEN_FLASH;
        // START opens the offer dialog with the given text instead of playing at once; its Yes
        // button then plays the video for currentReward.
        activity.onDialogAdvFragment(ButtonsControl.TypeButtons.START, "Watch to unlock the flash");
        Host.idle();
        DialogFragment offer = (DialogFragment) fragment("dialAdvFragment");
        assertEquals("Watch to unlock the flash",
                ((TextView) offer.getDialog().findViewById(R.id.textInfo)).getText().toString());
        click(offer.getDialog().findViewById(R.id.buttonYes));
        assertNull(fragment("dialAdvFragment"));
        assertEquals(1, prefs().getInt("isOpenFlash", 0));
    }

    @Test
    public void everyOtherScreenChangeWaitsForAnInterstitial() throws Exception {
        openGame("isOpendimmer");
        // With isOpendimmer set, the music button opens its screen directly. Entering the game,
        // the first screen change, showed no interstitial; the second change waits for one, and
        // going back, the third, shows none.
        assertEquals("the first change goes straight on", 0, shown("interstitial admob"));
        click(R.id.buttonMusic);
        assertEquals(1, shown("interstitial admob"));
        assertNotNull(fragment("musicFragment"));
        activity.onBackPressed();
        Host.idle();
        assertEquals(1, shown("interstitial admob"));
        assertNotNull(fragment("gameFragment"));
        assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
    }

    @Test
    public void anAdsFreeUserSeesNoInterstitialAndNoBanner() throws Exception {
        // BuyAds alone makes the user ads-free here: two screen changes show no interstitial, and
        // the banner is gone.
        openGame("isOpendimmer", "BuyAds");
        click(R.id.buttonMusic);
        activity.onBackPressed();
        Host.idle();
        click(R.id.buttonMusic);
        assertEquals(0, shown("interstitial"));
        assertNotNull(fragment("musicFragment"));
        assertEquals(View.GONE, view(R.id.adView).getVisibility());
    }
}
