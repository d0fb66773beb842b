/*
 * Lists device audio files from MediaStore that are no longer than
 * MusicFragment.MAX_DURATION_SOUND and lets the user preview and choose one. searchMusic fills
 * ITEMS while the view is built. If nothing matches, the activity is asked to show the gallery
 * info; otherwise a UserMusicRecyclerViewAdapter is attached with the listener below. A tap
 * previews the track through a MediaPlayer that lives from onResume to onStop. A new choice is
 * saved to shared preferences, and the activity is sent MyService.ACTION_INIT_SOUND.
 */
package find.my.phone.by.clapping;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import find.my.phone.by.clapping.service.MyService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserMusicFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Each searchMusic call appends to this list without clearing it; the adapter gets this same
     * list.
     */
    public final List<Song> ITEMS = new ArrayList<>();

    /**
     * Called by the adapter for row taps, and once with the row that starts out selected.
     */
    private UserMusicRecyclerViewAdapter.OnListFragmentInteractionListener onListFragmentInteractionListener = new UserMusicRecyclerViewAdapter.OnListFragmentInteractionListener() {
        @Override
        public void onListFragmentInteraction(Song item, int position) {
            MainActivity.countADS++;
            // Adds the song's MediaStore id to the external audio URI to address that single
            // track.
            Uri trackUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    item.id);

            // Prepare the player
            try {
                // reset puts the player back to idle so a new source can be set even while a
                // preview plays. prepareAsync returns at once, and the prepared listener set in
                // onResume starts playback.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(getContext(),trackUri);
                mediaPlayer.prepareAsync();

                // Tapping the selected row again only replays the preview. Saving and highlight
                // changes happen only when a different row is chosen.
                if(lastPosition != position) {
                    // Stores 8 as currentMusic along with the track id, and writes both to
                    // preferences so the choice outlasts a restart.
                    StaticVar.currentMusic = 8;
                    StaticVar.mUserMusicId = item.id;

                    StaticVar.getInstance().mPreferences
                            .edit()
                            .putLong("mUserMusicId", StaticVar.mUserMusicId)
                            .putInt("currentMusic", StaticVar.currentMusic)
                            .apply();

                    // The old and the new row are both redrawn so the adapter can move its
                    // highlight. prevPosition is -1 when nothing was selected, and that redraw is
                    // skipped.
                    int prevPosition = lastPosition;
                    lastPosition = position;

                    if(prevPosition >= 0) {
                        recyclerView.getAdapter().notifyItemChanged(prevPosition);
                    }
                    recyclerView.getAdapter().notifyItemChanged(lastPosition);

                    ButtonsControl activity = (ButtonsControl)getActivity();
                    if(activity != null){
                        activity.onMusicFragment(ButtonsControl.TypeButtons.UPDATE_SERVICE,
                                MyService.ACTION_INIT_SOUND);
                    }
                }
            } catch (IllegalStateException e) {
                Log.e("MUSIC SERVICE", "Error setting data source", e);
            } catch (IOException e) {
                Log.e("MUSIC SERVICE", "Error setting data source", e);
            } catch (Exception e){
                Log.e("MUSIC SERVICE", "Error setting data source", e);
            }
        }

        @Override
        public void onListFragmentStartPosition(int position) {
            lastPosition = position;
        }
    };

    private MediaPlayer mediaPlayer;
    /**
     * Adapter position of the selected row, or -1 while none is known.
     */
    private int lastPosition = -1;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usermusic_list, container, false);

        recyclerView = view.findViewById(R.id.list);
        final ImageView infoButton = view.findViewById(R.id.buttonInfoGallery);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sound.getInstance().PlayClick();
                ButtonsControl activity = (ButtonsControl)getActivity();
                if(activity != null) {
                    activity.onInfoFragment(getString(R.string.info_gallery));
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Must run before the size check below, which decides between the info screen and the
        // list.
        searchMusic();

        if(ITEMS.size() == 0){
            ButtonsControl activity = (ButtonsControl)getActivity();
            if(activity != null) {
                activity.onInfoFragment(getString(R.string.info_gallery));
            }
        }
        else {
            Sound.getInstance().PlayClick();
            recyclerView.setAdapter(new UserMusicRecyclerViewAdapter(ITEMS,
                    onListFragmentInteractionListener,
                    getResources().getColor(R.color.colorPremium),
                    MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.windowDial})));

            // setHasFixedSize lets RecyclerView skip measuring itself again when single items
            // change.
            recyclerView.setHasFixedSize(true);
        }

        return view;
    }

    public void searchMusic() {
        // A detached fragment has no content resolver, so ITEMS is left unchanged.
        if(getActivity() != null) {
            ContentResolver musicResolver = getActivity().getContentResolver();
            // A null projection, selection and sort order return every column of every external
            // audio row, in the provider's default order.
            Cursor musicCursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            if (musicCursor != null && musicCursor.moveToFirst()) {
                // Get columns
                int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int titleColumn = musicCursor.getColumnIndex
                        (MediaStore.Audio.Media.TITLE);
                int durationColumn = musicCursor.getColumnIndex
                        (MediaStore.Audio.Media.DURATION);

                // Add songs to list
                do {
                    long id = musicCursor.getLong(idColumn);
                    String title = musicCursor.getString(titleColumn);
                    long duration = musicCursor.getLong(durationColumn);

                    // Keeps tracks whose length is at most MusicFragment.MAX_DURATION_SOUND,
                    // compared in the DURATION column's unit; longer tracks are dropped.
                    if (duration <= MusicFragment.MAX_DURATION_SOUND) {
                        ITEMS.add(new Song(id, title));
                    }
                }
                while (musicCursor.moveToNext());

                // The cursor is closed whether it had rows or was empty.
                musicCursor.close();
            } else if (musicCursor != null) {
                musicCursor.close();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new player is made after each onStop release. The listener starts playback as soon as
        // any prepareAsync call finishes.
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mediaPlayer != null) {
            // Releasing ends any preview when the fragment stops; setting it to null makes
            // onResume build a new player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Row model that holds the MediaStore id, used to build the track URI, and the title.
     */
    public static class Song {
        public final long id;
        public final String title;

        Song(long songID, String songTitle) {
            id=songID;
            title=songTitle;
        }
    }
}
