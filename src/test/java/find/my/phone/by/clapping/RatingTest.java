/*
 * Opens the rating dialog from the start screen and rates by touching a star. It then checks which
 * stars are lit, whether the comment box or the thanks page shows, whether the store page is
 * started, and that closing stores -1 as the rating counter.
 */
package find.my.phone.by.clapping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

/** Job 6: the rating dialog. */
public class RatingTest extends AppTestBase {
    /**
     * Star views in order, so rating n uses index n - 1.
     */
    private static final int[] STARS = {R.id.imageViewStar0, R.id.imageViewStar1, R.id.imageViewStar2,
            R.id.imageViewStar3, R.id.imageViewStar4};
    private View dialog;

    private void open() throws Exception {
        launch(true);
        click(R.id.buttonRate);
        dialog = dialogView("dialRatingFragment");
    }

    /**
     * Rates with a full press, ACTION_DOWN then ACTION_UP, on star n, where n runs from 1 to 5;
     * any other n falls outside STARS.
     */
    private void rate(int stars) {
        View star = dialog.findViewById(STARS[stars - 1]);
        touch(star, MotionEvent.ACTION_DOWN);
        touch(star, MotionEvent.ACTION_UP);
    }

    /**
     * Returns the resource id the star's drawable was created from, which tells lit and unlit
     * stars apart.
     */
    private int starDrawable(int index) {
        Drawable d = ((ImageView) dialog.findViewById(STARS[index])).getDrawable();
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void lowRatingAsksForACommentThenThanks() throws Exception {
        open();
        // Two stars light stars 0 and 1 only, so star 2 must not use star_on0.
        rate(2);
        assertEquals(R.drawable.star_on0, starDrawable(0));
        assertEquals(R.drawable.star_on0, starDrawable(1));
        assertNotEquals(R.drawable.star_on0, starDrawable(2));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.editTextComment).getVisibility());
        // A low rating starts no activity.
        assertNull(nextStarted());
        click(dialog.findViewById(R.id.buttonSend));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.thanks).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dial).getVisibility());
    }

    @Test
    public void fourStarsThankAndOpenTheStorePage() throws Exception {
        open();
        // Four stars go straight to the thanks page and start the app's store page.
        rate(4);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.thanks).getVisibility());
        Intent page = nextStarted();
        assertEquals("https://play.google.com/store/apps/details?id=find.my.phone.by.clapping", page.getDataString());
    }

    @Test
    public void dismissingStopsFurtherPrompts() throws Exception {
        open();
        click(dialog.findViewById(R.id.buttonClose));
        assertNull(fragment("dialRatingFragment"));
        // The -1 is kept both in StaticVar and in preferences.
        assertEquals(-1, StaticVar.mCountRating);
        assertEquals(-1, prefs().getInt("mCountRating", 0));
    }
}
