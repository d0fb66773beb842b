/*
 * Drives the game screen's buttons and checks what each one stores in the default preferences,
 * sets in StaticVar and sends to MyService, plus the dialogs they open. A locked feature is
 * unlocked by its first click, which stores its "isOpen" key as 1, and a second click then toggles
 * it. Tests that need a feature already open store that key before calling openGame.
 */
package find.my.phone.by.clapping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import find.my.phone.by.clapping.service.MyService;

/** Job 7: the game screen. */
public class GameTest extends AppTestBase {

    @Test
    public void onOffStopsAndStartsTheServiceAndIsSaved() throws Exception {
        openGame(true);
        assertEquals(MyService.class.getName(), lastServiceStart().getComponent().getClassName());
        click(R.id.buttonOnOff);
        // Off is checked both as a stop of MyService and as isOn saved false; each getBoolean
        // default is the opposite of the expected value, so a missing key fails the check.
        assertEquals(MyService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("isOn", true));
        click(R.id.buttonOnOff);
        assertNotNull(lastServiceStart());
        assertTrue(prefs().getBoolean("isOn", false));
    }

    @Test
    public void lockedVibrationOffersARewardThenToggles() throws Exception {
        openGame(true);
        click(R.id.buttonVibro);
        // The first click on the locked button only unlocks it: isOpenVibro becomes 1 and
        // vibration stays off.
        assertEquals(1, prefs().getInt("isOpenVibro", 0));
        assertFalse(StaticVar.isVibrationOn);
        click(R.id.buttonVibro);
        assertTrue(StaticVar.isVibrationOn);
        assertTrue(prefs().getBoolean("isVibrationOn", false));
        // The toggle reaches the running service as a start with ACTION_UPDATE.
        assertEquals(MyService.ACTION_UPDATE, lastServiceStart().getAction());
    }

    @Test
    public void flashNeedsTheCameraPermission() throws Exception {
        // Flash is stored as open beforehand, so the click goes straight to the camera permission
        // request.
        prefs().edit().putInt("isOpenFlash", 1).commit();
        openGame(true);
        click(R.id.buttonFlashlight);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(StaticVar.isFlashlightOn);
        grant(Manifest.permission.CAMERA);
        // The permission result is delivered by hand with request code 431; the grant above lets
        // the activity's later permission check pass.
        activity.onRequestPermissionsResult(431, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(StaticVar.isFlashlightOn);
        click(R.id.buttonFlashlight);
        assertFalse(prefs().getBoolean("isFlashlightOn", true));
    }

    @Test
    public void musicSettingsAndHide() throws Exception {
        // With isOpendimmer stored as 1, the music button opens musicFragment at once.
        prefs().edit().putInt("isOpendimmer", 1).commit();
        openGame(true);
        click(R.id.buttonMusic);
        assertNotNull(fragment("musicFragment"));
        activity.onBackPressed();
        Host.idle();
        click(R.id.buttonSettings);
        assertNotNull(fragment("settingsFragment"));
        activity.onBackPressed();
        Host.idle();
        click(R.id.buttonHideApp);
        // Hide finishes the activity instead of going back one screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLetterButtonGivesOneLetterPerView() throws Exception {
        openGame(true);
        assertEquals(View.VISIBLE, view(R.id.textLetter).getVisibility());
        click(R.id.buttonLetter);
        DialogFragment info = (DialogFragment) fragment("infoFragment");
        String letter = ((TextView) info.getDialog().findViewById(R.id.textInfo)).getText().toString();
        assertTrue(letter, letter.length() > 0);
        info.dismiss();
        Host.idle();
        click(R.id.buttonLetter);
        // A second tap opens no dialog and shows the letter_no_have toast instead, so only one
        // letter is given.
        assertNull(fragment("infoFragment"));
        assertEquals(activity.getString(R.string.letter_no_have), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFirstTutorialEndsWithTheSaleOffer() throws Exception {
        openGame(false);
        // The tutorial can appear after a delay, so the result of the wait is ignored and a null
        // check follows.
        Host.waitFor(() -> fragment("tutorialFragment") != null);
        DialogFragment tutorial = (DialogFragment) fragment("tutorialFragment");
        assertNotNull(tutorial);
        click(tutorial.getDialog().findViewById(R.id.textViewSkip));
        // Skipping stores -1 in tutorialGame and opens the sale dialog.
        assertEquals(-1, prefs().getInt("tutorialGame", 0));
        assertNotNull(fragment("dialSalePremiumFragment"));

        // The info button opens the tutorial again even after it was skipped.
        click(R.id.buttonInfo);
        assertNotNull(fragment("tutorialFragment"));
    }
}
