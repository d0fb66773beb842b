/*
 * Drives the start menu under Robolectric. Each test launches the activity with launch(true),
 * clicks a menu button and then checks one of four results: the permission request, a snackbar,
 * the intent that was started, or a fragment found by its tag. The shadow activity only records
 * permission requests, so the tests call onRequestPermissionsResult themselves to feed in the
 * user's answer.
 */
package find.my.phone.by.clapping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;

/** Job 4: the start menu. */
public class StartMenuTest extends AppTestBase {

    /**
     * Runs pending work first so that a snackbar just shown is in the view tree. Gives null,
     * instead of throwing, when no snackbar text view exists.
     */
    private String snackbarText() {
        Host.idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void startAsksForTheMicrophoneAndOpensTheGame() throws Exception {
        launch(true);
        click(R.id.buttonStart);
        // getLastRequestedPermission would be null, and this line would throw, if clicking Start
        // had asked for no permission at all.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // grant only marks the permission as held in the shadow. The result callback is then
        // invoked by hand with request code 429, and Host.idle lets the game fragment be
        // committed.
        grant(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(429, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle();
        assertNotNull(fragment("gameFragment"));
    }

    @Test
    public void aDenialLeadsToTheRationaleOrTheSettings() throws Exception {
        launch(true);
        click(R.id.buttonStart);
        activity.onRequestPermissionsResult(429, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial must leave the ShowAcceptMic preference set to true.
        assertTrue(prefs().getBoolean("ShowAcceptMic", false));

        // With the rationale flag on, the next Start click must show the permission_mic snackbar.
        // With the flag off, the click must show permission_mic_last, whose action opens the app's
        // details page in system settings.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        click(R.id.buttonStart);
        assertEquals(activity.getString(R.string.permission_mic), snackbarText());

        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        click(R.id.buttonStart);
        assertEquals(activity.getString(R.string.permission_mic_last), snackbarText());
        click(activity.findViewById(android.support.design.R.id.snackbar_action));
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
        // The permission was denied throughout, so the game fragment must never have been added.
        assertNull(fragment("gameFragment"));
    }

    @Test
    public void moreGamesRateAndStore() throws Exception {
        launch(true);
        click(R.id.buttonGames);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.GoogleConsoleLink), store.getDataString());

        click(R.id.buttonRate);
        assertNotNull(fragment("dialRatingFragment"));

        // commitNow removes the rating dialog synchronously, before the Store button is clicked.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment("dialRatingFragment")).commitNow();
        click(R.id.buttonStore);
        assertNotNull(fragment("storeFragment"));
    }
}
