/*
 * Opens the tutorial dialog in a chosen mode by setting StaticVar.mTutorialMode and then calling
 * the activity's onTutorialFragment. The tests then move through it with clicks on Prev, Next,
 * Skip and the root view. The page label, in the form n/total, and the visible part view show
 * where the dialog stands. Some tests also check the preference that records a tutorial as seen,
 * where -1 means seen.
 */
package find.my.phone.by.clapping;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** Job 12: the tutorials. */
public class TutorialTest extends AppTestBase {
    /**
     * Root of the current tutorial dialog's view. It is reassigned each time a new dialog opens,
     * so lookups always hit the open one.
     */
    private View tutorial;

    private void show(TutorialFragment.TutorialMode mode) throws Exception {
        // Written before launch. The mode is set after launch but before onTutorialFragment opens
        // the dialog.
        prefs().edit().putInt("tutorialGame", -1).commit();
        launch(true);
        StaticVar.mTutorialMode = mode;
        activity.onTutorialFragment(ButtonsControl.TypeButtons.START);
        Host.idle();
        tutorial = dialogView("tutorialFragment");
    }

    private String page() {
        return ((TextView) tutorial.findViewById(R.id.textViewPage)).getText().toString();
    }

    @Test
    public void theGameTutorialPagesForwardAndBack() throws Exception {
        // Both this preference and StaticVar.tutorialGame are set to 0, which marks the game
        // tutorial as unseen.
        prefs().edit().putInt("tutorialGame", 0).commit();
        show(TutorialFragment.TutorialMode.GAME_TUTORIAL);
        StaticVar.tutorialGame = 0;
        assertEquals("1/4", page());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.part0).getVisibility());
        click(tutorial.findViewById(R.id.textViewPrev));
        assertEquals("1/4", page());
        // Next and a click on the root view each advance one page, so these two clicks go from 1/4
        // to 3/4, after Prev on page 1 changed nothing.
        click(tutorial.findViewById(R.id.textViewNext));
        click(tutorial.findViewById(R.id.tutor_root));
        assertEquals("3/4", page());
        assertEquals(View.GONE, tutorial.findViewById(R.id.part0).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.part2).getVisibility());
        click(tutorial.findViewById(R.id.textViewPrev));
        assertEquals("2/4", page());
        click(tutorial.findViewById(R.id.textViewNext));
        click(tutorial.findViewById(R.id.textViewNext));
        assertEquals("4/4", page());
        // Reaching the last page already stores -1 before the dialog closes. One more Next then
        // dismisses the dialog.
        assertEquals(-1, prefs().getInt("tutorialGame", 0));
        click(tutorial.findViewById(R.id.textViewNext));
        assertNull(fragment("tutorialFragment"));
    }

    @Test
    public void theMusicTutorialIsRecordedAsSeenWhenSkipped() throws Exception {
        show(TutorialFragment.TutorialMode.MUSIC_TUTORIAL);
        assertEquals("1/2", page());
        // Skip closes the dialog on page 1 of 2 and still records tutorialMusic as seen.
        click(tutorial.findViewById(R.id.textViewSkip));
        assertNull(fragment("tutorialFragment"));
        assertEquals(-1, prefs().getInt("tutorialMusic", 0));
    }

    @Test
    public void everySinglePageTutorialShowsItsPageAndCloses() throws Exception {
        show(TutorialFragment.TutorialMode.RECORD_TUTORIAL);
        // parts[i] is the part view expected for modes[i]. The settings and gallery tutorials both
        // use part0.
        int[] parts = {R.id.part0, R.id.part0, R.id.part1, R.id.part3};
        TutorialFragment.TutorialMode[] modes = {TutorialFragment.TutorialMode.SETTINGS_TUTORIAL,
                TutorialFragment.TutorialMode.GALLERY_TUTORIAL, TutorialFragment.TutorialMode.RECORD_TUTORIAL,
                TutorialFragment.TutorialMode.CLAP_TUTORIAL};
        for (int i = 0; i < modes.length; i++) {
            // The first pass closes the RECORD dialog that show opened, and each later pass closes
            // the previous one. On a one-page tutorial, Next closes the dialog.
            if (fragment("tutorialFragment") != null) {
                click(tutorial.findViewById(R.id.textViewNext));
            }
            StaticVar.mTutorialMode = modes[i];
            activity.onTutorialFragment(ButtonsControl.TypeButtons.START);
            Host.idle();
            tutorial = dialogView("tutorialFragment");
            assertEquals("1/1", page());
            assertEquals(View.VISIBLE, tutorial.findViewById(parts[i]).getVisibility());
        }
        click(tutorial.findViewById(R.id.textViewNext));
        assertNull(fragment("tutorialFragment"));
        // None of these single-page tutorials records tutorialMusic as seen.
        assertEquals(0, prefs().getInt("tutorialMusic", 0));
    }
}
