/*
 * Loads and plays the reaction sound chosen by the shared StaticVar.currentMusic setting. The
 * constructor builds a one-stream SoundPool and then calls initSounds, which loads clips for that
 * setting. Values 0 to 6 load bundled raw resources, 7 loads a file path, and 8 prepares a
 * MediaPlayer for a media-store track. PlayReactSound reads currentMusic again to choose between
 * the pool and the player, so initSounds has to run again after that setting changes.
 * releaseSoundForService frees both and leaves the object unable to play.
 */
package find.my.phone.by.clapping.service;

import android.content.ContentUris;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.util.Log;

import find.my.phone.by.clapping.R;
import find.my.phone.by.clapping.StaticVar;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class SoundForService {

    private SoundPool soundPool;
    /**
     * Holds the sound IDs returned by SoundPool.load, and PlayReactSound picks one at random, so
     * setting 1 gives each of its three clips a one-in-three chance. It stays null when setting 8
     * prepares its player without error.
     */
    private int[] reactSound;
    /**
     * Only assigned for setting 8.
     */
    private MediaPlayer mediaPlayer = null;

    SoundForService(Context context) {
        // Uses the builder API on Lollipop and later, and the deprecated constructor on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createSoundPoolWithBuilder();
        } else {
            createSoundPoolWithConstructor();
        }
        initSounds(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createSoundPoolWithBuilder() {
        AudioAttributes audioAttributes =new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // With one stream, starting a new clip while another plays cuts the older one off instead
        // of layering them.
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(1)
                .build();
    }

    @SuppressWarnings("deprecation")
    private void createSoundPoolWithConstructor() {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * SoundPool.load works asynchronously, so a play call made right after this may stay silent
     * until loading finishes. A setting outside 0 to 8 matches no case and leaves reactSound
     * unchanged.
     */
    public void initSounds(Context context) throws NullPointerException{
        switch (StaticVar.currentMusic) {
            case 0:
                reactSound = new int[]{
                        this.soundPool.load(context,R.raw.react0,1 )
                };
                break;
            case 1:
                reactSound = new int[]{
                        this.soundPool.load(context,R.raw.react1,1),
                        this.soundPool.load(context,R.raw.react1_1,1),
                        this.soundPool.load(context,R.raw.react1_2,1)
                };
                break;
            case 2:
                reactSound = new int[]{
                        this.soundPool.load(context,R.raw.react2,1),
                        this.soundPool.load(context,R.raw.react2_1,1),
                        this.soundPool.load(context,R.raw.react2_2,1),
                        this.soundPool.load(context,R.raw.react2_3,1),
                        this.soundPool.load(context,R.raw.react2_4,1)
                };
                break;
            case 3:
                reactSound = new int[]{
                        this.soundPool.load(context,R.raw.react3,1),
                        this.soundPool.load(context,R.raw.react3_1,1),
                        this.soundPool.load(context,R.raw.react3_2,1),
                        this.soundPool.load(context,R.raw.react3_3,1),
                        this.soundPool.load(context,R.raw.react3_4,1)
                };
                break;
            case 4:
                reactSound = new int[]{
                        this.soundPool.load(context,R.raw.react4,1),
                        this.soundPool.load(context,R.raw.react4_1,1),
                        this.soundPool.load(context,R.raw.react4_2,1)
                };
                break;
            case 5:
                reactSound = new int[]{
                        this.soundPool.load(context,R.raw.react5,1)
                };
                break;
            case 6:
                reactSound = new int[]{
                        this.soundPool.load(context,R.raw.react6,1),
                        this.soundPool.load(context,R.raw.react6_1,1),
                        this.soundPool.load(context,R.raw.react6_2,1)
                };
                break;
            case 7:
                // If the saved file is missing, the setting falls back to 0 and is persisted, so
                // later starts don't look for the file again.
                if (new File(StaticVar.mFileName).exists()) {
                    reactSound = new int[]{
                            this.soundPool.load(StaticVar.mFileName,1)
                    };
                } else {
                    StaticVar.currentMusic = 0;
                    StaticVar.getInstance().mPreferences.edit().putInt("currentMusic", StaticVar.currentMusic).apply();
                    reactSound = new int[]{
                            this.soundPool.load(context,R.raw.react0,1)
                    };
                }
                break;
            case 8:
                // Builds the content URI of the chosen track from its media-store id.
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, StaticVar.mUserMusicId);

                if (uri != null) {
                    mediaPlayer = new MediaPlayer();

                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(context, uri);
                        // prepare is synchronous, so the player is ready to start when initSounds
                        // returns.
                        mediaPlayer.prepare();
                    } catch (IllegalStateException | IOException e) {
                        // On failure mediaPlayer stays non-null, but currentMusic is now 0, which
                        // is below 8, so PlayReactSound takes the pool path and plays react0.
                        StaticVar.currentMusic = 0;
                        StaticVar.getInstance().mPreferences.edit().putInt("currentMusic", StaticVar.currentMusic).apply();
                        reactSound = new int[]{
                                this.soundPool.load(context, R.raw.react0, 1)
                        };
                    }
                } else {
                    StaticVar.currentMusic = 0;
                    StaticVar.getInstance().mPreferences.edit().putInt("currentMusic", StaticVar.currentMusic).apply();
                    reactSound = new int[]{
                            this.soundPool.load(context,R.raw.react0,1)
                    };
                }
                break;
        }
    }

    public void PlayReactSound() {

        // Values 0 to 7 use the pool, and only 8 uses the MediaPlayer.
        if (StaticVar.currentMusic < 8) {
            try {
                // The index falls in 0 to length minus 1, so a five-clip set gives 0 to 4, and the
                // arguments play the clip once at full volume on both channels at normal speed. A
                // null reactSound or a released pool raises the NullPointerException caught below.
                soundPool.play(reactSound[new Random().nextInt(reactSound.length)], 1, 1, 0, 0, 1);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            if(mediaPlayer != null) {
                try {
                    // The player is prepared once in initSounds and reused, so each call starts
                    // that same track.
                    mediaPlayer.start();
                } catch (IllegalStateException e) {
                    Log.e("3201", "prepare() failed");
                }
            }
        }
    }

    /**
     * Clears both fields so a repeated call does nothing. After it, PlayReactSound on the pool
     * path hits a null soundPool, and its catch handles that.
     */
    public void releaseSoundForService(){
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
