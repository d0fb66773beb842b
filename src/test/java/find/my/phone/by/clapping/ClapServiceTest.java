/*
 * Runs the clap service against a microphone source set on ShadowAudioRecord that returns silence
 * or a clap frame. Reactions are checked through sound-pool playback counts, the torch of camera
 * "0", the vibration pattern and service fields read by reflection. Reads happen on the detector's
 * own thread, so the test keeps in step through two atomic counters and short sleeps. Timers
 * posted on the main looper are run by later. DETECTOR_DELAY is a static field that the tests set
 * after the service has started.
 */
package find.my.phone.by.clapping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import find.my.phone.by.clapping.detector.RecorderThread;
import find.my.phone.by.clapping.service.MyService;

/** Job 8: the clap service, fed microphone frames. */
public class ClapServiceTest extends AppTestBase {
    /**
     * Claps still to hand out. Each read that finds it above zero takes one and returns the clap
     * frame, so clap(2) yields two clap frames in a row.
     */
    private final AtomicInteger clapsToSend = new AtomicInteger();
    /**
     * Counts every read, clap or silence. clap compares it with its start value to know when
     * frames after the claps have been taken.
     */
    private final AtomicInteger reads = new AtomicInteger();
    private ServiceController<MyService> controller;
    private MyService service;

    /** A clap as the microphone hears it: one frame of a short, loud, broadband burst. */
    private static final byte[] CLAP = new byte[2048];

    static {
        // A fixed seed gives the same frame on every run, so detection results do not vary from
        // run to run.
        Random random = new Random(2);
        // Has 1025 values so that each of the 1024 samples can average noise[i] and noise[i + 1].
        double[] noise = new double[1025];
        for (int i = 0; i < noise.length; i++) {
            noise[i] = random.nextDouble() * 2 - 1;
        }
        for (int i = 0; i < 1024; i++) {
            // Each noise value lies in [-1, 1), so samples stay within -8000..8000, well inside
            // the short range. For example, 0.5 and -0.25 give 8000 * 0.25 / 2 = 1000.
            short sample = (short) (8000 * (noise[i] + noise[i + 1]) / 2);
            // 16-bit little-endian PCM, low byte first: 1000 is 0x03E8, stored as 0xE8 and then
            // 0x03.
            CLAP[2 * i] = (byte) sample;
            CLAP[2 * i + 1] = (byte) (sample >> 8);
        }
    }

    /** Starts the app once with these settings, then the service with a microphone that hears silence. */
    private void startService(String... flags) throws Exception {
        // Written before launch so that the app and the service read them. isOpenVibro and
        // isOpenFlash unlock the features that the boolean flags then switch on.
        prefs().edit().putInt("tutorialGame", -1).putInt("currentMusic", 2).putInt("currentVibration", 1)
                .putInt("currentFlashlight", 1).putInt("isOpenVibro", 1).putInt("isOpenFlash", 1).commit();
        for (String flag : flags) {
            prefs().edit().putBoolean(flag, true).commit();
        }
        launch(true);
        // The menu's endless animations would run the clock on at every idle; the windows tested
        // here are timed by the clock alone.
        ShadowChoreographer.setPaused(true);
        // The source is global to the shadow, which is why stop clears it after each test.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                reads.incrementAndGet();
                // getAndUpdate returns the old value and never lets the count go below zero, so
                // the read that takes the last clap still sees 1 and sends the clap frame.
                boolean clap = clapsToSend.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
                // Silence is a fresh zero array of the requested size. The clap frame holds 2048
                // bytes, so it can fill requests of up to that size.
                System.arraycopy(clap ? CLAP : new byte[sizeInBytes], 0, audioData, offsetInBytes, sizeInBytes);
                try {
                    // Paces the detector's read loop so the test's polling in clap can keep up
                    // with it.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        // The camera permission, the flash feature and camera "0" together let the service switch
        // the torch that torch reads.
        grant(Manifest.permission.CAMERA);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(camera()).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        controller = Robolectric.buildService(MyService.class).create();
        service = controller.get();
        // The sound object is filled in after create, so claps are sent only once it exists.
        assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(service, "soundForService") != null));
    }

    @After
    public void stop() {
        if (controller != null) {
            // Destroys the service each test started; tests that never started one leave
            // controller null.
            controller.destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    private CameraManager camera() {
        return (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
    }

    private boolean torch() {
        return shadowOf(camera()).getTorchMode("0");
    }

    private int reactions() {
        // Reads private fields by name, so renaming soundForService or soundPool breaks this
        // count.
        Object sound = ReflectionHelpers.getField(service, "soundForService");
        SoundPool pool = ReflectionHelpers.getField(sound, "soundPool");
        int played = 0;
        // Sums the plays of all five reaction sounds, so a reaction counts whichever of them is
        // played.
        for (int res : new int[]{R.raw.react2, R.raw.react2_1, R.raw.react2_2, R.raw.react2_3, R.raw.react2_4}) {
            played += shadowOf(pool).getResourcePlaybacks(res).size();
        }
        return played;
    }

    /**
     * Lets the microphone hear claps, then quiet, and waits with the clock stopped until the
     * detector has taken the frames after them.
     */
    private void clap(int claps) throws Exception {
        int start = reads.get();
        clapsToSend.set(claps);
        // Waits until all claps are taken and at least three more reads have followed, or 400
        // rounds of 10 ms at most. For example, clap(1) starting at 50 reads waits for read 54.
        for (int i = 0; i < 400 && (clapsToSend.get() > 0 || reads.get() < start + claps + 3); i++) {
            Thread.sleep(10);
        }
        // Then runs the tasks the detector posted to the main looper, such as playing the
        // reaction.
        Host.idle();
    }

    /** Runs the main looper's clock on; the debounce reads the wall clock, so tests sleep for it. */
    private void later(long ms) {
        // Moves the main looper's clock forward and runs the tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aClapPlaysTheSoundVibratesAndBlinksTheTorch() throws Exception {
        startService("isVibrationOn", "isFlashlightOn");
        // clap(0) only waits for three silent reads.
        clap(0);
        assertEquals("quiet frames give no reaction", 0, reactions());

        clap(1);
        assertEquals(1, reactions());
        assertTrue(torch());
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[]{0, 50, 100, 50, 100, 50, 100, 400, 100, 300, 100, 350, 50, 200, 100, 100, 50, 600},
                shadowOf(vibrator).getPattern());
        // The torch stays on for one second: still on at 999 ms and off by 1001 ms.
        later(999);
        assertTrue(torch());
        later(2);
        assertFalse(torch());
    }

    @Test
    public void theMicrophoneLevelReadsEachSampleWhole() {
        // Each sample is the bytes 0xFF, 0x00. Read with the low byte unsigned, that is 255; read
        // as a signed byte, it would be -1, almost silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i += 2) {
                    audioData[offsetInBytes + i] = (byte) 0xFF;
                    audioData[offsetInBytes + i + 1] = 0;
                }
                return sizeInBytes;
            }
        });
        RecorderThread recorder = new RecorderThread();
        // Called directly rather than started, so the reads run on the test thread.
        recorder.run();
        assertNotNull("samples of 255 are heard, not taken for quiet", recorder.getFrameBytes());
        recorder.stopRecording();
    }

    @Test
    public void theNotificationButtonsDoTheirJobs() throws Exception {
        startService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(MyService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        // Builds the notification's remote views into real views so that their buttons can be
        // clicked as a user would.
        View buttons = notification.contentView.apply(app(), new FrameLayout(app()));

        click(buttons.findViewById(R.id.notificationButtonVibro));
        assertTrue(StaticVar.isVibrationOn);
        click(buttons.findViewById(R.id.notificationButtonFlash));
        assertTrue(StaticVar.isFlashlightOn);
        // Switching search off must also drop the detector thread, which the next assertion
        // checks.
        click(buttons.findViewById(R.id.notificationButtonOffOn));
        assertFalse(StaticVar.isSearchOn);
        assertNull(ReflectionHelpers.getField(service, "detectorThread"));
        click(buttons.findViewById(R.id.notificationButtonClose));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(prefs().getBoolean("isOn", true));
    }

    @Test
    public void aLockedNotificationButtonOpensTheAppOnIt() throws Exception {
        startService();
        // Locks vibration both in preferences and in StaticVar, since the app keeps the value in
        // both.
        prefs().edit().putInt("isOpenVibro", 0).commit();
        StaticVar.isOpenVibro = 0;
        // Stands for a tap on the vibration button. With the feature locked, nothing is switched
        // and MainActivity is asked to open on its vibration accent.
        app().sendBroadcast(new Intent(MyService.ACTION_VIBRO));
        Host.idle();
        assertEquals(MainActivity.ActionActivity.ACCENT_VIBRO, StaticVar.actionActivity);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void doubleClapModeReactsOnlyToAPairInsideTheWindow() throws Exception {
        startService("isDoubleClap");
        // Set after the service has started. The lone clap is left to lapse through 1100 ms of
        // looper time before the pair is sent.
        MyService.DETECTOR_DELAY = 250;
        clap(1);
        later(1100);
        assertEquals("a lone clap is dropped", 0, reactions());
        Thread.sleep(300);
        clap(1);
        Thread.sleep(300);
        clap(1);
        assertEquals(1, reactions());
    }

    @Test
    public void clapsInsideTheDebounceCountOnce() throws Exception {
        startService();
        // Two claps back to back fall inside the 500 ms window and count once. After a 600 ms
        // sleep the next clap counts.
        MyService.DETECTOR_DELAY = 500;
        clap(1);
        clap(1);
        assertEquals(1, reactions());
        Thread.sleep(600);
        clap(1);
        assertEquals(2, reactions());
    }

    @Test
    public void powerSavingListensOnlyWhileTheScreenIsOff() throws Exception {
        startService("isPowerSafeMode");
        // In power-saving mode, screen on leaves no detector thread and screen off starts one.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        assertNull(ReflectionHelpers.getField(service, "detectorThread"));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        assertNotNull(ReflectionHelpers.getField(service, "detectorThread"));
    }

    @Test
    public void theFourthReactionAsksForARatingAndSilenceIsNoticed() throws Exception {
        startService();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // With the music volume at zero, the first reaction flags the low-sound info for the
        // activity.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        MyService.DETECTOR_DELAY = 500;
        clap(1);
        assertEquals(MainActivity.ActionActivity.SHOW_INFO_LOW_SOUND, StaticVar.actionActivity);
        // Three more claps, each 600 ms after the one before and so past the 500 ms window, bring
        // the count to four.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(600);
            clap(1);
        }
        assertEquals(4, reactions());
        assertEquals(MainActivity.ActionActivity.SHOW_RATING, StaticVar.actionActivity);
        Intent open = null;
        // Takes every queued activity start and keeps the last, the one made for the rating
        // request.
        for (Intent next; (next = nextStarted()) != null; ) {
            open = next;
        }
        // Starting MainActivity from that intent makes it act on SHOW_RATING and show the rating
        // dialog.
        activity = (MainActivity) Host.start(open).get();
        Host.idle();
        assertNotNull(fragment("dialRatingFragment"));
    }
}
