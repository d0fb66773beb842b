/*
 * Tests the sounds screen: choosing, unlocking and previewing built-in sounds, recording the
 * user's own sound in slot seven, and giving the microphone back to the detector when the app is
 * left mid-recording. It also covers picking a track from the media store in slot eight.
 * MediaStoreProvider answers media store queries from a static list, which each test fills before
 * registering the provider under MediaStore.AUTHORITY. Playback, recording and media lengths go
 * through Robolectric shadows, and requests to MyService are read back as the actions of started
 * service intents.
 */
package find.my.phone.by.clapping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import find.my.phone.by.clapping.service.MyService;

/** Jobs 9 and 10: the sounds screen and the user's own music. */
public class SoundsTest extends AppTestBase {

    /** The device's media store with the tracks a test puts in it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows of _ID, TITLE and DURATION in that order; static so a test can fill it before the
         * provider is built, and cleared by each test that uses it.
         */
        static final List<Object[]> TRACKS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION});
            for (Object[] track : TRACKS) {
                cursor.addRow(track);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes have no effect: insert returns null, and delete and update report 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Stores isOpendimmer as 1 and both tutorial keys as -1, stores each given key as 1 to unlock
     * that sound, and grants RECORD_AUDIO. It then opens the game screen and then the music
     * screen.
     */
    private void openSounds(String... openSounds) throws Exception {
        prefs().edit().putInt("isOpendimmer", 1).putInt("tutorialGame", -1).putInt("tutorialMusic", -1).commit();
        for (String key : openSounds) {
            prefs().edit().putInt(key, 1).commit();
        }
        grant(Manifest.permission.RECORD_AUDIO);
        launch(true);
        click(R.id.buttonStart);
        click(R.id.buttonMusic);
        assertNotNull(fragment("musicFragment"));
    }

    /**
     * Action of the last service start, or null when lastServiceStart returns null.
     */
    private String lastServiceAction() {
        Intent start = lastServiceStart();
        return start == null ? null : start.getAction();
    }

    @Test
    public void choosingASoundSavesItPreviewsItAndTellsTheService() throws Exception {
        openSounds();
        click(R.id.buttonMusic1);
        assertEquals(1, prefs().getInt("currentMusic", 0));
        assertEquals(MyService.ACTION_INIT_SOUND, lastServiceAction());
        // The SoundPool is read from Sound's private soundPool field so its shadow can tell
        // whether react1 was played as the preview.
        SoundPool pool = ReflectionHelpers.getField(Sound.getInstance(), "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.react1));

        click(R.id.buttonMusic4);
        // The first click on locked sound 4 only unlocks it; currentMusic stays 1 until the second
        // click.
        assertEquals("a locked sound is won with a video", 1, prefs().getInt("OpenSound_4", 0));
        assertEquals(1, prefs().getInt("currentMusic", 0));
        click(R.id.buttonMusic4);
        assertEquals(4, prefs().getInt("currentMusic", 0));
    }

    @Test
    public void holdingSlotSevenRecordsThenPlaysBack() throws Exception {
        openSounds("OpenSound_7");
        View slot = view(R.id.buttonMusic7);
        touch(slot, MotionEvent.ACTION_DOWN);
        // Pressing slot seven starts recording at once; the recorder is read from the fragment's
        // mRecorder field.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING,
                shadowOf((android.media.MediaRecorder) ReflectionHelpers.getField(fragment("musicFragment"), "mRecorder")).getState());
        DonutProgress progress = (DonutProgress) view(R.id.progressRecord);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The progress ring counts milliseconds up to 5000, so after 2000 ms of looper time it
        // must show at least 2000.
        assertEquals(5000, progress.getMax());
        shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
        assertTrue(progress.getProgress() >= 2000);

        // The recording file is created and the media player is told it lasts 2000 ms, so playback
        // after release has a file to open.
        assertTrue(new File(StaticVar.mFileName).createNewFile());
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(StaticVar.mFileName),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Releasing ends the recording, selects sound 7, hides the ring and turns the lock icon
        // into a play button; tapping that icon switches it to pause.
        touch(slot, MotionEvent.ACTION_UP);
        assertEquals(7, prefs().getInt("currentMusic", 0));
        assertEquals(View.GONE, progress.getVisibility());
        ImageView play = (ImageView) view(R.id.imageViewLock7);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(R.drawable.btn_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        click(play);
        assertEquals(R.drawable.btn_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void leavingTheAppWhileRecordingGivesTheMicrophoneBackToTheDetector() throws Exception {
        // With isOn stored true, pressing slot seven must first take the microphone from the
        // detector.
        prefs().edit().putBoolean("isOn", true).commit();
        openSounds("OpenSound_7");
        touch(view(R.id.buttonMusic7), MotionEvent.ACTION_DOWN);
        assertEquals(MyService.ACTION_STOP_DETECTOR, lastServiceAction());
        // Pausing and stopping the activity mid-recording must end the recording and hide the
        // ring.
        screen.pause().stop();
        Host.idle();
        assertEquals(View.GONE, view(R.id.progressRecord).getVisibility());
        List<String> actions = new ArrayList<>();
        // Reads every started service intent so that ACTION_INIT_DETECTOR is found whatever else
        // was started after it.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            actions.add(next.getAction());
        }
        assertTrue(actions.toString(), actions.contains(MyService.ACTION_INIT_DETECTOR));
    }

    @Test
    public void ownMusicListsShortTracksAndSelectsOne() throws Exception {
        MediaStoreProvider.TRACKS.clear();
        // Durations are in ms: 3000 and 5000 are kept and 200000 is left out, so the list has two
        // rows with Beep second.
        MediaStoreProvider.TRACKS.add(new Object[]{11L, "Bell", 3000L});
        MediaStoreProvider.TRACKS.add(new Object[]{12L, "Long song", 200000L});
        MediaStoreProvider.TRACKS.add(new Object[]{13L, "Beep", 5000L});
        // Registers the provider under the media store authority so the app's queries reach
        // TRACKS.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        // Every data source reports a 3000 ms length to the media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        openSounds("OpenSound_8");
        click(R.id.buttonMusic8);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The result for request code 430 is delivered by hand after the grant.
        activity.onRequestPermissionsResult(430, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle();

        RecyclerView list = (RecyclerView) view(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Beep", ((TextView) list.getChildAt(1)).getText().toString());
        click(list.getChildAt(1));
        assertEquals(8, prefs().getInt("currentMusic", 0));
        // The chosen track's _ID, 13, is saved as mUserMusicId.
        assertEquals(13L, prefs().getLong("mUserMusicId", 0));
        assertEquals(MyService.ACTION_INIT_SOUND, lastServiceAction());
        assertEquals(activity.getResources().getColor(R.color.colorPremium),
                ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());

        click(list.getChildAt(1));
        assertNull("a tap on the chosen track only replays it", lastServiceAction());
    }

    @Test
    public void anEmptyMediaStoreShowsTheGalleryInfo() throws Exception {
        MediaStoreProvider.TRACKS.clear();
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        // The permission is granted before the screen opens, so the tap goes straight to the empty
        // query and the gallery info dialog.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        openSounds("OpenSound_8");
        click(R.id.buttonMusic8);
        DialogFragment info = (DialogFragment) fragment("infoFragment");
        assertEquals(activity.getString(R.string.info_gallery),
                ((TextView) info.getDialog().findViewById(R.id.textInfo)).getText().toString());
    }
}
