/*
 * Connects the microphone and per-source speaker playback to a native library. A recording thread
 * reads 16-bit mono samples at 44100 Hz and hands each chunk to OnMicSamples. Each registered
 * source gets its own playback thread, which pulls samples through OnAudioSourceNeedSamples and
 * writes them to an AudioTrack. start must be called from NOT_RUNNING: it takes audio focus,
 * retrying every 2 s while PAUSED if focus is refused, then starts the channels and the recorder.
 * Focus changes then drive pause, resume and stop, which share the state, the two maps and the
 * recorder under this object's lock.
 */
package com.obmero.nativevideo.rtmp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.obmero.nativevideo.log.LogUtils;
import com.spotify.jni.NativeObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioDevice extends NativeObject implements AudioManager.OnAudioFocusChangeListener {

    /**
     * NOT_RUNNING until start and after stop; PAUSED while start waits for focus or after a
     * transient focus loss; RUNNING once the recorder and playback threads have been started.
     */
    enum State {
        NOT_RUNNING,
        RUNNING,
        PAUSED
    }

    // ---------- NATIVE METHODS ----------

    @Override
    public native void destroy();

    // ---------- NATIVE CALLBACKS ----------

    public native void OnDeviceStarted(int sampleRateHz);

    /**
     * Sent by resume once the recorder and all playback threads have been restarted after a pause
     * or a delayed start.
     */
    public native void OnDeviceReset();

    /**
     * Reported on permanent focus loss (after stop has run), on an invalid mic buffer size, and
     * when the recorder fails to initialise.
     */
    public native void OnDeviceFailed(String reason);

    /**
     * numSamples is the count actually read and may be less than the array length; the same array
     * is refilled on the next read.
     */
    public native void OnMicSamples(short[] srcArray, int numSamples,
                                    int bufferMsFromBufferSize);

    /**
     * The callee must fill dstArray, whose length is the track buffer in samples; the whole array
     * is written to the track right after it returns.
     */
    public native void OnAudioSourceNeedSamples(int sourceId,
                                                short[] dstArray, int bufferMsFromBufferSize);

    /**
     * Floor applied in start to the requested buffer length, so a request of 10 ms becomes 20 ms.
     */
    private static final int MIN_MIC_BUFFER_MS = 20; // ms
    private static final int BYTES_PER_SAMPLE = 2;   // we always use 16-bit mono
    private static final int MIC_SAMPLING_RATE_HZ = 44100;

    /**
     * Non-null only while start is waiting for focus; stop cancels it, and the retry task checks
     * it for null.
     */
    private Timer mRetryTimer;
    /**
     * Every registered source, kept across pause and stop so that resume and start can rebuild
     * threads from it; mChannelThreads holds only the running ones.
     */
    private Map<Integer, Channel> mChannels = new HashMap<>();
    private Map<Integer, AudioPlaybackThread> mChannelThreads = new HashMap<>();
    private AudioRecordThread mRecordingThread;
    private State mState = State.NOT_RUNNING;
    /**
     * Pre-incremented, so the first source gets id 1; ids are never reused within this object.
     */
    private int mNextSourceId = 0;

    /**
     * Replaced by start and read by both thread types when sizing their buffers.
     */
    private int mDesiredBufferMs = 120;

    /**
     * Bytes for a duration of 16-bit mono audio: 44100 Hz and 120 ms give 44.1 × 120 × 2 = 10584
     * bytes.
     */
    private static int BufferNumBytesFromMilliseconds(int sampleRateHz,
                                                      int bufferMs) {
        // Rounding up to ensure minimum buffer size.
        return (int) Math.ceil(sampleRateHz / 1000.0 * bufferMs * BYTES_PER_SAMPLE);
    }

    /**
     * Inverse of the byte conversion: 10584 bytes at 44100 Hz give 10584 / 88.2 = 120 ms.
     */
    private static int BufferMillisecondsFromBytes(int sampleRateHz,
                                                   int bufferSizeBytes) {
        // Rounding to nearest.
        return (int) Math.round(bufferSizeBytes / (BYTES_PER_SAMPLE * (sampleRateHz / 1000.0)));
    }

    /**
     * Runs on the thread that delivers focus callbacks; other focus values, such as ducking, are
     * ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i(LogUtils.TAG, "onAudioFocusChange() " + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stop();
            // Reported after stop so the native side learns of the failure once the device is
            // already down.
            OnDeviceFailed("Lost audio focus!");
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            resume();
        }
    }

    /**
     * Stops every playback thread and the recorder but keeps mChannels, so resume can rebuild the
     * same sources.
     */
    private synchronized void pause() {
        Log.i(LogUtils.TAG, "Pausing audio device");
        if (mState != State.RUNNING) {
            Log.w(LogUtils.TAG, "Cannot pause audio device because it is not running");
            return;
        }
        // stopChannel removes entries from mChannelThreads, not mChannels, so this keySet is not
        // modified during the loop.
        for (int sourceId : mChannels.keySet()) {
            stopChannel(sourceId);
        }
        try {
            Log.i(LogUtils.TAG, "Stopping recorder");
            mRecordingThread.stopRecording();
            mRecordingThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mState = State.PAUSED;
    }

    /**
     * Only acts from PAUSED, which both pause and a delayed start leave behind; a gain while
     * RUNNING or NOT_RUNNING just logs.
     */
    private synchronized void resume() {
        Log.i(LogUtils.TAG, "Resuming audio device");
        if (mState != State.PAUSED) {
            Log.w(LogUtils.TAG, "Cannot resume audio device because it is not paused");
            return;
        }

        for (Channel source : mChannels.values()) {
            startChannel(source);
        }

        // A fresh recorder each time, because the previous one was stopped and released when its
        // loop ended.
        mRecordingThread = new AudioRecordThread();
        mRecordingThread.startRecording();

        mState = State.RUNNING;
        OnDeviceReset();
    }

    /**
     * Registers a source and returns its id; its playback thread starts now only if RUNNING, and
     * otherwise on the next start or resume.
     */
    public synchronized int addAudioSource(int sampleRateHz) {
        ++mNextSourceId;
        Channel source = new Channel(mNextSourceId,
                sampleRateHz);
        mChannels.put(mNextSourceId, source);
        if (mState == State.RUNNING) {
            startChannel(source);
        }
        return mNextSourceId;
    }

    /**
     * An unknown id is harmless: stopChannel finds no thread and both removals do nothing.
     */
    public synchronized void removeAudioSource(int id) {
        stopChannel(id);
        mChannels.remove(id);
        Log.i(LogUtils.TAG, "Removed audio source " + id);
    }

    /**
     * Throws unless NOT_RUNNING, so a second start must be preceded by stop.
     */
    public synchronized void start(int mixingRateHz, int bufferMs) {
        if (mState != State.NOT_RUNNING) {
            throw new IllegalStateException("Audio device is already running");
        }

        mDesiredBufferMs = Math.max(bufferMs, MIN_MIC_BUFFER_MS);

        AudioManager audioManager = (AudioManager) NativeVideo.INSTANCE.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Communication mode and speakerphone are set before the focus request and are restored
        // only in stop.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);

        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.i(LogUtils.TAG, "Delaying audio device until we can get focus");
            // PAUSED is what lets resume accept the call that the retry task makes once focus is
            // granted.
            mState = State.PAUSED;
            mRetryTimer = new Timer();
            // Period 2000 ms with no initial delay, so the first retry runs at once on the timer
            // thread.
            mRetryTimer.schedule( new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, serialized with start and stop on this object; a
                    // stop() meanwhile has ended the retry.
                    synchronized (AudioDevice.this) {
                        if (mRetryTimer == null) return;
                        Log.i(LogUtils.TAG, "Trying to get focus...");

                        if (audioManager.requestAudioFocus(AudioDevice.this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mRetryTimer.cancel();
                            mRetryTimer = null;
                            // resume starts all channels and the recorder, then moves PAUSED to
                            // RUNNING.
                            resume();
                        }
                    }
                }}, 0, 2000);
            return;
        }

        // Sources added before start get their playback threads here.
        for (Channel source : mChannels.values()) {
            startChannel(source);
        }

        mRecordingThread = new AudioRecordThread();
        mRecordingThread.startRecording();

        mState = State.RUNNING;
    }

    /**
     * Returns at once if already stopped; otherwise ends any pending focus retry, restores the
     * audio mode, gives up focus and joins every audio thread.
     */
    public synchronized void stop() {
        if (mState == State.NOT_RUNNING) {
            return;
        }

        if (mRetryTimer != null) {
            mRetryTimer.cancel();
            mRetryTimer = null;
        }

        AudioManager audioManager = (AudioManager) NativeVideo.INSTANCE.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        audioManager.abandonAudioFocus(this);

        Log.i(LogUtils.TAG, "Stopping channels");
        for (int sourceId : mChannels.keySet()) {
            stopChannel(sourceId);
        }
        try {
            // The recorder is null when stopping from PAUSED, since pause cleared it or a delayed
            // start never created it.
            if (mRecordingThread != null) {
                Log.i(LogUtils.TAG, "Stopping recorder");
                mRecordingThread.stopRecording();
                mRecordingThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mState = State.NOT_RUNNING;

        Log.i(LogUtils.TAG, "Audio device stopped");
    }

    // ---------- PRIVATE ----------

    private void startChannel(Channel source) {
        AudioPlaybackThread thread =
                new AudioPlaybackThread(source.sourceId, source.sampleRateHz);
        mChannelThreads.put(source.sourceId, thread);
        thread.startPlaying();
    }

    /**
     * Joins the thread, so this blocks under the device lock until the thread's current native
     * fill and write finish.
     */
    private void stopChannel(int sourceId) {
        AudioPlaybackThread thread = mChannelThreads.get(sourceId);
        if (thread != null) {
            try {
                thread.stopPlaying();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mChannelThreads.remove(sourceId);
    }

    /**
     * Immutable description of a source; playback threads are rebuilt from it on every start and
     * resume.
     */
    private static class Channel {
        final int sourceId;
        final int sampleRateHz;

        Channel(int sourceId,
                int sampleRateHz) {
            this.sourceId = sourceId;
            this.sampleRateHz = sampleRateHz;
        }
    }

    // This thread is used to retrieve data from the microphone and pass it into
    // the native library for further processing.
    private class AudioRecordThread implements Runnable {

        /**
         * Loop condition for run; getAndSet in stopRecording makes a repeated stop return at once.
         */
        private AtomicBoolean mRecordingFlag = new AtomicBoolean(false);
        private Thread mThread;
        private AudioRecord mRecorder;
        private int mBufferSizeBytes;
        /**
         * Buffer length in ms, recomputed from the final byte size and passed to native with each
         * chunk.
         */
        private int mBufferSizeMs;

        AudioRecordThread() {
        }

        /**
         * Sizes and creates the recorder, reports OnDeviceStarted, then starts the read loop on a
         * new thread; on failure it reports OnDeviceFailed and returns with no thread.
         */
        void startRecording() {

            try {
                // Joins any earlier read loop first, so calling startRecording twice never leaves
                // two threads reading.
                stopRecording();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mRecordingFlag.set(true);

            // Create the recorder.
            mBufferSizeBytes = AudioRecord.getMinBufferSize(
                    MIC_SAMPLING_RATE_HZ,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            Log.i(LogUtils.TAG, "Microphone has minimum buffer size of " + mBufferSizeBytes + " bytes (desired buffer is " + BufferNumBytesFromMilliseconds(MIC_SAMPLING_RATE_HZ, mDesiredBufferMs) + " bytes)");
            // getMinBufferSize returns a negative error code when the parameters are unsupported
            // on the device.
            if (mBufferSizeBytes <= 0) {
                Log.e(LogUtils.TAG, "Got invalid buffer size: " + mBufferSizeBytes);
                OnDeviceFailed("Invalid buffer size");
                return;
            }

            // Takes the larger of the hardware minimum and the desired size; if the minimum were
            // 3528 bytes, the desired 10584 would be used.
            int desiredBuf = BufferNumBytesFromMilliseconds(MIC_SAMPLING_RATE_HZ, mDesiredBufferMs);
            if (mBufferSizeBytes < desiredBuf) {
                mBufferSizeBytes = desiredBuf;
            }
            mBufferSizeMs = BufferMillisecondsFromBytes(MIC_SAMPLING_RATE_HZ,
                    mBufferSizeBytes);
            Log.i(LogUtils.TAG,
                    "Using " + mBufferSizeMs + " ms for microphone. (" +
                            mBufferSizeBytes + " bytes)");

            mRecorder = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    MIC_SAMPLING_RATE_HZ,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    mBufferSizeBytes);

            // The constructor does not throw on failure, so the state must be checked and the
            // recorder released here.
            int state = mRecorder.getState();
            if (state != AudioRecord.STATE_INITIALIZED) {
                Log.e(LogUtils.TAG, "Failed to create audio recorder! Mic not available");
                mRecorder.release();
                mRecorder = null;
                OnDeviceFailed("Microphone not available");
                return;
            }

            // Reported before the read loop starts, so the native side knows the rate before the
            // first OnMicSamples.
            OnDeviceStarted(MIC_SAMPLING_RATE_HZ);

            mThread = new Thread(this);
            mThread.start();
        }

        /**
         * Joins the read thread, so the recorder has been stopped and released by run before this
         * returns.
         */
        void stopRecording() throws InterruptedException {

            if (mRecordingFlag.getAndSet(false)) {
                if (mThread != null) {
                    mThread.join();
                    mThread = null;
                }
            }
        }

        @Override
        public void run() {

            mRecorder.startRecording();

            // One read covers the whole buffer: 10584 bytes give 5292 samples, which is 120 ms at
            // 44100 Hz.
            int minBufferSizeInSamples = mBufferSizeBytes / BYTES_PER_SAMPLE;
            short[] buffer = new short[minBufferSizeInSamples];

            while (mRecordingFlag.get()) {
                // This short-array read blocks until the requested samples arrive, which paces the
                // loop to the mic.
                int numRead = mRecorder.read(
                        buffer,                // data array
                        0,                     // offset in samples
                        minBufferSizeInSamples // number of short samples to read
                );
                // Zero and negative error codes are skipped instead of being passed to native.
                if (numRead > 0) {
                    OnMicSamples(buffer, numRead, mBufferSizeMs);
                }
            }

            // Stopped and released on this thread after the flag clears, which is why
            // stopRecording joins it.
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    // This thread is used to pass data from the native library and play it out
    // the phone's speaker.
    private class AudioPlaybackThread implements Runnable {

        /**
         * Loop condition for run, set by startPlaying and cleared by stopPlaying.
         */
        private final AtomicBoolean mPlaying = new AtomicBoolean(false);
        /**
         * Created with the object, so each instance can be played once; startChannel builds a new
         * one each time.
         */
        private final Thread mThread = new Thread(this);
        private AudioTrack mTrack;
        private final int mTrackSourceId;
        private int mBufferSizeBytes;
        private int mBufferSizeMs;

        /**
         * Sizes the track buffer like the recorder but at the source's rate: 48000 Hz and 120 ms
         * give 48 × 120 × 2 = 11520 bytes.
         */
        AudioPlaybackThread(int trackSourceId, int trackSampleRateHz) {

            // Create the playback track.
            mBufferSizeBytes = AudioTrack.getMinBufferSize(
                    trackSampleRateHz,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            Log.i(LogUtils.TAG, "Playback has minimum buffer size of " + mBufferSizeBytes + " bytes (desired buffer is " + BufferNumBytesFromMilliseconds(trackSampleRateHz, mDesiredBufferMs) + " bytes)");
            int desiredBuf = BufferNumBytesFromMilliseconds(trackSampleRateHz, mDesiredBufferMs);
            if (mBufferSizeBytes < desiredBuf) {
                mBufferSizeBytes = desiredBuf;
            }
            mBufferSizeMs = BufferMillisecondsFromBytes(trackSampleRateHz,
                    mBufferSizeBytes);
            Log.i(LogUtils.TAG, "Added audio source with sample rate " + trackSampleRateHz + " and buffer of " + mBufferSizeMs + " ms (" + mBufferSizeBytes + " bytes)");

            mTrack = new AudioTrack(
                    AudioManager.STREAM_VOICE_CALL,
                    trackSampleRateHz,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    mBufferSizeBytes,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
            // setVolume is available from API 21; older releases use the per-channel form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mTrack.setVolume(1);
            } else {
                mTrack.setStereoVolume(1.0f, 1.0f);
            }

            // From API 23 the frame count the track actually allocated replaces the requested
            // size, so each write matches the real buffer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int setFrames = mTrack.getBufferSizeInFrames();
                mBufferSizeBytes = setFrames * BYTES_PER_SAMPLE;
                Log.i(LogUtils.TAG, "Actual buffer size: " + mBufferSizeBytes);
            }

            mTrackSourceId = trackSourceId;
        }

        @Override
        public void run() {

            mTrack.play();

            // Each cycle asks native for a full buffer: 11520 bytes give 5760 samples.
            int numSamplesRequired = mBufferSizeBytes / BYTES_PER_SAMPLE;
            short[] buffer = new short[numSamplesRequired];
            while (mPlaying.get()) {
                // Native fills the array synchronously; the write below blocks in stream mode
                // until the samples are queued, which paces the loop.
                OnAudioSourceNeedSamples(
                        mTrackSourceId,
                        buffer,
                        mBufferSizeMs);
                mTrack.write(buffer, 0, numSamplesRequired);
            }

            // Released on this thread after the loop ends, which is why stopPlaying joins it.
            mTrack.release();
            mTrack = null;

            Log.i("AudioPlaybackThread",
                    "Audio thread for source " + mTrackSourceId + " is ending");
        }

        void startPlaying() {
            mPlaying.set(true);
            mThread.start();
        }

        /**
         * Only joins if still playing, so a second call returns at once.
         */
        void stopPlaying() throws InterruptedException {
            if (mPlaying.get()) {
                mPlaying.set(false);
                mThread.join();
            }
        }
    }

}
