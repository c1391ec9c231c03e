/*
 * Captures 16 kHz mono 16-bit microphone audio on a background daemon thread and reports each
 * buffer, its mean-square amplitude and voice states to a listener. startRecording starts a thread
 * running run(), and stopRecording raises abort and waits up to one second. The loop also ends
 * once recordingThread no longer points at it. Speech is judged per 160-sample frame by Vad, with
 * a rolling amplitude threshold as fallback when a read holds no full frame. Because run is
 * synchronized, one thread at a time owns the shared AudioRecord and buffer.
 */
package evsania.tpg.com.evsania.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

public class MicRecorder implements Runnable {

    private final Context mContext;
    private final MicRecorderListener mMicRecorderListener;
    public boolean isRecording() {
        return recording;
    }

    public interface MicRecorderListener {

        void onNewSample(short[] buffer, int length);

        void onNewSampleAmplitude(double amplitude);

        void onVoiceDetectionState(boolean detected);
    }

    public static final int SAMPLE_RATE = 16000;
    private static final long STOP_TIMEOUT = 1000;
    private final Vad vad;
    private AudioRecord mRecorder;
    private short[] mBuffer;

    private volatile Thread recordingThread = null;
    private volatile boolean abort = false;
    private volatile boolean recording = false;

    public MicRecorder(Context context, MicRecorderListener listener) {
        mContext = context;
        mMicRecorderListener = listener;
        vad = new Vad(Vad.AggressivenessEnum.kVadAggressive);
    }

    public void startRecording() {

        if(!recording) {
            // Cleared before the new thread starts, so it does not see the abort left by the last
            // stop.
            abort = false;
            recording = true;
            recordingThread = new Thread(this);
            recordingThread.setDaemon(true);
            recordingThread.start();
        }
    }

    public void stopRecording() {

        // After a timed-out join the old thread may still run, but clearing recordingThread below
        // makes its loop check fail too.
        if(recordingThread != null) {
            abort = true;
            try {
                recordingThread.join(STOP_TIMEOUT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            recordingThread = null;
            recording = false;
        }
    }

    private void initRecorder() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        mBuffer = new short[bufferSize];
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    /**
     * A loop left running by a stop that timed out ends once a newer thread is started, and that
     * thread waits here until the old one has released the shared recorder.
     */
    @Override
    public synchronized void run() {

        initRecorder();

        try {
            // On failure the recorder is rebuilt once; a second exception leaves run and ends the
            // thread.
            mRecorder.startRecording();
        }
        catch(Exception e) {
            mRecorder.release();
            initRecorder();
            mRecorder.startRecording();
        }

        boolean isSpeech = false;
        int index = 0;
        float amps[] = new float[3];

        while (!abort && recordingThread == Thread.currentThread()){

            int length = mRecorder.read(mBuffer, 0, mBuffer.length);
            double amplitude = 0;
            float amplitudeNorm = 0;

            // amplitude collects the mean square and amplitudeNorm the mean absolute value;
            // samples 100 and -100 give 10000 and 100.
            for (int i = 0; i < length; i++) {
                amplitude += mBuffer[i] * mBuffer[i];
                amplitudeNorm += (float) Math.abs(mBuffer[i]) / length;
            }

            if (length > 0) {
                amplitude = amplitude / length;
            }
            else {
                // A zero or negative count, such as an error code from read, skips the listeners
                // and the voice check.
                continue;
            }

            if(mMicRecorderListener != null) {
                mMicRecorderListener.onNewSampleAmplitude(amplitude);
                // The listener receives the shared buffer, which the next read overwrites, so a
                // listener that keeps samples must copy them.
                mMicRecorderListener.onNewSample(mBuffer, length);
            }

            // the amplitude fallback below only runs when no full VAD frame was read
            boolean vadFramesChecked = false;
            // 160 samples is 10 ms at 16 kHz; a read of 1280 samples gives 8 frames, and samples
            // past the last whole frame are not checked.
            final int FRAME_LENGTH = 160;
            for(int i=0; i<length/ FRAME_LENGTH; ++i) {

                Vad.ActivityEnum act = vad.VoiceActivity(
                        Arrays.copyOfRange(mBuffer,
                        i* FRAME_LENGTH, (i+1)* FRAME_LENGTH), FRAME_LENGTH, SAMPLE_RATE);

                if(act == Vad.ActivityEnum.kActive)
                {
                    if(mMicRecorderListener != null) {
                        mMicRecorderListener.onVoiceDetectionState(true);
                    }

                    isSpeech = true;
                }
                else {

                    if(mMicRecorderListener != null) {
                        mMicRecorderListener.onVoiceDetectionState(false);
                    }

                    isSpeech = false;
                }

                vadFramesChecked = true;
            }

            if(vadFramesChecked) {
                continue;
            }

            // Ring of the last three mean absolute values, whose sum is compared with the 350
            // threshold: means 100, 150 and 120 give 370 and switch to speech. Until three reads
            // have passed, the starting zeros lower the sum.
            amps[index%3] = amplitudeNorm;
            float amp = 0;
            for (int i =0; i < 3; i++) {
                amp+=amps[i];
            }

            final float THR = 350.0f;
            final float MIN = 0.0f;
            final float MAX = THR;

            // State changes are reported only on a transition, and isSpeech carries over from the
            // last VAD frame.
            if((amp >= MIN && amp <= MAX) && !isSpeech) {
                Log.i("TAG", "1");
            }
            else if (amp > THR && !isSpeech) {
                Log.i("TAG", "2");
                isSpeech = true;
                if(mMicRecorderListener != null) {
                    mMicRecorderListener.onVoiceDetectionState(true);
                }
            }
            else if((amp >= MIN && amp <= MAX) && isSpeech) {
                isSpeech = false;
                if(mMicRecorderListener != null) {
                    mMicRecorderListener.onVoiceDetectionState(false);
                }
            }

            index++;
        }

        // Releasing here, while still holding the lock, lets a waiting newer thread build its own
        // recorder.
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
    }


}
