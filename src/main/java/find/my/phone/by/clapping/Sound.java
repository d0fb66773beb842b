/*
 * Keeps one process-wide SoundPool that plays a UI click and one of seven reaction sounds, chosen
 * by StaticVar.currentMusic. Init must run before either play method, since the pool is created
 * there. The pool allows one stream, so starting a sound can cut off the one still playing.
 */
package find.my.phone.by.clapping;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class Sound {

    /**
     * volatile, so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile Sound instance;

    private SoundPool soundPool;
    private int click;
    private int[] reactSound = new int[7];

    public static Sound getInstance() {
        Sound localInstance = instance;
        if (localInstance == null) {
            synchronized (Sound.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Sound();
                }
            }
        }
        return localInstance;
    }

    /**
     * load() works asynchronously and returns the sound ids kept in click and reactSound; playing
     * one before its load has finished produces no sound.
     */
    void Init(Context context){

        //setSounds
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createSoundPoolWithBuilder();
        } else {
            createSoundPoolWithConstructor();
        }

        click = soundPool.load(context, R.raw.click, 1);
        reactSound[0] = soundPool.load(context, R.raw.react0, 1);
        reactSound[1] = soundPool.load(context, R.raw.react1, 1);
        reactSound[2] = soundPool.load(context, R.raw.react2, 1);
        reactSound[3] = soundPool.load(context, R.raw.react3, 1);
        reactSound[4] = soundPool.load(context, R.raw.react4, 1);
        reactSound[5] = soundPool.load(context, R.raw.react5, 1);
        reactSound[6] = soundPool.load(context, R.raw.react6, 1);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createSoundPoolWithBuilder() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(1)
                .build();
    }
    private void createSoundPoolWithConstructor() {

        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    public void PlayClick(){
        // Full volume on both channels, priority 0, no loop, normal rate.
        soundPool.play(click, 1, 1, 0, 0, 1);
    }

    // воспроизвести звук
     void PlayReactSound(){
        // currentMusic must be 0 to 6 to index reactSound.
        soundPool.play(reactSound[StaticVar.currentMusic], 1, 1, 0, 0, 1);
    }

}
