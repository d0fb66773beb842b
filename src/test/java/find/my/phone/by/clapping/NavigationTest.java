/*
 * Checks that the back button walks down the stack of screens to the start screen and then
 * finishes the activity. It also checks that recreating the activity, as a rotation does, leaves
 * exactly one screen in R.id.layout and one dialog in R.id.layoutDialog. The needed preferences
 * and permissions are set before launch.
 */
package find.my.phone.by.clapping;

import static org.junit.Assert.*;

import android.Manifest;
import android.support.v4.app.Fragment;

import org.junit.Test;

/** Job 17: back navigation. */
public class NavigationTest extends AppTestBase {

    /**
     * Presses back and runs the looper so the fragment pop is finished before the next check.
     */
    private void back() {
        activity.onBackPressed();
        Host.idle();
    }

    @Test
    public void backWalksUpTheScreens() throws Exception {
        prefs().edit().putInt("tutorialGame", -1).putInt("tutorialMusic", -1).putInt("isOpendimmer", 1)
                .putInt("OpenSound_8", 1).commit();
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        launch(true);
        click(R.id.buttonStart);
        click(R.id.buttonMusic);
        click(R.id.buttonMusic8);
        assertNotNull(fragment("userMusicFragment"));
        back();
        assertNotNull(fragment("musicFragment"));
        back();
        assertNotNull(fragment("gameFragment"));
        click(R.id.buttonSettings);
        back();
        assertNotNull(fragment("gameFragment"));
        back();
        assertNotNull(fragment("startFragment"));
        assertFalse(activity.isFinishing());
        // On the start screen, back finishes the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRotationKeepsTheScreenShownAndAddsNoMenu() throws Exception {
        prefs().edit().putInt("tutorialGame", -1).commit();
        grant(Manifest.permission.RECORD_AUDIO);
        launch(false);
        click(R.id.buttonStart);
        // recreate builds a new activity instance, so the field must be pointed at it before any
        // further checks.
        activity = (MainActivity) screen.recreate().get();
        Host.idle();
        int screens = 0, dialogs = 0;
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            // Fragments are counted by container id, so a screen or dialog added a second time on
            // restore would give a count of 2.
            screens += shown.getId() == R.id.layout ? 1 : 0;
            dialogs += shown.getId() == R.id.layoutDialog ? 1 : 0;
        }
        assertEquals(1, screens);
        assertNotNull(fragment("gameFragment"));
        assertEquals(1, dialogs);
        assertNotNull(fragment("privacy_fragment"));
    }
}
