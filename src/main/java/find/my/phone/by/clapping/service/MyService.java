/*
 * Keeps a clap detector running as a foreground service and reacts to each detected clap with a
 * sound, a vibration pattern and a short torch pulse, each enabled by settings held in StaticVar.
 * InitDetector starts a RecorderThread and a DetectorThread that reports back through
 * onClapDetected, and onClapDetected filters claps by time (and by pairs in double-clap mode)
 * before calling startReaction. A custom notification has four buttons whose broadcasts reach the
 * registered NotificationReceiver, which calls actionListener to toggle search, vibration or
 * flash, close the service, or open MainActivity with a requested action. Other components drive
 * the service through onStartCommand actions, and it tells them about changes through local
 * broadcasts and shared StaticVar fields and preferences.
 */
package find.my.phone.by.clapping.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import find.my.phone.by.clapping.GameFragment;
import find.my.phone.by.clapping.MainActivity;
import find.my.phone.by.clapping.R;
import find.my.phone.by.clapping.StaticVar;
import find.my.phone.by.clapping.detector.DetectorThread;
import find.my.phone.by.clapping.detector.RecorderThread;

import java.io.IOException;
import java.util.List;

public class MyService extends Service implements DetectorThread.OnSignalsDetectedListener {
    /**
     * One channel ID is used by both notification builders, and on Android O and later
     * createNotificationChannel registers it under this ID.
     */
    public static final String CHANNEL_ID = "Detector";

    /**
     * ACTION_INIT_DETECTOR, ACTION_STOP_DETECTOR, ACTION_UPDATE and ACTION_INIT_SOUND arrive as
     * start intents in onStartCommand; ACTION_CLOSE, ACTION_SEARCH_ON_OFF, ACTION_VIBRO and
     * ACTION_FLASH are sent by the notification buttons.
     */
    public static final String ACTION_UPDATE = "find.my.phone.by.clapping.service.update";
    public static final String ACTION_CLOSE = "find.my.phone.by.clapping.service.close";
    public static final String ACTION_STOP_DETECTOR = "find.my.phone.by.clapping.service.stop.detector";
    public static final String ACTION_INIT_DETECTOR = "find.my.phone.by.clapping.service.init.detector";
    public static final String ACTION_SEARCH_ON_OFF = "find.my.phone.by.clapping.service.search.on.off";
    public static final String ACTION_VIBRO = "find.my.phone.by.clapping.service.vibro";
    public static final String ACTION_FLASH = "find.my.phone.by.clapping.service.flash";
    final public static String ACTION_INIT_SOUND = "find.my.phone.by.clapping.service.init.sound";

    private RecorderThread recorderThread;
    private DetectorThread detectorThread;
    /**
     * Read only in startReaction, to detect a music volume of zero.
     */
    AudioManager audioManager;
    private Vibrator vibrator;

    /**
     * startForeground and UpdateNotify both post under this ID, so each update replaces the
     * foreground notification rather than adding a second one.
     */
    public static final int NOTIFICATION_ID = 0x65;
    private NotificationManager mNotificationManager;

    /**
     * Registered in onCreate and unregistered in onDestroy, so notification buttons only work
     * while the service exists.
     */
    private NotificationReceiver mNotificationReceiver;
    /**
     * Assigned on the worker thread started by initSound, so it can still be null when the first
     * clap arrives.
     */
    private SoundForService soundForService;

    /**
     * Minimum gap in milliseconds between accepted claps. It is computed once, when the class
     * loads, so a later change to StaticVar.isDoubleClap does not change it unless something
     * assigns it again: 250 in double-clap mode, 500 otherwise.
     */
    public static int DETECTOR_DELAY = StaticVar.isDoubleClap ? 250 : 500;

    //Vibration
    private long[][] patternVibro = {{0, 250, 200, 250, 150, 150, 75, 150, 75, 150},
            {0, 50, 100, 50, 100, 50, 100, 400, 100, 300, 100, 350, 50, 200, 100, 100, 50, 600},
            {0, 150, 50, 75, 50, 75, 50, 150, 50, 75, 50, 75, 50, 300}};

    //Flashlight
    private int[] flashDelay = {500, 1000, 1500}; //0 - fast, 1 - medium, 2 - slow.
    /**
     * Held only by the pre-Marshmallow torch path (openCamera and closeCamera); the CameraManager
     * path keeps no camera object.
     */
    private Camera mCamera;
    /**
     * True from the moment a torch pulse starts until runnableFlashOff runs, so claps during a
     * pulse do not schedule another one.
     */
    private boolean flashOn = false;
    /**
     * Created during field initialisation, so it is tied to the thread that constructs the
     * service, and the torch runnables run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Starts at 0, so the first clap always passes the DETECTOR_DELAY check.
     */
    private long mLastReactTime;

    /**
     * Carries only runnableDoubleClap, the one-second window in which a second clap must arrive.
     */
    private Handler mHandlerDoubleClap = new Handler();
    /**
     * Makes sure the zero-volume prompt is shown at most once for each service instance.
     */
    boolean flagInfoLowSound = false;

    /**
     * Receives the notification button actions and screen on/off events that NotificationReceiver
     * reports.
     */
    NotificationReceiver.OnActionListener actionListener = new NotificationReceiver.OnActionListener() {
        @Override
        public void onActionClose() {
            // The NullPointerException is caught so that stopSelf below still runs even if saving
            // the state fails.
            try {
                sendMessageToActivity(GameFragment.ACTION_CLOSE);
                StaticVar.isOn = false;
                if (StaticVar.getInstance().mPreferences != null)
                    StaticVar.getInstance().mPreferences.edit().putBoolean("isOn", StaticVar.isOn).apply();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Stopping the service runs onDestroy, which stops the detector threads and releases
            // the receiver and sounds.
            stopSelf();
        }

        @Override
        public void onActionSearchOnOff() {
            // The branch is chosen from the old value and the flag is flipped afterwards, so the
            // notification rebuilt next shows the new on/off icon.
            if (StaticVar.isSearchOn) {
                StopDetector();
            } else {
                InitDetector();
            }
            StaticVar.isSearchOn = !StaticVar.isSearchOn;
            UpdateNotify();
        }

        @Override
        public void onActionVibro() {
            // When isOpenVibro equals 1, the vibration setting is flipped, saved and shown. Any
            // other value closes the notification shade and opens MainActivity with ACCENT_VIBRO
            // in StaticVar.actionActivity.
            if (StaticVar.isOpenVibro == 1) {
                sendMessageToActivity(GameFragment.ACTION_VIBRO);
                StaticVar.isVibrationOn = !StaticVar.isVibrationOn;
                StaticVar.getInstance().mPreferences.edit().putBoolean("isVibrationOn", StaticVar.isVibrationOn).apply();
                UpdateNotify();
            } else {
                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the activity
                // opened next is not hidden behind it.
                Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(intent);
                StaticVar.actionActivity = MainActivity.ActionActivity.ACCENT_VIBRO;
                MyService.this.callApplication();
            }
        }

        @Override
        public void onActionFlash() {
            // There are three outcomes: flash is toggled and saved when isOpenFlash is 1 and
            // camera permission is held; the app is opened to ask for permission when isOpenFlash
            // is 1 but permission is missing; otherwise the app is opened with ACCENT_FLASH.
            if (StaticVar.isOpenFlash == 1) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    sendMessageToActivity(GameFragment.ACTION_FLASH);
                    StaticVar.isFlashlightOn = !StaticVar.isFlashlightOn;
                    StaticVar.getInstance().mPreferences.edit().putBoolean("isFlashlightOn", StaticVar.isFlashlightOn).apply();
                    UpdateNotify();
                } else {
                    Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(intent);
                    StaticVar.actionActivity = MainActivity.ActionActivity.ASK_PERMISSION_CAMERA;
                    MyService.this.callApplication();
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(intent);
                StaticVar.actionActivity = MainActivity.ActionActivity.ACCENT_FLASH;
                MyService.this.callApplication();
            }
        }

        @Override
        public void onActionScreenOn() {
            // In power-save mode the detector runs only while the screen is off. isSearchOn is
            // left unchanged here, so search still counts as on and the screen-off event can
            // restart the detector.
            if (StaticVar.isPowerSafeMode && StaticVar.isSearchOn) {
                StopDetector();
            }
        }

        @Override
        public void onActionScreenOff() {
            if (StaticVar.isPowerSafeMode && StaticVar.isSearchOn) {
                InitDetector();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The system services are fetched first because the detector may report claps, and
        // startReaction may use them, as soon as InitDetector starts it.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The detector starts on every creation, whatever StaticVar.isSearchOn holds.
        InitDetector();

        // This must be assigned before the startForeground call below, because on Android O and
        // later getNotificationOreo creates the channel through it.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationReceiver = new NotificationReceiver();
        mNotificationReceiver.setOnActionListener(actionListener);
        registerReceiver(mNotificationReceiver, mNotificationReceiver.getFilterForService());

        // From Android O a notification must name a registered channel, so that path builds with
        // Notification.Builder and creates the channel first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, getNotificationOreo().build());
        } else {
            startForeground(NOTIFICATION_ID, getNotification().build());
        }

        // Sounds load on a background thread so onCreate returns without waiting; until they are
        // ready, startReaction skips the sound.
        initSound();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service. Unknown or missing actions
        // fall through, and the default start mode of Service is returned.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_INIT_DETECTOR:
                    InitDetector();
                    break;
                case ACTION_STOP_DETECTOR:
                    StopDetector();
                    break;
                case ACTION_UPDATE:
                    UpdateNotify();
                    break;
                case ACTION_INIT_SOUND:
                    initSound();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The first call builds the SoundForService; later calls, such as ACTION_INIT_SOUND, reload
     * sounds into the existing instance.
     */
    private void initSound() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (soundForService == null) {
                    soundForService = new SoundForService(getApplicationContext());
                } else {
                    soundForService.initSounds(getApplicationContext());
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the pre-Marshmallow path holds an open Camera that needs releasing; the torch mode
        // set through CameraManager holds no object here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            closeCamera();
        }
        StopDetector();

        // Cancels any open double-clap window so it cannot fire startReaction after the service is
        // gone.
        if (mHandlerDoubleClap != null) {
            mHandlerDoubleClap.removeCallbacks(runnableDoubleClap);
        }
        if (mNotificationReceiver != null) {
            unregisterReceiver(mNotificationReceiver);
        }

        if (soundForService != null) {
            soundForService.releaseSoundForService();
        }
    }

    /**
     * Each thread is created only if its field is null, so repeated calls do not start duplicates.
     * The recorder is created first because the detector is built around it.
     */
    private void InitDetector() {
        if (recorderThread == null) {
            recorderThread = new RecorderThread();
            recorderThread.start();
        }
        if (detectorThread == null) {
            detectorThread = new DetectorThread(recorderThread);
            detectorThread.setOnSignalsDetectedListener(this);
            detectorThread.start();
        }
    }

    /**
     * The fields are set to null so a later InitDetector builds new threads, since a Java Thread
     * cannot be started twice.
     */
    private void StopDetector() {
        if (recorderThread != null) {
            recorderThread.stopRecording();
            recorderThread = null;
        }
        if (detectorThread != null) {
            detectorThread.stopDetection();
            detectorThread = null;
        }
    }

    /**
     * Called for startForeground and for every UpdateNotify, so the channel is created again each
     * time; with the same ID this re-registers the existing channel.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public Notification.Builder getNotificationOreo() {
        createNotificationChannel();
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name_short))
                .setContentText(getString(R.string.app_name_short))
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCustomContentView(getCustomNotificationView());
        return builder;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name_short), NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription(getString(R.string.app_name_short));
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        // Creating a channel that already exists does not reset the importance the user may have
        // changed for it.
        mNotificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Pre-O path. NotificationCompat takes the channel ID but has no use for it on those versions,
     * and setContent supplies the same custom view.
     */
    protected NotificationCompat.Builder getNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name_short))
                .setContentText(getString(R.string.app_name_short))
                .setOnlyAlertOnce(true)
                .setContent(getCustomNotificationView());

        return builder;
    }

    /**
     * Rebuilds the whole view from the current StaticVar flags and reposts it under
     * NOTIFICATION_ID; setOnlyAlertOnce keeps these updates from alerting again.
     */
    public void UpdateNotify() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.notify(NOTIFICATION_ID, getNotificationOreo().build());
        } else {
            mNotificationManager.notify(NOTIFICATION_ID, getNotification().build());
        }
    }

    /**
     * Builds a fresh RemoteViews each time, themes it, then attaches one broadcast PendingIntent
     * to each of the four buttons.
     */
    private RemoteViews getCustomNotificationView() {
        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification);
        setTheme(remoteView);

        Intent intentClose = new Intent();
        intentClose.setAction(ACTION_CLOSE);
        // All four pending intents share request code 12345, but their actions differ, and actions
        // count when PendingIntents are matched, so each button keeps its own intent and
        // FLAG_UPDATE_CURRENT only refreshes that one.
        PendingIntent pendingClose = PendingIntent.getBroadcast(this, 12345, intentClose, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intentSearchOnOff = new Intent();
        intentSearchOnOff.setAction(ACTION_SEARCH_ON_OFF);
        PendingIntent pendingSearchOnOff = PendingIntent.getBroadcast(this, 12345, intentSearchOnOff, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intentVibro = new Intent();
        intentVibro.setAction(ACTION_VIBRO);
        PendingIntent pendingVibro = PendingIntent.getBroadcast(this, 12345, intentVibro, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intentFlash = new Intent();
        intentFlash.setAction(ACTION_FLASH);
        PendingIntent pendingFlash = PendingIntent.getBroadcast(this, 12345, intentFlash, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteView.setOnClickPendingIntent(R.id.notificationButtonClose, pendingClose);
        remoteView.setOnClickPendingIntent(R.id.notificationButtonOffOn, pendingSearchOnOff);
        remoteView.setOnClickPendingIntent(R.id.notificationButtonVibro, pendingVibro);
        remoteView.setOnClickPendingIntent(R.id.notificationButtonFlash, pendingFlash);

        return remoteView;
    }

    /**
     * Skins 0 to 5 each pick a background colour and an on/off button image; any other value
     * leaves the layout's defaults. For example, skin 3 with search on and vibration off sets
     * colorDialog3, btn_on3 and icon_vibration0.
     */
    private void setTheme(RemoteViews remoteView) {
        switch (StaticVar.currentSkin) {
            case 0:
                remoteView.setImageViewResource(R.id.Background, R.color.colorDialog0);
                if (StaticVar.isSearchOn)
                    remoteView.setImageViewResource(R.id.notificationButtonOffOn, R.drawable.btn_on0);
                else
                    remoteView.setImageViewResource(R.id.notificationButtonOffOn, R.drawable.btn_off0);
                break;
            case 1:
                remoteView.setImageViewResource(R.id.Background, R.color.colorBackground1);
                if (StaticVar.isSearchOn)
                    remoteView.setImageViewResource(R.id.notificationButtonOffOn, R.drawable.btn_on1);
                else
                    remoteView.setImageViewResource(R.id.notificationButtonOffOn, R.drawable.btn_off1);
                break;
            case 2:
                remoteView.setImageViewResource(R.id.Background, R.color.colorBackground2);
                if (StaticVar.isSearchOn)
                    remoteView.setImageViewResource(R.id.notificationButtonOffOn, R.drawable.btn_on2);
                else
                    remoteView.setImageViewResource(R.id.notificationButtonOffOn, R.drawable.btn_off2);
                break;
            case 3:
                remoteView.setImageViewResource(R.id.Background, R.color.colorDialog3);
                if (StaticVar.isSearchOn)
                    remoteView.setImageViewResource(R.id.notificationButtonOffOn, R.drawable.btn_on3);
                else
                    remoteView.setImageViewResource(R.id.notificationButtonOffOn, R.drawable.btn_off3);
                break;
            case 4:
                remoteView.setImageViewResource(R.id.Background, R.color.colorDialog4);
                if (StaticVar.isSearchOn)
                    remoteView.setImageViewResource(R.id.notificationButtonOffOn, R.drawable.btn_on4);
                else
                    remoteView.setImageViewResource(R.id.notificationButtonOffOn, R.drawable.btn_off4);
                break;
            case 5:
                remoteView.setImageViewResource(R.id.Background, R.color.colorBackground5);
                if (StaticVar.isSearchOn)
                    remoteView.setImageViewResource(R.id.notificationButtonOffOn, R.drawable.btn_on5);
                else
                    remoteView.setImageViewResource(R.id.notificationButtonOffOn, R.drawable.btn_off5);
                break;
        }

        // Only the "on" icons vary by skin; the "off" state always uses the skin-0 icon.
        if (StaticVar.isVibrationOn) {
            switch (StaticVar.currentSkin) {
                case 0:
                    remoteView.setImageViewResource(R.id.notificationButtonVibro, R.drawable.icon_vibration0_on);
                    break;
                case 1:
                    remoteView.setImageViewResource(R.id.notificationButtonVibro, R.drawable.icon_vibration1_on);
                    break;
                case 2:
                    remoteView.setImageViewResource(R.id.notificationButtonVibro, R.drawable.icon_vibration2_on);
                    break;
                case 3:
                    remoteView.setImageViewResource(R.id.notificationButtonVibro, R.drawable.icon_vibration3_on);
                    break;
                case 4:
                    remoteView.setImageViewResource(R.id.notificationButtonVibro, R.drawable.icon_vibration4_on);
                    break;
                case 5:
                    remoteView.setImageViewResource(R.id.notificationButtonVibro, R.drawable.icon_vibration5_on);
                    break;
            }
        } else remoteView.setImageViewResource(R.id.notificationButtonVibro, R.drawable.icon_vibration0);
        if (StaticVar.isFlashlightOn) {
            switch (StaticVar.currentSkin) {
                case 0:
                    remoteView.setImageViewResource(R.id.notificationButtonFlash, R.drawable.icon_flash0_on);
                    break;
                case 1:
                    remoteView.setImageViewResource(R.id.notificationButtonFlash, R.drawable.icon_flash1_on);
                    break;
                case 2:
                    remoteView.setImageViewResource(R.id.notificationButtonFlash, R.drawable.icon_flash2_on);
                    break;
                case 3:
                    remoteView.setImageViewResource(R.id.notificationButtonFlash, R.drawable.icon_flash3_on);
                    break;
                case 4:
                    remoteView.setImageViewResource(R.id.notificationButtonFlash, R.drawable.icon_flash4_on);
                    break;
                case 5:
                    remoteView.setImageViewResource(R.id.notificationButtonFlash, R.drawable.icon_flash5_on);
                    break;
            }
        } else remoteView.setImageViewResource(R.id.notificationButtonFlash, R.drawable.icon_flash0);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context. Callers set
     * StaticVar.actionActivity first to say what the activity should do.
     */
    void callApplication() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process, for
     * actions such as GameFragment.ACTION_CLOSE, receive it.
     */
    private void sendMessageToActivity(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Ignores claps while muteDetectorWhenAdsShow is set and drops any clap within DETECTOR_DELAY
     * of the last accepted one. Each accepted clap moves mLastReactTime, whether or not it
     * triggers a reaction.
     */
    @Override
    public void onClapDetected() {
        if (!StaticVar.muteDetectorWhenAdsShow) {
            long currentTs = System.currentTimeMillis();
            if (currentTs - mLastReactTime > DETECTOR_DELAY) {
                mLastReactTime = currentTs;
                // In double-clap mode, with a 250 ms delay: a clap at 0 ms gives count 1 and opens
                // a window closing at 1000 ms; a clap at 100 ms is dropped; a clap at 400 ms gives
                // count 2, cancels the window, reacts and resets the count. Without a second clap,
                // the window closes and resets the count.
                if(StaticVar.isDoubleClap) {
                    countClap++;
                    if(countClap == 1){
                        mHandlerDoubleClap.postDelayed(runnableDoubleClap, 1000);
                    } else if(countClap > 1){
                        mHandlerDoubleClap.removeCallbacks(runnableDoubleClap);
                        startReaction();
                        countClap = 0;
                    }
                }
                else {
                    Log.i("3201", "onClapDetected: !!!");
                    startReaction();
                }
            }
        }
    }

    /**
     * Number of accepted claps in the current double-clap window; reset to 0 whenever the window
     * ends or a reaction fires.
     */
    private int countClap = 0;
    private Runnable runnableDoubleClap = new Runnable() {
        @Override
        public void run() {
            // When the window closes it reacts only if at least two claps were counted; otherwise
            // it resets so the next clap opens a new window.
            if(countClap > 1){
                startReaction();
                countClap = 0;
            } else {
                countClap = 0;
            }
        }
    };

    /**
     * Runs every reaction the settings enable, then may open the app for the rating or low-volume
     * prompts.
     */
    private void startReaction() {
        // The player is created by initSound's thread, which may not have finished yet.
        if (soundForService != null) soundForService.PlayReactSound();
        // StaticVar.currentVibration indexes patternVibro, so it must be 0, 1 or 2.
        if (StaticVar.isVibrationOn) VibrateOn(patternVibro[StaticVar.currentVibration]);
        if (StaticVar.isFlashlightOn) {
            // No new pulse is started while one is already lit; the torch stays on only for the
            // configured delay.
            if (!flashOn) FlashOn();
        }
        // the counter is compared before it is incremented
        if (StaticVar.tutorialGame < 0 && StaticVar.mCountRating >= 0 && StaticVar.mCountRating++ >= 3) {
            // Counting is disabled while mCountRating is negative or the tutorial value is not
            // negative. Starting from 0, reactions see 0, 1 and 2, the fourth sees 3 and prompts,
            // and every later reaction prompts as well unless mCountRating is changed.
            StaticVar.actionActivity = MainActivity.ActionActivity.SHOW_RATING;
            callApplication();
        }

        if (StaticVar.tutorialGame < 0) {
            // A music-stream volume of 0 makes the reaction sound inaudible, so the app is opened
            // once to say so.
            if (!flagInfoLowSound && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                flagInfoLowSound = true;
                StaticVar.actionActivity = MainActivity.ActionActivity.SHOW_INFO_LOW_SOUND;
                callApplication();
            }
        }
    }

    /**
     * Does nothing without a camera flash or camera permission, which leaves flashOn false.
     */
    private void FlashOn() {
        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) &&
                (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {

            mHandler.post(runnableFlashOn);
        }
    }

    /**
     * flashOn is set and the off-timer is always scheduled, even if turning the torch on threw, so
     * flashOn returns to false after the delay.
     */
    private Runnable runnableFlashOn = new Runnable() {
        @Override
        public void run() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    openCameraM();
                } else {
                    openCamera();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            flashOn = true;
            // StaticVar.currentFlashlight indexes flashDelay (0 to 2), giving 500, 1000 or 1500 ms
            // of light.
            mHandler.postDelayed(runnableFlashOff, flashDelay[StaticVar.currentFlashlight]);
        }
    };

    private void FlashOff() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                closeCameraM();
            } else {
                closeCamera();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        flashOn = false;
    }

    private Runnable runnableFlashOff = new Runnable() {
        @Override
        public void run() {
            FlashOff();
        }
    };

    /**
     * Turns on the torch of the first listed camera through CameraManager, with no need to open
     * the camera. Access errors are only logged.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void openCameraM() {
        CameraManager mCameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
        if (mCameraManager == null) return;
        try {
            if (mCameraManager.getCameraIdList().length != 0) {
                String mCameraId = mCameraManager.getCameraIdList()[0];
                if (mCameraId != null) {
                    mCameraManager.setTorchMode(mCameraId, true);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Legacy Camera path: opens camera 0 only if none is held, prefers torch mode and falls back
     * to flash-on mode. If neither mode is supported, the camera is released and mCamera is left
     * null.
     */
    private void openCamera() {
        if (Camera.getNumberOfCameras() > 0 && mCamera == null) {
            try {
                mCamera = Camera.open(0);
                if (mCamera != null) {
                    Camera.Parameters params = mCamera.getParameters();
                    if (params != null) {
                        List<String> flashModes = params.getSupportedFlashModes();
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        } else {
                            mCamera.release();
                            mCamera = null;
                        }
                        // mCamera is null here when no usable flash mode was found, so the preview
                        // is started only for a camera that was kept.
                        if (mCamera != null) {
                            mCamera.setParameters(params);
                            mCamera.startPreview();
                            try {
                                mCamera.setPreviewTexture(new SurfaceTexture(0));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counterpart of openCameraM; it switches off the torch of the same first camera ID.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void closeCameraM() {
        CameraManager mCameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
        if (mCameraManager == null) return;
        try {
            if (mCameraManager.getCameraIdList().length != 0) {
                String mCameraId = mCameraManager.getCameraIdList()[0];
                if (mCameraId != null) {
                    mCameraManager.setTorchMode(mCameraId, false);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets flash off before stopping the preview and releasing the camera, then clears mCamera so
     * openCamera can open it again.
     */
    private void closeCamera() {
        if (this.mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * A repeat index of -1 plays the pattern once. Entries alternate wait and vibrate times in ms,
     * starting with a wait of 0, so the first pattern lasts 250+200+250+150+150+75+150+75+150 =
     * 1450 ms.
     */
    public void VibrateOn(long[] patternVibro) {
        // Devices with no vibrator skip vibration without error.
        if (vibrator == null || !vibrator.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(patternVibro, -1));
        } else {
            vibrator.vibrate(patternVibro, -1);
        }
    }
}
