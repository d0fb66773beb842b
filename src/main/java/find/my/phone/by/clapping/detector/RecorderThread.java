/*
 * Owns a mono 16-bit 44.1 kHz microphone AudioRecord and hands out 2048-byte frames, returning
 * null for frames whose average loudness is under a fixed level. run() only starts the recording,
 * getFrameBytes reads one frame per call, and stopRecording releases the recorder.
 */
package find.my.phone.by.clapping.detector;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class RecorderThread extends Thread {

    private int frameByteSize = 2048;
    private byte[] buffer;

    private AudioRecord audioRecord;


    public RecorderThread() {
        // Sized at the platform minimum for this format; each read still asks for only
        // frameByteSize bytes.
        int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // One buffer is reused by every read, so a returned frame is overwritten by the next
        // getFrameBytes call.
        buffer = new byte[frameByteSize];
    }

    public AudioRecord getAudioRecord() {
        return audioRecord;
    }


    private void startRecording() {
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        try {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] getFrameBytes() {
        audioRecord.read(buffer, 0, frameByteSize);

        // analyze sound
        int totalAbsValue = 0;
        short sample = 0;
        float averageAbsValue = 0.0f;

        for (int i = 0; i < frameByteSize; i += 2) {
            // Little-endian 16-bit decode: the low byte is masked to unsigned and the high byte
            // keeps its sign, so bytes 0x10, 0xFF give -240.
            sample = (short) ((buffer[i] & 0xff) | buffer[i + 1] << 8);
            totalAbsValue += Math.abs(sample);
        }
        // Integer division by 2048 and then by 2: a frame whose absolute values total 102400 gives
        // 25 and is treated as silence.
        averageAbsValue = totalAbsValue / frameByteSize / 2;

        // no input
        if (averageAbsValue < 30) {
            return null;
        } else {
            return buffer;
        }
    }

    public void run() {
        this.startRecording();
    }

}
