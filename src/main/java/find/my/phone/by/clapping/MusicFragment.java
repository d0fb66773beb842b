/*
 * Lets the user pick the alert sound from nine slots, record a custom one and play it back. Slots
 * 0 to 6 are picked by tap through onClickMusic. Slot 7 records while held, through onTouchRecord.
 * Slot 8 is handed to the activity. A locked slot sets StaticVar.currentReward and indexForAdv,
 * then asks the activity for a reward dialog. The choice is kept in StaticVar.currentMusic and
 * saved to preferences, and ACTION_INIT_SOUND is then sent through the activity. Recording sends
 * ACTION_STOP_DETECTOR first and stopRecording sends ACTION_INIT_DETECTOR, while a countdown ring
 * shows progress.
 */
package find.my.phone.by.clapping;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;

import find.my.phone.by.clapping.service.MyService;

import java.io.File;
import java.io.IOException;

public class MusicFragment extends Fragment implements View.OnClickListener {
    /**
     * Lock overlays for slots 2 to 8: slot i uses index i-2, so index 5 is slot 7, whose lock view
     * also serves as the play/pause button for the recording.
     */
    private ImageView [] lockMusic = new ImageView [7];
    /**
     * Indexed by slot number 0 to 8, the same index as StaticVar.isOpenSounds and
     * StaticVar.currentMusic.
     */
    private ImageView[] iconMusic = new ImageView[9];
    private ConstraintLayout [] buttonMusic = new ConstraintLayout [9];
    private DonutProgress progressRecord;
    /**
     * Non-null only while a recording is set up or running; stopRecording and onStop read null as
     * nothing being recorded.
     */
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    /**
     * Limit in milliseconds for a recording; the recording timer runs for the same time.
     */
    public static int MAX_DURATION_SOUND = 5000;
    /**
     * Drawable ids resolved from theme attributes by getResId; they must be set before any check
     * icon is drawn.
     */
    private int resCheckOn, resCheckOff;
    private CountDownTimer mRecordCountDownTimer;
    /**
     * True from a successful start until the completion listener or onStop clears it; it stops the
     * play button from starting a second playback.
     */
    private boolean isPlaying;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music, container, false);
        // Must run before the check icon of the current slot is set below, which uses resCheckOn.
        getResId();
        // Initialize UI components
        setUI(view);

        Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.lock_scale);

        // Slots 0 and 1 have no lock view, so the loop starts at 2; for example, a locked slot 4
        // pulses lockMusic[2].
        for(int i = 2; i < StaticVar.isOpenSounds.length; i++) {
            if(StaticVar.isOpenSounds[i] == 0)
                lockMusic[i-2].startAnimation(animation);
        }

        // Marks the saved selection with the on icon and a 1.2 scale, the same look onClickMusic
        // gives a newly picked slot.
        iconMusic[StaticVar.currentMusic].setImageResource(resCheckOn);
        buttonMusic[StaticVar.currentMusic].animate().scaleX(1.2f).scaleY(1.2f).setDuration(300).start();

        // When StaticVar.tutorialMusic is zero or more, the tutorial mode is set before the
        // activity is asked to start, with 1000 passed along with START.
        if (StaticVar.tutorialMusic >= 0) {
            StaticVar.mTutorialMode = TutorialFragment.TutorialMode.MUSIC_TUTORIAL;
            ButtonsControl listener = (ButtonsControl) getActivity();
            if (listener != null)
                listener.onTutorialFragment(ButtonsControl.TypeButtons.START, 1000);
        }

        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setUI(View view) {

        ImageView buttonInfoRecord = view.findViewById(R.id.buttonInfoRecord);
        buttonInfoRecord.setOnClickListener(this);
        ImageView buttonInfoGallery = view.findViewById(R.id.buttonInfoGallery);
        buttonInfoGallery.setOnClickListener(this);

        buttonMusic[0] = view.findViewById(R.id.buttonMusic0) ;
        buttonMusic[1] = view.findViewById(R.id.buttonMusic1);
        buttonMusic[2] = view.findViewById(R.id.buttonMusic2);
        buttonMusic[3] = view.findViewById(R.id.buttonMusic3);
        buttonMusic[4] = view.findViewById(R.id.buttonMusic4);
        buttonMusic[5] = view.findViewById(R.id.buttonMusic5);
        buttonMusic[6] = view.findViewById(R.id.buttonMusic6);

        // Only slots 0 to 6 are plain picks; slot 7 records on touch and slot 8 goes through
        // onClick.
        for(int i = 0; i <7; i++)
            buttonMusic[i].setOnClickListener(onClickMusic);

        buttonMusic[7] = view.findViewById(R.id.buttonMusic7);
        buttonMusic[8] = view.findViewById(R.id.buttonMusic8);
        // A touch listener rather than a click, because recording lasts from press to release.
        buttonMusic[7].setOnTouchListener(onTouchRecord);
        buttonMusic[8].setOnClickListener(this);

        iconMusic[0] = view.findViewById(R.id.iconMusic0) ;
        iconMusic[1] = view.findViewById(R.id.iconMusic1);
        iconMusic[2] = view.findViewById(R.id.iconMusic2);
        iconMusic[3] = view.findViewById(R.id.iconMusic3);
        iconMusic[4] = view.findViewById(R.id.iconMusic4);
        iconMusic[5] = view.findViewById(R.id.iconMusic5);
        iconMusic[6] = view.findViewById(R.id.iconMusic6);
        iconMusic[7] = view.findViewById(R.id.iconMusic7);
        iconMusic[8] = view.findViewById(R.id.iconMusic8);

        lockMusic[0] = view.findViewById(R.id.imageViewLock2) ;
        lockMusic[1] = view.findViewById(R.id.imageViewLock3);
        lockMusic[2] = view.findViewById(R.id.imageViewLock4);
        lockMusic[3] = view.findViewById(R.id.imageViewLock5);
        lockMusic[4] = view.findViewById(R.id.imageViewLock6);
        lockMusic[5] = view.findViewById(R.id.imageViewLock7);
        lockMusic[6] = view.findViewById(R.id.imageViewLock8);
        // Only the slot 7 lock takes clicks, as the play button for the recording.
        lockMusic[5].setOnClickListener(this);

        progressRecord = view.findViewById(R.id.progressRecord);

    }

    private void getResId() {
        // Theme attributes supply the on and off check drawables, so the icons follow the current
        // theme.
        resCheckOn = MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.checkTrue});
        resCheckOff = MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.checkFalse});
    }

    /**
     * Hides locks of slots opened since the view was built and shows the play button if a
     * recording exists; onResume calls it each time the fragment comes back.
     */
    public void updateUI() {
        for(int i = 2; i < StaticVar.isOpenSounds.length; i++) {
            // The visibility check skips locks already hidden, so repeated calls change nothing
            // more.
            if(StaticVar.isOpenSounds[i] == 1 && lockMusic[i-2].getVisibility() == View.VISIBLE){
                lockMusic[i-2].clearAnimation();
                lockMusic[i-2].setVisibility(View.GONE);
            }
        }

        showButtonPlay();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Nulling both lets stopRecording and the play guard see that nothing is active. isPlaying
        // is reset so playback can start again after returning. A recording cut off here still
        // stops its timer and restarts the detector through stopRecording.
        if(mRecorder != null){
            mRecorder.release();
            mRecorder = null;
            stopRecording();
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            isPlaying = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Every case needs the activity, so clicks are ignored while the fragment is detached.
        ButtonsControl listener = (ButtonsControl) getActivity();
        if(listener != null) {
            switch (v.getId()) {
                case R.id.buttonInfoGallery:
                    // Counts the tap in MainActivity.countADS, as sound picks and the record
                    // release also do.
                    MainActivity.countADS++;
                    Sound.getInstance().PlayClick();

                    StaticVar.mTutorialMode = TutorialFragment.TutorialMode.GALLERY_TUTORIAL;
                    listener.onTutorialFragment(ButtonsControl.TypeButtons.START);
                    break;
                case R.id.buttonInfoRecord:
                    MainActivity.countADS++;
                    Sound.getInstance().PlayClick();

                    StaticVar.mTutorialMode = TutorialFragment.TutorialMode.RECORD_TUTORIAL;
                    listener.onTutorialFragment(ButtonsControl.TypeButtons.START);
                    break;
                case R.id.buttonMusic8:
                    // An unlocked slot 8 goes to the activity as MUSIC; a locked one stores the
                    // reward type and slot index before requesting the dialog.
                    if (StaticVar.isOpenSounds[8] == 1)
                        listener.onMusicFragment(ButtonsControl.TypeButtons.MUSIC);
                    else {
                        StaticVar.currentReward = MainActivity.TypeReward.CHANGE_MUSIC;
                        StaticVar.indexForAdv = 8;
                        listener.onDialogAdvFragment(ButtonsControl.TypeButtons.SIMPLE_ADV);
                    }
                    break;
                case R.id.imageViewLock7:
                    // The slot must be unlocked and no playback running, so tapping during
                    // playback does nothing.
                    if(StaticVar.isOpenSounds[7] == 1 && !isPlaying)
                        startPlaying();
                    break;
            }

        }
    }

    /**
     * Finds the tapped slot by matching view ids against buttonMusic; only slots 0 to 6 carry this
     * listener. Picking the current slot again only plays the reaction sound.
     */
    View.OnClickListener onClickMusic = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            MainActivity.countADS++;

            for(int i = 0; i < buttonMusic.length; i++)
                if(buttonMusic[i].getId() == v.getId()) {
                    if(StaticVar.isOpenSounds[i] == 1) {
                        if (i != StaticVar.currentMusic) {

                            // The old slot is unmarked first, while currentMusic still holds its
                            // index.
                            iconMusic[StaticVar.currentMusic].setImageResource(resCheckOff);
                            buttonMusic[StaticVar.currentMusic].animate().scaleX(1.0f).scaleY(1.0f).setDuration(300) .start();

                            StaticVar.currentMusic = i;
                            iconMusic[StaticVar.currentMusic].setImageResource(resCheckOn);
                            buttonMusic[StaticVar.currentMusic].animate().scaleX(1.2f).scaleY(1.2f).setDuration(300) .start();
                            // Saved under the same key stopRecording uses, then ACTION_INIT_SOUND
                            // is sent through the activity.
                            StaticVar.getInstance().mPreferences.edit().putInt("currentMusic", StaticVar.currentMusic).apply();

                            ButtonsControl listener = (ButtonsControl) getActivity();
                            if(listener != null)
                                listener.onMusicFragment(ButtonsControl.TypeButtons.UPDATE_SERVICE, MyService.ACTION_INIT_SOUND);
                        }
                        Sound.getInstance().PlayReactSound();
                    }else {
                        // For a locked slot, the reward type and slot index are stored in
                        // StaticVar before the dialog is requested.
                        StaticVar.currentReward = MainActivity.TypeReward.CHANGE_MUSIC;
                        StaticVar.indexForAdv = i;
                        ButtonsControl listener = (ButtonsControl) getActivity();
                        if(listener != null)
                            listener.onDialogAdvFragment(ButtonsControl.TypeButtons.SIMPLE_ADV);
                    }
                }
        }
    };

    /**
     * Plays StaticVar.mFileName once, releasing any earlier player first. A failed prepare is only
     * logged and leaves isPlaying false and the play icon in place.
     */
    private void startPlaying(){
        if (mPlayer != null) mPlayer.release();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(StaticVar.mFileName);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When the file ends, the button returns to the play icon at a 1.1 scale.
                    lockMusic[5].setImageResource(R.drawable.btn_play);
                    lockMusic[5].animate().scaleX(1.1f).scaleY(1.1f).setDuration(300) .start();
                    isPlaying = false;
                }
            });
            // prepare is synchronous, so start can follow at once.
            mPlayer.prepare();
            mPlayer.start();
            isPlaying = true;
            // Switched to pause only after start succeeded.
            lockMusic[5].setImageResource(R.drawable.btn_pause);
            lockMusic[5].animate().scaleX(1.3f).scaleY(1.3f).setDuration(300) .start();
        } catch (IllegalStateException e) {
            Log.e("3201", "prepare() failed");
        } catch (IOException e) {
            Log.e("3201", "prepare() failed");
        }
    }

    /**
     * A press starts recording if slot 7 is unlocked and mic permission is granted, else it shows
     * a toast; release stops it. On a locked slot only the release acts, by asking for the reward
     * dialog. Returning true keeps the gesture, so ACTION_UP arrives.
     */
    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener onTouchRecord = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    if(StaticVar.isOpenSounds[7] == 1) {
                        // getContext is null once the fragment is detached.
                        if (getContext() != null){
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                startRecording();
                            }else{
                                Toast.makeText(getContext(), getText(R.string.permission_mic_last), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    if(StaticVar.isOpenSounds[7] == 1) {
                        // Release calls stopRecording even if the press started nothing;
                        // stopRecording then skips the recorder part but still cancels the timer
                        // and sends both service actions.
                        MainActivity.countADS++;
                        stopRecording();
                    }else {
                        StaticVar.currentReward = MainActivity.TypeReward.CHANGE_MUSIC;
                        StaticVar.indexForAdv = 7;
                        ButtonsControl listener = (ButtonsControl) getActivity();
                        if(listener != null)
                            listener.onDialogAdvFragment(ButtonsControl.TypeButtons.SIMPLE_ADV);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Sends ACTION_STOP_DETECTOR through the activity, then sets up a recorder limited to
     * MAX_DURATION_SOUND ms, writing to StaticVar.mFileName. When the limit is hit, the info
     * listener calls stopRecording.
     */
    private void startRecording() {

        ButtonsControl listener = (ButtonsControl) getActivity();
        if(listener != null)
            listener.onMusicFragment(ButtonsControl.TypeButtons.UPDATE_SERVICE, MyService.ACTION_STOP_DETECTOR);

        // Source is set before format, and file and encoder after format, as MediaRecorder
        // requires.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(StaticVar.mFileName);
        mRecorder.setMaxDuration(MAX_DURATION_SOUND);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                    stopRecording();
            }
        });

        // Prepare and start run in a posted task; on IllegalStateException the same task is posted
        // again after 100 ms, so it retries until start works or another error ends it.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mRecorder.prepare();
                    mRecorder.start();
                    // Hides the play button while recording; showButtonPlay brings it back on
                    // stop.
                    lockMusic[5].setVisibility(View.GONE);
                    startRecordTimer();
                } catch (IllegalStateException e) {
                    Log.e("3201", "prepare() failed Illegal");
                    handler.postDelayed(this, 100);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("3201", "prepare() failed");
                }
            }
        });

    }

    /**
     * Finishes a recording: stops and frees the recorder, makes slot 7 the current sound if it is
     * not already, and shows the play button. It is called on release, from the max-duration
     * listener and from onStop.
     */
    private void stopRecording() {
        try {
            if(mRecorder != null) {
                // MediaRecorder.stop throws RuntimeException when no valid audio was captured, for
                // example on a very short press; the last catch takes that case.
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;

                // A new recording becomes the selected sound, using the same unmark, mark, save
                // and ACTION_INIT_SOUND steps as onClickMusic.
                if(StaticVar.currentMusic != 7) {

                    iconMusic[StaticVar.currentMusic].setImageResource(resCheckOff);
                    buttonMusic[StaticVar.currentMusic].animate().scaleX(1.0f).scaleY(1.0f).setDuration(300) .start();

                    StaticVar.currentMusic = 7;
                    iconMusic[StaticVar.currentMusic].setImageResource(resCheckOn);
                    buttonMusic[StaticVar.currentMusic].animate().scaleX(1.2f).scaleY(1.2f).setDuration(300) .start();
                    StaticVar.getInstance().mPreferences.edit().putInt("currentMusic", StaticVar.currentMusic).apply();

                    ButtonsControl listener = (ButtonsControl) getActivity();
                    if(listener != null)
                        listener.onMusicFragment(ButtonsControl.TypeButtons.UPDATE_SERVICE, MyService.ACTION_INIT_SOUND);
                }
                showButtonPlay();
            }
        } catch (IllegalStateException e) {
            Log.e("3201", "prepare() failed");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (RuntimeException e){
            Log.e("3201", "prepare() failed");
        }

        // This runs even when stopping failed, so the recorder is always freed, the timer always
        // cancelled and the detector always restarted.
        if(mRecorder != null){
            mRecorder.release();
            mRecorder = null;
        }
        stopRecordTimer();
        ButtonsControl listener = (ButtonsControl) getActivity();
        if(listener != null) {
            listener.onMusicFragment(ButtonsControl.TypeButtons.UPDATE_SERVICE, MyService.ACTION_INIT_DETECTOR);
            listener.onMusicFragment(ButtonsControl.TypeButtons.UPDATE_SERVICE, MyService.ACTION_INIT_SOUND);
        }
    }

    /**
     * Shows the play button only when slot 7 is unlocked and the recording file exists; it never
     * hides it, since startRecording does that.
     */
    private void showButtonPlay(){
        File file = new File(StaticVar.mFileName) ;
        if(StaticVar.isOpenSounds[7] == 1 && file.exists()) {
            lockMusic[5].setImageResource(R.drawable.btn_play);
            lockMusic[5].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the recorder's MAX_DURATION_SOUND with a 50 ms tick, so tick values run up to about
     * MAX_DURATION_SOUND.
     */
    public void startRecordTimer() {
        // Progress is elapsed milliseconds. For example, 1200 ms left gives 3800.
        // Ticks can be skipped, and onFinish hides the ring.
        mRecordCountDownTimer  = new CountDownTimer(MAX_DURATION_SOUND, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                progressRecord.setProgress((int) (MAX_DURATION_SOUND - millisUntilFinished));
            }
            @Override
            public void onFinish() {
                progressRecord.setVisibility(View.GONE);
            }
        };
        // Reset before showing, so the ring does not flash the last run's value.
        progressRecord.setProgress(0);
        progressRecord.setVisibility(View.VISIBLE);
        mRecordCountDownTimer.start();
    }

    /**
     * Does nothing before the first timer exists; cancelling a finished timer has no effect, and
     * the ring is hidden either way.
     */
    public void stopRecordTimer() {
        if (mRecordCountDownTimer != null) {
            mRecordCountDownTimer.cancel();
            progressRecord.setVisibility(View.GONE);
        }
    }

}
