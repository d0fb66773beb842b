/*
 * Turns microphone frames from a RecorderThread into clap notifications on a background thread.
 * The constructor builds a musicg ClapApi from the recorder's sample rate and encoding. start()
 * runs run() on a fresh Thread kept in _thread, and run() pulls frames with getFrameBytes, feeds
 * non-null ones to isClap and calls the listener when the window count is reached. stopDetection()
 * clears _thread, which ends the loop at its next check.
 */
package find.my.phone.by.clapping.detector;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.musicg.api.ClapApi;
import com.musicg.wave.WaveHeader;

import java.util.LinkedList;

public class DetectorThread extends Thread {
    /**
     * Volatile so that the clear made by stopDetection from another thread is seen by the loop in
     * run.
     */
    private volatile Thread _thread;

    private int numClaps;
    /**
     * Recent per-frame results, oldest first; initBuffer fills it with one false entry and each
     * loop pass removes one and adds one, so its size stays at one.
     */
    private LinkedList<Boolean> clapResultList = new LinkedList<Boolean>();

    private ClapApi clapApi;
    private RecorderThread recorder;

    private OnSignalsDetectedListener onSignalsDetectedListener;

    public DetectorThread(RecorderThread recorder) {
        try {
            this.recorder = recorder;
            AudioRecord audioRecord = recorder.getAudioRecord();
            // Stays 0 for any encoding other than 16-bit or 8-bit PCM; the RecorderThread
            // constructor asks for 16-bit.
            int bitsPerSample = 0;
            if (audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) {
                bitsPerSample = 16;
            } else if (audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT) {
                bitsPerSample = 8;
            }

            WaveHeader header = new WaveHeader();
            header.setChannels(1);
            header.setBitsPerSample(bitsPerSample);
            header.setSampleRate(audioRecord.getSampleRate());
            clapApi = new ClapApi(header);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets to one false entry and a zero count, so a clap just reported cannot count toward the
     * next report.
     */
    private void initBuffer() {
        numClaps = 0;
        clapResultList.clear();
        for (int i = 0; i < 1; i++) {
            clapResultList.add(false);
        }
    }

    /**
     * Overrides Thread.start: this object is wrapped in a new Thread instead of being started
     * itself, and that thread becomes the keep-running token run compares against.
     */
    public void start() {
        _thread = new Thread(this);
        _thread.start();
    }

    public void stopDetection() {
        _thread = null;
    }

    public void run() {
        try {
            initBuffer();

            Thread thisThread = Thread.currentThread();
            // An identity check, so the loop exits after stopDetection or when a later start
            // replaces _thread.
            while (_thread == thisThread) {
                byte[] audioData = recorder.getFrameBytes();
                if (audioData != null) {

                    boolean result = clapApi.isClap(audioData);
                    // Sliding window: drop the oldest result and uncount it if it was a clap, then
                    // append the new one. This keeps numClaps equal to the number of true
                    // entries.
                    if (clapResultList.getFirst()) {
                        numClaps--;
                    }
                    clapResultList.removeFirst();

                    clapResultList.add(result);
                    if (result) {
                        numClaps++;
                    }

                    // With a one-entry window a single clap frame meets this threshold; the window
                    // is reset before the listener is notified.
                    if (numClaps >= 1) {
                        initBuffer();
                        onClapDetected();
                    }


                } else {
                    // A quiet frame, which getFrameBytes reports as null, enters the window as a
                    // non-clap.
                    if (clapResultList.getFirst()) {
                        numClaps--;
                    }
                    clapResultList.removeFirst();
                    clapResultList.add(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the detector thread, not the UI thread; with no listener set the event is dropped.
     */
    private void onClapDetected() {
        if (onSignalsDetectedListener != null) {
            onSignalsDetectedListener.onClapDetected();
        }
    }


    public void setOnSignalsDetectedListener(OnSignalsDetectedListener onSignalsDetectedListener) {
        this.onSignalsDetectedListener = onSignalsDetectedListener;
    }

    public interface OnSignalsDetectedListener {
        public void onClapDetected();
    }

}
