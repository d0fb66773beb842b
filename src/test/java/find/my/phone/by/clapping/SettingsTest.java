/*
 * Exercises the settings screen: mode buttons that are first unlocked and then chosen, the clap
 * and power-save toggles, the first-visit overlay, and the skins. Skins need BuyAdsAndRewarded
 * stored as 1; otherwise a tap opens the store. With it stored, each skin is checked on the status
 * bar, the theme's checkTrue attribute, the fragment background, the info dialog's status bar and
 * the service notification's on/off icon. A skin's resources are looked up by name with
 * getIdentifier, by appending the skin number to a base name such as check_on.
 */
package find.my.phone.by.clapping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import find.my.phone.by.clapping.service.MyService;

/** Jobs 11 and 18: the settings screen and the skins. */
public class SettingsTest extends AppTestBase {

    /**
     * vip is optional: with no argument BuyAdsAndRewarded is stored as 0, and openSettings(1)
     * stores 1. The game tutorial is stored as -1 and RECORD_AUDIO is granted before launch; then
     * start and settings are clicked.
     */
    private void openSettings(int... vip) throws Exception {
        prefs().edit().putInt("tutorialGame", -1).putInt("BuyAdsAndRewarded", vip.length > 0 ? vip[0] : 0).commit();
        grant(Manifest.permission.RECORD_AUDIO);
        launch(true);
        click(R.id.buttonStart);
        click(R.id.buttonSettings);
        assertNotNull(fragment("settingsFragment"));
    }

    /**
     * Resource id the view's drawable was created from, used to tell check_on images from
     * check_off images.
     */
    private int checkDrawable(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Background colour of a fragment's root view; the cast fails if the background is not a plain
     * colour drawable.
     */
    private int background(String tag) {
        return ((ColorDrawable) fragment(tag).getView().getBackground()).getColor();
    }

    @Test
    public void modesAreChosenOrWonWithAVideo() throws Exception {
        openSettings();
        click(R.id.buttonVibro2);
        // The first click on a locked mode only stores isOpenVibration2 as 1; currentVibration
        // stays 0 until the second click.
        assertEquals(1, prefs().getInt("isOpenVibration2", 0));
        assertEquals(0, prefs().getInt("currentVibration", 0));
        click(R.id.buttonVibro2);
        assertEquals(2, prefs().getInt("currentVibration", 0));
        assertEquals(R.drawable.check_on0, checkDrawable(R.id.buttonVibro2));
        assertEquals(R.drawable.check_off0, checkDrawable(R.id.buttonVibro0));

        // Flash 1 follows the same two clicks: unlock, then choose.
        click(R.id.buttonFlash1);
        click(R.id.buttonFlash1);
        assertEquals(1, prefs().getInt("currentFlashlight", 0));
    }

    @Test
    public void togglesAndInfoButtons() throws Exception {
        openSettings();
        click(R.id.buttonModeClap);
        assertTrue(prefs().getBoolean("isDoubleClap", false));
        // Double clap sets DETECTOR_DELAY to 250, and turning it off puts it back to 500.
        assertEquals(250, MyService.DETECTOR_DELAY);
        click(R.id.buttonModeClap);
        assertEquals(500, MyService.DETECTOR_DELAY);
        click(R.id.buttonSaveEnergy);
        assertTrue(prefs().getBoolean("isPowerSafeMode", false));

        click(R.id.buttonInfoModeClap);
        // Runs the looper so the tutorial dialog transaction is done.
        Host.idle();
        assertEquals(TutorialFragment.TutorialMode.CLAP_TUTORIAL, StaticVar.mTutorialMode);
        assertNotNull(fragment("tutorialFragment"));
    }

    @Test
    public void theFirstVisitOverlayOpensTheSaleDialog() throws Exception {
        openSettings();
        assertEquals(View.VISIBLE, view(R.id.tutorial).getVisibility());
        click(R.id.tutorial);
        assertEquals(View.GONE, view(R.id.tutorial).getVisibility());
        // Tapping the overlay hides it, stores -1 in tutorialSettings and shows the sale panel.
        assertEquals(-1, prefs().getInt("tutorialSettings", 0));
        assertEquals(View.VISIBLE, view(R.id.dialogSale).getVisibility());
    }

    @Test
    public void skinsNeedPremiumElseTheStoreOpens() throws Exception {
        openSettings();
        click(R.id.imageItem2);
        assertNotNull(fragment("storeFragment"));
        // currentSkin stays 0 when the store opens instead.
        assertEquals(0, prefs().getInt("currentSkin", 0));
    }

    @Test
    public void eachSkinReThemesTheAppTheDialogsAndTheNotification() throws Exception {
        openSettings(1);
        int[] items = {R.id.imageItem0, R.id.imageItem1, R.id.imageItem2, R.id.imageItem3, R.id.imageItem4, R.id.imageItem5};
        int[] bars = {R.color.colorStatusBar0, R.color.colorStatusBar1, R.color.colorStatusBar2,
                R.color.colorStatusBar3, R.color.colorStatusBar4, R.color.colorStatusBar5};
        // Skins run from 5 down to 0, so every click is a change from another skin.
        for (int skin = 5; skin >= 0; skin--) {
            click(items[skin]);
            assertEquals(skin, prefs().getInt("currentSkin", -1));
            // Status bar colour per skin, for example skin 3 must give colorStatusBar3.
            assertEquals(activity.getResources().getColor(bars[skin]), activity.getWindow().getStatusBarColor());
            TypedValue checkOn = new TypedValue();
            // The theme's checkTrue must resolve to check_on plus the skin number, and the check
            // button already on screen must show that same image, so views are rethemed in place.
            activity.getTheme().resolveAttribute(R.attr.checkTrue, checkOn, true);
            assertEquals(activity.getResources().getIdentifier("check_on" + skin, "drawable", activity.getPackageName()),
                    checkOn.resourceId);
            assertEquals(checkOn.resourceId, checkDrawable(R.id.buttonVibro0));
            assertEquals(activity.getResources().getColor(activity.getResources().getIdentifier(
                    "colorBackground" + skin, "color", activity.getPackageName())), background("settingsFragment"));

            // Opens the info dialog with the "skin" key; its window must carry the same status bar
            // colour as the activity.
            activity.onInfoFragment("skin");
            Host.idle();
            DialogFragment info = (DialogFragment) fragment("infoFragment");
            assertEquals(activity.getResources().getColor(bars[skin]), info.getDialog().getWindow().getStatusBarColor());
            info.dismiss();
            Host.idle();

            // A newly created MyService posts its foreground notification; applying its
            // RemoteViews into a FrameLayout lets the on/off image be compared with btn_on plus
            // the skin number. The service is destroyed before the next skin.
            ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            ImageView onOff = notification.contentView.apply(app(), new FrameLayout(app())).findViewById(R.id.notificationButtonOffOn);
            assertEquals(activity.getResources().getIdentifier("btn_on" + skin, "drawable", activity.getPackageName()),
                    shadowOf(onOff.getDrawable()).getCreatedFromResId());
            service.destroy();
        }
        // Skin 4 is chosen last before going back, so the game screen under settings must show
        // colorBackground4 too.
        click(R.id.imageItem4);
        activity.onBackPressed();
        Host.idle();
        assertEquals(activity.getResources().getColor(R.color.colorBackground4), background("gameFragment"));
    }
}
